/*
 * Plays one effect animation from a Stage at a board point. play sets the animation, the loop
 * count and the point and marks the slot active, update advances one frame per call and spends a
 * loop on each wrap, and draw paints the current frame shifted by dx, dy. The animation data is
 * shared with the Stage and read on every call, never copied.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One effect slot: plays an animation of the stage at a point a given number of times.
 */
public class Piece {
    private final Stage stage;
    /**
     * 1 while the animation plays, 0 once its last loop ends; draw paints nothing at 0.
     */
    public int active;
    private int animation;
    private int loops;
    private int frame;
    private int x;
    private int y;

    public Piece(final Stage stage, final GameScreen screen) {
        this.stage = stage;
    }

    public void play(final int animation, final int loops, final int x, final int y) {
        this.animation = animation;
        this.loops = loops;
        this.frame = 0;
        this.start(x, y);
        this.active = 1;
    }

    public void start(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public void update() {
        // frame wraps to 0 at the animation's frame count, and each wrap spends one loop, so loops
        // 1 plays the frames once and then clears active.
        if (++this.frame == this.stage.frameCount(this.animation)) {
            this.frame = 0;
            if (--this.loops == 0) {
                this.active = 0;
            }
        }
    }

    public void draw(final Graphics g, final int dx, final int dy) {
        if (this.active == 0) {
            return;
        }
        // Each frame is three ints at frame * 3: kind, colour, size; for example frame 2 reads
        // indices 6, 7 and 8.
        final int[] frames = this.stage.frames(this.animation);
        final int size = frames[this.frame * 3 + 2];
        final int cx = this.x + dx;
        final int cy = this.y + dy;
        g.setColor(frames[this.frame * 3 + 1]);
        // Kind 0 is a ring and 3 a disc of radius size, 1 a square of side 2 * size, and 2 eight
        // rays whose diagonals reach size * 2 / 3 (size 9 gives 6 px); any other kind draws
        // nothing.
        switch (frames[this.frame * 3]) {
            case 0: {
                g.drawArc(cx - size, cy - size, size * 2, size * 2, 0, 360);
                break;
            }
            case 1: {
                g.drawRect(cx - size, cy - size, size * 2, size * 2);
                break;
            }
            case 2: {
                g.drawLine(cx - size, cy, cx + size, cy);
                g.drawLine(cx, cy - size, cx, cy + size);
                g.drawLine(cx - size * 2 / 3, cy - size * 2 / 3, cx + size * 2 / 3, cy + size * 2 / 3);
                g.drawLine(cx - size * 2 / 3, cy + size * 2 / 3, cx + size * 2 / 3, cy - size * 2 / 3);
                break;
            }
            case 3: {
                g.fillArc(cx - size, cy - size, size * 2, size * 2, 0, 360);
                break;
            }
        }
    }
}
