/*
 * Drives the puzzle screen through a simulated phone by pressing keys and stepping frames, then
 * checks state numbers, piece states, boards, timers, scores and saved records. The helpers build
 * on each other: play opens a game in a mode, placements reads a level's solution line from
 * levels.txt, lay steers one tray piece to a variant, column and row, and clear lays all seven
 * pieces. Tests share static state through GameCanvas.framework and Settings, so the After hook
 * puts back the first time limit that one test lowers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;

public class PuzzleTest {
    // the piece type in each tray slot
    private static final int[] TRAY = { 1, 4, 7, 5, 6, 3, 2 };

    @After
    public void restoreTimeLimit() {
        // This runs after every test, so a timed test that fails its assertions still cannot leave
        // a one-second limit for the tests that follow.
        Settings.timeLimits[0] = 180;
    }

    /** A new game in that mode item (1 chapters, 2 free, 3 timed, 4 random), its intro closed. */
    private static Phone play(final int mode) throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        // levelsCleared is raised before the mode is chosen; SmsTest shows that with a fresh
        // count, picking chapter two stops at a purchase question in state 53.
        phone.canvas.levelsCleared = 19;
        phone.chooseMode(mode);
        // Chapter mode first shows the level list in state 6, and two FIRE presses pick a chapter
        // and then a level; the chapter-one test sees secondaryMode turn true after the first
        // press.
        if (mode == 1) {
            phone.until(6);
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);
        }
        // The canvas passes state -5 while the game screen starts, and one more frame brings the
        // framework to its playing state 41. The final FIRE closes the intro.
        phone.until(-5);
        phone.frame();
        assertEquals(41, GameCanvas.framework.currentState);
        phone.press(Phone.FIRE);
        return phone;
    }

    private static PieceState[] pieces() throws Exception {
        return (PieceState[])Phone.get(GameCanvas.framework, "pieces");
    }

    private static Object board(final String name) throws Exception {
        return Phone.get(GameCanvas.framework, name);
    }

    /** The seven placements of the level now on the board, four numbers each. */
    private static int[] placements() throws Exception {
        final GameScreen screen = GameCanvas.framework;
        // Levels are numbered across chapters from 1, so chapter 2, level 3 with 5 levels per
        // chapter gives 1 * 5 + 3 = 8, the eighth line of levels.txt.
        final int level = (screen.chapter - 1) * screen.levelsPerChapter + screen.levelInChapter;
        final BufferedReader reader = new BufferedReader(new InputStreamReader(PuzzleTest.class.getResourceAsStream("/levels.txt")));
        // level - 1 lines are skipped so that the next readLine returns the wanted level. A file
        // with too few lines returns null, and the split then throws.
        for (int i = 1; i < level; ++i) {
            reader.readLine();
        }
        final String[] words = reader.readLine().split(" ");
        // The first 28 words form seven groups of type, variant, column and row, which is the
        // order lay takes its arguments.
        final int[] values = new int[28];
        for (int i = 0; i < 28; ++i) {
            values[i] = Integer.parseInt(words[i]);
        }
        return values;
    }

    /** Takes the tray piece of that type, turns and moves it there with the game's keys, and selects. */
    private static PieceState lay(final Phone phone, final int type, final int variant, final int col, final int row) throws Exception {
        int slot = 0;
        while (TRAY[slot] != type) {
            ++slot;
        }
        // The cursor is moved right until it rests on the slot, with at most seven presses, so a
        // cursor that never arrives ends the loop and the state check below fails instead of
        // hanging.
        for (int i = 0; i < 7 && (Integer)Phone.get(GameCanvas.framework, "selectedPiece") != slot; ++i) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        final PieceState piece = pieces()[slot];
        // State 1 means the piece is held. clear expects 2 after the final FIRE, and a refused
        // placement leaves the piece at 1.
        assertEquals(1, piece.state);
        // The '3' key is pressed until the variant matches, at most eight times, and the loop
        // stops as soon as it matches.
        for (int i = 0; i < 8 && piece.variant != variant; ++i) {
            phone.press('3');
        }
        // The column is stepped at most 25 times and the row at most 22 times, which matches the
        // 25-column by 22-row boards built in the refusal test.
        for (int i = 0; i < 25 && piece.col != col; ++i) {
            phone.press(piece.col < col ? Phone.RIGHT : Phone.LEFT);
        }
        for (int i = 0; i < 22 && piece.row != row; ++i) {
            phone.press(piece.row < row ? Phone.DOWN : Phone.UP);
        }
        phone.press(Phone.FIRE);
        return piece;
    }

    private static void clear(final Phone phone, final int[] level) throws Exception {
        // The loop steps four numbers at a time, so each pass lays one piece and all seven are
        // laid in file order.
        for (int i = 0; i < 28; i += 4) {
            assertEquals(2, lay(phone, level[i], level[i + 1], level[i + 2], level[i + 3]).state);
        }
    }

    /** Clears the timed stage on the board as if it were the last chapter's. */
    private static void clearAsChapterTen(final Phone phone) throws Exception {
        // The solution is read before the chapter changes, because placements works out its line
        // from the current chapter and would otherwise fetch a chapter-ten level.
        final int[] level = placements();
        GameCanvas.framework.setChapter(10);
        clear(phone, level);
    }

    @Test
    public void chapterOneLevelOneIsClearedWithTheKeysAndReturnsToTheLevelList() throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        phone.chooseMode(1);
        phone.until(6);
        assertEquals(2, phone.canvas.levelStatus[0]);
        phone.press(Phone.FIRE);
        assertTrue(phone.canvas.secondaryMode);
        phone.press(Phone.FIRE);
        phone.until(-5);
        phone.frame();
        assertEquals(1, GameCanvas.framework.chapter);
        assertEquals(1, GameCanvas.framework.levelInChapter);
        // selectedPiece reads 0 only after one RIGHT press, so the tray cursor does not start on
        // slot 0.
        phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(GameCanvas.framework, "selectedPiece"));
        phone.press(Phone.FIRE);
        assertFalse(((boolean[])Phone.get(GameCanvas.framework, "tutorialShown"))[2]);
        clear(phone, placements());
        phone.frame();
        // State 47 follows the cleared level, and FIRE there returns the canvas to the level list
        // in state 6.
        assertEquals(47, GameCanvas.framework.currentState);
        phone.press(Phone.FIRE);
        phone.until(6);
        assertTrue(phone.canvas.secondaryMode);
    }

    /**
     * The effect should start at the piece centre, at 5 pixels per cell with margins of 25 and 35.
     * For example, col + dx = 12 gives x = 12 * 5 + 25 = 85, and row + dy = 8 gives y = 8 * 5 + 35
     * = 75.
     */
    private static void assertEffectAtCentre(final int slot, final PieceState piece) throws Exception {
        final Piece effect = GameCanvas.framework.game.pieces[slot];
        assertTrue(effect.active != 0);
        assertEquals((piece.col + piece.dx) * 5 + 25, Phone.get(effect, "x"));
        assertEquals((piece.row + piece.dy) * 5 + 35, Phone.get(effect, "y"));
    }

    @Test
    public void liftPlaceAndTurnEffectsStartAtThePieceAndEndByThemselvesAndTheStageEndFollowsThePanel() throws Exception {
        final Phone phone = play(1);
        final int[] level = placements();
        final PieceState piece = lay(phone, level[0], level[1], level[2], level[3]);
        assertEffectAtCentre(1, piece);
        // The test treats stageData[n].length / 3 as the number of frames effect n runs, and after
        // that many frames active must be back to 0.
        phone.frames(Settings.stageData[1].length / 3);
        assertEquals(0, phone.canvas.pieces[1].active);
        // FIRE on the placed piece lifts it and starts effect 0, and '3' then turns it and starts
        // effect 2, both at the same centre.
        phone.press(Phone.FIRE);
        assertEffectAtCentre(0, piece);
        phone.press('3');
        assertEffectAtCentre(2, piece);
        phone.frames(Settings.stageData[2].length / 3);
        assertEquals(0, phone.canvas.pieces[2].active);
        // POUND puts every piece back in the tray, as the refusal test shows with placedCount
        // returning to 0, so clear starts on an empty figure.
        phone.press(Phone.POUND);
        clear(phone, level);
        phone.frame();
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertTrue(phone.canvas.pieces[3].active != 0);
        // The stage-end effect follows the panel, staying 3 pixels below its current y.
        assertEquals((Integer)Phone.get(GameCanvas.framework, "panelY") + 3, Phone.get(phone.canvas.pieces[3], "y"));
        phone.frames(Settings.stageData[3].length / 3);
        assertEquals(0, phone.canvas.pieces[3].active);
    }

    @Test
    public void placementIsRefusedOffTheFigureOnTheWrongHalfAndOnAFilledCell() throws Exception {
        final Phone phone = play(1);
        // a small triangle's figure whose right angle is top-left, at col 10, row 10
        final byte[][] board = new byte[22][25];
        board[10][10] = 1;
        board[10][11] = 1;
        board[10][12] = 2;
        board[11][10] = 1;
        board[11][11] = 2;
        board[12][10] = 2;
        // placedBoard starts as a row-by-row copy of board, so the later assertArrayEquals checks
        // that lifting or resetting restores every cell.
        final byte[][] placed = new byte[22][];
        for (int r = 0; r < 22; ++r) {
            placed[r] = (byte[])board[r].clone();
        }
        Phone.set(GameCanvas.framework, "board", board);
        Phone.set(GameCanvas.framework, "placedBoard", placed);
        // Variant 8 at column 11 misses the figure, so the piece stays held.
        final PieceState piece = lay(phone, 1, 8, 11, 10);
        assertEquals(1, piece.state);
        // Variant 4 at the right corner is still refused, which covers the wrong-half case.
        lay(phone, 1, 4, 10, 10);
        assertEquals(1, piece.state);
        lay(phone, 1, 8, 10, 10);
        assertEquals(2, piece.state);
        // An accepted placement writes 6 into the cells marked 2, which lie on the triangle's long
        // edge.
        assertEquals(6, placed[10][12]);
        assertEquals(6, placed[12][10]);
        // A type-2 piece on the cells just filled is refused and stays held.
        assertEquals(1, lay(phone, 2, 8, 10, 10).state);
        // STAR returns the held piece to its tray slot: slot 6, which holds type 2, goes back to
        // state 0 and nothing is held.
        phone.press(Phone.STAR);
        assertEquals(0, pieces()[6].state);
        assertEquals(0, Phone.get(GameCanvas.framework, "pieceHeld"));
        // RIGHT then FIRE picks the placed piece up again, and placedBoard must equal board once
        // more.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(1, piece.state);
        assertArrayEquals(board, placed);
        // After FIRE, one frame passes before the piece counts as placed again. POUND then clears
        // the board and the count.
        phone.press(Phone.FIRE);
        phone.frame();
        assertEquals(2, piece.state);
        phone.press(Phone.POUND);
        assertArrayEquals(board, placed);
        assertEquals(0, pieces()[0].state);
        assertEquals(0, Phone.get(GameCanvas.framework, "placedCount"));
    }

    @Test
    public void aTurnKeepsTheCentreAndTheFootprintOnTheBoardAndMovesStopAtTheEdges() throws Exception {
        final Phone phone = play(1);
        // Slot 4 holds type 6, which starts 8 cells wide. Turning it with '3' makes it 6 wide
        // while its centre stays at column 12, row 8.
        phone.press(Phone.RIGHT, 4);
        phone.press(Phone.FIRE);
        final PieceState large = pieces()[4];
        assertEquals(8, large.width);
        phone.press('3');
        assertEquals(6, large.width);
        assertEquals(12, large.col + large.dx);
        assertEquals(8, large.row + large.dy);
        phone.press(Phone.LEFT, 12);
        assertEquals(0, large.col);
        phone.press(Phone.UP, 8);
        assertEquals(0, large.row);
        // Moves stop at the right edge: column 19 plus width 6 gives 25, the board's width.
        phone.press(Phone.RIGHT, 25);
        assertEquals(19, large.col);
        // Turning back to width 8 pulls the column from 19 to 17, so that 17 + 8 still ends at 25.
        phone.press('1');
        assertEquals(8, large.width);
        assertEquals(17, large.col);
        phone.press(Phone.DOWN, 25);
        assertEquals(18, large.row);
        // A key held without release repeats the move on later frames. After the release, three
        // frames leave the row unchanged.
        phone.canvas.keyPressed(Phone.UP);
        phone.frames(6);
        assertTrue(large.row < 16);
        phone.canvas.keyReleased(Phone.UP);
        phone.frame();
        final int row = large.row;
        phone.frames(3);
        assertEquals(row, large.row);
    }

    @Test
    public void freeModePlacesPiecesAnywhereApartAndNeverEnds() throws Exception {
        final Phone phone = play(2);
        // Free mode starts with an empty board, which has no figure to fit.
        assertArrayEquals(new byte[22][25], (byte[][])board("board"));
        final int[][] spots = { { 0, 0 }, { 9, 0 }, { 17, 0 }, { 0, 8 }, { 9, 8 }, { 17, 8 }, { 0, 15 } };
        // Type 1 is accepted at column 8, row 6. Type 2 on the same spot is refused because the
        // pieces would overlap.
        assertEquals(2, lay(phone, 1, 1, 8, 6).state);
        assertEquals(1, lay(phone, 2, 1, 8, 6).state);
        // STAR drops type 2, and the key steps after it move the type-1 piece eight columns left
        // to column 0, which clears the centre for the other pieces.
        phone.press(Phone.STAR);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT, 8);
        phone.press(Phone.FIRE);
        for (int type = 2; type <= 7; ++type) {
            assertEquals(2, lay(phone, type, 1, spots[type - 1][0], spots[type - 1][1]).state);
        }
        // All seven pieces are placed, yet the framework stays at 41 and the canvas at -5, so free
        // mode has no stage end.
        phone.frames(3);
        assertEquals(7, Phone.get(GameCanvas.framework, "placedCount"));
        assertEquals(41, GameCanvas.framework.currentState);
        assertEquals(-5, GameCanvas.currentState);
    }

    @Test
    public void timedModeFailsAtZeroAndContinuingRetriesWithTheFullTime() throws Exception {
        // The limit is lowered before play, so the timed stage starts with a timer of 1.
        Settings.timeLimits[0] = 1;
        final Phone phone = play(3);
        assertEquals(1, Phone.get(GameCanvas.framework, "timer"));
        // Each pass steps a frame and sleeps 20 ms, so real time passes. The loop is capped at 200
        // passes, about four seconds.
        for (int i = 0; i < 200 && !(Boolean)Phone.get(GameCanvas.framework, "failed"); ++i) {
            phone.frame();
            Thread.sleep(20);
        }
        assertEquals(0, Phone.get(GameCanvas.framework, "timer"));
        // The limit is restored before the retry, so the retried stage must show a timer of 180
        // read again from Settings.
        Settings.timeLimits[0] = 180;
        for (int i = 0; i < 250 && GameCanvas.framework.currentState != 47; ++i) {
            phone.frame();
            Thread.sleep(20);
        }
        assertEquals(47, GameCanvas.framework.currentState);
        phone.press(Phone.FIRE);
        phone.frames(30);
        assertEquals(41, GameCanvas.framework.currentState);
        assertEquals(180, Phone.get(GameCanvas.framework, "timer"));
        assertFalse((Boolean)Phone.get(GameCanvas.framework, "failed"));
    }

    @Test
    public void timedModeScoresTheTimeLeftSavesProgressAndAfterChapterTenAsksForAName() throws Exception {
        final Phone phone = play(3);
        clear(phone, placements());
        phone.frame();
        final int timer = (Integer)Phone.get(GameCanvas.framework, "timer");
        // The score is five points per second left: a timer of 100 gives 500.
        assertEquals(timer * 5, GameCanvas.framework.score);
        assertEquals(47, GameCanvas.framework.currentState);
        phone.press(Phone.FIRE);
        // Record 3 starts with two ints: 2, matching the chapter that play moves on to, and then
        // the score.
        final DataInputStream record = new DataInputStream(new ByteArrayInputStream(new SaveStore().loadRecord("tangram", 3)));
        assertEquals(2, record.readInt());
        assertEquals(timer * 5, record.readInt());
        phone.frames(30);
        assertEquals(41, GameCanvas.framework.currentState);
        assertEquals(2, GameCanvas.framework.chapter);
        assertEquals(Settings.timeLimits[1], Phone.get(GameCanvas.framework, "timer"));
        // Once chapter ten is cleared and the default table can be beaten, the canvas goes to
        // state 10.
        clearAsChapterTen(phone);
        phone.until(10);
    }

    @Test
    public void timedModeAfterChapterTenShowsTheScoresWhenTheTableIsNotBeaten() throws Exception {
        final Phone phone = play(3);
        // All five scores are filled with 99999 so that no score beats them, and the canvas goes
        // to state 7 instead of 10.
        for (int i = 0; i < 5; ++i) {
            phone.canvas.scores[i] = 99999;
        }
        clearAsChapterTen(phone);
        phone.until(7);
    }

    @Test
    public void randomModesPauseItemTwoMovesOnToAnotherStage() throws Exception {
        final Phone phone = play(4);
        // The old board array is kept so the test can check that the new stage builds a different
        // one.
        final Object board = board("board");
        phone.press(Phone.LEFT_SOFT);
        assertEquals(45, GameCanvas.framework.currentState);
        // The second pause item, reached with one DOWN press, loads another stage with nothing
        // placed.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frames(30);
        assertEquals(41, GameCanvas.framework.currentState);
        assertNotSame(board, board("board"));
        assertEquals(0, Phone.get(GameCanvas.framework, "placedCount"));
    }

    @Test
    public void pauseMenuResumesAndQuitsAfterConfirmation() throws Exception {
        final Phone phone = play(1);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(45, GameCanvas.framework.currentState);
        // paused is read from the GameScreen class rather than from the framework instance.
        assertTrue((Boolean)Phone.get(GameScreen.class, "paused"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(41, GameCanvas.framework.currentState);
        assertFalse((Boolean)Phone.get(GameScreen.class, "paused"));
        phone.press(Phone.LEFT_SOFT);
        // The third pause item asks for confirmation in state 47, and RIGHT_SOFT there returns to
        // the pause menu. The final pair of FIRE presses confirms, and the canvas ends at the main
        // menu with gameStarted false.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertEquals(47, GameCanvas.framework.currentState);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(45, GameCanvas.framework.currentState);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.until(-4);
        assertFalse(GameCanvas.gameStarted);
    }

    @Test
    public void continueResumesTheTimedModeAtTheSavedChapterAndScore() throws Exception {
        Phone phone = Phone.fresh().toMenu(false);
        // The second menu item leaves the canvas at the main menu while nothing is saved.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertEquals(-4, GameCanvas.currentState);
        GameCanvas.framework.score = 1234;
        phone.canvas.saveProgress(4);
        // This test relies on a new Phone, unlike Phone.fresh, keeping the stored records, so the
        // second menu item now resumes chapter 4 with score 1234.
        phone = new Phone().toMenu(false);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.until(-5);
        phone.frame();
        assertEquals(2, GameCanvas.framework.gameMode);
        assertEquals(4, GameCanvas.framework.chapter);
        assertEquals(1234, GameCanvas.framework.score);
        assertEquals(Settings.timeLimits[3], Phone.get(GameCanvas.framework, "timer"));
    }
}
