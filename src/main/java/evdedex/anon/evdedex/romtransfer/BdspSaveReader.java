package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Brilliant Diamond / Shining Pearl saves: encrypted PB8 party and
 * box slots, guarded by an MD5 hash stored at {@link #HASH_OFFSET}.
 */
public final class BdspSaveReader {

    private BdspSaveReader() {}

    public static final int BOX_BASE = 0x14EF4;
    public static final int PARTY_BASE = 0x14098;
    public static final int PARTY_COUNT = 0x148A8;
    public static final int BOX_COUNT = 40;
    public static final int SLOTS_PER_BOX = 30;
    public static final int SLOT_SIZE = 0x158;
    public static final int HASH_OFFSET = 0xE9818;
    public static final int BOX_LAYOUT = 0x148AA;
    public static final int TEAM_POINTERS = 0x14E7E;
    public static final int TEAM_LOCK_FLAGS = 0x14EC6;
    public static final int BOXES_UNLOCKED = 0x14EC7;
    public static final int ROM_CODE = 0x79BDF;

    // Known save sizes with the revision word expected at offset 0.
    private static final int[][] SIZES = {
            {0xE9828, 0x25}, {0xEDC20, 0x2C}, {0xEED8C, 0x32}, {0xEF0A4, 0x34},
    };

    public static boolean looksLikeBdsp(byte[] save) {
        for (int[] size : SIZES)
            if (save.length == size[0] && SwitchSlotCrypto.u32(save, 0) == size[1])
                return true;
        return false;
    }

    public static byte[] computeHash(byte[] save) {
        // The caller's array is left untouched; the 16-byte hash field is zeroed because it lies
        // inside the hashed range.
        byte[] copy = save.clone();
        Arrays.fill(copy, HASH_OFFSET, HASH_OFFSET + 0x10, (byte) 0);
        try {
            return MessageDigest.getInstance("MD5").digest(copy);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is mandatory in every Java runtime", e);
        }
    }

    public static boolean hashValid(byte[] save) {
        // Checking the size first also keeps computeHash from filling past the end of a short
        // array.
        if (!looksLikeBdsp(save)) return false;
        return Arrays.equals(computeHash(save),
                Arrays.copyOfRange(save, HASH_OFFSET, HASH_OFFSET + 0x10));
    }

    /**
     * This overwrites the stored hash in place, so it has to run after every other edit to the
     * save.
     */
    public static void storeHash(byte[] save) {
        byte[] h = computeHash(save);
        System.arraycopy(h, 0, save, HASH_OFFSET, 0x10);
    }

    /** 1-based box and slot to save offset. */
    public static int slotOffset(int box, int slot) {
        // No range check: box 1 slot 1 gives BOX_BASE, and box 2 slot 1 gives 0x14EF4 + 30 * 0x158
        // = 0x17744.
        return BOX_BASE + ((box - 1) * SLOTS_PER_BOX + (slot - 1)) * SLOT_SIZE;
    }

    /** Game detection via the ROM code byte at {@link #ROM_CODE}. */
    public static RomPokemonRecord.SourceGame detectGame(byte[] save) {
        // Any other code byte gives null instead of throwing.
        return switch (save[ROM_CODE]) {
            case 0 -> RomPokemonRecord.SourceGame.BRILLIANT_DIAMOND;
            case 1 -> RomPokemonRecord.SourceGame.SHINING_PEARL;
            default -> null;
        };
    }

    /** Decrypts and parses every populated box slot. */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path path,
                                                           RomPokemonRecord.SourceGame game) throws IOException {
        List<RomPokemonRecord> out = new ArrayList<>();
        byte[] save = Files.readAllBytes(path);
        // An unrecognized file gives an empty list, not an exception.
        if (!looksLikeBdsp(save)) return out;
        for (int box = 1; box <= BOX_COUNT; box++) {
            for (int slot = 1; slot <= SLOTS_PER_BOX; slot++) {
                byte[] d = SwitchSlotCrypto.decryptSlot(save,
                        slotOffset(box, slot), SwitchSlotCrypto.Format.PB8);
                // Slots that fail validation are skipped, so empty slots add nothing.
                if (SwitchSlotCrypto.isValidPokemon(d, SwitchSlotCrypto.Format.PB8))
                    out.add(toRecord(d, game, box, slot));
            }
        }
        return out;
    }

    /** Decrypted, valid party records, at most six. */
    public static List<byte[]> readPartyRecords(byte[] save) {
        List<byte[]> out = new ArrayList<>();
        // The stored count is capped at six, and invalid slots are dropped, so the list can be
        // shorter than the count.
        int count = save[PARTY_COUNT] & 0xFF;
        for (int i = 0; i < Math.min(count, 6); i++) {
            byte[] d = SwitchSlotCrypto.decryptSlot(save,
                    PARTY_BASE + i * SLOT_SIZE, SwitchSlotCrypto.Format.PB8);
            if (SwitchSlotCrypto.isValidPokemon(d, SwitchSlotCrypto.Format.PB8)) out.add(d);
        }
        return out;
    }

    static RomPokemonRecord toRecord(byte[] d, RomPokemonRecord.SourceGame game,
                                     int box, int slot) {
        int species    = SwitchSlotCrypto.u16(d, 0x08);
        int item       = SwitchSlotCrypto.u16(d, 0x0A);
        int tid16      = SwitchSlotCrypto.u16(d, 0x0C);
        int sid16      = SwitchSlotCrypto.u16(d, 0x0E);
        long experience = SwitchSlotCrypto.u32(d, 0x10);
        int ability    = SwitchSlotCrypto.u16(d, 0x14);
        long pid       = SwitchSlotCrypto.u32(d, 0x1C);
        int natureIdx  = d[0x21] & 0xFF;
        if (natureIdx > 24) natureIdx = d[0x20] & 0xFF; // invalid stat nature: use the base nature
        // If both nature bytes are out of range, the nature falls back to "Hardy".
        String nature  = natureIdx < 25 ? RadicalRedSaveReader.natureName(natureIdx) : "Hardy";
        int[] evs      = {d[0x26]&0xFF,d[0x27]&0xFF,d[0x28]&0xFF,d[0x29]&0xFF,d[0x2A]&0xFF,d[0x2B]&0xFF};
        int[] contest  = {d[0x2C]&0xFF,d[0x2D]&0xFF,d[0x2E]&0xFF,d[0x2F]&0xFF,d[0x30]&0xFF,d[0x31]&0xFF};
        int pokerus    = d[0x32] & 0xFF;
        long ribbons   = SwitchSlotCrypto.u64(d, 0x34);
        int[] moves    = {SwitchSlotCrypto.u16(d,0x72),SwitchSlotCrypto.u16(d,0x74),
                SwitchSlotCrypto.u16(d,0x76),SwitchSlotCrypto.u16(d,0x78)};
        int[] ivs      = SwitchRecordCodec.unpackIVs(SwitchSlotCrypto.u32(d, 0x8C));
        String nickname = SwitchRecordCodec.name(d, 0x58, 12);
        int currentHandler = d[0xC4] & 0xFF;
        int version    = d[0xDE] & 0xFF;
        String otName  = SwitchRecordCodec.name(d, 0xF8, 12);
        // Handler 0 means the original trainer holds it, so friendship comes from 0x112; otherwise
        // it comes from the handler's byte at 0xC8.
        int friendship = currentHandler == 0 ? d[0x112] & 0xFF : d[0xC8] & 0xFF;
        int metLocation = SwitchSlotCrypto.u16(d, 0x122);
        int ball        = d[0x124] & 0xFF;
        int metLevelAndGender = d[0x125] & 0xFF;
        // For example, SID 0x0001 and TID 0x0002 give 0x00010002.
        long otid       = ((long) sid16 << 16) | tid16; // SID in the high half, TID in the low half
        // Only the first 0x148 bytes are kept, so any party tail is dropped; the experience is
        // narrowed to int.
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL,
                species, -1, (int) experience, item, friendship, ball,
                nature, moves, evs, ivs,
                nickname, otName,
                SwitchRecordCodec.shiny(pid, tid16, sid16),
                ability, pid, otid,
                box, slot, pokerus, metLocation,
                metLevelAndGender & 0x7F, version, (metLevelAndGender >>> 7) & 1,
                contest, ribbons, Arrays.copyOf(d, 0x148));
    }
}
