package evdedex.anon.evdedex.romtransfer.gamecube;

/** Decoder for Pokemon records in GameCube-era Pokemon saves. CK3 (Colosseum)
 *  and XK3 (XD) records share the gen-3 text encoding and PID math but use
 *  different offsets; this class exposes the decoded values in a common shape
 *  (national species numbers, main-series language/version IDs, gen-3 stat
 *  order, etc).
 *
 *  <p>Internal species ID is mapped to national dex via
 *  {@link GcGen3Data#nationalFromInternal(int)}. */
public final class GcPokemon {

    /**
     * Record sizes are enforced exactly by requireSize. 0xC4 is 196.
     */
    public enum Format {
        /** 312-byte Colosseum record. */
        CK3(312),
        /** 196-byte XD record. */
        XK3(0xC4);

        public final int size;
        Format(int s) { this.size = s; }
    }

    public final Format        format;
    /** National dex number mapped from {@link #speciesInternal}. */
    public final int           species;
    public final int           speciesInternal;
    public final long          pid;
    public final int           tid, sid;
    public final String        nickname, nicknameDisplay, otName;
    public final int           otGender;
    public final long          exp;
    public final int           level;
    public final int[]         moves          = new int[4];
    public final int[]         pp             = new int[4];
    public final int[]         ppUps          = new int[4];
    public final int           heldItem;
    /** Gen-3 stat order, remapped from the stored order. CK3 values are capped at 31. */
    public final int[]         ivs            = new int[6];
    /** Gen-3 stat order, remapped from the stored order. Capped at 255. */
    public final int[]         evs            = new int[6];
    /** Gen-3 stat order, remapped from the stored order. */
    public final int[]         stats          = new int[6];
    public final int           currentHp, friendship;
    public final boolean       abilityBit;
    public final int           abilityId;
    public final int           ball, metLocation, metLevel;
    /** GC version code as stored in the record. */
    public final int           versionGc;
    /** Main-series version code, or 0xFF when the GC code has no mapping. */
    public final int           version;
    public final int           languageGc;
    /** Main-series language code mapped from {@link #languageGc}. */
    public final int           language;
    public final int           regionCurrent, regionOriginal;
    public final int           gender;
    public final int           nature;
    public final boolean       shiny;
    public final int           markings;
    /** Cool, beauty, cute, smart, tough, then sheen at index 5. */
    public final int[]         contest        = new int[6];
    /** Contest ribbon counts per category: cool, beauty, cute, smart, tough. */
    public final int[]         contestRibbons = new int[5];
    /** Indexes 0..11 follow {@link #RIBBON_NAMES}. */
    public final boolean[]     ribbons        = new boolean[12];
    public final int           pokerusStrain;
    public final int           pokerusDays;
    public final boolean       fatefulEncounter;
    public final boolean       isEgg;
    /** XD only. {@code false} on CK3. */
    public final boolean       xdObedient;

    /** Shadow Pokemon ID (0 = none). */
    public final int           shadowId;
    /** {@code true} = active shadow, {@code false} = purified or not a shadow. */
    public final boolean       isShadow;
    /** Heart gauge value; 0 when there is no shadow ID or no gauge source. */
    public final int           heartGauge;
    /** XD only: shadow-block entry this Pokemon links to, if any. */
    public final GcSave.XdShadowEntry xdShadowEntry;
    /** {@code false} only on XD when the entry at {@link GcSave#xdShadowEntry(int)}
     *  didn't carry this record's PID, so {@link #xdShadowEntry} came from a PID
     *  scan of the shadow block instead (or is null). Shadow-themed UI code
     *  should gate on this bit. */
    public final boolean       shadowEntryMatchesRecord;

    /** Copy of the raw record bytes. */
    private final byte[] raw;

    private GcPokemon(Format fmt, byte[] r, GcSave.XdShadowEntry linkedShadow, boolean linkedShadowMatchesRecord) {
        this.format = fmt;
        // Cloned so later writes to the caller's array do not change this record. raw() clones
        // again on the way out.
        this.raw = r.clone();
        boolean ck3 = fmt == Format.CK3;

        int speciesRaw = u16(r, 0x00);
        this.speciesInternal = speciesRaw;
        // species must be set before the ability, gender and nature lines, which read it.
        this.species = GcGen3Data.nationalFromInternal(speciesRaw);
        this.pid     = u32(r, ck3 ? 0x04 : 0x28);
        this.sid     = u16(r, ck3 ? 0x14 : 0x24);
        this.tid     = u16(r, ck3 ? 0x16 : 0x26);
        this.otName          = GcText.decode(r, ck3 ? 0x18 : 0x38, 22);
        this.nicknameDisplay = GcText.decode(r, ck3 ? 0x2E : 0x4E, 22);
        this.nickname        = GcText.decode(r, ck3 ? 0x44 : 0x64, 22);
        // otGender is at 0x10 in both layouts.
        this.otGender        = r[0x10] & 0xFF;
        this.exp             = u32(r, ck3 ? 0x5C : 0x20);
        this.level           = r[ck3 ? 0x60 : 0x11] & 0xFF;

        int mv = ck3 ? 0x78 : 0x80;
        for (int i = 0; i < 4; i++) {
            moves[i] = u16(r, mv + i * 4);
            pp[i]    = r[mv + i * 4 + 2] & 0xFF;
            ppUps[i] = r[mv + i * 4 + 3] & 0xFF;
        }
        this.heldItem = u16(r, ck3 ? 0x88 : 0x02);

        // Stored stat order differs from gen-3 order; map each stored slot to its gen-3 index.
        int[] storedToGen3 = {0, 1, 2, 4, 5, 3};
        for (int i = 0; i < 6; i++) {
            int g = storedToGen3[i];
            evs[g]   = Math.min(255, u16(r, (ck3 ? 0x98 : 0x9C) + i * 2));
            // CK3 stores each IV as a u16, clamped here to 31. XK3 stores one raw byte per IV at
            // 0xA8 with no clamp.
            ivs[g]   = ck3 ? Math.min(31, u16(r, 0xA4 + i * 2)) : r[0xA8 + i] & 0xFF;
            stats[g] = u16(r, (ck3 ? 0x8C : 0x90) + i * 2);
        }
        this.currentHp  = u16(r, ck3 ? 0x8A : 0x04);
        // On XK3 only the low byte of the u16 at 0x06 is kept, which is the byte at 0x07.
        this.friendship = ck3 ? Math.min(255, u16(r, 0xB0)) : u16(r, 0x06) & 0xFF;
        this.abilityBit = ck3 ? r[0xCC] == 1 : (r[0x1D] & 0x40) != 0;
        this.abilityId  = GcGen3Data.ability(species, abilityBit);

        // 15 is 0x0F, so ball sits at the same offset in both layouts.
        this.ball             = r[(ck3 ? 0x0F : 15)] & 0xFF;
        this.metLocation      = u16(r, ck3 ? 0x0C : 0x08);
        // metLevel is at 0x0E in both layouts.
        this.metLevel         = r[0x0E] & 0xFF;
        int oMisc = ck3 ? 0x08 : 0x34;
        this.versionGc        = r[oMisc]     & 0xFF;
        this.version          = mainVersionFromGc(this.versionGc);
        this.regionCurrent    = r[oMisc + 1] & 0xFF;
        this.regionOriginal   = r[oMisc + 2] & 0xFF;
        this.languageGc       = r[oMisc + 3] & 0xFF;
        this.language         = mainLanguageFromGc(this.languageGc);

        // Relies on species and pid already being assigned above.
        this.gender = GcGen3Data.genderFromPid(this.species, this.pid);
        this.nature = GcGen3Data.natureFromPid(this.pid);

        // Shiny: (TID ^ SID ^ PID_hi ^ PID_lo) < 8.
        int psv = (int)((pid >>> 16) ^ (pid & 0xFFFF));
        int tsv = (tid ^ sid);
        // Equivalent to (psv ^ tsv) < 8, because only the low three bits may differ. With psv
        // 0x1234 and tsv 0x1237 the XOR is 3, so it is shiny; with tsv 0x123C the XOR is 8, so it
        // is not.
        this.shiny = ((psv >> 3) == (tsv >> 3));

        // 20 is 0x14, the XK3 markings byte.
        int marksRaw = r[(ck3 ? 0xCF : 20)] & 0xFF;
        this.markings = swapBits12(marksRaw);

        // Contest stats, ribbons, pokerus, egg/fateful flags and shadow data.
        if (ck3) {
            // Five contest values at 0xB2 are followed by five ribbon counts at 0xB7. Sheen comes
            // after them at 0xBC.
            for (int i = 0; i < 5; i++) { contest[i] = r[0xB2 + i] & 0xFF;
                                          contestRibbons[i] = r[0xB7 + i] & 0xFF; }
            contest[5] = r[0xBC] & 0xFF;
            for (int i = 0; i < 12; i++) ribbons[i] = (r[0xBD + i] == 1);
            this.pokerusStrain    = r[0xCA] & 0x0F;
            // r[0xD0] is a signed byte, so stored values 0x80-0xFF read as negative and clamp to
            // 0.
            this.pokerusDays      = Math.max(r[0xD0], 0);
            this.isEgg            = r[0xCB] == 1;
            boolean japanese      = (r[0xC9] >> 4 & 1) == 1;
            boolean international = (r[0xFB] & 1) == 1;
            // CK3 marks a fateful encounter as the XOR of two flags. When both flags are set, or
            // neither, the encounter is not fateful.
            this.fatefulEncounter = japanese != international;
            this.xdObedient       = false;
            this.xdShadowEntry    = null;
            this.shadowEntryMatchesRecord = true;
            this.shadowId         = u16(r, 0xD8);
            int gauge             = s32(r, 0xDC);
            // A gauge of -100 (PURIFIED) marks a purified shadow. Any other value with a nonzero
            // shadow ID counts as active.
            this.isShadow         = (shadowId != 0 && gauge != PURIFIED);
            this.heartGauge       = (shadowId != 0) ? gauge : 0;
        } else {
            for (int i = 0; i < 5; i++) { contest[i] = r[0xAE + i] & 0xFF;
                                          contestRibbons[i] = r[0xB3 + i] & 0xFF; }
            // XK3 keeps sheen apart from the other contest values, at 0x12.
            contest[5] = r[0x12] & 0xFF;
            int ribs = u16(r, 0x7C);
            // Bit 15 maps to ribbons[0] and bit 4 to ribbons[11]. The low four bits are not read.
            for (int i = 0; i < 12; i++) ribbons[i] = (ribs & (1 << (15 - i))) != 0;
            this.pokerusStrain    = r[0x13] & 0x0F;
            this.pokerusDays      = Math.max(r[0x15], 0);
            this.isEgg            = (r[0x1D] & 0x80) != 0;
            this.xdObedient       = r[0x30] == 1;
            // An obedient XD record always counts as a fateful encounter.
            this.fatefulEncounter = (r[0x33] & 0xFF) != 0 || this.xdObedient;

            // shadowId == 0 means no shadow relationship, whatever the linked entry says.
            this.shadowId = u16(r, 0xBA);
            this.xdShadowEntry = linkedShadow;
            // Always true when there is no shadow ID, so callers only see false for a shadow
            // record whose slot PID disagreed.
            this.shadowEntryMatchesRecord = (shadowId == 0) || linkedShadowMatchesRecord;
            if (shadowId == 0) {
                this.isShadow   = false;
                this.heartGauge = 0;
            } else if (linkedShadow == null) {
                // No shadow entry found; fall back to the record's own ribbon bit.
                this.isShadow   = !ribbons[9];
                this.heartGauge = 0;
            } else {
                this.isShadow   = !linkedShadow.purified();
                this.heartGauge = linkedShadow.heartGauge();
            }
        }
    }

    public static GcPokemon decodeCk3(byte[] record) {
        requireSize(record, Format.CK3);
        // CK3 never links a shadow-block entry, so the link is null and the match flag is true.
        return new GcPokemon(Format.CK3, record, null, true);
    }

    public static GcPokemon decodeXk3(byte[] record, GcSave shadowSource) {
        requireSize(record, Format.XK3);
        // The record's shadow ID selects a shadow-block slot; that slot is trusted
        // only when its PID matches the record's. Otherwise the block is scanned by PID.
        int id = u16(record, 0xBA);
        GcSave.XdShadowEntry linked = null;
        boolean linkedMatches = true;
        // A null shadowSource or a zero ID leaves linked null and linkedMatches true.
        if (id != 0 && shadowSource != null) {
            // 40 is 0x28, the XK3 PID offset used by the constructor.
            long recPid = u32(record, 40);
            linked = shadowSource.xdShadowEntry(id);
            // Also false when the slot lookup returns null, so a missing slot triggers the PID
            // scan too.
            linkedMatches = (linked != null && linked.pid() == recPid);
            if (!linkedMatches) {
                // Slot disagrees — search the block for a PID match, skipping
                // entries with a zero species.
                GcSave.XdShadowEntry byPid = null;
                for (int k = 0; k < shadowSource.xdShadowEntryCount(); k++) {
                    GcSave.XdShadowEntry cand = shadowSource.xdShadowEntryAt(k);
                    if (cand == null) continue;
                    // The first entry with the same PID and a nonzero species wins. Later
                    // duplicates are ignored.
                    if (cand.pid() == recPid && cand.speciesInternal() != 0) {
                        byPid = cand;
                        break;
                    }
                }
                linked = byPid; // may be null — then isShadow falls back to the ribbon bit
            }
        }
        return new GcPokemon(Format.XK3, record, linked, linkedMatches);
    }

    /** Dispatches on {@link GcSave#game()}. */
    public static GcPokemon decode(byte[] record, GcSave save) {
        // Every game other than COLOSSEUM is decoded as XK3, and the save itself is passed as the
        // shadow source.
        return (save.game() == GcSave.Game.COLOSSEUM) ? decodeCk3(record) : decodeXk3(record, save);
    }

    public byte[] raw() { return raw.clone(); }

    // ---- Language / version mapping --------------------------------------------

    public static int mainLanguageFromGc(int gc) {
        // Only codes 3-7 are permuted. gcLanguageFromMain is the exact inverse, so any code
        // round-trips, and codes outside 3-7 pass through unchanged.
        switch (gc) {
            case 3: return 5;
            case 4: return 3;
            case 5: return 4;
            case 6: return 7;
            case 7: return 6;
            default: return gc;
        }
    }

    public static int gcLanguageFromMain(int main) {
        switch (main) {
            case 3: return 4;
            case 4: return 5;
            case 5: return 3;
            case 6: return 7;
            case 7: return 6;
            default: return main;
        }
    }

    /**
     * Unmapped GC codes become 0xFF. gcVersionFromMain turns 0xFF into 0, so only the six mapped
     * codes round-trip.
     */
    public static int mainVersionFromGc(int gc) {
        switch (gc) {
            case  8: return 1;
            case  9: return 2;
            case 10: return 3;
            case 11: return 15;
            case  1: return 4;
            case  2: return 5;
            default: return 0xFF;
        }
    }

    /**
     * Unmapped main-series codes become 0.
     */
    public static int gcVersionFromMain(int main) {
        switch (main) {
            case  1: return  8;
            case  2: return  9;
            case  3: return 10;
            case 15: return 11;
            case  4: return 1;
            case  5: return 2;
            default: return 0;
        }
    }

    // ---- internals

    static int swapBits12(int v) {
        int low  = (v >> 1) & 1;
        int high = (v >> 2) & 1;
        int x = low ^ high;
        // Swaps bits 1 and 2 and leaves every other bit as is. For v = 0b010, x = 1 and the result
        // is 0b100. When both bits are equal, x = 0 and v comes back unchanged.
        return v ^ ((x << 1) | (x << 2));
    }

    /**
     * Requires an exact length. Null or any other size throws before a single byte is read.
     */
    private static void requireSize(byte[] r, Format fmt) {
        if (r == null || r.length != fmt.size) {
            throw new IllegalArgumentException(fmt + " record must be " + fmt.size
                + " bytes, got " + (r == null ? "null" : r.length));
        }
    }

    /**
     * Big-endian. Reads d[a] and d[a + 1] with no bounds check, so a must be at most length - 2.
     */
    static int u16(byte[] d, int a) { return ((d[a] & 0xFF) << 8) | (d[a + 1] & 0xFF); }
    /**
     * Big-endian and signed, so 0xFFFFFF9C reads as -100.
     */
    static int s32(byte[] d, int a) {
        return ((d[a] & 0xFF) << 24) | ((d[a + 1] & 0xFF) << 16)
             | ((d[a + 2] & 0xFF) << 8) | (d[a + 3] & 0xFF);
    }
    /**
     * Masked to the unsigned range 0..0xFFFFFFFF, so PIDs with the top bit set stay positive.
     */
    static long u32(byte[] d, int a) { return s32(d, a) & 0xFFFF_FFFFL; }

    /** CK3 heart gauge value marking a purified shadow Pokemon. */
    public static final int PURIFIED = -100;

    /** Reverse-maps a byte offset in a record to a human-readable field label.
     *  Keyed off {@link Format} because the two record layouts put different
     *  fields at the same offsets. */
    public static String fieldAt(Format f, int o) {
        // Checks run in ascending offset order, so each test can rely on all earlier ones having
        // failed. Negative offsets fall into "species", and anything past the last range gets the
        // trailing label.
        if (f == Format.CK3) {
            if (o < 0x02) return "species";
            if (o < 0x04) return "unknown_02";
            if (o < 0x08) return "pid";
            if (o <= 0x08) return "version";
            if (o == 0x09) return "regionCurrent";
            if (o == 0x0A) return "regionOriginal";
            if (o == 0x0B) return "language";
            if (o < 0x0E)  return "metLocation";
            if (o == 0x0E) return "metLevel";
            if (o == 0x0F) return "ball";
            if (o == 0x10) return "otGender";
            if (o < 0x14)  return "unknown_11";
            if (o < 0x16)  return "sid";
            if (o < 0x18)  return "tid";
            if (o < 0x2E)  return "otName";
            if (o < 0x44)  return "nicknameDisplay";
            if (o < 0x5A)  return "nickname";
            if (o < 0x5C)  return "unknown_5A";
            if (o < 0x60)  return "exp";
            if (o == 0x60) return "level";
            if (o < 0x78)  return "battle/status_61";
            if (o < 0x88) {
                // For o = 0x7E, (o - 0x78) gives moveIdx 1 and off 2, so the label is "pp2".
                int moveIdx = (o - 0x78) / 4;
                int off     = (o - 0x78) % 4;
                return off < 2 ? "move" + (moveIdx + 1)
                     : off == 2 ? "pp"   + (moveIdx + 1)
                     :            "ppUps"+ (moveIdx + 1);
            }
            if (o < 0x8A)  return "heldItem";
            if (o < 0x8C)  return "hpCurrent";
            if (o < 0x98) {
                String[] nm = {"hpMax","atk","def","spa","spd","spe"};
                return "stat_" + nm[(o - 0x8C) / 2];
            }
            if (o < 0xA4) {
                String[] nm = {"hp","atk","def","spa","spd","spe"};
                return "ev_" + nm[(o - 0x98) / 2];
            }
            if (o < 0xB0) {
                String[] nm = {"hp","atk","def","spa","spd","spe"};
                return "iv_" + nm[(o - 0xA4) / 2];
            }
            if (o < 0xB2)  return "friendship";
            if (o < 0xB7)  return "contest_" + new String[]{"cool","beauty","cute","smart","tough"}[o - 0xB2];
            if (o < 0xBC)  return "contestRibbonCount_" + new String[]{"cool","beauty","cute","smart","tough"}[o - 0xB7];
            if (o == 0xBC) return "sheen";
            // Offsets 0xBD-0xC8 index the twelve RIBBON_NAMES entries, one byte per ribbon.
            if (o < 0xC9)  return "ribbon_" + RIBBON_NAMES[o - 0xBD];
            if (o == 0xC9) return "unusedRibbons+fatefulJPN";
            if (o == 0xCA) return "pokerusStrain";
            if (o == 0xCB) return "isEgg";
            if (o == 0xCC) return "abilityBit";
            if (o == 0xCD) return "invalidFlag";
            if (o == 0xCE) return "unknown_CE";
            if (o == 0xCF) return "markings";
            if (o == 0xD0) return "pokerusDays";
            if (o <  0xD7) return "unknown_D1";
            if (o == 0xD7) return "partySlot";
            if (o <  0xDA) return "shadowId";
            if (o <  0xDC) return "unknown_DA";
            if (o <  0xE0) return "heartGauge";
            if (o <  0xFB) return "unknown_E0";
            if (o == 0xFB) return "fatefulINT";
            return "unknown/runtime_FC";
        }
        // XK3 layout.
        if (o < 0x02)  return "species";
        if (o < 0x04)  return "heldItem";
        if (o < 0x06)  return "hpCurrent";
        if (o < 0x08)  return "friendship";
        if (o < 0x0A)  return "metLocation";
        if (o < 0x0E)  return "unknown_0A";
        if (o == 0x0E) return "metLevel";
        if (o == 0x0F) return "ball";
        if (o == 0x10) return "otGender";
        if (o == 0x11) return "level";
        if (o == 0x12) return "sheen";
        if (o == 0x13) return "pokerusStrain";
        if (o == 0x14) return "markings";
        if (o == 0x15) return "pokerusDays";
        if (o <  0x1D) return "battle_16";
        if (o == 0x1D) return "flags(ability/egg/...)";
        if (o <  0x20) return "unknown_1E";
        if (o <  0x24) return "exp";
        if (o <  0x26) return "sid";
        if (o <  0x28) return "tid";
        if (o <  0x2C) return "pid";
        if (o <  0x30) return "battle_2C";
        if (o == 0x30) return "obedient";
        if (o <  0x33) return "unknown_31";
        if (o == 0x33) return "encounterInfo(fateful)";
        if (o == 0x34) return "version";
        if (o == 0x35) return "regionCurrent";
        if (o == 0x36) return "regionOriginal";
        if (o == 0x37) return "language";
        if (o <  0x4E) return "otName";
        if (o <  0x64) return "nicknameDisplay";
        if (o <  0x7A) return "nickname";
        if (o <  0x7C) return "unknown_7A";
        if (o <  0x7E) return "ribbons";
        if (o <  0x80) return "unknown_7E";
        if (o <  0x90) {
            int moveIdx = (o - 0x80) / 4;
            int off     = (o - 0x80) % 4;
            return off < 2 ? "move" + (moveIdx + 1)
                 : off == 2 ? "pp"   + (moveIdx + 1)
                 :            "ppUps"+ (moveIdx + 1);
        }
        if (o <  0x9C) {
            String[] nm = {"hpMax","atk","def","spa","spd","spe"};
            return "stat_" + nm[(o - 0x90) / 2];
        }
        if (o <  0xA8) {
            String[] nm = {"hp","atk","def","spa","spd","spe"};
            return "ev_" + nm[(o - 0x9C) / 2];
        }
        if (o <  0xAE) {
            String[] nm = {"hp","atk","def","spa","spd","spe"};
            // XK3 IVs are one byte each, so the index is not halved as it is for EVs and stats.
            return "iv_" + nm[o - 0xA8];
        }
        if (o <  0xB3) return "contest_" + new String[]{"cool","beauty","cute","smart","tough"}[o - 0xAE];
        if (o <  0xB8) return "contestRibbonCount_" + new String[]{"cool","beauty","cute","smart","tough"}[o - 0xB3];
        if (o <  0xBA) return "unknown_B8";
        if (o <  0xBC) return "shadowId";
        return "unknown/runtime_BC";
    }

    private static final String[] RIBBON_NAMES = {
        "champion","winning","victory","artist","effort",
        "battleChampion","regionalChampion","nationalChampion",
        "country","national","earth","world"
    };

    @Override public String toString() {
        // Shadow details appear only when shadowId is nonzero. A non-shadow state with an ID
        // prints as purified.
        return format + " #" + species + " '" + nickname + "' Lv" + level
            + " OT " + otName + " " + tid + "/" + sid
            + (shadowId != 0
                ? (isShadow ? " SHADOW(" + shadowId + ", gauge " + heartGauge + ")"
                            : " purified(" + shadowId + ")")
                : "");
    }
}
