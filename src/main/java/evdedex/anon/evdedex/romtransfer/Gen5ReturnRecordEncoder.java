/*
 * Produces an encoded PK5 record by cloning a 136-byte decoded archive, overwriting its fields
 * from the live record, and handing the result to Gen4RecordCodec.encodeDecoded. Fields not
 * written here keep their archived bytes, and out-of-range live values fall back to archived or
 * default values.
 */
package evdedex.anon.evdedex.romtransfer;

public final class Gen5ReturnRecordEncoder {
    private Gen5ReturnRecordEncoder() {}

    /**
     * Throws IllegalArgumentException when the archive is null or not 136 bytes, or when the
     * species index is outside 1..649.
     */
    public static byte[] encode(RomPokemonRecord live, byte[] archivedDecoded) {
        if (archivedDecoded == null || archivedDecoded.length != 136) {
            throw new IllegalArgumentException("Missing decoded PK5 origin archive");
        }
        if (live.rawSpeciesIndex < 1 || live.rawSpeciesIndex > 649) {
            throw new IllegalArgumentException("Species does not exist in Generation V");
        }
        byte[] record = archivedDecoded.clone();
        Gen4RecordCodec.putU32(record, 0, live.pid);
        Gen4RecordCodec.putU16(record, 0x08, live.rawSpeciesIndex);
        // BLACK and WHITE allow items up to 632 and other games up to 638; a live item of -1 with
        // an archived 700 in a BLACK record ends up as 0.
        int maxItem = live.sourceGame == RomPokemonRecord.SourceGame.BLACK || live.sourceGame == RomPokemonRecord.SourceGame.WHITE ? 632 : 638;
        int archivedItem = u16(record, 0x0A);
        int item = (live.heldItemIndex >= 0 && live.heldItemIndex <= maxItem) ? live.heldItemIndex
                : (archivedItem <= maxItem ? archivedItem : 0);
        Gen4RecordCodec.putU16(record, 0x0A, item);
        // Written as unsigned, so a negative int keeps its bit pattern.
        Gen4RecordCodec.putU32(record, 0x10, Integer.toUnsignedLong(live.experience));
        record[0x14] = (byte) clamp(live.friendship, 0, 255);
        for (int i = 0; i < 6; i++) record[0x18 + i] = (byte) clamp(live.evs[i], 0, 255);
        for (int i = 0; i < 4; i++) {
            int oldMove = u16(record, 0x28 + i * 2);
            int wantedMove = live.moveIndices[i];
            // A move outside 0..559 keeps the archived move, and PpRefill receives both the old
            // and the new move along with the PP offsets 0x30 and 0x34.
            int move = wantedMove >= 0 && wantedMove <= 559 ? wantedMove : oldMove;
            Gen4RecordCodec.putU16(record, 0x28 + i * 2, move);
            PpRefill.apply(record, 0x30, 0x34, i, oldMove, move, live);
        }
        // Keep the top two flag bits of the IV word, replace the six 5-bit IVs
        long oldIv = u32(record, 0x38);
        long iv = oldIv & 0xC000_0000L;
        // Each IV takes 5 bits at i * 5, so a value of 31 at index 2 fills bits 10 to 14.
        for (int i = 0; i < 6; i++) iv |= ((long) clamp(live.ivs[i], 0, 31)) << (i * 5);
        Gen4RecordCodec.putU32(record, 0x38, iv);
        // A negative nature index leaves the archived nature byte unchanged.
        int nature = RadicalRedSaveReader.natureIndex(live.nature == null ? "" : live.nature);
        if (nature >= 0) record[0x41] = (byte) nature;
        // Ball indices outside 1..25 are written as 4.
        record[0x83] = (byte) (live.ballIndex >= 1 && live.ballIndex <= 25 ? live.ballIndex : 4);
        // The name is rewritten only when it differs from the one decoded from the 20 bytes at
        // 0x48. Up to 10 UTF-16 units are written, with ♂ and ♀ mapped to 0x246D and 0x246E,
        // followed by a 0xFFFF terminator.
        if (live.nickname != null && !live.nickname.isEmpty()
                && !live.nickname.equals(VanillaGen4Gen5SaveReader.decodeGen5Name(record, 0x48, 20))) {
            int n = Math.min(10, live.nickname.length());
            for (int i = 0; i < n; i++) {
                char c = live.nickname.charAt(i);
                Gen4RecordCodec.putU16(record, 0x48 + i * 2, c == '♂' ? 0x246D : c == '♀' ? 0x246E : c);
            }
            Gen4RecordCodec.putU16(record, 0x48 + n * 2, 0xFFFF);
            // Bit 31 of the IV word marks a nickname: cleared for a default name and set
            // otherwise. The IV word is read again here so the IVs written above are kept.
            Gen4RecordCodec.putU32(record, 0x38, live.nicknameIsDefault ? (u32(record, 0x38) & 0x7FFF_FFFFL) : (u32(record, 0x38) | 0x8000_0000L));
        }
        return Gen4RecordCodec.encodeDecoded(record);
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static int u16(byte[] bytes, int off) { return (bytes[off] & 0xFF) | ((bytes[off + 1] & 0xFF) << 8); }
    private static long u32(byte[] bytes, int off) { return (bytes[off] & 0xFFL) | ((bytes[off + 1] & 0xFFL) << 8) | ((bytes[off + 2] & 0xFFL) << 16) | ((bytes[off + 3] & 0xFFL) << 24); }
}
