/*
 * Runs the whole game on one canvas through a frame loop. Each frame, run drains the queued key
 * events, runs leaveState and changeState to swap screens, updates the current screen, repaints,
 * and then waits out a 70 ms frame. Screens are int codes held in the static currentState,
 * nextState and prevState. Handlers only write nextState, and the switch happens on the next pass
 * of the loop, where the old screen releases its images and the new one loads and initialises.
 * paint and processKeys dispatch on currentState too, while screenMode 52 lays a pause screen over
 * any state. Settings, high scores, progress, level status and the clear count go to record slots
 * 1 to 5 of the "tangram" store through SaveStore, and play itself is handed to the static
 * GameScreen in framework.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Used only when the exit countdown ends, to call destroyApp.
     */
    private Main midlet;
    /**
     * Reads and writes byte records in the "tangram" store. Slot 1 holds the sound level, 2 the
     * high scores, 3 the saved progress, 4 the level status and 5 the clear count.
     */
    SaveStore storage;
    Display display;
    Stage stage;
    public Font smallFont;
    public Font bigFont;
    public Piece[] pieces;
    /**
     * Shared generator behind the random level and chapter picks in the menus.
     */
    public static Random random;
    /**
     * Loop flag for run; stop clears it and the loop ends after the frame in progress.
     */
    public boolean running;
    /**
     * Written by hideNotify and showNotify on the system's thread and read by the loop thread,
     * hence volatile.
     */
    public volatile boolean paused;
    /**
     * Counts frames from 0 and goes back to 0 after reaching 2520; blinking effects take it modulo
     * 2, 3 or 8. changeState resets it on every screen change.
     */
    public static int frameTick;
    /**
     * Serves two uses: the frame count that picks logo images, and the frames left before exit.
     */
    public static int timer;
    private Image titleImage;
    /**
     * The state left by the last screen change; the back keys in the volume, about, help and exit
     * screens return to it.
     */
    public static int prevState;
    /**
     * Written by handlers to request a screen; it takes effect at the next changeState.
     */
    public static int nextState;
    /**
     * Starts at -1, which no switch handles, so the first frame always runs a change into
     * nextState.
     */
    public static int currentState;
    /**
     * Holds 52 while the pause overlay is up and 0 once the left soft key dismisses it,
     * independent of currentState.
     */
    private int screenMode;
    public static ImageLoader images;
    public static GameScreen framework;
    public TextPanel panel;
    public static SoundPlayer sound;
    /**
     * loadSteps is the total of the first load (11) and loadStep the step just done; the state-11
     * image load reuses loadStep as its own counter.
     */
    public int loadSteps;
    public int loadStep;
    public boolean pendingCommit;
    /**
     * Width in pixels of the filled part of the first loading bar, from 0 to 148.
     */
    public int loadProgress;
    private int keyIndex;
    private int keyCount;
    // each entry: {1 = pressed / 2 = released, mapped key code}
    private int[][] keyQueue;
    /**
     * Exit dialog choice plus the widths and height of the highlight boxes, measured once from
     * bigFont.
     */
    public boolean yesSelected;
    private int yesWidth;
    private int noWidth;
    private int dialogHeight;
    public boolean soundOn;
    /**
     * Set to 2 when hideNotify pauses the music; handleResumeKey replays the track and sets it to
     * 1.
     */
    public byte resumeState;
    /**
     * Volume step from 0 to 5, where 0 means sound off; it is stored as the single byte of record
     * 1.
     */
    public byte soundLevel;
    /**
     * True from the first startGame until the exit dialog or a menu init clears it; it gates
     * whether game images are released and what some menu items do.
     */
    public static boolean gameStarted;
    /**
     * Time at which the current frame began, for the 70 ms frame pacing in run.
     */
    private static long frameStart;
    /**
     * Menu rows: menuCount items in menuItems, cursor 1-based, menuTop the item shown in the first
     * of four visible rows.
     */
    private int menuCount;
    public int cursor;
    private int charIndex;
    /**
     * Menu box animation: selecting shrinks the boxes before moving between the main and mode
     * menus, and entering grows them; keys wait for either.
     */
    private String[] menuItems;
    private int menuTop;
    private boolean selecting;
    private boolean entering;
    /**
     * Current size of each menu box; 80 by 20 when fully open.
     */
    private int slideWidth;
    private int slideHeight;
    /**
     * Soft key icons drawn in the bottom strip by drawKeyHints; changeState clears them on each
     * screen change.
     */
    public boolean showOkHint;
    public boolean showLeftArrow;
    public boolean showRightArrow;
    /**
     * Height of the banner drawn by drawBanner, centred on y 110; some screens grow it each frame
     * and others set it at once.
     */
    public int panelHeight;
    /**
     * True when level select lists the 10 levels of one chapter rather than the 20 chapters.
     */
    public boolean secondaryMode;
    /**
     * One byte per chapter. Choosing a 0 opens the purchase screen, choosing a 2 opens the
     * chapter's levels, and the value plus one picks its icon. Chapter 1 starts at 2.
     */
    public byte[] levelStatus;
    public int reserved;
    /**
     * Ten per-level bytes, used when the chosen chapter's status is not 2; defaultFlags, all 1, is
     * used when it is.
     */
    public byte[] levelFlags;
    public byte[] defaultFlags;
    /**
     * Chapter awaiting purchase on the end screen; on success its status becomes 2.
     */
    private int pendingLevel;
    private boolean popupVisible;
    /**
     * Page index the text panel shows.
     */
    int selected;
    /**
     * Scroll animation of the text panel: focusIndex is the page being scrolled toward (-1 for
     * none), focusStep the progress out of focusSteps, and focusMode the direction (2 toward
     * earlier pages, 0 toward later).
     */
    public int focusIndex;
    public int focusStep;
    public int focusSteps;
    public int focusMode;
    public long lastPaintTime;
    public Image[] backgrounds;
    public Image[][] tiles;
    public Image[] symbolImages;
    public Image[] uiImages;
    public Image[] soundImages;
    public Image[] levelImages;
    public Image spareImage;
    public Image numberImage;
    public Image[] charImages;
    public Image overlayImage;
    public Image[] menuImages;
    public Image[] scoreImages;
    private Image promptImage;
    public Image[] dialogImages;
    private int textOffset;
    private String playerName;
    private String[] playerNames;
    public int[] scores;
    public static int[] palette;
    /**
     * Pulse phase 0, 1, 2, repeating; it widens the focused menu box by that many pixels per side.
     */
    public byte animFrame;
    private int extraCounter;
    private boolean pausedInLoad;
    /**
     * Counts key 20 presses in the main menu; at 11 the product code is shown in the top-left
     * corner.
     */
    int hintCounter;
    boolean showHint;
    private int levelCount;
    /**
     * Rank index set by insertScore, where the name entry stores the player's name.
     */
    private int bestSlot;
    /**
     * Frames left in the wait after a purchase is sent, counting down from 80.
     */
    int waitCounter;
    boolean submitting;
    String productCode;
    public boolean endYes;
    public static final String smsText = "\u53d1\u9001\u672c\u6761\u77ed\u4fe1\u60a8\u53ef\u4ee5\u7ee7\u7eed\u66f4\u7cbe\u5f6910\u5173\u6e38\u620f!\u5e76\u6709\u673a\u4f1a\u8d62\u53d6\u624b\u673a\u5927\u5956!\u8d44\u8d39:\u672c\u67611\u5143.";
    public byte spareByte;
    /**
     * Static result flag read when the purchase wait ends; initEndScreen clears it.
     */
    public static boolean submitOk;
    /**
     * Count of purchases that succeeded; the two last modes in the mode menu open only when it
     * equals 19.
     */
    public int levelsCleared;

    /**
     * The initial states make the first frame enter state -2, the logo sequence.
     */
    public GameCanvas(final Main midlet, final Display display) {
        this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.pausedInLoad = false;
        this.productCode = "YOUR_PRODUCT_CODE";
        // Chapter 1 is open from the start; the other 19 chapters begin at 0 and are replaced by
        // record 4 if it exists.
        this.levelStatus = new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.levelFlags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.defaultFlags = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        this.focusIndex = -1;
        this.focusStep = 0;
        this.focusSteps = 0;
        this.focusMode = 0;
        this.playerNames = new String[] { "admin", "admin", "admin", "admin", "admin" };
        this.scores = new int[] { 5000, 4000, 3000, 2000, 1000 };
        this.display = display;
        this.midlet = midlet;
        GameCanvas.currentState = -1;
        GameCanvas.nextState = -2;
        GameCanvas.prevState = -1;
        this.keyCount = 0;
        // Holds at most five key events per frame; keyPressed and keyReleased drop any beyond that
        // until processKeys empties the queue.
        this.keyQueue = new int[5][2];
        this.bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.gameStarted = false;
        GameCanvas.images = new ImageLoader();
        this.panel = new TextPanel();
        GameCanvas.random = new Random();
        this.storage = new SaveStore();
        this.cursor = 1;
        // Full screen mode matters because every drawing call assumes a fixed 176 by 220 area.
        this.setFullScreenMode(true);
        this.resumeState = 0;
        // Only sets the flags that run loops on; this constructor creates no thread.
        this.start();
    }

    /**
     * Drops the game engine only when no game is in progress, so a running game keeps its
     * resources.
     */
    public void releaseEngine() {
        if (!GameCanvas.gameStarted && GameCanvas.framework != null) {
            GameCanvas.framework.releaseResources();
            GameCanvas.framework = null;
        }
    }

    public void start() {
        this.running = true;
        this.paused = false;
    }

    public void stop() {
        this.running = false;
    }

    /**
     * Called when the canvas is hidden. The pause overlay is not set during logo, first load, the
     * pause screen itself or exit, and in state 11 the pause is deferred: pausedInLoad makes
     * loadImageStep raise the overlay once the game screen is reached.
     */
    protected void hideNotify() {
        this.paused = true;
        // screen mode 52 shows the pause screen until the left soft key is pressed
        if (GameCanvas.currentState != -3 && GameCanvas.currentState != 11 && GameCanvas.currentState != 52 && GameCanvas.currentState != -7) {
            this.screenMode = 52;
        }
        if (GameCanvas.currentState == 11) {
            this.pausedInLoad = true;
        }
        // resumeState records that the music was paused here, so handleResumeKey knows to replay
        // it.
        if (this.soundOn && GameCanvas.sound != null) {
            GameCanvas.sound.pause();
            this.resumeState = 2;
        }
    }

    /**
     * Resumes the frame loop but leaves screenMode at 52, so the pause overlay stays until the
     * left soft key is pressed.
     */
    protected void showNotify() {
        this.paused = false;
    }

    /**
     * The frame loop; while paused it skips all frame work and checks the flag again.
     */
    public void run() {
        while (this.running) {
            if (this.paused) {
                continue;
            }
            // Keys are processed before the state switch, so a key that sets nextState changes the
            // screen in the same frame. updateState runs after changeState, so a new screen gets
            // its first update right after its init.
            GameCanvas.frameStart = System.currentTimeMillis();
            this.processKeys();
            this.leaveState();
            try {
                // If an init throws, currentState is not updated, so the next frame runs
                // leaveState and the init again.
                this.changeState();
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("Init err ...").append(GameCanvas.nextState).toString());
            }
            this.updateState();
            this.repaint();
            try {
                this.serviceRepaints();
            }
            catch (Exception ex2) {
                System.out.println("serviceRepaints err ...");
            }
            // Yields until 70 ms have passed since frameStart, giving at most about 14 frames a
            // second; a frame that already took longer does not wait.
            while (System.currentTimeMillis() - GameCanvas.frameStart < 70L) {
                Thread.yield();
            }
        }
    }

    /**
     * Runs the init of the requested state once, when it differs from the current one. frameTick
     * and cursor are reset first, so inits that want another cursor set it after. States with no
     * case here, such as 52, just become current.
     */
    public void changeState() {
        if (GameCanvas.nextState == GameCanvas.currentState) {
            return;
        }
        GameCanvas.frameTick = 0;
        this.cursor = 1;
        this.clearKeyHints();
        switch (GameCanvas.nextState) {
            case -7: {
                this.startExit();
                break;
            }
            case -6: {
                this.initExitDialog();
                break;
            }
            case -5: {
                this.startGame();
                break;
            }
            case -4: {
                this.initMainMenu();
                break;
            }
            case -3: {
                this.resetLoading();
                break;
            }
            case -2: {
                this.resetTimer();
                break;
            }
            case 2: {
                this.initConfig();
                break;
            }
            case 3: {
                this.initAboutScreen();
                break;
            }
            case 4: {
                this.initHelpScreen();
                break;
            }
            case 5: {
                this.initOptionsMenu();
                break;
            }
            case 6: {
                this.initLevelSelect();
                break;
            }
            case 7: {
                this.initScoreScreen();
                break;
            }
            case 8: {
                this.playSound();
                break;
            }
            case 9: {
                this.loadPrepareImages();
                break;
            }
            case 10: {
                this.initNameInput();
                break;
            }
            case 11: {
                this.prepareScreen();
                break;
            }
            case 53: {
                this.initEndScreen();
                break;
            }
        }
        // prevState is taken before currentState is overwritten, so back keys return to the screen
        // just left.
        GameCanvas.prevState = GameCanvas.currentState;
        GameCanvas.currentState = GameCanvas.nextState;
    }

    /**
     * Advances frameTick and runs the per-frame work of the current state; states without a case
     * do nothing per frame.
     */
    public void updateState() {
        if (GameCanvas.frameTick < 2520) {
            ++GameCanvas.frameTick;
        }
        else {
            GameCanvas.frameTick = 0;
        }
        switch (GameCanvas.currentState) {
            case -7: {
                this.exitCountdown();
                break;
            }
            case -6: {
                this.idleStep();
                break;
            }
            case -5: {
                this.updateGameScreen();
                break;
            }
            case -4:
            case 5: {
                this.updateSlides();
                break;
            }
            case -3: {
                this.loadAssets();
                break;
            }
            case -2: {
                this.loadLogoFrame();
                break;
            }
            case 2: {
                this.animatePanel(80);
                break;
            }
            case 3:
            case 4: {
                this.animatePanel(112);
                break;
            }
            case 11: {
                this.loadImageStep();
                break;
            }
            case 53: {
                this.submitResult();
                break;
            }
        }
    }

    /**
     * Draws the current state into a fixed 176 by 220 clip. The pause overlay replaces everything,
     * including the key hints. An exception in a screen's drawing is caught and logged, so the
     * hints are still drawn.
     */
    protected void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (this.screenMode == 52) {
            this.drawPauseScreen(graphics);
            return;
        }
        try {
            switch (GameCanvas.currentState) {
                case -7: {
                    this.drawBlank(graphics);
                    break;
                }
                case -6: {
                    this.drawExitDialog(graphics);
                    break;
                }
                case -5: {
                    this.drawGameScreen(graphics);
                    break;
                }
                case -4:
                case 5:
                case 6:
                case 8:
                case 9: {
                    // Until the title image is loaded, these screens draw nothing, and the early
                    // return also skips the key hints and lastPaintTime.
                    if (this.titleImage == null) {
                        return;
                    }
                    // Shift binds looser than subtraction, so this is (176 - w) / 2, which centres
                    // the image on the 176 × 220 screen.
                    graphics.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 220 - this.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    if (GameCanvas.currentState == 8) {
                        this.drawPressAnyKey(graphics);
                    }
                    else if (GameCanvas.currentState == 9) {
                        this.drawSoundPrompt(graphics);
                    }
                    else if (GameCanvas.currentState == 6) {
                        if (this.secondaryMode) {
                            this.drawBonusSelect(graphics);
                        }
                        else {
                            this.drawLevelSelect(graphics);
                        }
                    }
                    else {
                        this.drawMenu(graphics);
                    }
                    break;
                }
                case -3: {
                    this.drawLoadingScreen(graphics);
                    break;
                }
                case -2: {
                    this.drawLogo(graphics);
                    break;
                }
                case 2: {
                    this.drawSoundSettings(graphics);
                    break;
                }
                case 3:
                case 4: {
                    this.drawMainScreen(graphics);
                    break;
                }
                case 7: {
                    this.drawScoreBoard(graphics);
                    break;
                }
                case 10: {
                    this.drawNameInput(graphics);
                    break;
                }
                case 11: {
                    this.drawLoadingBar(graphics);
                    break;
                }
                case 52: {
                    this.drawPauseScreen(graphics);
                    break;
                }
                case 53: {
                    this.drawEndScreen(graphics);
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("paint mode err:").append(GameCanvas.currentState).toString());
        }
        // Drawn after the screen so the hint icons sit on top; lastPaintTime records when the
        // frame finished.
        this.drawKeyHints(graphics);
        this.lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Code 1 turns on the left arrow, 2 the right arrow, and any other value the OK icon; hints
     * only add, and clearKeyHints removes them all.
     */
    public void setKeyHint(final int hint) {
        if (hint == 1) {
            this.showLeftArrow = true;
        }
        else if (hint == 2) {
            this.showRightArrow = true;
        }
        else {
            this.showOkHint = true;
        }
    }

    public void clearKeyHints() {
        this.showOkHint = false;
        this.showLeftArrow = false;
        this.showRightArrow = false;
    }

    /**
     * Confines drawing to the bottom 14-pixel strip; the images come from symbolImages, filled in
     * load step 8.
     */
    public void drawKeyHints(final Graphics graphics) {
        if (this.screenMode == 52) {
            return;
        }
        graphics.setClip(0, 206, 176, 14);
        if (this.showLeftArrow) {
            graphics.drawImage(this.symbolImages[1], 7, 208, Graphics.TOP | Graphics.LEFT);
        }
        if (this.showRightArrow) {
            graphics.drawImage(this.symbolImages[2], 158, 208, Graphics.TOP | Graphics.LEFT);
        }
        if (this.showOkHint) {
            // Subtracting frameTick % 2 lifts the OK icon one pixel on odd frames, so it bobs.
            graphics.drawImage(this.symbolImages[0], 6, 208 - GameCanvas.frameTick % 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Runs before changeState and only on a change; it releases images owned by the screen being
     * left, which the next screen's init reloads if needed.
     */
    public void leaveState() {
        if (GameCanvas.nextState == GameCanvas.currentState) {
            return;
        }
        switch (GameCanvas.currentState) {
            case -7: {
                this.idleCase();
                break;
            }
            case -6: {
                this.idleTick();
                break;
            }
            case -5: {
                this.releaseGame();
                break;
            }
            case -3:
            case 11: {
                this.releasePromptImage();
                break;
            }
            case 2: {
                this.releaseSoundImages();
                break;
            }
            case 6: {
                this.releaseLevelImages();
                break;
            }
            case 7: {
                this.releaseScoreImages();
                break;
            }
            case 10: {
                this.releaseNameImage();
                break;
            }
        }
    }

    /**
     * Called on the system's event thread; synchronized with processKeys so the queue and keyCount
     * are not changed in mid-drain. Each event stores 1 for a press and the code from
     * KeyMapper.mapKey.
     */
    public synchronized void keyPressed(final int keyCode) {
        if (this.keyCount < 5) {
            this.keyQueue[this.keyCount][0] = 1;
            this.keyQueue[this.keyCount++][1] = KeyMapper.mapKey(keyCode);
        }
    }

    public synchronized void keyReleased(final int keyCode) {
        if (this.keyCount < 5) {
            this.keyQueue[this.keyCount][0] = 2;
            this.keyQueue[this.keyCount++][1] = KeyMapper.mapKey(keyCode);
        }
    }

    /**
     * Hands each queued event to the handler of the current state and then empties the queue. Most
     * states act on presses only; the game screen and end screen also pass releases on.
     */
    public synchronized void processKeys() {
        this.keyIndex = 0;
        // While the overlay is up, every press goes to handleResumeKey and keyIndex ends at
        // keyCount, so the state switch below gets no events in this frame.
        if (this.screenMode == 52) {
            while (this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleResumeKey(this.keyQueue[this.keyIndex++][1]);
                }
                else {
                    ++this.keyIndex;
                }
            }
        }
        switch (GameCanvas.currentState) {
            case -6: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleExitKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case -5: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleGameKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        this.handleGameInput(this.keyQueue[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case -4: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleMenuKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case -2: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleLoadKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 2: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleVolumeKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 3:
            case 4: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleMenuNav(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 5: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleOptionsKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 6: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleLevelKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 7: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleNoticeKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 8: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleTitleKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 9: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleSoundKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 10: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleNameKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 52: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleResumeKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 53: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyQueue[this.keyIndex][0] == 1) {
                        this.handleEndKey(this.keyQueue[this.keyIndex++][1]);
                    }
                    else {
                        this.idleKey(this.keyQueue[this.keyIndex++][1]);
                    }
                }
                break;
            }
        }
        // Events a state ignores, or events for a state with no case, are discarded here rather
        // than carried into the next frame.
        this.keyCount = 0;
    }

    /**
     * Handles the sound question before the title screen. Cursor 1 turns sound on at level 2, and
     * cursor 2 turns it off at level 0. Either answer is stored in record 1 and leads to the title
     * screen.
     */
    private void handleSoundKey(final int key) {
        switch (key) {
            case 4:
            case 14: {
                this.cursor = 1;
                break;
            }
            case 5:
            case 10: {
                if (this.cursor == 1) {
                    this.soundOn = true;
                    this.soundLevel = 2;
                    GameCanvas.sound.setVolume(this.soundLevel);
                }
                else {
                    this.soundLevel = 0;
                    this.soundOn = false;
                    GameCanvas.sound.stop();
                }
                // Storing the answer means the next launch reads it in load step 1 and shows the
                // chosen level.
                this.storage.saveRecord("tangram", 1, new byte[] { this.soundLevel });
                GameCanvas.nextState = 8;
                break;
            }
            case 6:
            case 16: {
                this.cursor = 2;
                break;
            }
        }
    }

    /**
     * Any press other than code -100 leaves the title screen for the main menu.
     */
    private void handleTitleKey(final int key) {
        if (key != -100) {
            GameCanvas.nextState = -4;
        }
    }

    /**
     * Scrolls the about and help text one step per up or down press, so a page turn takes
     * focusSteps presses (5 here). A press against the current direction first undoes steps; when
     * the step count reaches 0 or -1 the direction flips and focusIndex is aimed at the adjacent
     * page.
     */
    protected void handleMenuNav(final int key) {
        switch (key) {
            case 2:
            case 12: {
                // Moving toward an earlier page. At the end of a scroll selected takes focusIndex,
                // and focusIndex moves one page further back.
                if (this.focusMode == 2) {
                    if (this.selected > 0) {
                        ++this.focusStep;
                        if (this.focusStep == this.focusSteps) {
                            this.selected = this.focusIndex;
                            this.focusStep = 0;
                            --this.focusIndex;
                        }
                    }
                    break;
                }
                // A scroll toward a later page is under way, so up undoes it. The target becomes
                // the page before selected, wrapping: with 4 pages and selected 0 it is (0 + 3) %
                // 4 = 3.
                if (this.focusMode == 0) {
                    --this.focusStep;
                    if (this.focusStep == 0) {
                        this.focusMode = 2;
                        this.focusStep = 0;
                        this.focusIndex = (this.selected + (this.panel.pageCount() - 1)) % this.panel.pageCount();
                        break;
                    }
                    if (this.focusStep == -1) {
                        this.focusMode = 2;
                        this.focusStep = 1;
                        this.focusIndex = (this.selected + (this.panel.pageCount() - 1)) % this.panel.pageCount();
                    }
                }
                break;
            }
            case 3:
            case 10: {
                GameCanvas.nextState = GameCanvas.prevState;
                break;
            }
            // Down moves toward the next page unless already on the last. The target wraps to 0
            // past the end, and 0 is replaced by -1 to mean no next page: with 3 pages and
            // selected 2, (2 + 1) % 3 = 0 becomes -1.
            case 8:
            case 18: {
                if (this.focusMode == 0) {
                    if (this.selected != this.panel.pageCount() - 1) {
                        ++this.focusStep;
                        if (this.focusStep == this.focusSteps) {
                            this.selected = this.focusIndex;
                            this.focusStep = 0;
                            this.focusIndex = (this.selected + 1) % this.panel.pageCount();
                            if (this.focusIndex == 0) {
                                this.focusIndex = -1;
                            }
                        }
                    }
                    break;
                }
                // Reverses a scroll toward an earlier page; only done when the text has more than
                // one page.
                if (this.focusMode == 2 && this.panel.pageCount() > 1) {
                    --this.focusStep;
                    if (this.focusStep == 0) {
                        this.focusMode = 0;
                        this.focusStep = 0;
                        this.focusIndex = (this.selected + 1) % this.panel.pageCount();
                        if (this.focusIndex == 0) {
                            this.focusIndex = -1;
                        }
                        break;
                    }
                    if (this.focusStep == -1) {
                        this.focusMode = 0;
                        this.focusStep = 1;
                        this.focusIndex = (this.selected + 1) % this.panel.pageCount();
                        if (this.focusIndex == 0) {
                            this.focusIndex = -1;
                        }
                    }
                }
                break;
            }
        }
    }

    private void resetTimer() {
        GameCanvas.timer = 0;
    }

    /**
     * Loads a new logo every 16 frames: timer 0 loads "Logo1", 16 loads "Logo2" and so on. The
     * first name that fails to load ends the sequence and starts the asset load.
     */
    private void loadLogoFrame() {
        if ((GameCanvas.timer & 0xF) == 0x0) {
            // timer >> 4 is timer / 16, so each logo stays on screen for 16 frames, about 1.1 s at
            // 70 ms.
            this.titleImage = GameCanvas.images.load(new StringBuffer().append("Logo").append((GameCanvas.timer >> 4) + 1).toString());
            if (this.titleImage == null) {
                GameCanvas.nextState = -3;
            }
        }
        ++GameCanvas.timer;
    }

    private void drawLogo(final Graphics graphics) {
        if (this.titleImage == null) {
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 220 - this.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Any press except code -1 skips the remaining logos.
     */
    private void handleLoadKey(final int key) {
        if (key != -1) {
            GameCanvas.nextState = -3;
        }
    }

    /**
     * Eleven steps are counted, but only some of them load anything; the rest only advance the
     * bar.
     */
    private void resetLoading() {
        this.loadSteps = 11;
        this.loadStep = 0;
        this.loadProgress = 0;
    }

    /**
     * Scales the step count to the bar width. Step 5 of 11 gives 5 * 148 / 11 = 67 pixels, and
     * step 11 gives the full 148.
     */
    public void advanceLoading() {
        ++this.loadStep;
        this.loadProgress = this.loadStep * 148 / this.loadSteps;
    }

    /**
     * Does one slice of the first load per frame, after advancing the bar. Steps 4, 6, 10 and 11
     * load nothing. Until step 9 runs, GameCanvas.sound is null, so no sound call may happen
     * before it.
     */
    public void loadStep() {
        this.advanceLoading();
        switch (this.loadStep) {
            case 1: {
                GameCanvas.framework = new GameScreen(this);
                this.stage = new Stage();
                // A missing record means a first run: sound starts on at level 3, and that level
                // is saved at once.
                final byte[] record = this.storage.loadRecord("tangram", 1);
                if (record == null) {
                    this.soundOn = true;
                    this.soundLevel = 3;
                    this.storage.saveRecord("tangram", 1, new byte[] { this.soundLevel });
                    break;
                }
                // Any saved level above 0 means sound on; 0 means off.
                this.soundLevel = record[0];
                if (this.soundLevel > 0) {
                    this.soundOn = true;
                    break;
                }
                this.soundOn = false;
                break;
            }
            case 2: {
                this.loadScores();
                this.loadLevelData();
                this.loadClearCount();
                break;
            }
            // The digit strip and the two character strips are used by the score board, the name
            // entry and level select.
            case 3: {
                this.charImages = new Image[2];
                this.numberImage = GameCanvas.images.load("number");
                this.charImages[0] = GameCanvas.images.load("charactor1");
                this.charImages[1] = GameCanvas.images.load("charactor2");
                break;
            }
            // The stage must exist before step 7, which hands it to each Piece.
            case 5: {
                this.stage.init(5, Settings.stageData);
                break;
            }
            case 7: {
                this.pieces = new Piece[5];
                for (int i = 0; i < 5; ++i) {
                    this.pieces[i] = new Piece(this.stage, GameCanvas.framework);
                }
                break;
            }
            case 8: {
                this.symbolImages = new Image[4];
                for (int j = 0; j < 4; ++j) {
                    this.symbolImages[j] = GameCanvas.images.load(new StringBuffer().append("fuhao/fuhao").append(j).toString());
                }
                break;
            }
            case 9: {
                // Creates the player only after everything else is loaded; screens from the sound
                // prompt onward call it directly.
                GameCanvas.sound = new SoundPlayer(1, 3);
                System.out.println("=====sound load over!=====");
                break;
            }
        }
    }

    /**
     * Init of state 11. It frees the menu images and stops the music before the game images load,
     * and restarts loadStep at 0 as the image load counter.
     */
    private void prepareScreen() {
        this.releaseImages();
        GameCanvas.sound.stop();
        this.panelHeight = 80;
        this.selected = 0;
        this.loadStep = 0;
    }

    /**
     * Loads one group of game images per frame. Step 0 does nothing, and step 5 switches to the
     * game screen. loadStep keeps counting after that, but the state has already changed.
     */
    private void loadImageStep() {
        switch (this.loadStep) {
            case 1: {
                // The array has room for 9 backgrounds, but 8 are loaded, so index 8 stays null.
                this.backgrounds = new Image[9];
                for (int i = 0; i < 8; ++i) {
                    this.backgrounds[i] = GameCanvas.images.load(new StringBuffer().append("gameBG/back").append(i + 1).toString());
                }
                break;
            }
            case 2: {
                // Seven rows of tile images: rows 2 and 4 hold only 4 and 2 images, and the others
                // 8. Row order differs from the file numbers: row 0 loads the "4ban" files, row 3
                // "3ban", row 5 "1ban" and so on.
                this.tiles = new Image[7][8];
                for (int j = 0; j < 8; ++j) {
                    this.tiles[0][j] = GameCanvas.images.load(new StringBuffer().append("tangram/4ban").append(j + 1).toString());
                    this.tiles[1][j] = GameCanvas.images.load(new StringBuffer().append("tangram/5ban").append(j + 1).toString());
                    this.tiles[3][j] = GameCanvas.images.load(new StringBuffer().append("tangram/3ban").append(j + 1).toString());
                    this.tiles[5][j] = GameCanvas.images.load(new StringBuffer().append("tangram/1ban").append(j + 1).toString());
                    this.tiles[6][j] = GameCanvas.images.load(new StringBuffer().append("tangram/2ban").append(j + 1).toString());
                    if (j < 4) {
                        this.tiles[2][j] = GameCanvas.images.load(new StringBuffer().append("tangram/6ban").append(j + 1).toString());
                    }
                    if (j < 2) {
                        this.tiles[4][j] = GameCanvas.images.load(new StringBuffer().append("tangram/7ban").append(j + 1).toString());
                    }
                }
                break;
            }
            case 3: {
                this.uiImages = new Image[4];
                for (int k = 0; k < 4; ++k) {
                    this.uiImages[k] = GameCanvas.images.load(new StringBuffer().append("gameUI/ui").append(k).toString());
                }
                break;
            }
            // The stage board is loaded after the dialogs so it comes last before the game starts.
            case 4: {
                this.dialogImages = new Image[2];
                this.dialogImages[0] = GameCanvas.images.load("dialog/dialog1");
                this.dialogImages[1] = GameCanvas.images.load("dialog/dialog2");
                GameCanvas.framework.loadStageBoard();
                break;
            }
            // If the canvas was hidden during this load, the game starts behind the pause overlay.
            case 5: {
                if (this.pausedInLoad) {
                    this.screenMode = 52;
                }
                GameCanvas.nextState = -5;
                break;
            }
        }
        ++this.loadStep;
    }

    /**
     * Two of the ten boxes light per finished step: at loadStep 3, boxes 0 to 5 have i / 2 below 3
     * and are filled with palette[5]. Boxes sit 11 px apart from x 34.
     */
    private void drawLoadingBar(final Graphics graphics) {
        this.drawBanner(graphics, GameCanvas.palette[3]);
        graphics.setColor(3355443);
        graphics.drawString("\u52a0\u8f7d\u4e2d", 88, 90, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 10; ++i) {
            graphics.setColor(0);
            graphics.drawRect(44 + i * 11 - 10, 109, 7, 7);
            graphics.setColor(16777215);
            if (i / 2 < this.loadStep) {
                graphics.setColor(GameCanvas.palette[5]);
            }
            graphics.fillRect(44 + i * 11 - 9, 110, 6, 6);
        }
    }

    /**
     * Per-frame step of state -3. After the eleventh call loadStep exceeds 10 and the sound
     * question screen follows.
     */
    private void loadAssets() {
        this.loadStep();
        if (this.loadStep > 10) {
            GameCanvas.nextState = 9;
        }
    }

    /**
     * The bar's fill is 148 pixels at most, which fits inside the 152-pixel frame at x 12 with a
     * 2-pixel margin.
     */
    private void drawLoadingScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setFont(this.bigFont);
        graphics.setColor(12303291);
        graphics.drawString("\u52a0\u8f7d\u4e2d", 88, 108, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawRect(12, 112, 152, 12);
        for (int i = 0; i < this.loadProgress; ++i) {
            // Shades each column by its distance from the middle of a 64-column cycle. Column 0
            // gives 64 + 32 * 4 = 192, column 32 gives 64, and column 63 gives 188, so the bar
            // shows a dark band every 64 pixels.
            final int grey = 64 + (Math.abs(32 - (i & 0x3F)) << 2);
            graphics.setColor(grey, grey, grey);
            graphics.fillRect(14 + i, 114, 1, 9);
        }
    }

    /**
     * Init of state 9: the background and the prompt image for the sound question. leaveState of
     * states -3 and 11 drops the prompt image again.
     */
    private void loadPrepareImages() {
        this.titleImage = GameCanvas.images.load("prepare1");
        this.promptImage = GameCanvas.images.load("soundprepare");
    }

    private void releasePromptImage() {
        this.promptImage = null;
    }

    /**
     * Init of state 8; music starts only if sound was not turned off.
     */
    private void playSound() {
        if (this.soundLevel > 0) {
            GameCanvas.sound.play(1, -1);
        }
    }

    /**
     * Init of state -4. It clears gameStarted, starts the menu music, and resets the box animation
     * so the boxes grow before keys are accepted. The four menu images are loaded only if no
     * earlier menu left them in place.
     */
    private void initMainMenu() {
        GameCanvas.gameStarted = false;
        if (this.soundLevel > 0) {
            GameCanvas.sound.play(1, -1);
        }
        this.setKeyHint(1);
        this.slideWidth = 0;
        this.slideHeight = 0;
        this.entering = true;
        this.secondaryMode = false;
        this.menuTop = 1;
        if (this.menuImages == null) {
            this.menuImages = new Image[4];
            for (int i = 0; i < 4; ++i) {
                this.menuImages[i] = GameCanvas.images.load(new StringBuffer().append("menu/menu").append(i + 1).toString());
            }
        }
        this.menuItems = Strings.mainMenu;
        // Width of the text clip in each menu box; the mode menu uses 73.
        this.textOffset = 65;
        this.pendingCommit = false;
        this.titleImage = GameCanvas.images.load("Title");
        this.menuCount = Strings.mainMenu.length;
    }

    private void updateSlides() {
        this.updateSlideOut();
        this.updateMenuAnim();
    }

    /**
     * Frees the menu and title images before the game images load; they are reloaded by the next
     * menu init.
     */
    private void releaseImages() {
        this.titleImage = null;
        this.menuImages = null;
        this.promptImage = null;
    }

    /**
     * The text colour flips between black and white every 3 frames. animFrame is cycled here too,
     * because this screen does not call drawMenu.
     */
    private void drawPressAnyKey(final Graphics graphics) {
        // frameTick / 3 % 2 is 0 or 1, and times 16777215 that gives black or white.
        graphics.setColor(GameCanvas.frameTick / 3 % 2 * 16777215);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 183, Graphics.TOP | Graphics.HCENTER);
        if (this.animFrame != 2) {
            ++this.animFrame;
        }
        else {
            this.animFrame = 0;
        }
    }

    /**
     * The highlighted answer is white and the other black. With cursor 1, yes gets 1 % 2 = 1
     * (white) and no gets 2 % 2 = 0 (black), and cursor 2 swaps them.
     */
    private void drawSoundPrompt(final Graphics graphics) {
        graphics.drawImage(this.promptImage, 88, 98, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16767330);
        graphics.fillRect(44, 108, 100, 5);
        graphics.setColor(0);
        graphics.drawString("\u9700\u8981\u58f0\u97f3\u5417\uff1f", 48, 102, Graphics.TOP | Graphics.LEFT);
        // Both answers are drawn in one pass; only the colour depends on the cursor.
        graphics.setColor(this.cursor % 2 * 16777215);
        graphics.drawString("\u662f", 53, 120, Graphics.TOP | Graphics.LEFT);
        graphics.setColor((this.cursor + 1) % 2 * 16777215);
        graphics.drawString("\u5426", 111, 120, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shrinks the menu boxes after a slide-out was requested: 10 px of width and 2 of height per
     * frame. From 80 by 20 the height is 0 after 10 frames, and the next frame switches between
     * the main menu and the mode menu.
     */
    private void updateSlideOut() {
        if (!this.selecting) {
            return;
        }
        if (this.slideWidth > 0) {
            // Both values are clamped at 0. The state switch waits on the height alone, which
            // takes longer than the width.
            this.slideWidth -= 10;
            this.slideWidth = ((this.slideWidth <= 0) ? 0 : this.slideWidth);
        }
        // The state switch happens only in a frame that finds the height already at 0, so the
        // boxes are drawn empty for one frame first.
        if (this.slideHeight > 0) {
            this.slideHeight -= 2;
            this.slideHeight = ((this.slideHeight >= 0) ? this.slideHeight : 0);
        }
        else {
            this.selecting = false;
            if (GameCanvas.currentState == -4) {
                GameCanvas.nextState = 5;
            }
            else if (GameCanvas.currentState == 5) {
                GameCanvas.nextState = -4;
            }
        }
    }

    /**
     * Grows the boxes 16 px wide and 1 px tall per frame. After 5 frames the width is 80, and the
     * sixth frame snaps them to 80 by 20 and clears entering, which lets keys through.
     */
    private void updateMenuAnim() {
        if (this.entering) {
            if (this.slideWidth < 80) {
                this.slideWidth += 16;
                ++this.slideHeight;
            }
            else {
                this.slideWidth = 80;
                this.slideHeight = 20;
                this.entering = false;
            }
        }
    }

    /**
     * Draws the four visible rows 28 px apart from y 50; row i shows menuItems[i + menuTop - 1].
     * The two markers follow the cursor row. The rows themselves are drawn only when no game is
     * running.
     */
    private void drawMenu(final Graphics graphics) {
        graphics.setFont(this.smallFont);
        final int x = 60;
        final int y = 50;
        final int rowHeight = 28;
        this.drawMenuFrame(graphics, x, y);
        graphics.drawImage(this.menuImages[0], 1, 40, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.menuImages[1], 10, 40, Graphics.TOP | Graphics.LEFT);
        // cursor - menuTop is the row within the visible window, so the markers stay on screen
        // after scrolling.
        graphics.drawImage(this.menuImages[2], 20, y + 4 + (this.cursor - this.menuTop) * rowHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.menuImages[3], 150, y + 9 + (this.cursor - this.menuTop) * rowHeight, Graphics.TOP | Graphics.LEFT);
        if (!GameCanvas.gameStarted) {
            for (int i = 0; i < 4; ++i) {
                // The focused row, once the animation is done, is drawn larger by animFrame on
                // each side to pulse and is filled with palette[1]; other rows use palette[0] as
                // border colour.
                if (i == this.cursor - this.menuTop && !this.selecting && !this.entering) {
                    graphics.setClip(x - this.animFrame - 1, y - this.animFrame + i * rowHeight, this.slideWidth + this.animFrame * 2 + 3, this.slideHeight + this.animFrame * 2 + 4);
                    this.drawPanel(graphics, -this.animFrame + x, -this.animFrame + i * rowHeight + y + 2, this.slideWidth + this.animFrame * 2, this.slideHeight + this.animFrame * 2, GameCanvas.palette[1], 16777215);
                    graphics.drawRect(-this.animFrame + x - 1, -this.animFrame + i * rowHeight + y, this.slideWidth + this.animFrame * 2 + 2, this.slideHeight + this.animFrame * 2 + 3);
                    // The text clip width is textOffset - (80 - slideWidth), so text shows only
                    // once the box is wide enough. At width 48 with textOffset 65, 33 px of text
                    // are visible.
                    graphics.setClip(40 + x - 1 - this.textOffset / 2, i * rowHeight + y + 3, this.textOffset - (80 - this.slideWidth), this.slideHeight - 2);
                    graphics.setColor(0);
                }
                else {
                    graphics.setClip(x - 1, i * rowHeight + y, this.slideWidth + 3, this.slideHeight + 4);
                    this.drawPanel(graphics, x, i * rowHeight + y + 2, this.slideWidth, this.slideHeight, 0, GameCanvas.palette[0]);
                    graphics.drawRect(x - 1, i * rowHeight + y, this.slideWidth + 2, this.slideHeight + 3);
                    graphics.setClip(40 + x - this.textOffset / 2, i * rowHeight + y + 3, this.textOffset - (80 - this.slideWidth), this.slideHeight - 2);
                    graphics.setColor(16777215);
                }
                graphics.drawString(this.menuItems[i + this.menuTop - 1], 40 + x, i * rowHeight + y + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // animFrame is held at 0 during any animation so the pulse restarts cleanly afterward;
        // otherwise it cycles 0, 1, 2.
        if (this.selecting || this.entering) {
            this.animFrame = 0;
        }
        else if (this.animFrame != 2) {
            ++this.animFrame;
        }
        else {
            this.animFrame = 0;
        }
        // Message box shown when a locked mode is chosen; handleOptionsKey hides it again.
        if (this.popupVisible) {
            graphics.setClip(38, 75, 110, 50);
            this.drawPanel(graphics, 38, 75, 110, 50, GameCanvas.palette[1], 16777215);
            graphics.setColor(16777215);
            graphics.drawString(Strings.lockedMessage[0], 88, 80, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(Strings.lockedMessage[1], 88, 102, Graphics.TOP | Graphics.HCENTER);
        }
        // The clip is reset to the full screen first because the row drawing left it narrowed to a
        // single row.
        if (this.showHint) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0, 0, 0);
            graphics.drawString(this.productCode, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the line down the left side, with a bullet and a short connector at each of the four
     * row heights (28 px apart).
     */
    private void drawMenuFrame(final Graphics graphics, final int x, final int y) {
        graphics.setColor(0);
        graphics.drawLine(x - 60, y - 3, x - 20, y - 3);
        graphics.drawLine(x - 20, y - 3, x - 20, y + 10 + 84);
        for (int i = 0; i < 4; ++i) {
            this.drawBullet(graphics, x - 21, y + 10 + i * 28);
            graphics.setColor(0);
            graphics.drawLine(x - 18, y + 11 + i * 28, x - 8, y + 11 + i * 28);
        }
    }

    private void drawBullet(final Graphics graphics, final int x, final int y) {
        graphics.setColor(0);
        graphics.drawRect(x, y, 3, 3);
        graphics.setColor(16777215);
        graphics.drawRect(x + 1, y + 1, 1, 1);
    }

    /**
     * Handles keys in the main menu. Up and down move the cursor with wrap-around and scroll the
     * four-row window, select acts on the cursor item, and key 20 feeds the hidden hint counter.
     */
    private void handleMenuKey(final int key) {
        if (this.showHint) {
            this.showHint = false;
            this.hintCounter = 0;
        }
        // No keys act while the boxes grow or shrink, so the cursor cannot move under an
        // animation.
        if (this.selecting || this.entering) {
            return;
        }
        switch (key) {
            // Going up from the first item wraps to the last, with menuTop set to show the last
            // four. With 7 items, cursor becomes 7 and menuTop 4.
            case 2:
            case 12: {
                this.animFrame = 0;
                if (this.cursor > 1) {
                    --this.cursor;
                }
                else {
                    // The clause below keeps the cursor inside the window when moving up normally.
                    this.cursor = this.menuCount;
                    this.menuTop = this.menuCount - 3;
                }
                if (this.cursor < this.menuTop) {
                    this.menuTop = this.cursor;
                }
                break;
            }
            // Choosing an item either starts the slide to the mode menu or requests a state. Item
            // 2 loads the saved progress and starts a random level from 1 to 20, but only when
            // record 3 exists.
            case 5:
            case 10:
            case 15: {
                switch (this.cursor) {
                    // Only starts the slide; updateSlideOut requests state 5 when it ends.
                    case 1: {
                        this.selecting = true;
                        break;
                    }
                    case 2: {
                        // loadProgress fills framework.chapter and score from record 3 and returns
                        // false when there is none, so the item does nothing without a save.
                        if (!GameCanvas.gameStarted && this.loadProgress()) {
                            GameCanvas.framework.levelsPerChapter = 20;
                            GameCanvas.framework.gameMode = 2;
                            GameCanvas.framework.levelInChapter = Math.abs(GameCanvas.random.nextInt()) % 20 + 1;
                            this.pendingCommit = true;
                            GameCanvas.nextState = 11;
                        }
                        break;
                    }
                    // Items 3 to 5 give different screens depending on gameStarted. Item 4 goes to
                    // about or volume, and item 5 to the exit dialog or help.
                    case 3: {
                        if (!GameCanvas.gameStarted) {
                            GameCanvas.nextState = 7;
                        }
                        break;
                    }
                    case 4: {
                        if (GameCanvas.gameStarted) {
                            GameCanvas.nextState = 3;
                            break;
                        }
                        GameCanvas.nextState = 2;
                        break;
                    }
                    case 5: {
                        if (GameCanvas.gameStarted) {
                            GameCanvas.nextState = -6;
                            break;
                        }
                        GameCanvas.nextState = 4;
                        break;
                    }
                    case 6: {
                        GameCanvas.nextState = 3;
                        break;
                    }
                    case 7: {
                        GameCanvas.nextState = -7;
                        break;
                    }
                }
                break;
            }
            case 8:
            case 18: {
                this.animFrame = 0;
                // Going down past the last item wraps to the top. The window scrolls one row when
                // the cursor passes the fourth visible row: cursor 5 with menuTop 1 makes menuTop
                // 2.
                if (this.cursor < this.menuCount) {
                    ++this.cursor;
                }
                else {
                    this.cursor = 1;
                    this.menuTop = 1;
                }
                if (this.cursor > this.menuTop + 3) {
                    ++this.menuTop;
                }
                break;
            }
            // Counts presses of key 20; other keys do not reset the count while the hint is
            // hidden. On the 11th press the hint shows, and the next key of any kind hides it and
            // sets the count back to 0.
            case 20: {
                ++this.hintCounter;
                if (this.hintCounter == 12) {
                    this.hintCounter = 0;
                }
                if (this.hintCounter == 11) {
                    this.showHint = true;
                    break;
                }
                this.showHint = false;
                break;
            }
        }
    }

    /**
     * Init of state 2, the volume screen. The banner starts closed and animatePanel grows it to 80
     * px; keys are ignored until then.
     */
    public void initConfig() {
        System.out.println("Init  Configuration!");
        this.clearKeyHints();
        this.setKeyHint(1);
        this.setKeyHint(2);
        // Room for three images, but only indices 0 and 1 are loaded and drawn.
        this.soundImages = new Image[3];
        for (int i = 0; i < 2; ++i) {
            this.soundImages[i] = GameCanvas.images.load(new StringBuffer().append("sound/sound").append(i).toString());
        }
        this.panelHeight = 0;
        this.selecting = false;
        this.entering = true;
    }

    private void releaseSoundImages() {
        this.soundImages = null;
    }

    /**
     * Grows panelHeight by 16 per frame until it reaches height. Keys are ignored in the volume
     * screen until it finishes. For 80 this takes 5 frames and for 112 it takes 7.
     */
    private void animatePanel(final int height) {
        if (this.entering) {
            if (this.panelHeight < height) {
                this.panelHeight += 16;
            }
            else {
                this.entering = false;
            }
        }
    }

    /**
     * Draws a horizontal band of height panelHeight centred on y 110, with two-pixel edges in
     * palette[2], black inner lines and a fill in the given colour. It then narrows the clip to 5
     * px inside the band, so later drawing stays within it. With panelHeight 80 the band spans y
     * 70 to 150 and the clip 75 to 145.
     */
    public void drawBanner(final Graphics graphics, final int color) {
        graphics.setClip(0, 110 - this.panelHeight / 2, 176, this.panelHeight);
        graphics.setColor(GameCanvas.palette[2]);
        graphics.fillRect(0, 110 - this.panelHeight / 2, 176, 2);
        graphics.fillRect(0, 110 + this.panelHeight / 2 - 2, 176, 2);
        graphics.setColor(0);
        graphics.drawLine(0, 110 - this.panelHeight / 2 + 2, 176, 110 - this.panelHeight / 2 + 2);
        graphics.drawLine(0, 110 + this.panelHeight / 2 - 3, 176, 110 + this.panelHeight / 2 - 3);
        graphics.setColor(color);
        graphics.fillRect(0, 110 - this.panelHeight / 2 + 3, 176, this.panelHeight - 6);
        graphics.setClip(0, 110 - this.panelHeight / 2 + 5, 176, this.panelHeight - 10);
    }

    /**
     * Draws five volume bars as a staircase: each bar sits 15 px further right, its top 10 px
     * higher, and it is 10 px taller. Bar i is filled when i is below soundLevel, so level 3 fills
     * bars 0 to 2.
     */
    public void drawSoundSettings(final Graphics graphics) {
        this.drawBanner(graphics, GameCanvas.palette[3]);
        for (int i = 0; i < 5; ++i) {
            graphics.setColor(0);
            graphics.drawLine(55 + i * 15, 110 + this.panelHeight / 2 - 25 - i * 10, 55 + (i + 1) * 15, 110 + this.panelHeight / 2 - 25 - i * 10);
            if (i < 4) {
                graphics.drawLine(70 + i * 15, 110 + this.panelHeight / 2 - 35 - i * 10, 70 + i * 15, 110 + this.panelHeight / 2 - 25 - i * 10);
            }
            graphics.drawRect(57 + i * 15, 110 + this.panelHeight / 2 - 23 - i * 10, 10, 8 + i * 10);
            graphics.setColor(GameCanvas.palette[4]);
            if (i < this.soundLevel) {
                graphics.fillRect(58 + i * 15, 110 + this.panelHeight / 2 - 22 - i * 10, 9, 7 + i * 10);
            }
        }
        graphics.setColor(0);
        graphics.drawString("\u97f3\u6548", 50, 110 - this.panelHeight / 2 + 10, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.soundImages[0], 40, 110 + this.panelHeight / 2 - 25, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.soundImages[1], 135, 110 - this.panelHeight / 2 + 15, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left and right change soundLevel between 0 and 5 only on screen. Select applies it to the
     * player and stores it in record 1, and back reloads the stored value. Both return to the
     * previous screen.
     */
    protected void handleVolumeKey(final int key) {
        if (this.entering) {
            return;
        }
        switch (key) {
            // Returns to the saved level without applying or saving the change.
            case 3: {
                System.out.println(new StringBuffer().append("sound frameStateOld:").append(GameCanvas.prevState).toString());
                this.soundLevel = this.storage.loadRecord("tangram", 1)[0];
                GameCanvas.nextState = GameCanvas.prevState;
                break;
            }
            // The volume is not sent to the player until select, so the music keeps its old level
            // while the bars move.
            case 4:
            case 14: {
                if (this.soundLevel > 0) {
                    --this.soundLevel;
                }
                break;
            }
            // Level 0 stops the music and marks sound off; any other level sets the volume and
            // restarts the menu music.
            case 5:
            case 10:
            case 15: {
                if (this.soundLevel > 0) {
                    this.soundOn = true;
                    GameCanvas.sound.setVolume(this.soundLevel);
                    GameCanvas.sound.play(1, -1);
                }
                else {
                    this.soundOn = false;
                    GameCanvas.sound.stop();
                }
                this.storage.saveRecord("tangram", 1, new byte[] { this.soundLevel });
                GameCanvas.nextState = GameCanvas.prevState;
                break;
            }
            case 6:
            case 16: {
                if (this.soundLevel < 5) {
                    ++this.soundLevel;
                }
                break;
            }
        }
    }

    /**
     * Init of state 4. It sets up the text panel at 144 by 87 with the help text and starts the
     * scroll state from page 0; the banner grows to 112 px through animatePanel.
     */
    public void initHelpScreen() {
        this.setKeyHint(1);
        this.setKeyHint(2);
        this.panelHeight = 0;
        this.entering = true;
        this.selected = 0;
        this.focusIndex = 6;
        this.focusStep = 0;
        this.focusSteps = 5;
        this.focusMode = 2;
        // Text lines in the panel are separated by "/n" markers in the string.
        this.panel.setSize(144, 87);
        this.panel.setText("\u6e38\u620f\u4ecb\u7ecd:/n/n\u4e03\u5de7\u677f\uff0c\u662f\u4e2d\u56fd\u53e4\u4ee3\u7684\u4e00\u79cd\u62fc\u677f\u73a9\u5177\u3002/n \u4e03\u5de7\u677f\u4e2d\u6709\u957f\u65b9\u5f62\u3001\u5e73\u884c\u56db\u8fb9\u5f62\u548c\u4e09\u89d2\u5f62\u3002/n\u5b83\u7684\u6570\u76ee\u4e0d\u591a\uff0c\u5374\u80fd\u62fc\u51fa\u5f88\u591a\u79cd\u56fe\u5f62\uff0c\u5982\u80fd\u62fc\u51fa\u4ece0\u52309\u7684\u5341\u4e2a\u6570\u5b57\uff0c\u6216\u6c49\u8bed\u62fc\u97f3\u5b57\u6bcd\uff0c\u4e5f\u80fd\u62fc\u51fa\u51e0\u4f55\u56fe\u5f62\u3001\u52a8\u7269\u3001\u5efa\u7b51\u7269\u7b49\u3002/n\u90a3\u7b80\u7b80\u5355\u5355\u7684\u4e03\u5757\u677f\uff0c\u80fd\u62fc\u51fa\u5343\u53d8\u4e07\u5316\u7684\u56fe\u5f62\u3002/n/n/n\u64cd\u4f5c\u8bf4\u660e\uff1a/n\u63a7\u5236\u5bfc\u822a\u952e\u5de6\u53f3\u6216\u6570\u5b57\u952e4\u548c6\u662f\u5de6\u53f3\u79fb\u52a8\u9009\u62e9\u4e03\u5de7\u677f\uff0c/n\u63095\u952e\u662f\u9009\u62e9\u4e03\u5de7\u677f\uff0c\u63a7\u5236\u5bfc\u822a\u952e\u4e0a\u4e0b\u5de6\u53f3\u6216\u6570\u5b57\u952e2\u30014\u30016\u30018\u4e3a\u79fb\u52a8\u6240\u9009\u62e9\u4e03\u5de7\u677f\uff0c/n\u63091\u952e\u662f\u5411\u5de6\u65cb\u8f6c\u6240\u9009\u4e03\u5de7\u677f\uff0c\u63093\u952e\u662f\u5411\u53f3\u65cb\u8f6c\u6240\u9009\u4e03\u5de7\u677f\uff0c\u518d\u63095\u952e\u662f\u653e\u4e0b\u6240\u9009\u4e03\u5de7\u677f\uff0c/n\u6309*\u952e\u662f\u64a4\u6d88\u4e00\u6b65\uff0c\u6309#\u952e\u662f\u64a4\u6d88\u6240\u6709\u5df2\u62fc\u597d\u7684\u4e03\u5de7\u677f/n\u5de6\u8f6f\u952e/\u786e\u5b9a\uff0c\u83dc\u5355/n\u53f3\u8f6f\u952e/\u8fd4\u56de");
        this.panel.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public void initAboutScreen() {
        this.setKeyHint(1);
        this.setKeyHint(2);
        this.panelHeight = 0;
        this.entering = true;
        this.selected = 0;
        this.focusIndex = 6;
        this.focusStep = 0;
        this.focusSteps = 5;
        this.focusMode = 2;
        this.panel.setSize(144, 80);
        this.panel.setText("\u4e03\u5de7\u677f/n\u7248\u672c\u53f7 1.0/n/n[\u5185\u5bb9\u63d0\u4f9b]/n/n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4/n/nwww.studio.example/ninfo@studio.example/n(c)  2007 EXAMPLE STUDIO");
        this.panel.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * Draws about or help text over the screen it was opened from: the game board if a game is
     * running, otherwise the title and menu. The text then goes into the banner at (16, 60).
     */
    public void drawMainScreen(final Graphics graphics) {
        final int x = 16;
        final int y = 55;
        if (GameCanvas.gameStarted) {
            GameCanvas.framework.renderBoard(graphics);
        }
        else {
            graphics.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 220 - this.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            this.drawMenu(graphics);
        }
        this.drawBanner(graphics, GameCanvas.palette[3]);
        graphics.setColor(0);
        // Passes the scroll state to TextPanel, which draws the page and the scroll between pages.
        this.panel.draw(graphics, x, y + 5, 3750201, -1, this.selected, this.focusIndex, this.focusStep, this.focusSteps, this.focusMode, false, false);
        this.drawScrollArrows(graphics);
    }

    /**
     * Draws pulsing arrows at the right edge. The lower one shows unless the last page is at rest,
     * and the upper one unless the first page is at rest.
     */
    public void drawScrollArrows(final Graphics graphics) {
        graphics.setColor(255, 200, 200);
        if (this.selected != this.panel.pageCount() - 1 || this.focusStep != 0) {
            // With p = frameTick & 7, lines run for n from |4 - p| to 9 - |4 - p|. At p 4 that is
            // nine lines (widest), at p 0 just one, so the arrow pulses over 8 frames.
            for (int n = Math.abs(4 - (GameCanvas.frameTick & 0x7)); n < 9 - Math.abs(4 - (GameCanvas.frameTick & 0x7)); ++n) {
                graphics.drawLine(165, 150, 161 + n, 144);
            }
        }
        if (this.selected != 0 || this.focusStep != 0) {
            for (int n = Math.abs(4 - (GameCanvas.frameTick & 0x7)); n < 9 - Math.abs(4 - (GameCanvas.frameTick & 0x7)); ++n) {
                graphics.drawLine(165, 64, 161 + n, 70);
            }
        }
    }

    /**
     * Init of state 7, the high score screen. The banner is set at full height at once, so there
     * is no opening animation.
     */
    private void initScoreScreen() {
        this.clearKeyHints();
        this.setKeyHint(1);
        this.setKeyHint(2);
        this.scoreImages = new Image[2];
        for (int i = 0; i < 2; ++i) {
            this.scoreImages[i] = GameCanvas.images.load(new StringBuffer().append("score/score").append(i).toString());
        }
        this.panelHeight = 88;
    }

    private void releaseScoreImages() {
        this.scoreImages = null;
    }

    /**
     * Draws the high score table. The heading box flashes between palette[7] and palette[8] every
     * 2 frames, and the heading text flips between black and white with it. The top three rows get
     * an animated medal, and every row shows rank, score and name.
     */
    private void drawScoreBoard(final Graphics graphics) {
        final int top = 78;
        this.drawBanner(graphics, GameCanvas.palette[6]);
        graphics.setColor(0);
        graphics.drawRect(52, top - 4, 70, 20);
        graphics.setColor(GameCanvas.palette[7 + GameCanvas.frameTick / 2 % 2]);
        graphics.fillRect(53, top - 3, 69, 19);
        graphics.drawImage(this.scoreImages[1], 32, top + 19, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(GameCanvas.frameTick / 2 % 2 * 16777215);
        graphics.drawString(Strings.mainMenu[2], 88, top - 3, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 5; ++i) {
            if (i < 3) {
                graphics.setClip(23, top + 22 + i * 8, 7, 7);
                // The medal image holds the ranks in 7-pixel rows. y top+22 - i*7 + i*8 puts rank
                // i's row into the 7 by 7 clip, and shifting x by 7 on alternate frames picks the
                // other animation frame.
                graphics.drawImage(this.scoreImages[0], 23 - GameCanvas.frameTick / 2 % 2 * 7, top + 22 - i * 7 + i * 8, Graphics.TOP | Graphics.LEFT);
            }
            // Rank, score and name use the same 8-pixel row pitch. Names are drawn with character
            // set 0 and limited to letters from 'a' in the strip.
            GameCanvas.framework.drawDigits(graphics, this.numberImage, 46, top + 23 + i * 8, i + 1, 5, 5, 0);
            GameCanvas.framework.drawDigits(graphics, this.numberImage, 97, top + 23 + i * 8, this.scores[i], 5, 5, 0);
            this.drawImageText(graphics, this.playerNames[i], 112, top + 23 + i * 8, 0);
        }
    }

    /**
     * Codes 3 and 10 return from the score screen to the main menu; other keys do nothing.
     */
    private void handleNoticeKey(final int key) {
        switch (key) {
            case 3:
            case 10: {
                GameCanvas.nextState = -4;
                break;
            }
        }
    }

    /**
     * Init of state -5. The game music starts each time, but the engine is reset to its first
     * state only when no game is running, so returning from about or help resumes the same game.
     */
    private void startGame() {
        if (this.soundLevel > 0) {
            GameCanvas.sound.play(2, -1);
        }
        if (GameCanvas.gameStarted) {
            return;
        }
        System.out.println("======framework initgame=====");
        GameCanvas.framework.currentState = 0;
        GameCanvas.framework.nextState = 41;
        GameCanvas.framework.enterNextState();
        GameCanvas.gameStarted = true;
    }

    /**
     * Each frame applies any state change the engine asked for, then advances it one tick.
     */
    private void updateGameScreen() {
        GameCanvas.framework.enterNextState();
        GameCanvas.framework.tick();
    }

    private void drawGameScreen(final Graphics graphics) {
        GameCanvas.framework.render(graphics);
    }

    /**
     * Releases the game images when leaving the game screen, but not while gameStarted is true, so
     * a running game keeps them across about, help and the exit dialog.
     */
    private void releaseGame() {
        if (GameCanvas.gameStarted) {
            return;
        }
        if (GameCanvas.framework != null) {
            GameCanvas.framework.releaseResources();
        }
        this.backgrounds = null;
        this.tiles = null;
        this.uiImages = null;
        this.dialogImages = null;
    }

    /**
     * Presses go to the engine's key handler and releases to its release handler; processKeys
     * chooses which by event type.
     */
    private void handleGameKey(final int key) {
        GameCanvas.framework.handleKey(key);
    }

    private void handleGameInput(final int key) {
        GameCanvas.framework.handleKeyRelease(key);
    }

    /**
     * Init of state -6. The question goes into the text panel, the choice starts on no, and the
     * highlight sizes are measured with bigFont so they fit the drawn words.
     */
    public void initExitDialog() {
        this.panel.setSize(144, 130);
        this.panel.setText("\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f");
        this.panel.setFont(this.bigFont);
        this.yesSelected = false;
        this.yesWidth = this.bigFont.stringWidth("\u662f") + 2;
        this.noWidth = this.bigFont.stringWidth("\u5426") + 2;
        this.dialogHeight = this.bigFont.getHeight() + 2;
    }

    public void idleStep() {
    }

    public void idleTick() {
    }

    /**
     * Fills the screen black and draws the question. The chosen answer gets a filled box and is
     * drawn in black over it, and the other answer is drawn in the colour already set.
     */
    public void drawExitDialog(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setFont(this.bigFont);
        this.panel.draw(graphics, 16, 16, 16768895, -1, this.selected, this.focusIndex, this.focusStep, this.focusSteps, this.focusMode, false, false);
        if (this.yesSelected) {
            graphics.fillRect(58 - (this.yesWidth >> 1), 146, this.yesWidth, this.dialogHeight);
            graphics.drawString("\u5426", 117, 147, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0);
            graphics.drawString("\u662f", 58, 147, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            graphics.fillRect(117 - (this.noWidth >> 1), 146, this.noWidth, this.dialogHeight);
            graphics.drawString("\u662f", 58, 147, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0);
            graphics.drawString("\u5426", 117, 147, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Left or right swaps the choice, and select acts on it. Yes stops the music, ends the game
     * and goes to the main menu; no returns to the screen the dialog came from.
     */
    public void handleExitKey(final int key) {
        switch (key) {
            case 4:
            case 6: {
                if (this.yesSelected) {
                    this.yesSelected = false;
                }
                else {
                    this.yesSelected = true;
                }
                break;
            }
            case 10: {
                if (this.yesSelected) {
                    this.releaseGame();
                    GameCanvas.sound.stopAt(0L);
                    GameCanvas.gameStarted = false;
                    GameCanvas.nextState = -4;
                }
                else {
                    GameCanvas.nextState = GameCanvas.prevState;
                }
                break;
            }
        }
    }

    /**
     * Init of state -7. It pauses the music, saves level status to record 4 before anything is
     * torn down, and gives the countdown 10 frames.
     */
    private void startExit() {
        GameCanvas.sound.pause();
        this.saveLevelData();
        GameCanvas.timer = 10;
    }

    /**
     * Counts the 10 frames down, about 0.7 s at 70 ms each. At 0 it releases the engine, stops the
     * loop and asks the MIDlet to finish. The timer then stays at 0, so this runs once.
     */
    private void exitCountdown() {
        if (GameCanvas.timer > 0) {
            --GameCanvas.timer;
            if (GameCanvas.timer == 0) {
                this.releaseEngine();
                this.stop();
                this.midlet.destroyApp(true);
            }
        }
    }

    /**
     * Only sets a colour; the exit state paints nothing new over the last frame.
     */
    private void drawBlank(final Graphics graphics) {
        graphics.setColor(0);
    }

    private void idleCase() {
    }

    /**
     * Draws the text in shadowColor one pixel down and right first, then in color on top, centred
     * on x.
     */
    public void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int color, final int shadowColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Init of state 5. It reuses the menu drawing with the mode items and a 73-pixel text clip,
     * loading the menu images only if none are kept. The cursor stays at the 1 set by changeState.
     */
    private void initOptionsMenu() {
        GameCanvas.gameStarted = false;
        this.setKeyHint(1);
        this.setKeyHint(2);
        this.slideWidth = 0;
        this.slideHeight = 0;
        this.entering = true;
        this.menuItems = Strings.modeMenu;
        if (this.menuImages == null) {
            this.menuImages = new Image[4];
            for (int i = 0; i < 4; ++i) {
                this.menuImages[i] = GameCanvas.images.load(new StringBuffer().append("menu/menu").append(i + 1).toString());
            }
        }
        this.textOffset = 73;
        if (this.soundLevel > 0) {
            GameCanvas.sound.play(1, -1);
        }
    }

    /**
     * Handles the mode menu. While the locked message is up, only back or select act, and they
     * just close it. Otherwise up and down wrap over the items, back slides out to the main menu,
     * and select sets framework.gameMode and goes to level select or the image load.
     */
    private void handleOptionsKey(final int key) {
        if (this.popupVisible) {
            switch (key) {
                case 3:
                case 5:
                case 10: {
                    this.popupVisible = false;
                    break;
                }
            }
            return;
        }
        switch (key) {
            case 2:
            case 12: {
                if (this.cursor > 1) {
                    --this.cursor;
                }
                else {
                    this.cursor = Strings.modeMenu.length;
                }
                break;
            }
            // Only starts the shrink; updateSlideOut switches to the main menu when it ends.
            case 3: {
                this.selecting = true;
                break;
            }
            case 5:
            case 10: {
                switch (this.cursor) {
                    case 1: {
                        GameCanvas.framework.gameMode = 3;
                        GameCanvas.nextState = 6;
                        break;
                    }
                    case 2: {
                        GameCanvas.framework.gameMode = 4;
                        GameCanvas.nextState = 11;
                        break;
                    }
                    // Items 3 and 4 open only after 19 purchases. Item 3 plays a random level from
                    // 1 to 20 of chapter 1 in mode 2, and item 4 a random level from 1 to 10 of a
                    // random chapter from 1 to 10 in mode 1; otherwise the locked message shows.
                    case 3: {
                        if (this.levelsCleared == 19) {
                            GameCanvas.framework.gameMode = 2;
                            GameCanvas.framework.levelsPerChapter = 20;
                            GameCanvas.framework.setChapter(1);
                            GameCanvas.framework.levelInChapter = Math.abs(GameCanvas.random.nextInt()) % 20 + 1;
                            GameCanvas.nextState = 11;
                            break;
                        }
                        this.popupVisible = true;
                        break;
                    }
                    case 4: {
                        if (this.levelsCleared == 19) {
                            GameCanvas.framework.gameMode = 1;
                            GameCanvas.framework.levelsPerChapter = 20;
                            GameCanvas.framework.setChapter(Math.abs(GameCanvas.random.nextInt()) % 10 + 1);
                            GameCanvas.framework.levelInChapter = Math.abs(GameCanvas.random.nextInt()) % 10 + 1;
                            GameCanvas.nextState = 11;
                            break;
                        }
                        this.popupVisible = true;
                        break;
                    }
                }
                break;
            }
            case 8:
            case 18: {
                if (this.cursor < Strings.modeMenu.length) {
                    ++this.cursor;
                }
                else {
                    this.cursor = 1;
                }
                break;
            }
        }
    }

    /**
     * Init of state 10. The name starts empty with the cursor on the first slot and the letter
     * index at 0. The background image is held in promptImage until leaveState drops it.
     */
    private void initNameInput() {
        this.setKeyHint(1);
        this.playerName = "";
        this.cursor = 1;
        this.charIndex = 0;
        GameCanvas.gameStarted = false;
        this.promptImage = GameCanvas.images.load("nameBG");
    }

    private void releaseNameImage() {
        this.promptImage = null;
    }

    /**
     * Draws the name entry box: the letters entered so far, a black block on the current slot, and
     * in it the letter under selection, cut from the character strip.
     */
    private void drawNameInput(final Graphics graphics) {
        final int x = 28;
        final int y = 79;
        graphics.drawImage(this.promptImage, x, y - 10, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawString("\u606d\u559c\u8fc7\u5173", x + 22, y - 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("\u8bf7\u8f93\u5165\u59d3\u540d\uff1a", x + 15, y + 12, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        // Slot positions match drawImageText's 6-pixel pitch. Cursor c places the block at
        // x+50+(c-1)*6, where the c-th letter will appear.
        graphics.fillRect(x + 44 + this.cursor * 6, y + 31, 7, 8);
        this.drawImageText(graphics, this.playerName, x + 50, y + 32, 1);
        graphics.setClip(x + 45 + this.cursor * 6, y + 32, 5, 5);
        // The letter strip is shifted left by charIndex * 5 so the chosen 5-pixel glyph lands in
        // the 5 by 5 clip.
        graphics.drawImage(this.charImages[1], x + 45 + this.cursor * 6 - this.charIndex * 5, y + 32, Graphics.TOP | Graphics.LEFT);
    }

    private void handleNameKey(final int key) {
        // number keys cycle through the letters assigned to each key
        switch (key) {
            // Moves the cursor back one slot and cuts the name to the letters before it. Name "ab"
            // with cursor 3 becomes "a" with cursor 2.
            case 4: {
                if (this.cursor > 1) {
                    --this.cursor;
                    this.playerName = this.playerName.substring(0, this.cursor - 1);
                }
                this.charIndex = 0;
                break;
            }
            // Appends the letter under selection while fewer than 4 letters are in; the cursor
            // goes to the next slot and the selection restarts at index 0.
            case 5:
            case 6: {
                if (this.cursor < 5) {
                    this.playerName = new StringBuffer().append(this.playerName).append(Strings.letters[this.charIndex]).toString();
                    this.cursor = this.playerName.length() + 1;
                    this.charIndex = 0;
                }
                break;
            }
            // Confirm appends the letter under selection once more, so a name has at least one
            // letter and at most five. The name goes into the rank insertScore chose, and the
            // table is saved to record 2 before the score screen.
            case 10: {
                this.playerName = new StringBuffer().append(this.playerName).append(Strings.letters[this.charIndex]).toString();
                this.playerNames[this.bestSlot] = this.playerName;
                this.saveScores();
                GameCanvas.nextState = 7;
                break;
            }
            // Codes 12 to 16 each cycle through three indices starting at (key - 12) * 3. Code 13
            // cycles 3, 4, 5, 3, ….
            case 12:
            // The first press after using another key lands on (old + 1) % 3 within this key's
            // group, not always on its first index.
            case 13:
            case 14:
            case 15:
            case 16: {
                this.charIndex = (key - 12) * 3 + ++this.charIndex % 3;
                break;
            }
            // Code 17 cycles four indices from 15: 15, 16, 17, 18, 15. A lower value from another
            // key, such as 0, gives (1 - 15) % 4 = -2, which the check moves up to 15.
            case 17: {
                this.charIndex = (key - 12) * 3 + (++this.charIndex - (key - 12) * 3) % 4;
                if (this.charIndex < (key - 12) * 3) {
                    this.charIndex = (key - 12) * 3;
                }
                break;
            }
            // Code 18 cycles three indices from 19 (19, 20, 21), and code 19 four indices from 22
            // (22 to 25). Any value below the group's start is moved up to it.
            case 18: {
                this.charIndex = (key - 12) * 3 + 1 + (++this.charIndex - ((key - 12) * 3 + 1)) % 3;
                if (this.charIndex < (key - 12) * 3 + 1) {
                    this.charIndex = (key - 12) * 3 + 1;
                }
                break;
            }
            case 19: {
                this.charIndex = (key - 12) * 3 + 1 + (++this.charIndex - ((key - 12) * 3 + 1)) % 4;
                if (this.charIndex < (key - 12) * 3 + 1) {
                    this.charIndex = (key - 12) * 3 + 1;
                }
                break;
            }
        }
    }

    /**
     * Black screen with one centred line of text; drawn instead of every state while screenMode is
     * 52.
     */
    private void drawPauseScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.drawString("\u6309\u5de6\u8f6f\u4ef6\u7ee7\u7eed", 88, 110, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Only code 10 dismisses the pause overlay. If the pause came during the image load, the game
     * music (sound 2) is set as the sound to replay. If hideNotify paused the music, the last
     * sound is replayed and resumeState set to 1.
     */
    private void handleResumeKey(final int key) {
        if (key == 10) {
            if (this.pausedInLoad) {
                this.pausedInLoad = false;
                if (this.soundLevel > 0) {
                    GameCanvas.sound.lastPlayed[0] = 2;
                    GameCanvas.sound.lastPlayed[1] = -1;
                }
            }
            this.screenMode = 0;
            if (this.soundLevel > 0 && this.resumeState == 2) {
                if (GameCanvas.sound.lastPlayed[0] != -1 && GameCanvas.sound.lastPlayed[1] != 1) {
                    GameCanvas.sound.play(GameCanvas.sound.lastPlayed[0], GameCanvas.sound.lastPlayed[1]);
                }
                this.resumeState = 1;
            }
        }
    }

    /**
     * Init of state 6. It shows 20 chapters, or 10 levels when secondaryMode was set by a purchase
     * or a chapter choice. It loads the ten level images and reloads the title image if the image
     * load freed it.
     */
    private void initLevelSelect() {
        this.cursor = 1;
        GameCanvas.gameStarted = false;
        this.panelHeight = 120;
        this.setKeyHint(1);
        this.setKeyHint(2);
        if (this.secondaryMode) {
            this.levelCount = 10;
        }
        else {
            this.levelCount = 20;
        }
        this.levelImages = new Image[10];
        for (int i = 0; i < 10; ++i) {
            this.levelImages[i] = GameCanvas.images.load(new StringBuffer().append("level/level").append(i).toString());
        }
        if (this.titleImage == null) {
            this.titleImage = GameCanvas.images.load("Title");
        }
        if (this.soundLevel > 0) {
            GameCanvas.sound.play(1, -1);
        }
    }

    private void releaseLevelImages() {
        this.levelImages = null;
    }

    /**
     * Draws the 20 chapters in a 5 by 4 grid, 30 px apart across and 18 down, with a yellow frame
     * on the cursor. Cursor 7 is column 1, row 1, giving a frame at (47, 109).
     */
    private void drawLevelSelect(final Graphics graphics) {
        this.drawBanner(graphics, GameCanvas.palette[3]);
        final int top = 98;
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(this.levelImages[0], 63, top - 39, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawString("\u5173\u5361", 78, top - 43, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(this.cursor), 114, top - 43, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16776960);
        graphics.drawRect(17 + (this.cursor - 1) % 5 * 30, top - 7 + (this.cursor - 1) / 5 * 18, 16, 16);
        for (int i = 0; i < 20; ++i) {
            // levelStatus + 1 picks the icon, so icons 1 to 3 show statuses 0 to 2.
            graphics.drawImage(this.levelImages[this.levelStatus[i] + 1], 18 + i % 5 * 30, top - 6 + i / 5 * 18, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the chosen chapter's 10 levels in a 5 by 2 grid, 24 px across and 21 down. Each cell
     * shows a state icon and a two-digit number, and the cursor cell blinks by shifting
     * levelImages[9] 23 px every 2 frames.
     */
    private void drawBonusSelect(final Graphics graphics) {
        this.drawBanner(graphics, GameCanvas.palette[3]);
        graphics.drawImage(this.levelImages[0], 68, 78, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawString("\u5173\u5361", 78, 75, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(25 + (this.cursor - 1) % 5 * 24, 96 + (this.cursor - 1) / 5 * 21, 23, 17);
        graphics.drawImage(this.levelImages[9], 25 + (this.cursor - 1) % 5 * 24 - GameCanvas.frameTick / 2 % 2 * 23, 96 + (this.cursor - 1) / 5 * 21, Graphics.TOP | Graphics.LEFT);
        byte[] flags;
        // An open chapter (status 2) shows defaultFlags, all 1, so every level gets the extra
        // mark; any other status uses the stored levelFlags.
        if (this.levelStatus[GameCanvas.framework.chapter - 1] == 2) {
            flags = this.defaultFlags;
        }
        else {
            flags = this.levelFlags;
        }
        for (int i = 0; i < 10; ++i) {
            graphics.setClip(25 + i % 5 * 24, 96 + i / 5 * 21, 23, 17);
            graphics.drawImage(this.levelImages[6 + flags[i]], 29 + i % 5 * 24, 100 + i / 5 * 21, Graphics.TOP | Graphics.LEFT);
            if (flags[i] == 1) {
                graphics.drawImage(this.levelImages[8], 36 + i % 5 * 24, 107 + i / 5 * 21, Graphics.TOP | Graphics.LEFT);
            }
            // A leading zero is drawn for levels 1 to 9, so labels read 01 to 09 and then 10.
            if (i < 9) {
                GameCanvas.framework.drawDigits(graphics, this.numberImage, 37 + i % 5 * 24, 102 + i / 5 * 21, 0, 5, 5, 0);
            }
            GameCanvas.framework.drawDigits(graphics, this.numberImage, 42 + i % 5 * 24, 102 + i / 5 * 21, i + 1, 5, 5, 0);
        }
        GameCanvas.framework.drawDigits(graphics, this.numberImage, 116, 79, GameCanvas.framework.chapter, 5, 5, 0);
    }

    /**
     * Moves the level select cursor: up and down move by a row of 5 within bounds, and left and
     * right wrap. Back leaves the level list for the chapters, or the chapters for the mode menu.
     */
    private void handleLevelKey(final int key) {
        switch (key) {
            case 2:
            case 12: {
                if (this.cursor > 5) {
                    this.cursor -= 5;
                }
                break;
            }
            case 3: {
                if (this.secondaryMode) {
                    this.secondaryMode = false;
                    this.cursor = 1;
                    this.levelCount = 20;
                    break;
                }
                GameCanvas.nextState = 5;
                break;
            }
            case 4:
            case 14: {
                if (this.cursor > 1) {
                    --this.cursor;
                }
                else {
                    this.cursor = this.levelCount;
                }
                break;
            }
            // In the level list, select starts that level as one of 10 per chapter through the
            // image load. In the chapter list, a status 0 chapter opens the purchase screen, a
            // status 2 chapter opens its levels, and any other status does nothing.
            case 5:
            case 10: {
                if (this.secondaryMode) {
                    GameCanvas.framework.levelInChapter = this.cursor;
                    GameCanvas.framework.levelsPerChapter = 10;
                    GameCanvas.nextState = 11;
                    break;
                }
                // pendingLevel keeps the chapter so submitResult can open it after a purchase;
                // return skips the code that follows.
                if (this.levelStatus[this.cursor - 1] == 0) {
                    this.pendingLevel = this.cursor;
                    GameCanvas.nextState = 53;
                    return;
                }
                if (this.levelStatus[this.cursor - 1] == 2) {
                    GameCanvas.framework.setChapter(this.cursor);
                    this.secondaryMode = true;
                    this.levelCount = 10;
                    this.cursor = 1;
                }
                break;
            }
            case 6:
            case 16: {
                if (this.cursor < this.levelCount) {
                    ++this.cursor;
                }
                else {
                    this.cursor = 1;
                }
                break;
            }
            // Moves down a row only if the target exists: with 20 items, cursor 15 goes to 20 but
            // cursor 16 stays.
            case 8:
            case 18: {
                if (this.cursor <= this.levelCount - 5) {
                    this.cursor += 5;
                }
                break;
            }
        }
    }

    /**
     * Draws lowercase text from a glyph strip where each letter is 5 px wide from 'a'. Each glyph
     * goes into its own 5 by 5 clip at a 6-pixel pitch, so characters outside the strip show
     * nothing useful. For 'c' at index 1 the strip is shifted left 10 px and clipped at x+6.
     */
    public void drawImageText(final Graphics graphics, final String text, final int x, final int y, final int charSet) {
        for (int i = 0; i < text.length(); ++i) {
            graphics.setClip(x + i * 6, y, 5, 5);
            graphics.drawImage(this.charImages[charSet], x - (text.charAt(i) - 'a') * 5 + i * 6, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills the rectangle and draws a border one pixel above it and one taller, so the border's
     * top line sits just above the fill.
     */
    public void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int borderColor) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        // Leaves the colour set to borderColor, which callers such as drawMenu rely on before
        // drawing text.
        graphics.drawRect(x, y - 1, width, height + 1);
    }

    /**
     * Builds a 10 by 10 image with alpha processing, every pixel the same ARGB value, and draws it
     * at (50, 50). The 100 by 100 clip is larger than what is drawn.
     */
    private void drawTransparentBox(final Graphics graphics) {
        graphics.setClip(50, 50, 100, 100);
        final int[] pixels = new int[100];
        for (int i = 0; i < 100; ++i) {
            pixels[i] = -1436142797;
        }
        graphics.drawImage(Image.createRGBImage(pixels, 10, 10, true), 50, 50, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes record 3 as two ints, the chapter given and the engine's score; loadProgress reads
     * them back in the same order.
     */
    public void saveProgress(final int chapter) {
        System.out.println("====save game 3=====");
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(chapter);
            dataOutputStream.writeInt(GameCanvas.framework.score);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.storage.saveRecord("tangram", 3, byteArrayOutputStream.toByteArray());
    }

    /**
     * Returns true whenever record 3 exists, even if reading it threw partway, in which case the
     * fields read before the failure keep their new values.
     */
    public boolean loadProgress() {
        final byte[] record = this.storage.loadRecord("tangram", 3);
        if (record != null) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            try {
                GameCanvas.framework.chapter = dataInputStream.readInt();
                GameCanvas.framework.score = dataInputStream.readInt();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Writes record 2 as five pairs of UTF name and int score in rank order; loadScores reads the
     * same layout.
     */
    public void saveScores() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeUTF(this.playerNames[i]);
                dataOutputStream.writeInt(this.scores[i]);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.storage.saveRecord("tangram", 2, byteArrayOutputStream.toByteArray());
    }

    /**
     * Leaves the defaults in place without a record. If the record is short, the pairs read before
     * the failure are kept.
     */
    public void loadScores() {
        final byte[] record = this.storage.loadRecord("tangram", 2);
        if (record != null) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            try {
                for (int i = 0; i < 5; ++i) {
                    this.playerNames[i] = dataInputStream.readUTF();
                    this.scores[i] = dataInputStream.readInt();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes record 4 as 30 bytes, interleaved: status 0, flag 0, status 1, flag 1 up to flag 9,
     * then statuses 10 to 19. loadLevelData must read in exactly this order.
     */
    public void saveLevelData() {
        System.out.println("===========save level data=============");
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < 20; ++i) {
                dataOutputStream.writeByte(this.levelStatus[i]);
                if (i < 10) {
                    dataOutputStream.writeByte(this.levelFlags[i]);
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.storage.saveRecord("tangram", 4, byteArrayOutputStream.toByteArray());
    }

    /**
     * Reads record 4 in the same interleaved order saveLevelData writes; a short record leaves the
     * later entries at their previous values.
     */
    public void loadLevelData() {
        System.out.println("===========load level data=============");
        final byte[] record = this.storage.loadRecord("tangram", 4);
        if (record != null) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            try {
                for (int i = 0; i < 20; ++i) {
                    this.levelStatus[i] = dataInputStream.readByte();
                    if (i < 10) {
                        this.levelFlags[i] = dataInputStream.readByte();
                    }
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Places the engine's score in the five-entry table, which is sorted high to low. It returns
     * false when the score beats no entry; ties do not enter.
     */
    public boolean insertScore() {
        int i = 0;
        try {
            // i is the 1-based rank, and 0 means no place.
            for (int j = 0; j < 5; ++j) {
                if (GameCanvas.framework.score > this.scores[j]) {
                    i = j + 1;
                    break;
                }
            }
        }
        catch (Exception ex) {}
        if (i != 0) {
            try {
                // Shifts lower entries down one and drops the last, then stores the score. The
                // name at that rank stays a copy of the one below until handleNameKey writes the
                // player's name. With scores 5000, 4000, 3000, 2000, 1000 and a score of 3500, i
                // is 3 and the table becomes 5000, 4000, 3500, 3000, 2000 with bestSlot 2.
                for (int k = 4; k >= i; --k) {
                    this.playerNames[k] = this.playerNames[k - 1];
                    this.scores[k] = this.scores[k - 1];
                }
                this.scores[i - 1] = GameCanvas.framework.score;
                this.bestSlot = i - 1;
            }
            catch (Exception ex2) {}
            return true;
        }
        return false;
    }

    /**
     * Stores levelsCleared as one int in record 5.
     */
    public void saveClearCount() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(this.levelsCleared);
            System.out.println(new StringBuffer().append("saveInformation:").append(this.levelsCleared).toString());
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.storage.saveRecord("tangram", 5, byteArrayOutputStream.toByteArray());
    }

    /**
     * Without a record levelsCleared keeps its starting value of 0.
     */
    public void loadClearCount() {
        final byte[] record = this.storage.loadRecord("tangram", 5);
        if (record != null) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            try {
                this.levelsCleared = dataInputStream.readInt();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Init of state 53. The question text goes into the panel, yes is preselected, and the wait is
     * set to 80 frames.
     */
    public void initEndScreen() {
        this.endYes = true;
        GameCanvas.submitOk = false;
        this.panel.setSize(140, 160);
        this.panel.setText(GameCanvas.smsText);
        this.waitCounter = 80;
        this.submitting = false;
    }

    /**
     * Runs every frame on the end screen but acts only after a send. It counts 80 frames, about
     * 5.6 s, and then checks submitOk. On success the count goes up and is saved, the pending
     * chapter is marked open and saved, and its levels open in level select. On failure the screen
     * returns to the question with the wait reset. The return value is -1 in every case.
     */
    public int submitResult() {
        if (this.submitting) {
            if (this.waitCounter > 0) {
                --this.waitCounter;
            }
            else if (this.waitCounter <= 0) {
                // submitOk is read only once the wait ends, so a result set earlier in the wait
                // still counts.
                if (GameCanvas.submitOk) {
                    ++this.levelsCleared;
                    this.saveClearCount();
                    GameCanvas.nextState = 6;
                    GameCanvas.framework.setChapter(this.pendingLevel);
                    this.secondaryMode = true;
                    this.cursor = 1;
                    this.levelStatus[this.pendingLevel - 1] = 2;
                    this.saveLevelData();
                }
                else {
                    this.submitting = false;
                    this.waitCounter = 80;
                }
            }
        }
        return -1;
    }

    public void idleInit() {
    }

    /**
     * Before sending, shows the text with yes and no and a box behind the current choice. While
     * waiting, shows a bar that fills 1 px per frame, from 0 to 80 as waitCounter falls.
     */
    public void drawEndScreen(final Graphics graphics) {
        if (!this.submitting) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(11570518);
            if (this.endYes) {
                graphics.fillRect(42, 196, 32, 20);
            }
            else {
                graphics.fillRect(101, 196, 32, 20);
            }
            graphics.setColor(15920323);
            this.panel.draw(graphics, 20, 30, 16777215, -1, this.selected, this.focusIndex, this.focusStep, this.focusSteps, this.focusMode, false, false);
            graphics.drawString("\u662f", 58, 197, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u5426", 117, 197, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(16711680);
            graphics.drawString("\u5904\u7406\u4e2d,\u8bf7\u7a0d\u7b49.", 88, 190, Graphics.TOP | Graphics.HCENTER);
            // 80 - waitCounter turns the countdown into progress: with 30 frames left the bar is
            // 50 px wide.
            graphics.fillRect(48, 73, 80 - this.waitCounter, 10);
            graphics.setColor(16777215);
            graphics.drawRect(47, 72, 82, 12);
        }
    }

    /**
     * Left or right keys swap yes and no, and select acts on it; both are ignored once a send is
     * under way. Yes sends the message through SmsSender with productCode and starts the wait, and
     * no returns to the main menu.
     */
    public void handleEndKey(final int key) {
        switch (key) {
            case 4:
            case 6:
            case 14:
            case 16: {
                if (!this.submitting) {
                    if (this.endYes) {
                        this.endYes = false;
                    }
                    else {
                        this.endYes = true;
                    }
                }
                break;
            }
            case 10: {
                if (!this.submitting) {
                    if (this.endYes) {
                        this.submitting = true;
                        // Only sets submitting and sends; submitResult does the rest on later
                        // frames.
                        SmsSender.send(this.productCode, "00000000");
                    }
                    else {
                        GameCanvas.nextState = -4;
                    }
                }
                break;
            }
        }
    }

    /**
     * Receives key releases on the end screen; they have no effect.
     */
    public void idleKey(final int key) {
    }

    static {
        // Colours by index: 0 menu box border, 1 focused box and popup fill, 2 banner edges, 3
        // banner fill, 4 volume bars, 5 lit load boxes, 6 score banner fill, and 7 and 8 the two
        // flash colours of the score heading.
        palette = new int[] { 10329760, 12243929, 4213338, 16030512, 8710140, 51917, 16766756, 2749166, 14099478 };
    }
}
