/*
 * Runs the game as a MIDlet: the first startApp makes the canvas, shows it and starts its loop on
 * a new thread; later startApp calls and pauseApp pass resume and pause to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
        else {
            this.canvas.showNotify();
        }
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
