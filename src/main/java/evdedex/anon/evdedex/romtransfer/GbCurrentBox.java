package evdedex.anon.evdedex.romtransfer;

/** Which PC box a Game Boy save has open, shared by the Gen-1 and Gen-2 readers.
 *  For Gen 2 the layout (Crystal or Gold/Silver) is told apart by where a valid
 *  box-name block sits: names of letters ended by $50. When neither or both
 *  blocks look valid the save is left alone rather than guessed at. */
final class GbCurrentBox {
    private GbCurrentBox() {}

    /**
     * index is the 0-based open box. offset is where that box's data sits.
     */
    record Open(int index, int offset) {}

    /** Whether 14 box names of 9 bytes each sit at {@code offset}: every name
     *  non-empty, made of letters and ended by $50. */
    private static boolean boxNamesAt(byte[] b, int offset) {
        // 14 names of 9 bytes need 126 bytes from offset.
        if (offset + 9 * 14 > b.length) return false;
        for (int box = 0; box < 14; box++) {
            int start = offset + box * 9;
            boolean ended = false;
            // The $50 may sit at any position from 1 to 8. Bytes after it are not checked, and 9
            // bytes without it fail.
            for (int i = 0; i < 9 && !ended; i++) {
                int c = b[start + i] & 0xFF;
                if (c == 0x50) {
                    if (i == 0) return false; //a stored name is never empty from the start
                    ended = true;
                } else if (c < 0x7F) {
                    return false; //below the letter range: not a name
                }
            }
            if (!ended) return false;
        }
        return true;
    }

    static Open gen2(byte[] b) {
        // Exactly one of the two layouts must pass.
        boolean crystal = boxNamesAt(b, 0x2703), goldSilver = boxNamesAt(b, 0x2727);
        if (crystal == goldSilver) return null; //blank, or ambiguous: not ours to resolve
        int index = b[crystal ? 0x2700 : 0x2724] & 0x0F; //low nibble holds the box number
        // Indexes 14 and up are rejected rather than clamped.
        return index < 14 ? new Open(index, crystal ? 0x2D10 : 0x2D6C) : null;
    }

    static Open gen1(byte[] b) {
        // null means the language could not be told, so no box is reported.
        Boolean jpn = Gen1SaveReader.isJapanese(b);
        if (jpn == null) return null;
        int indexOffset = jpn ? 0x2842 : 0x284C;
        if (indexOffset >= b.length) return null;
        int index = b[indexOffset] & 0x7F; //bit 7 is not part of the number
        // Japanese saves allow indexes 0-7, others 0-11.
        return index < (jpn ? 8 : 12) ? new Open(index, jpn ? 0x302D : 0x30C0) : null;
    }

    /** RBY/GSC list integrity: count <= capacity, a $FF stopper right after the
     *  entries, and every entry a real species whose twin in the record agrees
     *  and whose level is sane. Eggs in gen-2 lists carry species 0xFD with no
     *  matching twin byte. */
    static boolean validList(byte[] b, int offset, int capacity, int recordSize, int levelOffset) {
        // Needs the count byte, capacity species bytes, the stopper and capacity records. For
        // capacity 6 and 48-byte records that is 2 + 6*49 = 296 bytes.
        if (offset < 0 || offset + 2 + capacity * (recordSize + 1) > b.length) return false;
        int count = b[offset] & 0xFF;
        // With count capped at capacity, the stopper index stays inside the checked range.
        if (count > capacity || (b[offset + 1 + count] & 0xFF) != 0xFF) return false;
        // Records begin after the count byte, capacity species bytes and one stopper byte.
        int records = offset + 1 + capacity + 1;
        for (int i = 0; i < count; i++) {
            int species = b[offset + 1 + i] & 0xFF;
            int level = b[records + i * recordSize + levelOffset] & 0xFF;
            // A 32-byte (box) or 48-byte (party) record size is what marks a gen-2 list here.
            boolean egg = (recordSize == 32 || recordSize == 48) && species == 0xFD;
            if (species < 1 || species == 0xFF
                || (!egg && species != (b[records + i * recordSize] & 0xFF))
                || level < 1 || level > 100) return false;
        }
        return true;
    }
}
