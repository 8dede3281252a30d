import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the game's MIDlet runs in MicroEmulator (Headless), and each test plays a new
 * GameCanvas that the MIDlet holds, as it makes one, one frame of GameCanvas.run's loop at a time.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;
    private static Main midlet;
    final GameCanvas canvas;
    private final Graphics screen = Image.createImage(176, 220).getGraphics();

    static synchronized Main midlet() throws Exception {
        if (Phone.midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
            while (GameCanvas.framework == null) {
                Thread.sleep(10);
            }
            // the launched game's own loop gives way to the tests' frames
            GameCanvas.framework.game.stop();
            Thread.sleep(300);
            Phone.midlet = (Main)MIDletBridge.getCurrentMIDlet();
        }
        return Phone.midlet;
    }

    /** A game started anew over what the record store holds, held by the MIDlet as its canvas. */
    Phone() throws Exception {
        this.canvas = new GameCanvas(midlet(), Display.getDisplay(midlet()));
        set(midlet(), "canvas", this.canvas);
    }

    /** A game started on an empty record store. */
    static Phone fresh() throws Exception {
        midlet();
        try {
            RecordStore.deleteRecordStore("tangram");
        }
        catch (Exception ex) {
        }
        return new Phone();
    }

    /** One pass of GameCanvas.run's loop, painted off screen; fails on an error the game prints. */
    void frame() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            this.canvas.processKeys();
            this.canvas.leaveState();
            this.canvas.changeState();
            this.canvas.updateState();
            this.canvas.paint(this.screen);
        }
        finally {
            System.setOut(out);
        }
        out.print(log);
        assertFalse(log.toString(), log.toString().matches("(?s).*(paint mode err|tangramEffect err).*"));
    }

    void frames(final int n) {
        for (int i = 0; i < n; ++i) {
            this.frame();
        }
    }

    /** Presses and releases a key within one frame. */
    void press(final int keyCode) {
        this.canvas.keyPressed(keyCode);
        this.canvas.keyReleased(keyCode);
        this.frame();
    }

    void press(final int keyCode, final int times) {
        for (int i = 0; i < times; ++i) {
            this.press(keyCode);
        }
    }

    /** Steps frames, at most about ten seconds, until the game is in that state. */
    void until(final int state) throws InterruptedException {
        for (int i = 0; i < 500 && GameCanvas.currentState != state; ++i) {
            this.frame();
            Thread.sleep(20);
        }
        assertTrue("state " + GameCanvas.currentState + ", wanted " + state, GameCanvas.currentState == state);
    }

    /** Through the logo, the loading and the sound question (music on or off) to the main menu. */
    Phone toMenu(final boolean music) throws InterruptedException {
        this.until(-2);
        this.press(FIRE);
        this.until(9);
        this.press(music ? LEFT : RIGHT);
        this.press(FIRE);
        this.until(8);
        this.press(FIRE);
        this.until(-4);
        this.frames(7);
        return this;
    }

    /** From the main menu into a mode menu item: 1 chapters, 2 free, 3 timed, 4 random. */
    void chooseMode(final int item) throws InterruptedException {
        this.press(FIRE);
        this.until(5);
        this.frames(7);
        this.press(DOWN, item - 1);
        this.press(FIRE);
    }

    /** From the main menu into the sound settings, once their panel has opened. */
    void openSoundSettings() throws InterruptedException {
        this.press(DOWN, 3);
        this.press(FIRE);
        this.until(2);
        this.frames(6);
    }

    static Object get(final Object owner, final String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(final Object owner, final String name, final Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(final Object owner, final String name) throws Exception {
        final Field field = (owner instanceof Class ? (Class)owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
