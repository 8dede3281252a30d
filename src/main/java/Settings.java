public class Settings {
    // Seconds allowed for a stage in each of the timed mode's 10 chapters.
    public static final int[] timeLimits = new int[] { 180, 170, 160, 150, 140, 130, 120, 110, 100, 90 };
    // The animation each effect slot plays: 0 lift, 1 place, 2 turn, 3 stage end, 4 next stage.
    public static final int[] effectTypes = new int[] { 0, 1, 2, 3, 4 };
    // One row per animation, three ints per frame: kind (0 ring, 1 square, 2 rays, 3 disc),
    // colour, and size in pixels from the centre.
    public static final int[][] stageData = new int[][] {
        { 0, 16776960, 2, 0, 16776960, 4, 0, 16776960, 6, 0, 16776960, 8, 0, 16776960, 10 },
        { 1, 16777215, 2, 1, 16777215, 5, 1, 16777215, 8, 1, 16777215, 11, 1, 16777215, 14 },
        { 2, 65535, 3, 2, 65535, 6, 2, 65535, 9, 2, 65535, 6, 2, 65535, 3 },
        { 0, 16691712, 4, 0, 16691712, 8, 0, 16691712, 12, 0, 16691712, 16, 3, 16691712, 8, 0, 16691712, 20, 0, 16691712, 24, 3, 16691712, 12, 0, 16691712, 28, 0, 16691712, 32 },
        { 2, 16777215, 4, 2, 16777215, 8, 3, 4504318, 6, 2, 16777215, 12, 2, 16777215, 16, 3, 4504318, 10, 2, 16777215, 20, 2, 16777215, 24, 3, 4504318, 14, 2, 16777215, 28 }
    };
}
