package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Record locator for Generation IV/V saves without a dedicated storage writer. It always
 * refuses: a whole-file scan could edit the wrong bytes of a real save.
 */
final class VanillaGen4Gen5RecordLocator {
    private VanillaGen4Gen5RecordLocator() {
    }

    static int locate(Path savePath, RomPokemonRecord record)
            throws IOException {
        // This always throws, so callers never get an offset for these games. The message names
        // the game and the writer it lacks.
        throw new IOException("No dedicated Generation IV/V storage writer covers "
                + record.sourceGame
                + " - refusing to fall back to an unsafe whole-file scan."
                + " This game needs a real Gen4StorageWriter/Gen5StorageWriter entry (with a verified-safe"
                + " exact-offset layout, same as Gen5StorageWriter's Volt White 2 Redux/Blaze Black 2 Redux"
                + " coverage) before return-to-ROM can be supported for it.");
    }
}
