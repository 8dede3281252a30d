/*
 * Drives the menus through Phone, which runs a GameCanvas one frame at a time, and checks cursor,
 * scrolling, popups, name entry, the score table, sound, help pages and pause against private
 * fields read by reflection and against the record store tangram, where record 1 holds the sound
 * level and record 2 the score table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MenuTest {

    @Test
    public void mainMenuScrollsItsFourRowsAndWraps() throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        // The cursor starts at 1; four downs reach item 5, and with four rows shown the top row
        // becomes 2, so the cursor sits on the last visible row.
        phone.press(Phone.DOWN, 4);
        assertEquals(5, phone.canvas.cursor);
        assertEquals(2, Phone.get(phone.canvas, "menuTop"));
        phone.press(Phone.DOWN, 2);
        assertEquals(4, Phone.get(phone.canvas, "menuTop"));
        // There are seven items: down from 7 wraps to 1 and the window returns to the top, and up
        // from 1 wraps back to 7.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.cursor);
        assertEquals(1, Phone.get(phone.canvas, "menuTop"));
        phone.press(Phone.UP);
        assertEquals(7, phone.canvas.cursor);
        assertEquals(4, Phone.get(phone.canvas, "menuTop"));
        phone.press(Phone.DOWN);
        // Select on item 1 opens the mode menu, state 5.
        phone.press(Phone.FIRE);
        phone.until(5);
    }

    @Test
    public void lockedModesShowThePopupUntilClosedAndBackSlidesToTheMainMenu() throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        phone.chooseMode(3);
        assertTrue((Boolean)Phone.get(phone.canvas, "popupVisible"));
        // While the popup is up, arrows leave the cursor where it is.
        phone.press(Phone.DOWN);
        assertEquals(3, phone.canvas.cursor);
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean)Phone.get(phone.canvas, "popupVisible"));
        // Item 4 is locked as well, and the left soft key selects like fire, bringing the popup
        // back.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean)Phone.get(phone.canvas, "popupVisible"));
        phone.press(Phone.FIRE);
        assertFalse((Boolean)Phone.get(phone.canvas, "popupVisible"));
        assertEquals(5, GameCanvas.currentState);
        // Right soft leaves the mode menu for the main menu, state -4.
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4);
    }

    @Test
    public void starElevenTimesShowsTheProductCodeAndTheTwelfthHidesIt() throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        phone.press(Phone.STAR, 10);
        assertFalse(phone.canvas.showHint);
        phone.press(Phone.STAR);
        assertTrue(phone.canvas.showHint);
        phone.press(Phone.STAR);
        assertFalse(phone.canvas.showHint);
    }

    @Test
    public void nameEntryTypesWithTheKeypadAndStoresTheNameInItsSlot() throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        GameCanvas.framework.score = 3500;
        assertTrue(phone.canvas.insertScore());
        // nextState asks the loop to switch to name entry, state 10, on its coming frames.
        GameCanvas.nextState = 10;
        phone.until(10);
        // Keypad presses cycle the letter of the current slot, fire or right moves on to the next
        // slot, and left erases the last letter, as the two name checks show.
        phone.press('5', 2);
        phone.press(Phone.FIRE);
        phone.press('2');
        phone.press(Phone.RIGHT);
        phone.press('9', 4);
        phone.press(Phone.FIRE);
        assertEquals("lbz", Phone.get(phone.canvas, "playerName"));
        phone.press(Phone.LEFT);
        assertEquals("lb", Phone.get(phone.canvas, "playerName"));
        phone.press('7', 4);
        phone.press(Phone.LEFT_SOFT);
        phone.until(7);
        // Record 2 holds five pairs written as UTF name and int score, in table order; 3500 lands
        // between 4000 and 3000 and the table stays five rows long.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(new SaveStore().loadRecord("tangram", 2)));
        final String[] names = new String[5];
        final int[] scores = new int[5];
        for (int i = 0; i < 5; ++i) {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
        assertArrayEquals(new String[] { "admin", "admin", "lbs", "admin", "admin" }, names);
        assertArrayEquals(new int[] { 5000, 4000, 3500, 3000, 2000 }, scores);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4);
    }

    @Test
    public void highScoresShowTheTableOfRecordTwo() throws Exception {
        Phone phone = Phone.fresh().toMenu(false);
        ((String[])Phone.get(phone.canvas, "playerNames"))[0] = "zed";
        phone.canvas.scores[0] = 9000;
        phone.canvas.saveScores();
        // A new game over the same store must read the edited table back from record 2.
        phone = new Phone().toMenu(false);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.until(7);
        assertEquals("zed", ((String[])Phone.get(phone.canvas, "playerNames"))[0]);
        assertEquals(9000, phone.canvas.scores[0]);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-4);
    }

    @Test
    public void soundSettingsChangeTheLevelWithinZeroToFiveAndSaveOnlyOnSelect() throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        assertEquals(0, new SaveStore().loadRecord("tangram", 1)[0]);
        phone.openSoundSettings();
        // Left at 0 and seven rights past 5 both stop at the ends of the range.
        phone.press(Phone.LEFT);
        assertEquals(0, phone.canvas.soundLevel);
        phone.press(Phone.RIGHT, 7);
        assertEquals(5, phone.canvas.soundLevel);
        // Backing out with right soft leaves the stored level at 0.
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4);
        assertEquals(0, new SaveStore().loadRecord("tangram", 1)[0]);
        // Seven frames let the main menu settle, as toMenu does, before its next keys.
        phone.frames(7);
        phone.openSoundSettings();
        // Three rights give 3, so the panel starts again from the stored 0, not from the 5 left on
        // screen.
        phone.press(Phone.RIGHT, 3);
        phone.press(Phone.FIRE);
        phone.until(-4);
        assertEquals(3, new SaveStore().loadRecord("tangram", 1)[0]);
        assertTrue(phone.canvas.soundOn);
        // A level above 0 turns sound on and starts the menu track 1 looping for ever, -1.
        assertArrayEquals(new int[] { 1, -1 }, GameCanvas.sound.lastPlayed);
    }

    @Test
    public void theSoundQuestionsNoStopsTheMusicAndSavesZero() throws Exception {
        final Phone phone = Phone.fresh().toMenu(true);
        // Answering yes to the sound question stores level 2 and starts the menu music.
        assertEquals(2, new SaveStore().loadRecord("tangram", 1)[0]);
        assertArrayEquals(new int[] { 1, -1 }, GameCanvas.sound.lastPlayed);
        assertNotNull(Phone.get(GameCanvas.sound, "player"));
        GameCanvas.nextState = 9;
        phone.until(9);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertFalse(phone.canvas.soundOn);
        assertEquals(0, new SaveStore().loadRecord("tangram", 1)[0]);
        // No closes the player, so none is held afterwards.
        assertEquals(null, Phone.get(GameCanvas.sound, "player"));
    }

    @Test
    public void helpAndAboutPageWithFiveStepsAndBackReturns() throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.until(4);
        phone.frames(8);
        assertTrue(phone.canvas.panel.pageCount() > 1);
        // A page move takes five presses: each down adds one to focusStep, and the fifth moves
        // selected on by a page and sets the step back to 0.
        phone.press(Phone.DOWN, 4);
        assertEquals(0, phone.canvas.selected);
        assertEquals(4, phone.canvas.focusStep);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.selected);
        assertEquals(0, phone.canvas.focusStep);
        // Five ups return one page; at page 0 a further up changes nothing.
        phone.press(Phone.UP, 5);
        assertEquals(0, phone.canvas.selected);
        phone.press(Phone.UP);
        assertEquals(0, phone.canvas.selected);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4);
        phone.frames(7);
        phone.press(Phone.DOWN, 5);
        phone.press(Phone.FIRE);
        phone.until(3);
        final int aboutPages = phone.canvas.panel.pageCount();
        // Five presses per page would pass the last page, but selected stops at pageCount - 1.
        phone.press(Phone.DOWN, 5 * aboutPages);
        assertEquals(aboutPages - 1, phone.canvas.selected);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4);
    }

    @Test
    public void hidingTheGameShowsThePauseScreenAndLeftSoftRestartsTheMusic() throws Exception {
        final Phone phone = Phone.fresh().toMenu(true);
        final Object player = Phone.get(GameCanvas.sound, "player");
        assertNotNull(player);
        // pauseApp reaches the canvas through hideNotify, and startApp, with the canvas already
        // made, calls showNotify.
        Phone.midlet().pauseApp();
        assertTrue(phone.canvas.paused);
        Phone.midlet().startApp();
        assertFalse(phone.canvas.paused);
        // On the next frame the pause screen, screenMode 52, is shown, with resumeState 2 while it
        // waits.
        phone.frame();
        assertEquals(52, Phone.get(phone.canvas, "screenMode"));
        assertEquals(2, phone.canvas.resumeState);
        // Fire leaves the pause screen up; left soft closes it, sets resumeState 1 and plays the
        // menu track anew, so a new Player replaces the one from before the pause.
        phone.press(Phone.FIRE);
        assertEquals(52, Phone.get(phone.canvas, "screenMode"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.get(phone.canvas, "screenMode"));
        assertEquals(1, phone.canvas.resumeState);
        assertArrayEquals(new int[] { 1, -1 }, GameCanvas.sound.lastPlayed);
        assertNotSame(player, Phone.get(GameCanvas.sound, "player"));
    }
}
