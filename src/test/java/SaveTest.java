/*
 * Checks the game's record store and the saving of sound, scores and chapter status across a
 * restart. The methods run in name order: a_ starts from a fresh store, and b_ rebuilds the phone
 * with new Phone so that saved values must come back from the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @Test
    public void a_aRecordWrittenFirstReadsBackAndTheLowerOnesHoldNothing() throws Exception {
        Phone.fresh();
        final SaveStore store = new SaveStore();
        // Only record 4 is written first, and records 1, 3 and 5 must still return null. Rewriting
        // a record returns the newest bytes.
        assertNull(store.loadRecord("tangram", 4));
        store.saveRecord("tangram", 4, new byte[] { 7, 8 });
        assertArrayEquals(new byte[] { 7, 8 }, store.loadRecord("tangram", 4));
        assertNull(store.loadRecord("tangram", 1));
        assertNull(store.loadRecord("tangram", 3));
        store.saveRecord("tangram", 1, new byte[] { 5 });
        store.saveRecord("tangram", 4, new byte[] { 9 });
        assertArrayEquals(new byte[] { 5 }, store.loadRecord("tangram", 1));
        assertArrayEquals(new byte[] { 9 }, store.loadRecord("tangram", 4));
        assertNull(store.loadRecord("tangram", 5));
    }

    @Test
    public void b_soundLevelScoresAndChaptersComeBackAfterExitAndRestart() throws Exception {
        Phone phone = Phone.fresh().toMenu(false);
        phone.openSoundSettings();
        // Four RIGHT presses set the sound level to 4, which must come back after the restart.
        phone.press(Phone.RIGHT, 4);
        phone.press(Phone.FIRE);
        phone.until(-4);
        phone.canvas.scores[4] = 1500;
        phone.canvas.saveScores();
        // Chapter status is set after saveScores, so only the exit path can save it.
        phone.canvas.levelStatus[5] = 2;
        phone.frames(7);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // entering the exit saves; the countdown's destroyApp is left to StartTest
        phone.until(-7);
        phone = new Phone();
        // The restarted phone passes state -2 and then reaches state 9, where the saved values are
        // read.
        phone.until(-2);
        phone.press(Phone.FIRE);
        phone.until(9);
        assertEquals(4, phone.canvas.soundLevel);
        assertEquals(1500, phone.canvas.scores[4]);
        assertEquals(2, phone.canvas.levelStatus[5]);
        assertEquals(0, phone.canvas.levelStatus[6]);
    }
}
