/*
 * Converts raw expansion Pokémon records to ExpansionMon objects and back. decode reads the plain
 * header, then decrypts the secure area through decrypt, which unshuffles it via POSITION and XORs
 * it. It then compares the checksum and unpacks each bit field. Last, it asks ExpansionRom for the
 * derived values: level, gender, ability, name and tera type. reencode starts from the decrypted
 * stored bytes so that unmodelled bits survive, writes each field back, and recomputes the
 * checksum over the plain area. Only after that does it call encrypt, which uses the same POSITION
 * table in the inverse direction.
 */
package evdedex.anon.evdedex.romtransfer.expansion;

import evdedex.anon.evdedex.romtransfer.gamecube.GcGen3Data;

import java.util.Arrays;

/** Expansion {@code BoxPokemon} (80 bytes) and {@code Pokemon} (100 bytes) records: the Gen III
 *  layout with the four 12-byte substructures ordered by personality % 24 and XOR-encrypted with
 *  personality ^ otId, widened by the expansion's bit fields. */
public final class ExpansionMonCodec {
    private ExpansionMonCodec() {}

    /**
     * The encrypted secure area spans 0x20..0x4F, which is four 12-byte substructures. Bytes
     * 0x50..0x63 exist only in party records.
     */
    static final int BOX = 80, PARTY = 100, SECURE = 0x20, SUB = 12;
    private static final int SHINY_THRESHOLD = 16;

    /** Stored position of substructure G, A, E, M (0..3) for each personality % 24. */
    private static final int[][] POSITION = new int[24][4];

    static {
        // Entry i lists the substructures in stored order for personality % 24 == i.
        String[] order = {"GAEM", "GAME", "GEAM", "GEMA", "GMAE", "GMEA", "AGEM", "AGME", "AEGM", "AEMG",
                "AMGE", "AMEG", "EGAM", "EGMA", "EAGM", "EAMG", "EMGA", "EMAG", "MGAE", "MGEA", "MAGE",
                "MAEG", "MEGA", "MEAG"};
        for (int i = 0; i < 24; i++) {
            // Inverts the order string so that POSITION[i][sub] gives the stored slot. For
            // example, i = 1 "GAME" gives G 0, A 1, M 2, E 3, so POSITION[1] = {0, 1, 3, 2}.
            for (int pos = 0; pos < 4; pos++) POSITION[i][ "GAEM".indexOf(order[i].charAt(pos))] = pos;
        }
    }

    /** A copy with the secure area decrypted and its substructures put in G, A, E, M order. */
    public static byte[] decrypt(byte[] record) {
        // A record shorter than 80 bytes comes back as an unchanged copy.
        byte[] out = record.clone();
        if (record.length < BOX) return out;
        // u32 returns values 0..2^32-1 in a long, so the key is unsigned and put32 writes back
        // only the low four bytes of each XOR.
        long key = u32(record, 0) ^ u32(record, 4);
        // pid is non-negative, so % 24 always picks a valid row.
        int[] pos = POSITION[(int) (u32(record, 0) % 24)];
        for (int k = 0; k < 4; k++) {
            for (int w = 0; w < SUB; w += 4) {
                // Reads from stored slot pos[k] and writes to canonical slot k, so the output is
                // always in G, A, E, M order.
                put32(out, SECURE + k * SUB + w, u32(record, SECURE + pos[k] * SUB + w) ^ key);
            }
        }
        return out;
    }

    /**
     * The inverse of decrypt: it takes canonical slot k and writes it to stored slot pos[k]. It
     * has no length guard, so the input must be at least 80 bytes.
     */
    private static byte[] encrypt(byte[] plain) {
        byte[] out = plain.clone();
        long key = u32(plain, 0) ^ u32(plain, 4);
        int[] pos = POSITION[(int) (u32(plain, 0) % 24)];
        for (int k = 0; k < 4; k++) {
            for (int w = 0; w < SUB; w += 4) {
                put32(out, SECURE + pos[k] * SUB + w, u32(plain, SECURE + k * SUB + w) ^ key);
            }
        }
        return out;
    }

    /**
     * Sums the 24 little-endian halfwords of the plain secure area and keeps the low 16 bits. The
     * int cannot overflow, because the maximum is 24 × 65535.
     */
    private static int checksum(byte[] plain) {
        int sum = 0;
        for (int i = SECURE; i < BOX; i += 2) sum += u16(plain, i);
        return sum & 0xFFFF;
    }

    /**
     * Truncates a party record to its first 80 bytes; a shorter input is zero-padded to 80.
     */
    public static byte[] toBoxRecord(byte[] record) {
        return Arrays.copyOf(record, BOX);
    }

    public static ExpansionMon decode(ExpansionRom rom, byte[] record, int box, int slot) {
        ExpansionMon m = new ExpansionMon();
        m.box = box;
        m.slot = slot;
        m.party = box == 0;
        // A null record becomes an empty array, which counts as empty and returns at the length
        // check below.
        m.raw = record == null ? new byte[0] : record.clone();
        m.empty = true;
        // Any non-zero byte marks the slot as occupied, even if the record later fails its
        // checksum.
        for (byte b : m.raw) if (b != 0) { m.empty = false; break; }
        // Records under 80 bytes get only box, slot, party, raw and empty set.
        if (m.raw.length < BOX) return m;
        byte[] r = m.raw;
        m.pid = u32(r, 0);
        m.otId = u32(r, 4);
        // Byte 0x12 splits into language (bits 0-2) and the hidden nature modifier (bits 3-7).
        m.language = r[0x12] & 7;
        m.hiddenNatureModifier = (r[0x12] & 0xFF) >>> 3;
        int flags = r[0x13] & 0xFF;
        m.isBadEgg = (flags & 1) != 0;
        m.hasSpecies = (flags & 2) != 0;
        m.isEggHeader = (flags & 4) != 0;
        m.blockBoxRS = (flags & 8) != 0;
        m.daysSinceFormChange = (flags >>> 4) & 7;
        System.arraycopy(r, 0x14, m.otNameRaw, 0, 7);
        m.markings = r[0x1B] & 0xF;
        m.compressedStatus = (r[0x1B] & 0xFF) >>> 4;
        m.storedChecksum = u16(r, 0x1C);
        // Halfword 0x1E holds HP lost in bits 0-13 and the shiny modifier in bit 14. Bit 15 is not
        // modelled, and reencode keeps it as stored.
        m.hpLost = u16(r, 0x1E) & 0x3FFF;
        m.shinyModifier = (u16(r, 0x1E) & 0x4000) != 0;

        // The checksum is computed over decrypted data and compared with the plain stored value.
        byte[] p = decrypt(r);
        m.calculatedChecksum = checksum(p);
        m.checksumValid = m.calculatedChecksum == m.storedChecksum;
        // Substructure 0: growth
        m.speciesId = u16(p, 0x20) & 0x7FF;
        m.teraTypeRaw = u16(p, 0x20) >>> 11;
        m.heldItem = u16(p, 0x22) & 0x3FF;
        long growth = u32(p, 0x24);
        // Experience uses only bits 0-20. Bits 21-28 carry nickname byte 10, and bits 29-31 are
        // left to reencode to preserve.
        m.experience = growth & 0x1FFFFF;
        int ppBonuses = p[0x28] & 0xFF;
        for (int i = 0; i < 4; i++) m.ppUps[i] = (ppBonuses >>> (2 * i)) & 3;
        m.friendship = p[0x29] & 0xFF;
        m.ball = u16(p, 0x2A) & 0x3F;
        // Nickname bytes 0-9 come from the plain header, and bytes 10 and 11 are packed into spare
        // bits of the growth substructure.
        System.arraycopy(r, 0x08, m.nicknameRaw, 0, 10);
        m.nicknameRaw[10] = (byte) (growth >>> 21);
        // The byte cast keeps bits 6-13 of halfword 0x2A. Bits 14-15 are not read here and are
        // preserved on reencode.
        m.nicknameRaw[11] = (byte) (u16(p, 0x2A) >>> 6);
        // Substructure 1: attacks
        for (int i = 0; i < 4; i++) {
            // Each move id takes 11 bits and each PP value 7 bits. The top bit of each PP byte is
            // the hyper-trained flag for stats 2..5.
            m.moves[i] = u16(p, 0x2C + 2 * i) & 0x7FF;
            m.pp[i] = p[0x34 + i] & 0x7F;
            m.hyperTrained[2 + i] = (p[0x34 + i] & 0x80) != 0;
        }
        // The evolution tracker sits in the top 5 bits of the first two move words. Bits 14 and 15
        // of the fourth word (0x32) hold hyper-trained flags 0 and 1.
        m.evolutionTracker[0] = u16(p, 0x2C) >>> 11;
        m.evolutionTracker[1] = u16(p, 0x2E) >>> 11;
        m.hyperTrained[0] = (u16(p, 0x32) & 0x4000) != 0;
        m.hyperTrained[1] = (u16(p, 0x32) & 0x8000) != 0;
        // Substructure 2: EVs and contest stats
        for (int i = 0; i < 6; i++) {
            m.evs[i] = p[0x38 + i] & 0xFF;
            m.contest[i] = p[0x3E + i] & 0xFF;
        }
        // Substructure 3: misc
        m.pokerus = p[0x44] & 0xFF;
        m.metLocation = p[0x45] & 0xFF;
        // For example, origin 0x8285 gives met level 0x85 & 0x7F = 5, game (0x105) & 0xF = 5,
        // Dynamax level 0x10 & 0xF = 0 and OT gender 1.
        int origin = u16(p, 0x46);
        m.metLevel = origin & 0x7F;
        m.metGame = (origin >>> 7) & 0xF;
        m.dynamaxLevel = (origin >>> 11) & 0xF;
        m.otGender = origin >>> 15;
        long iv = u32(p, 0x48);
        // Six IVs take 5 bits each, filling bits 0-29; bits 30 and 31 are the egg and Gigantamax
        // flags.
        for (int i = 0; i < 6; i++) m.ivs[i] = (int) ((iv >>> (5 * i)) & 31);
        m.isEgg = (iv & 0x4000_0000L) != 0;
        m.gigantamaxFactor = (iv & 0x8000_0000L) != 0;
        long ribbons = u32(p, 0x4C);
        // The whole word is kept here, flag bits included. reencode masks those bits out before it
        // writes the flags again.
        m.ribbons = (int) ribbons;
        m.isShadow = (ribbons & (1L << 27)) != 0;
        m.abilityNum = (int) ((ribbons >>> 29) & 3);
        m.fatefulEncounter = (ribbons & (1L << 31)) != 0;
        // The party tail is read from the unencrypted record bytes 0x50..0x63.
        if (r.length >= PARTY) {
            m.status = u32(r, 0x50);
            m.partyLevel = r[0x54] & 0xFF;
            m.mail = r[0x55] & 0xFF;
            m.hp = u16(r, 0x56);
            for (int i = 0; i < 6; i++) m.partyStats[i] = u16(r, 0x58 + 2 * i);
        }
        // Derived values; the ROM is asked only about ids it holds.
        m.pidNature = (int) ((m.pid & 0xFFFFFFFFL) % 25);
        // pidNature is 0..24 and the modifier 0..31, so their XOR can reach 31, and floorMod wraps
        // it. For example, 24 ^ 7 = 31 gives nature 6.
        m.nature = Math.floorMod(m.pidNature ^ m.hiddenNatureModifier, 25);
        m.shiny = isShiny(rom, m.pid, m.otId, m.shinyModifier);
        // A RuntimeException from text decoding or ROM lookups marks the record invalid instead of
        // failing. Fields already set before the throw keep their values.
        try {
            m.nickname = ExpansionText.decode(m.nicknameRaw, 0, rom == null ? 10 : rom.pokemonNameLength());
            m.otName = ExpansionText.decode(m.otNameRaw, 0, 7);
            boolean known = rom != null && rom.isValidSpeciesId(m.speciesId);
            int growthRate = known ? rom.growthRate(m.speciesId) : -1;
            // The stored party level is used only when it lies in 1..100. Otherwise the level is
            // computed from experience, using growth rate 0 when the ROM's rate is unknown or
            // outside 0..5.
            m.level = r.length >= PARTY && m.partyLevel >= 1 && m.partyLevel <= 100 ? m.partyLevel
                    : GcGen3Data.levelForExp(growthRate >= 0 && growthRate <= 5 ? growthRate : 0, m.experience);
            m.gender = genderOf(rom, m.speciesId, m.pid);
            if (known) {
                m.abilityId = rom.resolveAbility(m.speciesId, m.abilityNum);
                m.speciesName = rom.speciesName(m.speciesId);
            }
            // A non-zero raw tera type is converted to the TYPE_NONE = 0 numbering. Zero falls
            // back to the species' first type, or to 0 when the species is unknown.
            m.teraType = m.teraTypeRaw != 0 ? (rom == null ? m.teraTypeRaw : rom.canonicalType(m.teraTypeRaw))
                    : known ? rom.speciesType1(m.speciesId) : 0;
        } catch (RuntimeException garbage) {
            m.checksumValid = false;
        }
        return m;
    }

    /** The record of {@code mon.raw}'s length with every modelled field written back, encrypted
     *  and re-checksummed; bits the model does not hold keep their stored value. */
    public static byte[] reencode(ExpansionRom rom, ExpansionMon mon, boolean strict) {
        // Starting from the decrypted stored record keeps every bit the model does not hold. A
        // null or short raw gives a zeroed 80-byte buffer, so the party tail is then skipped.
        byte[] p = mon.raw == null || mon.raw.length < BOX ? new byte[BOX] : decrypt(mon.raw);
        put32(p, 0, mon.pid);
        put32(p, 4, mon.otId);
        int nameLength = rom == null ? 10 : rom.pokemonNameLength();
        // Text is re-encoded only when it no longer decodes to the stored bytes, so unchanged
        // names keep their exact original bytes.
        byte[] nick = textIfChanged(mon.nicknameRaw, nameLength, mon.nickname, strict);
        byte[] ot = textIfChanged(mon.otNameRaw, 7, mon.otName, strict);
        System.arraycopy(nick, 0, p, 0x08, 10);
        System.arraycopy(ot, 0, p, 0x14, 7);
        p[0x12] = (byte) ((mon.language & 7) | (mon.hiddenNatureModifier & 0x1F) << 3);
        // Bit 7 of byte 0x13 is kept from the stored record. Bits 0-3 take the flags and bits 4-6
        // the day counter.
        p[0x13] = (byte) ((p[0x13] & 0x80) | bit(mon.isBadEgg, 0) | bit(mon.hasSpecies, 1) | bit(mon.isEggHeader, 2)
                | bit(mon.blockBoxRS, 3) | (mon.daysSinceFormChange & 7) << 4);
        p[0x1B] = (byte) ((mon.markings & 0xF) | (mon.compressedStatus & 0xF) << 4);
        // Bit 15 is kept from the stored value.
        put16(p, 0x1E, (u16(p, 0x1E) & 0x8000) | (mon.hpLost & 0x3FFF) | bit(mon.shinyModifier, 14));
        // Substructure 0
        put16(p, 0x20, (mon.speciesId & 0x7FF) | (mon.teraTypeRaw & 0x1F) << 11);
        put16(p, 0x22, (u16(p, 0x22) & ~0x3FF) | (mon.heldItem & 0x3FF));
        // Bits 29-31 are kept, and nickname byte 10 returns to bits 21-28.
        put32(p, 0x24, (u32(p, 0x24) & 0xE000_0000L) | (mon.experience & 0x1FFFFF) | (long) (nick[10] & 0xFF) << 21);
        int ppBonuses = 0;
        for (int i = 0; i < 4; i++) ppBonuses |= (mon.ppUps[i] & 3) << (2 * i);
        p[0x28] = (byte) ppBonuses;
        p[0x29] = (byte) mon.friendship;
        // Bits 14-15 are kept, and nickname byte 11 returns to bits 6-13.
        put16(p, 0x2A, (u16(p, 0x2A) & 0xC000) | (mon.ball & 0x3F) | (nick[11] & 0xFF) << 6);
        // Substructure 1
        for (int i = 0; i < 4; i++) {
            int word = (u16(p, 0x2C + 2 * i) & ~0x7FF) | (mon.moves[i] & 0x7FF);
            // Words 0 and 1 take the tracker in bits 11-15, word 2 keeps its stored bits 11-15,
            // and word 3 keeps bits 11-13 while its bits 14 and 15 are rebuilt.
            if (i < 2) word = (word & 0x7FF) | (mon.evolutionTracker[i] & 0x1F) << 11;
            if (i == 3) word = (word & 0x3FFF) | bit(mon.hyperTrained[0], 14) | bit(mon.hyperTrained[1], 15);
            put16(p, 0x2C + 2 * i, word);
            p[0x34 + i] = (byte) ((mon.pp[i] & 0x7F) | bit(mon.hyperTrained[2 + i], 7));
        }
        // Substructure 2
        for (int i = 0; i < 6; i++) {
            p[0x38 + i] = (byte) mon.evs[i];
            p[0x3E + i] = (byte) mon.contest[i];
        }
        // Substructure 3
        p[0x44] = (byte) mon.pokerus;
        p[0x45] = (byte) mon.metLocation;
        put16(p, 0x46, (mon.metLevel & 0x7F) | (mon.metGame & 0xF) << 7 | (mon.dynamaxLevel & 0xF) << 11
                | (mon.otGender & 1) << 15);
        long iv = 0;
        for (int i = 0; i < 6; i++) iv |= (long) (mon.ivs[i] & 31) << (5 * i);
        // The IV word is rebuilt entirely from the model, with no stored bits kept.
        put32(p, 0x48, iv | (mon.isEgg ? 0x4000_0000L : 0) | (mon.gigantamaxFactor ? 0x8000_0000L : 0));
        // The mask clears bits 27 and 29-31, so those bits come only from the modelled flags; bit
        // 28 passes through from mon.ribbons.
        long ribbons = (mon.ribbons & 0x17FF_FFFFL) | (mon.isShadow ? 1L << 27 : 0)
                | (long) (mon.abilityNum & 3) << 29 | (mon.fatefulEncounter ? 1L << 31 : 0);
        put32(p, 0x4C, ribbons);
        // p has the raw record's length, so a 100-byte party record gets its tail rewritten.
        if (p.length >= PARTY) {
            put32(p, 0x50, mon.status);
            p[0x54] = (byte) mon.partyLevel;
            p[0x55] = (byte) mon.mail;
            put16(p, 0x56, mon.hp);
            for (int i = 0; i < 6; i++) put16(p, 0x58 + 2 * i, mon.partyStats[i]);
        }
        // The checksum must be taken over the plain bytes before encrypt, because decode compares
        // it against decrypted data.
        put16(p, 0x1C, checksum(p));
        return encrypt(p);
    }

    /** The 12 (nickname) or 7 (OT) raw bytes: kept unless the text no longer matches them. */
    private static byte[] textIfChanged(byte[] raw, int length, String text, boolean strict) {
        // The copy is at least length bytes long, so a short raw buffer still has room for the
        // encoded text.
        byte[] out = Arrays.copyOf(raw, Math.max(raw.length, length));
        // A null text keeps the raw bytes unchanged.
        if (text == null || text.equals(ExpansionText.decode(out, 0, length))) return out;
        // Only the first length bytes are overwritten; any bytes past them keep their stored
        // values.
        System.arraycopy(ExpansionText.encode(text, length, strict), 0, out, 0, length);
        return out;
    }

    /**
     * Compares the ROM ratio with the low byte of pid. For example, with ratio 31, a low byte of
     * 0x1E is female and 0x1F is male. An unknown species counts as genderless.
     */
    public static ExpansionMon.Gender genderOf(ExpansionRom rom, int species, long pid) {
        int ratio = rom != null && rom.isValidSpeciesId(species) ? rom.genderRatio(species) : -1;
        if (ratio < 0) return ExpansionMon.Gender.GENDERLESS;
        return switch (ratio) {
            case 0 -> ExpansionMon.Gender.MALE;
            case 254 -> ExpansionMon.Gender.FEMALE;
            case 255 -> ExpansionMon.Gender.GENDERLESS;
            default -> (pid & 0xFF) < ratio ? ExpansionMon.Gender.FEMALE : ExpansionMon.Gender.MALE;
        };
    }

    /** Shiny from trainer id and personality (expansion's default odds: value below 16), flipped
     *  by the shiny modifier bit. */
    public static boolean isShiny(ExpansionRom rom, long pid, long otId, boolean shinyModifier) {
        // XORs the four 16-bit halves of otId and pid. A result below 16 is shiny.
        long value = (otId & 0xFFFF) ^ ((otId >>> 16) & 0xFFFF) ^ ((pid >>> 16) & 0xFFFF) ^ (pid & 0xFFFF);
        // The modifier bit inverts the result, so a shiny personality with the modifier set
        // reports not shiny.
        return (value < SHINY_THRESHOLD) ^ shinyModifier;
    }

    private static int bit(boolean b, int shift) {
        return b ? 1 << shift : 0;
    }

    /**
     * Little-endian, unsigned 16-bit read.
     */
    static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
    }

    /**
     * Little-endian read returned as an unsigned 32-bit value in a long.
     */
    static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24;
    }

    private static void put16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
    }

    /**
     * Writes the low 32 bits of v in little-endian order; higher bits are dropped.
     */
    private static void put32(byte[] b, int o, long v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (8 * i));
    }
}
