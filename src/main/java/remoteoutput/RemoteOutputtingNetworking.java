package remoteoutput;

import java.nio.file.Path;
import java.util.Locale;

import evdedex.anon.evdedex.romtransfer.LegacyTransferService;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.RomTransferMenuProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import remoteoutput.network.LoadRomSourcePayload;
import remoteoutput.network.RemoteRomBridge;
import remoteoutput.network.TakeLegacyPayload;

public final class RemoteOutputtingNetworking {
    private RemoteOutputtingNetworking() {
    }

    public static void register(final IEventBus bus) {
        bus.addListener(RemoteOutputtingNetworking::registerPayloads);
    }

    private static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version for every payload registered below; the client and server
        // sides are expected to agree on it.
        final PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(LoadRomSourcePayload.TYPE, LoadRomSourcePayload.STREAM_CODEC,
                RemoteOutputtingNetworking::load);
        registrar.playToServer(TakeLegacyPayload.TYPE, TakeLegacyPayload.STREAM_CODEC,
                RemoteOutputtingNetworking::takeLegacy);
        RemoteRomBridge.register(registrar);
    }

    private static void load(final LoadRomSourcePayload payload, final IPayloadContext context) {
        // A true result means the bridge fully handled the request, so the menu is not reopened
        // here.
        if (RemoteRomBridge.load(payload, context)) {
            return;
        }
        // A request from a player who is not currently in a ROM transfer menu is dropped without a
        // reply.
        if (!(context.player() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof RomTransferMenu)) {
            return;
        }
        try {
            // valueOf is case-sensitive and throws for an unknown name; that exception, like an
            // invalid path from Path.of, lands in the catch below.
            final RomPokemonRecord.SourceGame game =
                    RomPokemonRecord.SourceGame.valueOf(payload.game());
            player.openMenu(new RomTransferMenuProvider(Path.of(payload.savePath()),
                    Path.of(payload.romPath()), game));
        } catch (Throwable error) {
            player.sendSystemMessage(Component.literal("Could not load that ROM/save: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage()));
        }
    }

    private static void takeLegacy(final TakeLegacyPayload payload, final IPayloadContext context) {
        if (RemoteRomBridge.blockLegacy(context)) {
            return;
        }
        if (!(context.player() instanceof ServerPlayer player)) return;
        // Game names are matched after upper-casing, so "crystal" maps to GEN2; any unlisted name
        // gives null, and the request is then ignored silently.
        final LegacyTransferService.Generation generation = switch (payload.game().toUpperCase(Locale.ROOT)) {
            case "RED", "BLUE", "YELLOW" -> LegacyTransferService.Generation.GEN1;
            case "GOLD", "SILVER", "CRYSTAL", "PRISM" -> LegacyTransferService.Generation.GEN2;
            default -> null;
        };
        if (generation == null) return;
        final LegacyTransferService.TakeResult result = LegacyTransferService.take(
                generation, Path.of(payload.savePath()), payload.boxNumber(), payload.slot(), player);
        // Box number 0 stands for the party: box 0 slot 3 gives "Party slot 3", while box 2 slot 5
        // gives "Box 2 slot 5".
        final String where = payload.boxNumber() == 0 ? "Party slot " + payload.slot()
                : "Box " + payload.boxNumber() + " slot " + payload.slot();
        // The switch expression has no default, so it must list every TakeResult constant; adding
        // a constant without a case here stops compilation.
        final Component message = switch (result) {
            // LegacyTransferService.take never removes a party slot from the save.
            case SUCCESS -> Component.literal(payload.boxNumber() == 0 ? "Transferred into your PC. This save was "
                    + "only READ, not modified - Generation I/II transfers are one-way and this Pokemon can never be "
                    + "sent back to this save." : "Transferred into your PC and removed from "
                    + where.toLowerCase(Locale.ROOT)
                    + " of the source save. Generation I/II transfers are one-way - "
                    + "this Pokemon can never be sent back.");
            case SUCCESS_SOURCE_UNCHANGED -> Component.literal("Transferred into your PC, but it "
                    + "could NOT be removed from the source save, so that save still has its copy. See the "
                    + "game log for why.");
            case SLOT_EMPTY -> Component.literal(where + " is empty.");
            case UNRECOGNIZED_SPECIES -> Component.literal("That Pokemon can't be transferred "
                    + "(unrecognized species).");
            case PC_FULL -> Component.literal("Your PC is completely full - nothing was transferred.");
            case IO_ERROR -> Component.literal("Could not read that save.");
            case CONVERSION_FAILED -> Component.literal("That Pokemon could not be created in Cobblemon"
                    + " - nothing was transferred. The reason was written to the game log (search for \"legacy"
                    + " conversion failed\").");
        };
        player.sendSystemMessage(message);
    }
}
