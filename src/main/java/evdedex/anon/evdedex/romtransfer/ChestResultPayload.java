/*
 * Defines the result packet of the chest channel as one record whose action code is STORED, OFFER
 * or DECLINED. Factory methods fill the fields each action does not use. The codec shifts the
 * optional PC position by one so that absent values travel as zero.
 */
package evdedex.anon.evdedex.romtransfer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Result messages of the chest consignment channel: STORED or DECLINED for a
 * Pokemon UUID, or an OFFER of a slot's Pokemon with an optional PC position
 * (-1 when absent).
 */
public record ChestResultPayload(int action, String pokemonUuid, int box, int slot, CompoundTag mon, int pcBox, int pcSlot) implements CustomPacketPayload {
    /**
     * Action codes are sent as varints and must match on both ends.
     */
    public static final int STORED = 0, OFFER = 1, DECLINED = 2;
    public static final CustomPacketPayload.Type<ChestResultPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "chest_result"));
    /**
     * The PC box and slot are written plus one and read back minus one, so -1 (absent) goes on the
     * wire as 0 and box 3 as 4, avoiding a negative varint.
     */
    public static final StreamCodec<FriendlyByteBuf, ChestResultPayload> STREAM_CODEC = StreamCodec.of(
            (b, v) -> { b.writeVarInt(v.action()); b.writeUtf(v.pokemonUuid()); b.writeVarInt(v.box()); b.writeVarInt(v.slot()); ByteBufCodecs.COMPOUND_TAG.encode(b, v.mon() == null ? new CompoundTag() : v.mon()); b.writeVarInt(v.pcBox() + 1); b.writeVarInt(v.pcSlot() + 1); },
            b -> new ChestResultPayload(b.readVarInt(), b.readUtf(), b.readVarInt(), b.readVarInt(), ByteBufCodecs.COMPOUND_TAG.decode(b), b.readVarInt() - 1, b.readVarInt() - 1));

    public static ChestResultPayload stored(String pokemonUuid) {
        return new ChestResultPayload(STORED, pokemonUuid, 0, 0, new CompoundTag(), -1, -1);
    }

    public static ChestResultPayload declined(String pokemonUuid) {
        return new ChestResultPayload(DECLINED, pokemonUuid, 0, 0, new CompoundTag(), -1, -1);
    }

    /**
     * An offer with no PC position, which is recorded as -1 for both box and slot.
     */
    public static ChestResultPayload offer(int box, int slot, CompoundTag mon) {
        return offer(box, slot, mon, -1, -1);
    }

    /**
     * Leaves the UUID empty; an offer is identified by its box, slot and Pokemon tag.
     */
    public static ChestResultPayload offer(int box, int slot, CompoundTag mon, int pcBox, int pcSlot) {
        return new ChestResultPayload(OFFER, "", box, slot, mon, pcBox, pcSlot);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
