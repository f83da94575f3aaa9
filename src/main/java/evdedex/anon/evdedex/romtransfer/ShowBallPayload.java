/*
 * A network record that pairs a block position with a ball id string and is registered under the
 * show_ball type.
 */
package evdedex.anon.evdedex.romtransfer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carries a ball id to show on the machine at a block position. */
public record ShowBallPayload(BlockPos pos, String ballId) implements CustomPacketPayload {
    public static final Type<ShowBallPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "show_ball"));

    /**
     * The position is written and read first, then the ball id, and the constructor receives them
     * in that same order. Changing the order on only one side would misread every packet.
     */
    public static final StreamCodec<FriendlyByteBuf, ShowBallPayload> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, ShowBallPayload::pos,
        ByteBufCodecs.STRING_UTF8, ShowBallPayload::ballId,
        ShowBallPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
