package evdedex.anon.evdedex.romtransfer.pmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * One stored Pokémon record of a PMD save, decoded from fixed bit offsets that
 * differ between Red Rescue Team and Explorers of Sky. {@link PmdTables}
 * resolves the internal identifiers. This class only decodes; it never writes.
 */
public final class PmdPokemon {

    /**
     * One of the 4 move slots: 4-bit flags, the move id, the Ginseng boost, the
     * move's name, and its mainline id (null for PMD-only moves).
     */
    public record Move(int flags, int id, int ginsengBoost, String name, String mainlineId) {
        public boolean exists() { return (flags & 0x1) != 0; }
        public boolean linked() { return (flags & 0x2) != 0; }
        public boolean enabled() { return (flags & 0x4) != 0; }
        public boolean set() { return (flags & 0x8) != 0; }
        /** No mainline equivalent for this move. */
        public boolean pmdOnly() { return mainlineId == null; }
    }

    private final PmdSave.Game game;
    private final int index;
    private final byte[] raw;
    private final int bitLength;

    /**
     * @param rawRecord exactly {@code ceil(bitLength(game)/8)} bytes
     */
    PmdPokemon(PmdSave.Game game, int index, byte[] rawRecord) {
        this.game = game;
        this.index = index;
        this.bitLength = bitLength(game);
        // Sizes work out to 323 bits -> (323+7)/8 = 41 bytes, and 362 bits -> 46 bytes.
        if (rawRecord.length != (bitLength + 7) / 8) {
            throw new IllegalArgumentException(
                    "record must be " + ((bitLength + 7) / 8) + " bytes");
        }
        // The bytes are copied, so later changes to the caller's array do not affect this record.
        this.raw = rawRecord.clone();
    }

    /** Record width in bits for the given game. */
    public static int bitLength(PmdSave.Game game) {
        return switch (game) {
            case RED_RESCUE_TEAM -> 323;
            case EXPLORERS_OF_SKY -> 362;
            default -> throw new IllegalArgumentException("unsupported game " + game);
        };
    }

    /** A record not taken from a save slot; its index is -1. */
    public static PmdPokemon fromRaw(PmdSave.Game game, byte[] rawRecord) {
        return new PmdPokemon(game, -1, rawRecord);
    }

    /** A copy of the record bytes. */
    public byte[] rawBytes() {
        return raw.clone();
    }

    public int rawBitLength() {
        return bitLength;
    }

    // -------- bit access --------

    private boolean sky() {
        return game == PmdSave.Game.EXPLORERS_OF_SKY;
    }

    /**
     * Every field read here is at most 24 bits wide, so the int cast cannot lose bits.
     */
    private int bits(int pos, int n) {
        return (int) PmdSave.readBits(raw, pos, n);
    }

    // -------- identity --------

    public PmdSave.Game game() { return game; }

    public int index() { return index; }

    public boolean present() {
        // Red Rescue Team has no separate presence bit: a non-zero level (bits 0..6) marks the
        // slot as used.
        return sky() ? bits(0, 1) != 0 : bits(0, 7) != 0;
    }

    public int level() {
        return sky() ? bits(1, 7) : bits(0, 7);
    }

    /**
     * Monster id. In Sky the ids come in 600-id blocks, see {@link #genderBlock}.
     */
    public int monsterId() {
        // Sky ids are 11 bits (0..2047) and Red Rescue Team ids are 9 bits (0..511).
        return sky() ? bits(8, 11) : bits(7, 9);
    }

    public int speciesSlot() {
        return PmdTables.speciesSlot(game, monsterId());
    }

    public int genderBlock() {
        // Example: monster id 1205 gives 1205 / 600 = block 2. Red Rescue Team always gives 0.
        return sky() ? monsterId() / 600 : 0;
    }

    public int nationalDex() {
        return PmdTables.nationalDex(game, monsterId());
    }

    public String speciesName() {
        return PmdTables.speciesName(game, monsterId());
    }

    public String form() {
        return PmdTables.form(game, monsterId());
    }

    public PmdTables.Gender gender() {
        return PmdTables.gender(game, monsterId());
    }

    public boolean isShiny() {
        return sky() && speciesSlot() == 279;
    }

    public int metDungeon() {
        return sky() ? bits(19, 8) : bits(16, 7);
    }

    public String metDungeonName() {
        return PmdTables.dungeonName(game, metDungeon());
    }

    public int metFloor() {
        return sky() ? bits(27, 7) : bits(23, 7);
    }

    public int levelAtFirstEvolution() {
        return sky() ? bits(35, 7) : bits(30, 7);
    }

    public int levelAtSecondEvolution() {
        return sky() ? bits(42, 7) : bits(37, 7);
    }

    public int unknownBit34() {
        return sky() ? bits(34, 1) : 0;
    }

    public int iq() {
        return sky() ? bits(49, 10) : bits(44, 10);
    }

    public int maxHp() {
        return sky() ? bits(59, 10) : bits(54, 10);
    }

    public int attack() {
        return sky() ? bits(69, 8) : bits(64, 8);
    }

    public int spAttack() {
        return sky() ? bits(77, 8) : bits(72, 8);
    }

    public int defense() {
        return sky() ? bits(85, 8) : bits(80, 8);
    }

    public int spDefense() {
        return sky() ? bits(93, 8) : bits(88, 8);
    }

    public int exp() {
        return sky() ? bits(101, 24) : bits(96, 24);
    }

    /** IQ skill flags, one bit per skill. */
    public BitSet iqSkillFlags() {
        int pos = sky() ? 125 : 120;
        // Sky has 69 flags at bits 125..193 and Red Rescue Team has 24 at 120..143. In both games
        // tactic starts right after the last flag.
        int n = sky() ? 69 : 24;
        BitSet flags = new BitSet(n);
        for (int i = 0; i < n; i++) if (bits(pos + i, 1) != 0) flags.set(i);
        return flags;
    }

    public int tactic() {
        return sky() ? bits(194, 4) : bits(144, 4);
    }

    /** Held item id; always 0 for Sky records. */
    public int heldItemId() {
        // Sky records hold no item bits, so these accessors return 0 without reading.
        return sky() ? 0 : bits(148, 8);
    }

    public int heldItemQuantity() {
        return sky() ? 0 : bits(156, 7);
    }

    public String heldItemName() {
        // An id of 0 means no item, and the table lookup is skipped.
        return heldItemId() == 0 ? "" : PmdTables.itemName(game, heldItemId());
    }

    /** All four move slots, including empty ones. */
    public List<Move> moveSlots() {
        List<Move> moves = new ArrayList<>(4);
        int base = sky() ? 198 : 163;
        int stride = sky() ? 21 : 20;
        int idBits = sky() ? 10 : 9;
        for (int slot = 0; slot < 4; slot++) {
            // Each slot is 4 flag bits + id bits + 7 boost bits, i.e. 21 for Sky and 20 for Red
            // Rescue Team, so slots are contiguous. Example: Sky slot 2 starts at 198 + 2*21 =
            // 240, and the four slots end at 282, where the name begins.
            int p = base + slot * stride;
            int flags = bits(p, 4);
            int id = bits(p + 4, idBits);
            int boost = bits(p + 4 + idBits, 7);
            moves.add(new Move(flags, id, boost, PmdTables.moveName(game, id),
                    PmdTables.mainlineMoveId(game, id)));
        }
        return moves;
    }

    /** Existing moves only, in slot order. */
    public List<Move> moves() {
        List<Move> existing = new ArrayList<>(4);
        for (Move m : moveSlots()) if (m.exists()) existing.add(m);
        return existing;
    }

    /** Raw nickname, up to 10 characters, ending at the first zero byte. */
    public String nameRaw() {
        // The name is 10 bytes = 80 bits and ends the record: 282+80 = 362 (Sky), 243+80 = 323
        // (Red Rescue Team).
        int pos = sky() ? 282 : 243;
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int c = bits(pos + 8 * i, 8);
            // A name using all 10 bytes has no zero terminator; the loop bound ends it.
            if (c == 0) break;
            // Each byte becomes a char 0..255 unchanged; converting to readable text is left to
            // PmdTables.display.
            t.append((char) c);
        }
        return t.toString();
    }

    /** The nickname decoded for display. */
    public String name() {
        return PmdTables.display(nameRaw());
    }

    /** Whether the raw name differs from the game's default name for the species. */
    public boolean isNicknamed() {
        // The comparison is on raw game bytes, not on display text.
        return !nameRaw().equals(PmdTables.defaultNameRaw(game, monsterId()));
    }

    @Override
    public String toString() {
        StringBuilder mv = new StringBuilder();
        for (Move m : moves()) {
            if (mv.length() > 0) mv.append(", ");
            mv.append(m.name()).append('#').append(m.id());
            if (m.ginsengBoost() > 0) mv.append('+').append(m.ginsengBoost());
        }
        String f = form();
        return String.format(
                "#%d %s%s (dex %d%s) L%d \"%s\" IQ %d HP %d Atk %d SpA %d Def %d SpD %d EXP %d "
                        + "met %s/%dF moves [%s]%s",
                index, speciesName(), f.isEmpty() ? "" : "-" + f, nationalDex(),
                sky() ? ", " + gender().name().toLowerCase() : "", level(), name(), iq(), maxHp(),
                attack(), spAttack(), defense(), spDefense(), exp(), metDungeonName(), metFloor(),
                mv, heldItemId() != 0 ? " item " + heldItemName() : "");
    }

    @Override
    public boolean equals(Object o) {
        // The index is ignored: identical bytes from different slots, or from fromRaw, compare
        // equal. hashCode also omits the index, which keeps the two consistent.
        return o instanceof PmdPokemon p && p.game == game && Arrays.equals(p.raw, raw);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(raw) * 31 + game.hashCode();
    }
}
