/*
 * Translates raw key codes into the small set of values that the game's input handlers switch on,
 * and turns a slot value into an index.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyCodeMapper {

    /**
     * Maps the raw platform keyCode to an internal key constant.
     */
    public static int mapKeyCode(int keyCode) {
        // The codes -1 and -2 become 2 and 8, which MenuScreen.handleKey treats the same as
        // KEY_NUM2 and KEY_NUM8.
        switch (keyCode) {
            case -1:
                return 2;
            case -2:
                return 8;
            case -3:
                return 4;
            case -4:
                return 6;
            case -5:
            case Canvas.KEY_NUM5:
                // The result depends on GameCanvas.keyProfile: profile 110 gives 35, profile -5 or
                // -16 gives 5, and any other profile gives 10.
                if (GameCanvas.keyProfile != 110) {
                    if (GameCanvas.keyProfile != -5 && GameCanvas.keyProfile != -16) {
                        return 10;
                    }
                    return 5;
                }
                return 35;
            case -7:
            case -22:
                return 3;
            case -6:
            case -21:
                return 10;
            case Canvas.KEY_POUND:
                return 35;
            case Canvas.KEY_STAR:
                return 42;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                // Digit keys and any unlisted code pass through unchanged.
                return keyCode;
            default:
                return keyCode;
        }
    }

    /**
     * Maps 1 to 0, 2 to 1 and any other value to 100.
     */
    public static int mapSlot(int value) {
        if (value == 1) {
            return 0;
        } else {
            return value == 2 ? 1 : 100;
        }
    }
}
