package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Turns a detected legacy save into the human label, the
 * {@link RomPokemonRecord.SourceGame}, and whether the identification is
 * exact.
 *
 * <p>Identity comes from the cartridge title of a ROM beside the save when
 * there is one, then from a single matching ROM in the same folder, then
 * from the save's own contents (Prism, Crystal layout). Without any of
 * these, Gen 1 saves are labelled Red/Blue/Yellow and Gen 2 saves
 * Gold/Silver, marked as not exact.
 */
public final class LegacyVersionDetector {
    private LegacyVersionDetector() {}

    /** A detected save: the game, its UI label, and whether it is certain. */
    public record Detected(RomPokemonRecord.SourceGame game, String label, boolean exact) {}

    /** The detection ladder for a save of a known generation. */
    public static Detected detect(LegacyTransferService.Generation generation, Path savePath) {
        // A .gb/.gbc with the save's name beside it decides the game.
        Path rom = LegacyTransferService.romBesideSave(savePath);
        if (rom != null) {
            Detected fromRom = fromRomHeader(rom);
            if (fromRom != null) return fromRom;
        }
        // Every candidate stays non-exact, even when it comes from a cartridge header.
        Detected fromFolder = fromFolderScan(generation, savePath);
        // For Gen 1 a single matching ROM in the folder is used directly.
        if (fromFolder != null && generation != LegacyTransferService.Generation.GEN2) {
            return fromFolder;
        }
        // Gen 2: the save's own contents are checked before the folder scan.
        if (generation == LegacyTransferService.Generation.GEN2
                && LegacyTransferService.isPrismSave(savePath)) {
            // A Prism result from save contents is marked exact, while the Gold/Silver fallback
            // below is not.
            return new Detected(RomPokemonRecord.SourceGame.PRISM, "Pokémon Prism", true);
        }
        if (generation == LegacyTransferService.Generation.GEN2
                && Gen2SaveReader.usesCrystalLayout(savePath)) {
            return exact(RomPokemonRecord.SourceGame.CRYSTAL, "Pokémon Crystal");
        }
        // A folder ROM naming Prism is not trusted once the save itself
        // did not look like Prism.
        if (fromFolder != null && (generation != LegacyTransferService.Generation.GEN2
                || fromFolder.game() != RomPokemonRecord.SourceGame.PRISM)) {
            return fromFolder;
        }
        return generation == LegacyTransferService.Generation.GEN1
            ? new Detected(RomPokemonRecord.SourceGame.RED, "Pokémon Red/Blue/Yellow", false)
            : new Detected(RomPokemonRecord.SourceGame.GOLD, "Pokémon Gold/Silver", false);
    }

    /** Reads the cartridge title at 0x134 (16 bytes) and maps it to a game;
     *  null for a too-short file or an unknown title. */
    static Detected fromRomHeader(Path romPath) {
        byte[] title = new byte[16];
        try (RandomAccessFile raf = new RandomAccessFile(romPath.toFile(), "r")) {
            // 0x150 is the end of the cartridge header; anything shorter cannot hold the title.
            if (raf.length() < 0x150) return null;
            raf.seek(0x134);
            raf.readFully(title);
        } catch (IOException e) {
            return null;
        }
        StringBuilder ascii = new StringBuilder();
        for (byte b : title) {
            int c = b & 0xFF;
            // The title ends at the first NUL, and non-printable bytes are dropped.
            if (c == 0) break;
            if (c >= 0x20 && c < 0x7F) ascii.append((char) c);
        }
        String t = ascii.toString().toUpperCase(Locale.ROOT).trim();
        if (t.isEmpty()) return null;
        // The first match wins, so this order decides titles that contain more than one keyword.
        // PRISM is checked before CRYSTAL, and RED last.
        if (t.contains("PRISM")) return exact(RomPokemonRecord.SourceGame.PRISM, "Pokémon Prism");
        if (t.contains("CRYSTAL")) return exact(RomPokemonRecord.SourceGame.CRYSTAL, "Pokémon Crystal");
        if (t.contains("GOLD") || t.contains("_GLD")) return exact(RomPokemonRecord.SourceGame.GOLD, "Pokémon Gold");
        if (t.contains("SILVER") || t.contains("_SLV")) return exact(RomPokemonRecord.SourceGame.SILVER, "Pokémon Silver");
        if (t.contains("YELLOW")) return exact(RomPokemonRecord.SourceGame.YELLOW, "Pokémon Yellow");
        if (t.contains("BLUE")) return exact(RomPokemonRecord.SourceGame.BLUE, "Pokémon Blue");
        if (t.contains("RED")) return exact(RomPokemonRecord.SourceGame.RED, "Pokémon Red");
        return null; // unknown title: fall through to the save ladder
    }

    /** The folder's single cartridge of this generation, marked not exact.
     *  Two matching cartridges in one folder are ambiguous and give null. */
    private static Detected fromFolderScan(LegacyTransferService.Generation generation, Path savePath) {
        Path folder = savePath.toAbsolutePath().getParent();
        if (folder == null || !Files.isDirectory(folder)) return null;
        Detected found = null;
        try (Stream<Path> stream = Files.list(folder)) {
            // The ROM beside the save is counted here too.
            for (Path candidate : stream.toList()) {
                String name = candidate.getFileName().toString().toLowerCase(Locale.ROOT);
                // The extension match ignores case, unlike the four fixed casings in
                // romBesideSave.
                if (!(name.endsWith(".gb") || name.endsWith(".gbc"))) continue;
                Detected title = fromRomHeader(candidate);
                // Unreadable ROMs, unknown titles and cartridges of the other generation are
                // skipped.
                if (title == null || generationOf(title.game()) != generation) continue;
                // Two cartridges of this generation give null, even when they are copies of the
                // same game.
                if (found != null) return null; // two carts in the folder
                found = title;
            }
        } catch (IOException e) {
            return null;
        }
        return found == null ? null
            : new Detected(found.game(), found.label(), false);
    }

    private static Detected exact(RomPokemonRecord.SourceGame game, String label) {
        return new Detected(game, label, true);
    }

    /** The display label for a game. */
    public static String labelFor(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case RED -> "Pokémon Red";
            case BLUE -> "Pokémon Blue";
            case YELLOW -> "Pokémon Yellow";
            case GOLD -> "Pokémon Gold";
            case SILVER -> "Pokémon Silver";
            case CRYSTAL -> "Pokémon Crystal";
            case PRISM -> "Pokémon Prism";
            // Any other game falls back to its enum constant name.
            default -> game.name();
        };
    }

    public static LegacyTransferService.Generation generationOf(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case RED, BLUE, YELLOW -> LegacyTransferService.Generation.GEN1;
            // Every game that is not Red, Blue or Yellow maps to GEN2.
            default -> LegacyTransferService.Generation.GEN2;
        };
    }

    public static boolean isPrism(RomPokemonRecord.SourceGame game) {
        return game == RomPokemonRecord.SourceGame.PRISM;
    }

    /** The whole ladder from the file alone: null when the file is not a
     *  legacy save. Callers that already know the generation should use
     *  {@link #detect(LegacyTransferService.Generation, Path)}. */
    public static Detected detect(Path savePath) {
        LegacyTransferService.Generation generation = LegacyTransferService.detect(savePath);
        return generation == null ? null : detect(generation, savePath);
    }

    /** Whether the path is a regular file that parses as a legacy save. */
    public static boolean isLegacySave(Path savePath) {
        // Directories and missing paths are rejected before any parsing starts.
        return Files.isRegularFile(savePath)
            && LegacyTransferService.detect(savePath) != null;
    }
}
