package evdedex.anon.evdedex.romtransfer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Network packet for moving one Pokemon between this world and another save.
 * One packet type; the action says what each message means.
 */
public record ForeignSavePayload(
        /** One of the actions below. */
        int action,
        /** Ties an answer to the request that asked. */
        String requestId,
        /** The Pokemon's UUID the action is about, as text. */
        String uuid,
        /** The Pokemon's NBT, when the action carries one. */
        CompoundTag mon,
        /** The PC box wanted for the Pokemon; -1 = none chosen. */
        int pcBox,
        /** The slot, as {@link #pcBox}. */
        int pcSlot,
        /** Message shown to the player. */
        String text) implements CustomPacketPayload {

    // ---------------- client -> server ----------------

    public static final int PULL_OFFER = 0;
    public static final int PUSH_REQUEST = 1;
    public static final int PUSH_STORED = 2;
    public static final int PUSH_DECLINED = 3;

    // ---------------- server -> client ----------------

    public static final int PULL_PLACED = 10;
    public static final int PULL_REFUSED = 11;
    public static final int PUSH_DELIVER = 12;
    public static final int PUSH_COMMITTED = 13;
    public static final int PUSH_ROLLBACK = 14;
    public static final int MESSAGE = 15;

    public static final CustomPacketPayload.Type<ForeignSavePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "foreign_save"));

    public static final StreamCodec<FriendlyByteBuf, ForeignSavePayload> STREAM_CODEC = StreamCodec.of(
            ForeignSavePayload::write, ForeignSavePayload::read);

    /** A payload without a chosen PC slot; null uuid/text become empty, text is cut to 2000 characters. */
    public static ForeignSavePayload of(int action, String requestId, String uuid, CompoundTag mon, String text) {
        return new ForeignSavePayload(action, requestId, uuid == null ? "" : uuid, mon, -1, -1,
                text == null ? "" : text.length() > 2000 ? text.substring(0, 2000) : text);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static ForeignSavePayload read(FriendlyByteBuf buf) {
        return new ForeignSavePayload(buf.readVarInt(), buf.readUtf(64), buf.readUtf(64),
                ByteBufCodecs.COMPOUND_TAG.decode(buf), buf.readVarInt() - 1, buf.readVarInt() - 1,
                buf.readUtf(2048));
    }

    // Box and slot are sent shifted by one so -1 fits a VarInt as 0.
    private static void write(FriendlyByteBuf buf, ForeignSavePayload p) {
        buf.writeVarInt(p.action());
        buf.writeUtf(p.requestId(), 64);
        buf.writeUtf(p.uuid(), 64);
        ByteBufCodecs.COMPOUND_TAG.encode(buf, p.mon() == null ? new CompoundTag() : p.mon());
        buf.writeVarInt(p.pcBox() + 1);
        buf.writeVarInt(p.pcSlot() + 1);
        buf.writeUtf(p.text(), 2048);
    }
}
