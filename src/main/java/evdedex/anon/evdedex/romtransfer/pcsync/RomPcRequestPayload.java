/*
 * An empty client-to-server request, so its type id alone carries the meaning. The server answers
 * it with a RomPcDataPayload.
 */
package evdedex.anon.evdedex.romtransfer.pcsync;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client -> server: "send me my PC". Carries no data.
 */
public record RomPcRequestPayload() implements CustomPacketPayload {

    public static final Type<RomPcRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "rom_pc_request"));

    /**
     * A unit codec writes no bytes and hands back this one shared instance on every decode.
     */
    public static final StreamCodec<FriendlyByteBuf, RomPcRequestPayload> CODEC =
            StreamCodec.unit(new RomPcRequestPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
