package evdedex.anon.evdedex.romtransfer.gamecube;

/**
 * Converts a stored (encrypted) 80-byte PK3 into a Colosseum (CK3) or XD (XK3) GC record.
 * <p>
 * Every GC multi-byte field is stored big-endian. When an original GC record of the same
 * Pokémon is supplied, only the fields that differ from its PK3 translation are written into a
 * copy of it; otherwise the record is built from scratch.
 */
public final class Pk3ToGc {

    private Pk3ToGc() { }

    /** Destination format and regions of a GC save. */
    public record Target(GcPokemon.Format format, int regionCurrent, int regionOriginal,
                         boolean japanese) {
        public static Target of(GcSave save) {
            // Any game other than Colosseum gets the XK3 layout.
            return new Target(save.game() == GcSave.Game.COLOSSEUM ? GcPokemon.Format.CK3
                    : GcPokemon.Format.XK3, save.currentRegion(), save.originalRegion(),
                    save.japanese());
        }
    }

    /**
     * @param pk3Stored a stored PK3, still encrypted
     * @param original  a GC record of the same format from the target save, or null
     */
    public static byte[] toGc(byte[] pk3Stored, byte[] original, GcSave target) {
        return toGc(pk3Stored, original, Target.of(target));
    }

    public static byte[] toGc(byte[] pk3Stored, byte[] original, Target target) {
        // A null or wrong-sized original gives no merge.
        if (original == null || original.length != target.format().size) {
            return fromScratch(pk3Stored, target);
        }
        byte[] dec = decryptChecked(pk3Stored);
        boolean ck3 = target.format() == GcPokemon.Format.CK3;
        // The original is only reused if it is the same non-empty Pokémon (PID, TID, SID).
        boolean same = GcToPk3.u32le(dec, 0) == GcToPk3.u32be(original, ck3 ? 4 : 40)
                && GcToPk3.u16le(dec, 4) == GcToPk3.u16be(original, ck3 ? 22 : 38)
                && GcToPk3.u16le(dec, 6) == GcToPk3.u16be(original, ck3 ? 20 : 36)
                && GcToPk3.u16be(original, 0) != 0;
        return same ? rebuild(pk3Stored, original, target) : fromScratch(pk3Stored, target);
    }

    /**
     * Targeted field merge: each field of the decrypted PK3 is compared against the PK3
     * translation of {@code original}, and only fields that differ are written into a copy of
     * {@code original}; every other byte stays as it was.
     */
    public static byte[] rebuild(byte[] pk3Stored, byte[] original, GcSave target) {
        return rebuild(pk3Stored, original, Target.of(target));
    }

    public static byte[] rebuild(byte[] pk3Stored, byte[] original, Target target) {
        GcPokemon.Format fmt = target.format();
        // Unlike toGc, a wrong-sized original is rejected here instead of falling back to
        // fromScratch. The PID/TID/SID match in toGc is not repeated here.
        if (original.length != fmt.size) {
            throw new IllegalArgumentException("original is not a " + fmt + " record");
        }
        boolean ck3 = fmt == GcPokemon.Format.CK3;
        byte[] dec = decryptChecked(pk3Stored);
        // ref is what original converts to as a PK3. Comparing dec with it checks every field in
        // PK3 layout. A field that matches keeps the original's GC bytes, including any with no
        // PK3 counterpart.
        byte[] ref = GcToPk3.convertDecrypted(original, fmt);
        byte[] out = original.clone();
        boolean statsChanged = false;

        // Identity: PID (which also decides the nature), TID and SID.
        if (GcToPk3.u32le(dec, 0) != GcToPk3.u32le(ref, 0)) {
            putU32(out, ck3 ? 4 : 40, GcToPk3.u32le(dec, 0)); statsChanged = true;
        }
        if (GcToPk3.u16le(dec, 4) != GcToPk3.u16le(ref, 4)) {
            // TID and SID do not feed the stat formula, so they leave statsChanged unset.
            putU16(out, ck3 ? 22 : 38, GcToPk3.u16le(dec, 4));
        }
        if (GcToPk3.u16le(dec, 6) != GcToPk3.u16le(ref, 6)) {
            putU16(out, ck3 ? 20 : 36, GcToPk3.u16le(dec, 6));
        }
        // Language; names are encoded for the original record's current region.
        int langA = dec[18] & 0xFF;
        if (langA != (ref[18] & 0xFF)) {
            out[ck3 ? 0x0B : 0x37] = (byte) GcPokemon.gcLanguageFromMain(langA);
        }
        // The names are encoded for the original's current region, read before applySaveRegion
        // runs. If the save's region differs, applySaveRegion then remaps both names from this
        // region, so this read must stay ahead of that call.
        int donorRegion = out[ck3 ? 0x09 : 0x35] & 0xFF;
        int displayLang = langA;
        // Nickname and trainer name are only re-encoded when their GBA text changed.
        if (!sameGbaText(dec, ref, 8, 10)) {
            GcText.gbaToGc(dec, 8, 10, donorRegion, displayLang,
                    out, ck3 ? 0x44 : 0x64, 22);
            resetNicknameDisplay(out, fmt); // keep the display copy in sync
        }
        if (!sameGbaText(dec, ref, 20, 7)) {
            GcText.gbaToGc(dec, 20, 7, donorRegion, displayLang,
                    out, ck3 ? 0x18 : 0x38, 22);
        }

        // Species, held item and experience. Species or experience changes recompute level and stats below.
        if (GcToPk3.u16le(dec, 32) != GcToPk3.u16le(ref, 32)) {
            putU16(out, 0, GcToPk3.u16le(dec, 32)); statsChanged = true;
        }
        if (GcToPk3.u16le(dec, 34) != GcToPk3.u16le(ref, 34)) {
            putU16(out, ck3 ? 0x88 : 0x02, GcToPk3.u16le(dec, 34));
        }
        if (GcToPk3.u32le(dec, 36) != GcToPk3.u32le(ref, 36)) {
            putU32(out, ck3 ? 0x5C : 0x20, GcToPk3.u32le(dec, 36)); statsChanged = true;
        }

        // Moves, PP and PP Ups. Move N sits at 0x78/0x80 + 4N.
        int activeBase = ck3 ? 0x78 : 0x80;
        for (int i = 0; i < 4; i++) {
            // Each move has two PP Up bits, move i at bits 2i..2i+1. For example, 0xE4 gives 0, 1,
            // 2, 3 for moves 0..3. The count goes in the fourth byte of that move's entry.
            int newUp = ((dec[40] & 0xFF) >> (i * 2)) & 3;
            if (newUp != (((ref[40] & 0xFF) >> (i * 2)) & 3)) {
                out[activeBase + i * 4 + 3] = (byte) newUp;
            }
        }
        if (dec[41] != ref[41]) setFriendship(out, fmt, dec[41] & 0xFF);
        for (int i = 0; i < 4; i++) {
            if (GcToPk3.u16le(dec, 44 + i * 2) != GcToPk3.u16le(ref, 44 + i * 2)) {
                putU16(out, activeBase + i * 4, GcToPk3.u16le(dec, 44 + i * 2));
            }
            if (dec[52 + i] != ref[52 + i]) {
                out[activeBase + i * 4 + 2] = dec[52 + i];
            }
        }

        // EVs, contest stats and Pokérus.
        final int[] evStored = {0, 1, 2, 5, 3, 4};
        for (int i = 0; i < 6; i++) {
            if (dec[56 + i] != ref[56 + i]) {
                setEv(out, fmt, evStored[i], dec[56 + i] & 0xFF);
                statsChanged = true;
            }
        }
        final int[] contestGbaDst = ck3
                ? new int[] {0xB2, 0xB3, 0xB4, 0xB5, 0xB6, 0xBC}
                : new int[] {0xAE, 0xAF, 0xB0, 0xB1, 0xB2, 0x12};
        for (int i = 0; i < 6; i++) {
            if (dec[62 + i] != ref[62 + i]) {
                out[contestGbaDst[i]] = dec[62 + i];
            }
        }
        // The low nibble is days left and the high nibble is the strain, and GC stores 0 days as
        // 0xFF. 0x23 writes 3 and 2, while 0x20 writes 0xFF and 2. Each nibble is compared and
        // written on its own.
        int pokerus = dec[68] & 0xFF;
        int refPokerus = ref[68] & 0xFF;
        if ((pokerus & 0x0F) != (refPokerus & 0x0F)) {
            int days = pokerus & 0x0F;
            out[ck3 ? 0xD0 : 0x15] = (byte) (days == 0 ? 0xFF : days);
        }
        if ((pokerus >> 4) != (refPokerus >> 4)) {
            out[ck3 ? 0xCA : 0x13] = (byte) ((pokerus >> 4) & 0x0F);
        }

        // Met location.
        if (dec[69] != ref[69]) putU16(out, ck3 ? 0x0C : 0x08, dec[69] & 0xFF);

        // Origins word: met level, origin game, ball and OT gender.
        int originA = GcToPk3.u16le(dec, 70);
        int refOrigin = GcToPk3.u16le(ref, 70);
        if ((originA & 0x7F) != (refOrigin & 0x7F)) // met level
                out[0x0E] = (byte) (originA & 0x7F);
        if (((originA >> 7) & 0xF) != ((refOrigin >> 7) & 0xF)) // origin game
            out[ck3 ? 0x08 : 0x34] = (byte) GcPokemon
                    .gcVersionFromMain((originA >> 7) & 0xF);
        if (((originA >> 11) & 0xF) != ((refOrigin >> 11) & 0xF))
            out[0x0F] = (byte) ((originA >> 11) & 0xF);
        if ((originA >> 15) != (refOrigin >> 15))
            out[0x10] = (byte) (originA >> 15);

        // IVs / egg / ability: only if changed
        long iv32 = GcToPk3.u32le(dec, 72), ref32 = GcToPk3.u32le(ref, 72);
        // Here the loop index is the GC slot, and ivShift picks the PK3 5-bit field: slot 5
        // (Speed) reads bits 15..19 and slot 3 reads bits 20..24. Keep this matched with evStored
        // and with toGen3 in resetPartyStats.
        final int[] ivShift = {0, 5, 10, 20, 25, 15};
        for (int i = 0; i < 6; i++) {
            int nv = (int) (iv32 >> ivShift[i]) & 0x1F;
            int pv = (int) (ref32 >> ivShift[i]) & 0x1F;
            if (nv != pv) {
                setIv(out, fmt, i, nv); statsChanged = true;
            }
        }
        boolean egg = ((iv32 >> 30) & 1L) == 1L;
        if (egg != (((ref32 >> 30) & 1L) == 1L)) setEgg(out, fmt, egg);
        boolean ab = ((iv32 >> 31) & 1L) == 1L;
        if (ab != (((ref32 >> 31) & 1L) == 1L)) setAbility(out, fmt, ab);

        // Contest ribbon ranks / ribbons / unused ribbons / fate: only if changed
        long ribbons32 = GcToPk3.u32le(dec, 76), refRibbons32 = GcToPk3.u32le(ref, 76);
        for (int i = 0; i < 5; i++) {
            int nv = (int) (ribbons32 >> (i * 3)) & 7;
            int pv = (int) (refRibbons32 >> (i * 3)) & 7;
            if (nv != pv) out[(ck3 ? 0xB7 : 0xB3) + i] = (byte) nv;
        }
        for (int i = 0; i < 12; i++) {
            boolean nb = ((ribbons32 >> (15 + i)) & 1L) == 1L;
            boolean pb = ((refRibbons32 >> (15 + i)) & 1L) == 1L;
            if (nb != pb) setRibbon(out, fmt, i, nb);
        }
        for (int i = 0; i < 4; i++) {
            boolean nb = ((ribbons32 >> (27 + i)) & 1L) == 1L;
            boolean pb = ((refRibbons32 >> (27 + i)) & 1L) == 1L;
            if (nb != pb) setUnusedRibbon(out, fmt, i, nb);
        }
        boolean nf = (ribbons32 >>> 31) == 1L, pf = (refRibbons32 >>> 31) == 1L;
        if (nf != pf) setFateful(out, fmt, nf, target.japanese());

        // Species, PID, experience, EV or IV changed -> recompute level and party stats.
        if (statsChanged) resetPartyStats(out, fmt);
        applySaveRegion(out, target, false);
        return out;
    }

    // ===================================================================== //
    //  From scratch (no original to copy from)
    // ===================================================================== //

    public static byte[] fromScratch(byte[] pk3Stored, GcSave target) {
        return fromScratch(pk3Stored, Target.of(target));
    }

    public static byte[] fromScratch(byte[] pk3Stored, Target target) {
        GcPokemon.Format fmt = target.format();
        boolean ck3 = fmt == GcPokemon.Format.CK3;
        byte[] dec = decryptChecked(pk3Stored);
        byte[] out = new byte[fmt.size];
        int mainLang = dec[18] & 0xFF;

        // Identifiers and metadata.
        putU16(out, 0, GcToPk3.u16le(dec, 32));                 // species
        out[ck3 ? 0x0B : 0x37] = (byte) GcPokemon.gcLanguageFromMain(mainLang);
        putU32(out, ck3 ? 0x04 : 0x28, GcToPk3.u32le(dec, 0));  // PID
        putU16(out, ck3 ? 0x16 : 0x26, GcToPk3.u16le(dec, 4));  // TID
        putU16(out, ck3 ? 0x14 : 0x24, GcToPk3.u16le(dec, 6));  // SID

        putU32(out, ck3 ? 0x5C : 0x20, GcToPk3.u32le(dec, 36)); // experience
        putU16(out, ck3 ? 0x88 : 0x02, GcToPk3.u16le(dec, 34)); // held item
        long iv32 = GcToPk3.u32le(dec, 72);
        setAbility(out, fmt, ((iv32 >> 31) & 1L) == 1L);        // ability bit
        setEgg(out, fmt, ((iv32 >> 30) & 1L) == 1L);            // is egg
        long ribbons = GcToPk3.u32le(dec, 76);
        boolean fateful = (ribbons >>> 31) == 1L;
        setFateful(out, fmt, fateful, mainLang == 1);           // fateful encounter
        putU16(out, ck3 ? 0x0C : 0x08, dec[69] & 0xFF);         // met location
        int orig = GcToPk3.u16le(dec, 70);
        out[0x0E] = (byte) (orig & 0x7F);                       // met level
        out[ck3 ? 0x08 : 0x34] =                                // origin game
                (byte) GcPokemon.gcVersionFromMain((orig >> 7) & 0xF);
        out[0x0F] = (byte) ((orig >> 11) & 0xF);                // caught ball
        out[0x10] = (byte) (orig >> 15);                        // OT gender

        // Friendship, moves, PP Ups, IVs and EVs.
        setFriendship(out, fmt, dec[41] & 0xFF);
        int activeBase = ck3 ? 0x78 : 0x80;
        for (int i = 0; i < 4; i++) {
            out[activeBase + i * 4 + 3] = (byte) (((dec[40] & 0xFF) >> (i * 2)) & 3);
        }
        for (int i = 0; i < 4; i++) {
            putU16(out, activeBase + i * 4, GcToPk3.u16le(dec, 44 + i * 2));
            out[activeBase + i * 4 + 2] = dec[52 + i];
        }
        final int[] ivShift = {0, 5, 10, 20, 25, 15};
        for (int i = 0; i < 6; i++) setIv(out, fmt, i, (int) (iv32 >> ivShift[i]) & 0x1F);
        final int[] evStored = {0, 1, 2, 5, 3, 4};
        for (int i = 0; i < 6; i++) setEv(out, fmt, evStored[i], dec[56 + i] & 0xFF);

        // Contest stats and Pokérus.
        final int[] contestGbaDst = ck3
                ? new int[] {0xB2, 0xB3, 0xB4, 0xB5, 0xB6, 0xBC}
                : new int[] {0xAE, 0xAF, 0xB0, 0xB1, 0xB2, 0x12};
        for (int i = 0; i < 6; i++) out[contestGbaDst[i]] = dec[62 + i];
        int pokerus = dec[68] & 0xFF;
        out[ck3 ? 0xD0 : 0x15] = (byte) ((pokerus & 0x0F) == 0 ? 0xFF : pokerus & 0x0F);
        out[ck3 ? 0xCA : 0x13] = (byte) ((pokerus >> 4) & 0x0F);

        // Contest ribbon ranks, ribbons and unused ribbons.
        for (int i = 0; i < 5; i++) out[(ck3 ? 0xB7 : 0xB3) + i] = (byte) ((ribbons >> (i * 3)) & 7);
        for (int i = 0; i < 12; i++) setRibbon(out, fmt, i, ((ribbons >> (15 + i)) & 1L) == 1L);
        for (int i = 0; i < 4; i++) setUnusedRibbon(out, fmt, i, ((ribbons >> (27 + i)) & 1L) == 1L);

        // Current and original region start as 1; applySaveRegion then applies the target's.
        out[ck3 ? 0x09 : 0x35] = 1;
        out[ck3 ? 0x0A : 0x36] = 1;

        // Nickname and trainer name, encoded for region 1; the display nickname is then synced.
        GcText.gbaToGc(dec, 8, 10, 1, mainLang, out, ck3 ? 0x44 : 0x64, 22);
        GcText.gbaToGc(dec, 20, 7, 1, mainLang, out, ck3 ? 0x18 : 0x38, 22);
        resetNicknameDisplay(out, fmt);

        // Level, current HP and party stats.
        resetPartyStats(out, fmt);

        // The original region comes from the save. The current region moves from 1 to the save's
        // region and both names are remapped, unless the save's region is already 1.
        applySaveRegion(out, target, true);
        // The call above used the PK3 language. For CK3 the flag's location depends on the save's
        // language, and this call clears both locations before setting one, so it replaces the
        // earlier result. XK3 keeps the first call.
        if (ck3) setFateful(out, fmt, fateful, target.japanese()); // flag location depends on the save's language

        return out;
    }

    // ===================================================================== //
    //  GC field helpers
    // ===================================================================== //

    private static void applySaveRegion(byte[] out, Target target, boolean unknownOriginal) {
        boolean ck3 = target.format() == GcPokemon.Format.CK3;
        int regionOffset = ck3 ? 0x09 : 0x35;
        int oldRegion = out[regionOffset] & 0xFF;
        if (unknownOriginal) out[regionOffset + 1] = (byte) target.regionOriginal();
        // Nothing is remapped when the current region already matches. By this point a new
        // record's original region has been written.
        if (oldRegion == target.regionCurrent()) return;

        out[regionOffset]     = (byte) target.regionCurrent();
        // This is the GC language byte two past the current-region byte (0x0B / 0x37), so the
        // language must already be written.
        int storedLanguage = out[regionOffset + 2] & 0xFF;
        int language = GcPokemon.mainLanguageFromGc(storedLanguage);
        GcText.remapBetweenRegions(out, ck3 ? 0x44 : 0x64, 22,
                oldRegion, target.regionCurrent(), language);
        GcText.remapBetweenRegions(out, ck3 ? 0x18 : 0x38, 22,
                oldRegion, target.regionCurrent(), language);
        resetNicknameDisplay(out, target.format());
    }

    /** Copy the stored nickname into the display nickname field. */
    static void resetNicknameDisplay(byte[] out, GcPokemon.Format fmt) {
        boolean ck3 = fmt == GcPokemon.Format.CK3;
        final int storage = ck3 ? 0x44 : 0x64;
        final int display = ck3 ? 0x2E : 0x4E;
        System.arraycopy(out, storage, out, display, 22);
        if ((out[ck3 ? 0x09 : 0x35] & 0xFF) == 0x01) {
            // Region 1: the display copy keeps only its first 10 bytes.
            for (int i = 10; i < 22; i++) out[display + i] = 0;
        }
    }

    /**
     * Recompute level, the party stat block and current HP from species, experience, IVs, EVs
     * and the PID's nature.
     */
    static void resetPartyStats(byte[] out, GcPokemon.Format fmt) {
        boolean ck3 = fmt == GcPokemon.Format.CK3;
        // The record stores the internal species index, while growth rate and stats are looked up
        // by national number.
        int national = GcGen3Data.nationalFromInternal(GcToPk3.u16be(out, 0));
        long exp = GcToPk3.u32be(out, ck3 ? 0x5C : 0x20);
        int level = GcGen3Data.levelForExp(GcGen3Data.growthRate(national), exp);
        int[] ivs = new int[6];
        int[] evs = new int[6];
        final int[] toGen3 = {0, 1, 2, 4, 5, 3};
        for (int stored = 0; stored < 6; stored++) {
            int gen3 = toGen3[stored];
            // CK3 IVs are 16-bit and clamped to 31, while XK3 IVs are one byte each. EVs are
            // clamped to 255 in both formats.
            ivs[gen3] = ck3 ? Math.min(31, GcToPk3.u16be(out, 0xA4 + stored * 2))
                    : out[0xA8 + stored] & 0xFF;
            evs[gen3] = Math.min(255, GcToPk3.u16be(out, (ck3 ? 0x98 : 0x9C) + stored * 2));
        }
        long pid = GcToPk3.u32be(out, ck3 ? 0x04 : 0x28);
        int[] stats = GcGen3Data.computeStats(national, level, ivs, evs,
                GcGen3Data.natureFromPid(pid));
        int statBase = ck3 ? 0x8C : 0x90;
        putU16(out, statBase, stats[0]);        // max HP
        putU16(out, statBase + 2, stats[1]);    // Attack
        putU16(out, statBase + 4, stats[2]);    // Defense
        putU16(out, statBase + 6, stats[4]);    // Special Attack
        putU16(out, statBase + 8, stats[5]);    // Special Defense
        putU16(out, statBase + 10, stats[3]);   // Speed
        // Current HP is reset to the new max HP.
        putU16(out, ck3 ? 0x8A : 0x04, stats[0]); // current HP
        out[ck3 ? 0x60 : 0x11] = (byte) level;
    }

    private static void setFriendship(byte[] out, GcPokemon.Format f, int v) {
        // Friendship takes a 16-bit field but holds only 0..255.
        putU16(out, f == GcPokemon.Format.CK3 ? 0xB0 : 0x06, v & 0xFF);
    }

    private static void setEv(byte[] out, GcPokemon.Format f, int storedIndex, int v) {
        putU16(out, (f == GcPokemon.Format.CK3 ? 0x98 : 0x9C) + storedIndex * 2, v & 0xFF);
    }

    private static void setIv(byte[] out, GcPokemon.Format f, int storedIndex, int v) {
        if (f == GcPokemon.Format.CK3) putU16(out, 0xA4 + storedIndex * 2, v & 0x1F);
        else out[0xA8 + storedIndex] = (byte) (v & 0x1F);
    }

    private static void setAbility(byte[] out, GcPokemon.Format f, boolean v) {
        if (f == GcPokemon.Format.CK3) {
            out[0xCC] = (byte) (v ? 1 : 0);
        } else {
            // XK3 shares 0x1D between the ability (0x40) and egg (0x80) bits, so the other bits
            // are preserved.
            out[0x1D] = (byte) ((out[0x1D] & ~0x40) | (v ? 0x40 : 0));
        }
    }

    private static void setEgg(byte[] out, GcPokemon.Format f, boolean v) {
        if (f == GcPokemon.Format.CK3) {
            out[0xCB] = (byte) (v ? 1 : 0);
        } else {
            out[0x1D] = (byte) ((out[0x1D] & ~0x80) | (v ? 0x80 : 0));
        }
    }

    private static void setRibbon(byte[] out, GcPokemon.Format f, int i, boolean v) {
        if (f == GcPokemon.Format.CK3) {
            out[0xBD + i] = (byte) (v ? 1 : 0);
        } else {
            int red = GcToPk3.u16be(out, 0x7C);
            // XK3 packs ribbons into the word at 0x7C with ribbon 0 at the top bit: i = 0 gives
            // 0x8000 and i = 11 gives 0x0010.
            int mask = 1 << (15 - i);
            putU16(out, 0x7C, v ? (red | mask) : (red & ~mask));
        }
    }

    private static void setUnusedRibbon(byte[] out, GcPokemon.Format f, int i, boolean v) {
        if (f == GcPokemon.Format.CK3) {
            // CK3 unused ribbons use bits 0..3 of 0xC9, and bit 0x10 of the same byte is the
            // Japanese fateful flag. Both writes keep the other bits.
            out[0xC9] = (byte) ((out[0xC9] & ~(1 << i)) | (v ? (1 << i) : 0));
        } else {
            // Ribbons use bits 15..4 of this word; the four unused ribbons sit below them.
            int red = GcToPk3.u16be(out, 0x7C);
            int mask = 1 << (3 - i); // bits 3..0 = unused ribbons 0..3
            putU16(out, 0x7C, v ? (red | mask) : (red & ~mask));
        }
    }

    private static void setFateful(byte[] out, GcPokemon.Format f, boolean v, boolean japanese) {
        if (f == GcPokemon.Format.CK3) {
            out[0xC9] = (byte) ((out[0xC9] & ~0x10) | (japanese && v ? 0x10 : 0));
            out[0xFB] = (byte) ((out[0xFB] & ~1) | (!japanese && v ? 1 : 0));
        } else {
            int marking = out[0x33] & 0xFF;
            // A zero byte becomes 1 only for a fateful encounter.
            if (marking == 0) {
                out[0x33] = (byte) ((marking & ~1) | (v ? 1 : 0));
            } else if (!v) {
                // A nonzero value is left alone when fateful, and cleared otherwise.
                out[0x33] = 0;
            }
        }
    }

    // ===================================================================== //
    //  Plumbing
    // ===================================================================== //

    private static byte[] decryptChecked(byte[] pk3Stored) {
        // Only input shorter than 80 bytes is rejected. A checksum mismatch after decryption also
        // throws, so neither conversion path sees a failing PK3.
        if (pk3Stored == null || pk3Stored.length < 80) {
            throw new IllegalArgumentException("PK3 must be 80 bytes");
        }
        byte[] dec = GcToPk3.decrypt(pk3Stored);
        if (!GcToPk3.checksumValid(dec)) throw new IllegalArgumentException("PK3 checksum mismatch");
        return dec;
    }

    /**
     * Only bytes up to and including the first 0xFF in a are compared. "AB", 0xFF followed by
     * different padding counts as the same text, and a 10-byte name with no terminator is compared
     * in full.
     */
    static boolean sameGbaText(byte[] a, byte[] b, int offset, int length) {
        for (int i = 0; i < length; i++) {
            if (a[offset + i] != b[offset + i]) return false;
            if ((a[offset + i] & 0xFF) == 0xFF) return true;
        }
        return true;
    }

    /** Copy of a decrypted PK3 with the name bytes after each 0xFF terminator zeroed. */
    public static byte[] withNamePaddingCleared(byte[] pk3Decrypted) {
        byte[] out = pk3Decrypted.clone();
        clearAfterTerminator(out, 8, 10);
        clearAfterTerminator(out, 20, 7);
        return out;
    }

    /**
     * A name with no 0xFF terminator is left as it is.
     */
    private static void clearAfterTerminator(byte[] b, int offset, int length) {
        for (int i = 0; i < length; i++) {
            if ((b[offset + i] & 0xFF) == 0xFF) {
                for (int j = i + 1; j < length; j++) b[offset + j] = 0;
                return;
            }
        }
    }

    private static boolean rangeEquals(byte[] a, byte[] b, int offset, int length) {
        for (int i = 0; i < length; i++) if (a[offset + i] != b[offset + i]) return false;
        return true;
    }

    private static void putU16(byte[] b, int off, int v) {
        // This is big-endian, and only the low 16 bits of v are kept.
        b[off] = (byte) (v >>> 8); b[off + 1] = (byte) v;
    }

    private static void putU32(byte[] b, int off, long v) {
        // Only the low 32 bits of v are written.
        b[off] = (byte) (v >>> 24); b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8); b[off + 3] = (byte) v;
    }
}
