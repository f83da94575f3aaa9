package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Generation III ({@code .pk3}) -> Generation IV ({@code .pk4}) conversion for the DPPt and HGSS
 * destinations.
 *
 * <p>A record that hits any refusal (bad checksum or bad-egg flag, egg, invalid species, HM or
 * non-Gen-III move, mail, language mismatch, destination-game gate) yields a refused
 * {@link UpwardTransfer.Result} with no payload.
 */
public final class Pk3ToPk4 {

    private Pk3ToPk4() {}

    /** Met location written for a transferred-in record. */
    public static final int MET_PAL_PARK = 55;
    /** Friendship set on the converted record. */
    public static final int FRIENDSHIP_AFTER = 70;

    /**
     * Convert one Gen III {@code .pk3} for the given DPPt/HGSS destination, or refuse. A
     * {@link UpwardTransfer.Result} with refusals present carries no payload.
     */
    public static UpwardTransfer.Result convert(byte[] pk3, RomPokemonRecord.SourceGame target, UpwardTransfer.Context ctx) {
        List<UpwardTransfer.Refusal> no = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        // The reads below reach offset 0x4F, hence the 80-byte minimum.
        if (pk3 == null || pk3.length < 80) {
            no.add(UpwardTransfer.Refusal.WRONG_SOURCE_FORMAT);
            return UpwardTransfer.Result.refused(no, notes);
        }
        // Checked before any field is read, so a non-Gen-IV target refuses without inspecting the
        // record.
        if (UpwardTransfer.gameGeneration(target) != 4) {
            no.add(UpwardTransfer.Refusal.NOT_IN_TARGET_GAME);
            notes.add("destination " + target + " is not a Generation IV game");
            return UpwardTransfer.Result.refused(no, notes);
        }

        long pid = UpwardTransfer.u32(pk3, 0x00);
        long idWord = UpwardTransfer.u32(pk3, 0x04);
        int lang = pk3[0x12] & 0xFF;
        int flags = pk3[0x13] & 0xFF;
        // Gen III integrity: 16-bit word sum of the data area against the checksum at 0x1C
        int sum = 0;
        // Sums the 24 words at 0x20..0x4E, mod 0x10000.
        for (int i = 0x20; i < 0x50; i += 2) sum = (sum + UpwardTransfer.u16(pk3, i)) & 0xFFFF;
        // Either a checksum mismatch or flag bit 0 refuses as BAD_EGG.
        if (sum != UpwardTransfer.u16(pk3, 0x1C) || (flags & 0x01) != 0) no.add(UpwardTransfer.Refusal.BAD_EGG);

        int internal = UpwardTransfer.u16(pk3, 0x20);
        int species = UpwardData.nationalFromGen3Internal(internal);
        if (species < 1 || species > 386) no.add(UpwardTransfer.Refusal.INVALID_SPECIES);
        long iv32 = UpwardTransfer.u32(pk3, 0x48);
        // IV-word bit 30 or flag bit 2 marks an egg.
        boolean egg = ((iv32 >>> 30) & 1) != 0 || (flags & 0x04) != 0;
        if (egg) no.add(UpwardTransfer.Refusal.EGG);

        // HM moves refuse; ids above the Gen III move range mean a wrong source format
        int[] moves = {UpwardTransfer.u16(pk3, 0x2C), UpwardTransfer.u16(pk3, 0x2E), UpwardTransfer.u16(pk3, 0x30), UpwardTransfer.u16(pk3, 0x32)};
        for (int m : moves) {
            if (UpwardTransfer.contains(UpwardTransfer.HM_GEN3, m)) {
                // The refusal is added once, but each HM move adds its own note.
                if (!no.contains(UpwardTransfer.Refusal.HM_MOVE)) no.add(UpwardTransfer.Refusal.HM_MOVE);
                notes.add("HM move " + m);
            }
            if (m > 354) {
                if (!no.contains(UpwardTransfer.Refusal.WRONG_SOURCE_FORMAT)) no.add(UpwardTransfer.Refusal.WRONG_SOURCE_FORMAT);
                notes.add("move id " + m + " is not a Gen III move");
            }
        }

        int item3 = UpwardTransfer.u16(pk3, 0x22);
        // Items 121..132 refuse as MAIL, and MAIL also skips the item mapping below.
        if (item3 >= 121 && item3 <= 132) no.add(UpwardTransfer.Refusal.MAIL);

        // a held item without a Gen IV counterpart is dropped, not refused
        int item4 = 0;
        if (item3 != 0 && !no.contains(UpwardTransfer.Refusal.MAIL)) {
            int mapped = UpwardData.gen4ItemFromGen3(item3);
            // A mapped value of 128 means no counterpart, and item4 stays 0.
            if (mapped == UpwardData.ITEM_NAN) {
                notes.add("held Gen III item " + item3 + " has no Gen IV counterpart (not holdable/unused index) - dropped");
            } else {
                item4 = mapped;
            }
        }

        // language gate; language 8 targets accept sources 1 and 2
        if (ctx.enforceLanguage && ctx.sourceGameLanguage != 0 && ctx.targetGameLanguage != 0
                && ctx.sourceGameLanguage != ctx.targetGameLanguage
                && !(ctx.targetGameLanguage == 8 && (ctx.sourceGameLanguage == 1 || ctx.sourceGameLanguage == 2))) {
            // A language of 0 on either side disables the gate.
            no.add(UpwardTransfer.Refusal.LANGUAGE_MISMATCH);
        }

        // All refusals found so far are returned together, and nothing is built for a refused
        // record.
        if (!no.isEmpty()) return UpwardTransfer.Result.refused(no, notes);

        byte[] data = new byte[136];
        UpwardTransfer.p32(data, 0x00, pid);
        UpwardTransfer.p16(data, 0x08, species);
        UpwardTransfer.p16(data, 0x0A, item4);
        UpwardTransfer.p32(data, 0x0C, idWord);
        long exp = UpwardTransfer.u32(pk3, 0x24);
        UpwardTransfer.p32(data, 0x10, exp);
        // Friendship is reset regardless of the source value.
        data[0x14] = (byte) FRIENDSHIP_AFTER;

        // ability: the Gen III slot chosen by IV-word bit 31, mapped to the Gen IV id
        boolean abilityBit = (iv32 >>> 31) != 0;
        int gen3Ability = UpwardData.gen3Ability(species, abilityBit);
        int gen4Ability = gen4AbilityFromGen3(gen3Ability);
        data[0x15] = (byte) gen4Ability;
        // An ability outside the Gen IV pair is only noted, never refused.
        if (gen4Ability != UpwardData.gen4Ability1(species) && gen4Ability != UpwardData.gen4Ability2(species))
            notes.add("ability " + gen4Ability + " kept from Gen III although Gen IV personal lists "
                    + UpwardData.gen4Ability1(species) + "/" + UpwardData.gen4Ability2(species));
        if (abilityBit && UpwardData.gen3Ability2(species) != 0 && (pid & 1) == 0)
            notes.add("Gen III ability slot bit != PID bit 0 (Colosseum/XD style); ability kept as stored");

        // markings: bits 1 and 2 swap places, only the low four are kept
        int mark3 = pk3[0x1B] & 0xFF;
        // For example, 0x02 becomes 0x04, 0x06 stays 0x06, and 0x0B becomes 0x0D.
        int mark = (mark3 & ~0x06) | ((mark3 & 0x02) << 1) | ((mark3 & 0x04) >> 1);
        data[0x16] = (byte) (mark & 0x0F);
        data[0x17] = (byte) lang;
        System.arraycopy(pk3, 0x38, data, 0x18, 6);  // EVs
        System.arraycopy(pk3, 0x3E, data, 0x1E, 6);  // contest stats
        for (int i = 0; i < 4; i++) UpwardTransfer.p16(data, 0x28 + i * 2, moves[i]);
        int ppUps = pk3[0x28] & 0xFF;
        // Two bits per move, with move 0 in bits 0-1. For example, 0xE4 gives 0, 1, 2, 3.
        for (int i = 0; i < 4; i++) data[0x34 + i] = (byte) ((ppUps >>> (i * 2)) & 0x03);
        // Both calls read the move and PP-up fields, so they must follow the writes above.
        UpwardTransfer.fixMoves(data, 0x28, 0x30, 0x34);
        UpwardTransfer.healPP(data, 0x04, 0x28, 0x30, 0x34);

        // --- text: nickname and OT share the language-dependent trash prefix ---
        int nickMax = (lang == 1) ? 5 : 10, otMax = (lang == 1) ? 5 : 7;
        byte[] nick = new byte[22];
        byte[] trash = palParkTrash(lang);
        // The trash is copied before the name is encoded. Languages without trash leave the buffer
        // zero-filled.
        System.arraycopy(trash, 0, nick, 4, trash.length);
        char[] nickChars = UpwardText.transferGlyphs34(pk3, 0x08, 10, lang, nickMax);
        UpwardText.encodeGen4(nick, 0, 22, nickChars, nickMax, lang, false);
        byte[] ot = new byte[16];
        // The OT buffer starts as the first 16 bytes of the nickname buffer, so both carry the
        // same trash.
        System.arraycopy(nick, 0, ot, 0, 16);
        char[] otChars = UpwardText.transferGlyphs34(pk3, 0x14, 7, lang, otMax);
        UpwardText.encodeGen4(ot, 0, 16, otChars, otMax, lang, false);

        System.arraycopy(nick, 0, data, 0x48, 22);
        System.arraycopy(ot, 0, data, 0x68, 16);

        // nicknamed when the transferred name differs from the species name in the target language
        int cmpLang = (ctx.targetGameLanguage != 0) ? ctx.targetGameLanguage : lang;
        String transferred = UpwardText.decodeGen4(data, 0x48, 22);
        String expected = UpwardData.speciesNameGen34(species, cmpLang);
        boolean nicknamed = !transferred.equals(expected);
        // IV word: keep IVs (bits 0-29), bit 31 = nicknamed
        long iv4 = (iv32 & 0x3FFFFFFFL) | (nicknamed ? (1L << 31) : 0);
        UpwardTransfer.p32(data, 0x38, iv4);

        // ribbons: Gen III contest counts (3 bits per category) become Gen IV flags (4 per
        // category, capped at 4); bits 15..26 move to bit 20 upward; bits 27-30 drop
        long ribbons = UpwardTransfer.u32(pk3, 0x4C);
        long rib4 = 0;
        for (int cat = 0; cat < 5; cat++) {
            int count3 = (int) ((ribbons >>> (cat * 3)) & 0x7);
            if (count3 > 4) notes.add("contest ribbon count " + count3 + " > 4 in category " + cat + " (impossible legitimately) - capped at Master");
            // Category 1 with count 3 sets bits 4..6. A count of 7 is capped and sets bits 4..7.
            for (int r = 0; r < Math.min(count3, 4); r++) rib4 |= 1L << (cat * 4 + r);
        }
        int hoennWorld = (int) ((ribbons >>> 15) & 0xFFF);
        // The 12 bits 15..26 land in bits 20..31.
        rib4 |= (long) hoennWorld << 20;
        if (((ribbons >>> 27) & 0xF) != 0) notes.add("unused Gen III ribbon bits 27-30 set: dropped");
        UpwardTransfer.p32(data, 0x3C, rib4);

        // byte 0x40: fateful encounter (Gen III ribbon bit 31) | gender<<1 | form<<3 (Unown only)
        boolean fateful = (ribbons >>> 31) != 0;
        int gender = UpwardData.genderFromPid(pid, UpwardData.gen4GenderRatio(species));
        int form = (species == 201) ? unownForm(pid) : 0;
        // Unown form is 0..27, which fits in bits 3..7.
        data[0x40] = (byte) ((fateful ? 1 : 0) | (gender << 1) | (form << 3));

        boolean ptHgss = target == RomPokemonRecord.SourceGame.PLATINUM
                || target == RomPokemonRecord.SourceGame.HEARTGOLD
                || target == RomPokemonRecord.SourceGame.SOULSILVER;
        boolean hgss = target == RomPokemonRecord.SourceGame.HEARTGOLD
                || target == RomPokemonRecord.SourceGame.SOULSILVER;
        UpwardTransfer.p16(data, 0x44, 0);
        // DP targets get 0 here. Every target gets MET_PAL_PARK at 0x80.
        UpwardTransfer.p16(data, 0x46, ptHgss ? MET_PAL_PARK : 0); // Pt/HGSS met location

        // origin word: version, ball and OT gender
        int origins = UpwardTransfer.u16(pk3, 0x46);
        // Version is bits 7-10, ball bits 11-14 and OT gender bit 15 of the origin word.
        int version = (origins >>> 7) & 0xF;
        int ball = (origins >>> 11) & 0xF;
        int otGender = (origins >>> 15) & 1;
        data[0x5F] = (byte) version;
        // met date from the context
        data[0x7B] = (byte) ctx.year;
        data[0x7C] = (byte) ctx.month;
        data[0x7D] = (byte) ctx.day;
        UpwardTransfer.p16(data, 0x7E, 0);
        UpwardTransfer.p16(data, 0x80, MET_PAL_PARK); // met location
        data[0x82] = pk3[0x44];
        // Ball 0 becomes 4.
        data[0x83] = (byte) (ball >= 1 && ball <= 16 ? ball : 4); // out-of-range ball -> Poké Ball
        int level = UpwardData.levelFromExp(UpwardData.gen4GrowthRate(species), exp);
        // The level keeps its low 7 bits, and OT gender goes in bit 7.
        data[0x84] = (byte) ((level & 0x7F) | (otGender << 7));
        data[0x85] = 0;
        data[0x86] = hgss ? data[0x83] : (byte) 0; // HGSS ball copy

        // --- hard gates on the destination game ---
        if (!UpwardTransfer.destinationGate(target, species, form, item4, moves, gen4Ability, no, notes))
            return UpwardTransfer.Result.refused(no, notes);

        // Must run after every data byte is written, including the destination-gate path.
        UpwardTransfer.setChecksum(data);
        return new UpwardTransfer.Result(data, no, notes, 0);
    }

    /** Gen III ability id 77 becomes 76 in Gen IV; every other id is kept. */
    static int gen4AbilityFromGen3(int gen3Ability) {
        return gen3Ability == 77 ? 76 : gen3Ability;
    }

    /** Unown form number from a Gen III personality value. */
    static int unownForm(long pid) {
        // Bits 0-1 of each PID byte are packed into one byte, high byte first. For example,
        // 0x03020100 gives 0xE4 = 228, and 228 % 28 = 4.
        long f = ((pid & 0x03000000L) >>> 18) | ((pid & 0x00030000L) >>> 12) | ((pid & 0x00000300L) >>> 6) | (pid & 0x3);
        return (int) (f % 28);
    }

    /** Trash bytes placed after the name terminator, by language code; empty for other languages. */
    static byte[] palParkTrash(int lang) {
        int i0;
        switch (lang) {
            case 2 -> i0 = 24;
            case 3, 5, 7 -> i0 = 't';
            case 4 -> i0 = 'T';
            default -> i0 = -1;
        }
        // Languages other than 2, 3, 4, 5 and 7 get no trash, so the name buffer stays zeroed.
        if (i0 < 0) return new byte[0];
        // 18 bytes, with byte 12 derived as i0 + 0x30.
        return new byte[] { (byte) i0, 0x20, 13, 2, 66, 0, 0, 0, 0, 0, 0, 0, (byte) (i0 + 0x30), (byte) 0xA1, 12, 2, (byte) 0xE0, (byte) 0xFF };
    }

}
