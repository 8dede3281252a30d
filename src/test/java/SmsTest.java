/*
 * Exercises the prompt in state 53 that appears when chapter two is picked on a fresh store:
 * declining it, an unpaid request and a paid one. Each test sets GameCanvas.submitOk itself while
 * the canvas's submitting flag is up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SmsTest {

    private static Phone lockedChapterTwo() throws Exception {
        final Phone phone = Phone.fresh().toMenu(false);
        phone.chooseMode(1);
        phone.until(6);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.until(53);
        return phone;
    }

    @Test
    public void noGoesBackToTheMainMenu() throws Exception {
        final Phone phone = lockedChapterTwo();
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-4);
        assertEquals(0, phone.canvas.levelStatus[1]);
    }

    @Test
    public void unpaidTheQuestionComesBackAndTheChapterStaysLocked() throws Exception {
        final Phone phone = lockedChapterTwo();
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.canvas.submitting);
        // The sleep lets the request start. 81 frames outlast the wait, and with submitOk false
        // the prompt comes back with nothing unlocked.
        Thread.sleep(1000);
        phone.frames(81);
        assertFalse(phone.canvas.submitting);
        assertFalse(GameCanvas.submitOk);
        assertEquals(53, GameCanvas.currentState);
        assertEquals(0, phone.canvas.levelStatus[1]);
        assertEquals(0, phone.canvas.levelsCleared);
    }

    @Test
    public void paidTheChapterOpensAndIsSaved() throws Exception {
        final Phone phone = lockedChapterTwo();
        phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1000);
        // submitOk is set before the 80 frames run. One further frame then leaves the prompt for
        // the level list.
        GameCanvas.submitOk = true;
        phone.frames(80);
        assertEquals(53, GameCanvas.currentState);
        phone.frame();
        phone.until(6);
        assertTrue(phone.canvas.secondaryMode);
        assertEquals(2, GameCanvas.framework.chapter);
        assertEquals(2, phone.canvas.levelStatus[1]);
        assertEquals(1, phone.canvas.levelsCleared);
        // Byte 2 of record 4 holds chapter two's status, and record 5 starts with the cleared
        // count.
        assertEquals(2, new SaveStore().loadRecord("tangram", 4)[2]);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(new SaveStore().loadRecord("tangram", 5))).readInt());
    }
}
