import javax.microedition.lcdui.Graphics;

/**
 * The puzzle of stage colour 1 (mode 1): one row of cards. The target card is shown and turned
 * face down, then pairs of cards slide and swap places; the player picks where the target went.
 * Higher levels deal more cards and make more, quicker swaps.
 */
public final class SlidePanel extends CardPuzzle {
    // Cards in the row, swaps, and ms a swap takes, for levels 0..3.
    private static final int[] COLS = new int[]{3, 3, 4, 4};
    private static final int[] SWAPS = new int[]{3, 5, 6, 8};
    private static final int[] SWAP_MS = new int[]{800, 650, 500, 400};
    // How long the target stays face up, in ms.
    private static final int SHOW_MS = 1500;
    // Text ids: the named target, and the first picture name.
    private static final int FOLLOW_TEXT = 1966112;
    private static final int NAME_TEXT = 1966114;
    // None of the fields below has an initialiser: the base constructor runs onLoad and onRetry
    // before initialisers would run, and they would then undo what those set.
    // 0 turn the target up, 1 show it, 2 start a swap, 3 slide, 4 the player's turn; target is
    // the cell that holds the target card now.
    private int phase;
    private int wait;
    private int swapsLeft;
    // The two cells changing places, their home x, and the row's y.
    private int swapA;
    private int swapB;
    private int homeA;
    private int homeB;
    private int homeY;

    public SlidePanel(int level) {
        super(level, 1);
    }

    protected void onLoad() {
        level = kind;
        rows = 1;
        cols = COLS[kind];
        lockVertical = true;
        maxAttempts = 3;
        timed = true;
    }

    /**
     * Deals different pictures face down and picks the target card.
     */
    protected void onRetry() {
        int[] pictures = new int[8];
        for (int i = 0; i < 8; ++i) {
            pictures[i] = i;
        }
        // All eight are shuffled and the first cols are dealt, so no two cards share a picture.
        for (int i = 7; i > 0; --i) {
            int j = GameScreen.randomInt(i + 1);
            int t = pictures[i];
            pictures[i] = pictures[j];
            pictures[j] = t;
        }
        for (int i = 0; i < cols; ++i) {
            cellImage[i] = pictures[i];
            cellState[i] = 1;
            cellTimer[i] = 0;
        }
        target = GameScreen.randomInt(cols);
        swapsLeft = SWAPS[level];
        row = 0;
        col = 0;
        inputLocked = true;
        picked = -1;
        phase = 0;
        hideMessage();
    }

    protected boolean isKeyDone(int dt) {
        // Each step waits until no card is turning.
        if (turning()) {
            return false;
        }
        switch (phase) {
            case 0: {
                // State 0 is face up, 1 face down.
                setCellState(target, 0);
                String name = Engine.getText(NAME_TEXT + cellImage[target]);
                showMessage(Engine.formatText(Engine.getText(FOLLOW_TEXT), new String[]{name}), true);
                wait = SHOW_MS;
                phase = 1;
                return false;
            }
            case 1: {
                wait -= dt;
                if (wait > 0) {
                    return false;
                }
                setCellState(target, 1);
                phase = 2;
                return false;
            }
            case 2: {
                swapA = GameScreen.randomInt(cols);
                // The offset of 1 to cols - 1 never lands back on swapA. Example: cols 3, swapA 2,
                // offset 2 gives swapB = 4 % 3 = 1.
                swapB = (swapA + 1 + GameScreen.randomInt(cols - 1)) % cols;
                homeA = cellX[0][swapA];
                homeB = cellX[0][swapB];
                // One row, so swapA's y serves both cards.
                homeY = cellY[0][swapA];
                wait = 0;
                phase = 3;
                return false;
            }
        }
        // Only phase 3 gets here; each call slides one step.
        int span = SWAP_MS[level];
        // Clamped so the last step ends exactly at the other card's home.
        wait = Math.min(wait + dt, span);
        // The two cards slide along arcs, A above the row and B below, half a card high at the
        // middle, so they pass without covering each other.
        int lift = cellHeight * wait * (span - wait) * 2 / (span * span);
        // Example of the lift: span 800 at wait 400 gives cellHeight * 400 * 400 * 2 / 640000 =
        // cellHeight / 2, and 0 at both ends.
        cellX[0][swapA] = homeA + (homeB - homeA) * wait / span;
        cellX[0][swapB] = homeB + (homeA - homeB) * wait / span;
        cellY[0][swapA] = homeY - lift;
        cellY[0][swapB] = homeY + lift;
        if (wait < span) {
            return false;
        }
        // The cells go back to their homes and trade pictures instead; the target moves with its
        // picture. Both are face down, so this looks the same.
        cellX[0][swapA] = homeA;
        cellX[0][swapB] = homeB;
        cellY[0][swapA] = homeY;
        cellY[0][swapB] = homeY;
        int t = cellImage[swapA];
        cellImage[swapA] = cellImage[swapB];
        cellImage[swapB] = t;
        if (target == swapA) {
            target = swapB;
        } else if (target == swapB) {
            target = swapA;
        }
        // swapsLeft counts finished swaps; level 0 makes three.
        if (--swapsLeft > 0) {
            phase = 2;
            return false;
        }
        inputLocked = false;
        phase = 4;
        return true;
    }

    /**
     * Picks the card under the cursor, once an attempt.
     */
    protected void onCancel() {
        if (picked < 0) {
            // One row, so the column is the cell index.
            picked = col;
            inputLocked = true;
        }
    }

    protected void paintContent(Graphics g) {
        paintBoard(g);
        // Example: board 200 and header 40 put the row at y 120 and the message a card and a half
        // below it.
        if (messageShown) {
            // Below the row, clear of the cards sliding under it.
            paintMessage(g, screenWidth >> 1, (boardHeight + headerHeight >> 1) + cellHeight * 3 / 2);
        }
    }

    /**
     * Centres the one row across the screen and between the header and the board's bottom.
     */
    protected void layoutCells() {
        // Example: three cards leave one slot free, so the row moves half a step right.
        int dx = (4 - COLS[kind]) * stepX >> 1;
        for (int k = 0; k < 4; ++k) {
            cellX[0][k] += dx;
            // y is set outright, not shifted, and all four cells move, used or not.
            cellY[0][k] = boardHeight + headerHeight >> 1;
        }
    }
}
