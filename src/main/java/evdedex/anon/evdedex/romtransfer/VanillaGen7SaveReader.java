package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the PC boxes of a Gen 7 save (Sun/Moon or Ultra Sun/Ultra Moon). The save must have
 * exactly the expected size for its game; otherwise nothing is read.
 */
public final class VanillaGen7SaveReader {
    private static final int RECORD_SIZE = 0xE8;
    private static final int BOX_COUNT = 32;
    private static final int SLOTS_PER_BOX = 30;

    private VanillaGen7SaveReader() {
    }

    public static List<RomPokemonRecord> readPartyAndBoxes(Path path,
            RomPokemonRecord.SourceGame game) throws IOException {
        byte[] data = Files.readAllBytes(path);
        boolean ultra = game == RomPokemonRecord.SourceGame.ULTRA_SUN
                || game == RomPokemonRecord.SourceGame.ULTRA_MOON;
        int expectedSize = ultra ? 0x6CC00 : 0x6BE00;
        int boxOffset = ultra ? 0x5200 : 0x4E00;
        List<RomPokemonRecord> out = new ArrayList<>();
        // The file must be exactly the game's size. The bound check confirms that 32 × 30 × 0xE8 =
        // 0x36600 bytes of boxes fit after boxOffset.
        if (data.length != expectedSize || boxOffset + BOX_COUNT * SLOTS_PER_BOX * RECORD_SIZE > data.length) {
            return out;
        }
        // Species above 807 are treated as corruption.
        for (int box = 0; box < BOX_COUNT; box++) {
            for (int slot = 0; slot < SLOTS_PER_BOX; slot++) {
                // Boxes are box-major and contiguous. For example, zero-based box 1 slot 2 is at
                // boxOffset + 32 × 0xE8.
                int off = boxOffset + (box * SLOTS_PER_BOX + slot) * RECORD_SIZE;
                byte[] decoded = VanillaGen6SaveReader.tryDecode(data, off, 807);
                // The species at 0x08 is checked again on the decoded record.
                if (decoded != null && VanillaGen6SaveReader.u16(decoded, 0x08) <= 807) {
                    out.add(VanillaGen6SaveReader.toRecord(decoded, game, box + 1, slot + 1));
                }
            }
        }
        return out;
    }
}
