/*
 * Builds the engine, the game screen and the fonts once, then runs the front end as a state
 * machine keyed on screen. The Engine loop calls update with the elapsed ticks and paint while
 * holding this object's lock, and keys reach keyEvent under the same lock, so the three never
 * overlap. Each screen's GameScreen update returns a result code; a nonzero or listed code unloads
 * that screen and moves on through showMenu, openMap, startStage or openStats. A notice, built
 * when game.unlocked is set, takes over updates and keys until it is picked. Unlocked achievement
 * ids live in their own record as counted ints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game and runs its front end: the main menu and the flows that reach every screen
 * of GameScreen, the pause menu, the rewards list and the notice of an unlocked reward.
 */
public final class GameMidlet extends MIDlet {

    // The front end's screens.
    public static final int MENU = 0, INTRO = 1, MAP = 2, STAGE = 3, PAUSE = 4, STATS = 5, TROPHIES = 6, SCORES = 7,
        VARIANT = 8, REWARDS = 9;

    /**
     * Null until the first startApp; its null test keeps a later startApp, after pauseApp, from
     * building everything again.
     */
    public Engine engine;
    public GameScreen game;
    public FontManager fonts;
    /**
     * One of the constants above; it selects the branch taken by update, paint and keyEvent. MENU,
     * PAUSE and REWARDS have no update branch and change only through keys.
     */
    public int screen;

    // The notice shown over the screen, or null.
    public TextPanel notice;

    // The variant kept while the character screen is open, and the unlocked achievement ids.
    private int keptVariant;
    /**
     * Integer ids with no duplicates, filled from the record store in startApp and kept in memory
     * until saveAchievements writes them.
     */
    private Vector achievements = new Vector();

    protected void startApp() {
        if (engine == null) {
            engine = new Engine(this);
            game = new GameScreen();
            fonts = new FontManager(game);
            game.attach(this, fonts);
            // Runs after attach; the chosen variant comes from slot 0 of record 10.
            game.variant = GameScreen.saveData.get(10, 0)[0];
            loadAchievements();
            showMenu();
            Display.getDisplay(this).setCurrent(Engine.canvas);
        }
        // Runs on every startApp, including a return from pauseApp; each call starts a fresh loop
        // thread, and stop ends the old one through its running flag.
        engine.start();
    }

    protected void pauseApp() {
        engine.stop();
    }

    protected void destroyApp(boolean unconditional) {
        engine.stop();
        // The loop is stopped before the save, so no frame can change the data while it is
        // written.
        save();
    }

    // -------- Flows --------

    private void save() {
        GameScreen.saveData.save();
        // Cleared so that update does not save again on the next frame.
        GameScreen.saveDirty = false;
    }

    private void showMenu() {
        save();
        screen = MENU;
        listSoftKeys();
    }

    /**
     * On the rewards list, command 5 goes on the right, and keyEvent reads it as leave; every
     * other screen gets command 0 on the left, which keyEvent reads as a pick.
     */
    private void listSoftKeys() {
        Engine.clearSoftKeys();
        if (screen == REWARDS) {
            Engine.setSoftKey(5, 3);
        }
        else {
            Engine.setSoftKey(0, 1);
        }
    }

    /**
     * Run the entry of the main menu.
     */
    public void choose(int entry) {
        switch (entry) {
            case 0:
                game.setEntryMode(6);
                // When slot 0 of record 8 is zero, the intro plays first; otherwise the map opens
                // directly. Each screen loads in ten steps, called here in one go.
                if (GameScreen.saveData.get(8, 0)[0] == 0) {
                    for (int i = 0; i < 10; i++) {
                        game.loadIntroStep(i);
                    }
                    screen = INTRO;
                }
                else {
                    openMap();
                }
                break;
            case 1:
                // This entry skips the map: it picks a random category and topic and starts stage
                // 1 at once.
                game.quizCategory = GameScreen.randomInt(5);
                game.quizTopic = GameScreen.randomInt(3);
                game.setEntryMode(7);
                game.stageIndex = 1;
                startStage();
                break;
            case 2:
                game.setEntryMode(8);
                openMap();
                break;
            case 3:
                // Kept so that leaving the character screen without a pick can restore the
                // variant.
                keptVariant = game.variant;
                for (int i = 0; i < 10; i++) {
                    game.loadVariantStep(i);
                }
                screen = VARIANT;
                break;
            case 4:
                for (int i = 0; i < 10; i++) {
                    game.loadTrophiesStep(i);
                }
                screen = TROPHIES;
                break;
            case 5:
                for (int i = 0; i < 10; i++) {
                    game.loadScoresStep(i);
                }
                screen = SCORES;
                break;
            case 6:
                openStats(true);
                break;
            case 7:
                screen = REWARDS;
                listSoftKeys();
                break;
            default:
                // The main menu has nine entries, so only the last one, index 8, reaches here and
                // quits.
                destroyApp(true);
                notifyDestroyed();
                break;
        }
    }

    private void openMap() {
        save();
        for (int i = 0; i < 10; i++) {
            game.loadLevelStep(i);
        }
        screen = MAP;
    }

    private void startStage() {
        for (int i = 0; i < 10; i++) {
            game.enterState(i);
        }
        screen = STAGE;
    }

    private void openStats(boolean fromMenu) {
        // The statistics take lineWidth from the paper's layout.
        game.loadPaper();
        for (int i = 0; i < 10; i++) {
            game.loadStatsStep(i, fromMenu);
        }
        game.unloadPaper();
        screen = STATS;
    }

    /**
     * Stop the stage, save, and hand a pending score to the score server.
     */
    private void endStage() {
        // The stage is stopped before the score is read and the data saved.
        game.stop();
        if (game.scoreSubmitPending) {
            ScoreServer.submit(game.variant, game.score);
            game.scoreSubmitPending = false;
        }
        save();
    }

    public void openPauseMenu() {
        screen = PAUSE;
        fonts.pauseMenu.selected = 0;
        listSoftKeys();
    }

    private void pauseChoice(int entry) {
        // Entry 0 resumes the stage and restarts its looping music when getMusicId gives an id of
        // 0 or more.
        if (entry == 0) {
            screen = STAGE;
            game.refresh();
            int music = game.getMusicId(0);
            if (music >= 0) {
                Engine.playMusic(music, -1);
            }
            return;
        }
        endStage();
        // Any other entry ends the stage; in entry mode 1 it returns to the menu, otherwise to the
        // map.
        if (game.entryMode == 1) {
            showMenu();
        }
        else {
            openMap();
        }
    }

    // -------- Loop --------

    public void update(int ticks) {
        // The flag is consumed once per unlock. The reward's name and text fill {0} and {1} of
        // text 1966098, and the notice takes 80% of the width and half the height: a 240x320
        // screen gives 192x160. Command 1 on the left soft key closes it.
        if (game.unlocked) {
            game.unlocked = false;
            int id = GameScreen.rewardIds[game.chosenIndex];
            notice = new TextPanel();
            notice.init(1, 6, 2);
            notice.setStyle(2);
            notice.setItem(0, 1, Engine.formatText(Engine.getText(1966098), new String[]{game.getRewardName(id), game.getRewardText(id)}), null, 0);
            notice.setSize(Engine.getScreenWidth() * 8 / 10, Engine.getScreenHeight() / 2, true);
            notice.open();
            Engine.clearSoftKeys();
            Engine.setSoftKey(1, 1);
        }
        // While a notice is open, no screen advances and no dirty save runs.
        if (notice != null) {
            notice.update(ticks);
            return;
        }
        if (GameScreen.saveDirty) {
            save();
        }
        switch (screen) {
            case INTRO: {
                int result = game.updateIntro(ticks);
                if (result != 0) {
                    game.unloadIntro();
                    // Result 9 leads on to the map; any other nonzero result returns to the menu.
                    if (result == 9) {
                        openMap();
                    }
                    else {
                        showMenu();
                    }
                }
                break;
            }
            case MAP: {
                int result = game.updateLevel(ticks);
                // Result 4 starts the chosen stage, and result 5 goes back to the menu.
                if (result == 4) {
                    game.unloadLevel();
                    startStage();
                }
                else if (result == 5) {
                    game.unloadLevel();
                    showMenu();
                }
                break;
            }
            case STAGE: {
                int result = game.update(ticks);
                // Result 2 is a finished stage: entry mode 0 shows the statistics, any other mode
                // the map. Result 6 quits to the menu.
                if (result == 2) {
                    endStage();
                    if (game.entryMode == 0) {
                        openStats(false);
                    }
                    else {
                        openMap();
                    }
                }
                else if (result == 6) {
                    endStage();
                    showMenu();
                }
                else if (result == 7) {
                    // Result 7 restarts the stage without endStage, so this path neither saves nor
                    // submits a score.
                    game.stop();
                    startStage();
                }
                break;
            }
            case STATS: {
                int result = game.updateStats(ticks);
                if (result != 0) {
                    game.unloadStats();
                    // Result 8 opens the map; any other nonzero result returns to the menu.
                    if (result == 8) {
                        openMap();
                    }
                    else {
                        showMenu();
                    }
                }
                break;
            }
            case TROPHIES:
                if (game.updateTrophies(ticks) == 5) {
                    game.unloadTrophies();
                    showMenu();
                }
                break;
            case SCORES:
                if (game.updateScores(ticks) == 5) {
                    game.unloadScores();
                    showMenu();
                }
                break;
            case VARIANT: {
                int result = game.updateVariant(ticks);
                if (result != 0) {
                    // Only a pick keeps the choice; leaving restores the variant kept on entry.
                    if (result == 5) {
                        game.variant = keptVariant;
                        GameScreen.saveData.get(10, 0)[0] = keptVariant;
                    }
                    game.unloadVariant();
                    showMenu();
                }
                break;
            }
            default:
                break;
        }
    }

    public void paint(Graphics g) {
        switch (screen) {
            case MENU:
                fonts.mainMenu.paint(g);
                break;
            case INTRO:
                game.drawIntro(g);
                break;
            case MAP:
                game.drawLevel(g);
                break;
            case STAGE:
                game.paint(g);
                break;
            case PAUSE:
                fonts.pauseMenu.paint(g);
                break;
            case STATS:
                game.drawStats(g);
                break;
            case TROPHIES:
                game.drawTrophies(g);
                break;
            case SCORES:
                game.drawScores(g);
                break;
            case VARIANT:
                game.drawVariant(g);
                break;
            default:
                fonts.rewards.paint(g);
                break;
        }
        // Drawn over whatever screen was painted, with the same size as setSize in update; for a
        // 240-wide screen, w is 192 and x is 24. The clip is reset because the screen's own paint
        // may have narrowed it.
        if (notice != null) {
            int w = Engine.getScreenWidth() * 8 / 10;
            int x = (Engine.getScreenWidth() - w) >> 1;
            int h = Engine.getScreenHeight() / 2;
            int y = (Engine.getScreenHeight() - h) >> 1;
            g.setClip(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
            g.setColor(0xffffff);
            g.fillRect(x, y, w, h);
            g.setColor(0x404040);
            g.drawRect(x, y, w - 1, h - 1);
            notice.paintAt(g, x, y);
        }
    }

    public void keyEvent(int key, int state) {
        // A pick is a press whose digit code is 53 (fire or key 5), or a soft key reported with
        // state 3 as command 0 or 1.
        boolean pick = state == 0 && Engine.getGameAction(key) == Canvas.KEY_NUM5 || state == 3 && (key == 0 || key == 1);
        if (notice != null) {
            notice.keyEvent(key, state);
            // Closing the notice clears the soft keys and puts them back only for the list
            // screens; the other screens keep no soft keys here.
            if (pick) {
                notice = null;
                Engine.clearSoftKeys();
                if (screen == MENU || screen == PAUSE || screen == REWARDS) {
                    listSoftKeys();
                }
            }
            return;
        }
        switch (screen) {
            case MENU:
                fonts.mainMenu.keyEvent(key, state);
                if (pick) {
                    choose(fonts.mainMenu.selected);
                }
                break;
            case PAUSE:
                fonts.pauseMenu.keyEvent(key, state);
                if (pick) {
                    pauseChoice(fonts.pauseMenu.selected);
                }
                break;
            case REWARDS:
                fonts.rewards.keyEvent(key, state);
                // Only command 5, the right soft key set by listSoftKeys, leaves the rewards list.
                if (state == 3 && key == 5) {
                    showMenu();
                }
                break;
            case INTRO:
                game.introKeyEvent(key, state);
                break;
            case MAP:
                game.onKey(key, state);
                break;
            case STAGE:
                game.keyEvent(key, state);
                break;
            case STATS:
                game.statsKeyEvent(key, state);
                break;
            case TROPHIES:
                game.trophiesKeyEvent(key, state);
                break;
            case SCORES:
                game.scoresKeyEvent(key, state);
                break;
            default:
                game.variantKeyEvent(key, state);
                break;
        }
    }

    // -------- Achievements --------

    public void unlockAchievement(int id) {
        Integer key = new Integer(id);
        // contains compares with equals, so the same id unlocked twice is stored once.
        if (!achievements.contains(key)) {
            achievements.addElement(key);
        }
    }

    /**
     * Keep the unlocked achievement ids in their record store.
     */
    public void saveAchievements() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Record layout: the count as a big-endian int, then each id as an int.
            out.writeInt(achievements.size());
            for (int i = 0; i < achievements.size(); i++) {
                out.writeInt(((Integer) achievements.elementAt(i)).intValue());
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        SaveData.write("achievements", bytes.toByteArray());
    }

    private void loadAchievements() {
        byte[] data = SaveData.read("achievements");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Reads as many ids as the stored count gives; a short record throws while reading,
            // and the ids read before that point stay in the list.
            for (int count = in.readInt(); count > 0; count--) {
                achievements.addElement(new Integer(in.readInt()));
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
