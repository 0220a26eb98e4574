import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and drives it the way a
 * player does: phone key codes in, the game's own state out.
 */
public class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    public static GameCanvas game;

    /** Starts the game; extra arguments go to MicroEmulator (e.g. --rms file). */
    public static GameCanvas start(String... extra) {
        String[] args = new String[extra.length + 2];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--usesystemclassloader";
        args[extra.length + 1] = "Main";
        GameCanvas previous = game;
        game = null;
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (game == null || game == previous || GameCanvas.currentState != -14) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not reach the sound question");
            }
            if (MIDletBridge.getCurrentMIDlet() != null) {
                game = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
            sleep(50);
        }
        return game;
    }

    /** From a fresh start to the main menu, sound off. */
    public static GameCanvas startToMenu(String... extra) {
        start(extra);
        press(DOWN);
        press(FIRE);
        waitState(-9);
        sleep(1000);
        press(FIRE);
        waitState(-4);
        return game;
    }

    /** Key down, two frames, key up, two frames. */
    public static void press(int keyCode) {
        hold(keyCode, 150);
    }

    public static void hold(int keyCode, int millis) {
        game.keyPressed(keyCode);
        sleep(millis);
        game.keyReleased(keyCode);
        sleep(150);
    }

    public static void waitState(int state) {
        waitState(state, 10000);
    }

    public static void waitState(int state, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > end) {
                assertEquals("screen", state, GameCanvas.currentState);
            }
            sleep(20);
        }
        sleep(150);
    }

    /** Waits for a fading screen to take keys. */
    public static void waitReady() {
        long end = System.currentTimeMillis() + 5000;
        while (!game.inputReady && System.currentTimeMillis() < end) {
            sleep(20);
        }
        sleep(100);
    }

    /** A private field of the stage host, read as the test plays. */
    public static Object stageField(String name) {
        try {
            Field field = TransitionScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(GameCanvas.sceneHost);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
