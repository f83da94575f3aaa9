/*
 * Edits one box slot inside a Gen IV save file. Each supported game has two storage copies, one at
 * the layout start and one 0x40000 higher, and activeStorageBase picks the checksum-valid copy
 * with the higher footer counters. The slot offset comes from the box and slot numbers. After the
 * edit, a CRC-16 over the block minus its footer is stored in the last two bytes and verified
 * again. The whole file is read into memory and written back only after every check passes, so a
 * thrown IOException leaves the save as it was.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Writes or clears a 136-byte PK4 box slot in the active Gen IV PC storage block
 *  and re-checksums that block. */
public final class Gen4StorageWriter {
    private static final int PARTITION_SIZE = 0x40000;
    private static final int RECORD_SIZE = 136;

    private Gen4StorageWriter() {}

    public static boolean supports(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case DIAMOND, PEARL, PLATINUM, RENEGADE_PLATINUM, HEARTGOLD, SOULSILVER -> true;
            default -> false;
        };
    }

    public static void clearBoxRecord(Path save, RomPokemonRecord record) throws IOException {
        // Only boxes 1–18 and slots 1–30 are accepted, and this check runs before the file is
        // read.
        if (!supports(record.sourceGame) || record.boxNumber < 1 || record.boxNumber > 18
                || record.slotNumber < 1 || record.slotNumber > 30) {
            throw new IOException("Unsupported Gen IV storage position");
        }
        byte[] data = Files.readAllBytes(save);
        Layout layout = layout(record.sourceGame);
        int active = activeStorageBase(data, layout);
        if (active < 0) throw new IOException("No checksum-valid Gen IV storage block");
        boolean hgss = isHgss(record.sourceGame);
        // HGSS boxes sit 0x1000 apart from the block start, while the others skip 4 bytes and sit
        // 0xff0 apart; e.g. Diamond box 2 slot 3 is 4 + 0xff0 + 2 × 136 = 0x1104 past the active
        // base.
        int boxOffset = hgss ? (record.boxNumber - 1) * 0x1000 : 4 + (record.boxNumber - 1) * 0xff0;
        int offset = active + boxOffset + (record.slotNumber - 1) * RECORD_SIZE;
        byte[] decoded = VanillaGen4Gen5SaveReader.tryDecode(data, offset);
        // The slot is decoded again, and its PID and the u32 at offset 12 must still equal the
        // scanned pid and otid, so a slot that changed since scanning is refused rather than
        // wiped.
        if (decoded == null || VanillaGen4Gen5SaveReader.u32(decoded, 0) != record.pid
                || VanillaGen4Gen5SaveReader.u32(decoded, 12) != record.otid) {
            throw new IOException("The selected Gen IV slot changed after it was scanned");
        }
        Arrays.fill(data, offset, offset + RECORD_SIZE, (byte)0);
        // The CRC is recomputed over the block minus its footer, and validBlock reads it back
        // before the file is written.
        writeU16(data, active + layout.size() - 2, crc16(data, active, layout.size() - layout.footerSize()));
        if (!validBlock(data, active, layout)) throw new IOException("Gen IV checksum verification failed after edit");
        Files.write(save, data);
    }

    public static void writeBoxRecord(Path save, RomPokemonRecord.SourceGame game,
                                      int box, int slot, byte[] encoded) throws IOException {
        if (!supports(game) || box < 1 || box > 18 || slot < 1 || slot > 30 || encoded == null || encoded.length != RECORD_SIZE) {
            throw new IOException("Unsupported Gen IV storage position or record");
        }
        byte[] data = Files.readAllBytes(save);
        Layout layout = layout(game);
        int active = activeStorageBase(data, layout);
        if (active < 0) throw new IOException("No checksum-valid Gen IV storage block");
        boolean hgss = isHgss(game);
        int boxOffset = hgss ? (box - 1) * 0x1000 : 4 + (box - 1) * 0xff0;
        int offset = active + boxOffset + (slot - 1) * RECORD_SIZE;
        // A nonzero first u32 is taken as an occupied slot and stops the write.
        if (VanillaGen4Gen5SaveReader.u32(data, offset) != 0) {
            throw new IOException("The selected Gen IV destination slot is occupied");
        }
        System.arraycopy(encoded, 0, data, offset, RECORD_SIZE);
        // Decoding the copied bytes in place checks the record's own checksum before the block
        // checksum is updated.
        if (VanillaGen4Gen5SaveReader.tryDecode(data, offset) == null) {
            throw new IOException("Encoded PK4 failed its internal checksum");
        }
        writeU16(data, active + layout.size() - 2, crc16(data, active, layout.size() - layout.footerSize()));
        if (!validBlock(data, active, layout)) throw new IOException("Gen IV checksum verification failed after edit");
        Files.write(save, data);
    }

    /**
     * Read errors give false instead of throwing.
     */
    public static boolean validate(Path save, RomPokemonRecord.SourceGame game) {
        if (!supports(game)) return false;
        try {
            byte[] data = Files.readAllBytes(save);
            return activeStorageBase(data, layout(game)) >= 0;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean validate(byte[] data, RomPokemonRecord.SourceGame game) {
        return supports(game) && activeStorageBase(data, layout(game)) >= 0;
    }

    private static boolean isHgss(RomPokemonRecord.SourceGame game) {
        return game == RomPokemonRecord.SourceGame.HEARTGOLD || game == RomPokemonRecord.SourceGame.SOULSILVER;
    }

    /**
     * Each Layout holds the first copy's start offset, the block size and the footer size; the
     * checksum occupies the block's last two bytes.
     */
    private static Layout layout(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case DIAMOND, PEARL -> new Layout(0x00c100, 0x0121e0, 0x14);
            case PLATINUM, RENEGADE_PLATINUM -> new Layout(0x00cf2c, 0x0121e4, 0x14);
            case HEARTGOLD, SOULSILVER -> new Layout(0x00f700, 0x012310, 0x10);
            default -> throw new IllegalArgumentException("Not Gen IV");
        };
    }

    /** Picks the checksum-valid storage copy with the higher save counters, or -1 if neither is valid. */
    private static int activeStorageBase(byte[] data, Layout layout) {
        int a = layout.start(), b = layout.start() + PARTITION_SIZE;
        boolean va = validBlock(data, a, layout), vb = validBlock(data, b, layout);
        if (!va && !vb) return -1;
        if (!va) return b; if (!vb) return a;
        // The counters sit at the footer start, a major u32 at +0 and a minor u32 at +4. They are
        // compared unsigned, and ties go to the first copy.
        int g1 = a + layout.size() - layout.footerSize(), g2 = b + layout.size() - layout.footerSize();
        long major1 = VanillaGen4Gen5SaveReader.u32(data, g1), major2 = VanillaGen4Gen5SaveReader.u32(data, g2);
        if (major1 != major2) return Long.compareUnsigned(major1, major2) >= 0 ? a : b;
        long minor1 = VanillaGen4Gen5SaveReader.u32(data, g1 + 4), minor2 = VanillaGen4Gen5SaveReader.u32(data, g2 + 4);
        return Long.compareUnsigned(minor1, minor2) >= 0 ? a : b;
    }

    private static boolean validBlock(byte[] data, int start, Layout layout) {
        // A block reaching past the end of the data, such as a second copy in a short file, counts
        // as invalid instead of throwing.
        if (start < 0 || start + layout.size() > data.length) return false;
        return crc16(data, start, layout.size() - layout.footerSize())
                == VanillaGen4Gen5SaveReader.u16(data, start + layout.size() - 2);
    }

    /**
     * CRC-16/CCITT-FALSE: initial value 0xFFFF, polynomial 0x1021, most significant bit first, no
     * final XOR, masked to 16 bits at each step.
     */
    private static int crc16(byte[] data, int start, int length) {
        int crc = 0xffff;
        for (int i = start; i < start + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
        }
        return crc;
    }

    /**
     * Stores the low byte first.
     */
    private static void writeU16(byte[] data, int offset, int value) {
        data[offset] = (byte)value; data[offset + 1] = (byte)(value >>> 8);
    }

    private record Layout(int start, int size, int footerSize) {}
}
