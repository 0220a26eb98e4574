import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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
        // The MIDlet class name goes last, after any MicroEmulator options.
        args[extra.length] = "--usesystemclassloader";
        args[extra.length + 1] = "Main";
        GameCanvas previous = game;
        game = null;
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        // A canvas from an earlier start is not accepted; -14 is the sound question.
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
        // DOWN then FIRE answers the sound question with the second option, off.
        press(DOWN);
        press(FIRE);
        waitState(-9);
        // This gives the screen time to take keys before FIRE.
        sleep(1000);
        press(FIRE);
        waitState(-4);
        return game;
    }

    /** From the main menu without a save: a new game named "AAA", the master, the map. */
    public static void newGameToMap() {
        press(FIRE);
        waitState(-17);
        press(FIRE);
        waitState(-22);
        sleep(1000);
        press(FIRE);
        waitState(-15);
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
        // Gives up after 5 seconds without failing.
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
            // Reflection reaches private fields, and any failure becomes an AssertionError.
            return field.get(GameCanvas.sceneHost);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Sprite actor(int index) {
        return ((Sprite[]) stageField("actors"))[index];
    }

    static int intField(String name) {
        // Reflection returns int fields boxed as Integer.
        return ((Integer) stageField(name)).intValue();
    }

    static long deadline;

    static boolean playing() {
        sleep(15);
        // enter sets the deadline to 120 seconds after the stage starts; -5 is a stage in play.
        assertTrue("the stage goes on too long", System.currentTimeMillis() < deadline);
        return GameCanvas.currentState == -5;
    }

    static int held;

    /** Holds one direction key down (0 for none), releasing the one held before. */
    static void steer(int want) {
        // Only one direction is held at a time, because the stage clears its held direction only
        // when that same key is released.
        if (want != held) {
            if (held != 0) {
                game.keyReleased(held);
            }
            if (want != 0) {
                game.keyPressed(want);
            }
            held = want;
        }
    }

    static void tap(int keyCode) {
        game.keyPressed(keyCode);
        sleep(80);
        game.keyReleased(keyCode);
    }

    /** From the map through the place's briefing into its stage. */
    static void enter(int place) {
        waitState(-15);
        // A direction is pressed only after the map has arrived at a place, one step at a time
        // toward the wanted index.
        while (game.mapState != 1 || !game.mapArrived || GameCanvas.currentLevel != place) {
            if (game.mapState == 1 && game.mapArrived) {
                press(GameCanvas.currentLevel < place ? RIGHT : LEFT);
            }
            sleep(50);
        }
        press(FIRE);
        waitState(-23);
        sleep(1000);
        press(FIRE);
        waitState(-5);
        deadline = System.currentTimeMillis() + 120000;
    }

    /** The master's comment, the result screen, then back to the map; the score. */
    /** Quick Eyes: answers each arrow (the game key 2, 4, 6 or 8) with keys[arrow]. */
    static void matchArrows(int[] keys) {
        while (playing()) {
            // lane holds the shown arrow's game key, 0 for none, so keys needs at least 9 entries.
            int arrow = intField("lane");
            if (arrow != 0) {
                tap(keys[arrow]);
            }
        }
    }

    static int finish() {
        waitState(-22, 120000);
        int score = GameCanvas.finalScore;
        int rank = GameCanvas.sceneHost.rank;
        sleep(1000);
        press(FIRE);
        waitState(-20);
        assertNull(GameCanvas.sceneHost);
        // The table's -1 for no place matches the host's rank 5.
        assertEquals("the master's rank and the table's", rank, game.scoreRank == -1 ? 5 : game.scoreRank);
        return score;
    }

    static void backToMap() {
        // Two steps down reach the third result row, MAP.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(-15);
    }

    /** The stage's table in the RecordStore holds this score under the player's name. */
    static void assertSaved(int stage, int score) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Game", false);
        // Stage tables start at record 3, and each entry is an int score followed by a UTF name.
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(store.getRecord(3 + stage)));
        store.closeRecordStore();
        for (int i = 0; i < 5; i++) {
            if (table.readInt() == score && table.readUTF().equals("AAA")) {
                return;
            }
        }
        fail("score " + score + " not in table " + stage);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
