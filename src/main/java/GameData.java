/**
 * Fixed lookup tables, read only through their static fields.
 */
public final class GameData {

    // Index lists, one row per resource group
    public static final short[][] actorIds = new short[][]{
        {0, 1, 2, 3, 4, 5},   // row 0
        {0, 1, 2, 3},         // row 1
        {0, 1, 2, 3, 4, 5},   // row 2
        {0},                   // row 3
        {0, 1, 2, 3, 4, 5},   // row 4
        {0},                   // row 5
        {0, 1},                // row 6
        {0},                   // row 7
    };

    // Resource name groups (8 entries)
    public static final String[][] actorNames = new String[][]{
        {"lee", "npc1", "fire", "life"},
        {"lee6", "leidian", "chudian", "life"},
        {"zhujuan", "child1", "child2", "quan", "yanwu", "life"},
        {"fire6"},
        {"lee11", "life", "yun", "yun2", "jinbi", "power"},
        {"kuang3"},
        {"kuang2", "ball"},
        {"texiao3"},
    };

    // Names of the 19 "normal" resources; index 0 is "none"
    public static final String[] normalNames = new String[]{
        "none", "normal", "normal1", "normal2", "normal3",
        "normal4", "normal5", "normal6", "normal7",
        "normalr", "normalr1", "normalr2", "normalr3",
        "normalr4", "normalr5", "normalr6",
        "normal8", "normal9", "normal10",
    };

    public static final int[] offsets = new int[]{0, 4, 3, 7};

    // Letters A to Z and the period
    public static final String[] letters = new String[]{
        "A","B","C","D","E","F","G","H","I",
        "J","K","L","M","N","O","P","Q","R",
        "S","T","U","V","W","X","Y","Z",".",
    };

    // Symbol characters
    public static final char[][] symbolChars = new char[][]{
        {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#',
         '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_',
         '\'', '.', ','}
    };

    // Language names
    public static final String[] languageNames = new String[]{
        "ENGLISH", "FRANCE", "ITALY", "PORTUGAL", "GERMANY",
        "NETHERLAND", "ESPANA", "CZECH", "POLAND", "TURKEY",
    };

    // 13 (x, y) pairs for the animated stars in the menu background
    public static final int[] starPositions = new int[]{
        14, 42,  67, 64,  165, 58,  34, 98,  76, 119,  125, 115,
        20, 146, 94, 139, 120, 141, 170, 131, 21, 64,  90,  44,
        140, 68,
    };

    /**
     * 13 entries; all are 1 except indices 8 and 12.
     */
    public static final int[] flagTable = new int[]{
        1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 2,
    };
}
