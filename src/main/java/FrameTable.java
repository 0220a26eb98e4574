/**
 * The game's English texts, index 0 of each table (langIndex stays 0).
 * "/n" breaks a line in TextBox.
 */
public final class FrameTable {

    /**
     * The sound settings words for one language: the question, the two setting names, then the two
     * state words.
     */
    public static final String[][] menuLabels = new String[][]{
        {"SOUND ON?", "VOLUME", "MUSIC", "ON", "OFF"},
    };

    /**
     * A flat array with one string per language, unlike the nested tables; the same holds for the
     * other single-string tables here.
     */
    public static final String[] yesLabels = new String[]{"YES"};

    public static final String[] noLabels = new String[]{"NO"};

    public static final String[] hintTexts = new String[]{"PRESS ANY KEY"};

    /**
     * The question asked before a new game would overwrite an existing save.
     */
    public static final String[] startOverQuestions = new String[]{"START OVER AND LOSE THE SAVE?"};

    public static final String[] nameTitles = new String[]{"ENTER YOUR NAME"};

    /**
     * Carries no "/n" breaks, unlike helpTexts and aboutTexts.
     */
    public static final String[] welcomeTexts = new String[]{
        "WELCOME, PUPIL. EIGHT PLACES WAIT FOR YOU ON THE MAP, EACH WITH ITS OWN TRIAL. "
            + "DO WELL IN ONE AND THE NEXT ONE OPENS. GO NOW, AND MAKE ME PROUD."
    };

    // Indexed by stage number
    public static final String[][] levelTexts = new String[][]{
        {"THE DUEL", "THUNDER HILL", "TEMPLE YARD", "FIRE GAZE",
         "GOLDEN RAIN", "IRON FIST", "BALL CATCH", "QUICK EYES"},
    };

    /**
     * Runs parallel to levelTexts in the same stage order, so both rows must keep eight entries in
     * matching positions.
     */
    public static final String[][] levelNotes = new String[][]{
        {"OPEN GUARD", "DODGE BOLTS", "PUNCH PUPILS", "FLAME'S PEAK",
         "CATCH COINS", "PRESS 5 FAST", "CATCH BALLS", "MATCH ARROWS"},
    };

    /**
     * One briefing per stage number. The counts in the text match what TransitionScreen.loadStage
     * sets: 15 strikes, 20 waves, 55 pupils, 10 presses, 40 coins, 25 balls and 10 arrows, and
     * stage 5's 140-frame timer shows as ten seconds. Changing a count there needs the text
     * changed here too.
     */
    public static final String[][] storyTexts = new String[][]{{
        // 0
        "MY RIVAL GUARDS HIMSELF WELL. WHEN THE FIRE SHOWS OVER HIM HIS GUARD IS OPEN: "
            + "PRESS 5 TO STRIKE AT ONCE, THE FASTER THE BETTER. A BLOW INTO A CLOSED GUARD "
            + "IS BLOCKED AND COSTS ONE OF THREE LIVES. FIFTEEN STRIKES.",
        // 1
        "A SPARK WARNS WHERE THE LIGHTNING WILL FALL ON ONE OF THREE PATHS. STEP ASIDE "
            + "WITH 4 AND 6 BEFORE IT STRIKES. EACH WAVE YOU LIVE THROUGH SCORES, A STRIKE "
            + "COSTS ONE OF THREE LIVES. TWENTY WAVES.",
        // 2
        "MY PUPILS POP UP ON THE LEFT OR THE RIGHT. PUNCH THE ONE THAT SHOWS WITH 4 OR 6 "
            + "BEFORE HE DUCKS. ONE THAT GETS AWAY COSTS ONE OF THREE LIVES. FIFTY FIVE PUPILS.",
        // 3
        "THE FLAME GROWS AND SHRINKS. PRESS 5 WHEN IT IS AT ITS LARGEST: THE BIGGER IT IS, "
            + "THE MORE YOU SCORE. TEN PRESSES.",
        // 4
        "COINS FALL FROM THE CLOUDS. RUN WITH 4 AND 6 AND CATCH THEM. A COIN THAT LANDS "
            + "COSTS ONE OF THREE LIVES. THE PINK CHARM IS WORTH MORE. FORTY COINS FALL.",
        // 5
        "TEN SECONDS: PRESS 5 AS OFTEN AS YOU CAN. A STEADY RUN OF QUICK PRESSES SCORES "
            + "MORE AND MORE.",
        // 6
        "A BALL IS THROWN TO A RANDOM SPOT. MOVE THE FRAME WITH 4 AND 6 AND CATCH IT: THE "
            + "CLOSER TO ITS MIDDLE, THE MORE IT SCORES. A MISS COSTS ONE OF THREE LIVES. "
            + "TWENTY FIVE BALLS.",
        // 7
        "AN ARROW SHOWS TEN TIMES. PRESS ITS DIRECTION (2, 4, 6 OR 8) AT ONCE: THE FASTER, "
            + "THE MORE IT SCORES. A WRONG KEY OR A SLOW ONE SCORES NOTHING.",
    }};

    // The master's comment on the rank just taken: 0 to 4, 5 for none
    public static final String[][] dialogLines = new String[][]{{
        "THE BEST SCORE OF ALL! EVEN I COULD NOT HAVE DONE BETTER.",
        "SECOND PLACE. A FINE EFFORT, PUPIL.",
        "THIRD PLACE. YOU ARE GETTING THERE.",
        "FOURTH PLACE. GOOD, BUT YOU CAN DO MORE.",
        "FIFTH PLACE. YOU MADE THE TABLE, JUST.",
        "NOT ENOUGH FOR THE TABLE. TRAIN HARDER AND TRY AGAIN.",
    }};

    /**
     * Four pause menu entries for one language.
     */
    public static final String[][] pauseMenuRows = new String[][]{
        {"RESUME", "HELP", "SETTINGS", "MAIN MENU"},
    };

    public static final String[] quitQuestions = new String[]{"BACK TO THE MAIN MENU?"};

    /**
     * "/n/n" leaves an empty line between paragraphs.
     */
    public static final String[] helpTexts = new String[]{
        "KEYS:/n2 4 6 8 OR THE ARROWS MOVE./n5 OR FIRE SELECTS AND ACTS./n"
            + "THE RIGHT SOFT KEY GOES BACK AND PAUSES A STAGE./n/n"
            + "PICK A PLACE ON THE MAP AND READ THE MASTER'S BRIEFING: IT TELLS HOW THE "
            + "STAGE IS PLAYED. A PLACE IN THE TOP OF ITS TABLE OPENS THE NEXT PLACE./n/n"
            + "EACH PLACE KEEPS ITS OWN TOP FIVE."
    };

    /**
     * Broken into short lines with "/n" instead of one long sentence.
     */
    public static final String[] aboutTexts = new String[]{
        "KUNG FU/n/nA PUPIL'S JOURNEY/nTHROUGH EIGHT TRIALS,/nEACH SET BY THE MASTER./n/n"
            + "CATCH COINS, MATCH/nARROWS, DODGE LIGHTNING,/nPUNCH PUPILS, CATCH BALLS,/n"
            + "WATCH THE FLAME, DUEL/nTHE RIVAL AND TEST YOUR/nIRON FIST./n/nTHANKS FOR PLAYING."
    };

    public static final String[] exitQuestions = new String[]{"EXIT THE GAME?"};

    /**
     * The paused message names key 5 as the key that resumes.
     */
    public static final String[] pausedTexts = new String[]{"PAUSED/nPRESS 5 TO GO ON"};

    /**
     * The rank prefix, then the line shown when TransitionScreen.rank is 5, that is, no place in
     * the top five.
     */
    public static final String[][] resultLabels = new String[][]{
        {"YOUR RANK: ", "NO PLACE IN THE TOP FIVE"},
    };

    /**
     * Only the third entry carries text.
     */
    public static final String[][] resultHints = new String[][]{
        {"", "", "NEXT PLACE UNLOCKED"},
    };

    /**
     * Three result screen choices; GameHarness.backToMap presses DOWN twice from the first to
     * reach the third, "MAP".
     */
    public static final String[][] resultLines = new String[][]{
        {"HIGH SCORES", "PLAY AGAIN", "MAP"},
    };
}
