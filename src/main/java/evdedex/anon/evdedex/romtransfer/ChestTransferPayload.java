/*
 * Carries one storage action as five integers and a string, built through the three factory
 * methods and serialized by STREAM_CODEC under the id in TYPE. Which integers matter depends on
 * the action code. The factories fill the unused fields with 0 and the string with "" so that
 * every field has a value to write.
 */
package evdedex.anon.evdedex.romtransfer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Deposit, withdraw or move action on a stored Pokemon. */
public record ChestTransferPayload(
        int action, int box, int slot, int toBox, int toSlot, String pokemonUuid) implements CustomPacketPayload {

    /**
     * These are the codes written as the first VarInt, and each factory below picks one of them.
     */
    public static final int DEPOSIT = 0;
    public static final int WITHDRAW = 1;
    public static final int MOVE = 2;

    public static final CustomPacketPayload.Type<ChestTransferPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("remote_outputting_machine", "chest_transfer"));

    /**
     * The codec writes the fields in declaration order, as five VarInts and then one UTF-8 string,
     * and reads them back into the canonical constructor in the same order. Adding or reordering a
     * record component needs the same change here.
     */
    public static final StreamCodec<FriendlyByteBuf, ChestTransferPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ChestTransferPayload::action,
            ByteBufCodecs.VAR_INT, ChestTransferPayload::box,
            ByteBufCodecs.VAR_INT, ChestTransferPayload::slot,
            ByteBufCodecs.VAR_INT, ChestTransferPayload::toBox,
            ByteBufCodecs.VAR_INT, ChestTransferPayload::toSlot,
            ByteBufCodecs.STRING_UTF8, ChestTransferPayload::pokemonUuid,
            ChestTransferPayload::new);

    public static ChestTransferPayload deposit(String pokemonUuid, int toBox) {
        // Passes -1 as the target slot.
        return deposit(pokemonUuid, toBox, -1);
    }

    public static ChestTransferPayload deposit(String pokemonUuid, int toBox, int toSlot) {
        return new ChestTransferPayload(DEPOSIT, 0, 0, toBox, toSlot, pokemonUuid);
    }

    public static ChestTransferPayload withdraw(int box, int slot) {
        return new ChestTransferPayload(WITHDRAW, box, slot, 0, 0, "");
    }

    public static ChestTransferPayload move(int box, int slot, int toBox, int toSlot) {
        return new ChestTransferPayload(MOVE, box, slot, toBox, toSlot, "");
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
