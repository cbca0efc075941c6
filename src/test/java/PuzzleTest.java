import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * The three grid puzzles, each started as GameScreen starts it: a puzzle stage, the dial spun
 * with 5, and the puzzle it makes when it stops. Keys are pressed like a player's; the test
 * reads only where the right card is.
 */
public class PuzzleTest {

    private static final int KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    private GameMidlet midlet;
    private GameScreen game;
    private DialPuzzleScreen puzzle;
    // As a player sees it: the card that last started turning face down, and its picture.
    private int[] seen = new int[16];
    private int lastDown;
    private int lastDownPicture;

    @Test
    public void scrollPanelWin() throws Exception {
        win(4, ScrollPanel.class);
    }

    @Test
    public void scrollPanelLoss() throws Exception {
        loss(4, ScrollPanel.class);
    }

    @Test
    public void slidePanelWin() throws Exception {
        win(12, SlidePanel.class);
    }

    @Test
    public void slidePanelLoss() throws Exception {
        loss(12, SlidePanel.class);
    }

    @Test
    public void fadePanelWin() throws Exception {
        win(8, FadePanel.class);
    }

    @Test
    public void fadePanelLoss() throws Exception {
        loss(8, FadePanel.class);
    }

    /**
     * The right card through the last attempt shows the win; select then gives the help option
     * back (record 2) and ends the stage.
     */
    private void win(int stage, Class<?> type) throws Exception {
        start(stage, type, 1);
        int colour = GameScreen.screenTypes[stage];
        GameScreen.saveData.get(2, game.variant)[colour] = 0;
        for (int attempt = 1; attempt <= puzzle.maxAttempts; ++attempt) {
            pick(0, attempt, attempt == 1);
        }
        waitFor(8);
        assertTrue(game.visible);
        Engine.key(Harness.SOFT_LEFT, 0);
        assertEquals(1, GameScreen.saveData.get(2, game.variant)[colour]);
        assertEquals(2, game.update(50));
    }

    /**
     * A wrong card shows the loss at once; retry deals the puzzle again, and leave ends the stage
     * without the help option.
     */
    private void loss(int stage, Class<?> type) throws Exception {
        start(stage, type, 5);
        int colour = GameScreen.screenTypes[stage];
        GameScreen.saveData.get(2, game.variant)[colour] = 0;
        pick(1, 1, true);
        waitFor(8);
        assertTrue(game.visible);
        assertEquals(1, puzzle.attempts);
        // Play (66668) on the left tries again, without the intro.
        Engine.key(Harness.SOFT_LEFT, 0);
        pick(1, 1, false);
        waitFor(8);
        // Pass (66669) on the right leaves.
        Engine.key(Harness.SOFT_RIGHT, 0);
        assertEquals(0, GameScreen.saveData.get(2, game.variant)[colour]);
        assertEquals(2, game.update(50));
    }

    /**
     * Starts the stage as the front end does, spins the dial and runs it until it stops. The seed
     * makes the run repeatable: when written, 1 stopped the dial on level 3 and 5 on level 0, but
     * the tests hold for any level.
     */
    private void start(int stage, Class<?> type, long seed) throws Exception {
        midlet = Harness.start();
        game = midlet.game;
        game.stop();
        GameScreen.setSeed(seed);
        game.setEntryMode(6);
        game.stageIndex = stage;
        for (int i = 0; i < 10; ++i) {
            game.enterState(i);
        }
        midlet.screen = GameMidlet.STAGE;
        Harness.frames(1, 50);
        Harness.press(KEY_5);
        for (int i = 0; i < 1000 && DialPuzzleScreen.ringFinished == 0; ++i) {
            Harness.frames(1, 50);
        }
        assertEquals(1, DialPuzzleScreen.ringFinished);
        Field field = GameScreen.class.getDeclaredField("puzzleScreen");
        field.setAccessible(true);
        puzzle = (DialPuzzleScreen) field.get(game);
        assertEquals(type, puzzle.getClass());
        assertEquals(DialPuzzleScreen.targetLevel, puzzle.level);
    }

    /**
     * Plays one attempt: closes the intro panel when it shows, waits for the turn, moves the
     * cursor to the card offset cells after the right one and picks it.
     */
    private void pick(int offset, int attempt, boolean intro) throws Exception {
        if (intro) {
            waitFor(4);
            assertTrue(game.visible);
            Harness.press(KEY_5);
        }
        waitFor(6);
        assertEquals(attempt, puzzle.attempts);
        // Read once the showing is over: SlidePanel's target moves while the cards swap. It must
        // be the card a player would pick: the one card of the named picture, the card that
        // holds the picture shown before the swaps, or the card that turned last.
        int n = puzzle.rows * puzzle.cols;
        int target = target();
        if (puzzle instanceof ScrollPanel) {
            int count = 0;
            for (int i = 0; i < n; ++i) {
                count += puzzle.cellImage[i] == puzzle.cellImage[target] ? 1 : 0;
            }
            assertEquals(1, count);
        } else if (puzzle instanceof SlidePanel) {
            assertEquals(lastDownPicture, puzzle.cellImage[target]);
        } else {
            assertEquals(lastDown, target);
        }
        int cell = (target + offset) % n;
        // Each turn starts on the top left card.
        assertEquals(0, puzzle.col + puzzle.row * puzzle.cols);
        for (int r = cell / puzzle.cols; r > 0; --r) {
            Harness.press(KEY_8);
        }
        for (int c = cell % puzzle.cols; c > 0; --c) {
            Harness.press(KEY_6);
        }
        assertEquals(cell, puzzle.col + puzzle.row * puzzle.cols);
        Harness.press(KEY_5);
        waitFor(7);
    }

    private int target() {
        return ((CardPuzzle) puzzle).target;
    }

    private void waitFor(int state) {
        for (int i = 0; i < 2000 && puzzle.state != state; ++i) {
            Harness.frames(1, 50);
            for (int k = 0; k < 16; ++k) {
                // 0 to 2 is a face-up card starting to turn down.
                if (seen[k] == 0 && puzzle.cellState[k] == 2) {
                    lastDown = k;
                    lastDownPicture = puzzle.cellImage[k];
                }
                seen[k] = puzzle.cellState[k];
            }
        }
        assertEquals(state, puzzle.state);
    }
}
