// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);

    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, s) -> FriendlyByteBuf.writeUtf(buf, s, FriendlyByteBuf.MAX_STRING_LENGTH),
            buf -> FriendlyByteBuf.readUtf(buf, FriendlyByteBuf.MAX_STRING_LENGTH));

    /** Unnamed NBT: tag id, then payload (2 MiB read budget as in the game). */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, tag) -> {
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            // Minecraft wraps this as netty's EncoderException instead.
            throw new UncheckedIOException(e);
        }
    }, buf -> {
        Tag tag;
        try {
            tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.create(2_097_152L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (tag instanceof CompoundTag compound) return compound;
        // Minecraft throws netty's DecoderException here and for a read IOException, not
        // IllegalStateException or UncheckedIOException.
        throw new IllegalStateException("Not a compound tag: " + tag);
    });
}
