package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the remaining save fields of a PB8 (0x148/0x158) or PB7
 * (0xE8/0x104) slot into a readable map, and documents where the
 * natively read fields live in each format.
 */
public final class BdspLgpeExtras {

    /** PB8 field name to its offset/encoding description. */
    public static final Map<String, String> NATIVE_PB8;
    /** PB7 field name to its offset/encoding description. */
    public static final Map<String, String> NATIVE_PB7;

    static {
        // Insertion order is kept so the descriptions list in offset order; the decoders below do
        // not read these maps.
        LinkedHashMap<String, String> pb8 = new LinkedHashMap<>();
        pb8.put("encryptionConstant", "0x00:u32");
        pb8.put("species", "0x08:u16 (national dex)");
        pb8.put("heldItem", "0x0A:u16");
        pb8.put("tid16", "0x0C:u16");
        pb8.put("sid16", "0x0E:u16");
        pb8.put("experience", "0x10:u32 (level derived from it)");
        pb8.put("ability", "0x14:u16 (ability id)");
        pb8.put("abilityNumber", "0x16:bits0-2 (1/2/4 = slot 1/2/hidden)");
        pb8.put("pid", "0x1C:u32");
        pb8.put("nature", "0x20:u8");
        pb8.put("statNature", "0x21:u8 (mint; Cobblemon mintedNature)");
        pb8.put("gender", "0x22:bits2-3");
        pb8.put("form", "0x24:u16");
        pb8.put("evs", "0x26..0x2B:u8[6] HP,Atk,Def,Spe,SpA,SpD");
        pb8.put("nickname", "0x58:utf16[12]+NUL (26 bytes)");
        pb8.put("moves", "0x72,0x74,0x76,0x78:u16");
        pb8.put("movePP", "0x7A..0x7D:u8");
        pb8.put("movePPUps", "0x7E..0x81:u8");
        pb8.put("currentHp", "0x8A:u16");
        pb8.put("ivs", "0x8C:u32 bits 5x6 HP,Atk,Def,Spe,SpA,SpD");
        pb8.put("originalTrainerName", "0xF8:utf16[12]+NUL");
        pb8.put("friendship", "0x112:u8 if currentHandler(0xC4)==0 else 0xC8:u8");
        pb8.put("ball", "0x124:u8");
        pb8.put("shiny", "derived: (PID hi ^ PID lo ^ TID ^ SID) < 16");
        NATIVE_PB8 = Collections.unmodifiableMap(pb8);
        LinkedHashMap<String, String> pb7 = new LinkedHashMap<>();
        pb7.put("encryptionConstant", "0x00:u32");
        pb7.put("species", "0x08:u16");
        pb7.put("heldItem", "0x0A:u16");
        pb7.put("tid16", "0x0C:u16");
        pb7.put("sid16", "0x0E:u16");
        pb7.put("experience", "0x10:u32");
        pb7.put("ability", "0x14:u8");
        pb7.put("abilityNumber", "0x15:bits0-2");
        pb7.put("pid", "0x18:u32");
        pb7.put("nature", "0x1C:u8");
        pb7.put("gender", "0x1D:bits1-2");
        pb7.put("form", "0x1D:bits3-7");
        pb7.put("evs", "0x1E..0x23:u8[6] (always 0 in LGPE-origin records - LGPE uses AVs)");
        pb7.put("nickname", "0x40:utf16[12]+NUL");
        pb7.put("moves", "0x5A,0x5C,0x5E,0x60:u16");
        pb7.put("movePP", "0x62..0x65:u8");
        pb7.put("movePPUps", "0x66..0x69:u8");
        pb7.put("ivs", "0x74:u32");
        pb7.put("originalTrainerName", "0xB0:utf16[12]+NUL");
        pb7.put("friendship", "0xCA:u8 if currentHandler(0x93)==0 else 0xA2:u8");
        pb7.put("ball", "0xDC:u8");
        pb7.put("currentHp", "0xF0:u16 (party tail)");
        pb7.put("shiny", "derived from PID/TID/SID");
        NATIVE_PB7 = Collections.unmodifiableMap(pb7);
    }

    private BdspLgpeExtras() {}
    /**
     * The mask keeps bytes unsigned, so 0xFF reads as 255, not -1.
     */
    private static int u8(byte[] d, int o) { return d[o] & 0xFF; }
    private static int u16(byte[] d, int o) { return SwitchSlotCrypto.u16(d, o); }
    private static long u32(byte[] d, int o) { return SwitchSlotCrypto.u32(d, o); }
    /**
     * Names hold at most 12 UTF-16 characters.
     */
    private static String str(byte[] d, int o) { return SwitchRecordCodec.name(d, o, 12); }

    private static String date(int yy, int mm, int dd) {
        // The year is stored as an offset from 2000: (23, 5, 9) gives "2023-05-09". Month or day 0
        // counts as unset and gives "". The day is checked only against 1..31.
        if (mm < 1 || mm > 12 || dd < 1 || dd > 31) return ""; // unset or invalid date
        return String.format("%04d-%02d-%02d", 2000 + yy, mm, dd);
    }

    private static int[] bytes(byte[] d, int o, int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = d[o + i] & 0xFF;
        return r;
    }

    /**
     * Six 2-bit marks, lowest bits first: 0x0006 gives [2, 1, 0, 0, 0, 0].
     */
    private static int[] markings(int value) {
        int[] r = new int[6];
        for (int i = 0; i < 6; i++) r[i] = (value >>> (i * 2)) & 3;
        return r;
    }

    /** Every remaining PB8 slot field, labeled. */
    public static LinkedHashMap<String, Object> decodePb8(byte[] d) {
        // 0x148 is the stored form and 0x158 adds the party tail read at the end; any other length
        // throws.
        if (d.length != 0x148 && d.length != 0x158)
            throw new IllegalArgumentException("PB8 is 0x148 or 0x158 bytes");
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("format", "PB8");
        m.put("sanity", u16(d, 0x04));
        // This byte also holds abilityNumber in bits 0-2, so these flags use bits 3 and 4.
        m.put("isFavorite", (d[0x16] & 0x08) != 0);
        m.put("canGigantamax", (d[0x16] & 0x10) != 0);
        m.put("markingValue", u16(d, 0x18));
        m.put("markings", markings(u16(d, 0x18)));
        // Byte 0x22 also carries gender in bits 2-3.
        m.put("fatefulEncounter", (d[0x22] & 1) != 0);
        m.put("flag2", (d[0x22] & 2) != 0);
        m.put("contestStats", bytes(d, 0x2C, 6));
        m.put("pokerusStrain", u8(d, 0x32) >>> 4);
        m.put("pokerusDays", u8(d, 0x32) & 0x0F);
        m.put("ribbons0", SwitchSlotCrypto.u64(d, 0x34));
        m.put("ribbonCountMemoryContest", u8(d, 0x3C));
        m.put("ribbonCountMemoryBattle", u8(d, 0x3D));
        m.put("ribbons1", SwitchSlotCrypto.u64(d, 0x40));
        m.put("sociability", u32(d, 0x48));
        m.put("heightScalar", u8(d, 0x50));
        m.put("weightScalar", u8(d, 0x51));
        m.put("isDprIllegal", (d[0x52] & 1) != 0);
        // The IV word packs six 5-bit IVs in bits 0-29, with the egg and nickname flags in the top
        // two bits.
        long iv32 = u32(d, 0x8C);
        m.put("isEgg", (iv32 >>> 30 & 1L) != 0);
        m.put("isNicknamed", (iv32 >>> 31 & 1L) != 0);
        m.put("relearnMoves", new int[]{u16(d, 0x82), u16(d, 0x84), u16(d, 0x86), u16(d, 0x88)});
        m.put("dynamaxLevel", u8(d, 0x90));
        // Casting the unsigned 32-bit value to int turns values above 0x7FFFFFFF negative.
        m.put("statusCondition", (int) u32(d, 0x94));
        m.put("palma", (int) u32(d, 0x98));
        m.put("handlingTrainerName", str(d, 0xA8));
        m.put("handlingTrainerGender", u8(d, 0xC2));
        m.put("handlingTrainerLanguage", u8(d, 0xC3));
        m.put("currentHandler", u8(d, 0xC4));
        m.put("handlingTrainerId", u16(d, 0xC6));
        m.put("handlingTrainerFriendship", u8(d, 0xC8));
        m.put("handlingTrainerMemoryIntensity", u8(d, 0xC9));
        m.put("handlingTrainerMemory", u8(d, 0xCA));
        m.put("handlingTrainerMemoryFeeling", u8(d, 0xCB));
        m.put("handlingTrainerMemoryVariable", u16(d, 0xCC));
        // The end index is exclusive, giving 14 bytes, as does the move record range below.
        m.put("pokeJobFlags", Arrays.copyOfRange(d, 0xCE, 0xDC));
        m.put("fullness", u8(d, 0xDC));
        m.put("enjoyment", u8(d, 0xDD));
        m.put("version", u8(d, 0xDE));
        m.put("battleVersion", u8(d, 0xDF));
        m.put("language", u8(d, 0xE2));
        m.put("formArgument", u32(d, 0xE4));
        // Unlike the other byte fields this one is sign-extended, so 0xFF reads as -1.
        m.put("affixedRibbon", (int) d[0xE8]);
        // Byte 0x125 packs the trainer gender in bit 7 and the met level in bits 0-6.
        m.put("originalTrainerGender", u8(d, 0x125) >>> 7);
        m.put("originalTrainerFriendship", u8(d, 0x112));
        m.put("originalTrainerMemoryIntensity", u8(d, 0x113));
        m.put("originalTrainerMemory", u8(d, 0x114));
        m.put("originalTrainerMemoryVariable", u16(d, 0x116));
        m.put("originalTrainerMemoryFeeling", u8(d, 0x118));
        // Raw bytes are kept beside the text because the text is "" for unset or out-of-range
        // dates.
        m.put("eggDate", bytes(d, 0x119, 3));
        m.put("eggDateText", date(u8(d, 0x119), u8(d, 0x11A), u8(d, 0x11B)));
        m.put("metDate", bytes(d, 0x11C, 3));
        m.put("metDateText", date(u8(d, 0x11C), u8(d, 0x11D), u8(d, 0x11E)));
        m.put("eggLocation", u16(d, 0x120));
        m.put("metLocation", u16(d, 0x122));
        m.put("metLevel", u8(d, 0x125) & 0x7F);
        m.put("hyperTrainFlags", u8(d, 0x126));
        m.put("moveRecordFlags", Arrays.copyOfRange(d, 0x127, 0x135));
        m.put("homeTracker", SwitchSlotCrypto.u64(d, 0x135));
        // Party stats exist only in the 0x158 party form.
        if (d.length == 0x158) {
            m.put("partyStatLevel", u8(d, 0x148));
            m.put("partyStats", new int[]{
                    u16(d, 0x14A), u16(d, 0x14C),
                    u16(d, 0x14E), u16(d, 0x150),
                    u16(d, 0x152), u16(d, 0x154)});
        }
        return m;
    }

    /** Every remaining PB7 slot field, labeled. */
    public static LinkedHashMap<String, Object> decodePb7(byte[] d) {
        // 0xE8 is the stored form and 0x104 adds the party tail; any other length throws.
        if (d.length != 0xE8 && d.length != 0x104)
            throw new IllegalArgumentException("PB7 is 0xE8 or 0x104 bytes");
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("format", "PB7");
        m.put("sanity", u16(d, 0x04));
        m.put("isFavorite", (d[0x15] & 0x08) != 0);
        m.put("markingValue", u16(d, 0x16));
        m.put("markings", markings(u16(d, 0x16)));
        // Byte 0x1D also holds gender in bits 1-2 and form in bits 3-7.
        m.put("fatefulEncounter", (d[0x1D] & 1) != 0);
        m.put("awakeningValues", bytes(d, 0x24, 6));
        m.put("resortEventStatus", u8(d, 0x2A));
        m.put("pokerusStrain", u8(d, 0x2B) >>> 4);
        m.put("pokerusDays", u8(d, 0x2B) & 0x0F);
        // Raw bits keep the exact stored value; the text form is readable, for example 0x3F800000
        // prints "1.0".
        m.put("heightAbsoluteBits", (int) u32(d, 0x2C)); // raw float bits
        m.put("heightAbsolute", Float.toString(Float.intBitsToFloat((int) u32(d, 0x2C))));
        m.put("ribbons", SwitchSlotCrypto.u64(d, 0x30));
        m.put("ribbonCountMemoryContest", u8(d, 0x38));
        m.put("ribbonCountMemoryBattle", u8(d, 0x39));
        m.put("heightScalar", u8(d, 0x3A));
        m.put("weightScalar", u8(d, 0x3B));
        m.put("formArgument", u32(d, 0x3C));
        m.put("relearnMoves", new int[]{u16(d, 0x6A), u16(d, 0x6C), u16(d, 0x6E), u16(d, 0x70)});
        long iv32 = u32(d, 0x74);
        m.put("isEgg", (iv32 >>> 30 & 1L) != 0);
        m.put("isNicknamed", (iv32 >>> 31 & 1L) != 0);
        m.put("handlingTrainerName", str(d, 0x78));
        m.put("handlingTrainerGender", u8(d, 0x92));
        m.put("currentHandler", u8(d, 0x93));
        m.put("handlingTrainerFriendship", u8(d, 0xA2));
        m.put("handlingTrainerMemoryIntensity", u8(d, 0xA4));
        m.put("handlingTrainerMemory", u8(d, 0xA5));
        m.put("handlingTrainerMemoryFeeling", u8(d, 0xA6));
        m.put("handlingTrainerMemoryVariable", u16(d, 0xA8));
        m.put("spirit", u8(d, 0xAC));
        m.put("mood", u8(d, 0xAD));
        m.put("fullness", u8(d, 0xAE));
        m.put("enjoyment", u8(d, 0xAF));
        m.put("originalTrainerFriendship", u8(d, 0xCA));
        m.put("receivedDate", bytes(d, 0xCB, 3));
        m.put("receivedDateText", date(u8(d, 0xCB), u8(d, 0xCC), u8(d, 0xCD)));
        m.put("receivedTime", bytes(d, 0xCE, 3));
        m.put("eggDate", bytes(d, 0xD1, 3));
        m.put("eggDateText", date(u8(d, 0xD1), u8(d, 0xD2), u8(d, 0xD3)));
        m.put("metDate", bytes(d, 0xD4, 3));
        m.put("metDateText", date(u8(d, 0xD4), u8(d, 0xD5), u8(d, 0xD6)));
        m.put("rank", u8(d, 0xD7));
        m.put("eggLocation", u16(d, 0xD8));
        m.put("metLocation", u16(d, 0xDA));
        // Byte 0xDD packs met level in bits 0-6 and the trainer gender in bit 7.
        m.put("metLevel", u8(d, 0xDD) & 0x7F);
        m.put("originalTrainerGender", u8(d, 0xDD) >>> 7);
        m.put("hyperTrainFlags", u8(d, 0xDE));
        m.put("version", u8(d, 0xDF));
        m.put("language", u8(d, 0xE3));
        m.put("weightAbsoluteBits", (int) u32(d, 0xE4));
        m.put("weightAbsolute", Float.toString(Float.intBitsToFloat((int) u32(d, 0xE4))));
        // Only the 0x104 party form carries this tail.
        if (d.length == 0x104) {
            m.put("partyStatusCondition", (int) u32(d, 0xE8));
            m.put("partyStatLevel", u8(d, 0xEC));
            m.put("partyDirtType", u8(d, 0xED));
            m.put("partyDirtLocation", u8(d, 0xEE));
            m.put("partyStats", new int[]{
                    u16(d, 0xF2), u16(d, 0xF4),
                    u16(d, 0xF6), u16(d, 0xF8),
                    u16(d, 0xFA), u16(d, 0xFC)});
            m.put("combatPower", u16(d, 0xFE));
            m.put("partyMega", u8(d, 0x100) != 0);
            m.put("partyMegaForm", u8(d, 0x101));
        }
        return m;
    }
}
