/**
 * The base of the three grid puzzles: each attempt ends with the player's pick of one card,
 * and the reveal turns it face up, cracked when wrong, with a missed target turned up too.
 */
public abstract class CardPuzzle extends DialPuzzleScreen {
    // How long the answer shows before the attempt ends, in ms.
    private static final int REVEAL_MS = 1200;
    // The cell of the right card, and the cell picked, -1 before the pick. Like every field of
    // the puzzles, neither has an initialiser: the base constructor runs onLoad and onRetry
    // before initialisers would run, and they would then undo what those set.
    protected int target;
    protected int picked;
    // The time the reveal has left, 0 before it starts.
    private int revealLeft;

    protected CardPuzzle(int level, int mode) {
        super(level, mode);
    }

    /**
     * The turn has no time limit: it ends with the pick.
     */
    protected boolean isTimeUp(int dt) {
        return picked >= 0;
    }

    /**
     * Runs the reveal. The first call turns the pick face up (state 0), or cracked (5) when wrong
     * with the target turned up too, and starts the countdown. Returns 0 until it ends, then 1 for
     * right and 2 for wrong.
     */
    protected int pickChoice(int dt) {
        if (revealLeft <= 0) {
            setCellState(picked, picked == target ? 0 : 5);
            if (picked != target) {
                setCellState(target, 0);
            }
            revealLeft = REVEAL_MS;
            return 0;
        }
        // The countdown waits for the cards to finish turning, so the answer shows for a full
        // REVEAL_MS.
        if (turning()) {
            return 0;
        }
        revealLeft -= dt;
        if (revealLeft > 0) {
            return 0;
        }
        return picked == target ? 1 : 2;
    }

    /**
     * Whether a card in use is still turning.
     */
    protected final boolean turning() {
        // Only the rows * cols cells in use are checked; states 2 to 4 count as turning.
        for (int i = rows * cols - 1; i >= 0; --i) {
            if (cellState[i] >= 2 && cellState[i] <= 4) {
                return true;
            }
        }
        return false;
    }
}
