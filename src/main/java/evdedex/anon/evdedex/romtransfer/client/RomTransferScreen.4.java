package evdedex.anon.evdedex.romtransfer.client;
import com.mojang.logging.LogUtils;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import evdedex.anon.evdedex.romtransfer.BdspSaveReader;
import evdedex.anon.evdedex.romtransfer.ExpansionBridge;
import evdedex.anon.evdedex.romtransfer.GaiaTables;
import evdedex.anon.evdedex.romtransfer.GameCubeBridge;
import evdedex.anon.evdedex.romtransfer.Gen2SaveReader;
import evdedex.anon.evdedex.romtransfer.Gen3SpeciesNameTable;
import evdedex.anon.evdedex.romtransfer.Gen5StorageWriter;
import evdedex.anon.evdedex.romtransfer.HackOrigin;
import evdedex.anon.evdedex.romtransfer.LegacyRecordBridge;
import evdedex.anon.evdedex.romtransfer.LegacyTransferService;
import evdedex.anon.evdedex.romtransfer.LegacyVersionDetector;
import evdedex.anon.evdedex.romtransfer.LegendsArceusSaveReader;
import evdedex.anon.evdedex.romtransfer.LegendsZASaveReader;
import evdedex.anon.evdedex.romtransfer.LetsGoSaveReader;
import evdedex.anon.evdedex.romtransfer.LetsGoSaveWriter;
import evdedex.anon.evdedex.romtransfer.PmdBridge;
import evdedex.anon.evdedex.romtransfer.RadicalRedSaveReader;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.ScarletVioletSaveReader;
import evdedex.anon.evdedex.romtransfer.SwitchLooseFileReader;
import evdedex.anon.evdedex.romtransfer.SwitchSaveDetector;
import evdedex.anon.evdedex.romtransfer.UnboundSaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen3SaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen4Gen5SaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen6SaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen7SaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen8SaveReader;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsRecordBridge;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.slf4j.Logger;

public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Game Boy saves: returns one game when the version is known exactly and the whole family when
     * it is not. Returns an empty list when no generation is detected.
     */
    private static List<RomPokemonRecord.SourceGame> legacyCandidates(Path path) {
        LegacyTransferService.Generation generation = LegacyTransferService.detect(path);
        if (generation == null) {
            return List.of();
        }
        LegacyVersionDetector.Detected detected = LegacyVersionDetector.detect(generation, path);
        if (detected != null && detected.exact()) {
            LOGGER.info("[transfershit] Game Boy save identified exactly as {}", detected.game());
            return List.of(detected.game());
        }
        LOGGER.info("[transfershit] Game Boy {} save - version ambiguous, offering the choice", generation);
        if (generation == LegacyTransferService.Generation.GEN2) {
            // On the Crystal layout, Crystal and Prism are offered. Otherwise Gold and Silver are
            // offered.
            return Gen2SaveReader.usesCrystalLayout(path)
                    ? List.of(RomPokemonRecord.SourceGame.CRYSTAL, RomPokemonRecord.SourceGame.PRISM)
                    : List.of(RomPokemonRecord.SourceGame.GOLD, RomPokemonRecord.SourceGame.SILVER);
        }
        return List.of(RomPokemonRecord.SourceGame.RED, RomPokemonRecord.SourceGame.BLUE,
                RomPokemonRecord.SourceGame.YELLOW);
    }

    // True when a Game Boy sized save holds only 0xFF or only 0x00 past its first 8 KiB.
    static boolean neverSaved(Path path) {
        int ff;
        int zero;
        int n;
        try {
            long size = Files.size(path);
            if (size != 32768L && size != 32816L && size != 65536L && size != 131072L && size != 131088L) {
                return false;
            }
            byte[] b = Files.readAllBytes(path);
            ff = 0;
            zero = 0;
            n = 0;
            // Sizes with a trailing footer only scan the data part.
            int dataEnd = size == 32816L ? 32768 : size == 131088L ? 131072 : b.length;
            int i = 8192;
            while (i < dataEnd) {
                if (b[i] == -1) {
                    ff++;
                } else if (b[i] == 0) {
                    zero++;
                }
                i++;
                n++;
            }
        } catch (Exception unreadable) {
            return false;
        }
        // One byte of any other value makes this false, and so does an empty scan range.
        return n > 0 && (ff == n || zero == n);
    }

    /**
     * Probes run in a fixed order and the first one that matches wins, so moving a block changes
     * which game a save is reported as. Each probe swallows its own errors, so a reader that
     * throws on a foreign format only skips to the next probe.
     */
    private static List<RomPokemonRecord.SourceGame> detectCandidates(Path path) {
        try {
            long size = Files.size(path);
            // Only these two exact sizes are handed to GameCubeBridge; any other size goes
            // straight to the later probes.
            if (size == 393280L || size == 352320L) {
                RomPokemonRecord.SourceGame gc = GameCubeBridge.gameOf(Files.readAllBytes(path));
                if (gc != null) {
                    return List.of(gc);
                }
            }
            // PmdBridge sees only files up to 1 MiB, which keeps large saves from being read whole
            // at this step.
            if (size <= 1048576L) {
                RomPokemonRecord.SourceGame pmd = PmdBridge.gameOf(Files.readAllBytes(path));
                if (pmd != null) {
                    return List.of(pmd);
                }
            }
        } catch (Throwable e) {}
        List<RomPokemonRecord.SourceGame> essentials = EssentialsRecordBridge.detectCandidates(path);
        if (!essentials.isEmpty()) {
            return essentials;
        }
        try {
            if (GaiaTables.isGaiaSave(path)) {
                return List.of(RomPokemonRecord.SourceGame.GAIA);
            }
        } catch (Throwable e) {}
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        RomPokemonRecord.SourceGame named = gameFromFileName(fileName);
        if (named != null) {
            try {
                // The game named by the file is trusted only if its reader finds data.
                boolean readable = switch (named.family) {
                    case ESSENTIALS -> EssentialsRecordBridge.detectCandidates(path).contains(named);
                    case GB_LEGACY -> !LegacyRecordBridge.readPartyAndBoxes(path, named).isEmpty();
                    case GBA_VANILLA -> named == RomPokemonRecord.SourceGame.GAIA
                            ? !RadicalRedSaveReader.readPartyAndBoxes(path, 1, named).isEmpty()
                            : !VanillaGen3SaveReader.readPartyAndBoxes(path, 1, named).isEmpty();
                    case GBA_RADICAL_RED -> !RadicalRedSaveReader.readPartyAndBoxes(path, 1, named).isEmpty();
                    case GBA_UNBOUND -> !UnboundSaveReader.readPartyAndBoxes(path).isEmpty();
                    case GEN4_5_NDS -> !VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, named).isEmpty();
                    // Sun, Moon and both Ultra games share the GEN6_3DS family but need the Gen 7
                    // reader.
                    case GEN6_3DS -> switch (named) {
                        case POKEMON_SUN, POKEMON_MOON, ULTRA_SUN, ULTRA_MOON ->
                                !VanillaGen7SaveReader.readPartyAndBoxes(path, named).isEmpty();
                        default -> !VanillaGen6SaveReader.readPartyAndBoxes(path, named).isEmpty();
                    };
                    case SWITCH_SWSH -> !VanillaGen8SaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_LGPE -> !LetsGoSaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_BDSP -> !BdspSaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_PLA -> !LegendsArceusSaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_SV -> !ScarletVioletSaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_ZA -> !LegendsZASaveReader.readPartyAndBoxes(path, named).isEmpty();
                    // GBA_EXPANSION never counts as readable here, so such a name always falls
                    // through to the content probes.
                    case GBA_EXPANSION -> false;
                    case PMD -> PmdBridge.gameOf(Files.readAllBytes(path)) == named;
                };
                if (readable) {
                    // For a 3DS save, the version stored in the file overrides the name, but only
                    // within the same pair, so a save named X that holds Y becomes Y and never
                    // switches to another pair.
                    if (named.family == RomPokemonRecord.Family.GEN6_3DS) {
                        RomPokemonRecord.SourceGame own = threeDsVersion(path);
                        if (own != null && own != named && sameThreeDsPair(own, named)) {
                            return List.of(own);
                        }
                    }
                    return List.of(named);
                }
            } catch (Throwable e) {}
        }
        // Once the loose-file format matches, the result is final: a failed or null read returns
        // an empty list instead of trying the full-save probes.
        if (SwitchLooseFileReader.formatFor(path) != null) {
            try {
                SwitchLooseFileReader.LooseFile loose = SwitchLooseFileReader.read(path);
                if (loose != null) {
                    return List.of(loose.record().sourceGame);
                }
            } catch (Throwable e) {}
            return List.of();
        }
        try {
            byte[] head = Files.readAllBytes(path);
            if (BdspSaveReader.looksLikeBdsp(head) && BdspSaveReader.hashValid(head)) {
                RomPokemonRecord.SourceGame bdsp = BdspSaveReader.detectGame(head);
                // A BDSP save whose game cannot be told apart still gets a candidate, defaulting
                // to Brilliant Diamond.
                return List.of(bdsp != null ? bdsp : RomPokemonRecord.SourceGame.BRILLIANT_DIAMOND);
            }
            // The checksum check comes first, so the byte at 4100 is only read from a 1 MiB file
            // that passes LetsGoSaveWriter's checks. 42 maps to Pikachu and 43 to Eevee; any other
            // value offers both.
            if (head.length == 1048576 && LetsGoSaveWriter.checksumsValid(head)) {
                int version = head[4100] & 0xff;
                if (version == 42) {
                    return List.of(RomPokemonRecord.SourceGame.LETS_GO_PIKACHU);
                }
                if (version == 43) {
                    return List.of(RomPokemonRecord.SourceGame.LETS_GO_EEVEE);
                }
                return List.of(RomPokemonRecord.SourceGame.LETS_GO_PIKACHU, RomPokemonRecord.SourceGame.LETS_GO_EEVEE);
            }
            List<RomPokemonRecord.SourceGame> scblock = SwitchSaveDetector.detect(head);
            if (!scblock.isEmpty()) {
                return scblock;
            }
        } catch (Throwable e) {}
        try {
            long exactSize = Files.size(path);
            // Runs before the Gen 3 to Gen 6 probes, so a save of either exact size that the Gen 7
            // reader accepts is never claimed by them.
            if (exactSize == 441856L
                    && !VanillaGen7SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.POKEMON_SUN).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.POKEMON_SUN,
                        RomPokemonRecord.SourceGame.POKEMON_MOON);
            }
            if (exactSize == 445440L
                    && !VanillaGen7SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.ULTRA_SUN).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.ULTRA_SUN,
                        RomPokemonRecord.SourceGame.ULTRA_MOON);
            }
        } catch (Throwable e) {}
        try {
            boolean fireredOffsetHasData = !VanillaGen3SaveReader.readPartyAndBoxes(path, 1,
                    RomPokemonRecord.SourceGame.FIRERED).isEmpty();
            boolean rubyOffsetHasData = !VanillaGen3SaveReader.readPartyAndBoxes(path, 1,
                    RomPokemonRecord.SourceGame.RUBY).isEmpty();
            // Data at either layout's offsets offers every Gen 3 game and hack, since these reads
            // cannot tell the versions or hacks apart.
            if (fireredOffsetHasData || rubyOffsetHasData) {
                return List.of(RomPokemonRecord.SourceGame.FIRERED, RomPokemonRecord.SourceGame.LEAFGREEN,
                        RomPokemonRecord.SourceGame.RUBY, RomPokemonRecord.SourceGame.SAPPHIRE,
                        RomPokemonRecord.SourceGame.EMERALD, RomPokemonRecord.SourceGame.SNAKEWOOD,
                        RomPokemonRecord.SourceGame.CLOVER, RomPokemonRecord.SourceGame.BLAZING_EMERALD,
                        RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD);
            }
        } catch (Throwable e) {}
        try {
            if (!RadicalRedSaveReader.readPartyAndBoxes(path, 1).isEmpty()) {
                // A Radical Red read that also fits the vanilla box layout could be Gaia, so both
                // are offered.
                return RadicalRedSaveReader.usesVanillaBoxLayout(path)
                        ? List.of(RomPokemonRecord.SourceGame.GAIA, RomPokemonRecord.SourceGame.RADICAL_RED)
                        : List.of(RomPokemonRecord.SourceGame.RADICAL_RED);
            }
        } catch (Throwable e) {}
        try {
            if (!UnboundSaveReader.readPartyAndBoxes(path).isEmpty()) {
                return List.of(RomPokemonRecord.SourceGame.UNBOUND);
            }
        } catch (Throwable e) {}
        try {
            byte[] saveBytes = Files.readAllBytes(path);
            boolean bw = Gen5StorageWriter.validate(saveBytes, RomPokemonRecord.SourceGame.BLACK);
            boolean b2w2 = Gen5StorageWriter.validate(saveBytes, RomPokemonRecord.SourceGame.BLACK2);
            // B2W2 is checked first, so a save that validates under both layouts is offered as a
            // B2W2-based game.
            if (b2w2) {
                return List.of(RomPokemonRecord.SourceGame.BLACK2, RomPokemonRecord.SourceGame.WHITE2,
                        RomPokemonRecord.SourceGame.VOLT_WHITE_2_REDUX, RomPokemonRecord.SourceGame.BLAZE_BLACK_2_REDUX);
            }
            if (bw) {
                return List.of(RomPokemonRecord.SourceGame.BLACK, RomPokemonRecord.SourceGame.WHITE);
            }
        } catch (Throwable e) {}
        try {
            // A hit with the Diamond layout offers every Gen 4 and Gen 5 title, because that read
            // does not separate them.
            if (!VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.DIAMOND).isEmpty()) {
                return List.of(new RomPokemonRecord.SourceGame[]{RomPokemonRecord.SourceGame.DIAMOND,
                        RomPokemonRecord.SourceGame.PEARL, RomPokemonRecord.SourceGame.PLATINUM,
                        RomPokemonRecord.SourceGame.RENEGADE_PLATINUM, RomPokemonRecord.SourceGame.HEARTGOLD,
                        RomPokemonRecord.SourceGame.SOULSILVER, RomPokemonRecord.SourceGame.BLACK,
                        RomPokemonRecord.SourceGame.WHITE, RomPokemonRecord.SourceGame.BLACK2,
                        RomPokemonRecord.SourceGame.WHITE2, RomPokemonRecord.SourceGame.VOLT_WHITE_2_REDUX,
                        RomPokemonRecord.SourceGame.BLAZE_BLACK_2_REDUX});
            }
        } catch (Throwable e) {}
        try {
            if (!VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.PLATINUM).isEmpty()) {
                return List.of(RomPokemonRecord.SourceGame.PLATINUM, RomPokemonRecord.SourceGame.RENEGADE_PLATINUM);
            }
            if (!VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.HEARTGOLD).isEmpty()) {
                return List.of(RomPokemonRecord.SourceGame.HEARTGOLD, RomPokemonRecord.SourceGame.SOULSILVER);
            }
        } catch (Throwable e) {}
        try {
            if (!VanillaGen6SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.POKEMON_X).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.POKEMON_X, RomPokemonRecord.SourceGame.POKEMON_Y);
            }
        } catch (Throwable e) {}
        try {
            if (!VanillaGen6SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.OMEGA_RUBY).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.OMEGA_RUBY,
                        RomPokemonRecord.SourceGame.ALPHA_SAPPHIRE);
            }
        } catch (Throwable e) {}
        try {
            long size = Files.size(path);
            if (size == 441856L
                    && !VanillaGen7SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.POKEMON_SUN).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.POKEMON_SUN,
                        RomPokemonRecord.SourceGame.POKEMON_MOON);
            }
            if (size == 445440L
                    && !VanillaGen7SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.ULTRA_SUN).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.ULTRA_SUN,
                        RomPokemonRecord.SourceGame.ULTRA_MOON);
            }
        } catch (Throwable e) {}
        return List.of();
    }

    /**
     * Narrows candidates using a GBA ROM image. Returns null unless one game can be named, and any
     * result is always one of the candidates.
     */
    private static RomPokemonRecord.SourceGame gameFromRom(Path rom, List<RomPokemonRecord.SourceGame> candidates) {
        try {
            if (!Gen3SpeciesNameTable.isRomImage(rom)) {
                return null;
            }
            // ROMs recognised by ExpansionBridge are never mapped to a game here.
            if (ExpansionBridge.rom(rom) != null) {
                return null;
            }
            // A hack found in the ROM content wins over the file name and header. If that hack is
            // not a candidate the result is null; it does not fall back to the header.
            RomPokemonRecord.SourceGame byContent = HackOrigin.namedHackOf(rom);
            if (byContent != null) {
                return candidates.contains(byContent) ? byContent : null;
            }
            RomPokemonRecord.SourceGame named = gameFromFileName(rom.getFileName().toString().toLowerCase(Locale.ROOT));
            boolean retailBase = named == RomPokemonRecord.SourceGame.FIRERED
                    || named == RomPokemonRecord.SourceGame.LEAFGREEN || named == RomPokemonRecord.SourceGame.RUBY
                    || named == RomPokemonRecord.SourceGame.SAPPHIRE || named == RomPokemonRecord.SourceGame.EMERALD;
            // A retail name in the file name is not taken on trust, because hacks are often named
            // after their base game; those cases are decided by the header below.
            if (named != null && !retailBase && candidates.contains(named)) {
                return named;
            }
            // GBA cartridge header: title at 0xA0, game code at 0xAC.
            byte[] head;
            try (InputStream in = Files.newInputStream(rom)) {
                // 176 bytes is 0xB0, enough to cover the 12-byte title at 160 and the game code at
                // 172.
                head = in.readNBytes(176);
            }
            // A file shorter than the header yields null.
            if (head.length < 176) {
                return null;
            }
            String title = new String(head, 160, 12, StandardCharsets.US_ASCII).trim();
            // Only the first three characters of the game code are compared.
            String code = new String(head, 172, 3, StandardCharsets.US_ASCII);
            if (title.startsWith("SNAKEWOOD") && candidates.contains(RomPokemonRecord.SourceGame.SNAKEWOOD)) {
                return RomPokemonRecord.SourceGame.SNAKEWOOD;
            }
            // More species than a retail game means a hack on a retail header.
            if (Gen3SpeciesNameTable.namesFor(rom).size() > 440) {
                return null;
            }
            RomPokemonRecord.SourceGame base = switch (code) {
                case "BPR" -> RomPokemonRecord.SourceGame.FIRERED;
                case "BPG" -> RomPokemonRecord.SourceGame.LEAFGREEN;
                case "AXV" -> RomPokemonRecord.SourceGame.RUBY;
                case "AXP" -> RomPokemonRecord.SourceGame.SAPPHIRE;
                case "BPE" -> RomPokemonRecord.SourceGame.EMERALD;
                default -> null;
            };
            return base != null && candidates.contains(base) ? base : null;
        } catch (Throwable unreadable) {
            return null;
        }
    }
}
