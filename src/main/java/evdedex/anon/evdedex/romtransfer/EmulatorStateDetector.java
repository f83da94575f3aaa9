/*
 * Recognizes emulator save-state files so that the user can be told to supply the battery save
 * instead. describe first checks the first 32 bytes for known header text, then falls back to the
 * lowercased file extension, and turns the emulator it finds into a message. It returns null when
 * neither check matches, and the DeSmuME case gets its own export hint.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class EmulatorStateDetector {

    private EmulatorStateDetector() {}

    public static String describe(Path file) {
        if (file == null) return null;
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);

        // The header check runs first, so a recognized header names the emulator even when the
        // extension is unusual.
        String emulator = byContent(file);
        if (emulator == null) emulator = byExtension(name);
        if (emulator == null) return null;

        return file.getFileName()
                + " is an emulator SAVE STATE (" + emulator + "), not the game's own save. "
                + "Save states can't be read here. In the emulator, save in-game the normal way, "
                + "then use its battery/cartridge save file instead (usually .sav, .srm or .dsv - "
                + (emulator.startsWith("DeSmuME")
                    ? "in DeSmuME use File > Export Backup Memory"
                    : "check the emulator's saves folder") + ").";
    }

    private static String byContent(Path file) {
        byte[] head = new byte[32];
        int read;
        try (InputStream in = Files.newInputStream(file)) {
            // Short files yield fewer than 32 bytes, and only those bytes are decoded. ISO-8859-1
            // maps each byte to one character, so the prefix checks compare bytes directly.
            read = in.readNBytes(head, 0, head.length);
        } catch (IOException unreadable) {
            return null;
        }
        String ascii = new String(head, 0, read, StandardCharsets.ISO_8859_1);
        if (ascii.startsWith("RASTATE")) return "RetroArch";
        if (ascii.startsWith("DeSmuME SState")) return "DeSmuME";
        if (ascii.startsWith("MELN")) return "melonDS";
        // A "VBA" header counts only together with an .sgm name.
        if (ascii.startsWith("VBA") && name(file).endsWith(".sgm")) return "VisualBoyAdvance";
        // zlib header on a file whose name looks like a state
        if (read >= 2 && (head[0] & 0xFF) == 0x78
                && ((head[1] & 0xFF) == 0x9C || (head[1] & 0xFF) == 0xDA || (head[1] & 0xFF) == 0x01)
                && looksLikeStateName(name(file))) return "compressed emulator state";
        return null;
    }

    private static String byExtension(String name) {
        // Patterns are tried in order and the first match wins. For example, "game.ss1" is mGBA,
        // "game.state2" is RetroArch and "game.s01" is Dolphin.
        if (name.matches(".*\\.ss[0-9]$")) return "mGBA";
        if (name.endsWith(".sgm")) return "VisualBoyAdvance";
        if (name.matches(".*\\.ds[0-9t]$") || name.endsWith(".dst")) return "DeSmuME";
        if (name.endsWith(".mln") || name.matches(".*\\.ml[0-9]$")) return "melonDS";
        if (name.endsWith(".state") || name.matches(".*\\.state[0-9]+$")
                || name.endsWith(".state.auto")) return "RetroArch";
        if (name.matches(".*\\.st[0-9]$") || name.endsWith(".gqs")) return "an emulator";
        if (name.endsWith(".cst")) return "Citra";
        if (name.matches(".*\\.s[0-9]{2}$") && !name.endsWith(".sav")) return "Dolphin";
        return null;
    }

    private static boolean looksLikeStateName(String name) {
        // Only gates the zlib-header check. A name qualifies through any known extension or by
        // containing "state", as in "quicksave_state.bin".
        return byExtension(name) != null || name.contains("state");
    }

    private static String name(Path file) {
        return file.getFileName().toString().toLowerCase(Locale.ROOT);
    }
}
