package remoteoutput.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Asks the server to take one Game Boy Pokemon: game name, save path, box number (0 = party) and 1-based slot. */
public record TakeLegacyPayload(String game, String savePath, int boxNumber, int slot) implements CustomPacketPayload {
    public static final Type<TakeLegacyPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "take_legacy"));

    public static final StreamCodec<FriendlyByteBuf, TakeLegacyPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, TakeLegacyPayload::game,
        ByteBufCodecs.STRING_UTF8, TakeLegacyPayload::savePath,
        ByteBufCodecs.VAR_INT, TakeLegacyPayload::boxNumber,
        ByteBufCodecs.VAR_INT, TakeLegacyPayload::slot,
        TakeLegacyPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
