package evdedex.anon.evdedex.romtransfer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/// The write half of the container codec — the counterpart of {@link SwishCrypto}: parse / re-encrypt
/// a whole save so a change to one block is re-padded and re-hashed. The trailing hash is
/// SHA-256(INTRO ++ padded payload ++ OUTRO).
public final class SwishCryptoWriter
{
	public static final int HASH_SIZE = 32;

	/// SHA-256 is seeded with {@code INTRO}, then the padded payload, then {@code OUTRO}.
	private static final int[] INTRO = {
			158, 201, 156, 215, 14, 211, 60, 68, 251, 147, 3, 220, 235, 57, 180, 42, 25, 71, 233, 99, 75, 162, 51,
			68, 22, 191, 130, 162, 186, 99, 85, 182, 61, 157, 242, 75, 95, 123, 106, 178, 98, 29, 194, 27, 104,
			229, 200, 181, 58, 5, 144, 0, 232, 168, 16, 61, 226, 236, 240, 12, 178, 237, 79, 109
	};
	private static final int[] OUTRO = {
			214, 192, 28, 89, 139, 200, 184, 203, 70, 225, 83, 252, 130, 140, 117, 117, 19, 224, 69, 223, 50,
			105, 60, 117, 240, 89, 248, 217, 162, 95, 178, 23, 224, 128, 82, 219, 234, 137, 115, 153, 117, 121,
			175, 203, 46, 128, 7, 230, 241, 38, 224, 3, 10, 230, 111, 246, 65, 191, 126, 89, 194, 174, 85, 253
	};

	static int typeSize(int type)
	{
		return switch (type)
		{
			case 3, 8, 12 -> 1;
			case 9, 13 -> 2;
			case 10, 14, 16 -> 4;
			case 11, 15, 17 -> 8;
			default -> -1;
		};
	}

	/// SHA-256 over INTRO, the first {@code whole} bytes of {@code padded}, then OUTRO.
	static byte[] hash(byte[] padded, int whole)
	{
		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(toBytes(INTRO));
			sha.update(padded, 0, whole);
			sha.update(toBytes(OUTRO));
			return sha.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

	private static byte[] toBytes(int[] in)
	{
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = (byte) in[i];
		return out;
	}

	/// Whether {@code raw} carries a valid trailing hash for its own payload.
	public static boolean isHashValid(byte[] raw)
	{
		if (raw.length <= HASH_SIZE)
			return false;
		// The hash covers the still-padded bytes, so no unpadding is needed to check it.
		byte[] computed = hash(raw, raw.length - HASH_SIZE);
		return Arrays.equals(computed, Arrays.copyOfRange(raw, raw.length - HASH_SIZE, raw.length));
	}

	/// Apply or strip the pad (XOR is its own inverse) over the first {@code length} bytes.
	private static void xorpad(byte[] buf, int length)
	{
		for (int i = 0; i < length; i++)
			buf[i] ^= (byte) SwishCrypto.PAD[i % 127];
	}

	/// One parsed block. {@link #data} is the decrypted payload; it is the only mutable part.
	public static final class Block
	{
		public final long key;
		public final int type;
		public final int subType; // element type for arrays, else 0
		private byte[] data;

		Block(long key, int type, int subType, byte[] data)
		{
			this.key = key;
			this.type = type;
			this.subType = subType;
			this.data = data;
		}

		/**
		 * The returned array is the block's own; writing into it changes the payload in place.
		 */
		public byte[] data()
		{
			return data;
		}

		/// Replace the payload. Length must match the block's current size — blocks are patched, never
		/// resized.
		public void setData(byte[] replacement)
		{
			// Equal length keeps the object size or array count, and so the file length,
			// unchanged.
			if (replacement.length != data.length)
				throw new IllegalArgumentException("block 0x" + Long.toHexString(key) + " length " + data.length + " -> " + replacement.length);
			// Copied so later edits to the caller's array do not reach the block.
			this.data = replacement.clone();
		}

		Block copy()
		{
			return new Block(key, type, subType, data.clone());
		}

		/// Bytes this block occupies when re-serialized (key + type + length/count field + payload).
		int serializedLength()
		{
			// 4 key bytes + 1 type byte, then 4 for an object size or 4 + 1 for an array count and
			// sub-type. E.g. three 2-byte elements: 5 + 5 + 6 = 16.
			int len = 5;
			if (type == SwishCryptoWriter.TYPE_OBJECT)
				len += 4;
			else if (type == SwishCryptoWriter.TYPE_ARRAY)
				len += 5;
			return len + data.length;
		}

		/// Same key, type, sub-type and payload bytes as {@code o}?
		public boolean sameAs(Block o)
		{
			return key == o.key && type == o.type && subType == o.subType && Arrays.equals(data, o.data);
		}
	}

	public static final int TYPE_OBJECT = 4;
	public static final int TYPE_ARRAY = 5;

	/// The parsed save: its blocks in order. The hash is not stored — it is recomputed on encrypt.
	public static final class Save
	{
		public final List<Block> blocks;

		Save(List<Block> blocks)
		{
			// The list is kept as given; decrypt passes an unmodifiable one, so blocks there can
			// be patched but not added or removed.
			this.blocks = blocks;
		}

		public Block find(long key)
		{
			for (Block b : blocks)
				if (b.key == key)
					return b;
			return null;
		}

		public Save deepCopy()
		{
			// Unlike a decrypted save, the copy's list is modifiable.
			List<Block> copy = new ArrayList<>(blocks.size());
			for (Block b : blocks)
				copy.add(b.copy());
			return new Save(copy);
		}

		/// Assemble a {@code Save} out of freshly-built blocks, sorted by key.
		public static Save of(List<Block> blocks)
		{
			List<Block> sorted = new ArrayList<>(blocks);
			// Keys are unsigned u32 held in a long, so signed compare gives ascending unsigned
			// order, which SwishCrypto.block requires. Duplicate keys stay adjacent but block()
			// rejects them.
			sorted.sort((x, y) -> Long.compare(x.key, y.key));
			return new Save(sorted);
		}
	}

	/// A fresh object-type block (sub-type 0) over a copy of {@code data}.
	public static Block objectBlock(long key, byte[] data)
	{
		return new Block(key, TYPE_OBJECT, 0, data.clone());
	}

	/// A fresh array block of {@code subType} over a copy of {@code data}; {@code data.length} must be a
	/// multiple of the sub-type's element size.
	public static Block arrayBlock(long key, int subType, byte[] data)
	{
		// Sub-type 3 is accepted here as 1-byte elements.
		if (typeSize(subType) <= 0 || data.length % typeSize(subType) != 0)
			throw new IllegalArgumentException("bad array");
		return new Block(key, TYPE_ARRAY, subType, data.clone());
	}

	/// A fresh scalar block of {@code type} (8 or above) over a copy of {@code data}, which must be
	/// exactly the type's size.
	public static Block valueBlock(long key, int type, byte[] data)
	{
		// type < 8 rules out type 3, which typeSize would size as one byte.
		if (typeSize(type) != data.length || type < 8)
			throw new IllegalArgumentException("bad value");
		return new Block(key, type, 0, data.clone());
	}

	/// Seal the save: serialize the blocks through their keystreams, apply the pad, then append the
	/// hash of the padded payload.
	public static byte[] encrypt(Save save)
	{
		int len = 0;
		for (Block b : save.blocks)
			len += b.serializedLength();
		byte[] out = new byte[len + HASH_SIZE];

		int off = 0;
		for (Block b : save.blocks)
		{
			putU32(out, off, b.key); // the key itself is stored unencrypted
			off += 4;

			// Keystream draws must match decrypt's order: type, size or count, sub-type, then
			// payload.
			SwishCrypto.Keystream rng = new SwishCrypto.Keystream((int) b.key);
			out[off++] = (byte)(b.type ^ (rng.next() & 0xFF));
			if (b.type == TYPE_OBJECT)
				off = put32x(out, off, b.data.length, rng); // object size = payload byte count
			else if (b.type == TYPE_ARRAY)
			{
				// E.g. 12 bytes of sub-type 10 store a count of 3; arrayBlock and decrypt both
				// guarantee an exact multiple.
				off = put32x(out, off, b.data.length / typeSize(b.subType), rng); // stored count = bytes/elementSize
				out[off++] = (byte)(b.subType ^ (rng.next() & 0xFF));
			}
			for (byte d : b.data)
				out[off++] = (byte)(d ^ (rng.next() & 0xFF));
		}

		// The pad runs across block boundaries over the whole payload but not the hash, and must
		// come before hashing.
		xorpad(out, len);
		System.arraycopy(hash(out, len), 0, out, len, HASH_SIZE);
		return out;
	}

	/// Little-endian u32 write through the keystream — the inverse of {@link #next32}.
	private static int put32x(byte[] out, int off, int v, SwishCrypto.Keystream rng)
	{
		for (int i = 0; i < 4; i++)
			out[off++] = (byte)(((v >>> (8 * i)) & 0xFF) ^ (rng.next() & 0xFF));
		return off;
	}

	/// Whether {@code raw} has a valid hash AND {@code encrypt(decrypt(raw))} is byte-identical to it.
	/// A parse failure counts as false.
	public static boolean reencryptsIdentically(byte[] raw)
	{
		// A bad hash fails without parsing.
		if (!isHashValid(raw))
			return false;
		try
		{
			return Arrays.equals(raw, encrypt(decrypt(raw)));
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/// Parse a container into ordered {@link Block}s, keeping every block so {@link #encrypt} can rewrite
	/// them: {@code [u32 key][xor'd type][optional u32 size/count][optional xor'd subtype][payload]}.
	/// The trailing hash is not checked; the last block must end exactly at the payload end.
	public static Save decrypt(byte[] raw)
	{
		if (raw.length <= HASH_SIZE)
			throw new IllegalArgumentException("too small for a SwishCrypto save");
		// Drop the trailing hash, then strip the pad from the rest.
		int len = raw.length - HASH_SIZE;
		byte[] payload = Arrays.copyOf(raw, len); // unpadded, without the trailing hash
		xorpad(payload, len);

		List<Block> blocks = new ArrayList<>();
		int off = 0;
		while (off < len)
		{
			// Five bytes: the key plus the type byte.
			if (off + 5 > len)
				throw new IllegalArgumentException("truncated block header @0x" + Integer.toHexString(off));
			// Unlike SwishCrypto.block, key order is not checked here.
			long key = u32(payload, off); off += 4; // the key itself is stored unencrypted
			SwishCrypto.Keystream rng = new SwishCrypto.Keystream((int) key);
			int type = (payload[off++] & 0xFF) ^ (rng.next() & 0xFF);

			int size;
			int subType = 0;
			// Type 0 does not match here; it reaches the scalar branch, where typeSize rejects it.
			if (type >= 1 && type <= 3)
				size = 0; // no size field, no payload
			else if (type == TYPE_OBJECT)
			{
				// Sizes of 2^31 or more turn negative as an int and are rejected below.
				size = next32(payload, off, rng); off += 4; // object: byte size of its payload
			}
			else if (type == TYPE_ARRAY)
			{
				int count = next32(payload, off, rng); off += 4; // array: element count
				subType = (payload[off++] & 0xFF) ^ (rng.next() & 0xFF); // then element type
				int es = typeSize(subType);
				if (es < 0)
					throw new IllegalArgumentException("block 0x" + Long.toHexString(key) + " bad array subtype " + subType);
				long total = (count & 0xFFFFFFFFL) * es;
				size = total > Integer.MAX_VALUE ? -1 : (int) total;
			}
			else
			{
				size = typeSize(type); // scalar: its element size
				if (size < 0)
					throw new IllegalArgumentException("block 0x" + Long.toHexString(key) + " bad type " + type);
			}
			if (size < 0 || size > len - off)
				throw new IllegalArgumentException("block 0x" + Long.toHexString(key) + " overruns payload");
			byte[] data = new byte[size];
			for (int i = 0; i < size; i++)
				data[i] = (byte)((payload[off + i] & 0xFF) ^ (rng.next() & 0xFF));
			off += size;
			blocks.add(new Block(key, type, subType, data));
		}
		if (off != len)
			throw new IllegalArgumentException("block run ended at 0x" + Integer.toHexString(off) + " not 0x" + Integer.toHexString(len));
		// Unmodifiable so the block run, and hence the file layout, stays fixed; only payloads
		// change.
		return new Save(Collections.unmodifiableList(blocks));
	}

	/// Next little-endian u32 from the stream (four {@code next()} bytes, lowest first).
	private static int next32(byte[] payload, int off, SwishCrypto.Keystream rng)
	{
		int v = 0;
		for (int i = 0; i < 4; i++)
			v |= ((payload[off + i] & 0xFF) ^ (rng.next() & 0xFF)) << (8 * i);
		return v;
	}

	static long u32(byte[] data, int offset)
	{
		return ((long)(data[offset] & 0xFF))
				| ((long)(data[offset + 1] & 0xFF) << 8)
				| ((long)(data[offset + 2] & 0xFF) << 16)
				| ((long)(data[offset + 3] & 0xFF) << 24);
	}

	static void putU32(byte[] data, int offset, long v)
	{
		// Only the low 32 bits of v are written.
		data[offset] = (byte) v;
		data[offset + 1] = (byte)(v >>> 8);
		data[offset + 2] = (byte)(v >>> 16);
		data[offset + 3] = (byte)(v >>> 24);
	}
}
