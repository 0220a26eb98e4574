/*
 * Drives the menu screens through the running game with simulated key presses, one JUnit method
 * per screen, run in name order so that each test starts where the one before left the game. Tests
 * b through h each end by waiting for state -4 again, and the static game, the saved records and
 * the MenuScreen selection carry over. So the first test sees no save, and the third sees the one
 * the second wrote. The last two tests bypass the loop and hand a recording Graphics to the text
 * drawing code to check where glyphs and line breaks land.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens outside the stages, in the order a new player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void startGame() {
        // Runs once for the whole class with no per-test setup, so whatever one test leaves behind
        // is the next test's starting point.
        startToMenu();
    }

    static byte[] record(int id) throws Exception {
        // Opening with createIfNecessary false makes this throw RecordStoreNotFoundException
        // instead of creating an empty store when nothing has been saved yet; the store is closed
        // again before the bytes are returned.
        RecordStore store = RecordStore.openRecordStore("Game", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    /** Keeps what the text code draws: the strings, and where the last glyph went. */
    static class Recorder extends Graphics {
        List<String> strings = new ArrayList<String>();
        /**
         * Only the y of the latest drawImage call survives, so after a draw it holds the top of
         * the last glyph placed.
         */
        int glyphY;

        public void drawString(String text, int x, int y, int anchor) {
            strings.add(text);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            glyphY = y;
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        /**
         * The clip always reports a 240 by 320 area at the origin, and setClip changes nothing, so
         * clipping code sees the whole screen.
         */
        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipWidth() {
            return 240;
        }

        public int getClipHeight() {
            return 320;
        }
    }

    @Test
    public void a_menuWrapsAndHidesContinueWithoutASave() {
        // Without a save the selection starts on 1 and index 0 is skipped both ways: UP from 1
        // wraps to 6, and DOWN from 6 comes back to 1.
        assertFalse(game.hasSave);
        assertEquals(1, MenuScreen.selectedIndex);
        press(UP);
        assertEquals(6, MenuScreen.selectedIndex);
        press(DOWN);
        assertEquals(1, MenuScreen.selectedIndex);
    }

    @Test
    public void b_newGameTakesANameSavesItAndMeetsTheMaster() throws Exception {
        // Letters cycle on UP and DOWN, and LEFT and RIGHT move the cursor: the first letter goes
        // A, last, A, B; the second goes A, B, C; the third stays A, giving the BCA read back
        // below.
        press(FIRE);
        waitState(-17);
        press(UP);                 // A wraps to the last letter
        press(DOWN);
        press(DOWN);               // B
        press(RIGHT);
        press(DOWN);
        press(DOWN);               // C
        press(LEFT);
        press(LEFT);               // wraps to the third letter
        // Two LEFTs from position 1 go to 0 and then wrap to 2.
        assertEquals(2, game.nameCursor);
        press(FIRE);
        waitState(-22);
        // Record 2 is read field by field in the order it was written: a flag, the UTF name, then
        // an int.
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(record(2)));
        assertTrue(save.readBoolean());
        assertEquals("BCA", save.readUTF());
        assertEquals(1, save.readInt());
        assertNull(GameCanvas.sceneHost);
        sleep(1000);
        press(FIRE);
        waitState(-15);
        sleep(1000);
        press(BACK);
        waitState(-4);
    }

    @Test
    public void c_withASaveContinueIsInTheWrapAndNewGameAsksFirst() {
        // With record 2 holding a save, the selection starts on 0 and 0 is in the wrap: UP from 0
        // gives 6, then DOWN twice goes 6, 0, 1.
        assertEquals(0, MenuScreen.selectedIndex);
        press(UP);
        assertEquals(6, MenuScreen.selectedIndex);
        press(DOWN);
        press(DOWN);
        assertEquals(1, MenuScreen.selectedIndex);
        press(FIRE);
        // With a save, new game asks first; FIRE on the default answer returns to the menu and
        // leaves the name from test b unchanged.
        waitState(-24);
        press(FIRE);               // "no" is chosen first
        waitState(-4);
        assertEquals("BCA", game.playerName);
    }

    @Test
    public void d_continueOpensTheMapWhereLockedPlacesRefuseFire() {
        press(UP);
        press(FIRE);
        waitState(-15);
        sleep(1000);
        // RIGHT moves the map to place 1, still locked for this save, so FIRE there leaves the
        // state at -15; LEFT goes back to place 0, which opens.
        press(RIGHT);
        assertEquals(1, GameCanvas.currentLevel);
        sleep(800);
        press(FIRE);
        sleep(800);
        assertEquals(-15, GameCanvas.currentState);
        press(LEFT);
        sleep(800);
        press(FIRE);
        waitState(-23);
        sleep(1000);
        press(BACK);
        waitState(-15);
        sleep(1000);
        press(BACK);
        waitState(-4);
    }

    @Test
    public void e_highScoresTurnThroughTheEightTables() {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(-18);
        waitReady();
        // Tables wrap both ways: RIGHT from 0 gives 1, then LEFT twice goes 1, 0, 7, so there are
        // eight.
        press(RIGHT);
        assertEquals(1, game.scoresLevel);
        press(LEFT);
        press(LEFT);
        assertEquals(7, game.scoresLevel);
        press(FIRE);
        waitState(-4);
    }

    @Test
    public void f_settingsStepTheVolumeAndKeepItInRecordOne() throws Exception {
        press(DOWN);
        press(FIRE);
        waitState(-10);
        waitReady();
        // Each RIGHT adds 2 up to a cap of 10, and LEFT takes 2 away: 4, 6, 8, 10, 10, then 8.
        assertEquals(4, game.volumeEdit);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(10, game.volumeEdit);
        press(LEFT);
        assertEquals(8, game.volumeEdit);
        press(DOWN);
        press(RIGHT);
        assertTrue(game.musicOn);
        press(FIRE);
        waitState(-4);
        // The confirmed volume is stored as the first byte of record 1, so 8 there shows FIRE
        // saved the edited value.
        assertEquals(8, record(1)[0]);
        assertTrue(game.soundOn);
    }

    @Test
    public void g_helpScrollsWithUpAndDown() {
        press(DOWN);
        press(FIRE);
        waitState(-11);
        waitReady();
        hold(DOWN, 600);
        // loadCounter serves as the scroll offset here: holding DOWN raises it and a shorter hold
        // of UP lowers it again.
        int scrolled = game.loadCounter;
        assertTrue(scrolled > 0);
        hold(UP, 300);
        assertTrue(game.loadCounter < scrolled);
        press(FIRE);
        waitState(-4);
    }

    @Test
    public void h_aboutScrollsByItself() {
        press(DOWN);
        press(FIRE);
        waitState(-8);
        waitReady();
        // With no key pressed, the offset still grows within half a second.
        int before = game.loadCounter;
        sleep(500);
        assertTrue(game.loadCounter > before);
        press(FIRE);
        waitState(-4);
    }

    @Test
    public void i_anInterruptionInAStageShowsPausedAndFireGoesBack() {
        press(DOWN);
        press(DOWN);               // continue
        press(FIRE);
        enter(0);
        TransitionScreen stage = GameCanvas.sceneHost;
        game.hideNotify();         // a call comes in
        sleep(1500);
        game.showNotify();
        // After showNotify the stage waits in a paused state until FIRE, and then the same stage
        // object carries on rather than a new one.
        waitState(-16);
        press(FIRE);
        waitState(-5);
        assertSame(stage, GameCanvas.sceneHost);
    }

    @Test
    public void j_textAnchoredAtItsBottomOrCentreIsOneGlyphHighWhateverItsLength() {
        Recorder graphics = new Recorder();
        // With the bottom anchor the glyph top is y less the height passed last, 100 - 17 = 83,
        // the same for four letters as for one; the centre anchor raises it by half the renderer's
        // own glyphHeight.
        GameCanvas.fontRenderer.drawStringWithImage(graphics, "ABCD", 120, 100, Graphics.HCENTER | Graphics.BOTTOM, null, 9, 17);
        assertEquals(83, graphics.glyphY);
        GameCanvas.fontRenderer.drawString(graphics, "ABCD", 120, 100, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(100 - GameCanvas.fontRenderer.glyphHeight / 2, graphics.glyphY);
    }

    @Test
    public void k_aWordWiderThanItsBoxBreaksBeforeTheLetterThatOverflows() {
        TextBox box = new TextBox(7, 11);
        box.setSize(40, 200);      // 36 pixels: five letters a line
        box.setText("ABCDEFGHIJKL");
        Recorder graphics = new Recorder();
        // Each drawString call is one line, so the recorded list shows the twelve unspaced letters
        // broken as 5, 5 and 2.
        box.drawLines(graphics, 0, 0, 0, 0);
        assertEquals("[ABCDE, FGHIJ, KL]", graphics.strings.toString());
    }
}
