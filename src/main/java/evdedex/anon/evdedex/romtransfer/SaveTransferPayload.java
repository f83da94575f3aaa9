package evdedex.anon.evdedex.romtransfer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries a request to move a Pokemon between the running session and a save file
 * on disk to the server.
 *
 * <p>The destination box and slot travel as {@code dest + 1}, so a negative
 * destination of {@code -1} ("anywhere free") is sent as {@code 0}.</p>
 */
public record SaveTransferPayload(
        boolean pull,
        String storePath,
        boolean party,
        int box,
        int slot,
        String pokemonUuid,
        int destBox,
        int destSlot
) implements CustomPacketPayload {

    /**
     * This channel id must be identical on client and server.
     */
    public static final Type<SaveTransferPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "save_transfer"));

    public static final StreamCodec<FriendlyByteBuf, SaveTransferPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The reader takes the fields in exactly this order, so any field must be added to
                // both lambdas at the same position.
                buf.writeBoolean(p.pull());
                buf.writeUtf(p.storePath());
                buf.writeBoolean(p.party());
                buf.writeVarInt(p.box());
                buf.writeVarInt(p.slot());
                buf.writeUtf(p.pokemonUuid());
                // Destinations are shifted by one on write and back on read: -1 goes out as 0 and
                // comes back as -1.
                buf.writeVarInt(p.destBox() + 1);
                buf.writeVarInt(p.destSlot() + 1);
            },
            buf -> new SaveTransferPayload(
                    buf.readBoolean(), buf.readUtf(), buf.readBoolean(),
                    buf.readVarInt(), buf.readVarInt(), buf.readUtf(),
                    buf.readVarInt() - 1, buf.readVarInt() - 1)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
