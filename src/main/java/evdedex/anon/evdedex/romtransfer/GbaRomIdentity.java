/*
 * Identifies a GBA ROM dump by hashing its entire contents with SHA-256 and looking the uppercase
 * hex digest up in a fixed table of known builds; a missing path, read failure or unknown digest
 * gives null.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

public final class GbaRomIdentity {
    /**
     * Keys are uppercase hex to match how identify formats the digest, so a dump that differs by
     * even one byte finds no entry.
     */
    private static final Map<String, RomPokemonRecord.SourceGame> KNOWN_SHA256 = Map.of(
        "186A36CD389AECF10FB9BA112E7340FD81127FCB23D9564294DF80B1E1473AB5", RomPokemonRecord.SourceGame.GAIA,
        "679D112CDFE699C2793D82C7E7999AC9DFCA9E222AD5A85D4F8F1E457CD0283F", RomPokemonRecord.SourceGame.RADICAL_RED,
        "5320F2EC3D2B3C97E635E69E637909D6183A3CDCF9D25669200CAA0A0FDC93EB", RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD
    );

    private GbaRomIdentity() {}

    public static RomPokemonRecord.SourceGame identify(Path rom) {
        if (rom == null || !Files.isRegularFile(rom)) return null;
        try (InputStream in = Files.newInputStream(rom)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reading in 64 KiB chunks means the whole ROM is never held in memory at once.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) >= 0) if (read > 0) digest.update(buffer, 0, read);
            return KNOWN_SHA256.get(HexFormat.of().withUpperCase().formatHex(digest.digest()));
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }
}
