import javax.microedition.lcdui.Font;

/**
 * The game's three fonts, and the lists of the front end: the main menu, the pause menu and the
 * rewards.
 */
public final class FontManager {

    public static BitmapFont mainFont;
    public static BitmapFont listFont;
    public static BitmapFont tinyFont;

    // The entries of the main menu, in order, and of the pause menu.
    public static final int[] menuTextIds = {1966087, 1966088, 1966089, 1966090, 1966091, 1966092, 1966093, 1966094, 1966095};
    public static final int[] pauseTextIds = {1966096, 1966097};

    public TextPanel mainMenu;
    public TextPanel pauseMenu;
    public TextPanel rewards;

    private GameScreen game;

    public FontManager(GameScreen game) {
        this.game = game;
        // The static fonts are replaced each time a FontManager is made.
        mainFont = new BitmapFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x202020);
        listFont = new BitmapFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0x102060);
        tinyFont = new BitmapFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x202020);
        mainMenu = list(menuTextIds);
        pauseMenu = list(pauseTextIds);
        // Built here as well, so rewards exists from the start.
        refresh();
    }

    private static TextPanel list(int[] textIds) {
        TextPanel list = new TextPanel();
        list.init(textIds.length, 8, 6);
        list.setStyle(11);
        for (int i = 0; i < textIds.length; i++) {
            list.setItem(i, 0, Engine.getText(textIds[i]), null, 0);
        }
        list.open();
        return list;
    }

    /**
     * Build the rewards list again: the name, text and value of each reward flagged in record 23.
     */
    public void refresh() {
        // Record 23 holds one flag per entry of rewardIds. Each flagged reward takes two items,
        // name with value and then text, so the list needs at most flags.length * 2.
        int[] flags = GameScreen.saveData.get(23, 0);
        rewards = new TextPanel();
        rewards.init(flags.length * 2, 8, 4);
        rewards.setStyle(11);
        int item = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] != 0) {
                int id = GameScreen.rewardIds[i];
                rewards.setItem(item++, 0, game.getRewardName(id), null, game.getRewardValue(id));
                rewards.setItem(item++, 1, game.getRewardText(id), null, 0);
            }
        }
        // With no reward flagged, one placeholder line shows instead.
        if (item == 0) {
            rewards.setItem(0, 1, Engine.getText(1966099), null, 0);
        }
        rewards.open();
    }
}
