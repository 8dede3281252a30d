/*
 * Runs one game screen as a numbered state machine over a 25-by-22 grid of 5-pixel cells. Callers
 * set nextState, enterNextState runs the entry action for it, and tick, render, handleKey and
 * handleKeyRelease each dispatch on currentState. In play, seven pieces are picked up from a tray,
 * moved, rotated and dropped. board keeps the loaded target layout, and placedBoard adds up the
 * shape codes of every dropped piece. A stage ends when placedCount reaches pieceCount or the
 * timed countdown runs out. It then passes through the dialog (47), outro (49) and intro (48 or
 * 52) states, which share frameCounter and panelY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

   /**
    * Owning canvas; images, effect players, key hints, sound settings, menu cursor and the outer
    * nextState all live there.
    */
   GameCanvas game;
   LevelLoader levelLoader;
   public int lastLevel;
   protected int previousState;
   protected int nextState;
   protected int currentState;
   /**
    * State to reach after the dialog and outro. It is set to 48 (retry) on failure and 52 (next
    * stage) on completion, and animateStageOutro copies it into nextState.
    */
   private int pendingState;
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * Target layout indexed [row][col] with cell codes 0 to 5 drawn by drawBoardCells; it is not
    * written after loading.
    */
   private byte[][] board;
   /**
    * Starts as a row-by-row copy of board, or all zeros in mode 4. Each dropped piece adds its
    * shape codes here and picking it up subtracts them, so it differs from board only under
    * dropped pieces.
    */
   private byte[][] placedBoard;
   /**
    * Index into pieces, 0 to 6; it wraps in both directions in handleGameKey.
    */
   private int selectedPiece;
   private String[] menuItems;
   private int menuCount;
   /**
    * Static, so it is shared by every instance. While true, tick skips updateGameplay in state 41.
    */
   private static boolean paused = false;
   public int levelInChapter;
   public int chapter;
   public int gameMode;
   public int levelsPerChapter;
   private PieceState[] pieces;
   private final int pieceCount;
   /**
    * 1 while the selected piece is held (holdSlot), 0 otherwise; it decides whether direction keys
    * change selection or move the piece.
    */
   private int pieceHeld;
   /**
    * Set by the select key only when validation passes, and consumed by the next updateGameplay,
    * which does the actual drop.
    */
   private boolean placeRequested;
   private int placedCount;
   public int score;
   /**
    * Seconds. It counts up to 5999 in untimed modes and down from timeLimit in mode 2, where 0
    * means failure.
    */
   private int timer;
   public int timeLimit;
   /**
    * Millisecond timestamp of the last timer step. After failure it also marks the start of the
    * 3-second wait before the dialog.
    */
   private long lastTick;
   private boolean failed;
   /**
    * Extra pixels added on every side of the selected pause-menu box.
    */
   private int menuPulse;
   public static final int boardWidth = 25;
   public static final int boardHeight = 22;
   public static final int wobbleCycle = 8;
   public static final int cellSpan = 6;
   /**
    * Tray tables indexed by piece index: slot top-left corner, slot width, x of the selection
    * marker, and the piece type built for that slot.
    */
   private int[][] slotPositions;
   private int[] slotWidths;
   private int[] markerX;
   /**
    * Pixel offsets applied to the selected tray slot, indexed by frameCounter % wobbleCycle.
    */
   private byte[][] wobbleOffsets;
   private int[] pieceTypes;
   public static final int actionNone = 0;
   public static final int actionRotate = 1;
   public static final int actionMove = 2;
   /**
    * Incremented once per tick and wrapped to 0 after 65534. Several entry actions reset it to 0
    * to time their animations.
    */
   private int frameCounter;
   private int pendingAction;
   /**
    * Values of PieceState.state: in the tray, held by the player, or dropped on the board.
    */
   public final int idleSlot;
   public final int holdSlot;
   public final int dropSlot;
   public static final int headerHeight = 152;
   public static final int footerHeight = 132;
   public static int menuCenterX = 88;
   public static int menuCenterY = 88;
   /**
    * Y of the horizontal panel that bounds the visible board. The board clip is panelY - 35 pixels
    * high, so moving the panel covers or reveals the board.
    */
   private int panelY;
   public int[][] pieceStates;
   public int[] palette;
   private int bestScore;
   /**
    * One flag per gameMode, indexed by gameMode - 1. While set, the stage panel is drawn over the
    * board, keys scroll that panel, and updateGameplay does nothing.
    */
   private boolean[] tutorialShown;

   public GameScreen(GameCanvas canvas) {
      
      this.levelsPerChapter = 20;
      this.pieceCount = 7;
      
      this.placeRequested = false;         
      this.slotPositions = new int[][]{{4, 169}, {40, 169}, {59, 169}, {77, 168}, {96, 169}, {104, 169}, {139, 169}};
      this.slotWidths = new int[]{33, 25, 16, 17, 16, 33, 33};
      this.markerX = new int[]{27, 46, 64, 82, 100, 120, 141};
      this.wobbleOffsets = new byte[][]{{-2, 0}, {-1, -1}, {0, -2}, {1, -1}, {2, 0}, {1, 1}, {0, 2}, {-1, 1}};
      this.pieceTypes = new int[]{1, 4, 7, 5, 6, 3, 2};
      this.idleSlot = 0;
      this.holdSlot = 1;
      this.dropSlot = 2;
      this.palette = new int[]{16594432, 16599836, 16604209, 16609096, 16612956, 16617587};
      // Every mode starts with its panel shown. The first select key in that mode clears the flag
      // for the rest of this instance's life.
      this.tutorialShown = new boolean[]{true, true, true, true};
      this.game = canvas;
      this.previousState = -1;
      this.currentState = -1;
      // Differs from currentState (-1), so the first enterNextState call runs enterStageSelect.
      this.nextState = 41;
      this.buffer = Image.createImage(176, 220);
      this.bufferGraphics = this.buffer.getGraphics();
      this.pieces = new PieceState[this.pieceCount];

      // Pieces are created in slot order, so pieces[i] always has type pieceTypes[i]. The same (8,
      // 6) pair is used by reset and by the rebuilds in handleGameKey.
      for(int i = 0; i < this.pieceCount; ++i) {
         this.pieces[i] = new PieceState(this.pieceTypes[i], 8, 6);
      }

      this.levelLoader = new LevelLoader(this);
   }

   public void releaseResources() {
      this.buffer = null;
      this.pieces = null;
   }

   // Runs the entry action of the requested state once when it changes.
   public void enterNextState() {
      if(this.nextState == this.currentState) {
         return;
      }

      switch(this.nextState) {
         case 40:
            this.idleStart();
            break;
         case 41:
            this.enterStageSelect();
            break;
         case 45:
            this.enterPauseMenu();
            break;
         case 47:
            this.resetMenuSelection();
            break;
         case 48:
            this.retryStage();
            break;
         case 49:
            this.startStageTransition();
            break;
         case 50:
            this.onEnterIdle();
            break;
         case 51:
            this.onIdleUpdate();
            break;
         case 52:
            this.enterScoreScreen();
      }

      // previousState keeps the state being left. renderQuitDialog and handleResultKey test it for
      // 45 to tell a dialog opened from the pause menu from one opened at the end of a stage.
      this.previousState = this.currentState;
      this.currentState = this.nextState;
   }

   public void tick() {
      ++this.frameCounter;
      // The counter wraps to 0 after 65534, keeping the % 3 and % 8 uses small and non-negative.
      if(this.frameCounter > 65534) {
         this.frameCounter = 0;
      }

      switch(this.currentState) {
         case 40:
            this.finishAnimation();
            break;
         case 41:
            // The pause flag freezes only gameplay updates; rendering and key handling in state 41
            // still run.
            if(paused) {
               return;
            }

            this.updateGameplay();
            break;
         case 45:
            this.updateMenuPulse();
            break;
         case 47:
            this.updateIdle();
            break;
         case 48:
            this.animateStageIntro();
            break;
         case 49:
            this.animateStageOutro();
            break;
         case 50:
            this.enterExitState();
            break;
         case 51:
            this.exitGame();
            break;
         case 52:
            this.animateScoreScreen();
         default:
      }

   }

   public void render(Graphics g) {
      switch(this.currentState) {
         case 40:
            this.renderBlackScreen(g);
            break;
         // All these states draw the same board view. The failure text is added on top when failed
         // is set, then the pause menu for 45 or the dialog for 47.
         case 41:
         case 45:
         case 47:
         case 48:
         case 49:
         case 52:
            this.renderBoard(g);
            if(this.failed) {
               this.renderFailMessage(g);
            }

            if(this.currentState == 45) {
               this.renderMenuItems(g);
            } else if(this.currentState == 47) {
               this.renderQuitDialog(g);
            }
            break;
         case 50:
            this.clearScreen(g);
            break;
         case 51:
            this.clearExitScreen(g);
      }

   }

   public void handleKey(int keyCode) {
      switch(this.currentState) {
         case 41:
            this.handleGameKey(keyCode);
            break;
         case 45:
            this.handleMenuKey(keyCode);
            break;
         case 47:
            this.handleResultKey(keyCode);
            break;
         case 50:
            this.onMenuInput(keyCode);
            break;
         case 51:
            this.onExitInput(keyCode);
            
      }

   }

   public void handleKeyRelease(int keyCode) {
      switch(this.currentState) {
         case 41:
            // Any key release in play clears the action set on the selected piece by the direction
            // keys.
            this.resetPieceState();
            break;
         case 45:
            this.handleIgnoredKey(keyCode);
            break;
         case 50:
            this.onPauseInput(keyCode);
            break;
         case 51:
            this.onDialogInput(keyCode);
      }

   }
   /**
    * Entry action of state 41. It starts a stage from scratch, loads the panel text for the
    * current mode when that mode's tutorial flag is set, and configures the canvas panel's focus
    * fields.
    */
   public void enterStageSelect() {
      this.game.setKeyHint(3);
      // Both fields are set to 0 here, but enterNextState then sets previousState to 0 and
      // currentState to 41 right after this returns.
      this.previousState = 0;
      this.currentState = 0;
      this.frameCounter = 0;
      this.panelY = 146;
      this.resetStageVariables();
      // When the canvas has a pending commit the running score carries over; otherwise it restarts
      // at 0.
      if(!this.game.pendingCommit) {
         this.score = 0;
      }

      if(this.tutorialShown[this.gameMode - 1]) {
         this.game.panelHeight = 115;
         this.game.selected = 0;
         this.game.focusIndex = 6;
         this.game.focusStep = 0;
         this.game.focusSteps = 5;
         this.game.focusMode = 2;
         this.game.panel.setSize(144, 90);
         this.game.panel.setText(Strings.stageNames[this.gameMode - 1]);
      }

   }

   /**
    * Clears per-stage play state. In mode 2 it also loads the countdown for the current chapter
    * (Settings.timeLimits[chapter - 1]) and the best score shown in the HUD.
    */
   private void resetStageVariables() {
      this.selectedPiece = 0;
      this.pieceHeld = 0;
      System.out.println("init variable putNum == 0");
      this.placedCount = 0;
      paused = false;
      this.pendingAction = GameScreen.actionNone;
      if(this.gameMode == 2) {
         this.timeLimit = Settings.timeLimits[this.chapter - 1];
         this.timer = this.timeLimit;
         this.bestScore = this.game.scores[0];
      } else {
         this.timer = 0;
      }

      // Restarting the clock here keeps the first second from being counted short.
      this.lastTick = System.currentTimeMillis();
   }

   /**
    * Picks a random background and puts every piece back in the tray. It then loads the target
    * layout, or an empty grid in mode 4, and seeds placedBoard from it.
    */
   public void loadStageBoard() {
      // The file number is 9 plus a random remainder modulo 10. For example, a draw of 1234 loads
      // "gameBG/back13" into backgrounds[8].
      this.game.backgrounds[8] = GameCanvas.images.load(new StringBuffer().append("gameBG/back").append(Math.abs(GameCanvas.random.nextInt()) % 10 + 9).toString());

      int i;
      for(i = 0; i < this.pieceCount; ++i) {
         this.pieces[i].setMode(this.idleSlot);
      }

      this.placedBoard = new byte[GameScreen.boardHeight][GameScreen.boardWidth];
      if(this.gameMode == 4) {
         this.board = new byte[GameScreen.boardHeight][GameScreen.boardWidth];
      } else {
         // Levels are numbered across chapters; for example chapter 3, level 5 with 20 levels per
         // chapter asks for level 45.
         this.board = this.levelLoader.load((this.chapter - 1) * this.levelsPerChapter + this.levelInChapter);

         // Copies each row instead of sharing arrays, so adding piece codes to placedBoard leaves
         // board unchanged for drawing and validation.
         for(i = 0; i < GameScreen.boardHeight; ++i) {
            System.arraycopy(this.board[i], 0, this.placedBoard[i], 0, GameScreen.boardWidth);
         }
      }

   }

   private void playEffectAtPiece(int effectIndex) {
      this.playEffectAtPiece(effectIndex, this.selectedPiece);
   }

   /**
    * Plays effect slot effectIndex at the pixel of the piece's cell plus its dx/dy offset; board
    * cells start at (25, 35) and are 5 pixels wide. For example, col 4 and dx 2 give x = 6 * 5 +
    * 25 = 55.
    */
   private void playEffectAtPiece(int effectIndex, int piece) {
      this.game.pieces[effectIndex].play(Settings.effectTypes[effectIndex], 1, (this.pieces[piece].dx + this.pieces[piece].col) * 5 + 25, (this.pieces[piece].dy + this.pieces[piece].row) * 5 + 35);
   }

   /**
    * Chooses the next level by mode, then resets and loads it. Mode 1 draws a level from 1 to 200
    * and splits it into chapter and level. Mode 2 advances the chapter up to 10 and draws a level.
    * Mode 3 steps to the next level, wrapping 20 to 1. Mode 4 keeps its level.
    */
   private void prepareNextStage() {
      System.out.println(new StringBuffer().append("game pass ========= ").append(this.gameMode).toString());
      if(this.gameMode == 1) {
         this.levelInChapter = Math.abs(GameCanvas.random.nextInt()) % 200 + 1;
         // For example, a draw of 57 gives chapter (56 / 20) + 1 = 3 and level 56 % 20 + 1 = 17.
         this.chapter = (this.levelInChapter - 1) / 20 + 1;
         this.levelInChapter = (this.levelInChapter - 1) % 20 + 1;
      } else if(this.gameMode == 2) {
         if(this.chapter < 10) {
            ++this.chapter;
         }

         this.levelInChapter = Math.abs(GameCanvas.random.nextInt()) % 20 + 1;
      } else if(this.gameMode == 3) {
         this.levelInChapter = this.levelInChapter % 20 + 1;
      }

      this.resetStageVariables();
      this.levelsPerChapter = 20;
      this.loadStageBoard();
   }

   /**
    * Reloads a random level from 1 to 20 in the same chapter, with fresh stage variables.
    */
   private void restartStage() {
      this.resetStageVariables();
      this.levelsPerChapter = 20;
      this.levelInChapter = Math.abs(GameCanvas.random.nextInt()) % 20 + 1;
      this.loadStageBoard();
   }

   /**
    * Per-frame play logic for state 41. It runs only once the current mode's tutorial flag is
    * cleared, and it handles either the failure delay or the clock and a requested drop.
    */
   private void updateGameplay() {
      if(!this.tutorialShown[this.gameMode - 1]) {
         if(this.failed) {
            // After failure, the failure text stays on screen for 3 seconds. The code then queues
            // the dialog with a retry (48) as the follow-up state.
            if(System.currentTimeMillis() - this.lastTick > 3000L) {
               this.failed = false;
               this.pendingState = 48;
               this.nextState = 47;
            }
         } else {
            // one-second clock: counts up, or down in timed mode
            if(System.currentTimeMillis() - this.lastTick > 1000L) {
               if(this.gameMode != 2) {
                  // The cap of 5999 seconds shows as 99:59 in renderTimer, since 5999 / 60 = 99
                  // and 5999 % 60 = 59.
                  if(this.timer < 5999) {
                     ++this.timer;
                  }
               } else if(this.timer > 0) {
                  --this.timer;
               } else {
                  // When the countdown is already at 0, sound stops and failed is set. lastTick is
                  // still refreshed below, so the 3-second wait starts now.
                  GameCanvas.sound.stop();
                  this.failed = true;
               }

               this.lastTick = System.currentTimeMillis();
            }

            if(this.placeRequested) {
               this.addPieceToBoard();
               // Drop order matters: the shape codes are added into placedBoard first, then the
               // piece is marked as dropped and released.
               this.pieces[this.selectedPiece].setMode(this.dropSlot);
               this.pieceHeld = 0;
               ++this.placedCount;
               this.placeRequested = false;
               this.playEffectAtPiece(1);
               // Mode 4 has no completion, so pieces can keep being dropped and picked up freely.
               if(this.gameMode == 4) {
                  return;
               }

               if(this.placedCount == this.pieceCount) {
                  if(this.gameMode == 2) {
                     // Remaining seconds are weighted by chapter. For example, 40 seconds left in
                     // chapter 3 adds 40 * 15 = 600.
                     this.score += this.timer * (5 * this.chapter);
                     // After chapter 10 in mode 2, control passes to the canvas: state 10 if
                     // insertScore reports true, otherwise state 7.
                     if(this.chapter == 10) {
                        if(this.game.insertScore()) {
                           GameCanvas.nextState = 10;
                        } else {
                           GameCanvas.nextState = 7;
                        }
                     } else {
                        this.pendingState = 52;
                        this.nextState = 47;
                     }
                  } else {
                     this.pendingState = 52;
                     this.nextState = 47;
                  }

                  if(this.game.soundLevel > 0) {
                     GameCanvas.sound.play(0, 1);
                  }
               }
            }
         }

      }
   }

   /**
    * Draws the background, the clipped target layout, the frame and HUD, and the tray. It then
    * draws dropped pieces, the held piece on top, running effects, the tray marker and the
    * tutorial panel.
    */
   public void renderBoard(Graphics g) {
      g.drawImage(this.game.backgrounds[8], 0, 0, Graphics.TOP | Graphics.LEFT);
      // The clip is 125 pixels wide, which is 25 cells of 5 pixels, and panelY - 35 pixels high,
      // so the panel animations cover and reveal the board.
      g.setClip(25, 35, 125, this.panelY - 35);
      this.drawBoardCells(g);
      g.setClip(0, 0, 176, 220);
      g.drawImage(this.game.backgrounds[7], 9, 23, Graphics.TOP | Graphics.LEFT);
      g.setColor(13421772);
      this.renderHud(g);

      for(int i = 0; i < this.pieceCount; ++i) {
         g.setClip(this.slotPositions[i][0], this.slotPositions[i][1], this.slotWidths[i], 33);
         if(this.pieces[i].state == this.idleSlot) {
            if(this.pieceHeld == 0 && i == this.selectedPiece) {
               // The selected tray piece, when nothing is held, has both clip and image shifted by
               // the current offset. The offset changes every frame and repeats every 8 frames.
               g.setClip(this.slotPositions[i][0] + this.wobbleOffsets[this.frameCounter % GameScreen.wobbleCycle][0], this.slotPositions[i][1] + this.wobbleOffsets[this.frameCounter % GameScreen.wobbleCycle][1], this.slotWidths[i], 33);
               g.drawImage(this.game.backgrounds[i], this.slotPositions[i][0] + this.wobbleOffsets[this.frameCounter % GameScreen.wobbleCycle][0], this.slotPositions[i][1] + this.wobbleOffsets[this.frameCounter % GameScreen.wobbleCycle][1], Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawImage(this.game.backgrounds[i], this.slotPositions[i][0], this.slotPositions[i][1], Graphics.TOP | Graphics.LEFT);
            }
         } else {
            // A piece that has left the tray is drawn one slot width to the left inside the same
            // clip. The clip therefore shows the image's columns from width to twice width instead
            // of its first column.
            g.drawImage(this.game.backgrounds[i], this.slotPositions[i][0] - this.slotWidths[i], this.slotPositions[i][1], Graphics.TOP | Graphics.LEFT);
         }
      }

      g.setClip(25, 35, 125, this.panelY - 35);
      int held = -1;

      for(int i = 0; i < this.pieceCount; ++i) {
         if(this.pieces[i].state == this.dropSlot) {
            // Dropped pieces use the tile for their type and rotation variant, both 1-based,
            // placed at their grid cell.
            g.drawImage(this.game.tiles[this.pieces[i].type - 1][this.pieces[i].variant - 1], 25 + this.pieces[i].col * 5, 35 + this.pieces[i].row * 5, Graphics.TOP | Graphics.LEFT);
         } else if(this.pieces[i].state == this.holdSlot) {
            held = i;
         }
      }

      // the held piece is drawn last, slightly raised
      if(held != -1) {
         this.pieces[held].refresh();
         g.drawImage(this.game.tiles[this.pieces[held].type - 1][this.pieces[held].variant - 1], 25 + this.pieces[held].col * 5 + 1, 35 + this.pieces[held].row * 5 - 1, Graphics.TOP | Graphics.LEFT);
      }

      this.renderEffects(g);
      this.renderMarker(g);
      this.renderTutorialOverlay(g);
   }

   /**
    * Advances and draws each of the five canvas effect players that is active. A failing effect is
    * caught and logged so the rest of the frame still draws. Effects advance only when this render
    * path runs.
    */
   private void renderEffects(Graphics gfx) {
      for(int i = 0; i < 5; ++i) {
         if(this.game.pieces[i].active != 0) {
            try {
               this.game.pieces[i].update();
               this.game.pieces[i].draw(gfx, 0, 0);
            } catch (Exception e) {
               System.out.println("tangramEffect err!");
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Fills each target cell by code: 1 is a full 5-by-5 square, and 2 to 5 are right triangles
    * covering half the cell. For example, row 2, col 3 starts at pixel (40, 45).
    */
   private void drawBoardCells(Graphics gfx) {
      gfx.setColor(0);

      for(int row = 0; row < GameScreen.boardHeight; ++row) {
         for(int col = 0; col < GameScreen.boardWidth; ++col) {
            switch(this.board[row][col]) {
               case 1:
                  gfx.fillRect(25 + col * 5, 35 + row * 5, 5, 5);
                  break;
               case 2:
                  // Code 2 uses the top-left, top-right and bottom-left corners; code 3 uses
                  // top-left, top-right and bottom-right.
                  gfx.fillTriangle(25 + col * 5, 35 + row * 5, 25 + (col + 1) * 5, 35 + row * 5, 25 + col * 5, 35 + (row + 1) * 5);
                  break;
               case 3:
                  gfx.fillTriangle(25 + col * 5, 35 + row * 5, 25 + (col + 1) * 5, 35 + row * 5, 25 + (col + 1) * 5, 35 + (row + 1) * 5);
                  break;
               case 4:
                  // Code 4 uses top-left, bottom-left and bottom-right. Code 5 uses the top-right
                  // (pulled 1 pixel left), bottom-right and bottom-left.
                  gfx.fillTriangle(25 + col * 5, 35 + row * 5, 25 + col * 5, 35 + (row + 1) * 5, 25 + (col + 1) * 5, 35 + (row + 1) * 5);
                  break;
               case 5:
                  gfx.fillTriangle(25 + (col + 1) * 5 - 1, 35 + row * 5, 25 + (col + 1) * 5, 35 + (row + 1) * 5, 25 + col * 5, 35 + (row + 1) * 5);
            }
         }
      }

   }

   /**
    * Lets the selected piece animate with its dx/dy offset applied, then removes the offset. It
    * then pulls col and row back so the piece's bounding box fits inside the 25-by-22 grid.
    */
   private void clampPiecePosition() {
      this.pieces[this.selectedPiece].col += this.pieces[this.selectedPiece].dx;
      this.pieces[this.selectedPiece].row += this.pieces[this.selectedPiece].dy;
      this.pieces[this.selectedPiece].animate();
      this.pieces[this.selectedPiece].col -= this.pieces[this.selectedPiece].dx;
      this.pieces[this.selectedPiece].row -= this.pieces[this.selectedPiece].dy;
      if(this.pieces[this.selectedPiece].col + this.pieces[this.selectedPiece].width > GameScreen.boardWidth) {
         // Shifts left by the overhang. For example, col 20 with width 8 gives 28 > 25, so col
         // becomes 20 - 3 = 17.
         this.pieces[this.selectedPiece].col -= this.pieces[this.selectedPiece].col + this.pieces[this.selectedPiece].width - GameScreen.boardWidth;
      } else if(this.pieces[this.selectedPiece].col < 0) {
         this.pieces[this.selectedPiece].col = 0;
      }

      if(this.pieces[this.selectedPiece].row + this.pieces[this.selectedPiece].height > GameScreen.boardHeight) {
         this.pieces[this.selectedPiece].row -= this.pieces[this.selectedPiece].row + this.pieces[this.selectedPiece].height - GameScreen.boardHeight;
      } else if(this.pieces[this.selectedPiece].row < 0) {
         this.pieces[this.selectedPiece].row = 0;
      }

   }

   /**
    * Input for state 41. It is ignored after failure or once every piece is dropped, except in
    * mode 4. While the tutorial flag is set, keys 2 and 8 scroll the panel and keys 5 or 10
    * dismiss it.
    */
   private void handleGameKey(int key) {
      if((!this.failed && this.placedCount != this.pieceCount) || this.gameMode == 4) {
         if(this.tutorialShown[this.gameMode - 1]) {
            if(key == 8) {
               this.game.handleMenuNav(key);
            } else if(key == 2) {
               this.game.handleMenuNav(key);
            } else if(key == 5 || key == 10) {
               this.tutorialShown[this.gameMode - 1] = false;
            }

         } else {
            switch(key) {
               case 2:
               case 12:
                  if(this.pieceHeld == 1) {
                     this.pieces[this.selectedPiece].setAction(2);
                  }
                  break;
               case 4:
               case 14:
                  if(this.pieceHeld == 0) {
                     --this.selectedPiece;
                     // Adding pieceCount before % keeps the index non-negative; 0 - 1 + 7 gives 6.
                     this.selectedPiece = (this.selectedPiece + this.pieceCount) % this.pieceCount;
                  } else {
                     this.pieces[this.selectedPiece].setAction(4);
                  }
                  break;
               case 5:
               case 15:
                  if(this.pieceHeld == 0) {
                     // A tray piece is reset to its start position. A dropped piece has its codes
                     // subtracted from placedBoard and placedCount goes down. Either way it
                     // becomes held.
                     if(this.pieces[this.selectedPiece].state == this.idleSlot) {
                        this.pieces[this.selectedPiece].reset(8, 6);
                     } else if(this.pieces[this.selectedPiece].state == this.dropSlot) {
                        this.removePieceFromBoard(this.selectedPiece);
                        --this.placedCount;
                        this.playEffectAtPiece(0);
                     }

                     this.pieces[this.selectedPiece].setMode(this.holdSlot);
                     this.pieceHeld = 1;
                  } else if(this.gameMode != 4) {
                     // Outside mode 4 a drop must match the target layout; in mode 4 it only must
                     // not clash with pieces already dropped.
                     this.placeRequested = this.canPlacePiece();
                  } else {
                     this.placeRequested = this.canPlaceAtCurrent();
                  }
                  break;
               case 6:
               case 16:
                  if(this.pieceHeld == 0) {
                     ++this.selectedPiece;
                     this.selectedPiece = (this.selectedPiece + this.pieceCount) % this.pieceCount;
                  } else {
                     this.pieces[this.selectedPiece].setAction(6);
                  }
                  break;
               case 8:
               case 18:
                  if(this.pieceHeld == 1) {
                     this.pieces[this.selectedPiece].setAction(8);
                  }
                  break;
               case 10:
                  // Opens the pause menu (45) with frameCounter cleared for the menu pulse.
                  this.frameCounter = 0;
                  this.nextState = 45;
                  break;
               case 11:
                  if(this.pieces[this.selectedPiece].state == this.holdSlot) {
                     --this.pieces[this.selectedPiece].variant;
                     // Steps the rotation variant backward, wrapping below 1. Types 1, 2, 4, 6 and
                     // 7 have 8 variants, type 3 has 4, and type 5 has 2.
                     switch(this.pieces[this.selectedPiece].type) {
                        case 1:
                        case 2:
                           if(this.pieces[this.selectedPiece].variant < 1) {
                              this.pieces[this.selectedPiece].variant = 8;
                           }
                           break;
                        case 3:
                           if(this.pieces[this.selectedPiece].variant < 1) {
                              this.pieces[this.selectedPiece].variant = 4;
                           }
                           break;
                        case 4:
                           if(this.pieces[this.selectedPiece].variant < 1) {
                              this.pieces[this.selectedPiece].variant = 8;
                           }
                           break;
                        case 5:
                           if(this.pieces[this.selectedPiece].variant < 1) {
                              this.pieces[this.selectedPiece].variant = 2;
                           }
                           break;
                        case 6:
                        case 7:
                           if(this.pieces[this.selectedPiece].variant < 1) {
                              this.pieces[this.selectedPiece].variant = 8;
                           }
                     }

                     // A new variant can change the piece's width and height, so its position is
                     // clamped back inside the grid.
                     this.clampPiecePosition();
                     this.playEffectAtPiece(2);
                  }
                  break;
               case 13:
                  if(this.pieces[this.selectedPiece].state == this.holdSlot) {
                     switch(this.pieces[this.selectedPiece].type) {
                        case 1:
                        case 2:
                           // Steps forward with wrap; for example, type 3 at variant 4 goes to 4 %
                           // 4 + 1 = 1.
                           this.pieces[this.selectedPiece].variant = this.pieces[this.selectedPiece].variant % 8 + 1;
                           break;
                        case 3:
                           this.pieces[this.selectedPiece].variant = this.pieces[this.selectedPiece].variant % 4 + 1;
                           break;
                        case 4:
                           this.pieces[this.selectedPiece].variant = this.pieces[this.selectedPiece].variant % 8 + 1;
                           break;
                        case 5:
                           this.pieces[this.selectedPiece].variant = this.pieces[this.selectedPiece].variant % 2 + 1;
                           break;
                        case 6:
                        case 7:
                           this.pieces[this.selectedPiece].variant = this.pieces[this.selectedPiece].variant % 8 + 1;
                     }

                     this.clampPiecePosition();
                     this.playEffectAtPiece(2);
                  }
                  break;
               case 20:
                  if(this.pieces[this.selectedPiece].state == this.holdSlot) {
                     // Replaces the held piece with a new one and releases it. placedBoard is
                     // untouched, because picking a dropped piece up already subtracted its codes.
                     this.pieces[this.selectedPiece] = new PieceState(this.pieceTypes[this.selectedPiece], 8, 6);
                     this.pieceHeld = 0;
                  }
                  break;
               case 21:
                  // Subtracts every dropped piece from placedBoard with an effect, rebuilds all
                  // seven pieces, and sets the drop count to zero.
                  for(int i = 0; i < this.pieceCount; ++i) {
                     this.pieceHeld = 0;
                     if(this.pieces[i].state == this.dropSlot) {
                        this.removePieceFromBoard(i);
                        this.playEffectAtPiece(0, i);
                     }

                     this.pieces[i] = new PieceState(this.pieceTypes[i], 8, 6);
                  }

                  this.placedCount = 0;
            }

         }
      }
   }

   private void resetPieceState() {
      this.pieces[this.selectedPiece].setAction(0);
   }

   private void pauseGame() {
      paused = true;
   }

   /**
    * Starting from 0, menuPulse becomes 1 on frames divisible by 3 and returns to 0 on the next
    * frame, so the selected box grows and shrinks by one pixel.
    */
   private void updateMenuPulse() {
      if(this.menuPulse != 2) {
         if(this.frameCounter % 3 == 0) {
            ++this.menuPulse;
         } else {
            this.menuPulse = 0;
         }
      }

   }

   /**
    * Entry action of state 45. It sets the pause flag, plays looping track 1 when sound is on, and
    * puts the cursor on the first item. Odd game modes get one item list and even modes the other.
    */
   private void enterPauseMenu() {
      this.pauseGame();
      if(this.game.soundLevel > 0) {
         GameCanvas.sound.play(1, -1);
      }

      this.game.clearKeyHints();
      this.game.setKeyHint(1);
      this.game.setKeyHint(2);
      this.menuPulse = 0;
      this.game.cursor = 1;
      if(this.gameMode % 2 == 1) {
         this.menuCount = Strings.pauseMenuItems.length;
         this.menuItems = Strings.pauseMenuItems;
      } else {
         this.menuCount = Strings.pauseMenuItemsAlt.length;
         this.menuItems = Strings.pauseMenuItemsAlt;
      }

      this.frameCounter = 0;
      this.game.panelHeight = 100;
   }

   private void renderMenuItems(Graphics g) {
      int panelHeight = 140;
      // The shift binds after the subtraction: (220 - 140) >> 1 = 40, minus 5 gives a panel top of
      // 35.
      int pY = (220 - panelHeight >> 1) - 5;
      this.drawPanelBackground(g, pY, panelHeight);
      g.drawImage(this.game.uiImages[0], 40, pY + 6, Graphics.TOP | Graphics.LEFT);
      
      for(int i = 0; i < this.menuCount; ++i) {
         g.setClip(43, pY + 15 + i * 24, 100, 24);
         int fontClr = 0;
         // The cursor is 1-based. The selected item gets a box enlarged by menuPulse on every
         // side, and its text is drawn in colour 0; other items use white text on a fixed box.
         if(this.game.cursor == i + 1) {
            this.game.drawPanel(g, 46 - this.menuPulse, pY + 17 + i * 24 - this.menuPulse, 90 + this.menuPulse * 2, 20 + this.menuPulse * 2, 4504318, 16777215);
         } else {
            this.game.drawPanel(g, 46, pY + 17 + i * 24, 90, 20, 0, 10329760);
            fontClr = 16777215;
         }
         g.setColor(fontClr);
         g.drawString(this.menuItems[i], 93, i * 24 + pY + 17, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Draws a full-width band from y to y + height: a 4-pixel top edge, a 3-pixel bottom edge, a
    * dark line inside each edge, and a fill between them.
    */
   private void drawPanelBackground(Graphics g, int y, int height) {
      g.setClip(0, y, 176, height);
      g.setColor(4213338);
      g.fillRect(0, y, 176, 4);
      g.fillRect(0, y + height - 4, 176, 3);
      g.setColor(0);
      g.drawLine(0, y + 4, 176, y + 4);
      g.drawLine(0, y + height - 5, 176, y + height - 5);
      g.setColor(16691712);
      g.fillRect(0, y + 5, 176, height - 9);
   }

   /**
    * Writes 41 into all three state fields directly, so enterNextState sees no change and does not
    * rerun enterStageSelect, which would reset the stage. lastTick is refreshed so time spent
    * paused does not step the timer.
    */
   private void resumeGame() {
      this.game.clearKeyHints();
      this.game.setKeyHint(3);
      paused = false;
      this.previousState = 41;
      this.currentState = 41;
      this.nextState = 41;
      this.lastTick = System.currentTimeMillis();
      if(this.game.soundLevel > 0) {
         GameCanvas.sound.play(2, -1);
      }

   }

   /**
    * Menu input for state 45. Keys 2/12 and 8/18 move the 1-based cursor with wrap, key 3 resumes,
    * and keys 5/10 act on the cursor item according to the mode's item list.
    */
   private void handleMenuKey(int key) {
      switch(key) {
         case 2:
         case 12:
            if(this.game.cursor > 1) {
               --this.game.cursor;
            } else {
               this.game.cursor = this.menuCount;
            }
            break;
         case 3:
            this.resumeGame();
            break;
         case 5:
         case 10:
            if(this.gameMode % 2 == 1) {
               switch(this.game.cursor) {
                  case 1:
                     this.resumeGame();
                     break;
                  case 2:
                     if(this.gameMode == 1) {
                        // In mode 1 this item runs the outro and then the next-stage intro (52)
                        // without the dialog; in mode 3 it hands control to canvas state 6.
                        this.pendingState = 52;
                        this.nextState = 49;
                     } else if(this.gameMode == 3) {
                        GameCanvas.nextState = 6;
                     } else {
                        this.nextState = 47;
                     }
                     break;
                  case 3:
                     this.nextState = 47;
                     break;
                  case 4:
                     // currentState becomes -1, so whatever state is requested next counts as a
                     // change and its entry action runs.
                     this.currentState = -1;
                     GameCanvas.nextState = 2;
                     break;
                  case 5:
                     this.currentState = -1;
                     GameCanvas.nextState = 4;
               }
            } else {
               switch(this.game.cursor) {
                  case 1:
                     this.resumeGame();
                     break;
                  case 2:
                     this.nextState = 47;
                     break;
                  case 3:
                     this.currentState = -1;
                     GameCanvas.nextState = 2;
                     break;
                  case 4:
                     this.currentState = -1;
                     GameCanvas.nextState = 4;
               }
            }
            break;
         case 8:
         case 18:
            if(this.game.cursor < this.menuCount) {
               ++this.game.cursor;
            } else {
               this.game.cursor = 1;
            }
      }

   }

   private void handleIgnoredKey(int key) {
   }

   private void resetMenuSelection() {
      this.game.cursor = 1;
   }

   private void updateIdle() {
   }

   /**
    * With previousState 45 the dialog shows a question and two choices; otherwise it shows two
    * other choices. The active choice is white and the other black: cursor 1 gives 1 % 2 *
    * 16777215 for the left and 0 for the right.
    */
   private void renderQuitDialog(Graphics g) {
      int x = 88;
      int y = 90;
      g.setClip(0, 0, 176, 220);
      if(this.previousState == 45) {
         g.drawImage(this.game.dialogImages[0], x, y, Graphics.HCENTER | Graphics.VCENTER);
         g.setColor(16777215);
         g.drawString("\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f", x - 48, y - 14, Graphics.TOP | Graphics.LEFT);
         g.setColor(this.game.cursor % 2 * 16777215);
         g.drawString("\u662f", x - 41, y + 2, Graphics.TOP | Graphics.LEFT);
         g.setColor((this.game.cursor - 1) % 2 * 16777215);
         g.drawString("\u5426", x + 25, y + 2, Graphics.TOP | Graphics.LEFT);
      } else {
         g.drawImage(this.game.dialogImages[0], x, y, Graphics.HCENTER | Graphics.VCENTER);
         g.setColor(this.game.cursor % 2 * 16777215);
         g.drawString("\u7ee7\u7eed", x - 45, y - 5, Graphics.TOP | Graphics.LEFT);
         g.setColor((this.game.cursor - 1) % 2 * 16777215);
         g.drawString("\u9000\u51fa", x + 25, y - 5, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void renderTutorialOverlay(Graphics g) {
      if(this.tutorialShown[this.gameMode - 1]) {
         this.game.drawBanner(g, 16030512);
         this.game.panel.draw(g, 16, 59, 3750201, -1, this.game.selected, this.game.focusIndex, this.game.focusStep, this.game.focusSteps, this.game.focusMode, false, false);
         this.game.drawScrollArrows(g);
      }

   }

   /**
    * Dialog input for state 47. Keys 4/14 and 6/16 pick choice 1 or 2, and key 3 returns to the
    * pause menu only when the dialog came from it.
    */
   private void handleResultKey(int key) {
      switch(key) {
         case 3:
            if(this.previousState == 45) {
               this.nextState = this.previousState;
            }
            break;
         case 4:
         case 14:
            this.game.cursor = 1;
            break;
         case 5:
         case 10:
            if(this.previousState == 45) {
               // From the pause menu, choice 1 leaves to canvas state -4, saving the current
               // chapter in mode 2; choice 2 re-enters the pause menu.
               if(this.game.cursor == 1) {
                  if(this.gameMode == 2) {
                     this.game.saveProgress(this.chapter);
                  }

                  GameCanvas.nextState = -4;
               } else {
                  this.nextState = this.previousState;
               }
            } else {
               // After a stage, a completed timed stage saves progress as the next chapter. Choice
               // 1 runs the outro toward pendingState, and choice 2 leaves to canvas state -4.
               if(this.pendingState == 52 && this.gameMode == 2) {
                  this.game.saveProgress(this.chapter + 1);
               }

               if(this.game.cursor == 1) {
                  this.nextState = 49;
               } else {
                  GameCanvas.nextState = -4;
               }
            }
            break;
         case 6:
         case 16:
            this.game.cursor = 2;
      }

   }

   /**
    * Entry action of state 48: loads a new random level in the same chapter and restarts the frame
    * count for the intro animation.
    */
   private void retryStage() {
      this.frameCounter = 0;
      this.restartStage();
   }

   private void animateStageIntro() {
      if(this.frameCounter == 1) {
      }

      // frameCounter is 1 on the first tick after the reset, so the panel moves down 10 pixels for
      // 11 frames. From 36 it returns to 146, with effect 3 following it.
      if(this.frameCounter < 12) {
         this.panelY += 10;
         this.game.pieces[3].start(88, this.panelY + 5);
      } else {
         if(this.game.soundLevel > 0) {
            GameCanvas.sound.play(2, -1);
         }

         // Goes straight to play by writing currentState as well. The stage is already loaded, so
         // enterStageSelect must not run again.
         this.currentState = 41;
         this.nextState = 41;
      }

   }

   private void renderFailMessage(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.drawImage(this.game.dialogImages[1], 88, 90, Graphics.TOP | Graphics.HCENTER);
      g.setColor(14540253);
      g.drawString("\u6311\u6218\u5931\u8d25\uff01", 100, 93, Graphics.TOP | Graphics.HCENTER);
   }

   private void idleStart() {
   }

   /**
    * State 40 only forwards to play on its first tick.
    */
   private void finishAnimation() {
      this.nextState = 41;
   }

   private void renderBlackScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
   }

   /**
    * Entry action of state 49: starts effect 3 at the panel and restarts the frame count for the
    * outro.
    */
   private void startStageTransition() {
      this.game.clearKeyHints();
      this.game.setKeyHint(3);
      this.frameCounter = 0;
      this.game.pieces[3].play(Settings.effectTypes[3], 1, 88, this.panelY + 5);
   }

   private void animateStageOutro() {
      // Moves the panel up 10 pixels for 11 frames, from 146 to 36, which shrinks the board clip
      // to 1 pixel.
      if(this.frameCounter < 12) {
         this.panelY -= 10;
         this.game.pieces[3].start(88, this.panelY + 3);
      } else {
         // The next state is chosen exactly once, on frame 12: mode 3 hands control to canvas
         // state 6, and other modes go to pendingState.
         if(this.frameCounter == 12) {
            if(this.gameMode == 3) {
               this.game.secondaryMode = true;
               GameCanvas.nextState = 6;
            } else {
               this.nextState = this.pendingState;
            }
         }

      }
   }

   /**
    * Entry action of state 52. The next stage is loaded before the panel reopens, so the intro
    * reveals the new board.
    */
   private void enterScoreScreen() {
      this.frameCounter = 0;
      this.prepareNextStage();
      this.game.pieces[4].play(Settings.effectTypes[4], 1, 88, this.panelY + 5);
   }

   /**
    * Same reveal as animateStageIntro, using effect 4, and then straight into play.
    */
   private void animateScoreScreen() {
      if(this.frameCounter < 12) {
         this.panelY += 10;
         this.game.pieces[4].start(88, this.panelY + 5);
      } else {
         if(this.game.soundLevel > 0) {
            GameCanvas.sound.play(2, -1);
         }

         this.currentState = 41;
         this.nextState = 41;
      }

   }

   private void onIdleInput(int key) {
   }

   private void onReleaseInput(int key) {
   }

   private void onEnterIdle() {
   }

   /**
    * State 50 forwards to 51 on its first tick; state 51 then ends the game and asks the canvas
    * for state 0.
    */
   private void enterExitState() {
      this.nextState = 51;
   }

   private void clearScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
   }

   private void onMenuInput(int key) {
   }

   private void onPauseInput(int key) {
   }

   private void onIdleUpdate() {
   }

   private void exitGame() {
      GameCanvas.gameStarted = false;
      GameCanvas.nextState = 0;
   }

   private void clearExitScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
   }

   private void onExitInput(int key) {
   }

   private void onDialogInput(int key) {
   }

   /**
    * Checks every cell of the held piece's bounding box at its row and col. It indexes without
    * bounds checks, so it relies on the box lying inside the grid. Empty piece cells (code 0) are
    * skipped by every test.
    */
   private boolean canPlacePiece() {
      for(int rx = 0; rx < this.pieces[this.selectedPiece].height; ++rx) {
         for(int cx = 0; cx < this.pieces[this.selectedPiece].width; ++cx) {
            // A filled piece cell over an empty target cell is rejected.
            if(this.pieces[this.selectedPiece].shape[rx][cx] != 0 && this.board[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] == 0) {
               System.out.println(new StringBuffer().append("check false111:").append(rx).append(",").append(cx).toString());
               return false;
            }

            // Over a partial target cell (code above 1), the piece code must complement it to 6;
            // for example, target 2 accepts piece 4 and rejects piece 3.
            if(this.board[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] > 1 && this.pieces[this.selectedPiece].shape[rx][cx] != 0 && this.pieces[this.selectedPiece].shape[rx][cx] + this.board[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] != 6) {
               System.out.println(new StringBuffer().append("check false222:").append(rx).append(",").append(cx).toString());
               return false;
            }

            // A cell that already sums to 6 in placedBoard is full.
            if(this.pieces[this.selectedPiece].shape[rx][cx] != 0 && this.placedBoard[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] == 6) {
               System.out.println(new StringBuffer().append("check false333:").append(rx).append(",").append(cx).append(",").append(this.pieces[this.selectedPiece].shape[rx][cx]).toString());
               return false;
            }

            // Where another dropped piece has already changed placedBoard, the new code must bring
            // that cell's sum to exactly 6.
            if(this.board[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] != this.placedBoard[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] && this.pieces[this.selectedPiece].shape[rx][cx] != 0 && this.pieces[this.selectedPiece].shape[rx][cx] + this.placedBoard[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] != 6) {
               System.out.println("check false 444:");
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Mode 4 check against an empty grid. A cell summing to 5 is full, and an occupied cell accepts
    * only a code that brings it to exactly 5, such as 2 plus 3.
    */
   private boolean canPlaceAtCurrent() {
      for(int rx = 0; rx < this.pieces[this.selectedPiece].height; ++rx) {
         for(int cx = 0; cx < this.pieces[this.selectedPiece].width; ++cx) {
            if(this.pieces[this.selectedPiece].shape[rx][cx] != 0 && this.placedBoard[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] == 5) {
               System.out.println(new StringBuffer().append("check false:").append(rx).append(",").append(cx).append(",").append(this.pieces[this.selectedPiece].shape[rx][cx]).toString());
               return false;
            }

            if(this.placedBoard[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] != 0 && this.pieces[this.selectedPiece].shape[rx][cx] != 0 && this.pieces[this.selectedPiece].shape[rx][cx] + this.placedBoard[this.pieces[this.selectedPiece].row + rx][this.pieces[this.selectedPiece].col + cx] != 5) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Subtracts the piece's codes at its current row and col. This reverses addPieceToBoard only
    * because a dropped piece is not moved before it is picked up again.
    */
   private void removePieceFromBoard(int index) {
      System.out.println("put up!!");

      for(int row = 0; row < this.pieces[index].height; ++row) {
         for(int col = 0; col < this.pieces[index].width; ++col) {
            this.placedBoard[this.pieces[index].row + row][this.pieces[index].col + col] -= this.pieces[index].shape[row][col];
         }
      }

   }

   private void addPieceToBoard() {
      for(int row = 0; row < this.pieces[this.selectedPiece].height; ++row) {
         for(int col = 0; col < this.pieces[this.selectedPiece].width; ++col) {
            this.placedBoard[this.pieces[this.selectedPiece].row + row][this.pieces[this.selectedPiece].col + col] += this.pieces[this.selectedPiece].shape[row][col];
         }
      }

   }

   /**
    * The 7-by-10 clip shows only the top-left corner of uiImages[1] under the selected slot.
    */
   private void renderMarker(Graphics g) {
      g.setClip(this.markerX[this.selectedPiece], 156, 7, 10);
      g.drawImage(this.game.uiImages[1], this.markerX[this.selectedPiece], 156, Graphics.TOP | Graphics.LEFT);
   }

   public void setChapter(int chapter) {
      this.chapter = chapter;
   }

   /**
    * Clears the frame count and stores the action; any action other than actionNone also sets the
    * pause flag.
    */
   private void setPendingAction(int action) {
      this.frameCounter = 0;
      this.pendingAction = action;
      if(this.pendingAction != GameScreen.actionNone) {
         paused = true;
      }

   }

   /**
    * Draws the time label and box, the panel edge images at panelY, the timer, and the
    * mode-specific labels and numbers. Mode 2 shows best score and score, mode 4 skips both, and
    * the other modes show chapter and level.
    */
   private void renderHud(Graphics g) {
      this.game.drawShadowText(g, "\u65f6\u95f4", 138, 1, 16691712, 0);
      // Under 30 seconds in mode 2 the timer box alternates each frame between its normal size and
      // one grown by 1 pixel on every side, with a different border colour.
      if(this.gameMode == 2 && this.timer < 30) {
         this.game.drawPanel(g, -(this.frameCounter % 2) + 122, -(this.frameCounter % 2) + 21, 35 + this.frameCounter % 2 * 2, 7 + this.frameCounter % 2 * 2, 8158591, 16711680);
      } else {
         this.game.drawPanel(g, 122, 21, 35, 7, 8158591, 0);
      }

      g.drawImage(this.game.uiImages[2], 8, this.panelY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.game.uiImages[3], 157, this.panelY, Graphics.TOP | Graphics.LEFT);
      g.setColor(11927538);
      // two jittering lines across the panel edge
      int offset1 = GameCanvas.random.nextInt() % 2;
      // Java's % keeps the sign of nextInt(), so offset1 is -1, 0 or 1 around panelY + 5.
      g.drawLine(19, this.panelY + 5 + offset1, 156, this.panelY + 5 + offset1);
      int offset2 = GameCanvas.random.nextInt() % 3;
      // offset2 ranges from -2 to 2, so the second line jitters further than the first.
      g.drawLine(19, this.panelY + 5 + offset2, 156, this.panelY + 5 + offset2);
      this.renderTimer(g);
      g.setClip(0, 0, 176, 220);
      if(this.gameMode != 4) {
         if(this.gameMode == 2) {
            this.game.drawShadowText(g, "\u6700\u9ad8\u5206", 36, 1, 16691712, 0);
            this.game.drawPanel(g, 18, 21, 35, 7, 16159378, 0);
         } else {
            this.game.drawShadowText(g, "\u5173\u5361", 36, 1, 16691712, 0);
            this.game.drawPanel(g, 20, 21, 35, 7, 8158591, 0);
         }

         if(this.gameMode == 2) {
            this.game.drawShadowText(g, "\u5206\u6570", 88, 1, 16691712, 0);
            this.game.drawPanel(g, 69, 21, 38, 7, 8158591, 0);
         }

         this.game.drawPanel(g, 68, 200, 48, 18, 10478662, 0);
         this.renderLevelCounter(g);
         if(this.gameMode == 2) {
            // The best score is drawn from row 0 of the digit strip, right-aligned at x 50; the
            // other HUD numbers use row 1.
            this.drawDigits(g, this.game.numberImage, 50, 22, this.bestScore, 5, 5, 0);
         } else {
            this.renderChapterAndLevel(g);
         }
      }

      if(this.gameMode == 3) {
         g.setClip(69, 21, 38, 7);
      } else if(this.gameMode == 2) {
         this.drawNumberAt(g, this.score, 102, 22);
      }

   }

   // minutes:seconds, zero-padded to two digits each
   private void renderTimer(Graphics g) {
      // Seconds end at x 152 and minutes at x 138, with a leading 0 drawn one digit width left of
      // each when it is below 10. For example, 125 seconds draws "5" with a 0 before it and "2"
      // with a 0 before it.
      g.setColor(16777215);
      g.fillRect(139, 22, 1, 1);
      g.fillRect(139, 25, 1, 1);
      this.drawDigits(g, this.game.numberImage, 152, 22, this.timer % 60, 5, 5, 1);
      if(this.timer % 60 < 10) {
         this.drawDigits(g, this.game.numberImage, 147, 22, 0, 5, 5, 1);
      }

      if(this.timer / 60 < 10) {
         this.drawDigits(g, this.game.numberImage, 133, 22, 0, 5, 5, 1);
      }

      this.drawDigits(g, this.game.numberImage, 138, 22, this.timer / 60, 5, 5, 1);
   }

   private void renderChapterAndLevel(Graphics g) {
      // Chapter ends at x 35 and level at x 52, with a short line between them, all clipped to the
      // HUD box.
      g.setClip(18, 21, 35, 7);
      g.setColor(16777215);
      g.drawLine(36, 24, 39, 24);
      this.drawDigits(g, this.game.numberImage, 35, 22, this.chapter, 5, 5, 1);
      this.drawDigits(g, this.game.numberImage, 52, 22, this.levelInChapter, 5, 5, 1);
   }

   private void renderLevelCounter(Graphics g) {
      g.setColor(0);
      g.drawString("\u5173\u5361", 84, 201, Graphics.TOP | Graphics.HCENTER);
      g.drawString(String.valueOf(this.chapter), 100, 201, Graphics.TOP | Graphics.LEFT);
   }

   private void drawNumberAt(Graphics g, int value, int x, int y) {
      this.drawDigits(g, this.game.numberImage, x, y, value, 5, 5, 1);
   }
   

   // Draws a number right-aligned at x, one digit strip cell per digit.
   public void drawDigits(Graphics g, Image img, int x, int y, int number, int digitWidth, int digitHeight, int paddingOffset) {
      // numberImage holds digits 0 to 9 side by side, digitWidth apart, with paddingOffset
      // choosing the row. Each digit gets a one-digit clip, and the strip is shifted left by digit
      // * digitWidth so that digit lands in it.
      int divisor = 1;
      
      // Zero needs its own branch because the loop condition is false for it; a negative number
      // draws nothing.
      if(number == 0) {
         g.setClip(x - digitWidth, y, digitWidth, digitHeight);
         g.drawImage(img, x - digitWidth, y - paddingOffset * digitHeight, Graphics.TOP | Graphics.LEFT);
         return;
      }
      for(int digitIndex = 0;number / divisor > 0;++digitIndex) {
         g.setClip(x - (digitIndex + 1) * digitWidth, y, digitWidth, digitHeight);
         // For example, 47 at x 100 draws 7 in clip 95 to 100 with the strip at 60, then 4 in clip
         // 90 to 95 with the strip at 70.
         g.drawImage(img, x - (digitIndex + 1) * digitWidth - number / divisor % 10 * digitWidth, y - paddingOffset * digitHeight, Graphics.TOP | Graphics.LEFT);
         divisor *= 10;
      }

   }

}
