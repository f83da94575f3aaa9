package evdedex.anon.evdedex.romtransfer;

/**
 * Encodes one live Pokemon's fields over its archived 80-byte Gaia PC record.
 */
final class GaiaRecordEncoder {

    private GaiaRecordEncoder() {
    }

    /** Writes the live fields over a copy of the archived record; the rest of the record is kept as it was. */
    static byte[] encode(RomPokemonRecord live, byte[] archived) {
	if (archived == null || archived.length != 80) {
	    throw new IllegalArgumentException("Missing archived Pokemon Gaia record");
	}
	byte[] out = archived.clone();
	putU32(out, 0, live.pid);
	putU32(out, 4, live.otid);
	putU16(out, 28, 0);
	putU16(out, 32, live.rawSpeciesIndex);
	putU16(out, 34, Math.max(0, live.heldItemIndex));
	putU32(out, 36, Integer.toUnsignedLong(live.experience));
	out[41] = (byte) Math.max(0, Math.min(255, live.friendship));
	// Moves: only slots with a live move are replaced; PP follows the new move.
	for (int i = 0; i < 4; i++) {
	    if (live.moveIndices == null || i >= live.moveIndices.length || live.moveIndices[i] < 0) {
		continue;
	    }
	    int old = u16(out, 44 + i * 2);
	    putU16(out, 44 + i * 2, live.moveIndices[i]);
	    PpRefill.applyGen3(out, 52, 40, i, old, live.moveIndices[i], live);
	}
	if (live.evs != null && live.evs.length == 6) {
	    for (int i = 0; i < 6; i++) {
		if (live.evs[i] >= 0) {
		    out[56 + i] = (byte) Math.min(255, live.evs[i]);
		}
	    }
	}
	if (live.ivs != null && live.ivs.length == 6 && live.ivs[0] >= 0) {
	    // Only bit 30 of the old word is kept; IVs fill bits 0-29, the ability bit is bit 31.
	    long word = u32(out, 72) & 0x4000_0000L;
	    for (int i = 0; i < 6; i++) {
		word |= (long) Math.max(0, Math.min(31, live.ivs[i])) << (i * 5);
	    }
	    word |= (long) (live.abilityIndexOrId & 1) << 31;
	    putU32(out, 72, word);
	}
	// The ball sits in bits 10-14 of the origin word.
	if (live.ballIndex >= 1 && live.ballIndex <= 31) {
	    int bits = u16(out, 70);
	    putU16(out, 70, (bits & 0x83FF) | (live.ballIndex << 10));
	}
	UnboundStorageWriter.writeTextIfChanged(out, 8, 10, live.nickname);
	UnboundStorageWriter.writeTextIfChanged(out, 20, 7, live.otName);
	return out;
    }

    private static int u16(byte[] b, int o) {
	return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int o) {
	return u16(b, o) & 0xFFFFL | ((long) u16(b, o + 2) << 16);
    }

    private static void putU16(byte[] b, int o, int v) {
	b[o] = (byte) v;
	b[o + 1] = (byte) (v >>> 8);
    }

    private static void putU32(byte[] b, int o, long v) {
	b[o] = (byte) v;
	b[o + 1] = (byte) (v >>> 8);
	b[o + 2] = (byte) (v >>> 16);
	b[o + 3] = (byte) (v >>> 24);
    }
}
