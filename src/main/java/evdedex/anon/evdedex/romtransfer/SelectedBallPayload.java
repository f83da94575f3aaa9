/*
 * A network record that carries one ball id string under the selected_ball type and encodes it as
 * a single UTF-8 string.
 */
package evdedex.anon.evdedex.romtransfer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carries the ball id selected on the panel. */
public record SelectedBallPayload(String ballId) implements CustomPacketPayload {
    public static final Type<SelectedBallPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "selected_ball"));

    /**
     * composite writes ballId with the string codec and passes the decoded string to the
     * constructor when reading, so the wire format is just that one string.
     */
    public static final StreamCodec<FriendlyByteBuf, SelectedBallPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, SelectedBallPayload::ballId,
        SelectedBallPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
