/*
 * Defines the server-to-client packet of the chest channel as one record whose action code says
 * which fields matter. The static factories fill the unused fields with empty strings, zeros or an
 * empty compound. The stream codec then writes every field in a fixed order, whichever action is
 * sent.
 */
package evdedex.anon.evdedex.romtransfer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client messages of the chest consignment channel: DELIVER a
 * Pokemon to a box and slot, COMMITTED or ROLLBACK a delivery by UUID,
 * RELEASE a slot, or show a MESSAGE.
 */
public record ChestClientPayload(int action, String pokemonUuid, int box, int slot, String worldName, String worldKey, CompoundTag mon, String message) implements CustomPacketPayload {
    /**
     * Sent as a varint; the receiver branches on this value, so the numbers must match on both
     * ends.
     */
    public static final int DELIVER = 0, COMMITTED = 1, ROLLBACK = 2, RELEASE = 3, MESSAGE = 4;
    public static final CustomPacketPayload.Type<ChestClientPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "chest_to_client"));
    /**
     * Encoder and decoder must list the fields in the same order. A null mon is encoded as an
     * empty compound, so a decoded payload always carries a non-null tag.
     */
    public static final StreamCodec<FriendlyByteBuf, ChestClientPayload> STREAM_CODEC = StreamCodec.of(
            (b, v) -> { b.writeVarInt(v.action()); b.writeUtf(v.pokemonUuid()); b.writeVarInt(v.box()); b.writeVarInt(v.slot()); b.writeUtf(v.worldName()); b.writeUtf(v.worldKey()); ByteBufCodecs.COMPOUND_TAG.encode(b, v.mon() == null ? new CompoundTag() : v.mon()); b.writeUtf(v.message()); },
            b -> new ChestClientPayload(b.readVarInt(), b.readUtf(), b.readVarInt(), b.readVarInt(), b.readUtf(), b.readUtf(), ByteBufCodecs.COMPOUND_TAG.decode(b), b.readUtf()));

    /**
     * The only action that carries a Pokemon tag and world identity; its message is left empty.
     */
    public static ChestClientPayload deliver(String pokemonUuid, int toBox, int toSlot, String worldName, String worldKey, CompoundTag mon) { return new ChestClientPayload(DELIVER, pokemonUuid, toBox, toSlot, worldName, worldKey, mon, ""); }
    public static ChestClientPayload committed(String pokemonUuid, String message) { return new ChestClientPayload(COMMITTED, pokemonUuid, 0, 0, "", "", new CompoundTag(), message); }
    public static ChestClientPayload rollback(String pokemonUuid, String message) { return new ChestClientPayload(ROLLBACK, pokemonUuid, 0, 0, "", "", new CompoundTag(), message); }
    /**
     * Identifies the target by box and slot alone, so the UUID field is empty.
     */
    public static ChestClientPayload release(int box, int slot, String message) { return new ChestClientPayload(RELEASE, "", box, slot, "", "", new CompoundTag(), message); }
    public static ChestClientPayload message(String message) { return new ChestClientPayload(MESSAGE, "", 0, 0, "", "", new CompoundTag(), message); }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
