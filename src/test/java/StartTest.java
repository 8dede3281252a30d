/*
 * Starts the real MIDlet in a headless emulator and follows its own thread from the logo through
 * loading and the sound question to the menu, then exits. await polls the shared state and can
 * keep pressing a key. The static canvas and method order let b_ continue the session that a_
 * started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet started as its users start it, its own thread running the frames. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * This stays null until the framework exists and is then kept, so b_ drives the same canvas.
     */
    private static GameCanvas canvas;

    private static void await(final int state, final int keyCode) throws InterruptedException {
        // await polls up to 300 times at 100 ms, about 30 seconds, and presses the key on each
        // pass when one is given.
        for (int i = 0; i < 300 && GameCanvas.currentState != state; ++i) {
            if (keyCode != 0 && canvas != null) {
                canvas.keyPressed(keyCode);
                canvas.keyReleased(keyCode);
            }
            Thread.sleep(100);
            if (canvas == null && GameCanvas.framework != null) {
                canvas = GameCanvas.framework.game;
            }
        }
        assertEquals(state, GameCanvas.currentState);
    }

    @Test
    public void a_startGoesThroughLogoLoadingAndSoundQuestionToTheMainMenu() throws Exception {
        // The emulator is given an in-memory record store, the system class loader and the MIDlet
        // class Main.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
        await(-2, 0);
        await(-3, 0);
        await(9, 0);
        assertNotNull(GameCanvas.sound);
        canvas.keyPressed(Phone.RIGHT);
        await(8, Phone.FIRE);
        assertEquals(0, new SaveStore().loadRecord("tangram", 1)[0]);
        await(-4, Phone.FIRE);
    }

    @Test
    public void b_exitSavesTheChaptersAndDestroysTheMidlet() throws Exception {
        Thread.sleep(600);
        // the host's pause and resume must leave the game's own loop running
        final Main midlet = (Main)MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        Thread.sleep(300);
        midlet.startApp();
        Thread.sleep(300);
        canvas.keyPressed(Phone.LEFT_SOFT);
        Thread.sleep(300);
        canvas.keyPressed(Phone.UP);
        Thread.sleep(300);
        assertEquals(7, canvas.cursor);
        await(-7, Phone.FIRE);
        // After the exit, running must turn false within about five seconds, and record 4 must be
        // 30 bytes long.
        for (int i = 0; i < 50 && canvas.running; ++i) {
            Thread.sleep(100);
        }
        assertFalse(canvas.running);
        assertEquals(30, new SaveStore().loadRecord("tangram", 4).length);
    }
}
