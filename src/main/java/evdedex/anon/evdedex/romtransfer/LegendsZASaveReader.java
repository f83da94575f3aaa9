/*
 * Lists the Pokemon stored in a decrypted Legends Z-A save and turns box records into
 * RomPokemonRecord values. slots() and party() both run the detector's structural check first and
 * return an empty list when it fails. A slot is kept only if its presence test passes, the
 * decrypted record's checksum is valid, and its species is acceptable. Each kept Slot holds the
 * bytes after the 344-byte record. readPartyAndBoxes loads and decrypts a file and converts only
 * the box slots, through toRecord, which reads fields from a copy of the record at the stored
 * length.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Enumerates a Legends Z-A save's party and box Pokemon from the decrypted box and
 * party blocks; a slot counts only when it is present and its checksum is valid.
 */
public final class LegendsZASaveReader {

    private LegendsZASaveReader() {
    }

    /** One Pokemon slot: the decrypted PA9 record plus the slot bytes after the record
     *  (footer[0] != 0 means occupied). */
    public record Slot(int box, int slot, byte[] decrypted, byte[] footer) {
        /**
         * The first byte after the record sits at slot offset + RECORD, the same position as
         * PRESENT_FLAG.
         */
        public boolean presentFlag() {
            return footer[0] != 0;
        }
    }

    /** Box Pokemon, decrypted, in box/slot order; species outside the save's range are skipped. */
    public static List<Slot> slots(SwishCryptoWriter.Save save) {
        var out = new ArrayList<Slot>();
        // A non-null result means the box block exists with its expected length, so the find()
        // below cannot return null.
        LegendsZASaveDetector.Info info = LegendsZASaveDetector.inspect(save);
        if (info == null) return out;
        // Revision 0 caps species at 870; any other revision caps them at 1000.
        int maxSpecies = LegendsZASaveLayout.maxSpecies(info.revision());
        byte[] boxes = save.find(LegendsZASaveLayout.BOX_KEY).data();
        for (int box = 1; box <= LegendsZASaveLayout.BOXES; box++) {
            for (int slot = 1; slot <= LegendsZASaveLayout.SLOTS_PER_BOX; slot++) {
                // Example: box 2, slot 1 gives (30 + 0) * 408 = 12240.
                int off = LegendsZASaveLayout.slotOffset(box, slot);
                // Checks presence on the still-encrypted bytes so that empty slots are never
                // decrypted.
                if (!PA9Crypto.isPresent(boxes, off)) continue;   // cheap skip
                byte[] dec = PA9Crypto.decryptSlot(boxes, off);
                if (!PA9Crypto.checksumValid(dec)) continue;
                int species = ScarletVioletSaveReader.nationalSpecies(SwitchPokeCrypto.u16(dec, 0x08));
                // The internal species number at 0x08 is mapped to a national number; zero,
                // negative values and values above the revision cap are skipped.
                if (species <= 0 || species > maxSpecies) continue;
                // Keeps the 64 bytes from RECORD to BOX_SLOT, the slot's footer.
                out.add(new Slot(box, slot, dec, Arrays.copyOfRange(boxes,
                        off + LegendsZASaveLayout.RECORD, off + LegendsZASaveLayout.BOX_SLOT)));
            }
        }
        return out;
    }

    /** Party Pokemon, decrypted, in party order (480-byte slots). */
    public static List<Slot> party(SwishCryptoWriter.Save save) {
        var out = new ArrayList<Slot>();
        if (LegendsZASaveDetector.inspect(save) == null) return out;
        byte[] party = save.find(LegendsZASaveLayout.PARTY_KEY).data();
        for (int i = 0; i < LegendsZASaveLayout.PARTY_COUNT; i++) {
            // Party indexes are 0-based with a 480-byte stride; the Slot stores box 0 and a
            // 1-based slot number.
            int off = LegendsZASaveLayout.partyOffset(i);
            if (!PA9Crypto.isPresent(party, off)) continue;
            byte[] dec = PA9Crypto.decryptSlot(party, off);
            // Unlike box slots, only a zero internal species is rejected here; there is no upper
            // species bound.
            if (!PA9Crypto.checksumValid(dec) || SwitchPokeCrypto.u16(dec, 0x08) == 0) continue;
            // Keeps the 136 bytes from RECORD to PARTY_SLOT (480 - 344).
            out.add(new Slot(0, i + 1, dec, Arrays.copyOfRange(party,
                    off + LegendsZASaveLayout.RECORD, off + LegendsZASaveLayout.PARTY_SLOT)));
        }
        return out;
    }

    /** Box Pokemon of the save file at path; empty when the file is not a Z-A container. */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path path, RomPokemonRecord.SourceGame game)
            throws IOException {
        var out = new ArrayList<RomPokemonRecord>();
        byte[] raw = Files.readAllBytes(path);
        // Uses the same size and hash tests as the detector. Only IllegalArgumentException from
        // decryption is turned into an empty result; other runtime exceptions propagate.
        if (raw.length < 65536 || !SwishCryptoWriter.isHashValid(raw)) return out;
        SwishCryptoWriter.Save save;
        try {
            save = SwishCryptoWriter.decrypt(raw);
        } catch (IllegalArgumentException notAContainer) {
            return out;
        }
        // Only box slots are converted, each record copied to the stored length first.
        for (Slot s : slots(save)) {
            out.add(toRecord(Arrays.copyOf(s.decrypted(), PA9Crypto.STORED), game, s.box(), s.slot()));
        }
        return out;
    }

    public static RomPokemonRecord toRecord(byte[] decrypted, RomPokemonRecord.SourceGame game,
                                            int box, int slot) {
        // Arrays of any other length are cut or zero-padded to the stored length by Arrays.copyOf.
        byte[] d = decrypted.length == PA9Crypto.STORED ? decrypted : Arrays.copyOf(decrypted, PA9Crypto.STORED);
        int species = ScarletVioletSaveReader.nationalSpecies(SwitchRecordCodec.u16(d, LegendsZAExtras.SPECIES));
        int item = SwitchRecordCodec.u16(d, LegendsZAExtras.HELD_ITEM);
        int tid16 = SwitchRecordCodec.u16(d, LegendsZAExtras.TID);
        int sid16 = SwitchRecordCodec.u16(d, LegendsZAExtras.SID);
        long experience = SwitchRecordCodec.u32(d, LegendsZAExtras.EXP);
        int ability = SwitchRecordCodec.u16(d, LegendsZAExtras.ABILITY);
        long pid = SwitchRecordCodec.u32(d, LegendsZAExtras.PID);
        int[] evs = {Byte.toUnsignedInt(d[LegendsZAExtras.EVS]), Byte.toUnsignedInt(d[LegendsZAExtras.EVS + 1]),
                Byte.toUnsignedInt(d[LegendsZAExtras.EVS + 2]), Byte.toUnsignedInt(d[LegendsZAExtras.EVS + 3]),
                Byte.toUnsignedInt(d[LegendsZAExtras.EVS + 4]), Byte.toUnsignedInt(d[LegendsZAExtras.EVS + 5])};
        int[] moves = {SwitchRecordCodec.u16(d, 0x72), SwitchRecordCodec.u16(d, 0x74),
                SwitchRecordCodec.u16(d, 0x76), SwitchRecordCodec.u16(d, 0x78)};
        int[] ivs = SwitchRecordCodec.unpackIVs(SwitchRecordCodec.u32(d, 0x08C));
        String nickname = SwitchRecordCodec.name(d, 0x58, 12);
        int version = Byte.toUnsignedInt(d[LegendsZAExtras.VERSION]);
        String otName = SwitchRecordCodec.name(d, 0xF8, 12);
        int handler = Byte.toUnsignedInt(d[LegendsZAExtras.HANDLER]);
        // Follows decode(): handler 0 reads the original trainer's friendship at 0x112, any other
        // value reads the handling trainer's.
        int friendship = handler == 0 ? Byte.toUnsignedInt(d[0x112]) : Byte.toUnsignedInt(d[LegendsZAExtras.HT_FRIENDSHIP]);
        int metLocation = SwitchRecordCodec.u16(d, 0x122);
        int ball = Byte.toUnsignedInt(d[0x124]);
        // The low 7 bits hold the met level and bit 7 holds the OT gender; 0x9E gives met level 30
        // and gender 1.
        int metLevelAndGender = Byte.toUnsignedInt(d[0x125]);
        // Same packing as extra.id32: sid in the high 16 bits, tid in the low 16.
        long otid = ((long) sid16 << 16) | tid16;
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL,
                species, -1, (int) experience, item, friendship,
                ball, SwitchBoxReader.nature(d), moves, evs, ivs,
                nickname, otName, SwitchRecordCodec.shiny(pid, tid16, sid16),
                ability, pid, otid, box, slot, 0, metLocation, metLevelAndGender & 0x7F,
                version, (metLevelAndGender >>> 7) & 1, new int[6], 0L, d);
    }
}
