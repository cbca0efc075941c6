/*
 * Checks SaveData on the running game's records: the start values of a fresh save, a save-and-load
 * round trip, and the trophy rules that nextUnlock applies. The methods run in name order on one
 * shared SaveData, so the start values are read before this class writes any record, and the
 * trophy rules run after the round trip has already changed some records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveDataTest {

    private static SaveData data;

    @BeforeClass
    public static void boot() throws Exception {
        Harness.start();
        data = GameScreen.saveData;
    }

    @Test
    public void a_freshRecordsHoldTheirStartValues() {
        // Record 1 starts with entry 0 at 0 and the other 14 entries at -1; record 20 starts with
        // all 15 at -1.
        int[] open = new int[15];
        int[] unplayed = new int[15];
        for (int i = 1; i < 15; i++) {
            open[i] = -1;
        }
        java.util.Arrays.fill(unplayed, -1);
        // Both variants, 0 and 1, start alike.
        for (int v = 0; v < 2; v++) {
            assertArrayEquals(open, data.get(1, v));
            assertArrayEquals(new int[]{1, 1, 1}, data.get(2, v));
            assertArrayEquals(unplayed, data.get(20, v));
            assertArrayEquals(new int[9], data.get(0, v));
            assertArrayEquals(new int[5], data.get(23, v));
            assertArrayEquals(new int[1], data.get(5, v));
        }
    }

    @Test
    public void b_savedRecordsComeBackOnLoad() {
        data.get(1, 1)[3] = 120;
        data.get(5, 0)[0] = 450;
        data.get(0, 1)[4] = 1;
        data.save();
        // The values are overwritten after save, so the asserts pass only if load brings back the
        // saved ones.
        data.get(1, 1)[3] = -1;
        data.get(5, 0)[0] = 0;
        data.get(0, 1)[4] = 0;
        data.load();
        assertEquals(120, data.get(1, 1)[3]);
        assertEquals(450, data.get(5, 0)[0]);
        assertEquals(1, data.get(0, 1)[4]);
    }

    @Test
    public void c_eachTrophyIsGrantedOnceWhenItsRuleHolds() {
        // For each trophy: the record and entry its rule reads, a value short of it and one that
        // meets it.
        int[][] rules = {{19, 0, 49, 50}, {12, 0, 0, 1}, {14, 0, 0, 1}, {15, 0, 0, 1}, {13, 0, 0, 1}, {22, 0, 0, 1},
            {5, 0, 999, 1000}, {20, 2, 2, 3}};
        int variant = 0;
        for (int trophy = 0; trophy < rules.length; trophy++) {
            int[] rule = rules[trophy];
            // With the short value no trophy may be due.
            data.get(rule[0], variant)[rule[1]] = rule[2];
            assertEquals("trophy " + trophy, -1, data.nextUnlock(-100, variant));
            data.get(rule[0], variant)[rule[1]] = rule[3];
            // Meeting the rule grants exactly this trophy.
            assertEquals(trophy, data.nextUnlock(-100, variant));
            // A second call finds nothing, so each trophy is granted once; because met values stay
            // set, later rounds also check that earlier trophies are not granted again.
            assertEquals(-1, data.nextUnlock(-100, variant));
        }
        // Trophy 8 needs a star on every board stage after the tutorial; puzzle stages don't count.
        int[] stars = data.get(20, variant);
        for (int i = 1; i < 15; i++) {
            // Stages of screen type 3 get one star and the others -1.
            stars[i] = GameScreen.screenTypes[i] == 3 ? 1 : -1;
        }
        // A count of 0 at stage 14 holds the trophy back, so the rule reads that stage.
        stars[14] = 0;
        assertEquals(-1, data.nextUnlock(-100, variant));
        stars[14] = 1;
        assertEquals(8, data.nextUnlock(-100, variant));
        // Granting trophy 8 sets its entry in record 0.
        assertEquals(1, data.get(0, variant)[8]);
        // Variant 1's records are separate, so no trophy is due there.
        assertEquals(-1, data.nextUnlock(-100, 1));
    }
}
