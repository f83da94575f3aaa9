package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared pieces of the upward transfer pipeline: refusal reasons, the transfer result,
 * the receiving trainer and context, and byte/move/checksum helpers.
 */
public final class UpwardTransfer {
    /**
     * Not instantiable; only the nested types and static helpers are used.
     */
    private UpwardTransfer() {}

    /** Why a record cannot cross. {@code official=true} mirrors an official transfer rule;
     *  {@code official=false} is one of our own policies. */
    public enum Refusal {
        EGG(true, "Eggs cannot be transferred"),
        BAD_EGG(true, "Bad Egg / corrupt record (checksum or bad-egg flag)"),
        INVALID_SPECIES(true, "Species index is not a real species"),
        HM_MOVE(true, "Knows a move that is an HM in the game it is leaving"),
        /** Our own policy, not an official rule. */
        MAIL(false, "Holds Mail, which has no equivalent in the next generation "
                + "(policy: refuse rather than delete the letter)"),
        SPIKY_EARED_PICHU(true, "Spiky-eared Pichu cannot use Poke Transfer"),
        LANGUAGE_MISMATCH(true, "Source and destination games must be the same language "
                + "(Pal Park: unless the Gen IV game is Korean; Poke Transfer: same language)"),
        NOT_IN_TARGET_GAME(true, "Species, form, move, ability, item or ball does not exist in the destination game"),
        FORM_NOT_TRANSFERABLE(true, "This form cannot be deposited (e.g. Cosplay Pikachu, fused Kyurem)"),
        WRONG_SOURCE_FORMAT(true, "Record is not a valid record of the expected generation");

        public final boolean official;
        public final String text;

        Refusal(boolean official, String text) {
            this.official = official;
            this.text = text;
        }
    }

    /** The outcome of one transfer: the destination-format record bytes, or the refusals. */
    public static final class Result {
        /** Destination-format bytes when the record crossed; {@code null} when refused. */
        public final byte[] record;
        public final List<Refusal> refusals;
        public final List<String> notes;
        /** Item to give back to the source game's bag; 0 when none. */
        public final int itemReturnedToSourceBag;

        Result(byte[] record, List<Refusal> refusals, List<String> notes, int itemReturned) {
            this.record = record;
            // Copies the lists before wrapping them, so later changes to the caller's lists do not
            // show up in the result.
            this.refusals = Collections.unmodifiableList(new ArrayList<>(refusals));
            this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
            this.itemReturnedToSourceBag = itemReturned;
        }

        public boolean ok() {
            // Both conditions are required: a result that has a record but also has refusals still
            // counts as refused.
            return refusals.isEmpty() && record != null;
        }

        static Result refused(List<Refusal> r, List<String> notes) {
            return new Result(null, r, notes, 0);
        }

        @Override
        public String toString() {
            return ok() ? "OK " + notes : "REFUSED " + refusals + " " + notes;
        }
    }

    /** The destination game's trainer. */
    public static final class Trainer {
        public final String name;
        public final int gender;
        public final int tid, sid;
        public final int language;
        public final int country, region, consoleRegion;

        public Trainer(String name, int gender, int tid, int sid, int language,
                       int country, int region, int consoleRegion) {
            this.name = name;
            this.gender = gender;
            this.tid = tid;
            this.sid = sid;
            this.language = language;
            this.country = country;
            this.region = region;
            this.consoleRegion = consoleRegion;
        }
    }

    /** The transfer context: date, languages, receiving trainer and seed. */
    public static final class Context {
        public int year = 26, month = 9, day = 11;
        /** The source save's language. */
        public int sourceGameLanguage;
        /** The destination save's language, same scale as {@link #sourceGameLanguage}. */
        public int targetGameLanguage;
        /** Whether the cross-language rule applies. */
        public boolean enforceLanguage = true;
        /** The destination trainer (see {@link Trainer}). */
        public Trainer receiver;
        public long feelingSeed = 0L;

        /**
         * Returns this so that setup calls can be chained.
         */
        public Context date(int y, int m, int d) {
            year = y;
            month = m;
            day = d;
            return this;
        }
    }

    // ----- byte helpers -----
    static int u16(byte[] b, int o) {
        // Unsigned little-endian read in 0..65535; bytes 0x34, 0x12 give 0x1234.
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    static long u32(byte[] b, int o) {
        // Unsigned little-endian read.
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8)
                | ((b[o + 2] & 0xFFL) << 16) | ((b[o + 3] & 0xFFL) << 24);
    }

    /**
     * Writes only the low 16 bits of v, low byte first; higher bits are dropped.
     */
    static void p16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
    }

    static void p32(byte[] b, int o, long v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
        b[o + 2] = (byte) (v >>> 16);
        b[o + 3] = (byte) (v >>> 24);
    }

    /**
     * Move ids that count as HMs when leaving a Gen 3 game; contains() ignores their order.
     */
    static final int[] HM_GEN3 = {15, 19, 57, 70, 148, 249, 127, 291};
    /** The Diamond/Pearl/Platinum HM set. */
    static final int[] HM_DPPT = {15, 19, 57, 70, 432, 249, 127, 431};
    /** The HeartGold/SoulSilver HM set. */
    static final int[] HM_HGSS = {15, 19, 57, 70, 250, 249, 127, 431};

    static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    /** Compact the move slots to the front, moving each slot's PP and PP Ups with it, and
     *  zero PP and PP Ups of empty slots. Offsets are per-generation ({@code Moves[4]} at
     *  {@code moveOff}, {@code PPs[4]} at {@code ppOff}, {@code PPUps[4]} at {@code ppUpOff}). */
    static void fixMoves(byte[] d, int moveOff, int ppOff, int ppUpOff) {
        // One pass moves an entry left by at most one slot. Moves [0,0,0,X] need three passes to
        // reach slot 0, so four passes always finish compaction.
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 0; i < 3; i++) {
                if (u16(d, moveOff + i * 2) == 0 && u16(d, moveOff + (i + 1) * 2) != 0) {
                    p16(d, moveOff + i * 2, u16(d, moveOff + (i + 1) * 2));
                    d[ppOff + i] = d[ppOff + i + 1];
                    d[ppUpOff + i] = d[ppUpOff + i + 1];
                    // Clears the vacated slot so the move is not duplicated and later comparisons
                    // see it as empty. Its PP bytes are cleared by the loop below.
                    p16(d, moveOff + (i + 1) * 2, 0);
                }
            }
        }
        // Runs after compaction, so it also zeroes the PP and PP Ups left behind in vacated slots.
        for (int i = 0; i < 4; i++) {
            if (u16(d, moveOff + i * 2) == 0) {
                d[ppOff + i] = 0;
                d[ppUpOff + i] = 0;
            }
        }
    }

    /** Write each held move's maximum PP, accounting for PP Ups. */
    static void healPP(byte[] d, int gen, int moveOff, int ppOff, int ppUpOff) {
        for (int i = 0; i < 4; i++) {
            int m = u16(d, moveOff + i * 2);
            // An empty slot gets 0 PP. The PP Ups byte is masked so it is passed as 0..255, not as
            // a negative value.
            d[ppOff + i] = (byte) (m == 0 ? 0 : UpwardData.maxPP(gen, m, d[ppUpOff + i] & 0xFF));
        }
    }

    /** Re-stamp the checksum: sum of little-endian u16 words from offset 8, stored at offset 6. */
    static void setChecksum(byte[] d) {
        // The sum wraps modulo 65536. d.length must be even, or the last read runs past the end of
        // the array.
        int sum = 0;
        for (int i = 8; i < d.length; i += 2) {
            sum = (sum + u16(d, i)) & 0xFFFF;
        }
        // The sum starts at offset 8, so the checksum field itself is never part of the sum.
        p16(d, 0x06, sum);
    }

    /** The generation a source game belongs to; 0 when unknown. */
    static int gameGeneration(RomPokemonRecord.SourceGame g) {
        switch (g) {
            case RUBY:
            case SAPPHIRE:
            case EMERALD:
            case FIRERED:
            case LEAFGREEN:
                return 3;
            case DIAMOND:
            case PEARL:
            case PLATINUM:
            case RENEGADE_PLATINUM:
            case HEARTGOLD:
            case SOULSILVER:
                return 4;
            case BLACK:
            case WHITE:
            case BLACK2:
            case WHITE2:
                return 5;
            case POKEMON_X:
            case POKEMON_Y:
            case OMEGA_RUBY:
            case ALPHA_SAPPHIRE:
                return 6;
            case POKEMON_SUN:
            case POKEMON_MOON:
            case ULTRA_SUN:
            case ULTRA_MOON:
                return 7;
            default:
                // Any source game not listed here, including other enum values, maps to 0.
                return 0;
        }
    }

    /** The game version id for a source game; Renegade Platinum uses Platinum's id. */
    static int versionId(RomPokemonRecord.SourceGame g) {
        switch (g) {
            case RUBY:
                return 2;
            case SAPPHIRE:
                return 1;
            case EMERALD:
                return 3;
            case FIRERED:
                return 4;
            case LEAFGREEN:
                return 5;
            case DIAMOND:
                return 10;
            case PEARL:
                return 11;
            case PLATINUM:
            case RENEGADE_PLATINUM:
                return 12;
            case HEARTGOLD:
                return 7;
            case SOULSILVER:
                return 8;
            case BLACK:
                return 21;
            case WHITE:
                return 20;
            case BLACK2:
                return 23;
            case WHITE2:
                return 22;
            case POKEMON_X:
                return 24;
            case POKEMON_Y:
                return 25;
            case OMEGA_RUBY:
                return 27;
            case ALPHA_SAPPHIRE:
                return 26;
            case POKEMON_SUN:
                return 30;
            case POKEMON_MOON:
                return 31;
            case ULTRA_SUN:
                return 32;
            case ULTRA_MOON:
                return 33;
            // Source games without an id map to 0.
            default:
                return 0;
        }
    }

    /** Checks the record against the destination game's content limits. A
     *  {@code NOT_IN_TARGET_GAME} refusal is added only once. Returns true when the record fits. */
    static boolean destinationGate(RomPokemonRecord.SourceGame target, int species, int form, int item, int[] moves,
            int ability, List<Refusal> no, List<String> notes) {
        String why = GameContentLimits.whyNotAllowed(
                target.name(), false, species, form, item, moves, ability);
        if (why == null) {
            return true;
        }
        // The refusal appears at most once, but each failing call adds its own reason to notes.
        if (!no.contains(Refusal.NOT_IN_TARGET_GAME)) {
            no.add(Refusal.NOT_IN_TARGET_GAME);
        }
        notes.add(why);
        return false;
    }

    /** A reproducible seeded pick in {@code [0, bound)} (SplitMix64-style finalizer). */
    static int feeling(long seed, long ec, int bound) {
        // The same seed and ec always give the same pick, so a re-run reproduces it.
        long x = seed ^ (ec * 0x9E3779B97F4A7C15L);
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        // The remainder is taken unsigned, so the pick is never negative. bound must be greater
        // than 0, because 0 throws ArithmeticException.
        return (int) Long.remainderUnsigned(x, bound);
    }

}
