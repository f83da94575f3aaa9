package evdedex.anon.evdedex.romtransfer;

/**
 * The PC-box geometry of one Switch save, so a writer can find a slot without
 * recomputing it. Geometry lives here and only here.
 * <p>
 * Every layout has 32 boxes of 30 slots; slots are {@link #slotSize} bytes
 * apart, and {@link #reservedTail} bytes follow the last slot in the box block.
 */
public enum SwitchSaveLayout {

    /**
     * Arguments are boxKey, format, slotSize, reservedTail, maxSpecies, partyKey, hasBattleTeams.
     * SWSH and SV share a box key and SWSH and PLA share a party key, so no key alone identifies a
     * game.
     */
    SWSH(0x0D66012CL, SwitchPokeCrypto.Format.PK8, 0x158, 0, 0x382, 0x2985FE5DL, true),
    PLA(0x47E1CEABL, SwitchPokeCrypto.Format.PA8, 0x168, 0, 0x389, 0x2985FE5DL, false),
    SV(0x0D66012CL, SwitchPokeCrypto.Format.PK9, 0x158, 0x2850, 0x401, 0x3AA1A9ADL, true);

    public static final int BOXES = 32;
    public static final int SLOTS_PER_BOX = 30;
    /**
     * 32 * 30 = 960 slots.
     */
    public static final int SLOTS = BOXES * SLOTS_PER_BOX;

    /** Battle Team membership: 36 two-byte entries, 6 per team, each packed
     *  {@code ((box - 1) << 8) | (slot - 1)}; a negative entry is empty. */
    public static final long TEAM_INDEXES_KEY = 0x33F39467L;
    /** Lock bits: bit t = Battle Team t is locked. */
    public static final long TEAM_LOCKS_KEY = 0x605EBC30L;

    /** Block key of the whole PC. */
    public final long boxKey;
    public final SwitchPokeCrypto.Format format;
    /** Byte distance between consecutive slots within a box. */
    public final int slotSize;
    /** Tail bytes after the last slot that we must not reinterpret. */
    public final int reservedTail;
    public final int maxSpecies;
    /** Current-party block key. */
    public final long partyKey;
    /** True where a battle team can hold a Pokemon that this layout puts in a box. */
    public final boolean hasBattleTeams;

    SwitchSaveLayout(long boxKey, SwitchPokeCrypto.Format format, int slotSize,
            int reservedTail, int maxSpecies, long partyKey, boolean hasBattleTeams) {
        this.boxKey = boxKey;
        this.format = format;
        this.slotSize = slotSize;
        this.reservedTail = reservedTail;
        this.maxSpecies = maxSpecies;
        this.partyKey = partyKey;
        this.hasBattleTeams = hasBattleTeams;
    }

    public int boxBlockLength() {
        // Examples: SWSH 960 * 0x158 = 0x50A00; SV 0x50A00 + 0x2850 = 0x53250; PLA 960 * 0x168 =
        // 0x54600.
        return SLOTS * slotSize + reservedTail;
    }

    /**
     * Box and slot are 1-based and not range-checked here, so callers must validate them. Example:
     * box 2 slot 1 with slotSize 0x158 gives 30 * 0x158 = 0x2850.
     */
    public int slotOffset(int box, int slot) {
        return ((box - 1) * SLOTS_PER_BOX + (slot - 1)) * slotSize;
    }

    /** The layout for a source game, or null for one this app does not write. */
    public static SwitchSaveLayout of(RomPokemonRecord.SourceGame game) {
        if (game == null) return null;
        // Any family other than the three Switch ones yields null.
        return switch (game.family) {
            case SWITCH_SWSH -> SWSH;
            case SWITCH_PLA -> PLA;
            case SWITCH_SV -> SV;
            default -> null;
        };
    }
}
