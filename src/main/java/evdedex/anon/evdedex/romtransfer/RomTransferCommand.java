/*
 * Builds the operator-only /openrommachine command tree and turns each subcommand into one call on
 * a save reader, the transfer, return or legacy service, the menu provider or a self-test runner.
 * Every executor takes the same path: it pulls its arguments from the CommandContext and resolves
 * the game word through parseGame or parseLegacyGame, which report an unknown word themselves and
 * yield null. It then cleans paths with parsePath, calls one service and turns that service's
 * result enum or exception into chat feedback. Executors return 0 on failure and otherwise 1 or
 * the number of lines listed, and that becomes the command's result. No state is shared between
 * calls except the logger.
 */
package evdedex.anon.evdedex.romtransfer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

import remoteoutput.network.RemoteRomBridge;

/**
 * Registers {@code /openrommachine} and its subcommands: reading a save's Box 1, taking a Pokemon
 * from it into the PC, returning one from the PC into a copy of a save, the Generation I/II
 * one-way commands, the transfer menu and the developer self-tests.
 */
public final class RomTransferCommand {
    /**
     * Receives the stack traces of failures caught by most executors, tagged with the subcommand,
     * so the detail reaches the server log while the player sees only a short message.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Accepts a bare path or a quoted one (pasted-path convenience), nothing else transformed. */
    private static Path parsePath(String raw) {
        String s = raw;
        // Only a matching pair of outer quotes is removed: "\"saves/red.sav\"" becomes
        // saves/red.sav, while a lone quote character (length 1) or a quote at one end only passes
        // to Path.of unchanged. Brigadier already unquotes string() arguments, so this mainly
        // affects greedyString() arguments, which keep their quotes as typed.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        // Path.of throws InvalidPathException on text the file system rejects, which is why
        // several executors call parsePath inside their catch blocks, where that becomes a failure
        // message.
        return Path.of(s);
    }

    private RomTransferCommand() {
    }

    /** Hooks {@link RegisterCommandsEvent} on the shared {@link NeoForge#EVENT_BUS}; {@code modBus} is
     *  unused. */
    public static void register(IEventBus modBus) {
        // RegisterCommandsEvent is posted on the game bus rather than the mod bus, so the instance
        // is registered on NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.register(new RomTransferCommand());
    }

    /**
     * Runs whenever the server builds its command dispatcher, and the whole tree below is
     * registered again on each such event.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Permission level 4 limits every subcommand to the highest operator level. Argument order
        // matters: string() reads one word or one quoted string, and greedyString() consumes the
        // rest of the line, so a greedy argument can only come last, and a path containing spaces
        // must be quoted wherever another argument follows it. The integer ranges differ on
        // purpose: take accepts Box 1 slots 1 to 30 and legacytake party slots 1 to 6, while
        // return takes a PC box of 0 to 31 and a slot of 0 to 29.
        dispatcher.register(
                Commands.literal("openrommachine")
                        .requires(source -> source.hasPermission(4))
                        // /openrommachine read <game> <savePath> <romPath> - lists Box 1 and whether
                        // each Pokemon in it can be transferred with that ROM.
                        .then(Commands.literal("read")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .then(Commands.argument("path", StringArgumentType.string())
                                                .then(Commands.argument("romPath", StringArgumentType.greedyString())
                                                        .executes(RomTransferCommand::executeRead)))))
                        .then(Commands.literal("take")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 30))
                                                .then(Commands.argument("path", StringArgumentType.string())
                                                        .then(Commands.argument("romPath", StringArgumentType.greedyString())
                                                                .executes(RomTransferCommand::executeTake))))))
                        .then(Commands.literal("return")
                                .then(Commands.argument("box", IntegerArgumentType.integer(0, 31))
                                        .then(Commands.argument("slot", IntegerArgumentType.integer(0, 29))
                                                .then(Commands.argument("targetGame", StringArgumentType.word())
                                                        .then(Commands.argument("path", StringArgumentType.string())
                                                                .then(Commands.argument("romPath", StringArgumentType.string())
                                                                        .then(Commands.argument("outputPath", StringArgumentType.greedyString())
                                                                                .executes(RomTransferCommand::executeReturn))))))))
                        .then(Commands.literal("selftest")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .then(Commands.argument("path", StringArgumentType.string())
                                                .executes(src -> executeSelfTest(src, false))
                                                .then(Commands.argument("romPath", StringArgumentType.greedyString())
                                                        .executes(src -> executeSelfTest(src, true))))))
                        .then(Commands.literal("remotetest")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .then(Commands.argument("path", StringArgumentType.string())
                                                .executes(src -> executeRemoteTest(src, false))
                                                .then(Commands.argument("romPath", StringArgumentType.greedyString())
                                                        .executes(src -> executeRemoteTest(src, true))))))
                        .then(Commands.literal("selftestup")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .then(Commands.argument("path", StringArgumentType.string())
                                                .then(Commands.argument("targetGame", StringArgumentType.word())
                                                        .then(Commands.argument("targetPath",
                                                                StringArgumentType.greedyString())
                                                                .executes(RomTransferCommand::executeSelfTestUp))))))
                        .then(Commands.literal("menu")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .then(Commands.argument("savePath", StringArgumentType.string())
                                                .then(Commands.argument("romPath", StringArgumentType.greedyString())
                                                        .executes(RomTransferCommand::executeMenu)))))
                        // /openrommachine legacyread <RED|BLUE|YELLOW|GOLD|SILVER|CRYSTAL> <savePath>
                        // Generation I/II (GB cartridge) saves - read-only, never writes back to the .sav.
                        .then(Commands.literal("legacyread")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .then(Commands.argument("path", StringArgumentType.greedyString())
                                                .executes(RomTransferCommand::executeLegacyRead))))
                        // /openrommachine legacytake <game> <slot> <savePath> - transfers INTO the PC,
                        // source save left untouched (one-way).
                        .then(Commands.literal("legacytake")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                                                .then(Commands.argument("path", StringArgumentType.greedyString())
                                                        .executes(RomTransferCommand::executeLegacyTake)))))
        );
    }

    /** The six legacy games, split into the Generation I and Generation II save formats. */
    private enum LegacyGeneration {
        /**
         * Local to this class; executeLegacyTake maps it onto LegacyTransferService.Generation
         * before calling the service, and executeLegacyRead uses it to pick the reader.
         */
        GEN1, GEN2
    }

    /**
     * Upper-cases with Locale.ROOT so the match does not depend on the server's default locale,
     * where a Turkish locale would otherwise change how "i" capitalises. For example "crystal"
     * becomes CRYSTAL and maps to GEN2. PRISM is also taken as a Generation II save. On an unknown
     * word the method sends the failure itself and yields null, so a caller only has to return 0.
     */
    private static LegacyGeneration parseLegacyGame(CommandSourceStack source, String gameArg) {
        return switch (gameArg.toUpperCase(java.util.Locale.ROOT)) {
            case "RED", "BLUE", "YELLOW" -> LegacyGeneration.GEN1;
            case "GOLD", "SILVER", "CRYSTAL", "PRISM" -> LegacyGeneration.GEN2;
            default -> {
                source.sendFailure(net.minecraft.network.chat.Component.literal(
                        "Unknown legacy game \"" + gameArg + "\" - expected one of RED, BLUE, YELLOW, GOLD, SILVER, CRYSTAL"));
                yield null;
            }
        };
    }

    private static int executeLegacyRead(CommandContext<CommandSourceStack> source) throws CommandSyntaxException {
        CommandSourceStack commandSource = source.getSource();
        // Game validation comes first, so an unknown game is reported without touching the path
        // argument.
        LegacyGeneration gen = parseLegacyGame(commandSource, StringArgumentType.getString(source, "game"));
        if (gen == null) return 0;
        Path path = parsePath(StringArgumentType.getString(source, "path"));
        try {
            // The result is the number of lines listed, so an empty party gives 0 just as a
            // failure does.
            int shown = 0;
            if (gen == LegacyGeneration.GEN1) {
                for (Gen1SaveReader.Gen1Record r : Gen1SaveReader.readParty(path)) {
                    String reason = r.showdownId == null ? " - CANNOT TRANSFER: unrecognized internal species index" : "";
                    // sendSuccess takes a Supplier; r and reason are fresh on each iteration, so
                    // each supplier builds its own line, and false keeps these listing lines from
                    // being broadcast to other operators.
                    commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                            "  [" + r.slotNumber + "] species#" + r.rawSpeciesIndex + " \""
                                    + r.nickname + "\" Lv" + r.level + reason), false);
                    shown++;
                }
            } else {
                // Generation II lines are printed without a transferability check and label the
                // index dex# rather than species#.
                for (Gen2SaveReader.Gen2Record r : Gen2SaveReader.readParty(path)) {
                    commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                            "  [" + r.slotNumber + "] dex#" + r.rawSpeciesIndex + " \""
                                    + r.nickname + "\" Lv" + r.level), false);
                    shown++;
                }
            }
            // The readers return nothing both for an empty party and for a file whose data is not
            // where they expect it, so the message names both possibilities.
            if (shown == 0) {
                commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        "  (party is empty, or this isn't a real save at the expected offsets)"), false);
            }
            return shown;
        } catch (Throwable e) {
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Could not read that save: " + e.getMessage()));
            LOGGER.warn("[transfershit] legacyread failed for " + path, e);
            return 0;
        }
    }

    private static int executeLegacyTake(CommandContext<CommandSourceStack> source) throws CommandSyntaxException {
        CommandSourceStack commandSource = source.getSource();
        // getPlayerOrException throws CommandSyntaxException when the source is not a player, for
        // example the console, and Brigadier reports it; this happens before the game word is
        // looked at.
        net.minecraft.server.level.ServerPlayer player = commandSource.getPlayerOrException();
        LegacyGeneration gen = parseLegacyGame(commandSource, StringArgumentType.getString(source, "game"));
        if (gen == null) return 0;
        int slot = IntegerArgumentType.getInteger(source, "slot");
        Path path = parsePath(StringArgumentType.getString(source, "path"));

        // The command's own two-value enum is translated one-to-one into the service's enum, so
        // GEN1 goes to GEN1 and everything else to GEN2.
        evdedex.anon.evdedex.romtransfer.LegacyTransferService.Generation serviceGen =
                gen == LegacyGeneration.GEN1
                        ? evdedex.anon.evdedex.romtransfer.LegacyTransferService.Generation.GEN1
                        : evdedex.anon.evdedex.romtransfer.LegacyTransferService.Generation.GEN2;
        // The slot is passed one-based as typed, within the 1 to 6 range the tree enforces.
        evdedex.anon.evdedex.romtransfer.LegacyTransferService.TakeResult result =
                evdedex.anon.evdedex.romtransfer.LegacyTransferService.take(serviceGen, path, slot, player);
        // Each case yields the command result; default catches every result not named here, which
        // this command reports as an unreadable save.
        return switch (result) {
            case SUCCESS -> {
                // true broadcasts the success to other operators, unlike the listing output of the
                // read commands.
                commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        "Transferred into your PC. This save was only READ, not modified - Generation I/II transfers are one-way and this Pokemon can never be sent back to this save."), true);
                yield 1;
            }
            case SLOT_EMPTY -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal("Party slot " + slot + " is empty."));
                yield 0;
            }
            case UNRECOGNIZED_SPECIES -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                        "That Pokemon can't be transferred (unrecognized species)."));
                yield 0;
            }
            case PC_FULL -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                        "Your PC is completely full - nothing was transferred."));
                yield 0;
            }
            default -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                        "Could not read that save."));
                // Only the path is logged: the service reports failure through its result value,
                // so no exception is available here.
                LOGGER.warn("[transfershit] legacytake failed for " + path);
                yield 0;
            }
        };
    }

    /** Opens the transfer menu for a save and its ROM. */
    private static int executeMenu(CommandContext<CommandSourceStack> source) throws CommandSyntaxException {
        CommandSourceStack commandSource = source.getSource();
        net.minecraft.server.level.ServerPlayer player = commandSource.getPlayerOrException();
        // Upper-cased before valueOf so lower-case input matches the enum constant names; the
        // failure message echoes the upper-cased word.
        String gameArg = StringArgumentType.getString(source, "game").toUpperCase(java.util.Locale.ROOT);
        RomPokemonRecord.SourceGame game;
        try {
            game = RomPokemonRecord.SourceGame.valueOf(gameArg);
        } catch (IllegalArgumentException e) {
            // Arrays.toString lists every SourceGame constant, so the hint stays in step with the
            // enum.
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown game \"" + gameArg + "\" - expected one of " + java.util.Arrays.toString(RomPokemonRecord.SourceGame.values())));
            return 0;
        }
        String rawSavePath = StringArgumentType.getString(source, "savePath");
        String rawRomPath = StringArgumentType.getString(source, "romPath");
        // parsePath() and the MenuProvider's construction live under the catch so that any failure
        // is reported to the player as well as logged.
        try {
            Path savePath = parsePath(rawSavePath);
            Path romPath = parsePath(rawRomPath);
            // openMenu sends the provider to the client side; any exception from constructing it
            // or from the server side of opening lands in the catch below.
            player.openMenu(new RomTransferMenuProvider(savePath, romPath, game));
        } catch (Throwable e) {
            LOGGER.error("[transfershit] menu failed to open for save=" + rawSavePath + " rom=" + rawRomPath, e);
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Could not open the transfer menu: " + e.getClass().getSimpleName() + ": "
                            + e.getMessage()));
            return 0;
        }
        // Reaching here only means the menu was asked to open, not that the save was read
        // successfully.
        return 1;
    }

    /**
     * Routes the save to the right reader by {@link RomPokemonRecord.SourceGame#family} and keeps
     * only the Box 1 records.
     */
    private static List<RomPokemonRecord> readBox1ByFamily(Path path, RomPokemonRecord.SourceGame game)
            throws IOException {
        // A switch expression over an enum without a default must name every constant, so adding a
        // family to SourceGame fails to compile here until it is routed to a reader.
        List<RomPokemonRecord> all = switch (game.family) {
            case ESSENTIALS -> evdedex.anon.evdedex.romtransfer.essentials.EssentialsRecordBridge
                    .readPartyAndBoxes(path, game);
            // Generation I/II saves also pass through this path via LegacyRecordBridge, so read
            // and take can list them as ordinary records.
            case GB_LEGACY -> LegacyRecordBridge.readPartyAndBoxes(path, game);
            case GBA_RADICAL_RED -> RadicalRedSaveReader.readPartyAndBoxes(path, 1, game);
            case GBA_UNBOUND -> UnboundSaveReader.readPartyAndBoxes(path);
            // Within the GBA_VANILLA family, games that GameCubeBridge claims are read by it and
            // Gaia (CFRU layout) by the Radical Red reader. All others go to the Gen 3 reader.
            case GBA_VANILLA -> GameCubeBridge.handles(game)
                    ? GameCubeBridge.readBoxes(path, game)
                    : game == RomPokemonRecord.SourceGame.GAIA
                            ? RadicalRedSaveReader.readPartyAndBoxes(path, 1, game)
                            : VanillaGen3SaveReader.readPartyAndBoxes(path, 1, game);
            case GEN4_5_NDS -> VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, game);
            case GEN6_3DS -> VanillaGen6SaveReader.readPartyAndBoxes(path, game);
            case SWITCH_SWSH -> VanillaGen8SaveReader.readPartyAndBoxes(path, game);
            case SWITCH_LGPE -> LetsGoSaveReader.readPartyAndBoxes(path, game);
            case SWITCH_BDSP -> BdspSaveReader.readPartyAndBoxes(path, game);
            case SWITCH_PLA -> LegendsArceusSaveReader.readPartyAndBoxes(path, game);
            case SWITCH_SV -> ScarletVioletSaveReader.readPartyAndBoxes(path, game);
            case SWITCH_ZA -> LegendsZASaveReader.readPartyAndBoxes(path, game);
            // Expansion saves are read together with a ROM that ExpansionBridge.siblingRom derives
            // from the save's own path, not with the ROM path typed in the command.
            case GBA_EXPANSION -> ExpansionBridge.readPartyAndBoxes(
                    path, ExpansionBridge.siblingRom(path), game);
            case PMD -> PmdBridge.readBoxes(path, game);
        };
        // The readers return the party and the boxes together; only records whose boxNumber is 1
        // are kept, in the readers' order, so an empty result means nothing was found in Box 1.
        List<RomPokemonRecord> box1 = new ArrayList<>();
        for (RomPokemonRecord r : all) {
            if (r.boxNumber == 1) {
                box1.add(r);
            }
        }
        return box1;
    }

    /**
     * Used by every non-legacy executor except executeMenu: upper-cases with Locale.ROOT, then
     * calls valueOf; on an unknown word it sends the list of valid constants and returns null,
     * which each caller turns into a 0 result.
     */
    private static RomPokemonRecord.SourceGame parseGame(CommandSourceStack source, String gameArg) {
        try {
            return RomPokemonRecord.SourceGame.valueOf(gameArg.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown game \"" + gameArg + "\" - expected one of " + java.util.Arrays.toString(RomPokemonRecord.SourceGame.values())));
            return null;
        }
    }

    /** The self-test commands can hold the server thread long enough for the watchdog to stop the
     *  server, so a dedicated server refuses them unless it was started with
     *  {@code -Dromtransfer.devtests=true}. Singleplayer always allows them. */
    private static boolean devTestsRefused(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.MinecraftServer server = ctx.getSource().getServer();
        // Boolean.getBoolean reads a JVM system property, so the setting is fixed when the server
        // starts; on a singleplayer server isDedicatedServer is false and the property is never
        // consulted. Example: a dedicated server started without the property gets true here, the
        // caller returns 0 and nothing runs.
        if (server.isDedicatedServer() && !Boolean.getBoolean("romtransfer.devtests")) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "ROM machine self-tests are developer diagnostics: one can hold the server "
                            + "thread long enough for the watchdog to stop the server. They run in "
                            + "singleplayer, or on a test server started with -Dromtransfer.devtests=true."));
            return true;
        }
        return false;
    }

    /** Diagnostic: runs {@link RomSelfTest} on a save (optionally with its ROM), prints the head of
     *  the report and says where the full report went. */
    private static int executeSelfTest(CommandContext<CommandSourceStack> source, boolean withRom) {
        // The refusal check comes before any argument is parsed, so a refused run does no work at
        // all.
        if (devTestsRefused(source)) return 0;
        CommandSourceStack commandSource = source.getSource();
        RomPokemonRecord.SourceGame game = parseGame(commandSource, StringArgumentType.getString(source, "game"));
        if (game == null) return 0;
        try {
            Path save = parsePath(StringArgumentType.getString(source, "path"));
            // The shorter form of the command has no romPath, so rom stays null and
            // RomSelfTest.run receives null.
            Path rom = withRom ? parsePath(StringArgumentType.getString(source, "romPath")) : null;
            Path report = RomSelfTest.run(commandSource.getServer(), game, save, rom);
            // The whole report file is read back so that its first lines can be shown; min(6,
            // size) prints every line of a report shorter than six lines.
            List<String> head = java.nio.file.Files.readAllLines(report);
            for (int i = 0; i < Math.min(6, head.size()); i++) {
                String line = head.get(i);
                commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(line), false);
            }
            // The path printed here is what RomSelfTest.run returned, so the operator can open the
            // full report on the server.
            commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "Full report: " + report), false);
            return 1;
        } catch (Throwable e) {
            // Concatenating the Throwable itself shows its class name as well as its message.
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal("Self-test failed: " + e));
            LOGGER.warn("[transfershit] self-test failed", e);
            return 0;
        }
    }

    /** Routes /openrommachine remotetest's third word. CHEST and MCSAVE run the route self-tests;
     *  every other word is read as a game id for the remote bridge's self-test. */
    private static int executeRemoteTest(CommandContext<CommandSourceStack> source, boolean withRom) {
        if (devTestsRefused(source)) return 0;
        String route = StringArgumentType.getString(source, "game").toUpperCase(java.util.Locale.ROOT);
        // These two words are tested before parseGame, so they never produce an unknown-game
        // failure; withRom is passed on as whether a pick was given.
        if (route.equals("CHEST") || route.equals("MCSAVE")) {
            return executeRouteTest(source, route, withRom);
        }
        CommandSourceStack commandSource = source.getSource();
        // The original word is handed to parseGame, which upper-cases it again.
        RomPokemonRecord.SourceGame game = parseGame(commandSource, StringArgumentType.getString(source, "game"));
        if (game == null) return 0;
        try {
            Path save = parsePath(StringArgumentType.getString(source, "path"));
            Path rom = withRom ? parsePath(StringArgumentType.getString(source, "romPath")) : null;
            // Each line the remote bridge returns is sent as a separate chat message, in order.
            for (String line : RemoteRomBridge.selfTest(commandSource.getServer(), game, save, rom)) {
                commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(line), false);
            }
            return 1;
        } catch (Throwable e) {
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal("Remote self-test failed: " + e));
            LOGGER.warn("[transfershit] remote self-test failed", e);
            return 0;
        }
    }

    /** Runs {@link RouteSelfTest}'s chest or Minecraft-save route against a fixture as a fake
     *  player and prints its lines. */
    private static int executeRouteTest(CommandContext<CommandSourceStack> source, String route, boolean withPick) {
        CommandSourceStack commandSource = source.getSource();
        try {
            Path fixture = parsePath(StringArgumentType.getString(source, "path"));
            // The optional pick is trimmed and stripped of any quotes.
            String pick = withPick
                    ? StringArgumentType.getString(source, "romPath").trim().replace("\"", "") : null;
            net.minecraft.server.MinecraftServer server = commandSource.getServer();
            // nameUUIDFromBytes gives a name-based UUID that is identical on every run, so each
            // route test acts under the same profile.
            com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
                    java.util.UUID.nameUUIDFromBytes("rom-route-selftest".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                    "[RomRouteTest]");
            // A fake server player in the overworld lets the route run as a player even when the
            // command comes from the console.
            net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory
                    .get(server.overworld(), profile);
            // route is CHEST or MCSAVE here, so anything other than CHEST is the Minecraft-save
            // route.
            List<String> lines = route.equals("CHEST")
                    ? RouteSelfTest.chest(server, player, fixture, pick)
                    : RouteSelfTest.minecraftSave(server, player, fixture, pick);
            for (String line : lines) {
                commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(line), false);
            }
            return 1;
        } catch (Throwable e) {
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal("Route self-test failed: " + e));
            LOGGER.warn("[transfershit] route self-test failed", e);
            return 0;
        }
    }

    private static int executeSelfTestUp(CommandContext<CommandSourceStack> source) {
        if (devTestsRefused(source)) return 0;
        CommandSourceStack commandSource = source.getSource();
        RomPokemonRecord.SourceGame game = parseGame(commandSource, StringArgumentType.getString(source, "game"));
        // Both game words are parsed before either is checked, so two bad words produce two
        // failure messages.
        RomPokemonRecord.SourceGame target = parseGame(commandSource, StringArgumentType.getString(source, "targetGame"));
        if (game == null || target == null) return 0;
        try {
            // The source save and the target save go in together; the report file it returns is
            // read back below.
            Path report = RomSelfTest.runUpward(commandSource.getServer(), game,
                    parsePath(StringArgumentType.getString(source, "path")), target,
                    parsePath(StringArgumentType.getString(source, "targetPath")));
            List<String> head = java.nio.file.Files.readAllLines(report);
            // Only the first two report lines are shown, fewer than executeSelfTest shows,
            // followed by the report's location.
            for (int i = 0; i < Math.min(2, head.size()); i++) {
                final String line = head.get(i);
                commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(line), false);
            }
            commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "Full report: " + report), false);
            return 1;
        } catch (Throwable e) {
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal("Upward self-test failed: " + e));
            LOGGER.warn("[transfershit] upward self-test failed", e);
            return 0;
        }
    }

    /** Lists Box 1 of a save and, for each Pokemon, whether it can be transferred with the given
     *  ROM and why not if it can't. */
    private static int executeRead(CommandContext<CommandSourceStack> source) throws CommandSyntaxException {
        CommandSourceStack commandSource = source.getSource();
        RomPokemonRecord.SourceGame game = parseGame(commandSource, StringArgumentType.getString(source, "game"));
        if (game == null) return 0;
        String rawPath = StringArgumentType.getString(source, "path");
        String rawRomPath = StringArgumentType.getString(source, "romPath");
        Path path;
        List<RomPokemonRecord> records;
        Path romPath;
        try {
            path = parsePath(rawPath);
            // "-" names no ROM: the save itself is handed on, as the screen does.
            romPath = rawRomPath.equals("-") ? path : parsePath(rawRomPath);
            // Both paths are parsed and the save is read inside one try, so a malformed path and
            // an unreadable save end in the same failure message and logged stack trace.
            records = readBox1ByFamily(path, game);
        } catch (Throwable e) {
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Could not read that save: " + e.getMessage()));
            LOGGER.warn("[transfershit] read failed for " + rawPath, e);
            return 0;
        }
        final Path finalRomPath = romPath;
        // path is assigned once, so the lambda can capture it; only the file name is shown, not
        // the directories.
        commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "Box 1 of " + path.getFileName() + ":"), false);
        int shown = 0;
        for (RomPokemonRecord r : records) {
            if (r.boxNumber != 1) continue;
            // A record without a stored level (boxed) is labelled as such instead of printing a
            // meaningless level.
            boolean canTransfer = RomSpeciesResolver.resolve(r, finalRomPath) != null;
            // whyNotTransferable is called only when resolve returned null, so the reason is
            // worked out only for the lines that need it; both calls get the ROM path, which is
            // the save itself when "-" was given.
            String reason = canTransfer ? "" :
                    " - CANNOT TRANSFER: " + RomSpeciesResolver.whyNotTransferable(r, finalRomPath);
            String levelStr = r.level > 0 ? "Lv" + r.level : "(boxed, level from EXP)";
            // For example a record in slot 3 with species index 25, nickname Bolt and level 12
            // prints [3] species#25 "Bolt" Lv12, with a reason appended if it cannot transfer.
            String line = "  [" + r.slotNumber + "] species#" + r.rawSpeciesIndex + " \"" + r.nickname + "\" "
                    + levelStr + reason;
            commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(line), false);
            shown++;
        }
        if (shown == 0) {
            commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal("  (Box 1 is empty)"), false);
        }
        // The count of listed records is the command result, so an empty Box 1 returns 0.
        return shown;
    }

    private static int executeTake(CommandContext<CommandSourceStack> source) throws CommandSyntaxException {
        CommandSourceStack commandSource = source.getSource();
        // A player is required before anything else is checked, because the transferred Pokemon
        // goes into that player's PC.
        net.minecraft.server.level.ServerPlayer player = commandSource.getPlayerOrException();
        RomPokemonRecord.SourceGame game = parseGame(commandSource, StringArgumentType.getString(source, "game"));
        if (game == null) return 0;
        int slot = IntegerArgumentType.getInteger(source, "slot");
        String rawPath = StringArgumentType.getString(source, "path");
        String rawRomPath = StringArgumentType.getString(source, "romPath");
        Path path;
        List<RomPokemonRecord> records;
        Path romPath;
        try {
            path = parsePath(rawPath);
            // "-" names no ROM: the save itself is handed on, as the screen does.
            romPath = rawRomPath.equals("-") ? path : parsePath(rawRomPath);
            // Unlike read, a failure here is reported to the player but not logged.
            records = readBox1ByFamily(path, game);
        } catch (Throwable e) {
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Could not read that save: " + e.getMessage()));
            return 0;
        }
        RomPokemonRecord target = null;
        // The typed slot, 1 to 30, is compared directly with slotNumber; if two records shared a
        // slot, the first one in the reader's order would be taken.
        for (RomPokemonRecord r : records) {
            if (r.boxNumber == 1 && r.slotNumber == slot) {
                target = r;
                break;
            }
        }
        // No record at that slot is reported as an empty slot; a slot outside 1 to 30 never
        // reaches here because Brigadier rejects it.
        if (target == null) {
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal("Box 1 slot " + slot + " is empty."));
            return 0;
        }

        // The result is switched on below. Any value not named there (a duplicate, or a save that
        // could not be updated) leaves nothing in the PC: the transfer refused or rolled back.
        RomTransferService.Result result = RomTransferService.transfer(target, path, romPath, player);
        return switch (result) {
            case SUCCESS -> {
                // target is reassigned in the search loop, so it is not effectively final and
                // cannot be captured by this lambda; finalTarget repeats the lookup to reach the
                // same record.
                commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        "Transferred species#" + finalTarget(records, slot).rawSpeciesIndex
                                + " into your PC, and removed it from the source save."), true);
                yield 1;
            }
            case INCOMPATIBLE_SPECIES -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                        "That Pokemon can't be transferred: "
                                + RomSpeciesResolver.whyNotTransferable(target, romPath)));
                yield 0;
            }
            case PC_FULL -> {
                // This wording relies on the transfer leaving the source save as it was when the
                // result is PC_FULL.
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                        "Your PC is completely full - nothing was removed from the source save."));
                yield 0;
            }
            default -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                        "Nothing was transferred - your PC and the source save are unchanged."));
                yield 0;
            }
        };
    }

    private static int executeReturn(CommandContext<CommandSourceStack> source) throws CommandSyntaxException {
        CommandSourceStack commandSource = source.getSource();
        net.minecraft.server.level.ServerPlayer player = commandSource.getPlayerOrException();
        // The PC box and slot come straight from the tree's ranges and are passed to the service
        // unchanged.
        int box = IntegerArgumentType.getInteger(source, "box");
        int slot = IntegerArgumentType.getInteger(source, "slot");
        // The game word names the game that the copy is written as, not the game the Pokemon
        // originally came from.
        RomPokemonRecord.SourceGame game = parseGame(commandSource, StringArgumentType.getString(source, "targetGame"));
        if (game == null) return 0;
        String rawPath = StringArgumentType.getString(source, "path");
        String rawRomPath = StringArgumentType.getString(source, "romPath");
        String rawOutputPath = StringArgumentType.getString(source, "outputPath");
        Path path, romPath, outputPath;
        RomReturnService.Result result;
        // Any failure while parsing the paths or writing the copy is reported to the player as
        // well as logged.
        try {
            path = parsePath(rawPath);
            romPath = parsePath(rawRomPath);
            outputPath = parsePath(rawOutputPath);
            // path is the save read as input, and outputPath receives the written copy.
            result = RomReturnService.returnToRom(player, box, slot, 1, 1, path, romPath, outputPath, game);
        } catch (Throwable e) {
            LOGGER.error("[transfershit] return failed for path=" + rawPath
                    + " outputPath=" + rawOutputPath, e);
            commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Could not write the save copy: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage()));
            return 0;
        }

        // Each named result explains why nothing was written; default covers every other result
        // with a generic failure that still tells the player the PC copy is unchanged.
        return switch (result) {
            case SUCCESS -> {
                // outputPath is assigned only once, in the try, so the lambda can capture it; only
                // its file name is shown.
                commandSource.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        "Sent back into a new copy of the save at " + outputPath.getFileName()
                                + " and removed it from your PC."), true);
                yield 1;
            }
            case NOT_FOUND -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal("No Pokemon at PC box " + box + " slot " + slot + "."));
                yield 0;
            }
            case NO_ORIGIN_DATA -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal("That Pokemon wasn't transferred in from a ROM save (no origin data on it) - nothing to send back."));
                yield 0;
            }
            case UNSUPPORTED_FORMAT -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal("Its origin format doesn't have a return-to-ROM writer yet (Radical Red and the vanilla GBA family - FireRed/LeafGreen/Ruby/Sapphire/Emerald/Snakewood - only so far)."));
                yield 0;
            }
            case NO_REAL_SPECIES_IN_ROM -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal("This Pokemon's current species has no real match in that ROM (likely a fakemon evolution) - it can't be returned as-is."));
                yield 0;
            }
            case PARTY_FULL -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal("That save has no room for it (party full for Radical Red, Box 1 full for vanilla Gen3) - nothing was written, and your PC copy is untouched."));
                yield 0;
            }
            case INCOMPATIBLE_TARGET_GAME -> {
                // The chosen target game is echoed using the enum constant's name.
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal("This Pokemon's origin game doesn't interconnect with " + game + " - nothing was written, and your PC copy is untouched."));
                yield 0;
            }
            default -> {
                commandSource.sendFailure(net.minecraft.network.chat.Component.literal(
                        "Could not write the save copy - your PC copy is untouched."));
                yield 0;
            }
        };
    }

    /**
     * Reached from executeTake after target was found in the same list with the same test, so the
     * loop always returns a match there and records.get(0) never runs on an empty list.
     */
    private static RomPokemonRecord finalTarget(List<RomPokemonRecord> records, int slot) {
        // Looks the taken record up again for the success message; falls back to the first record.
        for (RomPokemonRecord r : records) {
            if (r.boxNumber == 1 && r.slotNumber == slot) {
                return r;
            }
        }
        return records.get(0);
    }
}
