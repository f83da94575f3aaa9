package evdedex.anon.evdedex.romtransfer;

/// Read side of the SwishCrypto save container.
///
/// <b>File layout:</b> a flat run of {@code [u32 key][u8 type][payload]} blocks, each xor'd field by
/// field against a keystream seeded from its key, with a fixed 127-byte pad pattern xor'd over the
/// whole payload, followed by a trailing {@code 0x20}-byte hash.
///
/// <b>Type byte</b> (after the keystream is xor'd out): {@code 0..3} carries no payload; {@code 4}
/// an object with a 4-byte length prefix; {@code 5} an array = a 4-byte element count, then a 1-byte
/// element type, then the elements; {@code 8..17} scalars of 1, 2, 4 or 8 bytes.
///
/// Keys are read unsigned and must ascend through the file.
public final class SwishCrypto
{
	private SwishCrypto() {}

	/// 127-byte fixed pad; the payload is xor'd with it cyclically.
	static final int[] PAD = {
			160, 146, 209, 6, 7, 219, 50, 161, 174, 1, 245, 197, 30, 132, 79, 227, 83, 202, 55, 244, 167, 176,
			77, 160, 24, 183, 194, 151, 218, 95, 83, 43, 117, 250, 72, 22, 248, 212, 138, 111, 97, 5, 244, 226,
			253, 4, 181, 163, 15, 252, 68, 146, 203, 50, 230, 27, 185, 177, 46, 1, 176, 86, 83, 54, 210, 209,
			80, 61, 222, 91, 46, 14, 82, 253, 223, 47, 123, 202, 99, 80, 164, 103, 93, 35, 23, 192, 82, 225,
			166, 48, 124, 43, 182, 112, 54, 91, 42, 39, 105, 51, 245, 99, 123, 54, 63, 38, 155, 163, 237, 122,
			83, 0, 164, 72, 179, 80, 158, 20, 160, 82, 222, 126, 16, 43, 27, 119, 110, 0
	};

	/// The keystream the container runs on: a Xorshift32 whose seed is advanced
	/// {@code Integer.bitCount(seed)} times before the first draw, and whose {@code next()} returns the
	/// state's bytes lowest first, advancing after the 4th.
	static final class Keystream
	{
		private int state;
		private int counter;

		/**
		 * The seed is advanced once per set bit, e.g. a seed with three set bits is advanced three
		 * times before the first byte.
		 */
		Keystream(int seed)
		{
			int pop = Integer.bitCount(seed);
			for (int i = 0; i < pop; i++)
				seed = advance(seed);
			this.state = seed;
		}

		private static int advance(int key)
		{
			key ^= key << 2;
			// Must stay an unsigned shift; >> would copy the sign bit and change every stream.
			key ^= key >>> 15;
			key ^= key << 13;
			return key;
		}

		/**
		 * Bytes come lowest first, e.g. state 0x11223344 yields 0x44, 0x33, 0x22, 0x11, then the
		 * state advances.
		 */
		int next()
		{
			int out = (state >>> (8 * counter)) & 0xFF;
			if (counter == 3)
			{
				state = advance(state);
				counter = 0;
			}
			else
			{
				counter++;
			}
			return out;
		}
	}

	/// Byte width of a scalar element type, or -1 when the type is not a scalar.
	static int elementSize(int type)
	{
		// 8..11 and 12..15 share widths pairwise; 16 and 17 are 4 and 8; 3 (a boolean array's
		// element) is one byte. Other types below 8 and 18+ are not scalars.
		return switch (type)
		{
			case 3, 8, 12 -> 1;
			case 9, 13 -> 2;
			case 10, 14, 16 -> 4;
			case 11, 15, 17 -> 8;
			default -> -1;
		};
	}

	static int u16(byte[] data, int offset)
	{
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	static long u32(byte[] data, int offset)
	{
		return ((long)(data[offset] & 0xFF))
				| ((long)(data[offset + 1] & 0xFF) << 8)
				| ((long)(data[offset + 2] & 0xFF) << 16)
				| ((long)(data[offset + 3] & 0xFF) << 24);
	}

	/// Drops the trailing 32-byte hash of a raw container and xors the pad out of the rest. Returns
	/// empty when nothing precedes the hash.
	public static byte[] unpad(byte[] raw)
	{
		// Exactly 32 bytes also yields empty: it is all hash.
		if (raw.length <= 32)
			return new byte[0];
		byte[] out = new byte[raw.length - 32];
		System.arraycopy(raw, 0, out, 0, out.length);
		for (int i = 0; i < out.length; i++)
			out[i] ^= (byte) PAD[i % 127];
		return out;
	}

	/// Length of a block payload of {@code type} whose size fields start at {@code cur}; -1 = bad
	/// element type. Types up to 3 are empty; an object reads a 4-byte size; an array reads a 4-byte
	/// count, a 1-byte element type, then count x elementSize; a scalar is its element size.
	private static long payloadSize(int type, byte[] unpadded, int cur, Keystream rng)
	{
		if (type <= 3)
			return 0;
		if (type == 4)
			return u32x(unpadded, cur, rng);
		if (type == 5)
		{
			long count = u32x(unpadded, cur, rng);
			// The element type sits after the four count bytes and takes the fifth keystream byte;
			// reads must follow storage order.
			int eType = (unpadded[cur + 4] & 0xFF) ^ (rng.next() & 0xFF);
			int size = elementSize(eType);
			// count is at most 2^32-1 and size at most 8, so the long product cannot overflow.
			return size < 0 ? -1 : count * size;
		}
		// Types 6, 7 and 18+ give -1 here, which makes block() return null.
		return elementSize(type);
	}

	/// Little-endian u32 read through the keystream — first byte first, shifts {@code 8*i}.
	private static long u32x(byte[] unpadded, int cur, Keystream rng)
	{
		long v = 0;
		for (int i = 0; i < 4; i++)
			v |= (long)((unpadded[cur + i] & 0xFF) ^ (rng.next() & 0xFF)) << (8 * i);
		return v;
	}

	/// The decrypted payload of the block keyed {@code wantedKey}, or {@code null} when it is absent or
	/// the block run is out of order or malformed. Every block gets its own keystream.
	public static byte[] block(byte[] unpadded, long wantedKey)
	{
		// Keys are unsigned values in a long, so -1 lets key 0 come first and the comparison is
		// unsigned.
		long previous = -1;
		int pos = 0;
		// One to three trailing bytes cannot hold a key and are ignored.
		while (pos + 4 <= unpadded.length)
		{
			long key = u32(unpadded, pos); // the key itself is stored unencrypted
			if (key <= previous)
				return null; // keys must ascend
			previous = key;
			pos += 4;
			Keystream rng = new Keystream((int) key);
			int type = (unpadded[pos++] & 0xFF) ^ (rng.next() & 0xFF);
			// payloadSize draws the keystream bytes of the size fields, leaving rng at the
			// payload; pos is moved past them separately.
			long size = payloadSize(type, unpadded, pos, rng);
			if (type == 4)
				pos += 4; // object size field
			else if (type == 5)
				pos += 5; // array count and element type
			// size is a long, so this bound check cannot wrap.
			if (size < 0 || pos + size > unpadded.length)
				return null; // bad element type / overruns the declared payload
			// Other blocks are skipped without drawing keystream; each block seeds its own, so
			// skipping does not shift later blocks.
			if (key == wantedKey)
			{
				byte[] data = new byte[(int) size];
				for (int i = 0; i < size; i++)
					data[i] = (byte)((unpadded[pos + i] & 0xFF) ^ (rng.next() & 0xFF));
				return data;
			}
			pos += (int) size;
		}
		return null;
	}
}
