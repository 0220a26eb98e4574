/*
 * Runs a MIDP game's whole screen flow on one Canvas: the loop in run drives a state machine whose
 * states are integer codes (negative values plus 100), and most states own an init, an update, a
 * paint and a key handler, some also a release method. Each frame releases the outgoing screen,
 * feeds buffered key events to the current screen, runs the incoming screen's init, calls the
 * current update and repaints. Handlers and updates switch screens by writing nextState or by
 * returning a code. Fields such as loadCounter, panelSize and the three TextBox objects are shared
 * across screens, so each init resets what its screen reads. Settings, progress and eight
 * high-score tables live in numbered SaveSlot records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The run loop and the platform's key callbacks meet only in the synchronized methods that fill
 * and drain keyBuffer; everything else is read and written from the loop or from paint.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Owning MIDlet, used here only to call destroyApp(true) once the exit screen is confirmed.
     */
    private Main mainApp;

    public static Random random;

    /**
     * Loop guard for run; cleared by stopRunning on the exit path.
     */
    public boolean running;
    /**
     * volatile because hideNotify and showNotify write it from the platform's callbacks while run
     * keeps polling it.
     */
    public volatile boolean paused;
    /**
     * Counts frames from 0 to 2520 and then wraps; updateState resets it on every screen change,
     * so animations that test frameCounter % n start in step when a screen opens.
     */
    public static int frameCounter;
    /**
     * General counter reused by many screens: logo frame count, title blink cycle, the exit
     * screen's confirmation value (20), the scroll offset on the about, help, dialog and story
     * screens, and the unlock-hint blink on the result screen. Each of those screens sets it in
     * its init or in startScroll before reading it.
     */
    public static int loadCounter;

    // Title / splash screen resources
    public Image logoImage;
    public int logoAlpha;
    public Image titleImage;
    /**
     * titleState and titleFlag together let paintTitle flash the screen white once after the title
     * has slid in; loadResources resets both.
     */
    public byte titleState;
    public boolean titleFlag;
    /**
     * Goes from 0 to 2 on the first title update; only phase 2 animates the slide.
     */
    public byte titlePhase;
    /**
     * Horizontal offset of the title image: 240 puts it fully off screen to the right, 0 is its
     * resting place.
     */
    public int titleSlide;
    public Image pressAnyKeyImage;
    public Image softKeyImage;
    public Image softKeyImage2;
    public Image talkImage;
    /**
     * Holds two NPC frames side by side; talkFrame picks the half. initDialog and initStory also
     * treat a null npcImage as the sign that the talk images need loading.
     */
    public Image npcImage;

    // Set once a key is pressed on the title screen
    public byte titleKeyState;

    // Game state machine
    public static int nextState;
    /**
     * Screen whose update, paint and key handler are active; only updateState assigns it after the
     * constructor's -1, right after running the init for nextState.
     */
    public static int currentState;
    public static int keyProfile;
    /**
     * Screen to resume after the pause screen. hideNotify records nextState here unless that is
     * already the pause screen (-16), so hiding again while paused keeps the earlier value.
     */
    public int returnState;

    // Resources
    public static ImageLoader imageLoader;
    /**
     * Gameplay stage for state -5, created in startGame. It is released (releaseStage, then null)
     * when the game is quit, when the result screen opens, or on exit. While sceneLoaded is true
     * it outlives trips to the pause, help and settings screens, which draw its stage behind their
     * panels.
     */
    public static TransitionScreen sceneHost;
    /**
     * Main menu object for state -4, which has its own loadImages, update, render and handleKey.
     * It is rebuilt after a game is quit, and several panel screens draw its background and call
     * advanceScroll while they are open.
     */
    public static MenuScreen menuScreen;
    public static SoundPlayer soundPlayer;
    /**
     * Created in loadResources. Record 1 holds the volume byte, record 2 the progress save, and
     * records 3 to 10 the eight score tables.
     */
    public static SaveSlot saveSlot;

    // Loading progress
    public int loadSteps;
    public int loadStep;
    public int loadProgress;

    // Input buffer
    private int keyCount;
    private int keyIndex;
    private int[][] keyBuffer;

    // Sound state
    public boolean soundOn;
    public byte soundMode;
    /**
     * Music volume; the settings screen keeps it between 0 and 10 in steps of 2. volumeEdit is the
     * working copy there until confirm.
     */
    public byte volume;
    public byte volumeEdit;

    // Scene state
    public static boolean sceneLoaded;

    /**
     * Time taken at the top of each frame; run paces the frame against it.
     */
    private static long frameStart;

    public int selectedOption;

    // UI / menu state
    public TextBox mainText;
    public TextBox sideText;
    public TextBox extraText;
    public int cursorIndex;
    /**
     * Current answer on the sound prompt (-14); true highlights Yes.
     */
    public boolean soundYes;
    /**
     * Selected settings row: 0 is volume, 1 is the music switch.
     */
    public byte settingsRow;
    /**
     * Pending music switch on the settings screen; copied into soundOn only on confirm.
     */
    public boolean musicOn;

    /**
     * Five names per score table, indexed [data level][rank] like levelScores; these defaults are
     * replaced when loadLevelScores finds a saved record.
     */
    public String[][] scoreNames = {
        {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"}
    };

    /**
     * Set from the three letters chosen on the name entry screen; saved in record 2 and written
     * into any new high-score slot.
     */
    public String playerName = "";
    /**
     * One index into GameData.letters for each of the three name letters.
     */
    public int[] nameChars = new int[3];
    /**
     * Letter being edited, 0 to 2.
     */
    public int nameCursor;

    /**
     * Top five scores per data level in descending order, which initResult relies on when
     * inserting a new score. Rows are indexed by levelOrder values, not by selection index.
     */
    public int[][] levelScores = new int[][]{
        {6000, 5000, 3000, 2000, 1500},
        {9000, 6000, 4000, 2500, 2000},
        {1000, 900, 800, 600, 400},
        {600, 550, 500, 400, 300},
        {8000, 7000, 5000, 3000, 2000},
        {40000, 30000, 25000, 20000, 15000},
        {4300, 4000, 3500, 2500, 2000},
        {1500, 1200, 1000, 800, 600}
    };

    /**
     * newScore is the score being ranked; scoreRank is its 0-based place, or -1 when it beat no
     * entry.
     */
    public int newScore;
    public int scoreRank;

    // Font rendering
    public static BitmapFont fontRenderer;
    public static Image fontImage;
    public static Image fontImageLight;
    public static Image fontImageDark;
    public static Image fontImageAlt;
    public static Image fontImageSmall;

    // Story / level progression
    public int blinkState;
    /**
     * Set once a name has been entered; saved first in record 2.
     */
    public boolean hasSave;
    /**
     * Number of playable selection indexes: a level is playable when currentLevel <
     * unlockedLevels. A new name sets it to 1, and leaving the result screen after a qualifying
     * score raises it by one, up to 8.
     */
    public int unlockedLevels;
    public Image word3Image;
    /**
     * 0 draws text with the bitmap font sheets; any other value uses the system font or
     * pre-rendered word strips.
     */
    public int langIndex;

    // Scroll state
    public boolean scrollUp;
    public boolean scrollDown;
    public int scrollThumb;
    public int scrollRange;

    // Banner panel that opens over a screen
    public boolean panelOpen;
    public int panelSize;
    public boolean inputReady;

    // Level select
    public boolean resetPauseMenu;
    public static int currentLevel;    // 当前选中关卡
    /**
     * Selection index shown when the scores screen is browsed from the menu.
     */
    public int scoresLevel;
    /**
     * Slide offset of the map's text and icon: 240 is off screen, 0 in place.
     */
    public int slideX;
    /**
     * Direction flags set when a new map target is chosen: mapUp when the target lies right of the
     * crosshair, mapDown when it lies below.
     */
    public boolean mapDown;
    public boolean mapUp;
    /**
     * Eight level icons, loaded by initMap as icon1 to icon8.
     */
    public Image[] iconImages = new Image[8];
    public Image lockImage;
    public Image dotImage;
    /**
     * How much of the world map is still hidden, in 5-pixel units from each side of its middle; 0
     * shows the whole map.
     */
    public int worldBob;
    public Image worldImage;
    /**
     * Triples per data level: map x, map y (relative to the map's top at screen y 60), and a
     * 1-based icon number. Data level d uses entries 3d, 3d + 1 and 3d + 2; d = 4 gives (40, 30)
     * and icon 5, drawn from iconImages[4].
     */
    public int[] levelPositions = {
        106, 49, 1, 161, 41, 2, 90, 45, 3, 50, 40, 4, 40, 30,
        5, 42, 58, 6, 83, 39, 7, 169, 36, 8
    };
    /**
     * Maps a selection index (currentLevel, scoresLevel, left/right order on the map) to a data
     * level, which indexes positions, texts, score tables and the stage number. Selection 0 is
     * data level 4.
     */
    public static int[] levelOrder = new int[]{4, 7, 1, 2, 6, 3, 0, 5};
    /**
     * Indexed by selection index: the worst 1-based place that unlocks the next level. Selection 0
     * needs a top-three place; selection 7 holds 0, which no place meets, so finishing it unlocks
     * nothing.
     */
    public static int[] levelRequired = new int[]{3, 5, 4, 5, 5, 4, 4, 0};
    /**
     * Crosshair position and the position it is moving toward, in map coordinates.
     */
    public int cursorX;
    public int cursorY;
    public int targetX;
    public int targetY;
    /**
     * Pulsing circle diameter on the map, cycling 0, 8, 12 once per paint.
     */
    public int arcPhase;
    /**
     * 0 while the map opens, 1 while browsing, 2 while it closes.
     */
    public byte mapState;
    /**
     * True once the crosshair's x has reached targetX; the left/right keys and the lock badge wait
     * for it.
     */
    public boolean mapArrived;

    // Result / story screens
    public int resultType;
    public Image resultImage;
    public Image beltImage;
    /**
     * beltX and resultSlide drive the result screen's slide animation, which waits beltDelay
     * frames first; resultSelection is the highlighted choice.
     */
    public int beltX;
    public int beltDelay;
    public int resultSlide;
    public int resultSelection;
    /**
     * True when the scores screen was opened from the result screen.
     */
    public boolean fromResult;
    /**
     * Rank row highlighted on the scores screen after a new high score.
     */
    public int newScoreSlot;
    /**
     * Score read by initResult when a game ends.
     */
    public static int finalScore;

    public Image bannerImage;
    /**
     * talkTimer counts remaining NPC frame flips, talkSlide is the talk box offset (240 off
     * screen, 0 in place), talkFrame the NPC half shown, talkSkip starts the slide out and
     * talkAdvance picks where the talk screen goes next.
     */
    public int talkTimer;
    public int talkSlide;
    public int talkFrame;
    public boolean talkSkip;
    public boolean talkAdvance;
    /**
     * Current answer on the start-over prompt; false highlights No.
     */
    public boolean startOverYes;
    public Image trophyImage;
    /**
     * Animation frame, 0 to 2, for each of the three trophy rows.
     */
    public int[] trophyFrames = new int[3];
    /**
     * Set by hideNotify; initSettings uses it to keep unconfirmed edits when the screen reopens
     * after an interruption.
     */
    public boolean interrupted;
    /**
     * Extra height added to the talk box and its text window; loadResources sets it to 30.
     */
    public int talkOffset;

    public Image wordImage;
    public Image wordImage2;
    public Image wordImage3;
    public Image wordImage4;

    /**
     * Each field set to 1 hides one map dot: lockMask0 index 0, lockMask1 index 3, lockMask2 and
     * lockMask4 index 1, lockMask3 index 4, lockMask5 index 2. All start at 0.
     */
    public int lockMask0 = 0;
    public int lockMask1 = 0;
    public int lockMask2 = 0;
    public int lockMask3 = 0;
    public int lockMask4 = 0;
    public int lockMask5 = 0;

    /**
     * Builds the shared helpers and queues the logo screen: currentState -1 differs from nextState
     * -2, so the first loop frame runs initLogo. It only sets running; frames start when a thread
     * calls run.
     */
    public GameCanvas(Main mainApp, Display display) {

        this.mainApp = mainApp;

        selectedOption = 0;
        currentState = -1;
        nextState = -2;    // logo screen

        keyIndex = 0;
        keyBuffer = new int[5][2];

        imageLoader = new ImageLoader();
        mainText = new TextBox(7, 11);
        sideText = new TextBox(7, 11);
        extraText = new TextBox(7, 11);

        soundPlayer = new SoundPlayer();
        soundPlayer.selectTrack(0);

        sceneLoaded = false;

        // Full-screen mode hands the whole display to paint, which lays everything out in a 240 by
        // 320 area.
        setFullScreenMode(true);

        soundMode = 0;
        interrupted = false;

        startRunning();
    }

    /**
     * Releases the stage only when no game is marked loaded; a loaded game is torn down by the
     * screens that end it. Used on the exit path before destroyApp.
     */
    private static void releaseStageHost() {

        if (!sceneLoaded && sceneHost != null) {
            sceneHost.releaseStage(levelOrder[currentLevel]);
            sceneHost = null;
        }
    }

    private void startRunning() {
        running = true;
        paused = false;
    }

    private void stopRunning() {
        running = false;
    }

    /**
     * Platform callback when the canvas is hidden. It pauses the loop and, except on the logo (-2)
     * and language (-21) screens, stops the music.
     */
    public final void hideNotify() {
        paused = true;

        if (nextState != -2 && nextState != -21) {
            if (soundOn) {
                if (soundPlayer != null) {
                    soundPlayer.stop();
                } else {
                    releaseSound();
                }
                soundMode = 0;
            }
        }

        // Lets initSettings keep its edits when the settings screen reopens after the pause
        // screen.
        interrupted = true;

        // Skipping the pause screen itself keeps returnState on the screen that was showing before
        // the first hide.
        if (nextState != -16) {
            returnState = nextState;
        }
    }

    /**
     * Platform callback when the canvas is shown again: other screens resume through the pause
     * screen (-16), whose confirm key returns to returnState; the logo and language screens simply
     * continue.
     */
    public final void showNotify() {
        if (nextState != -2 && nextState != -21) {
            nextState = -16;
        }

        paused = false;
    }

    /**
     * One frame: enterState releases the old screen if nextState changed since the last
     * updateState; dispatchKeys runs the current screen's handlers; updateState runs the new
     * screen's init and commits it; updateInput runs the current update. A nextState written by a
     * key handler is committed by updateState in that same frame, so enterState's release step
     * never sees that change.
     */
    public final void run() {
        while (running) {
            if (!paused) {
                frameStart = System.currentTimeMillis();

                enterState();
                dispatchKeys();
                updateState();
                updateInput();
                repaint();
                // serviceRepaints blocks until the requested paint has run, so the next frame sees
                // the panelSize, inputReady and animation counters that paint advances. The exit
                // screen (-7) skips this wait.
                if (currentState != -7) {
                    serviceRepaints();
                }

                // Busy-yields until 62 ms have passed since frameStart, then sleeps 10 ms more, so
                // a frame lasts at least about 72 ms (roughly 14 per second); time lost in a slow
                // frame is not made up.
                while (System.currentTimeMillis() - frameStart < 62L) {
                    Thread.yield();
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception _ex) {
                }
            }
        }

    }

    /**
     * Runs the init for a newly requested screen and commits it, or returns early when nothing
     * changed. frameCounter is reset first, so each screen's % animations start from 0. Codes
     * without a case, such as -6, are committed with no init; the pause menu sets up the quit
     * panel before it requests -6.
     */
    private void updateState() {

        // While the game screen is requested, the stage is stepped here every frame, before the
        // change check, so it also runs on frames where the screen stays the same.
        if (nextState == -5 && sceneHost != null) {
            sceneHost.updateStage(levelOrder[currentLevel]);
        }
        if (nextState == currentState) {
            return;
        }
        frameCounter = 0;
        switch (nextState) {
            case -24:
                initStartOver();
                break;
            case -23:
                initStory();
                break;
            case -22:
                initDialog();
                break;
            case -21:
                initLanguage();
                break;
            case -20:
                initResult();
                break;
            case -18:
                initScores();
                break;
            case -17:
                initNameEntry();
                break;
            case -16:
                initPaused();
                break;
            case -15:
                initMap();
                break;
            case -14:
                initSoundChoice();
                break;
            case -13:
                initPauseMenu();
                break;
            case -11:
                initHelp();
                break;
            case -10:
                initSettings();
                break;
            case -9:
                initTitle();
                break;
            case -8:
                initAbout();
                break;
            case -7:
                initExit();
                break;
            case -5:
                startGame();
                break;
            case -4:
                // -4 is the main menu, which is driven entirely through MenuScreen.
                menuScreen.loadImages();
                break;
            case -3:
                initLoading();
                break;
            case -2:
                initLogo();
                break;
            case 100:
                initCredits();
                break;
            default:
                break;
        }
        currentState = nextState;
    }

    /**
     * Advances frameCounter and calls the current screen's update. An update returns -1 to stay or
     * a code to switch; several updates write nextState themselves and return -1.
     */
    private void updateInput() {
        int next = -1;

        // 2520 is divisible by 2, 3 and 20, the moduli used for blinking and talk animation, so
        // their cycles stay regular across the wrap, except that both 2520 and the 0 that follows
        // it match.
        if (frameCounter < 2520) {
            frameCounter += 1;
        } else {
            frameCounter = 0;
        }

        switch (currentState) {
            case -24:
                next = updateStartOver();
                break;
            case -23:
                next = updateStory();
                break;
            case -22:
                next = updateDialog();
                break;
            case -21:
                next = updateLanguage();
                break;
            case -20:
                next = updateResult();
                break;
            case -18:
                next = updateScores();
                break;
            case -17:
                next = updateNameEntry();
                break;
            case -16:
                next = updatePaused();
                break;
            case -15:
                next = updateMap();
                break;
            case -14:
                next = updateSoundChoice();
                break;
            case -13:
                next = updatePauseMenu();
                break;
            case -11:
                next = updateHelp();
                break;
            case -10:
                next = updateSettings();
                break;
            case -9:
                next = updateTitle();
                break;
            case -8:
                next = updateAbout();
                break;
            case -7:
                next = updateExit();
                break;
            case -6:
                next = updateQuitConfirm();
                break;
            case -5:
                next = updateSceneTick();
                break;
            case -4:
                next = menuScreen.update();
                break;
            case -3:
                next = updateLoading();
                break;
            case -2:
                next = updateLogo();
                break;
            case 100:
                next = updateCredits();
                break;
            default:
                break;
        }
        if (next != -1) {
            nextState = next;
        }
    }

    /**
     * Platform paint callback; every screen lays out within 240 by 320. Anchors used throughout
     * are MIDP Graphics flags: 0 and 20 mean TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT and 36
     * BOTTOM|LEFT.
     */
    public final void paint(Graphics graphics) {

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1971015);        // dark background
        // Only outlines the area; each screen's painter fills its own background.
        graphics.drawRect(0, 0, 240, 320);
        // The system small proportional font serves the screens that use drawString when langIndex
        // isn't 0.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        switch (currentState) {
            case -24:
                paintStartOver(graphics);
                return;

            case -23:
                paintStory(graphics);
                return;

            case -22:
                paintDialog(graphics);
                return;

            case -21:
                paintLanguage(graphics);
                return;

            case -20:
                paintResult(graphics);
                return;

            case -18:
                paintScores(graphics);
                return;

            case -17:
                paintNameEntry(graphics);
                return;

            case -16:
                paintPaused(graphics);
                return;

            case -15:
                paintMap(graphics);
                return;

            case -14:
                paintSoundChoice(graphics);
                return;

            case -13:
                paintPauseMenu(graphics);
                return;

            case -11:
                paintHelp(graphics);
                return;

            case -10:
                paintSettings(graphics);
                return;

            case -9:
                paintTitle(graphics);
                return;

            case -8:
                paintAbout(graphics);
                return;

            case -7:
                paintExit(graphics);
                return;

            case -6:
                paintQuitConfirm(graphics);
                return;

            case -5:
                paintScene(graphics);
                return;

            case -4:
                menuScreen.render(graphics);
                return;

            case -3:
                paintLoadBar(graphics);
                return;

            case -2:
                paintLogo(graphics);
                return;

            default:
                break;
        }
    }

    /**
     * Release step for the screen being left, so its images are dropped before the next init loads
     * its own. It does work only when nextState differs from currentState at the top of a frame.
     */
    private void enterState() {
        if (nextState == currentState) {
            return;
        }

        switch (currentState) {
            case -23:
                releaseStory();
                return;
            case -22:
                releaseDialog();
                return;
            case -20:
                releaseResult();
                return;
            case -18:
                releaseScores();
                return;
            case -15:
                releaseMap();
                return;
            case -13:
                releasePauseMenu();
                // Uses break rather than return here; nothing follows the switch, so the effect is
                // the same.
                break;
            case -7:
                return;
            case -6:
                return;
            case -5:
                // leaveScene keeps the stage while a game is still marked loaded.
                leaveScene();
                return;
            case -4:
                menuScreen.releaseImages();
                return;
            case -3:
                return;
            case -2:
                releaseLogo();
                return;
            default:
                break;
        }
    }

    /**
     * Records a press with the code translated by KeyCodeMapper; synchronized with dispatchKeys so
     * a callback can't write the buffer while the loop drains it.
     */
    public final synchronized void keyPressed(int keyCode) {
        // A sixth event within one frame is dropped.
        if (keyIndex < 5) {
            keyBuffer[keyIndex][0] = 1;        // 1 = key down
            keyBuffer[keyIndex++][1] = KeyCodeMapper.mapKeyCode(keyCode);
        }
    }

    /**
     * Same as keyPressed, but tagged as a release.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (keyIndex < 5) {
            keyBuffer[keyIndex][0] = 2;        // 2 = key up
            keyBuffer[keyIndex++][1] = KeyCodeMapper.mapKeyCode(keyCode);
        }
    }

    /**
     * Delivers the buffered events in arrival order to the current screen, then empties the
     * buffer. Most screens react only to presses and skip releases; story, dialog, help and game
     * screens also receive releases, so held scroll or game keys can stop. Screens without a case,
     * such as loading (-3) and credits (100), and the logo screen lose their events.
     */
    private synchronized void dispatchKeys() {
        keyCount = 0;

        switch (currentState) {
            case -24:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        // The read index advances inside the call expression, so each iteration
                        // consumes exactly one event on either branch.
                        onKeyDownStartOver(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -23:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownStory(keyBuffer[keyCount++][1]);
                    } else {
                        onKeyUpStory(keyBuffer[keyCount++][1]);
                    }
                }
                break;

            case -22:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownDialog(keyBuffer[keyCount++][1]);
                    } else {
                        onKeyUpDialog(keyBuffer[keyCount++][1]);
                    }
                }
                break;

            case -21:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownLanguage(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -20:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownResult(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -18:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownScores(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -17:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownNameEntry(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -16:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownPaused(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -15:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownMap(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -14:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownSoundChoice(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -13:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownPauseMenu(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -11:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownHelp(keyBuffer[keyCount++][1]);
                    } else {
                        onKeyUpHelp(keyBuffer[keyCount++][1]);
                    }
                }
                break;

            case -10:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownSettings(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -9:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownTitle(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -8:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownAbout(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -7:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownExit(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -6:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownQuitConfirm(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -5:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        onKeyDownScene(keyBuffer[keyCount++][1]);
                    } else {
                        onKeyUpScene(keyBuffer[keyCount++][1]);
                    }
                }
                break;

            case -4:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        menuScreen.handleKey(keyBuffer[keyCount++][1]);
                    } else {
                        keyCount++;
                    }
                }
                break;

            case -2:
                while (keyCount < keyIndex) {
                    if (keyBuffer[keyCount][0] == 1) {
                        keyCount++;
                    } else {
                        keyCount++;
                    }
                }
                break;

            default:
                break;
        }
        keyIndex = 0;
    }

    private static void initLogo() {
        loadCounter = 0;
    }

    /**
     * Loads the logo on the first frame, then counts frames; once loadCounter passes 20 (after 21
     * frames), or at once if the image failed to load, it sleeps a second and opens loading (-3)
     * with langIndex 0.
     */
    private int updateLogo() {
        if (loadCounter == 0) {
            logoImage = imageLoader.loadImage("Logo3");
        }

        if (logoImage == null || loadCounter > 20) {

            try {
                // Blocks the game loop for a second, so the logo stays on screen that much longer.
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            langIndex = 0;
            return -3;
        }
        loadCounter++;
        return -1;
    }

    private void paintLogo(Graphics graphics) {

        if (logoImage == null) {
            return;
        }

        graphics.setColor(16777215);        // white
        graphics.fillRect(0, 0, 240, 320);

        if (logoAlpha < 8) {
            // `240 - w >> 1` parses as (240 - w) >> 1 because shift binds looser than minus; this
            // centring idiom recurs throughout the file.
            graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 20);
        }
    }

    private void releaseLogo() {

        // Dropping the reference and calling System.gc() asks the VM to reclaim the image before
        // the next screen loads its own.
        logoImage = null;
        System.gc();
    }

    private void initLoading() {

        loadSteps = 8;
        loadStep = 0;
        loadProgress = 0;
    }

    /**
     * All loading happens inside this one call, within a single frame; the sound prompt (-14)
     * follows.
     */
    private int updateLoading() {
        loadResources();
        return -14;
    }

    private void paintLoadBar(Graphics graphics) {

        graphics.setColor(1971015);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);        // white
        graphics.drawRect(12, 162, 216, 12);

        for (int i = 0; i < loadProgress; i++) {
            // Shades each column with a triangle wave of period 64: i = 0 gives 64 + 32 * 4 = 192,
            // i = 32 gives 64, and i = 63 gives 64 + 31 * 4 = 188, so the bar fades dark and back
            // every 64 pixels.
            int brightness = 64 + (Math.abs(32 - (i & 63)) << 2);

            graphics.setColor(brightness, brightness, brightness);
            // Columns start at x 14, inside the outline that spans 12 to 228, so a full bar of 212
            // columns ends at x 225.
            graphics.fillRect(14 + i, 164, 1, 9);
        }
    }

    /**
     * Example: with loadSteps 8, the third call gives 3 * 212 / 8 = 79 columns. loadResources
     * calls it exactly eight times, so the bar ends full at 212.
     */
    private void advanceLoad() {
        loadStep++;
        loadProgress = loadStep * 212 / loadSteps;        // scale to progress bar width
        repaint();
    }

    /**
     * Loads shared images and fonts, opens SaveSlot, restores volume and progress from records 1
     * and 2 (storing defaults when absent), reads the eight score tables and builds the main menu.
     * It must run before any screen that uses saveSlot, fontRenderer, bannerImage or menuScreen.
     */
    private void loadResources() {
        advanceLoad();
        // 加载各项资源
        releaseWord3Image();
        talkOffset = 30;
        logoImage = null;
        // logoImage is reused here to hold the title background, which paintTitle draws full
        // screen.
        logoImage = imageLoader.loadImage("title");
        // The title image variant is chosen by langIndex.
        titleImage = imageLoader.loadImage("kungfu" + langIndex);
        titleState = 0;
        titleFlag = true;
        titlePhase = 0;
        titleSlide = 240;
        advanceLoad();
        advanceLoad();
        saveSlot = new SaveSlot("Game");
        softKeyImage = imageLoader.loadImage("aj");
        softKeyImage2 = imageLoader.loadImage("aj1");
        bannerImage = imageLoader.loadImage("xuantiao");

        for (int i = 0; i < trophyFrames.length; i++) {
            trophyFrames[i] = 0;
        }
        advanceLoad();
        fontRenderer = new BitmapFont();
        // All four sheets are named from languageNames[0] whatever langIndex is; the small sheet
        // is loaded only for langIndex 0, the only case that draws it.
        fontImage = imageLoader.loadImage(GameData.languageNames[0]);
        fontImageLight = imageLoader.loadImage(GameData.languageNames[0] + "L");
        fontImageAlt = imageLoader.loadImage(GameData.languageNames[0] + "1");
        fontImageDark = imageLoader.loadImage(GameData.languageNames[0] + "XL");

        if (langIndex == 0) {
            fontImageSmall = imageLoader.loadImage(GameData.languageNames[0] + "L1");
        }
        // Registers fontImage with the 9, 17 pair that the later drawStringWithImage calls repeat.
        fontRenderer.loadGlyphs(fontImage, 9, 17);
        fontRenderer.setCharMap(0, 26, 36, GameData.symbolChars[0]);

        // With langIndex 1 the title shows this image instead of the bitmap hint text.
        if (langIndex == 1) {
            pressAnyKeyImage = imageLoader.loadImage("anykey");
        }
        advanceLoad();
        // Default selection; overwritten below when a progress record exists.
        currentLevel = 0;
        advanceLoad();
        byte volumeData[];

        // Record 1 holds one byte, the volume. With no record (first run) music starts on at
        // volume 4 and that default is stored; a stored 0 means music off.
        if ((volumeData = saveSlot.readRecord(1)) == null) {
            byte initialVolume[] = new byte[1];
            soundOn = true;
            volume = 4;
            initialVolume[0] = volume;
            soundPlayer.setVolume(volume);
            saveSlot.writeRecord(1, initialVolume);
        } else {
            volume = volumeData[0];
            if (volume > 0) {
                soundOn = true;
                soundPlayer.setVolume(volume);
            } else {
                soundOn = false;
            }
        }
        advanceLoad();
        byte saveData[];

        // Record 2 holds boolean hasSave, UTF name, int unlockedLevels and int currentLevel, in
        // that order; onKeyDownNameEntry and initResult write the same order. A read error leaves
        // the fields read so far set and the rest at their defaults.
        if ((saveData = saveSlot.readRecord(2)) != null) {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(saveData));
            try {
                hasSave = dataIn.readBoolean();
                playerName = dataIn.readUTF();
                unlockedLevels = dataIn.readInt();
                currentLevel = dataIn.readInt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // With no progress record, the current defaults are stored: false, an empty name, 0
            // unlocked levels and selection 0.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(outStream);
            try {
                dataOut.writeBoolean(hasSave);
                dataOut.writeUTF(playerName);
                dataOut.writeInt(unlockedLevels);
                dataOut.writeInt(currentLevel);
                dataOut.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            byte newSaveData[] = outStream.toByteArray();
            saveSlot.writeRecord(2, newSaveData);
        }
        // The bound is levelOrder.length (8), matching the eight rows of levelScores; here the
        // index is a data level.
        for (int lvl = 0; lvl < levelOrder.length; lvl++) {
            loadLevelScores(lvl);
        }
        random = new Random();

        // 初始化界面
        menuScreen = new MenuScreen(this);

        // Writes every table back, creating records 3 to 10 on first run and rewriting loaded ones
        // unchanged.
        for (int lvl = 0; lvl < levelOrder.length; lvl++) {
            saveLevelScores(lvl);
        }
        advanceLoad();
    }

    /**
     * Init for the game screen (-5). Resuming from the pause menu keeps the live stage because
     * sceneLoaded is still true. Otherwise any leftover host is released, music stopped, and a new
     * TransitionScreen is built for data level levelOrder[currentLevel] and stepped once.
     */
    private void startGame() {
        // Result images are dropped here; a replay chosen on the result screen switches by key
        // press, a change enterState's release step doesn't see.
        releaseResult();

        if (sceneLoaded) {
            return;
        } else {
            if (sceneHost != null) {
                sceneHost.releaseStage(levelOrder[currentLevel]);
                sceneHost = null;
                System.gc();
            }

            if (soundOn && soundMode != 0) {
                soundPlayer.stop();
                soundMode = 0;
            }

            sceneHost = new TransitionScreen(this);
            sceneHost.updateStage(levelOrder[currentLevel]);
            sceneLoaded = true;
        }
    }

    /**
     * The stage decides the next screen; -1 keeps the game running.
     */
    private static int updateSceneTick() {
        return sceneHost.getNextState(levelOrder[currentLevel]);
    }

    private static void paintScene(Graphics graphics) {
        sceneHost.paintStage(levelOrder[currentLevel], graphics);
    }

    /**
     * Release step for the game screen: while sceneLoaded is true the stage is kept for the pause,
     * help and settings screens to draw, and it is freed only after the game has been marked
     * unloaded.
     */
    private static void leaveScene() {
        if (sceneLoaded) {
            return;
        } else {
            sceneHost.releaseStage(levelOrder[currentLevel]);
            sceneHost = null;
            return;
        }
    }

    private static void onKeyDownScene(int keyValue) {
        sceneHost.pressKey(levelOrder[currentLevel], keyValue);
    }

    private static void onKeyUpScene(int keyValue) {
        sceneHost.releaseKey(levelOrder[currentLevel], keyValue);
    }

    /**
     * Returns to the pause menu once the back key has closed the panel completely.
     */
    private int updateQuitConfirm() {
        if (!panelOpen && panelSize == 0) {
            nextState = -13;
        }
        return -1;
    }

    /**
     * Draws the paused stage under the question panel, with the question and both soft keys once
     * the panel is fully open.
     */
    private void paintQuitConfirm(Graphics graphics) {

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1971015);        // dark background
        graphics.fillRect(0, 0, 240, 320);
        sceneHost.drawStage(levelOrder[currentLevel], graphics);
        drawPanel(graphics, panelOpen);

        if (inputReady) {
            if (langIndex == 0) {
                fontRenderer.drawStringWithImage(graphics, FrameTable.quitQuestions[langIndex], 120, 140, 17, fontImage, 9, 17);
            } else {
                graphics.drawString(FrameTable.quitQuestions[langIndex], 120, 140, 17);
            }

            MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 2);
        }
    }

    /**
     * Back closes the panel when it is open; confirm ends the game and returns to a rebuilt main
     * menu.
     */
    private void onKeyDownQuitConfirm(int keyValue) {
        switch (keyValue) {
            case 3:

                if (inputReady) {
                    panelOpen = false;
                    inputReady = false;
                }
                break;

            case 10:

                wordImage = imageLoader.loadImage("word4");
                wordImage2 = imageLoader.loadImage("word41");

                // Tears the stage down here because leaving the game screen this way skips
                // leaveScene's release.
                if (sceneLoaded) {
                    if (sceneHost != null) {
                        sceneHost.releaseStage(levelOrder[currentLevel]);
                        sceneHost = null;
                    }
                    sceneLoaded = false;
                }

                menuScreen = null;
                // The menu is rebuilt from scratch and opened with its first entry selected.
                menuScreen = new MenuScreen(this);
                cursorIndex = 0;
                MenuScreen.selectedIndex = 0;
                nextState = -4;
                return;

            default:
                break;
        }
    }

    /**
     * loadCounter 20 means not yet confirmed; the confirm key lowers it to 19, which updateExit
     * treats as the signal to shut down.
     */
    private void initExit() {
        loadCounter = 20;
        mainText.setText(FrameTable.exitQuestions[langIndex]);
        mainText.setSize(240, 320);
    }

    private int updateExit() {
        if (soundOn && soundMode != 0) {
            soundPlayer.stop();
            soundMode = 0;
        }

        // Confirmed: releases the stage, stops the loop and asks the MIDlet to destroy itself.
        if (loadCounter != 20) {
            releaseStageHost();
            stopRunning();
            mainApp.destroyApp(true);
        }

        menuScreen.advanceScroll();
        // Cancel path: once the back key has closed the panel and loadCounter is still 20, the
        // menu (-4) returns.
        if (!panelOpen && panelSize == 0 && loadCounter == 20) {
            nextState = -4;
            return -1;
        }
        return -1;
    }

    private void paintExit(Graphics graphics) {

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1971015);        // dark background
        graphics.fillRect(0, 0, 240, 320);
        menuScreen.drawBackground(graphics);
        drawPanel(graphics, panelOpen);

        if (inputReady) {
            if (langIndex == 0) {
                mainText.drawLinesWithImage(graphics, 0, 0, 0xffffff, 0, fontImage);
            } else {
                mainText.drawLines(graphics, 0, 0, 0xffffff, 0);
            }

            MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 2);
        }
    }

    private void onKeyDownExit(int keyValue) {
        switch (keyValue) {
            case 3:

                if (inputReady) {
                    panelOpen = false;
                    inputReady = false;
                }
                break;

            case 10:
                if (inputReady) {
                    if (loadCounter == 20) {
                        loadCounter--;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Text height sizes the box; loadCounter is the scroll offset and scrollRange 100 the extra
     * distance scrolled before wrapping.
     */
    private void initCredits() {
        mainText.setText(FrameTable.aboutTexts[langIndex]);
        mainText.setSize(220, mainText.getTotalHeight(langIndex));
        loadCounter = 0;
        scrollRange = 100;
    }

    private void initAbout() {
        mainText.setText(FrameTable.aboutTexts[langIndex]);
        mainText.setSize(220, mainText.getTotalHeight(langIndex));
        loadCounter = 0;
        scrollRange = 100;
    }

    private int updateCredits() {
        if (soundOn && soundMode != 1) {
            releaseSound();
            soundPlayer.selectTrack(0);
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            soundMode = 1;
        }
        if (inputReady) {
            // Example: for text 300 px tall the offset runs 0 to 400, moving the text from y 214
            // up to -186 before it wraps back to 214.
            if (loadCounter < mainText.getTotalHeight(langIndex) + scrollRange) {
                loadCounter++;
            } else {
                loadCounter = 0;        // wrap
            }
        }

        // Keeps the menu background moving behind the panel.
        menuScreen.advanceScroll();
        if (!panelOpen && panelSize == 0) {
            nextState = -4;
            return -1;
        }
        return -1;
    }

    /**
     * Same as updateCredits: restarts menu music if needed, scrolls the text while the panel is
     * open and returns to the menu once it has closed.
     */
    private int updateAbout() {
        if (soundOn && soundMode != 1) {
            releaseSound();
            soundPlayer.selectTrack(0);
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            soundMode = 1;
        }
        if (inputReady) {
            if (loadCounter < mainText.getTotalHeight(langIndex) + scrollRange) {
                loadCounter += 1;
            } else {
                loadCounter = 0;
            }
        }
        menuScreen.advanceScroll();
        if (!panelOpen && panelSize == 0) {
            nextState = -4;
            return -1;
        }
        return -1;
    }

    /**
     * Draws the menu background, the banner panel and, once the panel is open, the text scrolled
     * up by loadCounter from y 214.
     */
    private void paintAbout(Graphics graphics) {

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, 240, 320);

        menuScreen.drawBackground(graphics);
        drawPanel(graphics, panelOpen);

        if (inputReady) {
            if (langIndex == 0) {
                mainText.drawVisibleText(graphics, 10, 214 - loadCounter, 100, 210);
            } else {
                mainText.drawScrolledText(graphics, 10, 214 - loadCounter, 0xffffff, 100, 210);
            }
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
        }
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
    }

    /**
     * Confirm starts closing the panel; updateAbout then returns to the menu once panelSize
     * reaches 0.
     */
    private void onKeyDownAbout(int keyValue) {
        switch (keyValue) {

            case 10:

                if (inputReady) {
                    panelOpen = false;
                    inputReady = false;        // start transition
                }
                break;

            default:
                break;
        }
    }

    /**
     * Closes the current player and replaces it with a fresh SoundPlayer; callers then select a
     * track, set the volume and start it. The recurring test soundOn && soundMode != 1 restarts
     * music only when none started here is playing, so moving between screens that all use track 0
     * keeps the same music going.
     */
    public static void releaseSound() {
        if (soundPlayer != null) {
            soundPlayer.close();
        }

        soundPlayer = null;
        soundPlayer = new SoundPlayer();
    }

    private void initTitle() {
        loadCounter = 0;
        titleKeyState = 0;
    }

    public final void releaseImages() {
        logoImage = null;
        pressAnyKeyImage = null;
        System.gc();
    }

    /**
     * Starts menu music, slides the title in, then cycles loadCounter for the hint blink; a key
     * press moves to the main menu.
     */
    private int updateTitle() {
        if (soundOn && soundMode != 1) {
            releaseSound();
            soundPlayer.selectTrack(0);
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            soundMode = 1;
        }

        if (titlePhase == 0) {
            titlePhase = 2;
        } else if (titlePhase == 2) {
            if (titleSlide > 0) {
                // From 240 the offset steps through 208, 176 ... 16, then -16, and the next frame
                // clamps it to 0, so the title settles on the ninth frame.
                titleSlide -= 32;        // slide the title in
            } else {
                titleSlide = 0;

                // Once the title is in place, loadCounter cycles 0 to 10 and paintTitle shows the
                // hint while it is below 5: five frames on, six off.
                if (loadCounter < 10) {
                    loadCounter++;
                } else {
                    loadCounter = 0;
                }
            }
        }

        if (titleKeyState == 1) {
            return -4;
        }
        return -1;
    }

    private void paintTitle(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);        // black background
        graphics.fillRect(0, 0, 240, 320);

        // logoImage holds the title background here; nothing more is drawn until it exists.
        if (logoImage == null) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(logoImage, 0, 0, 0);

        graphics.drawImage(titleImage, 120 + titleSlide, 13, 17);
        if (loadCounter < 5 && titleSlide == 0) {

            if (langIndex == 0) {
                fontRenderer.drawStringWithImage(graphics, FrameTable.hintTexts[langIndex], 120, 280, 17, fontImageLight, 13, 23);
            } else {
                // langIndex 1 shows the pre-rendered hint image instead of bitmap text.
                graphics.drawImage(pressAnyKeyImage, 240 - pressAnyKeyImage.getWidth() >> 1, 280, 0);
            }
        }

        // titleState++ and titleFlag = false make this white frame happen only once per loading.
        if (titleFlag && titleState == 0 && titleSlide <= 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);        // one white flash
            graphics.fillRect(0, 0, 240, 320);
            titleState++;
            titleFlag = false;
        }
    }

    private void onKeyDownTitle(int keyValue) {

        // Keys are ignored while the title is still sliding; the mapped code -1 is ignored as
        // well.
        if (titleSlide == 0 && keyValue != -1) {
            titleKeyState = 1;
        }
    }

    /**
     * Text width depends on the language; the scroll window is 120 px tall.
     */
    private void initHelp() {
        mainText.setText(FrameTable.helpTexts[langIndex]);
        if (langIndex == 0) {
            mainText.setSize(170, mainText.getTotalHeight(langIndex));
        } else {
            mainText.setSize(80, mainText.getTotalHeight(langIndex));
        }
        startScroll(mainText, 120);
    }

    /**
     * Sets up a scroll window of height scrollH over textBox. loadCounter becomes the offset, from
     * 0 up to the text height minus the window, and scrollThumb the thumb length. With more than
     * 10 px of overflow the thumb moves one pixel per 10 px of offset, and with k = overflow / 10
     * its length is chosen so that thumb + k equals the window height, letting the thumb end reach
     * the bar's end at full scroll.
     */
    private void startScroll(TextBox textBox, int scrollH) {

        loadCounter = 0;
        scrollThumb = 0;
        scrollRange = scrollH;
        scrollUp = false;
        scrollDown = false;

        if (textBox.getTotalHeight(langIndex) - scrollRange > 10) {

            // Example: text 320 px tall in a 120 px window: overflow 200, k = 20, step = 120 / 20
            // = 6, thumb = 120 % 20 + 5 * 20 = 100; at the largest offset, 200, the thumb sits 20
            // px down and ends at 120.
            int step = scrollRange / ((textBox.getTotalHeight(langIndex) - scrollRange) / 10);

            scrollThumb = scrollRange % ((textBox.getTotalHeight(langIndex) - scrollRange) / 10) + (step - 1) * ((textBox.getTotalHeight(langIndex) - scrollRange) / 10);
        } else {
            // Overflow of 10 px or less: thumb = window minus overflow, e.g. 125 px of text in 120
            // gives 115. Text no taller than the window gives a thumb at least the window height,
            // which drawScrollBox treats as not scrolling.
            scrollThumb = scrollRange - (textBox.getTotalHeight(langIndex) - scrollRange);
        }
    }

    /**
     * Runs once per frame while a scroll key is held: scrollUp raises the offset by 10 px, capped
     * at text height minus window; scrollDown lowers it by 10, floored at 0.
     */
    private void updateScroll(TextBox textBox) {
        if (scrollUp) {
            loadCounter += 10;
            if (loadCounter > textBox.getTotalHeight(langIndex) - scrollRange) {
                loadCounter = textBox.getTotalHeight(langIndex) - scrollRange;
            }
        }
        if (scrollDown) {
            loadCounter -= 10;
            if (loadCounter < 0) {
                loadCounter = 0;
            }
        }
    }

    /**
     * Draws either a scrolling text window with a thumb bar or, when the text fits, the text
     * centred. textX and textY place the text, boxX, boxY and boxH place the bar (boxH being its
     * width), and clipY and clipH are passed on to the TextBox draw methods.
     */
    private void drawScrollBox(Graphics graphics, TextBox textBox, int textX, int textY, int boxX, int boxY, int boxH, int clipY,
            int clipH) {
        // The bar appears only while the thumb is strictly between 0 and the window height, the
        // range startScroll gives for text that overflows.
        if (scrollThumb > 0 && scrollThumb < scrollRange) {
            if (langIndex == 0) {
                graphics.setClip(0, textY, 240, scrollRange);
                textBox.drawVisibleImages(graphics, textX, textY - loadCounter, fontImage, clipY, clipH);
            } else {
                graphics.setClip(0, textY, 240, scrollRange);
                textBox.drawScrolledText(graphics, textX, textY - loadCounter, 0xffffff, clipY, clipH);
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawRect(boxX, boxY, boxH, scrollRange);
            if (textBox.getTotalHeight(langIndex) - scrollRange > 10) {
                // One thumb pixel per 10 px of offset, matching the sizing in startScroll.
                graphics.fillRect(boxX, boxY + loadCounter / 10, boxH, scrollThumb);
            } else {
                // With 10 px or less of overflow the offset itself is below 10, so the thumb moves
                // one pixel per pixel.
                graphics.fillRect(boxX, boxY + loadCounter % 10, boxH, scrollThumb);
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            if (langIndex == 0) {
                // Centres the text between textY and clipH: help passes textY 100 and clipH 220,
                // so 80 px of text is drawn at 100 + ((125 - 80) >> 1) = 122.
                textBox.drawVisibleImages(graphics, textX, textY + (clipH - textY + 5 - textBox.getTotalHeight(langIndex) >> 1), fontImage, clipY, clipH);
            } else {
                textBox.drawScrolledText(graphics, textX, textY + (clipH - textY + 5 - textBox.getTotalHeight(langIndex) >> 1), 0xffffff, clipY, clipH);
            }
        }
    }

    /**
     * Help can open over the menu or over a paused game; sceneLoaded picks the music handling, the
     * background and the screen returned to.
     */
    private int updateHelp() {

        if (!sceneLoaded) {
            if (soundOn && soundMode != 1) {
                releaseSound();
                soundPlayer.selectTrack(0);
                soundPlayer.setVolume(volume);
                soundPlayer.play(-1);
                soundMode = 1;
            }
        }

        updateScroll(mainText);

        if (!sceneLoaded) {
            menuScreen.advanceScroll();
        }

        if (!panelOpen && panelSize == 0) {

            if (!sceneLoaded) {
                nextState = -4;
            } else {
                nextState = -13;
            }
            return -1;
        }
        return -1;
    }

    private void paintHelp(Graphics graphics) {
        if (!sceneLoaded) {
            menuScreen.drawBackground(graphics);
        } else {
            sceneHost.drawStage(levelOrder[currentLevel], graphics);
        }

        drawPanel(graphics, panelOpen);
        if (inputReady) {
            if (langIndex == 0) {
                drawScrollBox(graphics, mainText, 35, 100, 232, 100, 4, 50, 220);
            } else {
                drawScrollBox(graphics, mainText, 80, 100, 232, 100, 4, 50, 220);
            }
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
        }
    }

    /**
     * Scroll keys act only once the panel is fully open; confirm starts closing it.
     */
    private void onKeyDownHelp(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:

                if (inputReady) {
                    scrollDown = true;
                    return;
                }
                break;
            case 8:
            case 56:

                if (inputReady) {
                    scrollUp = true;
                    return;
                }
                break;

            case 10:
                if (inputReady) {
                    panelOpen = false;
                    inputReady = false;
                }
                break;

            default:
                break;
        }
    }

    /**
     * A release clears its flag whatever inputReady is, so scrolling stops as soon as the key is
     * let go.
     */
    private void onKeyUpHelp(int keyCode) {
        switch (keyCode) {
            case 2:
            case 50:

                scrollDown = false;
                break;

            case 8:
            case 56:

                scrollUp = false;
                return;

            default:
                break;
        }
    }

    /**
     * Copies the live settings into the editable fields unless the screen is reopening after an
     * interruption (hideNotify, then the pause screen, then back here), in which case unconfirmed
     * edits survive. Music is started if the edited switch says on.
     */
    private void initSettings() {
        if (!interrupted) {
            settingsRow = 0;
            musicOn = soundOn;
            volumeEdit = volume;
        }
        if (interrupted) {
            interrupted = false;
        }
        if (musicOn && soundMode != 1) {
            releaseSound();
            soundPlayer.selectTrack(0);
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            soundMode = 1;
        }
    }

    /**
     * Leaves once the panel has closed: to the menu, or to the pause menu during a game.
     */
    private int updateSettings() {
        if (!sceneLoaded) {
            menuScreen.advanceScroll();
        }
        if (!panelOpen && panelSize == 0) {
            if (!sceneLoaded) {
                nextState = -4;
            } else {
                nextState = -13;
            }

            return -1;
        }
        return -1;
    }

    /**
     * The selected row is drawn bright (fontImage or white, with yellow arrows) and the other dim
     * (fontImageAlt or gray, with gray arrows).
     */
    private void paintSettings(Graphics graphics) {

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, 240, 320);

        if (!sceneLoaded) {
            menuScreen.drawBackground(graphics);
        } else {
            sceneHost.drawStage(levelOrder[currentLevel], graphics);
        }

        drawPanel(graphics, panelOpen);
        if (inputReady) {
            if (settingsRow == 0) {
                if (langIndex == 0) {
                    fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][1], 40, 130, 0, fontImage, 9, 17);
                    fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][2], 40, 180, 0, fontImageAlt, 9, 17);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.drawString(FrameTable.menuLabels[langIndex][1], 40, 130, 0);
                    graphics.setColor(7829367);
                    graphics.drawString(FrameTable.menuLabels[langIndex][2], 40, 180, 0);
                }
                MenuDrawer.drawArrow(graphics, 120, 135, 0, 0xffff00);
                MenuDrawer.drawArrow(graphics, 195, 135, 1, 0xffff00);
                MenuDrawer.drawArrow(graphics, 120, 185, 0, 0x949494);
                MenuDrawer.drawArrow(graphics, 195, 185, 1, 0x949494);
                if (langIndex == 0) {
                    if (musicOn) {
                        fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][3], 160, 180, 17, fontImageAlt, 9, 17);
                    } else {
                        fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][4], 160, 180, 17, fontImageAlt, 9, 17);
                    }
                } else {
                    graphics.setColor(7829367);
                    if (musicOn) {
                        graphics.drawString(FrameTable.menuLabels[langIndex][3], 160, 180, 17);
                    } else {
                        graphics.drawString(FrameTable.menuLabels[langIndex][4], 160, 180, 17);
                    }
                }
                // Volume shows as volumeEdit * 10, and x shifts with the digit count to keep the
                // number near the middle between the arrows at 120 and 195: 0 at 156, 20 to 80 at
                // 152, 100 at 148.
                if (volumeEdit > 0 && volumeEdit < 10) {
                    fontRenderer.drawStringWithImage(graphics, String.valueOf(volumeEdit * 10), 152, 130, 0, fontImage, 9, 17);
                } else if (volumeEdit == 0) {
                    fontRenderer.drawStringWithImage(graphics, String.valueOf(volumeEdit * 10), 156, 130, 0, fontImage, 9, 17);
                } else {
                    if (volumeEdit == 10) {
                        fontRenderer.drawStringWithImage(graphics, String.valueOf(volumeEdit * 10), 148, 130, 0, fontImage, 9, 17);
                    }
                }
            } else {
                if (langIndex == 0) {
                    fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][1], 40, 130, 0, fontImageAlt, 9, 17);
                    fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][2], 40, 180, 0, fontImage, 9, 17);
                } else {
                    graphics.setColor(7829367);
                    graphics.drawString(FrameTable.menuLabels[langIndex][1], 40, 130, 0);
                    graphics.setColor(0xffffff);
                    graphics.drawString(FrameTable.menuLabels[langIndex][2], 40, 180, 0);
                }
                MenuDrawer.drawArrow(graphics, 120, 135, 0, 0x949494);
                MenuDrawer.drawArrow(graphics, 195, 135, 1, 0x949494);
                MenuDrawer.drawArrow(graphics, 120, 185, 0, 0xffff00);
                MenuDrawer.drawArrow(graphics, 195, 185, 1, 0xffff00);
                if (langIndex == 0) {
                    if (musicOn) {
                        fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][3], 160, 180, 17, fontImage, 9, 17);
                    } else {
                        fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][4], 160, 180, 17, fontImage, 9, 17);
                    }
                } else {
                    graphics.setColor(0xffffff);
                    if (musicOn) {
                        graphics.drawString(FrameTable.menuLabels[langIndex][3], 160, 180, 17);
                    } else {
                        graphics.drawString(FrameTable.menuLabels[langIndex][4], 160, 180, 17);
                    }
                }
                if (volumeEdit > 0 && volumeEdit < 10) {
                    fontRenderer.drawStringWithImage(graphics, String.valueOf(volumeEdit * 10), 152, 130, 0, fontImageAlt, 9, 17);
                } else if (volumeEdit == 0) {
                    fontRenderer.drawStringWithImage(graphics, String.valueOf(volumeEdit * 10), 156, 130, 0, fontImageAlt, 9, 17);
                } else {
                    if (volumeEdit == 10) {
                        fontRenderer.drawStringWithImage(graphics, String.valueOf(volumeEdit * 10), 148, 130, 0, fontImageAlt, 9, 17);
                    }
                }
            }
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
        }
    }

    /**
     * On the music row both left and right toggle the switch; on the volume row they change
     * volumeEdit by 2 and apply it to the player at once. Nothing is stored until confirm.
     */
    private void onKeyDownSettings(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:

                if (inputReady && settingsRow == 1) {
                    settingsRow = 0;
                    return;
                }
                break;
            case 8:
            case 56:

                if (inputReady && settingsRow == 0) {
                    settingsRow = 1;
                }
                break;
            case 4:
            case 52:
                if (inputReady) {
                    if (settingsRow == 1) {
                        if (!musicOn) {
                            musicOn = true;
                            soundPlayer.play(-1);
                            soundMode = 1;
                            return;
                        }
                        musicOn = false;
                        soundPlayer.stop();
                        soundMode = 0;
                        return;
                    }
                    // From 4 the value goes 2, then 0, then stays, because the check stops at 0.
                    if (volumeEdit > 0) {
                        volumeEdit -= 2;
                        soundPlayer.setVolume(volumeEdit);
                        return;
                    }
                }
                break;
            case 6:
            case 54:
                if (inputReady) {
                    if (settingsRow == 1) {
                        if (musicOn) {
                            musicOn = false;
                            soundPlayer.stop();
                            soundMode = 0;
                            return;
                        }
                        musicOn = true;
                        soundPlayer.play(-1);
                        soundMode = 1;
                        return;
                    }
                    if (volumeEdit < 10) {
                        volumeEdit += 2;
                        soundPlayer.setVolume(volumeEdit);
                        return;
                    }
                }
                break;
            // Confirm copies the edits into volume and soundOn and writes the volume byte to
            // record 1. soundOn itself isn't stored; loadResources derives it from volume > 0.
            case 10:
                if (inputReady) {
                    volume = volumeEdit;
                    soundOn = musicOn;
                    byte volumeData[] = {volume};
                    saveSlot.writeRecord(1, volumeData);
                    panelOpen = false;
                    inputReady = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the word strips for langIndex 1 when absent, and resets the reel only when
     * resetPauseMenu asks for it.
     */
    private void initPauseMenu() {
        if (langIndex == 1 && wordImage == null) {
            wordImage = imageLoader.loadImage("word44");
            wordImage2 = imageLoader.loadImage("word411");
        }
        if (resetPauseMenu) {
            // The reel shows the previous, current and next of four entries; frames 3, 0, 1 put
            // entry 0 in the middle, matching cursorIndex 0.
            menuScreen.reelFrames[0] = 3;
            menuScreen.reelFrames[1] = 0;
            menuScreen.reelFrames[2] = 1;
            cursorIndex = 0;
            resetPauseMenu = false;
        }
    }

    private void releasePauseMenu() {
        wordImage = null;
        wordImage2 = null;
        System.gc();
    }

    /**
     * Keeps the music stopped for as long as the pause menu is shown.
     */
    private int updatePauseMenu() {
        if (soundOn) {
            soundPlayer.stop();
            soundMode = 0;
        }
        return -1;
    }

    /**
     * Draws the paused stage, the centre banner and three reel rows: previous entry above in the
     * small sheet, selected one in the centre band, next below.
     */
    private void paintPauseMenu(Graphics graphics) {

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);        // black
        graphics.fillRect(0, 0, 240, 320);
        sceneHost.drawStage(levelOrder[currentLevel], graphics);
        drawBanner(graphics, 0);

        if (langIndex == 0) {
            fontRenderer.drawStringWithImage(graphics, FrameTable.pauseMenuRows[langIndex][menuScreen.reelFrames[0]], 120, (320 - bannerImage.getHeight() >> 1) - 25 - 1, 17, fontImageSmall, 13, 23);
            fontRenderer.drawStringWithImage(graphics, FrameTable.pauseMenuRows[langIndex][menuScreen.reelFrames[1]], 120, (320 - bannerImage.getHeight() >> 1) - 1, 17, fontImageLight, 13, 23);
            fontRenderer.drawStringWithImage(graphics, FrameTable.pauseMenuRows[langIndex][menuScreen.reelFrames[2]], 120, (320 - bannerImage.getHeight() >> 1) + 27 - 1, 17, fontImageSmall, 13, 23);
        } else {
            // Each word strip holds 10 rows; the clip is one row tall, and shifting the image up
            // by GameData.offsets[frame] row heights selects the row.
            graphics.setClip(240 - wordImage.getWidth() >> 1, (320 - bannerImage.getHeight() >> 1) - 25, wordImage.getWidth(), wordImage.getHeight() / 10);

            graphics.drawImage(wordImage2, 240 - wordImage.getWidth() >> 1, (320 - bannerImage.getHeight() >> 1) - 25 - GameData.offsets[menuScreen.reelFrames[0]] * wordImage.getHeight() / 10, 0);

            graphics.setClip(240 - wordImage.getWidth() >> 1, 320 - bannerImage.getHeight() >> 1, wordImage.getWidth(), wordImage.getHeight() / 10);

            graphics.drawImage(wordImage, 240 - wordImage.getWidth() >> 1, (320 - bannerImage.getHeight() >> 1) - GameData.offsets[menuScreen.reelFrames[1]] * wordImage.getHeight() / 10, 0);

            graphics.setClip(240 - wordImage.getWidth() >> 1, (320 - bannerImage.getHeight() >> 1) + 27, wordImage.getWidth(), wordImage.getHeight() / 10);

            graphics.drawImage(wordImage2, 240 - wordImage.getWidth() >> 1, (320 - bannerImage.getHeight() >> 1) + 27 - GameData.offsets[menuScreen.reelFrames[2]] * wordImage.getHeight() / 10, 0);
        }
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 2);
    }

    /**
     * Up and down rotate cursorIndex and all three reel frames together modulo 4, so once reset
     * the middle frame keeps matching cursorIndex. Example: cursor 0 with frames 3, 0, 1, then up
     * gives cursor 3 and frames 2, 3, 0.
     */
    private void onKeyDownPauseMenu(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:

                if (cursorIndex > 0) {
                    cursorIndex -= 1;
                } else {
                    cursorIndex = 3;
                }

                for (int i = 0; i < 3; i++) {
                    if (menuScreen.reelFrames[i] > 0) {
                        menuScreen.reelFrames[i] -= 1;
                    } else {
                        menuScreen.reelFrames[i] = 3;
                    }
                }
                return;

            case 3:

                // Back resumes the game.
                nextState = -5;
                break;

            case 8:
            case 56:

                if (cursorIndex < 3) {
                    cursorIndex += 1;
                } else {
                    cursorIndex = 0;
                }

                for (int i = 0; i < 3; i++) {
                    if (menuScreen.reelFrames[i] < 3) {
                        menuScreen.reelFrames[i] += 1;
                    } else {
                        menuScreen.reelFrames[i] = 0;
                    }
                }
                return;

            case 10:

                // Rows: 0 resumes, 1 opens help, 2 settings, 3 the quit question; the last three
                // start the banner panel at size 0 with input blocked until it is fully open.
                switch (cursorIndex) {
                    case 0:
                        nextState = -5;
                        return;

                    case 1:
                        panelOpen = true;
                        panelSize = 0;
                        inputReady = false;
                        nextState = -11;
                        return;

                    case 2:
                        panelOpen = true;
                        panelSize = 0;
                        inputReady = false;
                        nextState = -10;
                        return;

                    case 3:
                        panelOpen = true;
                        panelSize = 0;
                        inputReady = false;
                        nextState = -6;
                        break;

                    default:
                        break;
                }
                return;

            default:
                break;
        }
    }

    private void initSoundChoice() {
        soundYes = true;
    }

    private static int updateSoundChoice() {
        return -1;
    }

    private void paintSoundChoice(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1971015);        // dark background
        graphics.fillRect(0, 0, 240, 320);
        if (!soundYes) {
            if (langIndex == 0) {

                fontRenderer.drawStringWithImage(graphics, FrameTable.yesLabels[langIndex], 120, 160, 17, fontImageAlt, 9, 17);
                fontRenderer.drawStringWithImage(graphics, FrameTable.noLabels[langIndex], 120, 190, 17, fontImage, 9, 17);
            } else {
                graphics.setColor(7829367);        // dim gray
                graphics.drawString(FrameTable.yesLabels[langIndex], 120, 160, 17);
                graphics.setColor(0xffffff);        // white
                graphics.drawString(FrameTable.noLabels[langIndex], 120, 190, 17);
            }
        } else {
            if (langIndex == 0) {
                fontRenderer.drawStringWithImage(graphics, FrameTable.yesLabels[langIndex], 120, 160, 17, fontImage, 9, 17);
                fontRenderer.drawStringWithImage(graphics, FrameTable.noLabels[langIndex], 120, 190, 17, fontImageAlt, 9, 17);
            } else {
                graphics.setColor(0xffffff);        // white
                graphics.drawString(FrameTable.yesLabels[langIndex], 120, 160, 17);
                graphics.setColor(7829367);        // dim gray
                graphics.drawString(FrameTable.noLabels[langIndex], 120, 190, 17);
            }
        }
        if (langIndex == 0) {
            fontRenderer.drawStringWithImage(graphics, FrameTable.menuLabels[langIndex][0], 120, 130, 17, fontImage, 9, 17);
        } else {
            graphics.setColor(0xffffff);
            graphics.drawString(FrameTable.menuLabels[langIndex][0], 120, 130, 17);
        }
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
    }

    /**
     * Confirm: with a stored volume above 0 the answer sets soundOn directly; with volume 0, Yes
     * restores volume 4 and turns music on, while No leaves both unchanged. The title (-9)
     * follows.
     */
    private void onKeyDownSoundChoice(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:
                if (!soundYes) {
                    soundYes = true;
                    return;
                }
                break;
            case 8:
            case 56:
                if (soundYes) {
                    soundYes = false;
                    return;
                }
                break;
            case 10:

                if (volume > 0) {
                    soundOn = soundYes;
                } else if (soundYes) {
                    volume = 4;
                    soundOn = soundYes;
                }
                nextState = -9;
                return;
            default:
                break;
        }
    }

    /**
     * Frees the menu images and loads the map images; lockImage serves as the loaded marker, and
     * releaseMap clears it so the next visit reloads. The crosshair starts on the current level.
     */
    private void initMap() {
        menuScreen.releaseImages();
        if (lockImage == null) {
            for (int i = 0; i < iconImages.length; i++) {
                iconImages[i] = imageLoader.loadImage("icon" + (i + 1));
            }
            lockImage = imageLoader.loadImage("lock");
            dotImage = imageLoader.loadImage("liangdian");
            worldImage = imageLoader.loadImage("world");
        }
        if (langIndex == 1 && wordImage4 == null) {
            wordImage3 = imageLoader.loadImage("word6");
            wordImage4 = imageLoader.loadImage("word5");
        }
        mapDown = false;
        mapUp = false;
        arcPhase = 0;
        cursorX = levelPositions[3 * levelOrder[currentLevel]];
        cursorY = levelPositions[3 * levelOrder[currentLevel] + 1];
        targetX = cursorX;
        targetY = cursorY;
        // Starts closed: half the map's height in 5 px units plus 2, e.g. a 150 px map gives (150
        // / 5 >> 1) + 2 = 17, which makes the clip in paintMap empty.
        worldBob = (worldImage.getHeight() / 5 >> 1) + 2;
        slideX = 240;
        mapArrived = false;
        mapState = 0;
        talkAdvance = true;
        if (langIndex == 0) {
            mainText.setText(FrameTable.levelTexts[langIndex][levelOrder[currentLevel]]);
            mainText.setSize(240, 32);
            sideText.setText(FrameTable.levelNotes[langIndex][levelOrder[currentLevel]]);
            sideText.setSize(120, 32);
        }
    }

    private void releaseMap() {
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = null;
        }
        lockImage = null;
        dotImage = null;

        worldImage = null;
        wordImage3 = null;
        wordImage4 = null;
        System.gc();
    }

    /**
     * Three phases driven by mapState: the map opens, the crosshair moves between levels, then the
     * map closes and picks the next screen.
     */
    private int updateMap() {
        if (soundOn && soundMode != 1) {
            releaseSound();
            soundPlayer.selectTrack(0);
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            soundMode = 1;
        }

        if (mapState == 0) {
            if (slideX > 0) {
                slideX -= 32;
            } else {
                slideX = 0;
            }

            // Opening: worldBob falls by 2 per frame, widening the clip by 10 px around the map's
            // middle each frame; once it passes 0, browsing begins.
            if (worldBob > 0) {
                worldBob -= 2;
            } else {
                worldBob = 0;
                mapState = 1;
            }
        } else if (mapState == 1) {
            if (slideX > 0) {
                slideX -= 32;
            } else {
                slideX = 0;
            }
            // Browsing: the crosshair's x steps 10 px per frame toward targetX and stops on it,
            // and mapArrived depends on x alone. Right after opening, cursorX already equals
            // targetX, so the first step overshoots, clamps and arrives at once. Example from x 40
            // to 106: 50, 60 ... 100, then 110 clamps to 106 on the seventh frame.
            if (mapUp) {
                cursorX += 10;
                if (cursorX > targetX) {
                    cursorX = targetX;
                    mapArrived = true;
                }
            } else {
                cursorX -= 10;
                if (cursorX < targetX) {
                    cursorX = targetX;
                    mapArrived = true;
                }
            }
            if (mapDown) {
                cursorY -= 5;
                if (cursorY < targetY) {
                    cursorY = targetY;
                }
            } else {
                cursorY += 5;
                if (cursorY > targetY) {
                    cursorY = targetY;
                }
            }
        } else if (mapState == 2) {
            // Closing: text slides out and the map shrinks back; once closed, talkAdvance (true on
            // entry, kept by back) picks the menu, and false (set by confirm) picks the story
            // screen.
            if (slideX < 240) {
                slideX += 32;
            } else {
                slideX = 240;
            }

            if (worldBob < (worldImage.getHeight() / 5 >> 1) + 2) {
                worldBob += 2;
            } else {
                worldBob = (worldImage.getHeight() / 5 >> 1) + 2;
                if (talkAdvance) {
                    nextState = -4;
                } else {
                    nextState = -23;
                }
            }
        }
        return -1;
    }

    private void paintMap(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1246799);
        graphics.fillRect(0, 0, 240, 320);

        if (worldImage == null) {
            worldImage = imageLoader.loadImage("world");
        }
        // The icon row and side text start 40 px below the map's bottom.
        int iconY = 60 + worldImage.getHeight() + 40;
        int textY = iconY;

        // The clip starts worldBob * 5 px below the map's top and is 10 * worldBob px shorter than
        // the map, so the map opens evenly from its middle.
        graphics.setClip(0, 60 + worldBob * 5, worldImage.getWidth(), worldImage.getHeight() - (worldBob << 1) * 5);
        graphics.drawImage(worldImage, 0, 60, 0);

        if (mapState == 1) {
            for (int i = 0; i < levelPositions.length / 3; i++) {
                // Dots mark unlocked levels in selection order, placed at their data level's
                // coordinates; a lockMask field set to 1 hides one of them.
                if (i < unlockedLevels && (lockMask1 != 1 || i != 3) && (lockMask0 != 1 || i != 0) && (lockMask3 != 1 || i != 4) && (lockMask2 != 1 || i != 1) && (lockMask4 != 1 || i != 1) && (lockMask5 != 1 || i != 2)) {
                    graphics.drawImage(dotImage, levelPositions[3 * levelOrder[i]] - (dotImage.getWidth() >> 1), levelPositions[3 * levelOrder[i] + 1] + 60 - (dotImage.getHeight() >> 1), 0);
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            // Crosshair lines span the map; 60 is the map's top on screen.
            graphics.drawLine(cursorX, 60, cursorX, 60 + worldImage.getHeight());
            graphics.drawLine(0, 60 + cursorY, worldImage.getWidth(), 60 + cursorY);
        }
        if (mapArrived && mapState == 1) {
            graphics.setClip(0, 0, 240, 320);
            // Pulsing circle around the crosshair, diameter 0, 8, 12, repeating each paint.
            if (arcPhase == 0) {
                arcPhase = 8;
            } else if (arcPhase == 8) {
                arcPhase = 12;
            } else if (arcPhase == 12) {
                arcPhase = 0;
            }
            graphics.drawArc(cursorX - (arcPhase >> 1), 60 + cursorY - (arcPhase >> 1), arcPhase, arcPhase, 0, 360);
            // A lock badge marks a level that isn't unlocked yet.
            if (currentLevel >= unlockedLevels) {
                graphics.drawImage(lockImage, cursorX + 4, 60 + cursorY + 4, 0);
            }
        }
        if (langIndex == 0) {
            mainText.drawLinesWithImage(graphics, 0, 20 - slideX, 0, 0, fontImage);
        } else {
            if (wordImage3 == null) {
                wordImage3 = imageLoader.loadImage("word6");
            }
            // The word strip has eight rows, one per data level; the clip shows one row and the
            // image is shifted up by levelOrder[currentLevel] rows.
            graphics.setClip(240 - wordImage3.getWidth() >> 1, 28 - slideX, wordImage3.getWidth(), wordImage3.getHeight() / 8);
            graphics.drawImage(wordImage3, 240 - wordImage3.getWidth() >> 1, 28 - slideX - levelOrder[currentLevel] * wordImage3.getHeight() / 8, 0);
        }
        // Icons hold two halves: the left half shows for an unlocked level and the right half,
        // drawn shifted left by half the width, for a locked one. The icon index is the level's
        // 1-based icon number minus 1.
        graphics.setClip(20 - slideX, iconY, iconImages[levelPositions[3 * levelOrder[currentLevel] + 2] - 1].getWidth() >> 1, iconImages[levelPositions[3 * levelOrder[currentLevel] + 2] - 1].getHeight());
        if (currentLevel < unlockedLevels) {
            graphics.drawImage(iconImages[levelPositions[3 * levelOrder[currentLevel] + 2] - 1], 20 - slideX, iconY, 0);
        } else {
            graphics.drawImage(iconImages[levelPositions[3 * levelOrder[currentLevel] + 2] - 1], 20 - slideX - (iconImages[levelPositions[3 * levelOrder[currentLevel] + 2] - 1].getWidth() >> 1), iconY, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (langIndex == 0) {
            sideText.drawLinesWithImage(graphics, 115 + slideX, textY, 0, 0, fontImage);
        } else {
            if (wordImage4 == null) {
                wordImage4 = imageLoader.loadImage("word5");
            }
            graphics.setClip(125 + slideX, textY + 20, wordImage4.getWidth(), wordImage4.getHeight() / 8);
            graphics.drawImage(wordImage4, 125 + slideX, textY + 20 - levelOrder[currentLevel] * wordImage4.getHeight() / 8, 0);
        }
        if (mapState == 1) {
            if (currentLevel > 0) {
                MenuDrawer.drawArrow(graphics, 10, 35, 0, 12840432);
            }
            if (currentLevel < levelOrder.length - 1) {
                MenuDrawer.drawArrow(graphics, 225, 35, 1, 12840432);
            }
        }
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 2);
    }

    /**
     * Left and right change level only after the crosshair has arrived, and reset slideX so the
     * description slides in again. Back closes the map toward the menu; confirm closes it toward
     * the story screen, only for an unlocked level.
     */
    private void onKeyDownMap(int keyValue) {
        switch (keyValue) {
            case 3:

                mapState = 2;
                wordImage = imageLoader.loadImage("word4");
                wordImage2 = imageLoader.loadImage("word41");
                break;
            case 4:
            case 52:

                if (mapArrived && mapState == 1 && currentLevel > 0) {
                    currentLevel--;
                    mainText.setText(FrameTable.levelTexts[langIndex][levelOrder[currentLevel]]);
                    sideText.setText(FrameTable.levelNotes[langIndex][levelOrder[currentLevel]]);
                    targetX = levelPositions[3 * levelOrder[currentLevel]];
                    targetY = levelPositions[3 * levelOrder[currentLevel] + 1];
                    // The direction flags are chosen before moving, from where the target lies
                    // relative to the crosshair.
                    if (cursorX < targetX) {
                        mapUp = true;
                    } else {
                        mapUp = false;
                    }
                    if (cursorY < targetY) {
                        mapDown = true;
                    } else {
                        mapDown = false;
                    }
                    mapArrived = false;
                    slideX = 240;
                    return;
                }
                break;
            case 6:
            case 54:

                if (mapArrived && mapState == 1 && currentLevel < levelOrder.length - 1) {
                    currentLevel++;
                    mainText.setText(FrameTable.levelTexts[langIndex][levelOrder[currentLevel]]);
                    sideText.setText(FrameTable.levelNotes[langIndex][levelOrder[currentLevel]]);
                    targetX = levelPositions[3 * levelOrder[currentLevel]];
                    targetY = levelPositions[3 * levelOrder[currentLevel] + 1];
                    if (cursorX < targetX) {
                        mapUp = true;
                    } else {
                        mapUp = false;
                    }
                    if (cursorY < targetY) {
                        mapDown = true;
                    } else {
                        mapDown = false;
                    }
                    mapArrived = false;
                    slideX = 240;
                    return;
                }
                break;
            case 10:

                if (currentLevel < unlockedLevels) {
                    mapState = 2;
                    talkAdvance = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void initPaused() {
        mainText.setText(FrameTable.pausedTexts[langIndex]);
        mainText.setSize(200, 320);
    }

    private static int updatePaused() {
        return -1;
    }

    private void paintPaused(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, 240, 320);
        if (langIndex == 0) {
            mainText.drawLinesWithImage(graphics, 20, 0, 0xffffff, 0, fontImage);
            return;
        }
        mainText.drawLines(graphics, 20, 0, 0xffffff, 0);
    }

    /**
     * Confirm returns to the screen recorded by hideNotify, whose init runs again, e.g.
     * initSettings with interrupted set.
     */
    private void onKeyDownPaused(int keyValue) {
        switch (keyValue) {
            case 10:

                nextState = returnState;
                break;

            default:
                break;
        }
    }

    /**
     * Clears playerName and all three letter indexes, so confirming builds the name from exactly
     * three GameData.letters entries.
     */
    private void initNameEntry() {
        menuScreen.releaseImages();
        blinkState = 0;
        nameCursor = 0;
        playerName = "";
        for (int i = 0; i < 3; i++) {
            nameChars[i] = 0;
        }
        mainText.setText(FrameTable.nameTitles[langIndex]);
        if (langIndex == 0) {
            mainText.setSize(220, 30);
        } else {
            mainText.setSize(160, 30);
        }
    }

    private int updateNameEntry() {
        if (soundOn && soundMode != 1) {
            releaseSound();
            soundPlayer.selectTrack(0);
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            soundMode = 1;
        }
        // blinkState flips on even frames, bobbing the arrows 2 px.
        if (frameCounter % 2 == 0) {
            if (blinkState == 0) {
                blinkState = 2;
            } else {
                blinkState = 0;
            }
        }
        return -1;
    }

    private void paintNameEntry(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1246799);
        graphics.fillRect(0, 0, 240, 320);
        if (langIndex == 0) {
            mainText.drawLinesWithImage(graphics, 10, 110, 0xffffff, 0, fontImage);
        } else {
            mainText.drawLines(graphics, 40, 110, 0xffffff, 0);
        }
        if (nameCursor <= 2) {
            graphics.setColor(11842740);
        }
        for (int i = 0; i < 3; i++) {
            fontRenderer.drawStringWithImage(graphics, GameData.letters[nameChars[i]], 105 + 12 * i, 177, 20, fontImage, 9, 17);
        }
        // Arrows above and below the selected letter; letters are 12 px apart starting at x 105.
        MenuDrawer.drawVerticalArrow(graphics, 107 + 12 * nameCursor, 167 - blinkState + 3, 0, 0xffffff);
        MenuDrawer.drawVerticalArrow(graphics, 107 + 12 * nameCursor, 187 + blinkState + 6, 1, 0xffffff);
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
    }

    /**
     * Confirm starts a new save: name, one unlocked level, selection 0 and hasSave true, written
     * to record 2 in the order loadResources reads, then the welcome dialog (-22).
     */
    private void onKeyDownNameEntry(int keyValue) {
        switch (keyValue) {
            case 10:

                for (int i = 0; i < 3; i++) {
                    playerName += GameData.letters[nameChars[i]];
                }
                unlockedLevels = 1;
                currentLevel = 0;
                hasSave = true;
                menuScreen.reelFrames[0] = 6;
                menuScreen.reelFrames[1] = 0;
                menuScreen.reelFrames[2] = 1;
                MenuScreen.selectedIndex = 0;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(outputStream);
                try {
                    dataOut.writeBoolean(hasSave);
                    dataOut.writeUTF(playerName);
                    dataOut.writeInt(unlockedLevels);
                    dataOut.writeInt(currentLevel);
                    dataOut.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                byte[] saveData = outputStream.toByteArray();
                saveSlot.writeRecord(2, saveData);
                nextState = -22;
                return;

            case 2:
            case 50:
                // Letters wrap: below 0 goes to the last GameData.letters entry, past the last
                // back to 0.
                if (nameCursor <= 2) {
                    if (nameChars[nameCursor] > 0) {
                        nameChars[nameCursor]--;
                        return;
                    }
                    nameChars[nameCursor] = GameData.letters.length - 1;
                    return;
                }
                break;

            case 8:
            case 56:
                if (nameCursor <= 2) {
                    if (nameChars[nameCursor] < GameData.letters.length - 1) {
                        nameChars[nameCursor]++;
                        return;
                    }
                    nameChars[nameCursor] = 0;
                    return;
                }
                break;

            // Back (3) also moves left, wrapping from 0 to 2; it doesn't leave the screen.
            case 3:
            case 4:
            case 52:
                if (nameCursor > 0) {
                    nameCursor--;
                    return;
                }
                nameCursor = 2;
                return;

            case 6:
            case 54:
                if (nameCursor < 2) {
                    nameCursor++;
                    return;
                }
                nameCursor = 0;
                return;

            default:
                break;
        }
    }

    /**
     * From the menu, browsing starts at selection 0; from the result screen the level just played
     * is shown. Heading text is set only for langIndex 0; other languages draw the word strip.
     */
    private void initScores() {
        scoresLevel = 0;
        if (langIndex == 0) {
            if (!fromResult) {
                mainText.setText(FrameTable.levelTexts[langIndex][levelOrder[scoresLevel]]);
            } else {
                mainText.setText(FrameTable.levelTexts[langIndex][levelOrder[currentLevel]]);
            }
            mainText.setSize(240, 32);
        }
        trophyImage = imageLoader.loadImage("jiangbei");
        wordImage3 = imageLoader.loadImage("word6");
    }

    private void releaseScores() {
        trophyImage = null;
        wordImage3 = null;
        System.gc();
    }

    /**
     * Opened from the menu, it plays menu music and closes with the panel; opened from the result
     * screen it has no panel and leaves only through the confirm key, back to the result screen.
     */
    private int updateScores() {
        if (!fromResult) {
            menuScreen.advanceScroll();
            if (soundOn && soundMode != 1) {
                releaseSound();
                soundPlayer.selectTrack(0);
                soundPlayer.setVolume(volume);
                soundPlayer.play(-1);
                soundMode = 1;
            }
        }
        if (!panelOpen && panelSize == 0) {
            if (!fromResult) {
                nextState = -4;
                return -1;
            }
        }
        return -1;
    }

    private void paintScores(Graphics graphics) {
        if (!fromResult) {
            menuScreen.drawBackground(graphics);
            drawPanel(graphics, panelOpen);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(1246799);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (fromResult || inputReady) {
            // Top of the seven-band panel (centre band plus three above) less 5 px; rank rows sit
            // 20 px apart, starting 40 px below it.
            int halfHeight = (320 - bannerImage.getHeight() >> 1) - 3 * bannerImage.getHeight() - 5;

            if (langIndex == 0) {
                mainText.drawLinesWithImage(graphics, 0, halfHeight + 10, 0, 0, fontImage);
            } else {
                graphics.setClip(240 - wordImage3.getWidth() >> 1, halfHeight + 10, wordImage3.getWidth(), wordImage3.getHeight() / 8);
                if (!fromResult) {
                    graphics.drawImage(wordImage3, 240 - wordImage3.getWidth() >> 1, halfHeight + 10 - levelOrder[scoresLevel] * wordImage3.getHeight() / 8, 0);
                } else {
                    graphics.drawImage(wordImage3, 240 - wordImage3.getWidth() >> 1, halfHeight + 10 - levelOrder[currentLevel] * wordImage3.getHeight() / 8, 0);
                }
            }
            // After a new score, its row is drawn in fontImage and the rest in fontImageAlt.
            if (fromResult) {
                for (int i = 0; i < levelScores[levelOrder[currentLevel]].length; i++) {
                    if (newScoreSlot == i) {
                        // Ranks 1 to 3 get trophies instead of numbers.
                        if (i > 2) {
                            fontRenderer.drawStringWithImage(graphics, String.valueOf(i + 1), 35, halfHeight + 40 + 20 * i, 0, fontImage, 9, 17);
                        }
                        fontRenderer.drawStringWithImage(graphics, scoreNames[levelOrder[currentLevel]][i], 50, halfHeight + 40 + 20 * i, 0, fontImage, 9, 17);
                        fontRenderer.drawStringWithImage(graphics, String.valueOf(levelScores[levelOrder[currentLevel]][i]), 205, halfHeight + 40 + 20 * i, 24, fontImage, 9, 17);
                    } else {
                        if (i > 2) {
                            fontRenderer.drawStringWithImage(graphics, String.valueOf(i + 1), 35, halfHeight + 40 + 20 * i, 0, fontImageAlt, 9, 17);
                        }
                        fontRenderer.drawStringWithImage(graphics, scoreNames[levelOrder[currentLevel]][i], 50, halfHeight + 40 + 20 * i, 0, fontImageAlt, 9, 17);
                        fontRenderer.drawStringWithImage(graphics, String.valueOf(levelScores[levelOrder[currentLevel]][i]), 205, halfHeight + 40 + 20 * i, 24, fontImageAlt, 9, 17);
                    }
                }
            } else {
                for (int i = 0; i < levelScores[levelOrder[scoresLevel]].length; i++) {
                    if (i > 2) {
                        fontRenderer.drawStringWithImage(graphics, String.valueOf(i + 1), 35, halfHeight + 40 + 20 * i, 0, fontImage, 9, 17);
                    }

                    fontRenderer.drawStringWithImage(graphics, scoreNames[levelOrder[scoresLevel]][i], 50, halfHeight + 40 + 20 * i, 0, fontImage, 9, 17);

                    fontRenderer.drawStringWithImage(graphics, String.valueOf(levelScores[levelOrder[scoresLevel]][i]), 205, halfHeight + 40 + 20 * i, 24, fontImage, 9, 17);
                }
                MenuDrawer.drawArrow(graphics, 10, 160, 0, 0xffffff);
                MenuDrawer.drawArrow(graphics, 225, 160, 1, 0xffffff);
            }
            for (int i = 0; i < 3; i++) {
                drawTrophy(graphics, i, 30, halfHeight + 37 + 20 * i);
            }
        }
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
    }

    /**
     * Left and right wrap scoresLevel through all eight levels, only while the panel is open and
     * not from the result screen.
     */
    private void onKeyDownScores(int keyValue) {
        switch (keyValue) {
            case 4:
            case 52:
                if (inputReady && !fromResult) {
                    if (scoresLevel > 0) {
                        scoresLevel--;
                    } else {
                        scoresLevel = levelOrder.length - 1;
                    }

                    mainText.setText(FrameTable.levelTexts[langIndex][levelOrder[scoresLevel]]);
                    return;
                }
                break;

            case 6:
            case 54:
                if (inputReady && !fromResult) {
                    if (scoresLevel < levelOrder.length - 1) {
                        scoresLevel++;
                    } else {
                        scoresLevel = 0;
                    }
                    mainText.setText(FrameTable.levelTexts[langIndex][levelOrder[scoresLevel]]);
                    return;
                }
                break;

            case 10:

                if (!fromResult) {
                    if (inputReady) {
                        panelOpen = false;
                        inputReady = false;
                        return;
                    }
                    break;
                }
                nextState = -20;
                break;

            default:
                break;
        }
    }

    /**
     * levelIndex is a data level; stores five (int score, UTF name) pairs in record 3 +
     * levelIndex, the layout loadLevelScores reads.
     */
    private void saveLevelScores(int levelIndex) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outputStream);
        try {
            for (int i = 0; i < levelScores[levelIndex].length; i++) {
                dataOut.writeInt(levelScores[levelIndex][i]);
                dataOut.writeUTF(scoreNames[levelIndex][i]);
            }
            dataOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        byte[] newSaveData = outputStream.toByteArray();
        saveSlot.writeRecord(3 + levelIndex, newSaveData);
    }

    /**
     * With no record the defaults stay; a read error part way leaves earlier ranks loaded and
     * later ones at their previous values.
     */
    private void loadLevelScores(int levelIndex) {
        byte[] saveData;

        if ((saveData = saveSlot.readRecord(3 + levelIndex)) != null) {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(saveData));
            try {
                for (int i = 0; i < levelScores[levelIndex].length; i++) {
                    levelScores[levelIndex][i] = dataIn.readInt();
                    scoreNames[levelIndex][i] = dataIn.readUTF();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fills a totalW by totalH box from a 3 by 3 sheet of square tiles whose side is the image
     * width / 3. The first column and row draw from the sheet's first column and row, the last
     * ones from its third, and any in between from its middle, each through a one-tile clip.
     */
    private static void drawTiled(Graphics graphics, Image tileImage, int startX, int startY, int totalW, int totalH) {

        graphics.setClip(0, 0, 240, 320);
        int tileW = tileImage.getWidth() / 3;
        int cols = totalW / tileW;
        int padX;

        // padX is how far the rounded-up column count overshoots totalW. Example: totalW 232 with
        // 20 px tiles gives 11 full columns and 12 px over, so cols becomes 12 and padX 8.
        if ((padX = tileW - totalW % tileW) == tileW) {
            padX = 0;
        } else {
            cols++;
        }

        int rows = totalH / tileW;
        int padY;
        if ((padY = tileW - totalH % tileW) == tileW) {
            padY = 0;
        } else {
            rows++;
        }
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (col == 0) {
                    if (row == 0) {
                        graphics.setClip(startX, startY, tileW, tileW);
                        graphics.drawImage(tileImage, startX, startY, 0);
                    } else if (row == rows - 1) {
                        graphics.setClip(startX, startY + row * tileW, tileW, tileW);
                        // Last row: the image is shifted up by padY plus two tiles, so only the
                        // outer tile-minus-padY pixels of the sheet's third row show, ending
                        // exactly at startY + totalH.
                        graphics.drawImage(tileImage, startX, startY + row * tileW - padY - (tileW << 1), 0);
                    } else {
                        graphics.setClip(startX, startY + row * tileW, tileW, tileW);
                        graphics.drawImage(tileImage, startX, startY + row * tileW - tileW, 0);
                    }
                } else if (col < cols - 1) {
                    if (row == 0) {
                        graphics.setClip(startX + col * tileW, startY, tileW, tileW);
                        graphics.drawImage(tileImage, startX + col * tileW - tileW, startY, 0);
                    } else if (row == rows - 1) {
                        graphics.setClip(startX + col * tileW, startY + row * tileW, tileW, tileW);
                        graphics.drawImage(tileImage, startX + col * tileW - tileW, startY + row * tileW - padY - (tileW << 1), 0);
                    } else {
                        graphics.setClip(startX + col * tileW, startY + row * tileW, tileW, tileW);
                        graphics.drawImage(tileImage, startX + col * tileW - tileW, startY + row * tileW - tileW, 0);
                    }
                } else if (col == cols - 1) {
                    if (row == 0) {
                        graphics.setClip(startX + col * tileW, startY, tileW, tileW);
                        // Last column: shifting left by padX plus two tiles shows the outer tileW
                        // - padX pixels of the sheet's third column, so the box's right edge lands
                        // exactly at startX + totalW.
                        graphics.drawImage(tileImage, startX + col * tileW - padX - (tileW << 1), startY, 0);
                    } else if (row == rows - 1) {
                        graphics.setClip(startX + col * tileW, startY + row * tileW, tileW, tileW);
                        graphics.drawImage(tileImage, startX + col * tileW - padX - (tileW << 1), startY + row * tileW - padY - (tileW << 1), 0);
                    } else {
                        graphics.setClip(startX + col * tileW, startY + row * tileW, tileW, tileW);
                        graphics.drawImage(tileImage, startX + col * tileW - padX - (tileW << 1), startY + row * tileW - tileW, 0);
                    }
                }
            }
        }
    }

    /**
     * Works only when a game has just ended (sceneLoaded). Returning from the scores screen finds
     * sceneLoaded false, so the score isn't inserted twice and the current result stays.
     */
    private void initResult() {

        if (sceneLoaded) {
            if (soundOn) {
                soundPlayer.stop();
                soundMode = 2;
            }

            if (sceneHost != null) {
                sceneHost.releaseStage(levelOrder[currentLevel]);
                sceneHost = null;
            }
            sceneLoaded = false;

            newScore = finalScore;
            scoreRank = -1;
            // Inserts the score above the first entry it beats strictly: 4000 into 6000, 5000,
            // 3000, 2000, 1500 stops at i = 2, shifts 3000 and 2000 down, drops 1500 and gives
            // rank 2 (third place). A score equal to an entry doesn't beat it, so 1500 against
            // that table gives -1.
            for (int i = 0; i < levelScores[levelOrder[currentLevel]].length; i++) {
                if (newScore > levelScores[levelOrder[currentLevel]][i]) {
                    for (int j = levelScores[levelOrder[currentLevel]].length - 1; j > i; j--) {
                        levelScores[levelOrder[currentLevel]][j] = levelScores[levelOrder[currentLevel]][j - 1];
                        scoreNames[levelOrder[currentLevel]][j] = scoreNames[levelOrder[currentLevel]][j - 1];
                    }
                    levelScores[levelOrder[currentLevel]][i] = newScore;
                    scoreRank = i;
                    break;
                }
            }
            loadCounter = 0;
            resultSelection = 0;
            // Without a place no slide runs: the result image is in place and the belt hidden.
            if (scoreRank == -1) {
                resultType = 1;
                resultImage = imageLoader.loadImage("lose");
                resultSlide = 0;
                beltX = -120;
            } else {
                resultType = 0;
                newScoreSlot = scoreRank;
                resultImage = imageLoader.loadImage("win");
                // The player's name goes into the new slot before the table is saved.
                scoreNames[levelOrder[currentLevel]][scoreRank] = playerName;
                saveLevelScores(levelOrder[currentLevel]);
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(outStream);
                try {
                    dataOut.writeBoolean(hasSave);
                    dataOut.writeUTF(playerName);
                    // the place this score unlocks is opened as the result screen is left
                    dataOut.writeInt(scoreRank + 1 <= levelRequired[currentLevel] && currentLevel == unlockedLevels - 1 && unlockedLevels < 8 ? unlockedLevels + 1 : unlockedLevels);
                    dataOut.writeInt(currentLevel);
                    dataOut.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                byte[] newSaveData = outStream.toByteArray();
                saveSlot.writeRecord(2, newSaveData);
                // Top three: the belt image for that place is centred, the result image waits off
                // screen at 240, and both slide after 50 frames.
                if (newScoreSlot < 3) {
                    beltImage = imageLoader.loadImage("yaodai" + newScoreSlot);
                    beltX = 240 - beltImage.getWidth() >> 1;
                    resultSlide = 240;
                    beltDelay = 50;
                } else {
                    resultSlide = 0;
                    beltX = -120;
                }
            }
            if (resultType == 0) {
                // The win label gets the 1-based place appended, so rank 2 shows as 3.
                sideText.setText(FrameTable.resultLabels[langIndex][resultType] + (scoreRank + 1));
            } else {
                sideText.setText(FrameTable.resultLabels[langIndex][resultType]);
            }
            if (langIndex == 0) {
                sideText.setSize(230, 30);
            } else {
                sideText.setSize(200, 30);
            }
            // Prepares the unlock hint under the same test that grants the unlock, apart from the
            // cap at 8.
            if (scoreRank + 1 <= levelRequired[currentLevel] && currentLevel == unlockedLevels - 1 && scoreRank != -1) {
                extraText.setText(FrameTable.resultHints[langIndex][2]);
                if (langIndex == 0) {
                    extraText.setSize(230, 30);
                } else {
                    extraText.setSize(200, 30);
                }
            }
            if (langIndex == 1 && wordImage == null) {
                wordImage = imageLoader.loadImage("word4");
                wordImage2 = imageLoader.loadImage("word41");
                return;
            }
        }
    }

    /**
     * soundMode was set to 2 when the game ended, so the jingle starts on the first frame: track 2
     * with no place, track 1 with one, started with play(1) where other screens pass -1; soundMode
     * 1 then keeps it from restarting.
     */
    private int updateResult() {
        if (soundOn && soundMode != 1) {
            releaseSound();
            if (scoreRank == -1) {
                soundPlayer.selectTrack(2);
            } else {
                soundPlayer.selectTrack(1);
            }
            soundPlayer.setVolume(volume);
            soundPlayer.play(1);
            soundMode = 1;
        }
        // After beltDelay frames the result image slides in from the right and the belt slides off
        // to the left, 32 px per frame each, stopping at 0 and -120.
        if (beltDelay > 0) {
            beltDelay--;
        } else {
            resultSlide -= 32;
            if (resultSlide < 0) {
                resultSlide = 0;
            }
            beltX -= 32;
            if (beltX < -120) {
                beltX = -120;
            }
        }
        return -1;
    }

    private void releaseResult() {
        resultImage = null;
        beltImage = null;
        wordImage = null;
        wordImage2 = null;
        System.gc();
    }

    private void paintResult(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1246799);
        graphics.fillRect(0, 0, 240, 320);
        if (resultSlide < 240) {
            graphics.drawImage(resultImage, 120 + resultSlide, 115, 17);
        }
        if (beltX > -120) {
            graphics.setClip(beltX, 115, beltImage.getWidth(), beltImage.getHeight());
            graphics.drawImage(beltImage, beltX, 115, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (langIndex == 0) {
            sideText.drawLinesWithImage(graphics, 5, 40, 0xffffff, 0, fontImage);
        } else {
            sideText.drawLines(graphics, 20, 40, 0xffffff, 0);
        }
        // Blinks the unlock hint when leaving this result will unlock the next level: loadCounter
        // cycles 0 to 10 and the text shows above 5.
        if (scoreRank + 1 <= levelRequired[currentLevel] && currentLevel == unlockedLevels - 1 && scoreRank != -1 && unlockedLevels < 8) {
            if (loadCounter < 10) {
                loadCounter++;
            } else {
                loadCounter = 0;
            }
            if (loadCounter > 5) {
                if (langIndex == 0) {
                    extraText.drawLinesWithImage(graphics, 5, 60, 0xffffff, 0, fontImage);
                } else {
                    extraText.drawLines(graphics, 20, 60, 0xffffff, 0);
                }
            }
        }
        if (langIndex == 0) {
            // Only rows from resultType on are listed, so a result without a place offers two
            // choices; all rows are drawn dim, then the selected one is drawn again in the bright
            // sheet.
            for (int i = resultType; i < 3; i++) {
                fontRenderer.drawStringWithImage(graphics, FrameTable.resultLines[langIndex][i], 120, 220 + 20 * (i - resultType), 17, fontImageAlt, 9, 17);
            }
            fontRenderer.drawStringWithImage(graphics, FrameTable.resultLines[langIndex][resultSelection + resultType], 120, 220 + 20 * resultSelection, 17, fontImage, 9, 17);
        } else {
            // Row in the word strip for each of the three result choices.
            int[] stringCounts = {2, 8, 7};

            for (int i = resultType; i < 3; i++) {
                graphics.setClip(240 - wordImage.getWidth() >> 1, 220 + 30 * (i - resultType), wordImage.getWidth(), wordImage.getHeight() / 10);
                graphics.drawImage(wordImage2, 240 - wordImage.getWidth() >> 1, 220 + 30 * (i - resultType) - wordImage.getHeight() / 10 * stringCounts[i], 0);
            }
            graphics.setClip(240 - wordImage.getWidth() >> 1, 220 + 30 * resultSelection, wordImage.getWidth(), wordImage.getHeight() / 10);
            graphics.drawImage(wordImage, 240 - wordImage.getWidth() >> 1, 220 + 30 * resultSelection - wordImage.getHeight() / 10 * stringCounts[resultType + resultSelection], 0);
        }
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
    }

    /**
     * The action depends on the listed row, resultSelection + resultType: row 0 shows the scores,
     * row 1 replays (-5), row 2 opens the map (-15). Rows 1 and 2 apply a pending unlock first;
     * once applied the test fails, because currentLevel is then below unlockedLevels - 1.
     */
    private void onKeyDownResult(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:
                if (resultSelection > 0) {
                    resultSelection--;
                    return;
                }
                break;

            case 8:
            case 56:
                // The last selectable index is 2 - resultType, matching the number of listed rows.
                if (resultSelection < 2 - resultType) {
                    resultSelection++;
                    return;
                }
                break;

            case 10:
                switch (resultSelection) {
                    case 0:
                        if (resultType == 1) {
                            if (scoreRank + 1 <= levelRequired[currentLevel] && currentLevel == unlockedLevels - 1 && scoreRank != -1 && unlockedLevels < 8) {
                                unlockedLevels++;
                            }
                            nextState = -5;
                            return;
                        }

                        fromResult = true;
                        nextState = -18;
                        return;
                    case 1:
                        if (resultType == 1) {
                            if (soundOn) {
                                soundPlayer.stop();
                                soundMode = 2;
                            }
                            if (scoreRank + 1 <= levelRequired[currentLevel] && currentLevel == unlockedLevels - 1 && scoreRank != -1 && unlockedLevels < 8) {
                                unlockedLevels++;
                            }
                            nextState = -15;
                            return;
                        }

                        if (scoreRank + 1 <= levelRequired[currentLevel] && currentLevel == unlockedLevels - 1 && scoreRank != -1 && unlockedLevels < 8) {
                            unlockedLevels++;
                        }
                        nextState = -5;
                        return;
                    case 2:
                        if (soundOn) {
                            soundPlayer.stop();
                            soundMode = 2;
                        }

                        if (scoreRank + 1 <= levelRequired[currentLevel] && currentLevel == unlockedLevels - 1 && scoreRank != -1 && unlockedLevels < 8) {
                            unlockedLevels++;
                        }
                        nextState = -15;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Loads the language screen images and preselects the first option.
     */
    private void initLanguage() {
        softKeyImage = imageLoader.loadImage("aj");
        word3Image = imageLoader.loadImage("word3");
        langIndex = 0;
    }

    private static int updateLanguage() {
        return -1;
    }

    private void releaseWord3Image() {
        word3Image = null;
        System.gc();
    }

    /**
     * word3 holds the two options stacked; each half is clipped and drawn, the top one centred 15
     * px above the middle and the bottom one at y 175, with an arrow beside the option langIndex
     * selects.
     */
    private void paintLanguage(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(240 - word3Image.getWidth() >> 1, 160 - (word3Image.getHeight() >> 1) - 15, word3Image.getWidth(), word3Image.getHeight() >> 1);
        graphics.drawImage(word3Image, 240 - word3Image.getWidth() >> 1, 160 - (word3Image.getHeight() >> 1) - 15, 0);
        graphics.setClip(240 - word3Image.getWidth() >> 1, 175, word3Image.getWidth(), word3Image.getHeight() >> 1);
        graphics.drawImage(word3Image, 240 - word3Image.getWidth() >> 1, 175 - (word3Image.getHeight() >> 1), 0);
        if (langIndex == 0) {
            MenuDrawer.drawArrow(graphics, (240 - word3Image.getWidth() >> 1) - 10, 160 - (word3Image.getHeight() >> 1) - 8, 1, 0xffffff);
        } else {
            MenuDrawer.drawArrow(graphics, (240 - word3Image.getWidth() >> 1) - 10, 182, 1, 0xffffff);
        }
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
    }

    /**
     * Up and down switch between the two options; confirm starts loading (-3) with the chosen
     * langIndex.
     */
    private void onKeyDownLanguage(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:
                if (langIndex == 1) {
                    langIndex = 0;
                    return;
                }
                break;

            case 8:
            case 56:
                if (langIndex == 0) {
                    langIndex = 1;
                    return;
                }
                break;

            case 10:

                nextState = -3;
                break;

            default:
                break;
        }
    }

    /**
     * With no stage it shows the welcome text; with one, the line for sceneHost.rank. The text
     * window is 65 + talkOffset px tall, 95 after loading.
     */
    private void initDialog() {
        if (npcImage == null) {
            talkImage = imageLoader.loadImage("talk");
            npcImage = imageLoader.loadImage("npc");
        }
        if (sceneHost == null) {
            sideText.setText(FrameTable.welcomeTexts[langIndex]);
        } else {
            sideText.setText(FrameTable.dialogLines[langIndex][sceneHost.rank]);
        }
        if (langIndex == 0) {
            sideText.setSize(170, sideText.getTotalHeight(langIndex));
        } else {
            sideText.setSize(70, sideText.getTotalHeight(langIndex));
        }
        startScroll(sideText, 65 + talkOffset);
        talkTimer = 20;
        talkSlide = 240;
        talkFrame = 0;
        talkSkip = false;
        talkAdvance = true;
    }

    private void releaseDialog() {
        talkImage = null;
        npcImage = null;
        System.gc();
    }

    /**
     * Three phases: the box slides in 32 px per frame from 240, the NPC animates while it is
     * shown, and it slides out once talkSkip is set. The exit depends on talkAdvance and on
     * whether a stage exists.
     */
    private int updateDialog() {
        if (sceneHost == null) {
            if (soundOn && soundMode != 1) {
                releaseSound();
                soundPlayer.selectTrack(0);
                soundPlayer.setVolume(volume);
                soundPlayer.play(-1);
                soundMode = 1;
            }
        } else if (soundOn && soundMode != 0) {
            soundPlayer.stop();
            soundMode = 0;
        }
        if (talkSkip) {
            talkSlide += 32;
            if (talkSlide > 240) {
                if (talkAdvance) {
                    nextState = -4;
                } else if (sceneHost == null) {
                    nextState = -15;
                } else {
                    // A mid-game dialog goes to the result screen after loading the word strips
                    // that paintResult uses for langIndex 1.
                    wordImage = imageLoader.loadImage("word44");
                    wordImage2 = imageLoader.loadImage("word411");
                    nextState = -20;
                }
            }
        } else if (talkSlide > 0) {
            talkSlide -= 32;
        } else {
            talkSlide = 0;
            // While talkTimer > 0 the NPC frame flips every third frame, one count per flip, so 20
            // counts last 60 frames. At 0 frame 0 stays until a frame divisible by 20 sets a new
            // timer of (MenuDrawer.randomInt(3) + 1) * 10.
            if (talkTimer > 0) {
                if (frameCounter % 3 == 0) {
                    if (talkFrame == 0) {
                        talkFrame = 1;
                    } else {
                        talkFrame = 0;
                    }
                    talkTimer--;
                }
            } else {
                talkFrame = 0;
                if (frameCounter % 20 == 0) {
                    talkTimer = (MenuDrawer.randomInt(3) + 1) * 10;
                }
            }
        }
        updateScroll(sideText);
        return -1;
    }

    private void paintDialog(Graphics graphics) {
        // With talkOffset 30 the box starts at y 190, and the NPC stands on top of it.
        int boxY = 220 - talkOffset;
        int npcY = boxY - npcImage.getHeight();
        graphics.setClip(0, 0, 240, 320);
        if (sceneHost == null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(1246799);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            sceneHost.drawStage(levelOrder[currentLevel], graphics);
        }

        // The box is 232 px wide and 78 + talkOffset px tall, and slides with talkSlide.
        drawTiled(graphics, talkImage, 4 + talkSlide, boxY, 232, 78 + talkOffset);
        if (talkSlide == 0) {
            if (langIndex == 0) {
                drawScrollBox(graphics, sideText, 39, boxY + 5, 226, boxY + 7, 4, boxY, boxY + 60 + talkOffset);
            } else {
                drawScrollBox(graphics, sideText, 89, boxY + 5, 226, boxY + 7, 4, boxY, boxY + 60 + talkOffset);
            }
        }

        // The clip shows one half of the NPC sheet; talkFrame 1 shifts the image left by half its
        // width.
        graphics.setClip(4 - talkSlide, npcY, npcImage.getWidth() >> 1, npcImage.getHeight());
        graphics.drawImage(npcImage, 4 - talkSlide - talkFrame * (npcImage.getWidth() >> 1), npcY, 0);
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
        if (sceneHost == null) {
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 2);
        }
    }

    /**
     * Scroll keys work only while the box is settled and the text overflows. Back leaves only when
     * there is no stage, heading to the menu; confirm leaves forward with talkAdvance cleared.
     */
    private void onKeyDownDialog(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:

                if (talkSlide == 0 && !talkSkip && scrollThumb > 0 && scrollThumb < scrollRange) {
                    scrollDown = true;
                    return;
                }
                break;

            case 3:

                if (sceneHost == null && talkSlide == 0 && !talkSkip) {
                    talkSkip = true;
                }
                break;

            case 8:
            case 56:

                if (talkSlide == 0 && !talkSkip && scrollThumb > 0 && scrollThumb < scrollRange) {
                    scrollUp = true;
                    return;
                }
                break;

            case 10:

                if (talkSlide == 0 && !talkSkip) {
                    talkSkip = true;
                    talkAdvance = false;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Releases clear the scroll flags so scrolling stops when the key is let go.
     */
    private void onKeyUpDialog(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:

                scrollDown = false;
                break;

            case 8:
            case 56:

                scrollUp = false;
                return;

            default:
                break;
        }
    }

    /**
     * Entered from the map after choosing an unlocked level; loads the talk box, NPC, title strip
     * and trophy sheet when the NPC image is absent.
     */
    private void initStory() {
        if (npcImage == null) {
            talkImage = imageLoader.loadImage("talk");
            npcImage = imageLoader.loadImage("npc");
            wordImage3 = imageLoader.loadImage("word6");
            trophyImage = imageLoader.loadImage("jiangbei");
        }
        if (langIndex == 0) {
            mainText.setText(FrameTable.levelTexts[langIndex][levelOrder[currentLevel]]);
            mainText.setSize(240, 32);
        }
        // For the newest or a not-yet-unlocked level, other than selection 7, the story text gets
        // "/n" appended.
        if (currentLevel >= unlockedLevels - 1 && currentLevel != 7) {
            sideText.setText(FrameTable.storyTexts[langIndex][levelOrder[currentLevel]] + "/n");
        } else {
            sideText.setText(FrameTable.storyTexts[langIndex][levelOrder[currentLevel]]);
        }
        if (langIndex == 0) {
            sideText.setSize(170, sideText.getTotalHeight(langIndex));
        } else {
            sideText.setSize(70, sideText.getTotalHeight(langIndex));
        }
        startScroll(sideText, 65 + talkOffset);
        talkTimer = 20;
        talkSlide = 240;
        talkFrame = 0;
        talkSkip = false;
        talkAdvance = true;
    }

    private void releaseStory() {
        talkImage = null;
        npcImage = null;
        wordImage3 = null;
        trophyImage = null;
        System.gc();
    }

    /**
     * Leaves like the dialog: with no stage, back (talkAdvance still true) returns to the map and
     * confirm starts the game; with a stage loaded it always returns to the game.
     */
    private int updateStory() {
        if (soundOn && soundMode != 1) {
            releaseSound();
            soundPlayer.selectTrack(0);
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            soundMode = 1;
        }
        if (talkSkip) {
            talkSlide += 32;
            if (talkSlide > 240) {
                if (!sceneLoaded) {
                    if (talkAdvance) {
                        nextState = -15;
                    } else {
                        nextState = -5;
                    }
                } else {
                    nextState = -5;
                }
            }
        } else if (talkSlide > 0) {
            talkSlide -= 32;
        } else {
            talkSlide = 0;
            if (talkTimer > 0) {
                if (frameCounter % 3 == 0) {
                    if (talkFrame == 0) {
                        talkFrame = 1;
                    } else {
                        talkFrame = 0;
                    }
                    talkTimer--;
                }
            } else {
                talkFrame = 0;
                if (frameCounter % 20 == 0) {
                    talkTimer = (MenuDrawer.randomInt(3) + 1) * 10;
                }
            }
        }
        updateScroll(sideText);
        return -1;
    }

    /**
     * Shows the level's top five above the talk box, sliding with talkSlide, together with the
     * level title and the NPC.
     */
    private void paintStory(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1246799);
        graphics.fillRect(0, 0, 240, 320);
        int boxY = 220 - talkOffset;
        int npcY = boxY - npcImage.getHeight();
        for (int i = 0; i < 5; i++) {
            if (i < 3) {
                drawTrophy(graphics, i, 107, 59 + 24 * i - talkSlide);
            } else {
                fontRenderer.drawStringWithImage(graphics, String.valueOf(i + 1), 107, 62 + 24 * i - talkSlide, 0, fontImage, 9, 17);
            }

            fontRenderer.drawStringWithImage(graphics, scoreNames[levelOrder[currentLevel]][i], 127, 62 + 24 * i - talkSlide, 0, fontImage, 9, 17);

            fontRenderer.drawStringWithImage(graphics, String.valueOf(levelScores[levelOrder[currentLevel]][i]), 207, 62 + 24 * i - talkSlide, 24, fontImage, 9, 17);
        }
        drawTiled(graphics, talkImage, 4 + talkSlide, boxY, 232, 78 + talkOffset);
        if (talkSlide == 0) {
            if (langIndex == 0) {
                drawScrollBox(graphics, sideText, 34, boxY + 5, 226, boxY + 7, 4, boxY, boxY + 60 + talkOffset);
            } else {
                drawScrollBox(graphics, sideText, 84, boxY + 5, 226, boxY + 7, 4, boxY, boxY + 60 + talkOffset);
            }
        }

        graphics.setClip(4 - talkSlide, npcY, npcImage.getWidth() >> 1, npcImage.getHeight());
        graphics.drawImage(npcImage, 4 - talkSlide - talkFrame * (npcImage.getWidth() >> 1), npcY, 0);
        graphics.setClip(0, 0, 240, 320);
        if (langIndex == 0) {
            mainText.drawLinesWithImage(graphics, 0, 23 - talkSlide, 0, 0, fontImage);
        } else {
            if (wordImage3 == null) {
                wordImage3 = imageLoader.loadImage("word6");
            }
            graphics.setClip(240 - wordImage3.getWidth() >> 1, 31 - talkSlide, wordImage3.getWidth(), wordImage3.getHeight() / 8);
            graphics.drawImage(wordImage3, 240 - wordImage3.getWidth() >> 1, 31 - talkSlide - levelOrder[currentLevel] * wordImage3.getHeight() / 8, 0);
        }
        // For a level that isn't unlocked, a red system-font line is added at (80, 300).
        if (currentLevel < unlockedLevels) {
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
        } else {
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
            graphics.setColor(255, 0, 0);
            graphics.drawString("0\u952e  \u5f00\u542f\u6b63\u7248", 80, 300, 0);
        }
        if (!sceneLoaded) {
            MenuDrawer.drawSoftKey(graphics, softKeyImage, 2);
        }
    }

    /**
     * Confirm needs the current level to be unlocked; back is accepted only before a game is
     * loaded.
     */
    private void onKeyDownStory(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:

                if (talkSlide == 0 && !talkSkip && scrollThumb > 0 && scrollThumb < scrollRange) {
                    scrollDown = true;
                    return;
                }
                break;

            case 3:

                if (!sceneLoaded && talkSlide == 0 && !talkSkip) {
                    talkSkip = true;
                }
                break;

            case 8:
            case 56:

                if (talkSlide == 0 && !talkSkip && scrollThumb > 0 && scrollThumb < scrollRange) {
                    scrollUp = true;
                    return;
                }
                break;

            case 10:

                if (currentLevel < unlockedLevels && talkSlide == 0 && !talkSkip) {
                    talkSkip = true;
                    talkAdvance = false;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Releases clear the scroll flags so scrolling stops when the key is let go.
     */
    private void onKeyUpStory(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:

                scrollDown = false;
                break;

            case 8:
            case 56:

                scrollUp = false;
                return;

            default:
                break;
        }
    }

    /**
     * Frees the menu images, preselects No and sizes the question for the current language.
     */
    private void initStartOver() {
        menuScreen.releaseImages();
        startOverYes = false;
        sideText.setText(FrameTable.startOverQuestions[langIndex]);
        if (langIndex == 0) {
            sideText.setSize(160, 48);
        } else {
            sideText.setSize(70, 48);
        }
    }

    private int updateStartOver() {
        if (soundOn && soundMode != 1) {
            releaseSound();
            soundPlayer.selectTrack(0);
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            soundMode = 1;
        }
        return -1;
    }

    private void paintStartOver(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1246799);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        if (langIndex == 0) {
            sideText.drawLinesWithImage(graphics, 40, 100, 0xffffff, 0, fontImage);
        } else {
            sideText.drawLines(graphics, 85, 100, 0xffffff, 0);
        }
        if (!startOverYes) {
            if (langIndex == 0) {
                fontRenderer.drawStringWithImage(graphics, FrameTable.yesLabels[langIndex], 120, 170, 17, fontImageAlt, 9, 17);
                fontRenderer.drawStringWithImage(graphics, FrameTable.noLabels[langIndex], 120, 200, 17, fontImage, 9, 17);
            } else {
                graphics.setColor(7829367);
                graphics.drawString(FrameTable.yesLabels[langIndex], 120, 170, 17);
                graphics.setColor(0xffffff);
                graphics.drawString(FrameTable.noLabels[langIndex], 120, 200, 17);
            }
        } else {
            if (langIndex == 0) {
                fontRenderer.drawStringWithImage(graphics, FrameTable.yesLabels[langIndex], 120, 170, 17, fontImage, 9, 17);
                fontRenderer.drawStringWithImage(graphics, FrameTable.noLabels[langIndex], 120, 200, 17, fontImageAlt, 9, 17);
            } else {
                graphics.setColor(0xffffff);
                graphics.drawString(FrameTable.yesLabels[langIndex], 120, 170, 17);
                graphics.setColor(7829367);
                graphics.drawString(FrameTable.noLabels[langIndex], 120, 200, 17);
            }
        }
        MenuDrawer.drawSoftKey(graphics, softKeyImage, 1);
    }

    /**
     * Yes goes to name entry (-17), which clears the old save once confirmed; No returns to the
     * menu.
     */
    private void onKeyDownStartOver(int keyValue) {
        switch (keyValue) {
            case 2:
            case 50:

                if (!startOverYes) {
                    startOverYes = true;
                    return;
                }
                break;

            case 8:
            case 56:

                if (startOverYes) {
                    startOverYes = false;
                    return;
                }
                break;

            case 10:

                if (startOverYes) {
                    nextState = -17;
                    return;
                }

                nextState = -4;
                break;

            default:
                break;
        }
    }

    /**
     * Animates the banner panel from paint: one step per call toward 3 bands on each side when
     * open, or toward 0 when closed; reaching 3 sets inputReady, which the screen's handlers wait
     * for. Opening from 0 takes three paints to reach 3 and a fourth to set inputReady.
     */
    private void drawPanel(Graphics graphics, boolean open) {
        if (open) {
            if (panelSize < 3) {
                panelSize++;
            } else {
                inputReady = true;
            }
        } else if (panelSize > 0) {
            panelSize--;
        }
        drawBanner(graphics, panelSize);
    }

    /**
     * Draws the banner centred vertically plus pads copies stacked above (anchored at their
     * bottom) and below (anchored at their top), 2 * pads + 1 bands in all; pads 3 gives seven.
     */
    private void drawBanner(Graphics graphics, int pads) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bannerImage, 0, 320 - bannerImage.getHeight() >> 1, 0);
        for (int i = 0; i < pads; i++) {
            graphics.drawImage(bannerImage, 0, (320 - bannerImage.getHeight() >> 1) - i * bannerImage.getHeight(), 36);

            graphics.drawImage(bannerImage, 0, (320 - bannerImage.getHeight() >> 1) + (i + 1) * bannerImage.getHeight(), 20);
        }
    }

    /**
     * The trophy sheet is 3 by 3 frames: column is the animation frame, row the rank index. Each
     * call on an even frame advances that rank's frame 0, 1, 2, 0, so the speed depends on how
     * often it is painted.
     */
    private void drawTrophy(Graphics graphics, int index, int x, int y) {
        if (frameCounter % 2 == 0) {
            if (trophyFrames[index] < 2) {
                trophyFrames[index]++;
            } else {
                trophyFrames[index] = 0;
            }
        }
        graphics.setClip(x, y, trophyImage.getWidth() / 3, trophyImage.getHeight() / 3);
        graphics.drawImage(trophyImage, x - trophyImage.getWidth() / 3 * trophyFrames[index], y - trophyImage.getHeight() / 3 * index, 0);
    }

}
