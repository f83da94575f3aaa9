package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Gen1SaveReader {
    // Gen I save reader (Red/Green/Blue/Yellow, international and Japanese). The slot layout
    // (party at 0x2F2C / 0x2ED5, boxes in the 0x4000 and 0x6000 banks, the open box's copy) is the
    // one LegacyExtras.slots enumerates, and names decode through LegacyExtras.GbText, so this
    // reader, LegacyExtras and Gen12BoxWriter always see the same slots. This class decides the
    // language:
    //   - main checksum: byte 0x3523 (international) / 0x3594 (Japanese) holds the inverted byte
    //     sum of 0x2598 up to the checksum byte
    //   - party struct = 44 bytes (species@0, box level@3, moves@8-11, OT id@12-13, exp@14-16,
    //     stat exp@17-26, DVs@27-28, PP@29-32, level@33); box record = its first 33 bytes
    private static final int SRAM_SIZE = 0x8000;
    private static final int CHECKSUM_START = 0x2598;
    private static final int CHECKSUM_INT = 0x3523;
    private static final int CHECKSUM_JPN = 0x3594;
    private static final int PARTY_COUNT_INT = 0x2F2C;
    private static final int PARTY_COUNT_JPN = 0x2ED5;
    private static final int PARTY_STRUCT_SIZE = 44;
    private static final int MAX_PARTY = 6;

    private Gen1SaveReader() {}

    /** One decoded Gen I Pokémon (raw gen-1 values). */
    public static final class Gen1Record {
        public final int rawSpeciesIndex;     // internal species index (not the dex number)
        public final String showdownId;       // Gen1SpeciesTable id; null = unrecognized index
        public final int level;               // party: struct+33; box: record+3
        public final int experience;          // 3-byte big-endian @ +14..16
        public final int[] moves;             // move IDs [4] @ +8..11
        public final int otId;                // big-endian @ +12..13
        public final String otName;
        public final String nickname;
        public final int ivAttack;            // 0-15 (bits 12-15 of the DV word @ +27)
        public final int ivDefense;           // 0-15 (bits 8-11)
        public final int ivSpeed;             // 0-15 (bits 4-7)
        public final int ivSpecial;           // 0-15 (bits 0-3)
        public final int statExpHp;           // big-endian @ +17
        public final int statExpAttack;       // @ +19
        public final int statExpDefense;      // @ +21
        public final int statExpSpeed;        // @ +23
        public final int statExpSpecial;      // @ +25
        public final int slotNumber;          // 1-based position in its list
        public final int boxNumber;           // 0 = party, 1-12 (8 in Japanese saves) = box

        Gen1Record(byte[] data, LegacyExtras.Slot slot, boolean japanese) {
            int off = slot.recordOffset();
            this.rawSpeciesIndex = data[off] & 0xFF;
            this.showdownId = Gen1SpeciesTable.showdownIdForRaw(rawSpeciesIndex);
            this.level = data[off + (slot.party() ? 33 : 3)] & 0xFF;
            this.experience = (data[off + 14] & 0xFF) << 16 | u16(data, off + 15);
            this.moves = new int[] {
                    data[off + 8] & 0xFF, data[off + 9] & 0xFF, data[off + 10] & 0xFF, data[off + 11] & 0xFF};
            this.otId = u16(data, off + 12);
            this.otName = LegacyExtras.GbText.decode(data, slot.otOffset(), slot.nameLength(), japanese);
            this.nickname = LegacyExtras.GbText.decode(data, slot.nickOffset(), slot.nameLength(), japanese);
            int dvWord = u16(data, off + 27);
            this.ivAttack = (dvWord >>> 12) & 0xF;
            this.ivDefense = (dvWord >>> 8) & 0xF;
            this.ivSpeed = (dvWord >>> 4) & 0xF;
            this.ivSpecial = dvWord & 0xF;
            this.statExpHp = u16(data, off + 17);
            this.statExpAttack = u16(data, off + 19);
            this.statExpDefense = u16(data, off + 21);
            this.statExpSpeed = u16(data, off + 23);
            this.statExpSpecial = u16(data, off + 25);
            this.slotNumber = slot.slotNumber();
            this.boxNumber = slot.boxNumber();
        }
    }

    /**
     * TRUE for a Japanese save, FALSE for an international one, null when this is no Gen I save
     * that can be told (too short, or no single layout fits). Exactly one valid main checksum
     * decides; when both or neither hold, the one layout whose party parses decides, and when both
     * hold and neither party parses, the save is international. Never throws.
     */
    public static Boolean isJapanese(byte[] data) {
        if (data == null || data.length < SRAM_SIZE) return null;
        boolean intl = checksumHolds(data, CHECKSUM_INT), jpn = checksumHolds(data, CHECKSUM_JPN);
        if (intl != jpn) return jpn;
        boolean partyIntl = plausibleParty(data, PARTY_COUNT_INT), partyJpn = plausibleParty(data, PARTY_COUNT_JPN);
        // A valid international checksum makes the Japanese one hold as well whenever the unused
        // bytes 0x3524-0x3594 are zero, so both holding is the usual international save, also
        // when one of its party slots is damaged.
        if (intl && !partyIntl && !partyJpn) return false;
        return partyIntl == partyJpn ? null : partyJpn;
    }

    private static boolean checksumHolds(byte[] data, int checksumOffset) {
        int sum = 0;
        for (int i = CHECKSUM_START; i < checksumOffset; i++) sum += data[i] & 0xFF;
        return (~sum & 0xFF) == (data[checksumOffset] & 0xFF);
    }

    /** 1-6 entries, the 0xFF stopper right after them, every entry a species byte that its
     *  struct repeats, and every party level 1-100. */
    private static boolean plausibleParty(byte[] data, int countOffset) {
        int count = data[countOffset] & 0xFF;
        if (count < 1 || count > MAX_PARTY || (data[countOffset + 1 + count] & 0xFF) != 0xFF) return false;
        for (int i = 0; i < count; i++) {
            int species = data[countOffset + 1 + i] & 0xFF;
            int struct = countOffset + 2 + MAX_PARTY + i * PARTY_STRUCT_SIZE;
            int level = data[struct + 33] & 0xFF;
            if (species == 0 || species == 0xFF || species != (data[struct] & 0xFF)
                    || level < 1 || level > 100) return false;
        }
        return true;
    }

    /** Read & decode the party. Empty when the file is not a Gen I save (a Gen II save included)
     *  or its party list is implausible. Damaged slots are skipped without renumbering the rest. */
    public static List<Gen1Record> readParty(Path savePath) throws IOException {
        return read(Files.readAllBytes(savePath), true);
    }

    /** Read & decode every boxed Pokémon; the open box is read from its live copy when that copy
     *  is a valid list. Records carry {@code boxNumber} 1-12 (1-8 Japanese). */
    public static List<Gen1Record> readBoxes(Path savePath) throws IOException {
        return read(Files.readAllBytes(savePath), false);
    }

    /** 12 boxes in an international save, 8 in a Japanese one; IOException when not a Gen I save. */
    public static int boxCount(Path savePath) throws IOException {
        return japanese(savePath) ? 8 : 12;
    }

    /** 20 slots per box in an international save, 30 in a Japanese one. */
    public static int boxCapacity(Path savePath) throws IOException {
        return japanese(savePath) ? 30 : 20;
    }

    private static boolean japanese(Path savePath) throws IOException {
        Boolean jpn = isJapanese(Files.readAllBytes(savePath));
        if (jpn == null) throw new IOException("not a Gen I save: " + savePath);
        return jpn;
    }

    private static List<Gen1Record> read(byte[] data, boolean party) {
        List<Gen1Record> out = new ArrayList<>();
        Boolean jpn = isJapanese(data);
        if (jpn == null) return out;
        int countOffset = jpn ? PARTY_COUNT_JPN : PARTY_COUNT_INT;
        int count = data[countOffset] & 0xFF;
        if (party && (count < 1 || count > MAX_PARTY || (data[countOffset + 1 + count] & 0xFF) != 0xFF)) return out;
        for (LegacyExtras.Slot slot : LegacyExtras.slots(data, jpn ? LegacyExtras.Layout.GEN1_JPN : LegacyExtras.Layout.GEN1_INT)) {
            // slots() already flags bad levels and box list mismatches; the species checks also
            // cover party slots.
            int species = data[slot.recordOffset()] & 0xFF;
            if (slot.party() != party || slot.readerSkipReason() != null
                    || species == 0 || species == 0xFF || species != slot.listByte()) continue;
            out.add(new Gen1Record(data, slot, jpn));
        }
        return out;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
