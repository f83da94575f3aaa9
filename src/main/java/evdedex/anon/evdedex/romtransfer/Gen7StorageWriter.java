package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Direct PK7 box storage writes for Sun/Moon and Ultra Sun/Ultra Moon saves. The box block's CRC
 * sits in the checksum table that the save's MemeCrypto signature covers, so instead of changing
 * that CRC each edit re-balances it: one empty slot is rewritten as a blank record whose two spare
 * words (0xE4, 0xE6) bring the block CRC back to the stored value. Table and signature stay valid.
 */
public final class Gen7StorageWriter {
    private static final int RECORD = 232, BOXES = 32, SLOTS = 30, BOX_LENGTH = BOXES * SLOTS * RECORD;
    private static final long BEEF = 0x42454546L;
    private static final int[] CRC = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
            CRC[i] = c;
        }
    }

    private Gen7StorageWriter() {}

    public static boolean supports(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case POKEMON_SUN, POKEMON_MOON, ULTRA_SUN, ULTRA_MOON -> true;
            default -> false;
        };
    }

    /** Exact size, "BEEF" table magic and a box block matching its CRC in the table. */
    public static boolean validate(byte[] save, RomPokemonRecord.SourceGame game) {
        if (game == null || save == null || !supports(game) || save.length != size(game)) return false;
        int table = size(game) - 0x200;
        return VanillaGen6SaveReader.u32(save, table + 0x10) == BEEF
                && crc(save, boxBase(game), BOX_LENGTH) == VanillaGen6SaveReader.u16(save, crcOffset(game));
    }

    public static void writeBoxRecord(Path save, RomPokemonRecord.SourceGame game, int box, int slot, byte[] encoded) throws IOException {
        require(game, box, slot);
        if (encoded == null || encoded.length != RECORD) throw new IOException("A boxed PK7 must be 232 bytes");
        byte[] out = Files.readAllBytes(save);
        if (!validate(out, game)) throw new IOException("Generation VII box checksum is invalid");
        int off = slotOffset(game, box, slot);
        // A slot is empty when its encryption constant is 0 (blank records and cleared slots).
        if (VanillaGen6SaveReader.u32(out, off) != 0) throw new IOException("The selected Generation VII slot is occupied");
        System.arraycopy(encoded, 0, out, off, RECORD);
        if (VanillaGen6SaveReader.tryDecode(out, off, 807) == null) throw new IOException("Encoded PK7 failed its checksum");
        balance(out, game, off);
        if (!validate(out, game)) throw new IOException("Generation VII checksum failed after insertion");
        Files.write(save, out);
    }

    public static void clearBoxRecord(Path save, RomPokemonRecord record) throws IOException {
        require(record.sourceGame, record.boxNumber, record.slotNumber);
        RomPokemonRecord.SourceGame game = record.sourceGame;
        byte[] out = Files.readAllBytes(save);
        if (!validate(out, game)) throw new IOException("Generation VII box checksum is invalid");
        int off = slotOffset(game, record.boxNumber, record.slotNumber);
        byte[] current = VanillaGen6SaveReader.tryDecode(out, off, 807);
        if (current == null || VanillaGen6SaveReader.u32(current, 0x18) != record.pid
                || VanillaGen6SaveReader.u32(current, 0x0C) != record.otid)
            throw new IOException("The selected PK7 changed after scanning");
        // Battle teams: 6 x 6 i16 slot references (box << 8 | slot, zero-based) in the BOX block.
        int team = (ultra(game) ? 0x4C00 : 0x4800) + 0x4C4, ref = (record.boxNumber - 1) << 8 | (record.slotNumber - 1);
        for (int i = 0; i < 36; i++)
            if (VanillaGen6SaveReader.u16(out, team + i * 2) == ref)
                throw new IOException("This Pokemon is in a battle team; remove it from the team in the game first");
        System.arraycopy(Gen6RecordCodec.encodeDecoded(new byte[RECORD]), 0, out, off, RECORD);
        balance(out, game, -1);
        if (!validate(out, game)) throw new IOException("Generation VII checksum failed after removal");
        Files.write(save, out);
    }

    private static void require(RomPokemonRecord.SourceGame game, int box, int slot) throws IOException {
        if (game == null || !supports(game) || box < 1 || box > BOXES || slot < 1 || slot > SLOTS)
            throw new IOException("Unsupported Generation VII storage position");
    }

    private static boolean ultra(RomPokemonRecord.SourceGame g) {
        return g == RomPokemonRecord.SourceGame.ULTRA_SUN || g == RomPokemonRecord.SourceGame.ULTRA_MOON;
    }

    private static int size(RomPokemonRecord.SourceGame g) { return ultra(g) ? 0x6CC00 : 0x6BE00; }

    private static int boxBase(RomPokemonRecord.SourceGame g) { return ultra(g) ? 0x5200 : 0x4E00; }

    /** Checksum of block 14 (box data): table at size - 0x200, 8-byte entries from +0x14, u16 at +6. */
    private static int crcOffset(RomPokemonRecord.SourceGame g) { return size(g) - 0x200 + 0x14 + 14 * 8 + 6; }

    private static int slotOffset(RomPokemonRecord.SourceGame g, int box, int slot) {
        return boxBase(g) + ((box - 1) * SLOTS + slot - 1) * RECORD;
    }

    /** CRC-16/ARC (reflected 0xA001, start 0xFFFF), inverted. */
    static int crc(byte[] d, int off, int len) {
        int c = 0xFFFF;
        for (int i = off; i < off + len; i++) c = (c >>> 8) ^ CRC[(c ^ d[i]) & 0xFF];
        return ~c & 0xFFFF;
    }

    private static boolean isBlank(byte[] d, int off) {
        if (VanillaGen6SaveReader.u32(d, off) != 0) return false;
        boolean zero = true;
        for (int i = off; i < off + RECORD && zero; i++) zero = d[i] == 0;
        if (zero) return true;
        byte[] dec = VcToPk7.decryptFromStorage(Arrays.copyOfRange(d, off, off + RECORD));
        return VanillaGen6SaveReader.u16(dec, 0x08) == 0 && VcToPk7.checksum(dec) == VanillaGen6SaveReader.u16(dec, 0x06);
    }

    /**
     * Rewrites the last empty slot other than keep as a blank (species 0, valid checksum) whose
     * spare words u at 0xE4 and v at 0xE6 are chosen so the block CRC equals the table's value.
     * With encryption constant 0 the record is unshuffled and its key stream fixed, so each word's
     * effect on the CRC is linear; the checksum word at 0x06 (u + v) is taken into account.
     */
    private static void balance(byte[] save, RomPokemonRecord.SourceGame g, int keep) throws IOException {
        int base = boxBase(g), filler = -1;
        for (int i = BOXES * SLOTS - 1; i >= 0 && filler < 0; i--) {
            int off = base + i * RECORD;
            if (off != keep && isBlank(save, off)) filler = off;
        }
        if (filler < 0) throw new IOException("The save needs one empty box slot to keep its signed checksum table valid");
        byte[] blank = new byte[RECORD];
        System.arraycopy(Gen6RecordCodec.encodeDecoded(blank), 0, save, filler, RECORD);
        int diff = crc(save, base, BOX_LENGTH) ^ VanillaGen6SaveReader.u16(save, crcOffset(g));
        if (diff == 0) return;
        int rel = filler - base;
        int[] lu = effect(rel + 0xE4), lv = effect(rel + 0xE6), ls = effect(rel + 0x06);
        for (int u = 0; u < 0x10000; u++)
            for (int v = 0; v < 0x10000; v++)
                if ((lu[u] ^ lv[v] ^ ls[(u + v) & 0xFFFF]) == diff) {
                    Gen4RecordCodec.putU16(blank, 0xE4, u);
                    Gen4RecordCodec.putU16(blank, 0xE6, v);
                    System.arraycopy(Gen6RecordCodec.encodeDecoded(blank), 0, save, filler, RECORD);
                    return;
                }
        throw new IOException("Could not balance the Generation VII box checksum");
    }

    /** CRC change caused by XOR-ing each 16-bit value into the word at pos of the box block. */
    private static int[] effect(int pos) {
        int[] bit = new int[16], all = new int[0x10000];
        for (int k = 0; k < 16; k++) {
            int c = CRC[(1 << (k & 7)) & 0xFF];
            for (int i = pos + (k >> 3) + 1; i < BOX_LENGTH; i++) c = (c >>> 8) ^ CRC[c & 0xFF];
            bit[k] = c;
        }
        for (int w = 1; w < 0x10000; w++) all[w] = all[w & (w - 1)] ^ bit[Integer.numberOfTrailingZeros(w)];
        return all;
    }
}
