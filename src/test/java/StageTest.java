/*
 * Plays each stage from the map through the real game loop, reading the stage's sprites and fields
 * on each pass and pressing keys to steer towards a chosen result. Each test then checks the
 * score, the saved table entry and the return to the map. Tests run in name order and share one
 * game begun once for the class, so each stage test starts on the map where backToMap left the
 * previous one.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each stage played from the map to its result through the real game loop,
 * by a player that watches the stage and presses keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameHarness {

    @BeforeClass
    public static void newGame() {
        startToMenu();
        newGameToMap();
        // Set directly rather than by winning stages, so the tests below can enter places 0
        // through 7 in any order.
        game.unlockedLevels = 8;
    }

    @Test
    public void a_pauseMenuResumesTheStageAndQuitsToTheMainMenu() {
        enter(0);
        TransitionScreen stage = GameCanvas.sceneHost;
        // BACK opens the pause menu, and FIRE on its first entry resumes the very same stage
        // object.
        press(BACK);
        waitState(-13);
        press(FIRE);               // resume
        waitState(-5);
        assertSame(stage, GameCanvas.sceneHost);
        press(BACK);
        waitState(-13);
        press(UP);                 // main menu
        press(FIRE);
        waitState(-6);
        waitReady();
        // One more FIRE leaves the screen shown after quitting, which has already dropped the
        // stage, and continue reopens the map for the next test.
        press(FIRE);
        waitState(-4);
        assertNull(GameCanvas.sceneHost);
        press(FIRE);               // continue
        waitState(-15);
    }

    @Test
    public void a2_aReleasedSpriteLoadsItsActionsAgain() {
        // Uses the stage at the current map place through levelOrder; a release followed by load
        // must rebuild the same number of images.
        int stage = GameCanvas.levelOrder[GameCanvas.currentLevel];
        ActionSprite sprite = new ActionSprite();
        sprite.load(GameData.actorNames[stage].length, GameData.actorIds[stage]);
        int images = sprite.images.length;
        sprite.release();
        sprite.load(GameData.actorNames[stage].length, GameData.actorIds[stage]);
        assertEquals(images, sprite.images.length);
    }

    @Test
    public void b_goldenRainCatchesCoinsUntilThreeLand() throws Exception {
        enter(0);
        while (playing()) {
            Sprite lee = actor(0);
            Sprite coin = actor(4);
            int want = 0;
            // dx is the gap between coin and Lee after offsetting each origin: with the coin at
            // 100 and Lee at 80 it is 100 + 6 - 80 - 12 = 14, so RIGHT.
            int dx = coin.originX + 6 - lee.originX - 12;
            if (intField("score") < 450) {
                // Below 450 Lee chases a coin whose states is 0, standing still within 6 pixels;
                // from 450 on he moves away from any coin within 40 pixels, so the stage ends on
                // exactly 450.
                want = coin.states != 0 || Math.abs(dx) <= 6 ? 0 : dx < 0 ? LEFT : RIGHT;
            } else {
                want = Math.abs(dx) > 40 ? 0 : dx < 0 ? RIGHT : LEFT;   // now let them land
            }
            steer(want);
        }
        // Releases any held key once the loop ends.
        steer(0);
        assertEquals(450, finish());
        assertEquals(1, game.resultType);
        backToMap();
    }

    @Test
    public void c_quickEyesScoresTheMatchingArrow() throws Exception {
        enter(1);
        // This key list matches the arrows shown, unlike the reordered list in the next test,
        // which scores 0.
        matchArrows(new int[]{0, 0, UP, 0, LEFT, 0, RIGHT, 0, DOWN});
        int score = finish();
        assertTrue(score >= 1000);
        assertSaved(7, score);
        backToMap();
    }

    @Test
    public void d_quickEyesWrongKeyScoresNothing() {
        enter(1);
        matchArrows(new int[]{0, 0, DOWN, 0, RIGHT, 0, LEFT, 0, UP});
        assertEquals(0, finish());
        backToMap();
    }

    @Test
    public void e_thunderHillDodgedThroughTwentyWaves() throws Exception {
        enter(2);
        while (playing()) {
            int lane = intField("lane");
            // Taps out of the targeted lane whenever actor 0 is not in states 8, moving left from
            // any lane above 0.
            if (lane == intField("target") && actor(0).states != 8) {
                tap(lane > 0 ? LEFT : RIGHT);
            }
        }
        assertEquals(9750, finish());
        assertSaved(1, 9750);
        backToMap();
    }

    @Test
    public void f_thunderHillLastStrikeFellsLee() {
        enter(2);
        while (playing()) {
            int lane = intField("lane");
            int target = intField("target");
            // Steps towards the target lane instead, so strikes land until lives reach 0 and the
            // score stays below the 9750 of a full dodge.
            if (lane != target && actor(0).states != 8) {
                tap(lane < target ? RIGHT : LEFT);
            }
        }
        int states = actor(0).states;
        assertTrue(states == 6 || states == 14);
        assertEquals(0, intField("lives"));
        assertTrue(finish() < 9750);
        backToMap();
    }

    @Test
    public void g_templeYardPunchesEveryPupil() throws Exception {
        enter(3);
        while (playing()) {
            boolean[] up = (boolean[]) stageField("targetUp");
            // Punches left when pupil 1 is up and right when pupil 2 is; each completed target is
            // worth 20.
            if (up[1]) {
                tap(LEFT);
            } else if (up[2]) {
                tap(RIGHT);
            }
        }
        int score = finish();
        assertEquals(20 * TransitionScreen.completedCount, score);
        assertTrue(score >= 900);
        assertSaved(2, score);
        backToMap();
    }

    @Test
    public void h_ballCatchEndsAfterThreeMisses() {
        enter(4);
        while (playing()) {
            Sprite frame = actor(0);
            Sprite ball = actor(1);
            // Centres as in the coin stage; from 200 points a ball within 60 pixels turns dx into
            // 99 or -99 pointing away, so -10 becomes 99 and gives RIGHT, and misses run lives
            // down to 0.
            int dx = ball.originX + 7 - frame.originX - 24;
            if (intField("score") >= 200) {
                dx = Math.abs(dx) > 60 ? 0 : dx < 0 ? 99 : -99;   // now keep away from it
            }
            int want = ball.states == 2 && dx < -6 ? LEFT : ball.states == 2 && dx > 6 ? RIGHT : 0;
            steer(want);
        }
        steer(0);
        assertEquals(0, intField("lives"));
        int score = finish();
        assertTrue(score >= 200);
        backToMap();
    }

    @Test
    public void i_fireGazeScoresTheLargestFlame() throws Exception {
        enter(5);
        while (playing()) {
            int frame = actor(0).frame;
            // Fires only while the flame frame is 7 or 8, then waits before reading the frame
            // again.
            if (frame == 7 || frame == 8) {
                tap(FIRE);
                sleep(200);
            }
        }
        int score = finish();
        assertTrue(score >= 500);
        assertSaved(3, score);
        backToMap();
    }

    @Test
    public void j_duelStrikesTheOpenGuardFifteenTimes() throws Exception {
        enter(6);
        while (playing()) {
            // Strikes only when actors 0 and 2 are both in states 1, so all lives remain and
            // remainingCount ends at 0.
            if (actor(2).states == 1 && actor(0).states == 1) {
                tap(FIRE);
            }
        }
        assertEquals(0, TransitionScreen.remainingCount);
        assertEquals(3, intField("lives"));
        int score = finish();
        assertTrue(score >= 3000);
        assertSaved(0, score);
        backToMap();
    }

    @Test
    public void k_ironFistEndsWhenTheTenSecondsRunOut() {
        enter(7);
        // Timed from entry, so the run must last between 9 and 13 seconds, a window around the
        // ten-second limit.
        long start = System.currentTimeMillis();
        while (playing()) {
            tap(FIRE);
        }
        long took = System.currentTimeMillis() - start;
        assertTrue(took > 9000 && took < 13000);
        assertTrue(finish() > 15000);
        backToMap();
    }
}
