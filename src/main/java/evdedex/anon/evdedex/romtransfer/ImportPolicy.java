package evdedex.anon.evdedex.romtransfer;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Reads its settings from config/evdedex/rom_transfer_imports.properties under the server
 * directory. The file is re-read on every call, so edits take effect without a restart.
 */
public final class ImportPolicy {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_NAME = "rom_transfer_imports.properties";

    private ImportPolicy() {}

    public enum Verdict {
        /** The Pokemon belongs to this world. Always allowed. */
        NATIVE,
        /** From another world / the Cobblemon Chest, and the policy allows it. */
        IMPORT_ALLOWED,
        /** From another world / the Cobblemon Chest, and the policy refuses it. */
        IMPORT_REFUSED
    }

    /**
     * Decide whether a carried-over Pokemon may be handed over.
     *
     * <p>When this world has no identity to compare against, the Pokemon counts as native.
     */
    public static Verdict check(CompoundTag mon, MinecraftServer server) {
        // The order matters. An unknown world identity is native first. A matching stamp is native
        // next. Only then does the unstamped and policy logic run.
        String here = WorldIdentity.ofRunning(server);
        if (here == null) {
            return Verdict.NATIVE;   // cannot compare -> do not refuse
        }
        String home = WorldIdentity.homeOf(mon);
        if (home != null && home.equals(here)) {
            return Verdict.NATIVE;
        }
        // An unstamped Pokemon is native on a singleplayer save, but an import on a
        // server; otherwise a Pokemon from elsewhere could get in simply by not
        // carrying its stamp across.
        if (home == null && !unstampedIsImport(server)) {
            return Verdict.NATIVE;
        }
        return allowsImports(server) ? Verdict.IMPORT_ALLOWED : Verdict.IMPORT_REFUSED;
    }

    /**
     * An unstamped Pokemon is an import on any dedicated server.
     *
     * <p>A {@code null} server is treated as {@code false} (singleplayer).
     */
    static boolean unstampedIsImport(MinecraftServer server) {
        return server != null && server.isDedicatedServer();
    }

    /**
     * The chat line given to the player, explaining the refusal in plain language.
     */
    public static String refusalMessage(CompoundTag mon) {
        String home = WorldIdentity.homeOf(mon);
        if (home == null) {
            return "That Pokemon carries no record of ever leaving this world, and this server only "
                    + "accepts Pokemon that left from here. (A server owner can change this in "
                    + "config/evdedex/" + FILE_NAME + ".)";
        }
        // Show the identifier without its namespace prefix.
        String where = "\"" + (home.contains(":") ? home.substring(home.indexOf(':') + 1) : home) + "\"";
        return "That Pokemon is from " + where + ", and this world does not accept Pokemon brought in "
                + "from elsewhere. Pokemon that came from HERE can always be moved back in. (A server "
                + "owner can change this in config/evdedex/" + FILE_NAME + ".)";
    }

    // ---------------------------------------------------------------------
    // The policy itself
    // ---------------------------------------------------------------------

    /**
     * Whether this world accepts Pokemon from other worlds at all.
     *
     * <p>The file's explicit answer wins. When it gives none (absent, blank or unreadable),
     * singleplayer defaults to allow and a dedicated server defaults to refuse.
     */
    public static boolean allowsImports(MinecraftServer server) {
        if (server == null) {
            // With no server there is no config file to consult, so imports are allowed.
            return true;   // unknown context -> this is not the thing to be strict about
        }
        Boolean configured = readConfigured(server);
        if (configured != null) {
            return configured;
        }
        // The fallback here must match the allow-imports value that writeDefault writes. On the
        // call that creates the file, readSetting returns null and this default is used, so the
        // two must agree.
        return !server.isDedicatedServer();
    }

    /**
     * The explicit answer from the file, or {@code null} when the file gives none of its own.
     * An unreadable file yields {@code null} too, so this falls back to the default.
     */
    private static Boolean readConfigured(MinecraftServer server) {
        return readSetting(server, "allow-imports");
    }

    /**
     * Whether a Pokemon already transferred into this world may be refused as a duplicate.
     * Defaults to {@code true} when the file gives no answer.
     */
    public static boolean blocksDuplicates(MinecraftServer server) {
        if (server == null) {
            return true;
        }
        Boolean configured = readSetting(server, "block-duplicate-transfers");
        // Only an explicit false turns duplicate blocking off. A missing, blank or unreadable file
        // leaves it on, which matches the written default of true.
        return configured == null || configured;
    }

    /** One boolean setting, or {@code null} when the file neither has nor can supply an answer. */
    private static Boolean readSetting(MinecraftServer server, String key) {
        Path file = configFile(server);
        if (file == null) {
            return null;
        }
        try {
            // Reading either key creates the file when it is absent, so a blocksDuplicates call
            // alone also writes allow-imports. A failed write is only logged, and the code default
            // still applies.
            if (!Files.isRegularFile(file)) {
                writeDefault(file, !server.isDedicatedServer());
                return null;
            }
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                int equals = trimmed.indexOf('=');
                // A line with no '=', or one starting with '=', has no key and is skipped. The
                // first line whose key matches decides, and later duplicates are ignored.
                if (equals <= 0 || !trimmed.substring(0, equals).trim().equals(key)) {
                    continue;
                }
                String value = trimmed.substring(equals + 1).trim();
                // Any value other than true or yes, case-insensitive, counts as an explicit false,
                // including a misspelling. It does not fall back to the default.
                return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
            }
            return null;   // present but empty / commented out: defer to the default, do not overwrite
        } catch (IOException e) {
            LOGGER.warn("[transfershit] could not read {}", file, e);
            return null;
        }
    }

    private static Path configFile(MinecraftServer server) {
        try {
            return server.getServerDirectory().resolve("config").resolve("evdedex").resolve(FILE_NAME);
        } catch (Throwable unavailable) {
            return null;
        }
    }

    private static void writeDefault(Path file, boolean singleplayerDefault) {
        try {
            Files.createDirectories(file.getParent());
            // The text block is formatted with %s, so a literal percent sign added to this text
            // would break formatted().
            Files.writeString(file, """
                    # Whether Pokemon brought in from another world or from the Cobblemon Chest may
                    # enter this one.
                    #
                    # A Pokemon that came FROM this world can always be moved back in, whatever this
                    # is set to - moving your own Pokemon around is never blocked. This only governs
                    # Pokemon that this world never handed out.
                    #
                    # Default: true in singleplayer, false on a dedicated server.
                    allow-imports=%s

                    # Refuse a Pokemon from a game save when this exact Pokemon (same personality
                    # value, trainer, met data and species) was already transferred into this world
                    # and never sent back - the Pokemon HOME tracker idea. Stops a restored save
                    # backup from minting a second copy. Set false to allow identical copies
                    # (cloned / PKHeX-made Pokemon) through.
                    block-duplicate-transfers=true
                    """.formatted(singleplayerDefault), StandardCharsets.UTF_8);
            LOGGER.info("[transfershit] wrote default import policy to {}", file);
        } catch (IOException e) {
            LOGGER.warn("[transfershit] could not write {}", file, e);
        }
    }

}
