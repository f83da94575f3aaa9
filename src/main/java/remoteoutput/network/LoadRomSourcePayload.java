package remoteoutput.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Asks the server to open the transfer menu on a save: game name, save path and ROM path. */
public record LoadRomSourcePayload(String game, String savePath, String romPath) implements CustomPacketPayload {
    public static final Type<LoadRomSourcePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "load_rom_source"));

    public static final StreamCodec<FriendlyByteBuf, LoadRomSourcePayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, LoadRomSourcePayload::game,
        ByteBufCodecs.STRING_UTF8, LoadRomSourcePayload::savePath,
        ByteBufCodecs.STRING_UTF8, LoadRomSourcePayload::romPath,
        LoadRomSourcePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
