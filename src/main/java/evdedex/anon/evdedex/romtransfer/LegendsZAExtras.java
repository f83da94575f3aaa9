/*
 * Describes the Legends Z-A PA9 record as a flat list of fields and decodes a decrypted record
 * into an ordered key/value map. The small builder L appends Field entries in call order into the
 * immutable lists PA9 and PA9_PARTY, and layout() joins them. decode() checks the array length,
 * reads every field that starts inside the array through read(), and then adds derived values: IVs
 * and egg/nickname flags, markings, handler-dependent friendship, shiny test, 32-bit trainer id,
 * alpha flag and plus-flag count. RETURN and the offset constants name the positions used when a
 * record is written back or converted elsewhere.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Legends Z-A PA9 byte map: cobblemon.* keys feed Cobblemon fields, extra.* keys hold the rest. */
public final class LegendsZAExtras {

    /**
     * No instances are made; every member is static.
     */
    private LegendsZAExtras() {
    }

    /**
     * Tells read() how to interpret the bytes at a field's offset: fixed-width integers, single
     * bits, shifted and masked bit groups, names, raw copies, arrays, or a three-byte date.
     */
    enum Kind {U8, S8, U16, U32, S32, U64, BIT, BITS, STR, BYTES, U8ARR, U16ARR, DATE}

    /**
     * The meaning of a and b depends on kind: BIT uses a as the bit index, BITS uses a as the
     * shift and b as the mask, STR/BYTES/U8ARR/U16ARR use a as the length or element count, and
     * the other kinds leave both at 0.
     */
    public record Field(String key, int offset, Kind kind, int a, int b) {

        /**
         * Builds one listing line: the key padded to 40 columns, the offset as three hex digits,
         * then the width text. For example, Field("cobblemon.gender", 0x022, BITS, 1, 3) gives the
         * key, "0x022" and "bits >>1 &0x3".
         */
        public String describe() {
            String w = switch (kind) {
                case U8 -> "u8";
                case S8 -> "s8";
                case U16 -> "u16";
                case U32 -> "u32";
                case S32 -> "s32";
                case U64 -> "u64";
                case BIT -> "bit " + a;
                case BITS -> "bits >>" + a + " &0x" + Integer.toHexString(b);
                case STR -> "utf16[" + a + "]";
                case BYTES -> "u8[" + a + "] raw";
                case U8ARR -> "u8[" + a + "]";
                case U16ARR -> "u16[" + a + "]";
                case DATE -> "u8[3] y/m/d";
            };
            return String.format("%-40s 0x%03X %s", key, offset, w);
        }
    }

    /**
     * Fluent builder: each method appends one Field and returns the same builder, so chained calls
     * set the order in which layout() lists the fields and decode() inserts them into its map.
     */
    private static final class L {
        final List<Field> f = new ArrayList<>();

        L u8(String k, int o) {
            f.add(new Field(k, o, Kind.U8, 0, 0));
            return this;
        }

        L s8(String k, int o) {
            f.add(new Field(k, o, Kind.S8, 0, 0));
            return this;
        }

        L u16(String k, int o) {
            f.add(new Field(k, o, Kind.U16, 0, 0));
            return this;
        }

        L u32(String k, int o) {
            f.add(new Field(k, o, Kind.U32, 0, 0));
            return this;
        }

        L s32(String k, int o) {
            f.add(new Field(k, o, Kind.S32, 0, 0));
            return this;
        }

        L u64(String k, int o) {
            f.add(new Field(k, o, Kind.U64, 0, 0));
            return this;
        }

        L bit(String k, int o, int bit) {
            f.add(new Field(k, o, Kind.BIT, bit, 0));
            return this;
        }

        L bits(String k, int o, int shift, int mask) {
            f.add(new Field(k, o, Kind.BITS, shift, mask));
            return this;
        }

        L str(String k, int o) {
            // a is fixed at 13 and shows only in describe(); read() always passes 12 to the name
            // decoder.
            f.add(new Field(k, o, Kind.STR, 13, 0));
            return this;
        }

        /**
         * The len bytes starting at the offset are later copied out whole by read().
         */
        L raw(String k, int o, int len) {
            f.add(new Field(k, o, Kind.BYTES, len, 0));
            return this;
        }

        L u8s(String k, int o, int n) {
            f.add(new Field(k, o, Kind.U8ARR, n, 0));
            return this;
        }

        L u16s(String k, int o, int n) {
            f.add(new Field(k, o, Kind.U16ARR, n, 0));
            return this;
        }

        L date(String k, int o) {
            f.add(new Field(k, o, Kind.DATE, 0, 0));
            return this;
        }

        List<Field> done() {
            // Returns a read-only view over the builder's list; the builders above are used only
            // inline, so nothing keeps a reference that could change the list afterwards.
            return Collections.unmodifiableList(f);
        }
    }

    /** Read schema of the 328-byte PA9 record. */
    public static final List<Field> PA9 = new L()
            // Cobblemon fields
            .u16("extra.speciesInternal", 0x008)
            .u16("cobblemon.heldItem", 0x00A)
            .u32("cobblemon.exp", 0x010)
            .u16("cobblemon.ability", 0x014)
            .bits("cobblemon.abilityNumber", 0x016, 0, 7)
            .u16("cobblemon.markingValue", 0x018)
            .u8("cobblemon.nature", 0x020)
            .u8("cobblemon.statNature", 0x021)
            .bits("cobblemon.gender", 0x022, 1, 3)
            .u8("cobblemon.form", 0x024)
            .u8s("cobblemon.evs", 0x026, 6)
            .u8("cobblemon.scale", 0x04A)
            .str("cobblemon.nickname", 0x058)
            .u16s("cobblemon.moves", 0x072, 4)
            .u8s("cobblemon.movePP", 0x07A, 4)
            .u8s("cobblemon.movePPUps", 0x07E, 4)
            .u16("cobblemon.currentHP", 0x08A)
            .u32("cobblemon.iv32", 0x08C)
            .s32("cobblemon.statusCondition", 0x090)
            .s8("cobblemon.affixedRibbon", 0x0D4)
            .str("cobblemon.otName", 0x0F8)
            .u8("cobblemon.ball", 0x124)
            // extras
            .u32("extra.encryptionConstant", 0x000)
            .u16("extra.sanity", 0x004)
            .u16("extra.checksum", 0x006)
            .u16("extra.tid16", 0x00C)
            .u16("extra.sid16", 0x00E)
            .u32("extra.pid", 0x01C)
            .bit("extra.isFavorite", 0x016, 3)
            .bit("extra.fatefulEncounter", 0x022, 0)
            .u8("extra.isAlpha", 0x023)
            .u8s("extra.contestStats", 0x02C, 6)
            .u8("extra.pokerusState", 0x032)
            .raw("extra.ribbonBits0", 0x034, 8)
            .u8("extra.ribbonCountMemoryContest", 0x03C)
            .u8("extra.ribbonCountMemoryBattle", 0x03D)
            .raw("extra.ribbonBits1", 0x040, 8)
            .u8("extra.heightScalar", 0x048)
            .u8("extra.weightScalar", 0x049)
            .u8("extra.levelBoost", 0x04B)
            .u16s("extra.relearnMoves", 0x082, 4)
            .raw("extra.plusFlags1", 0x094, 12)
            .str("extra.htName", 0x0A8)
            .u8("extra.htGender", 0x0C2)
            .u8("extra.htLanguage", 0x0C3)
            .u8("extra.currentHandler", 0x0C4)         // 0=OT, otherwise HT
            .u16("extra.htTrainerId", 0x0C6)
            .u8("extra.htFriendship", 0x0C8)
            .u8("extra.htMemoryIntensity", 0x0C9)
            .u8("extra.htMemory", 0x0CA)
            .u8("extra.htMemoryFeeling", 0x0CB)
            .u16("extra.htMemoryVariable", 0x0CC)
            .u8("extra.version", 0x0CE)
            .u8("extra.battleVersion", 0x0CF)
            .u32("extra.formArgument", 0x0D0)
            .u8("extra.language", 0x0D5)
            .raw("extra.plusFlags0", 0x0D6, 33)
            .u8("extra.otFriendship", 0x112)
            .u8("extra.otMemoryIntensity", 0x113)
            .u8("extra.otMemory", 0x114)
            .u16("extra.otMemoryVariable", 0x116)
            .u8("extra.otMemoryFeeling", 0x118)
            .date("extra.eggDate", 0x119)
            .date("extra.metDate", 0x11C)
            .u8("extra.obedienceLevel", 0x11F)
            .u16("extra.eggLocation", 0x120)
            .u16("extra.metLocation", 0x122)
            .bits("extra.metLevel", 0x125, 0, 0x7F)
            .bits("extra.otGender", 0x125, 7, 1)
            .u8("extra.hyperTrainFlags", 0x126)
            .u64("extra.homeTracker", 0x127)
            .raw("extra.tmRecordFlagsBase", 0x12F, 25)
            .done();

    /** Party-only fields, stored after the 328-byte record. */
    public static final List<Field> PA9_PARTY = new L()
            .u8("extra.party.statLevel", 0x148)
            .u16s("extra.party.stats", 0x14A, 6)
            .done();

    /** Offsets of the fields written back into a PA9 record; slotLen is the record length. */
    public record ReturnOffsets(
            int moves,          // int[4] u16
            int pp, int ups,    // int[4] u8 each
            int hpCur, int iv32, int status,
            int nick,           // str[12]
            int ht,             // str[12]
            int htGender, int language,
            int ot,             // str[12]
            int otFriend,
            int ball, int metLevel, int hyper,
            int genderShift, int slotLen) {
    }

    /**
     * Positional arguments follow the ReturnOffsets component order. genderShift 1 matches the
     * gender bits read at 0x022 with shift 1, metLevel 0x125 is the byte that also holds the OT
     * gender in bit 7, and slotLen is 0x158 (344).
     */
    public static final ReturnOffsets RETURN = new ReturnOffsets(
            0x072, 0x07A, 0x07E, 0x08A, 0x08C, 0x090, 0x058, 0x0A8,
            0x0C2, 0x0D5, 0x0F8, 0x112, 0x124, 0x125, 0x126, 1, 0x158);

    // Field offsets within a PA9 record.
    public static final int SPECIES = 0x008, HELD_ITEM = 0x00A, TID = 0x00C, SID = 0x00E,
            EXP = 0x010, ABILITY = 0x014, ABILITY_NUMBER = 0x016, MARKINGS = 0x018,
            PID = 0x01C, NATURE = 0x020, STAT_NATURE = 0x021, GENDER_BYTE = 0x022,
            ALPHA = 0x023, FORM = 0x024, EVS = 0x026, SCALE = 0x04A, VERSION = 0x0CE,
            FORM_ARGUMENT = 0x0D0, LANGUAGE = 0x0D5, HANDLER = 0x0C4, HT_FRIENDSHIP = 0x0C8,
            STAT_LEVEL = 328, STATS = 330;

    /**
     * Returns a new mutable list each call: record fields first, then the party fields that start
     * at 0x148 (328).
     */
    public static List<Field> layout() {
        List<Field> out = new ArrayList<>(PA9);
        out.addAll(PA9_PARTY);
        return out;
    }

    /**
     * The map keeps insertion order: "format", "checksumValid", every schema field in layout
     * order, then the derived keys. Any length other than the two PA9Crypto sizes throws.
     */
    public static LinkedHashMap<String, Object> decode(byte[] d) {
        if (d.length != PA9Crypto.STORED && d.length != PA9Crypto.PARTY) {
            throw new IllegalArgumentException("length " + d.length + " for PA9");
        }
        var m = new LinkedHashMap<String, Object>();
        m.put("format", "PA9");
        m.put("checksumValid", PA9Crypto.checksumValid(d));
        for (var fd : layout()) {
            // Only the starting offset is compared with the array length, so on a short array
            // every field from 0x148 on is left out of the map.
            if (fd.offset >= d.length) continue;
            m.put(fd.key, read(d, fd));
        }
        m.put("cobblemon.species", ScarletVioletSaveReader.nationalSpecies((int) m.get("extra.speciesInternal")));
        long iv32 = (long) m.get("cobblemon.iv32");
        // Six 5-bit IVs come from the low 30 bits. For example, iv32 = 0x3FFFFFFF gives all six
        // IVs 31, with both the egg bit (30) and the nickname bit (31) clear.
        m.put("cobblemon.ivs", new int[]{(int) (iv32 & 0x1F), (int) ((iv32 >>> 5) & 0x1F),
                (int) ((iv32 >>> 10) & 0x1F), (int) ((iv32 >>> 15) & 0x1F),
                (int) ((iv32 >>> 20) & 0x1F), (int) ((iv32 >>> 25) & 0x1F)});
        m.put("extra.isEgg", ((iv32 >>> 30) & 1) == 1);
        m.put("cobblemon.isNicknamed", ((iv32 >>> 31) & 1) == 1);
        int mv = (int) m.get("cobblemon.markingValue");
        // Six 2-bit marking values, lowest bits first; markingValue 0x0006 gives [2, 1, 0, 0, 0,
        // 0].
        m.put("cobblemon.markings", new int[]{mv & 3, (mv >> 2) & 3, (mv >> 4) & 3,
                (mv >> 6) & 3, (mv >> 8) & 3, (mv >> 10) & 3});
        int handler = (int) m.get("extra.currentHandler");
        // Handler 0 uses the original trainer's friendship byte; any other value uses the handling
        // trainer's.
        m.put("cobblemon.friendship", handler == 0 ? m.get("extra.otFriendship") : m.get("extra.htFriendship"));
        long pid = (long) m.get("extra.pid");
        int tid = (int) m.get("extra.tid16");
        int sid = (int) m.get("extra.sid16");
        // shiny when ((pid>>>16)^(pid&0xFFFF)^tid^sid) & 0xFFFF is below 16
        int xor = ((int) ((pid >>> 16) ^ (pid & 0xFFFF) ^ tid ^ sid)) & 0xFFFF;
        m.put("cobblemon.shiny", xor < 16);
        m.put("extra.shinyXor", xor);
        // Puts sid in the high 16 bits and tid in the low 16 bits.
        m.put("extra.id32", ((long) sid << 16) | tid);
        m.put("extra.alpha", ((int) m.get("extra.isAlpha") & 0xFF) != 0);
        m.put("extra.plusMoveCount", plusFlagCount(d));
        return m;
    }

    /** Number of set bits across both plus-flag ranges (33 bytes at 0xD6, 12 bytes at 0x94). */
    public static int plusFlagCount(byte[] d) {
        // Counts the set bits of each unsigned byte, so a byte of 0x0F adds 4. d must reach at
        // least 0xF7 bytes, the end of the 33-byte range at 0xD6.
        int n = 0;
        for (int i = 0; i < 33; i++) n += Integer.bitCount(d[0xD6 + i] & 0xFF);
        for (int i = 0; i < 12; i++) n += Integer.bitCount(d[0x94 + i] & 0xFF);
        return n;
    }

    /**
     * Maps one Field to a boxed value. The u32 helper yields a long, which lets U64 put the word
     * at o in the low half and the word at o+4 in the high half. S32 narrows that long to int, so
     * values from 0x80000000 upward come out negative. S8 sign-extends the byte.
     */
    private static Object read(byte[] d, Field fd) {
        int o = fd.offset;
        return switch (fd.kind) {
            case U8 -> Byte.toUnsignedInt(d[o]);
            case S8 -> (int) d[o];
            case U16 -> SwitchPokeCrypto.u16(d, o);
            case U32 -> SwitchPokeCrypto.u32(d, o);
            case S32 -> (int) SwitchPokeCrypto.u32(d, o);
            case U64 -> SwitchPokeCrypto.u32(d, o) | (SwitchPokeCrypto.u32(d, o + 4) << 32);
            case BIT -> ((d[o] >> fd.a) & 1) == 1;
            case BITS -> (Byte.toUnsignedInt(d[o]) >> fd.a) & fd.b;
            case STR -> SwitchRecordCodec.name(d, o, 12);
            // Copies the bytes, so the returned array is separate from d.
            case BYTES -> Arrays.copyOfRange(d, o, o + fd.a);
            case U8ARR -> {
                int[] v = new int[fd.a];
                for (int i = 0; i < v.length; i++) v[i] = Byte.toUnsignedInt(d[o + i]);
                yield v;
            }
            case U16ARR -> {
                int[] v = new int[fd.a];
                for (int i = 0; i < v.length; i++) v[i] = SwitchPokeCrypto.u16(d, o + 2 * i);
                yield v;
            }
            // Three unsigned bytes in year, month, day order, as describe() labels them.
            case DATE -> new int[]{d[o] & 0xFF, d[o + 1] & 0xFF, d[o + 2] & 0xFF};
        };
    }

    /**
     * Formatting goes through the shared Switch extras formatter.
     */
    public static String toString(Map<String, Object> m) {
        return SwitchExtras.toString(m);
    }
}
