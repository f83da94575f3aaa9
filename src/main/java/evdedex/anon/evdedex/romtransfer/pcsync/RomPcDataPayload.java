/*
 * Carries a player's whole Cobblemon PC from server to client as one compound tag. CODEC writes
 * and reads only that tag, and TYPE is the id under which RomPcSyncNetworking binds the payload to
 * its client handler.
 */
package evdedex.anon.evdedex.romtransfer.pcsync;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: the player's complete Cobblemon PC, serialized as a single
 * compound tag (the output of
 * {@link com.cobblemon.mod.common.api.storage.pc.PCStore#saveToNBT}).
 */
public record RomPcDataPayload(CompoundTag pc) implements CustomPacketPayload {

    /**
     * The sending and receiving sides route this packet by this id, so both must register this
     * same TYPE.
     */
    public static final Type<RomPcDataPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "rom_pc_data"));

    /**
     * A one-field composite: encoding writes pc() as a compound tag, and decoding passes the read
     * tag straight to the record constructor.
     */
    public static final StreamCodec<FriendlyByteBuf, RomPcDataPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG, RomPcDataPayload::pc,
                    RomPcDataPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
