/*
 * Plays a save through one stage with RecordStores kept on file, stops the game loop, starts a
 * second game on the same files and checks that what the first game saved is read back.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** What a player keeps across a restart: RecordStores on file, two starts. */
public class RestartTest extends GameHarness {

    /**
     * Removes a tree depth first, since File.delete removes only empty directories; listFiles
     * returns null for a plain file, ending the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void aRestartKeepsTheNameTheOpenPlacesTheTablesAndTheVolume() {
        // Clearing this directory makes the first start begin with no save.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        startToMenu("--rms", "file");
        newGameToMap();
        sleep(1000);
        press(BACK);
        waitState(-4);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(-10);
        waitReady();
        press(RIGHT);              // volume 60
        press(FIRE);
        waitState(-4);
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);               // continue
        // Opens place 1 without playing place 0; finishing it raises the count to 3, which must
        // survive the restart.
        game.unlockedLevels = 2;
        enter(1);
        matchArrows(new int[]{0, 0, UP, 0, LEFT, 0, RIGHT, 0, DOWN});
        int score = finish();
        assertEquals(0, game.scoreRank);
        backToMap();
        assertEquals(3, game.unlockedLevels);

        game.running = false;
        start("--rms", "file");
        assertEquals(6, game.volume);
        assertTrue(game.hasSave);
        assertEquals("AAA", game.playerName);
        assertEquals(3, game.unlockedLevels);
        // The stage entered as place 1 keeps its scores in table 7, with this score in row 0.
        assertEquals(score, game.levelScores[7][0]);
        assertEquals("AAA", game.scoreNames[7][0]);
    }
}
