package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Path;

/** Encodes 58-byte Unbound box records. Each field is patched at its own offset over the
 * archived record, so bytes this tool does not model are kept. */
public final class UnboundStorageWriter {
    private UnboundStorageWriter() {}

    public static byte[] encode(RomPokemonRecord record, byte[] originalRecord) {
        // The archived record is cloned so the caller's copy is never changed; a missing or
        // wrong-sized one starts from 58 zero bytes.
        byte[] data = originalRecord != null && originalRecord.length == UnboundSaveReader.RECORD_SIZE
                ? originalRecord.clone() : new byte[UnboundSaveReader.RECORD_SIZE];
        put32(data, 0, record.pid);
        put32(data, 4, record.otid);
        writeTextIfChanged(data, 8, 10, record.nickname);
        writeTextIfChanged(data, 20, 7, record.otName);
        put16(data, 28, record.rawSpeciesIndex);
        put16(data, 30, record.heldItemIndex);
        put32(data, 32, record.experience);
        // A negative friendship keeps the archived byte.
        if (record.friendship >= 0) data[37] = (byte) Math.min(255, record.friendship);
        writeCfruBall(data, 38, record.ballIndex);
        // Byte 36 holds the PP-up bits for the moves stored at 39-43.
        writeCfruMoves(data, 36, 39, record.moveIndices, record.ppUps);
        // EVs and IVs are written only when known; bits 30-31 of the IV word stay as archived.
        if (record.evs != null && record.evs.length >= 6 && record.evs[0] >= 0) {
            for (int i = 0; i < 6; i++) data[44 + i] = (byte) Math.max(0, Math.min(255, record.evs[i]));
        }
        if (record.ivs != null && record.ivs.length >= 6 && record.ivs[0] >= 0) {
            long old = UnboundSaveReader.u32(data, 54);
            // Keeping bits 30-31 preserves the hidden-ability flag; with old word 0x80000000 and
            // all IVs 31 the result is 0xBFFFFFFF.
            long iv = old & 0xC0000000L;
            for (int i = 0; i < 6; i++) iv |= (long) Math.max(0, Math.min(31, record.ivs[i])) << (5 * i);
            put32(data, 54, iv);
        }
        return data;
    }

    /** Translates the ball index to CFRU's numbering before writing it. */
    static void writeCfruBall(byte[] data, int offset, int ballIndex) {
        // The archived byte is compared, so an unchanged ball leaves it untouched.
        int archived = UnboundSaveReader.cfruBallToIndex(data[offset] & 0xFF);
        if (ballIndex == archived) return;
        // Index 4 does not overwrite an archived ball outside indices 1-12.
        if (ballIndex == 4 && (archived < 1 || archived > 12)) return;
        int cfru = UnboundSaveReader.indexToCfruBall(ballIndex);
        // A ball index with no CFRU byte leaves the archived byte.
        if (cfru >= 0) data[offset] = (byte) cfru;
    }

    /** Packs four 10-bit move ids into five bytes and updates the PP-up bits of moves that
     * changed; a negative move id keeps the archived move. */
    static void writeCfruMoves(byte[] data, int ppBonusOff, int movesOff, int[] moves) {
        writeCfruMoves(data, ppBonusOff, movesOff, moves, null);
    }

    static void writeCfruMoves(byte[] data, int ppBonusOff, int movesOff, int[] moves, int[] ppUps) {
        if (moves == null || moves.length < 4) return;
        long attacks = 0;
        for (int i = 0; i < 5; i++) attacks |= (data[movesOff + i] & 0xFFL) << (8 * i);
        long packed = attacks & ~0xFF_FFFF_FFFFL;
        int bonuses = data[ppBonusOff] & 0xFF;
        for (int i = 0; i < 4; i++) {
            int old = (int) ((attacks >>> (10 * i)) & 0x3FF);
            int next = moves[i] < 0 ? old : moves[i] & 0x3FF;
            int ups = ppUps == null || i >= ppUps.length ? -1 : ppUps[i];
            // Each move owns 2 PP-up bits; they are rewritten only when the move or its requested
            // PP-up count differs.
            if (next != old || (ups >= 0 && ups != ((bonuses >>> (2 * i)) & 3))) {
                // An empty move (id 0) always gets 0 PP-ups, as does a changed move given no
                // count.
                bonuses = (bonuses & ~(3 << (2 * i))) | ((next == 0 ? 0 : Math.max(0, ups)) << (2 * i));
            }
            // Ids are cut to 10 bits, so an id of 1024 or more wraps.
            packed |= ((long) next) << (10 * i);
        }
        for (int i = 0; i < 5; i++) data[movesOff + i] = (byte) (packed >>> (8 * i));
        data[ppBonusOff] = (byte) bonuses;
    }

    static void writeTextIfChanged(byte[] data, int offset, int len, String text) {
        if (text == null) return;
        String old = RadicalRedSaveReader.decodeGen3Text(data, offset, len);
        // An empty decode that does not start with the 0xFF terminator may be text this codec
        // cannot read, so it is left untouched.
        boolean readable = !old.isEmpty() || (data[offset] & 0xFF) == 0xFF;
        // Names are rewritten only when they differ, so unchanged names keep their archived
        // padding bytes.
        if (readable && !text.equals(old)) {
            System.arraycopy(RadicalRedSaveReader.encodeGen3Text(text, len), 0, data, offset, len);
        }
    }

    public static boolean isEmpty(Path savePath, int box, int slot) throws IOException {
        return HackBoxStorage.isSlotEmpty(savePath, RomPokemonRecord.SourceGame.UNBOUND, box, slot);
    }

    public static void write(Path savePath, int box, int slot, byte[] record) throws IOException {
        // Only full 58-byte records reach the save; anything else throws.
        if (record != null && record.length == UnboundSaveReader.RECORD_SIZE) {
            HackBoxStorage.writeBox(savePath, RomPokemonRecord.SourceGame.UNBOUND, box, slot, record);
            return;
        }
        throw new IOException("Unbound record must be 58 bytes");
    }

    private static void put16(byte[] data, int offset, int value) {
        // Little-endian; only the low 16 bits of value are stored.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    private static void put32(byte[] data, int offset, long value) {
        // Little-endian; only the low 32 bits of value are stored.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }
}
