import javax.microedition.lcdui.Canvas;

/**
 * Turns MIDP key codes into the codes the state handlers switch on: arrows 2/8/4/6, select 5,
 * left soft 10, right soft 3, keys 1-9 as 11-19, '*' 20, '#' 21, anything else -1.
 */
public class KeyMapper {

    public static int mapKey(final int keyCode) {
        switch (keyCode) {
            case -1: {
                return 2;
            }
            case -2: {
                return 8;
            }
            case -3: {
                return 4;
            }
            case -4: {
                return 6;
            }
            case -5: {
                return 5;
            }
            case -6: {
                return 10;
            }
            case -7: {
                return 3;
            }
            case Canvas.KEY_STAR: {
                return 20;
            }
            case Canvas.KEY_POUND: {
                return 21;
            }
        }
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - Canvas.KEY_NUM0 + 10;
        }
        return -1;
    }
}
