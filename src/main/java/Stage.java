/**
 * Holds the effect animations: each one a list of frames of three ints, kind, colour and size.
 */
public class Stage {
    private int[][] animations;

    public void init(final int count, final int[][] data) {
        this.animations = new int[count][];
        for (int i = 0; i < count; ++i) {
            this.animations[i] = data[i];
        }
    }

    int frameCount(final int animation) {
        return this.animations[animation].length / 3;
    }

    int[] frames(final int animation) {
        return this.animations[animation];
    }
}
