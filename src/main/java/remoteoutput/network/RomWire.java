package remoteoutput.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** One message of the remote bridge (see RemoteRomBridge for the actions). */
public record RomWire(int action, String transaction, String text, int offset, int total, byte[] bytes)
        implements CustomPacketPayload {
    public static final Type<RomWire> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "rom_wire"));

    /** Chunks are at most 24576 bytes; the cap only bounds what a peer may make us allocate. */
    private static final int MAX_BYTES = 1 << 20;

    public static final StreamCodec<FriendlyByteBuf, RomWire> CODEC = StreamCodec.of(
        (buf, w) -> {
            buf.writeVarInt(w.action());
            buf.writeUtf(w.transaction());
            buf.writeUtf(w.text());
            buf.writeVarInt(w.offset());
            buf.writeVarInt(w.total());
            buf.writeByteArray(w.bytes());
        },
        buf -> new RomWire(buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(),
            buf.readByteArray(MAX_BYTES)));

    public static RomWire message(int action, String transaction, String text) {
        return new RomWire(action, transaction, text, 0, 0, new byte[0]);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
