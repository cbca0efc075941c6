import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved records of both variants, kept in one record store. Record 0 holds the nine trophy
 * flags of each variant.
 */
public final class SaveData {

    private static final String STORE = "save";
    private static SaveData instance;

    // values[record][variant] is the live array of one record.
    private int[][][] values = new int[24][][];

    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    private SaveData() {
        // Only record 0 exists from the start; other records must be added before load so their
        // saved values have somewhere to go.
        addRecord(0, 9);
    }

    public void addRecord(int id, int size) {
        // id must be below 24, the length of values; a slot never added stays null and is neither
        // saved nor loaded.
        values[id] = new int[2][size];
        for (int v = 0; v < 2; v++) {
            // Fresh values: record 1 is -1 (locked) but stage 0, record 2 is 1 (help option
            // available) and record 20 is -1 (not played).
            for (int i = 0; i < size; i++) {
                // Records other than 1, 2 and 20 start at 0.
                if (id == 1 || id == 20) {
                    values[id][v][i] = id == 1 && i == 0 ? 0 : -1;
                }
                else if (id == 2) {
                    values[id][v][i] = 1;
                }
            }
        }
    }

    public int[] get(int record, int variant) {
        return values[record][variant];
    }

    /**
     * Read the records saved before; records without saved values keep their fresh values.
     */
    public void load() {
        byte[] data = read(STORE);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Layout: the record count, then for each record its id, its size, size ints for
            // variant 0 and size ints for variant 1.
            for (int count = in.readInt(); count > 0; count--) {
                int id = in.readInt();
                int size = in.readInt();
                for (int v = 0; v < 2; v++) {
                    for (int i = 0; i < size; i++) {
                        int value = in.readInt();
                        // Values are read even when dropped, so the stream stays in step past
                        // records not added or longer than they are now.
                        if (values[id] != null && i < values[id][v].length) {
                            values[id][v][i] = value;
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // Values read before the failure stay; the rest keep their fresh values.
            e.printStackTrace();
        }
    }

    public void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int count = 0;
            for (int id = 0; id < values.length; id++) {
                if (values[id] != null) {
                    count++;
                }
            }
            out.writeInt(count);
            for (int id = 0; id < values.length; id++) {
                if (values[id] != null) {
                    out.writeInt(id);
                    // Variant 0's length stands for both; addRecord gives both variants the same
                    // size.
                    out.writeInt(values[id][0].length);
                    for (int v = 0; v < 2; v++) {
                        for (int i = 0; i < values[id][v].length; i++) {
                            out.writeInt(values[id][v][i]);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        write(STORE, bytes.toByteArray());
    }

    /**
     * The one record of a record store, or null when it has none.
     */
    public static byte[] read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids of a record store start at 1.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keep data as the one record of a record store.
     */
    public static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grant one trophy whose rule now holds.
     * @return the trophy's index, or -1 when no new trophy is earned.
     */
    public int nextUnlock(int unused, int variant) {
        int[] flags = values[0][variant];
        for (int i = 0; i < flags.length; i++) {
            // 0 is not earned, 1 earned. One trophy per call, lowest index first, so a caller
            // repeats until -1 to collect them all.
            if (flags[i] == 0 && earned(i, variant)) {
                flags[i] = 1;
                return i;
            }
        }
        return -1;
    }

    private boolean earned(int trophy, int variant) {
        switch (trophy) {
            case 0:
                return get(19, variant)[0] >= 50;
            case 1:
                return get(12, variant)[0] > 0;
            case 2:
                return get(14, variant)[0] > 0;
            case 3:
                return get(15, variant)[0] > 0;
            case 4:
                return get(13, variant)[0] > 0;
            case 5:
                return get(22, variant)[0] > 0;
            case 6:
                return get(5, variant)[0] >= 1000;
            case 7:
            case 8:
                // Three stars on any stage, or a star on every board stage after the tutorial.
                int[] stars = get(20, variant);
                // Starts at 1, skipping stage 0. A stage never played holds -1, so it fails trophy
                // 8.
                for (int i = 1; i < stars.length; i++) {
                    if (trophy == 7 && stars[i] == 3) {
                        return true;
                    }
                    if (trophy == 8 && GameScreen.screenTypes[i] == 3 && stars[i] < 1) {
                        return false;
                    }
                }
                // Reached only without an early return: trophy 7 found no three-star stage, trophy
                // 8 found no board stage short of a star.
                return trophy == 8;
            default:
                return false;
        }
    }
}
