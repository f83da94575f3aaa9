// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Wraps a netty buffer (sharing its indices) and adds Minecraft's wire encodings. */
public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** VarInt: 7 bits per byte, low groups first, high bit set while more follow; at most 5 bytes. */
    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int i = 0; ; i++) {
            if (i == 5) throw new IllegalStateException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    /** UTF-8 bytes after a VarInt byte count; maxLength counts chars (at most 3 bytes each). */
    public static String readUtf(ByteBuf buf, int maxLength) {
        int n = readVarInt(buf);
        // These checks throw IllegalStateException or IndexOutOfBoundsException here, whereas
        // Minecraft throws netty's DecoderException for each of them.
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (n > buf.readableBytes()) throw new IndexOutOfBoundsException("Not enough bytes in buffer, expected " + n + ", but got " + buf.readableBytes());
        String s = buf.toString(buf.readerIndex(), n, StandardCharsets.UTF_8);
        buf.skipBytes(n);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void writeUtf(ByteBuf buf, CharSequence s, int maxLength) {
        // These checks throw IllegalArgumentException here, whereas Minecraft throws netty's
        // EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public int readVarInt() { return readVarInt(source); }
    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(source, value); return this; }
    public String readUtf() { return readUtf(source, MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(source, maxLength); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(source, s, maxLength); return this; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        // Minecraft throws netty's DecoderException here instead of IllegalStateException.
        if (n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] out = new byte[n];
        source.readBytes(out);
        return out;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    // ByteBuf, delegated to the wrapped buffer (chaining methods return this wrapper).
    public ByteBufAllocator alloc() { return source.alloc(); }
    public int arrayOffset() { return source.arrayOffset(); }
    public byte[] array() { return source.array(); }
    public ByteBuf asReadOnly() { return source.asReadOnly(); }
    public int bytesBefore(byte a) { return source.bytesBefore(a); }
    public int bytesBefore(int a, byte b) { return source.bytesBefore(a, b); }
    public int bytesBefore(int a, int b, byte c) { return source.bytesBefore(a, b, c); }
    public int capacity() { return source.capacity(); }
    public FriendlyByteBuf capacity(int a) { source.capacity(a); return this; }
    public FriendlyByteBuf clear() { source.clear(); return this; }
    public int compareTo(ByteBuf a) { return source.compareTo(a); }
    public ByteBuf copy() { return source.copy(); }
    public ByteBuf copy(int a, int b) { return source.copy(a, b); }
    public FriendlyByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    public FriendlyByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    public ByteBuf duplicate() { return source.duplicate(); }
    public int ensureWritable(int a, boolean b) { return source.ensureWritable(a, b); }
    public FriendlyByteBuf ensureWritable(int a) { source.ensureWritable(a); return this; }
    public boolean equals(Object a) { return source.equals(a); }
    public int forEachByteDesc(int a, int b, ByteProcessor c) { return source.forEachByteDesc(a, b, c); }
    public int forEachByteDesc(ByteProcessor a) { return source.forEachByteDesc(a); }
    public int forEachByte(int a, int b, ByteProcessor c) { return source.forEachByte(a, b, c); }
    public int forEachByte(ByteProcessor a) { return source.forEachByte(a); }
    public boolean getBoolean(int a) { return source.getBoolean(a); }
    public byte getByte(int a) { return source.getByte(a); }
    public FriendlyByteBuf getBytes(int a, byte[] b, int c, int d) { source.getBytes(a, b, c, d); return this; }
    public FriendlyByteBuf getBytes(int a, byte[] b) { source.getBytes(a, b); return this; }
    public FriendlyByteBuf getBytes(int a, ByteBuf b, int c, int d) { source.getBytes(a, b, c, d); return this; }
    public FriendlyByteBuf getBytes(int a, ByteBuf b, int c) { source.getBytes(a, b, c); return this; }
    public FriendlyByteBuf getBytes(int a, ByteBuf b) { source.getBytes(a, b); return this; }
    public FriendlyByteBuf getBytes(int a, OutputStream b, int c) throws IOException { source.getBytes(a, b, c); return this; }
    public FriendlyByteBuf getBytes(int a, ByteBuffer b) { source.getBytes(a, b); return this; }
    public int getBytes(int a, FileChannel b, long c, int d) throws IOException { return source.getBytes(a, b, c, d); }
    public int getBytes(int a, GatheringByteChannel b, int c) throws IOException { return source.getBytes(a, b, c); }
    public CharSequence getCharSequence(int a, int b, Charset c) { return source.getCharSequence(a, b, c); }
    public char getChar(int a) { return source.getChar(a); }
    public double getDouble(int a) { return source.getDouble(a); }
    public float getFloat(int a) { return source.getFloat(a); }
    public int getIntLE(int a) { return source.getIntLE(a); }
    public int getInt(int a) { return source.getInt(a); }
    public long getLongLE(int a) { return source.getLongLE(a); }
    public long getLong(int a) { return source.getLong(a); }
    public int getMediumLE(int a) { return source.getMediumLE(a); }
    public int getMedium(int a) { return source.getMedium(a); }
    public short getShortLE(int a) { return source.getShortLE(a); }
    public short getShort(int a) { return source.getShort(a); }
    public short getUnsignedByte(int a) { return source.getUnsignedByte(a); }
    public long getUnsignedIntLE(int a) { return source.getUnsignedIntLE(a); }
    public long getUnsignedInt(int a) { return source.getUnsignedInt(a); }
    public int getUnsignedMediumLE(int a) { return source.getUnsignedMediumLE(a); }
    public int getUnsignedMedium(int a) { return source.getUnsignedMedium(a); }
    public int getUnsignedShortLE(int a) { return source.getUnsignedShortLE(a); }
    public int getUnsignedShort(int a) { return source.getUnsignedShort(a); }
    public boolean hasArray() { return source.hasArray(); }
    public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    public int hashCode() { return source.hashCode(); }
    public int indexOf(int a, int b, byte c) { return source.indexOf(a, b, c); }
    public ByteBuffer internalNioBuffer(int a, int b) { return source.internalNioBuffer(a, b); }
    public boolean isDirect() { return source.isDirect(); }
    public boolean isReadOnly() { return source.isReadOnly(); }
    public boolean isReadable() { return source.isReadable(); }
    public boolean isReadable(int a) { return source.isReadable(a); }
    public boolean isWritable() { return source.isWritable(); }
    public boolean isWritable(int a) { return source.isWritable(a); }
    public FriendlyByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    public FriendlyByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    public int maxCapacity() { return source.maxCapacity(); }
    public int maxWritableBytes() { return source.maxWritableBytes(); }
    public long memoryAddress() { return source.memoryAddress(); }
    public int nioBufferCount() { return source.nioBufferCount(); }
    public ByteBuffer nioBuffer() { return source.nioBuffer(); }
    public ByteBuffer nioBuffer(int a, int b) { return source.nioBuffer(a, b); }
    public ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    public ByteBuffer[] nioBuffers(int a, int b) { return source.nioBuffers(a, b); }
    public ByteOrder order() { return source.order(); }
    public ByteBuf order(ByteOrder a) { return source.order(a); }
    public boolean readBoolean() { return source.readBoolean(); }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf readBytes(byte[] a, int b, int c) { source.readBytes(a, b, c); return this; }
    public FriendlyByteBuf readBytes(byte[] a) { source.readBytes(a); return this; }
    public FriendlyByteBuf readBytes(ByteBuf a, int b, int c) { source.readBytes(a, b, c); return this; }
    public FriendlyByteBuf readBytes(ByteBuf a, int b) { source.readBytes(a, b); return this; }
    public FriendlyByteBuf readBytes(ByteBuf a) { source.readBytes(a); return this; }
    public FriendlyByteBuf readBytes(OutputStream a, int b) throws IOException { source.readBytes(a, b); return this; }
    public FriendlyByteBuf readBytes(ByteBuffer a) { source.readBytes(a); return this; }
    public int readBytes(FileChannel a, long b, int c) throws IOException { return source.readBytes(a, b, c); }
    public ByteBuf readBytes(int a) { return source.readBytes(a); }
    public int readBytes(GatheringByteChannel a, int b) throws IOException { return source.readBytes(a, b); }
    public CharSequence readCharSequence(int a, Charset b) { return source.readCharSequence(a, b); }
    public char readChar() { return source.readChar(); }
    public double readDouble() { return source.readDouble(); }
    public float readFloat() { return source.readFloat(); }
    public int readIntLE() { return source.readIntLE(); }
    public int readInt() { return source.readInt(); }
    public long readLongLE() { return source.readLongLE(); }
    public long readLong() { return source.readLong(); }
    public int readMediumLE() { return source.readMediumLE(); }
    public int readMedium() { return source.readMedium(); }
    public ByteBuf readRetainedSlice(int a) { return source.readRetainedSlice(a); }
    public short readShortLE() { return source.readShortLE(); }
    public short readShort() { return source.readShort(); }
    public ByteBuf readSlice(int a) { return source.readSlice(a); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    public long readUnsignedInt() { return source.readUnsignedInt(); }
    public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    public int readUnsignedShort() { return source.readUnsignedShort(); }
    public int readableBytes() { return source.readableBytes(); }
    public int readerIndex() { return source.readerIndex(); }
    public FriendlyByteBuf readerIndex(int a) { source.readerIndex(a); return this; }
    public int refCnt() { return source.refCnt(); }
    public boolean release() { return source.release(); }
    public boolean release(int a) { return source.release(a); }
    public FriendlyByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    public FriendlyByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    public FriendlyByteBuf retain() { source.retain(); return this; }
    public FriendlyByteBuf retain(int a) { source.retain(a); return this; }
    public ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    public ByteBuf retainedSlice() { return source.retainedSlice(); }
    public ByteBuf retainedSlice(int a, int b) { return source.retainedSlice(a, b); }
    public FriendlyByteBuf setBoolean(int a, boolean b) { source.setBoolean(a, b); return this; }
    public FriendlyByteBuf setByte(int a, int b) { source.setByte(a, b); return this; }
    public FriendlyByteBuf setBytes(int a, byte[] b, int c, int d) { source.setBytes(a, b, c, d); return this; }
    public FriendlyByteBuf setBytes(int a, byte[] b) { source.setBytes(a, b); return this; }
    public FriendlyByteBuf setBytes(int a, ByteBuf b, int c, int d) { source.setBytes(a, b, c, d); return this; }
    public FriendlyByteBuf setBytes(int a, ByteBuf b, int c) { source.setBytes(a, b, c); return this; }
    public FriendlyByteBuf setBytes(int a, ByteBuf b) { source.setBytes(a, b); return this; }
    public int setBytes(int a, InputStream b, int c) throws IOException { return source.setBytes(a, b, c); }
    public FriendlyByteBuf setBytes(int a, ByteBuffer b) { source.setBytes(a, b); return this; }
    public int setBytes(int a, FileChannel b, long c, int d) throws IOException { return source.setBytes(a, b, c, d); }
    public int setBytes(int a, ScatteringByteChannel b, int c) throws IOException { return source.setBytes(a, b, c); }
    public int setCharSequence(int a, CharSequence b, Charset c) { return source.setCharSequence(a, b, c); }
    public FriendlyByteBuf setChar(int a, int b) { source.setChar(a, b); return this; }
    public FriendlyByteBuf setDouble(int a, double b) { source.setDouble(a, b); return this; }
    public FriendlyByteBuf setFloat(int a, float b) { source.setFloat(a, b); return this; }
    public FriendlyByteBuf setIndex(int a, int b) { source.setIndex(a, b); return this; }
    public FriendlyByteBuf setIntLE(int a, int b) { source.setIntLE(a, b); return this; }
    public FriendlyByteBuf setInt(int a, int b) { source.setInt(a, b); return this; }
    public FriendlyByteBuf setLongLE(int a, long b) { source.setLongLE(a, b); return this; }
    public FriendlyByteBuf setLong(int a, long b) { source.setLong(a, b); return this; }
    public FriendlyByteBuf setMediumLE(int a, int b) { source.setMediumLE(a, b); return this; }
    public FriendlyByteBuf setMedium(int a, int b) { source.setMedium(a, b); return this; }
    public FriendlyByteBuf setShortLE(int a, int b) { source.setShortLE(a, b); return this; }
    public FriendlyByteBuf setShort(int a, int b) { source.setShort(a, b); return this; }
    public FriendlyByteBuf setZero(int a, int b) { source.setZero(a, b); return this; }
    public FriendlyByteBuf skipBytes(int a) { source.skipBytes(a); return this; }
    public ByteBuf slice() { return source.slice(); }
    public ByteBuf slice(int a, int b) { return source.slice(a, b); }
    public String toString() { return source.toString(); }
    public String toString(Charset a) { return source.toString(a); }
    public String toString(int a, int b, Charset c) { return source.toString(a, b, c); }
    public FriendlyByteBuf touch() { source.touch(); return this; }
    public FriendlyByteBuf touch(Object a) { source.touch(a); return this; }
    public ByteBuf unwrap() { return source.unwrap(); }
    public int writableBytes() { return source.writableBytes(); }
    public FriendlyByteBuf writeBoolean(boolean a) { source.writeBoolean(a); return this; }
    public FriendlyByteBuf writeByte(int a) { source.writeByte(a); return this; }
    public FriendlyByteBuf writeBytes(byte[] a, int b, int c) { source.writeBytes(a, b, c); return this; }
    public FriendlyByteBuf writeBytes(byte[] a) { source.writeBytes(a); return this; }
    public FriendlyByteBuf writeBytes(ByteBuf a, int b, int c) { source.writeBytes(a, b, c); return this; }
    public FriendlyByteBuf writeBytes(ByteBuf a, int b) { source.writeBytes(a, b); return this; }
    public FriendlyByteBuf writeBytes(ByteBuf a) { source.writeBytes(a); return this; }
    public int writeBytes(InputStream a, int b) throws IOException { return source.writeBytes(a, b); }
    public FriendlyByteBuf writeBytes(ByteBuffer a) { source.writeBytes(a); return this; }
    public int writeBytes(FileChannel a, long b, int c) throws IOException { return source.writeBytes(a, b, c); }
    public int writeBytes(ScatteringByteChannel a, int b) throws IOException { return source.writeBytes(a, b); }
    public int writeCharSequence(CharSequence a, Charset b) { return source.writeCharSequence(a, b); }
    public FriendlyByteBuf writeChar(int a) { source.writeChar(a); return this; }
    public FriendlyByteBuf writeDouble(double a) { source.writeDouble(a); return this; }
    public FriendlyByteBuf writeFloat(float a) { source.writeFloat(a); return this; }
    public FriendlyByteBuf writeIntLE(int a) { source.writeIntLE(a); return this; }
    public FriendlyByteBuf writeInt(int a) { source.writeInt(a); return this; }
    public FriendlyByteBuf writeLongLE(long a) { source.writeLongLE(a); return this; }
    public FriendlyByteBuf writeLong(long a) { source.writeLong(a); return this; }
    public FriendlyByteBuf writeMediumLE(int a) { source.writeMediumLE(a); return this; }
    public FriendlyByteBuf writeMedium(int a) { source.writeMedium(a); return this; }
    public FriendlyByteBuf writeShortLE(int a) { source.writeShortLE(a); return this; }
    public FriendlyByteBuf writeShort(int a) { source.writeShort(a); return this; }
    public FriendlyByteBuf writeZero(int a) { source.writeZero(a); return this; }
    public int writerIndex() { return source.writerIndex(); }
    public FriendlyByteBuf writerIndex(int a) { source.writerIndex(a); return this; }
}
