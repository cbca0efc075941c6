/*
 * Plays the front end's flows with key presses on the one midlet that Harness starts: the intro
 * and tutorial, a board stage, a dial puzzle, pause, a quick game, two players, the menu screens
 * and the character picker. The tests run in name order and hand on state: saved records such as
 * opened stages, stars and rewards carry over, and each test must end on the main menu, which
 * atTheMenu checks before the next one. Private game fields are read by reflection to choose the
 * key a player would press. Loops that wait on frames stop after a fixed count, so a stuck flow
 * ends in a failed assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The front end's flows, driven by keys like a player, through GameScreen as GameMidlet joins
 * it. The tests run in name order on one game: the first plays the intro and the tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {

    private static GameMidlet midlet;
    private static GameScreen game;
    /**
     * GameScreen's static records, read as data.get(record, variant)[entry].
     */
    private static SaveData data;
    /**
     * The number of notices playBoard dismissed in its last run; it is reset at the start of each
     * run.
     */
    private static int notices;
    // The digits that the last result screen showed.
    private static String resultDigits;

    /**
     * Keeps the characters drawn one by one: the digits of the digit sprites.
     */
    private static final class DigitReader extends J2SEDisplayGraphics {
        /**
         * Every character passed to drawChar, in drawing order; none is painted.
         */
        StringBuffer digits = new StringBuffer();

        DigitReader(J2SEMutableImage image) {
            // The Graphics2D comes from a static helper because the super call must come first in
            // a constructor.
            super(screen(image), image);
        }

        private static Graphics2D screen(J2SEMutableImage image) {
            Graphics2D g = (Graphics2D) image.getImage().getGraphics();
            // The clip matches the 240 by 320 area that Harness paints.
            g.setClip(0, 0, 240, 320);
            return g;
        }

        /**
         * Recording instead of drawing turns a painted screen into a string of its characters.
         */
        public void drawChar(char c, int x, int y, int anchor) {
            digits.append(c);
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        midlet = Harness.start();
        game = midlet.game;
        data = GameScreen.saveData;
    }

    @Before
    public void atTheMenu() {
        // A test that ends anywhere but the main menu makes the next test fail here.
        assertEquals(GameMidlet.MENU, midlet.screen);
        // Variant 0 is the one that every record read in these tests asks for.
        game.variant = 0;
    }

    private static Object field(Object owner, String name) {
        try {
            // A Class owner gives a static field, read with a null owner; any other object gives
            // an instance field. getDeclaredField finds only fields declared in that exact class.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        }
        catch (Exception e) {
            // A missing or unreadable field fails the test at once.
            throw new AssertionError(e);
        }
    }

    private static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    private static void menu(int entry) {
        // Pressing 2 until the selection is 0 counts entry from the top, whatever was selected
        // before; 5 then opens it.
        while (midlet.fonts.mainMenu.selected > 0) {
            Harness.press(Canvas.KEY_NUM2);
        }
        for (int i = 0; i < entry; i++) {
            Harness.press(Canvas.KEY_NUM8);
        }
        Harness.press(Canvas.KEY_NUM5);
    }

    /**
     * Close panels and notices until the screen runs on its own.
     */
    private static void closePanels() {
        // At most 20 presses, each followed by a 50-tick frame, while a notice or a panel shows.
        for (int i = 0; i < 20 && (midlet.notice != null || game.visible); i++) {
            Harness.press(Canvas.KEY_NUM5);
            Harness.frames(1, 50);
        }
    }

    /**
     * Play the board stage that is running, answering right (or always the first row), until it
     * ends, and return the frames it took.
     */
    private static int playBoard(boolean right) {
        int frames = 0;
        notices = 0;
        // frames counts loop passes, not Harness frames; the loop ends when the screen leaves
        // STAGE or after 5000 passes.
        while (midlet.screen == GameMidlet.STAGE && frames++ < 5000) {
            PlayScreen board = (PlayScreen) field(game, "boardScreen");
            // Notices come before every other check and are counted; b_ expects exactly one.
            if (midlet.notice != null) {
                notices++;
                Harness.press(Canvas.KEY_NUM5);
                continue;
            }
            if (game.visible) {
                // The bonus question panel offers Play on the left; other panels close with 5.
                if (intField(game, "panelKind") == 2) {
                    command(66668);
                }
                else {
                    Harness.press(Canvas.KEY_NUM5);
                }
                continue;
            }
            int phase = intField(board, "phase");
            boolean tutorial = ((Boolean) field(board, "tutorial")).booleanValue();
            int step = intField(board, "tutorialStep");
            if (((Boolean) field(board, "dialogOpen")).booleanValue()) {
                // An open dialog takes 5 only in sub-state 2; in other sub-states it is waited
                // out.
                if (intField(board, "subState") == 2) {
                    Harness.press(Canvas.KEY_NUM5);
                }
                else {
                    Harness.frames(1, 100);
                }
            }
            else if (phase == 2) {
                Harness.press(Canvas.KEY_NUM6);
            }
            else if (phase == 4 && tutorial && step == 1 && !((Boolean) field(board, "pendingAdvance")).booleanValue()) {
                // The tutorial first asks to go back to the question.
                Harness.press(Canvas.KEY_NUM4);
            }
            else if (phase == 4 && tutorial && step >= 3 && step <= 5 && !((Boolean) field(board, "pendingAdvance")).booleanValue()) {
                // Then to use a help option.
                command(66666);
            }
            else if (phase == 4) {
                int[] order = (int[]) field(board, "lineOrder");
                // lineOrder maps each cursor row to an answer, and answer 0 is the right one, so 8
                // steps down until the cursor is on it. With right false the cursor stays where it
                // is.
                while (right && order[intField(board, "cursor")] != 0) {
                    Harness.press(Canvas.KEY_NUM8);
                }
                // The second of two players answers wrong.
                while (game.entryMode == 2 && game.currentPlayer == 1 && order[intField(board, "cursor")] == 0) {
                    Harness.press(Canvas.KEY_NUM8);
                }
                Harness.press(Canvas.KEY_NUM5);
            }
            else if (phase == 9 && game.entryMode == 2 && intField(board, "displayScore") < intField(board, "score")) {
                // Two players' scores are read once they have counted up.
                Harness.frames(1, 100);
            }
            else if (phase == 9) {
                // The finished result is painted into a reader to capture its digits before Next
                // (66670) is chosen.
                DigitReader reader = new DigitReader(new J2SEMutableImage(240, 320));
                midlet.paint(reader);
                resultDigits = reader.digits.toString();
                command(66670);
            }
            else {
                // Any other phase runs on its own, so a long 400-tick frame moves it on.
                Harness.frames(1, 400);
            }
        }
        return frames;
    }

    /**
     * Press the soft key that offers a command, or wait a frame while none does.
     */
    private static void command(int command) {
        // Engine keeps the commands its soft keys offer in static fields, so the Engine class is
        // the owner.
        if (intField(Engine.class, "leftCommand") == command) {
            Harness.press(Harness.SOFT_LEFT);
        }
        else if (intField(Engine.class, "rightCommand") == command) {
            Harness.press(Harness.SOFT_RIGHT);
        }
        else {
            // With no soft key offering the command yet, a 100-tick frame passes, so a caller that
            // loops has time to see it appear.
            Harness.frames(1, 100);
        }
    }

    /**
     * On the map: run until the player can choose, move to a stage and pick it.
     */
    private static void pickStage(int stage) {
        // Waits up to 400 frames for map sub-state 4 with no panel open, closing any panel with 5.
        for (int i = 0; i < 400 && (intField(game, "subState") != 4 || game.visible); i++) {
            if (game.visible) {
                Harness.press(Canvas.KEY_NUM5);
            }
            Harness.frames(1, 100);
        }
        // 6 steps to the next stage and 4 to the one before, until the map is on the wanted stage.
        while (game.stageIndex != stage) {
            Harness.press(game.stageIndex < stage ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        Harness.press(Canvas.KEY_NUM5);
        // Two frames let the screen switch before the check.
        Harness.frames(2, 100);
        assertEquals(GameMidlet.STAGE, midlet.screen);
    }

    private static void leaveMap() {
        pickStageWait();
        // Up to 20 tries at the soft key offering command 13 while the map shows; the panels still
        // open are then closed.
        for (int i = 0; i < 20 && midlet.screen == GameMidlet.MAP; i++) {
            command(13);
            Harness.frames(1, 100);
        }
        closePanels();
        assertEquals(GameMidlet.MENU, midlet.screen);
    }

    /**
     * The same wait as the first loop of pickStage, without choosing a stage.
     */
    private static void pickStageWait() {
        for (int i = 0; i < 400 && (intField(game, "subState") != 4 || game.visible); i++) {
            if (game.visible) {
                Harness.press(Canvas.KEY_NUM5);
            }
            Harness.frames(1, 100);
        }
    }

    @Test
    public void a_playShowsTheIntroThenTheMapAndTheTutorialOpensStage1() {
        menu(0);
        assertEquals(GameMidlet.INTRO, midlet.screen);
        for (int i = 0; i < 200 && midlet.screen == GameMidlet.INTRO; i++) {
            Harness.press(Canvas.KEY_NUM5);
            Harness.frames(2, 400);
        }
        assertEquals(GameMidlet.MAP, midlet.screen);
        // The intro sets record 8 entry 0 to 1.
        assertEquals(1, data.get(8, 0)[0]);
        pickStage(0);
        playBoard(true);
        // The tutorial's end goes through the statistics back to the map, which walks to stage 1.
        assertEquals(GameMidlet.STATS, midlet.screen);
        Harness.press(Canvas.KEY_NUM5);
        Harness.frames(2, 100);
        assertEquals(GameMidlet.MAP, midlet.screen);
        pickStageWait();
        // Stage 1 is opened: its entry in record 1 changes from -1, its fresh value, to 0.
        assertEquals(0, data.get(1, 0)[1]);
        assertEquals(1, game.stageIndex);
        leaveMap();
    }

    @Test
    public void b_aBoardStagePlaysToItsResultAndOpensTheNext() {
        menu(0);
        pickStage(1);
        playBoard(true);
        assertEquals(GameMidlet.STATS, midlet.screen);
        // Record 1 keeps the stage's score, 150, and record 20 keeps its stars, 3.
        assertEquals(150, data.get(1, 0)[1]);
        assertEquals(3, data.get(20, 0)[1]);
        assertEquals(2, data.get(9, 0)[0]);
        // The score went to the score server, and three stars unlocked rewards 0 and 3.
        int[] last = (int[]) ScoreServer.submitted.lastElement();
        assertEquals(150, last[1]);
        assertEquals(1, data.get(23, 0)[0]);
        assertEquals(1, data.get(23, 0)[3]);
        // A notice named the unlocked reward; Next leaves the statistics for the map.
        assertEquals(1, notices);
        // Up to ten tries at Next; each try waits a frame if Next is not offered.
        for (int i = 0; i < 10 && midlet.screen == GameMidlet.STATS; i++) {
            command(66670);
        }
        Harness.frames(1, 100);
        assertEquals(GameMidlet.MAP, midlet.screen);
        pickStageWait();
        // Stage 2 is now open.
        assertEquals(0, data.get(1, 0)[2]);
        leaveMap();
    }

    @Test
    public void c_stage4SpinsTheDialAndOpensAPuzzle() {
        // Stage 4 is opened in the records instead of by playing stages 2 and 3.
        data.get(1, 0)[4] = 0;
        data.get(4, 0)[0] = 4;
        menu(0);
        pickStage(4);
        // ringFinished stays 0 until the dial that 5 starts has stopped.
        assertEquals(0, DialPuzzleScreen.ringFinished);
        Harness.press(Canvas.KEY_NUM5);
        for (int i = 0; i < 200 && DialPuzzleScreen.ringFinished == 0; i++) {
            Harness.frames(1, 100);
        }
        // Two more frames let the game create the puzzle screen.
        Harness.frames(2, 100);
        assertNotNull(field(game, "puzzleScreen"));
        pause(1);
        assertEquals(GameMidlet.MAP, midlet.screen);
        leaveMap();
    }

    private static void pause(int entry) {
        // While the stage shows, closes any panel and offers command 9 until the pause screen
        // opens, at most 20 times.
        for (int i = 0; i < 20 && midlet.screen == GameMidlet.STAGE; i++) {
            if (game.visible) {
                Harness.press(Canvas.KEY_NUM5);
            }
            command(9);
            Harness.frames(1, 100);
        }
        assertEquals(GameMidlet.PAUSE, midlet.screen);
        // Entry 0 continues the stage; entry 1, one press of 8 down, quits to the map; 5 picks it.
        if (entry == 1) {
            Harness.press(Canvas.KEY_NUM8);
        }
        Harness.press(Canvas.KEY_NUM5);
        Harness.frames(1, 100);
    }

    @Test
    public void d_pauseContinuesAndQuitsTheStage() {
        menu(0);
        pickStage(1);
        // Waits up to 100 frames for no panel and board phase 2 before pausing.
        for (int i = 0; i < 100 && (game.visible || intField(field(game, "boardScreen"), "phase") != 2); i++) {
            if (game.visible) {
                Harness.press(Canvas.KEY_NUM5);
            }
            Harness.frames(1, 100);
        }
        pause(0);
        assertEquals(GameMidlet.STAGE, midlet.screen);
        Harness.frames(2, 100);
        pause(1);
        assertEquals(GameMidlet.MAP, midlet.screen);
        leaveMap();
    }

    @Test
    public void e_aQuickGameReachesItsResultAndTheMenu() {
        // Entry 1 starts a quick game straight on a stage in entry mode 1, without the map.
        menu(1);
        assertEquals(GameMidlet.STAGE, midlet.screen);
        assertEquals(1, game.entryMode);
        // Always answering the first row, the quick game ends on the main menu, not the map.
        playBoard(false);
        assertEquals(GameMidlet.MENU, midlet.screen);
    }

    @Test
    public void f_twoPlayersPlayBothRoundsToTheirResult() {
        menu(2);
        assertEquals(2, game.entryMode);
        pickStage(1);
        playBoard(true);
        // Both players' scores were kept, and the result counted each up to its own; back on the
        // map player 1 starts again.
        assertEquals(GameMidlet.MAP, midlet.screen);
        assertEquals(150, game.player1Score);
        assertEquals(0, game.player2Score);
        // The result screen's characters in drawing order, as DigitReader captured them.
        assertEquals("150000", resultDigits);
        leaveMap();
    }

    @Test
    public void g_eachMenuScreenOpensAndLeavesWithItsBackKey() {
        // Entries 3 to 7 match, in order, the screens in the parallel array; the right soft key
        // leaves each one.
        int[] entries = {3, 4, 5, 6, 7};
        int[] screens = {GameMidlet.VARIANT, GameMidlet.TROPHIES, GameMidlet.SCORES, GameMidlet.STATS, GameMidlet.REWARDS};
        for (int i = 0; i < entries.length; i++) {
            menu(entries[i]);
            Harness.frames(2, 100);
            assertEquals(screens[i], midlet.screen);
            Harness.press(Harness.SOFT_RIGHT);
            Harness.frames(2, 100);
            assertEquals(GameMidlet.MENU, midlet.screen);
        }
    }

    @Test
    public void h_theCharacterScreenKeepsOnlyAPickedVariant() {
        menu(3);
        // 4 moves to the other character, and the right soft key leaves without keeping it.
        Harness.press(Canvas.KEY_NUM4);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.frames(2, 100);
        assertEquals(0, game.variant);
        assertEquals(0, data.get(10, 0)[0]);
        menu(3);
        Harness.press(Canvas.KEY_NUM4);
        // 5 picks the character, which sets the game's variant and saves it in record 10 entry 0.
        Harness.press(Canvas.KEY_NUM5);
        Harness.frames(2, 100);
        assertEquals(GameMidlet.MENU, midlet.screen);
        assertEquals(1, game.variant);
        assertEquals(1, data.get(10, 0)[0]);
    }
}
