/*
 * Checks that the menu's exit entry asks first: back returns to the menu, while fire stops the
 * game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness {

    @Test
    public void exitAsksThenDestroysTheMidlet() {
        startToMenu();
        press(UP);
        press(FIRE);
        waitState(-7);
        waitReady();
        press(BACK);               // "no" goes back to the menu
        waitState(-4);
        press(FIRE);
        waitState(-7);
        waitReady();
        press(FIRE);
        sleep(1000);
        assertFalse(game.running);
    }
}
