package evdedex.anon.evdedex.romtransfer;

/**
 * Legends Z-A save layout constants: 32 boxes of 30 slots at a 408-byte stride
 * (344-byte record + 64-byte footer), party slots at a 480-byte stride.
 */
public final class LegendsZASaveLayout {

    private LegendsZASaveLayout() {
    }

    // ---- SCBlocks keys ----
    public static final long BOX_KEY = 224788780L;            // 960 x 408
    public static final long PARTY_KEY = 983673261L;          // 6 x 480
    public static final long MYSTATUS_KEY = 3823672273L;
    public static final long BOXES_UNLOCKED_KEY = 1904366084L;
    public static final long TEAM_INDEXES_KEY = 871601255L;
    public static final long TEAM_LOCKS_KEY = 1616821296L;
    public static final long SAVE_REVISION_KEY = 153507162L;  // u64
    public static final long BOX_NAMES_KEY = 426912905L;
    public static final long CURRENT_BOX_KEY = 24919227L;
    public static final long BOX_WALLPAPERS_KEY = 783397264L;

    // ---- geometry: 30/box, 0x198 slot, party stride 0x1E0 ----
    public static final int BOXES = 32;
    public static final int SLOTS_PER_BOX = 30;
    /**
     * Must equal BOXES * SLOTS_PER_BOX; BOX_BLOCK_LENGTH and the detector's size check depend on
     * it.
     */
    public static final int SLOTS = 960;
    /**
     * RECORD + FOOTER = 344 + 64.
     */
    public static final int BOX_SLOT = 0x198;             // 408
    public static final int RECORD = 0x158;               // 344
    public static final int FOOTER = 0x40;                // 64
    /**
     * Equals RECORD: the presence flag is the first footer byte, i.e. Slot.footer[0].
     */
    public static final int PRESENT_FLAG = 0x158;
    public static final int PARTY_SLOT = 0x1E0;           // 480
    public static final int PARTY_COUNT = 6;
    public static final int PARTY_FLAG_2 = 0x1A0;
    public static final int BOX_BLOCK_LENGTH = SLOTS * BOX_SLOT;  // 391680
    public static final int PARTY_BLOCK_LENGTH = PARTY_COUNT * PARTY_SLOT;  // 2880
    public static final int MYSTATUS_LENGTH = 120;
    static final int SV_BOX_BLOCK_LENGTH = 340560;

    /**
     * Compared with MyStatus byte 4 during detection.
     */
    public static final int VERSION_ZA = 52;

    // ---- legality bounds ----
    public static final int MAX_SPECIES_BASE = 870;
    public static final int MAX_SPECIES_DLC = 1000;
    public static final int MAX_MOVE = 920;
    public static final int MAX_ABILITY = 310;
    public static final int MAX_ITEM_BASE = 2634;
    public static final int MAX_ITEM_DLC = 2684;
    public static final int MAX_BALL = 37;

    /** Offset of a 1-based box/slot within the box block. */
    public static int slotOffset(int box, int slot) {
        // Not range-checked. Box 2, slot 1 gives 30 * 408 = 12240; box 32, slot 30 gives 391272,
        // and that slot ends exactly at BOX_BLOCK_LENGTH.
        return ((box - 1) * SLOTS_PER_BOX + (slot - 1)) * BOX_SLOT;
    }

    public static int partyOffset(int index) {
        // 0-based, unlike slotOffset; index 5 gives 2400.
        return index * PARTY_SLOT;
    }

    /** Species ceiling: the base game when the save revision is 0, otherwise including the DLC. */
    public static int maxSpecies(long revision) {
        // Any nonzero revision, not just 1, selects the DLC ceiling.
        return revision == 0 ? MAX_SPECIES_BASE : MAX_SPECIES_DLC;
    }

    public static int maxItem(long revision) {
        return revision == 0 ? MAX_ITEM_BASE : MAX_ITEM_DLC;
    }
}
