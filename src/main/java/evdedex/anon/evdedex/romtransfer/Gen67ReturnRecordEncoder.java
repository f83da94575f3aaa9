/*
 * Rebuilds a 232-byte decoded gen 6/7 record by cloning the archived original and overwriting it
 * with the live record's values, then re-encodes it with Gen6RecordCodec. Games that
 * Gen7StorageWriter supports get the wider species, move and ball limits; all others get gen 6
 * limits. Live values that are out of range either keep the archived value or fall back to a
 * default, so the archive acts as the base for anything the live record can't supply.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

/**
 * Rebuilds a PK6/PK7 from its archived decoded origin record by overwriting the fields the live
 * record carries, then re-encodes it.
 */
public final class Gen67ReturnRecordEncoder {

  private Gen67ReturnRecordEncoder() {
  }

  public static byte[] encode(RomPokemonRecord live, byte[] archivedDecoded) {
    if (archivedDecoded == null || archivedDecoded.length != 232)
      throw new IllegalArgumentException("Missing decoded PK6/PK7 origin archive");
    int maxSpecies = Gen7StorageWriter.supports(live.sourceGame) ? 807 : 721;
    int maxMove = Gen7StorageWriter.supports(live.sourceGame) ? 728 : 621;
    if (live.rawSpeciesIndex < 1 || live.rawSpeciesIndex > maxSpecies)
      throw new IllegalArgumentException("Species does not exist in the origin generation");
    // The clone keeps the caller's archive unchanged.
    byte[] out = archivedDecoded.clone();
    int originalSpecies = u16(out, 0x08);
    putU16(out, 0x08, live.rawSpeciesIndex);
    // The u32 at 0x3C is zeroed only when the species differs from the archived one.
    if (originalSpecies != live.rawSpeciesIndex)
      putU32(out, 0x3C, 0L);
    putU16(out, 0x0A, Math.max(0, live.heldItemIndex));
    putU32(out, 0x10, Integer.toUnsignedLong(live.experience));
    putU32(out, 0x18, live.pid);
    // A null nature looks up "", and any negative index keeps the archived nature byte.
    int nature = RadicalRedSaveReader.natureIndex(live.nature == null ? "" : live.nature);
    if (nature >= 0)
      out[0x1C] = (byte) nature;
    for (int i = 0; i < 6; i++)
      out[0x1E + i] = (byte) clamp(live.evs[i], 0, 252);
    for (int i = 0; i < 4; i++) {
      int before = u16(out, 0x5A + i * 2), move = live.moveIndices[i];
      // An out-of-range move keeps the archived move, and PpRefill receives the before and after
      // values for slot i.
      if (move < 0 || move > maxMove)
        move = before;
      putU16(out, 0x5A + i * 2, move);
      PpRefill.apply(out, 0x62, 0x66, i, before, move, live);
    }
    // The top two bits of the word are kept, and each IV is packed into its own 5 bits. Example:
    // six IVs of 31 give 0x3FFFFFFF below those two bits.
    long iv = u32(out, 0x74) & 0xC0000000L;
    for (int i = 0; i < 6; i++)
      iv |= (long) clamp(live.ivs[i], 0, 31) << (i * 5);
    putU32(out, 0x74, iv);
    // Friendship goes to 0xA2 when byte 0x93 is 1, otherwise to 0xCA.
    out[(out[0x93] & 0xFF) == 1 ? 0xA2 : 0xCA] = (byte) clamp(live.friendship, 0, 255);
    int maxBall = Gen7StorageWriter.supports(live.sourceGame) ? 26 : 25;
    // A ball index outside 1..maxBall (26 or 25) is written as 4.
    out[0xDC] = (byte) (live.ballIndex >= 1 && live.ballIndex <= maxBall ? live.ballIndex : 4);
    // The nickname is rewritten only when it is non-empty and differs from the name already
    // decoded at 0x40. Otherwise the stored name and the nicknamed bit stay as archived.
    if (live.nickname != null && !live.nickname.isEmpty()
        && !live.nickname.equals(VanillaGen6SaveReader.decodeName(out, 0x40, 12))) {
      writeName(out, 0x40, live.nickname);
      // Bit 31 of the IV word is the nicknamed flag.
      putU32(out, 0x74, live.nicknameIsDefault ? u32(out, 0x74) & 0x7FFF_FFFFL
          : u32(out, 0x74) | 0x8000_0000L);
    }
    return Gen6RecordCodec.encodeDecoded(out);
  }

  /**
   * Clears 26 bytes (13 UTF-16 units), so a name cut to 12 characters is always followed by a zero
   * unit. ♂ and ♀ become 0xE08E and 0xE08F; any other char is stored as its UTF-16 code unit,
   * little-endian.
   */
  static void writeName(byte[] data, int off, String name) {
    int n = Math.min(12, name.length());
    Arrays.fill(data, off, off + 26, (byte) 0);
    for (int i = 0; i < n; i++) {
      char c = name.charAt(i);
      putU16(data, off + i * 2, c == '♂' ? 0xE08E : c == '♀' ? 0xE08F : c);
    }
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  private static int u16(byte[] data, int off) {
    return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8);
  }

  private static long u32(byte[] data, int off) {
    return (data[off] & 0xFFL) | ((data[off + 1] & 0xFFL) << 8)
        | ((data[off + 2] & 0xFFL) << 16) | ((data[off + 3] & 0xFFL) << 24);
  }

  private static void putU16(byte[] data, int off, int value) {
    data[off] = (byte) value;
    data[off + 1] = (byte) (value >>> 8);
  }

  private static void putU32(byte[] data, int off, long value) {
    data[off] = (byte) value;
    data[off + 1] = (byte) (value >>> 8);
    data[off + 2] = (byte) (value >>> 16);
    data[off + 3] = (byte) (value >>> 24);
  }
}
