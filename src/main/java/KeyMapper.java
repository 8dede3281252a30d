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
            case 42: {
                return 20;
            }
            case 35: {
                return 21;
            }
        }
        if (keyCode >= 49 && keyCode <= 57) {
            return keyCode - 38;
        }
        return -1;
    }
}
