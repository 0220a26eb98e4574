public final class MenuText {

    // Main menu entries in MenuScreen.handleKey's order
    public static final String[][] labels = new String[][]{
        {"CONTINUE", "NEW GAME", "HIGH SCORES", "SETTINGS", "HELP", "ABOUT", "EXIT"},
    };
}
