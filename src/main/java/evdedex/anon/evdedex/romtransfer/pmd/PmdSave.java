package evdedex.anon.evdedex.romtransfer.pmd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Structural model of a Mystery Dungeon save file.
 *
 * <p>The save holds checksummed blocks; each block starts with a 32-bit checksum
 * stored little-endian in its first four bytes. The checksum is the unsigned
 * 32-bit sum of the little-endian u32s of the block's body (the end of the range
 * is exclusive).
 *
 * <p>The Pokémon storage is read from the loaded block (the valid primary, else
 * the valid backup). On {@link #encode()} the storage area is copied as a bit
 * range from the edited working copy into both the primary and the backup of the
 * original bytes, and each of those two blocks gets its checksum recomputed.
 * Everything else stays byte-exact. Writing requires both primary and backup to
 * be valid.
 */
public final class PmdSave {

    /**
     * The title appears in the exception and refusal messages built by this class and by the
     * storage.
     */
    public enum Game {
        RED_RESCUE_TEAM("Pokemon Mystery Dungeon: Red Rescue Team"),
        EXPLORERS_OF_SKY("Pokemon Mystery Dungeon: Explorers of Sky"),
        EXPLORERS_OF_TIME_DARKNESS("Pokemon Mystery Dungeon: Explorers of Time/Darkness"),
        UNKNOWN("unknown");

        public final String title;

        Game(String title) {
            this.title = title;
        }
    }

    /**
     * One checksummed block: bytes {@code [checksumStart, checksumEnd)} are summed in
     * little-endian u32s and compared against the u32 stored at {@code offset}.
     */
    public record Block(String name, int offset, int checksumStart, int checksumEnd, long stored, long computed) {
        /**
         * Both values lie in 0..0xFFFFFFFF: stored comes from u32 and computed is masked by
         * checksum, so plain equality is enough.
         */
        public boolean valid() {
            return stored == computed;
        }

        @Override
        public String toString() {
            return String.format("%s @0x%X sum[0x%X,0x%X) stored=%08X computed=%08X %s", name, offset, checksumStart,
                    checksumEnd, stored, computed, valid() ? "OK" : "BAD");
        }
    }

    // ---- layout constants (byte offsets) ----

    static final byte[] EOS_MAGIC = "POKE_DUN_SORA".getBytes(StandardCharsets.US_ASCII);
    static final byte[] RRT_MAGIC = "POKE_DUNGEON__05".getBytes(StandardCharsets.US_ASCII);

    /** Sky: primary, backup (+0xC800), quicksave (+0x19000). */
    static final int EOS_PRIMARY = 0x00000, EOS_BACKUP = 0x0C800, EOS_QUICKSAVE = 0x19000;
    /** Sky checksum ends, relative to the block offset. */
    static final int EOS_BLOCK_SUM_END = 0xB65C, EOS_QUICK_SUM_END = 0x5800;
    /**
     * 555 records of 362 bits are 200,910 bits, or 25,114 bytes from 0x464, ending at 0x667E,
     * inside the checksummed body that ends at 0xB65C.
     */
    static final int EOS_STORAGE = 0x464, EOS_SLOTS = 555, EOS_BITS = 362;

    /** RRT: primary, backup (+0x6000), sector-2 replica (+0x10000), header (+0x1F000). */
    static final int RRT_PRIMARY = 0x00000, RRT_BACKUP = 0x06000, RRT_SECTOR2 = 0x10000, RRT_HEADER = 0x1F000;
    /**
     * All three ends are relative to their block's offset, like the Sky ends.
     */
    static final int RRT_BLOCK_SUM_END = 0x57D4, RRT_SECTOR2_SUM_END = 0x4800, RRT_HEADER_SUM_END = 0x0800;
    /** RRT magic string offset within a block. */
    static final int RRT_MAGIC_AT = 0x404;
    /**
     * 413 records of 323 bits are 133,399 bits, or 16,675 bytes from 0x448, ending well before
     * 0x57D4.
     */
    static final int RRT_STORAGE = 0x448, RRT_SLOTS = 413, RRT_BITS = 323;

    /** Time/Darkness: backup block offset and checksum end. */
    static final int TD_BACKUP = 0x10000, TD_SUM_END = 0xDC7C;

    private final Game game;
    /** The original bytes, untouched — the encode base for the fields outside storage. */
    private final byte[] original;
    /** The working copy that storage edits mutate; {@link #encode()} copies its storage area out. */
    final byte[] work;
    private final List<Block> blocks;
    /** Offset of the block the in-memory model was parsed from (the valid primary, else backup). */
    private final int loadedBlock;
    private PmdStorage storage;

    private PmdSave(Game game, byte[] original, List<Block> blocks, int loadedBlock) {
        this.game = game;
        this.original = original;
        // Edits go to this copy only, so original stays the base for encode and for the header
        // reads.
        this.work = original.clone();
        this.blocks = blocks;
        this.loadedBlock = loadedBlock;
    }

    /** Identify the game from the save bytes (magic strings, else per-block checksums). */
    public static Game detect(byte[] s) {
        // Null yields UNKNOWN, so parse fails with IllegalArgumentException rather than a
        // NullPointerException.
        if (s == null) {
            return Game.UNKNOWN;
        }
        // matches checks bounds, so short arrays just fail to match here.
        if (matches(s, 0x04, EOS_MAGIC) || matches(s, EOS_BACKUP + 0x04, EOS_MAGIC)) {
            return Game.EXPLORERS_OF_SKY;
        }
        if (matches(s, RRT_MAGIC_AT, RRT_MAGIC) || matches(s, RRT_BACKUP + RRT_MAGIC_AT, RRT_MAGIC)
                || matches(s, RRT_HEADER + 0x04, RRT_MAGIC)) {
            return Game.RED_RESCUE_TEAM;
        }
        // Time/Darkness is recognised only by a matching primary or backup checksum, and the array
        // must reach the end of the backup body. A stored value of 0 or 0xFFFFFFFF is rejected,
        // since a zero-filled region sums to 0 and would pass. parse still rejects this game.
        if (s.length >= TD_BACKUP + TD_SUM_END
                && (u32(s, 0) == checksum(s, 0x04, TD_SUM_END)
                        || u32(s, TD_BACKUP) == checksum(s, TD_BACKUP + 4, TD_BACKUP + TD_SUM_END))
                && u32(s, 0) != 0 && u32(s, 0) != 0xFFFFFFFFL) {
            return Game.EXPLORERS_OF_TIME_DARKNESS;
        }
        return Game.UNKNOWN;
    }

    /**
     * Parse a save. Bad checksums are reported by {@link #blocks()}/{@link #primaryValid()};
     * throws when the bytes aren't a supported Mystery Dungeon save, are too short,
     * or when neither the primary nor the backup block is valid.
     */
    public static PmdSave parse(byte[] s) {
        // UNKNOWN and Time/Darkness both reach the default branch and throw.
        Game game = detect(s);
        List<Block> blocks = new ArrayList<>();
        switch (game) {
            case EXPLORERS_OF_SKY -> {
                // 0x1E800 = quicksave offset 0x19000 + its sum end 0x5800, so every block read
                // below is in range.
                need(s, 0x1E800);
                blocks.add(block(s, "primary", EOS_PRIMARY, EOS_BLOCK_SUM_END));
                blocks.add(block(s, "backup", EOS_BACKUP, EOS_BLOCK_SUM_END));
                blocks.add(block(s, "quicksave", EOS_QUICKSAVE, EOS_QUICK_SUM_END));
            }
            case RED_RESCUE_TEAM -> {
                // 0x1F800 = header offset 0x1F000 + its sum end 0x800.
                need(s, 0x1F800);
                blocks.add(block(s, "primary", RRT_PRIMARY, RRT_BLOCK_SUM_END));
                blocks.add(block(s, "backup", RRT_BACKUP, RRT_BLOCK_SUM_END));
                blocks.add(block(s, "sector 0x10000", RRT_SECTOR2, RRT_SECTOR2_SUM_END));
                blocks.add(block(s, "header", RRT_HEADER, RRT_HEADER_SUM_END));
            }
            default -> throw new IllegalArgumentException("not a supported Mystery Dungeon save: " + game.title);
        }
        // Index 0 is always the primary and index 1 the backup, which primaryValid, backupValid
        // and encode rely on.
        int loaded = blocks.get(0).valid() ? blocks.get(0).offset()
                : blocks.get(1).valid() ? blocks.get(1).offset() : -1;
        if (loaded < 0) {
            throw new IllegalArgumentException(game.title
                    + ": neither the primary nor the backup block has a valid checksum");
        }
        // Cloning the input keeps later changes to the caller's array out of this model.
        return new PmdSave(game, s.clone(), List.copyOf(blocks), loaded);
    }

    private static void need(byte[] s, int size) {
        if (s.length < size) {
            throw new IllegalArgumentException("save too short: " + s.length + " bytes, need " + size);
        }
    }

    private static Block block(byte[] s, String name, int offset, int sumEnd) {
        // The sum starts after the 4-byte stored checksum, so the checksum never covers itself.
        return new Block(name, offset, offset + 4, offset + sumEnd, u32(s, offset),
                checksum(s, offset + 4, offset + sumEnd));
    }

    // ---- block inspection ----

    public Game game() {
        return game;
    }

    public List<Block> blocks() {
        return blocks;
    }

    public boolean primaryValid() {
        return blocks.get(0).valid();
    }

    public boolean backupValid() {
        return blocks.get(1).valid();
    }

    /** The loaded block's offset: the primary when valid, else the backup. */
    public int loadedBlockOffset() {
        return loadedBlock;
    }

    public int primaryOffset() {
        return blocks.get(0).offset();
    }

    public int backupOffset() {
        return blocks.get(1).offset();
    }

    /** True when the checksummed bodies of the primary and backup are identical. */
    public boolean backupMatchesPrimary() {
        Block p = blocks.get(0), b = blocks.get(1);
        // Both ranges have the same length because primary and backup share a sum end.
        return Arrays.equals(original, p.checksumStart(), p.checksumEnd(),
                original, b.checksumStart(), b.checksumEnd());
    }

    public boolean quicksaveValid() {
        // Index 2 is the quicksave only in Sky; in RRT it is the sector replica.
        return game == Game.EXPLORERS_OF_SKY && blocks.get(2).valid();
    }

    // ---- header / trainer info (read-only) ----

    /** Hero name from the Sky header, or {@code null} for other games. */
    public String headerPlayerName() {
        if (game != Game.EXPLORERS_OF_SKY) {
            return null;
        }
        // This reads original, so storage edits never change it. The name is at most 10 bytes and
        // stops at the first zero byte.
        return PmdTables.display(rawString(original, loadedBlock + 0x13F, 10));
    }

    public String headerPartnerName() {
        if (game != Game.EXPLORERS_OF_SKY) {
            return null;
        }
        return PmdTables.display(rawString(original, loadedBlock + 0x149, 10));
    }

    /** Hero / partner species ids from the Sky header, or -1 for non-Sky. */
    public int headerHeroMonsterId() {
        return game == Game.EXPLORERS_OF_SKY ? u16(original, loadedBlock + 0xBE) : -1;
    }

    public int headerPartnerMonsterId() {
        return game == Game.EXPLORERS_OF_SKY ? u16(original, loadedBlock + 0xC0) : -1;
    }

    // ---- the Pokemon storage ----

    public synchronized PmdStorage storage() {
        if (storage == null) {
            storage = new PmdStorage(this);
        }
        return storage;
    }

    /** First bit of the storage area, given a block offset. */
    long storageBit(int blockOffset) {
        // For example, Sky's backup gives (0xC800 + 0x464) * 8 = 418,592.
        return (long) (blockOffset + (game == Game.EXPLORERS_OF_SKY ? EOS_STORAGE : RRT_STORAGE)) * 8L;
    }

    int slotCount() {
        return game == Game.EXPLORERS_OF_SKY ? EOS_SLOTS : RRT_SLOTS;
    }

    int slotBits() {
        return game == Game.EXPLORERS_OF_SKY ? EOS_BITS : RRT_BITS;
    }

    // ---- write ----

    /**
     * Re-encode with the storage as edited: copy the storage area from the loaded
     * block of the working copy into <em>both</em> the primary and the backup
     * (using the original for everything outside) and recompute each destination
     * checksum. Throws unless both the primary and the backup are valid.
     */
    public byte[] encode() {
        // Both primary and backup are rewritten, so both must already check out.
        if (!primaryValid() || !backupValid()) {
            throw new IllegalStateException(game.title + ": refusing to write - primary valid=" + primaryValid()
                    + ", backup valid=" + backupValid());
        }
        // The whole file starts from the ORIGINAL bytes: header, other blocks and
        // the non-storage part of both target blocks are byte-exact by construction.
        byte[] out = original.clone();
        // Storage was parsed and edited at the loaded block's bit position, so that is the source
        // for both targets.
        long from = storageBit(loadedBlock);
        long bits = (long) slotCount() * slotBits();
        for (Block b : List.of(blocks.get(0), blocks.get(1))) {
            // The bits are copied before the checksum so the sum covers the new storage.
            // Quicksave, sector and header blocks keep their original bytes and checksums.
            copyBits(work, from, out, storageBit(b.offset()), bits);
            putU32(out, b.offset(), checksum(out, b.checksumStart(), b.checksumEnd()));
        }
        return out;
    }

    // ---- primitives ----

    /** The PMD block checksum: unsigned sum of the body's little-endian u32s. */
    public static long checksum(byte[] d, int start, int end) {
        // A long holds the sum without overflow at these block sizes, and the mask reduces it mod
        // 2^32. Trailing bytes short of a full u32 are not summed.
        long sum = 0;
        for (int i = start; i + 4 <= end; i += 4) {
            sum += u32(d, i);
        }
        return sum & 0xFFFF_FFFFL;
    }

    /**
     * Returned as long so values at or above 2^31 stay positive.
     */
    static long u32(byte[] d, int o) {
        return (d[o] & 0xFFL) | ((d[o + 1] & 0xFFL) << 8) | ((d[o + 2] & 0xFFL) << 16) | ((d[o + 3] & 0xFFL) << 24);
    }

    static int u16(byte[] d, int o) {
        return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8);
    }

    /**
     * Only the low 32 bits of v are stored.
     */
    static void putU32(byte[] d, int o, long v) {
        d[o] = (byte) v;
        d[o + 1] = (byte) (v >>> 8);
        d[o + 2] = (byte) (v >>> 16);
        d[o + 3] = (byte) (v >>> 24);
    }

    /** {@code count <= 64} bits, starting at bit position {@code pos}, LSB-first. */
    static long readBits(byte[] d, long pos, int count) {
        // Bit position p is bit (p & 7) of byte p / 8. count may reach 64 because the shift is
        // done on 1L.
        long v = 0;
        for (int i = 0; i < count; i++) {
            long p = pos + i;
            if (((d[(int) (p >>> 3)] >>> (p & 7)) & 1) != 0) {
                v |= 1L << i;
            }
        }
        return v;
    }

    /**
     * Only the bits in the range change, so records sharing an edge byte keep their neighbours'
     * bits.
     */
    static void writeBits(byte[] d, long pos, int count, long v) {
        for (int i = 0; i < count; i++) {
            long p = pos + i;
            int idx = (int) (p >>> 3), bit = (int) (p & 7);
            if (((v >>> i) & 1L) != 0) {
                d[idx] |= (byte) (1 << bit);
            } else {
                d[idx] &= (byte) ~(1 << bit);
            }
        }
    }

    /** Copy {@code count} bits from bit position {@code from} to {@code to}, LSB-first. */
    static void copyBits(byte[] src, long from, byte[] dst, long to, long count) {
        // The copy is bit by bit because record boundaries fall mid-byte; Sky's 362-bit stride is
        // not a multiple of 8.
        for (long i = 0; i < count; i++) {
            long sp = from + i, dp = to + i;
            int sidx = (int) (sp >>> 3), sbit = (int) (sp & 7);
            int didx = (int) (dp >>> 3), dbit = (int) (dp & 7);
            if (((src[sidx] >>> sbit) & 1) != 0) {
                dst[didx] |= (byte) (1 << dbit);
            } else {
                dst[didx] &= (byte) ~(1 << dbit);
            }
        }
    }

    static String rawString(byte[] d, int offset, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < max && d[offset + i] != 0; i++) {
            // Each byte becomes one char with the same code, 0-255.
            sb.append((char) (d[offset + i] & 0xFF));
        }
        return sb.toString();
    }

    private static boolean matches(byte[] d, int offset, byte[] magic) {
        // Out-of-range offsets count as no match instead of throwing.
        if (offset < 0 || offset + magic.length > d.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (d[offset + i] != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
