/*
 * Builds a 32x32 ARGB icon for a national dex number from a Nintendo DS ROM image of the four
 * listed games. On first use of a ROM path, parseRom reads the whole file, undoes the backward LZ
 * compression of the ARM9 binary, walks the NitroFS file name table to the a/0/0/7 NARC archive,
 * copies it out through the FAT and decodes its first two entries as palettes. That RomData is
 * kept in CACHE under the normalized path. extractFrame0Argb then reads the species' palette bank
 * from a byte table inside the decompressed ARM9, LZ77-decodes the species' NCGR tile entry from
 * the NARC and maps its pixel indices through palette 0. A failure at any step yields null rather
 * than an exception.
 */
package evdedex.anon.evdedex.romtransfer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Gen5IconExtractor {
    /**
     * Offset into the decompressed ARM9 of a one-byte-per-species table, indexed by dex number
     * minus one; parseRom rejects ROMs with fewer than 1024 bytes from here.
     */
    private static final int ICON_TABLE_OFFSET = 0x8C54D;
    /**
     * Keyed by absolute, normalized path, so two spellings of the same file share one parsed
     * RomData.
     */
    private static final Map<Path, RomData> CACHE = RomCaches.oldestOut(4);

    private Gen5IconExtractor() {}

    public static boolean isSupported(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case BLACK2, WHITE2, VOLT_WHITE_2_REDUX, BLAZE_BLACK_2_REDUX -> true;
            default -> false;
        };
    }

    /**
     * Returns 1024 ints in row-major 32x32 order, where 0 means fully transparent; returns null
     * for an unsupported game, a null path, a dex number below 1, or any parse or range failure.
     */
    public static int[] extractFrame0Argb(Path romPath, RomPokemonRecord.SourceGame game, int nationalDexNumber) {
        if (!isSupported(game) || romPath == null || nationalDexNumber < 1) return null;
        RomData data;
        try { data = CACHE.computeIfAbsent(romPath.toAbsolutePath().normalize(), Gen5IconExtractor::parseRom); }
        catch (Exception ignored) { return null; }
        if (data == null) return null;
        try {
            // Each species owns two NARC entries starting at index 10, and the first of the pair
            // is used; dex 25 gives 10 + 24 * 2 = 58.
            int graphicIdx = 10 + (nationalDexNumber - 1) * 2;
            if (nationalDexNumber - 1 >= data.arm9dec.length || graphicIdx >= data.narcFileCount) return null;
            // Low nibble of the icon table entry selects the 16-colour palette bank
            int tableVal = Byte.toUnsignedInt(data.arm9dec[ICON_TABLE_OFFSET + (nationalDexNumber - 1)]);
            int bank = tableVal & 0xF;
            int[] baseArgb = data.pal0Argb;
            // Bank 3, for example, selects colours 48 to 63 of palette 0; a palette too short for
            // the whole bank gives null.
            int bankStart = bank * 16;
            if (bankStart + 16 > baseArgb.length) return null;
            byte[] rawEntry = narcGetFile(data.narc, graphicIdx);
            byte[] decEntry = maybeDecompressLz77(rawEntry);
            NcgrImage img = parseNcgr(decEntry);
            int[] out = new int[32 * 32];
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    // Pixels outside a smaller decoded image stay 0, so the image sits in the
                    // top-left corner of the 32x32 output.
                    if (x >= img.width || y >= img.height) continue;
                    int idx = img.indices[y * img.width + x];
                    // Index 0 is the transparent slot of every bank, so it is left as 0 rather
                    // than looked up.
                    if (idx == 0) continue;
                    if (bankStart + idx >= baseArgb.length) continue;
                    out[y * 32 + x] = baseArgb[bankStart + idx];
                }
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Per-ROM results of parseRom, reused by every icon request for that ROM through CACHE.
     */
    private static final class RomData { byte[] arm9dec; byte[] narc; int narcFileCount; int[] pal0Argb; int[] pal1Argb; }

    private static RomData parseRom(Path romPath) {
        try {
            byte[] rom = Files.readAllBytes(romPath);
            // The DS header stores the ARM9 offset at 0x20 and its size at 0x2C; the range check
            // runs before the copy so a corrupt header returns null.
            long arm9Off = u32(rom, 0x20);
            long arm9Size = u32(rom, 0x2C);
            if (arm9Off < 0 || arm9Off + arm9Size > rom.length) return null;
            byte[] arm9dec = blzDecompress(Arrays.copyOfRange(rom, (int) arm9Off, (int) (arm9Off + arm9Size)));
            if (ICON_TABLE_OFFSET + 1024 > arm9dec.length) return null;
            NitroEntry root = readNitroRoot(rom);
            NitroEntry a007 = resolveNitroPath(root, "a/0/0/7");
            if (a007 == null) return null;
            // The id found in the file name table is a FAT index, which getFatFile turns into the
            // archive's byte range.
            byte[] narc = getFatFile(rom, a007.id);
            int narcFileCount = narcFileCount(narc);
            // Palette entries may or may not be LZ77-compressed; maybeDecompressLz77 returns
            // uncompressed data unchanged.
            byte[] pal0 = maybeDecompressLz77(narcGetFile(narc, 0));
            byte[] pal1 = maybeDecompressLz77(narcGetFile(narc, 1));
            RomData data = new RomData();
            data.arm9dec = arm9dec;
            data.narc = narc;
            data.narcFileCount = narcFileCount;
            data.pal0Argb = parseNclrArgb(pal0);
            data.pal1Argb = parseNclrArgb(pal1);
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

        /**
         * Node of the NitroFS tree: a directory's id is its 0xFxxx directory id, and a file's id
         * is its FAT index.
         */
        private static final class NitroEntry {
        String name;
        boolean isDir;
        int id;
        List<NitroEntry> children;
    }

    private static NitroEntry readNitroRoot(byte[] rom) {
        // Header words at 64 and 72 give the absolute offsets of the file name table and the FAT.
        long fntOffset = u32(rom, 64);
        long fatOffset = u32(rom, 72);
        // 0xF000 is the id of the root directory in the file name table
        return readNitroDir(rom, fntOffset, fatOffset, 0xF000, "");
    }

    /**
     * Each 8-byte main-table entry, indexed by the low 12 bits of dirId, holds the sub-table
     * offset relative to the FNT and the id of the directory's first file. Sub-table entries are a
     * length/type byte, the name, and for a subdirectory a 2-byte id; a zero byte ends the list.
     * Files take consecutive ids from firstFileId in listing order, and subdirectories are read
     * recursively.
     */
    private static NitroEntry readNitroDir(byte[] rom, long fntOffset, long fatOffset, int dirId, String name) {
        int mainTableEntryOffset = (int) (fntOffset + (long) (dirId & 0xFFF) * 8);
        long subTableOffset = u32(rom, mainTableEntryOffset);
        int firstFileId = u16(rom, mainTableEntryOffset + 4);

        NitroEntry dir = new NitroEntry();
        dir.name = name;
        dir.isDir = true;
        dir.id = dirId;
        dir.children = new ArrayList<>();

        int pos = (int) (fntOffset + subTableOffset);
        int fileCounter = firstFileId;
        int guard = 0;
        // Caps one directory at about 20,000 entries, so a sub-table without a zero terminator
        // cannot loop forever.
        while (guard++ <= 20_000) {
            int lenType = rom[pos] & 0xFF;
            pos++;
            if (lenType == 0) break;
            int nameLen = lenType & 0x7F;
            boolean isSubdir = (lenType & 0x80) != 0;
            String entName = new String(rom, pos, nameLen, StandardCharsets.US_ASCII);
            pos += nameLen;
            if (isSubdir) {
                int subId = u16(rom, pos);
                pos += 2;
                dir.children.add(readNitroDir(rom, fntOffset, fatOffset, subId, entName));
            } else {
                NitroEntry fileEnt = new NitroEntry();
                fileEnt.name = entName;
                fileEnt.isDir = false;
                fileEnt.id = fileCounter;
                dir.children.add(fileEnt);
                fileCounter++;
            }
        }
        return dir;
    }

    /**
     * Matches each slash-separated segment exactly and case-sensitively against the children,
     * skipping empty segments; the first match wins, and null means some segment was not found.
     */
    private static NitroEntry resolveNitroPath(NitroEntry dir, String path) {
        NitroEntry cur = dir;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            NitroEntry next = null;
            for (NitroEntry c : cur.children) {
                if (c.name.equals(part)) { next = c; break; }
            }
            if (next == null) return null;
            cur = next;
        }
        return cur;
    }

    /**
     * FAT entries are 8 bytes of absolute start and end ROM offsets; file id 3, for instance,
     * reads the entry at fatOffset + 24.
     */
    private static byte[] getFatFile(byte[] rom, int fileId) {
        long fatOffset = u32(rom, 72);
        long s = u32(rom, (int) (fatOffset + (long) fileId * 8));
        long e = u32(rom, (int) (fatOffset + (long) fileId * 8 + 4));
        return Arrays.copyOfRange(rom, (int) s, (int) e);
    }

    /**
     * The BTAF chunk follows the NARC header, whose size is at 0x0C, and its file count sits 8
     * bytes into the chunk.
     */
    private static int narcFileCount(byte[] data) {
        int headerSize = u16(data, 0x0C);
        int pos = headerSize;
        return (int) u32(data, pos + 8);
    }

    /**
     * Reads the start and end offsets of entry idx from the BTAF table, skips BTAF and then BTNF
     * by their chunk sizes, and adds both offsets to the GMIF data start, 8 bytes past the GMIF
     * chunk header. An idx outside the count throws IllegalArgumentException.
     */
    private static byte[] narcGetFile(byte[] data, int idx) {
        int headerSize = u16(data, 0x0C);
        int pos = headerSize;
        long btafChunkSize = u32(data, pos + 4);
        int fileCount = (int) u32(data, pos + 8);
        if (idx < 0 || idx >= fileCount) throw new IllegalArgumentException("NARC entry " + idx + " out of range (" + fileCount + ")");
        int p = pos + 12 + idx * 8;
        long startOff = u32(data, p);
        long endOff = u32(data, p + 4);
        pos += (int) btafChunkSize;
        long btnfChunkSize = u32(data, pos + 4);
        pos += (int) btnfChunkSize;
        int gmifDataStart = pos + 8;
        return Arrays.copyOfRange(data, gmifDataStart + (int) startOff, gmifDataStart + (int) endOff);
    }

        /**
         * Holds palette indices row-major, width * height long, with both dimensions multiples of
         * 8.
         */
        private static final class NcgrImage { int width; int height; int[] indices; }

    /**
     * Reads the character chunk 8 bytes past the file header; the tile data offset at p + 20 is
     * relative to p. A depth field of 3 gives 4 bits per pixel and 4 gives 8. Tiles are 8x8 blocks
     * placed left to right, then top to bottom.
     */
    private static NcgrImage parseNcgr(byte[] data) {
        int headerSize = u16(data, 0x0C);
        int p = headerSize + 8;
        int tilesY = u16(data, p);
        int tilesX = u16(data, p + 2);
        int depthField = (int) u32(data, p + 4);
        int bpp = 1 << (depthField - 1);
        int tileDataSize = (int) u32(data, p + 16);
        int gfxOffset = (int) u32(data, p + 20);
        int tileDataStart = p + gfxOffset;

        // An 8x8 tile takes 64 pixels * 4 bits = 32 bytes, or 64 bytes at 8 bits per pixel.
        int bytesPerTile = (bpp == 4) ? 32 : 64;
        int numTilesFromSize = tileDataSize / bytesPerTile;
        // Header dimensions may not match the tile data; derive a layout from the data size instead
        if (numTilesFromSize > 0 && tilesX * tilesY != numTilesFromSize) {
            // For example, 16 tiles become 4 wide by 4 tall (32x32 pixels), and 10 tiles become
            // round(sqrt 10) = 3 wide by ceil(10 / 3) = 4 tall.
            if (numTilesFromSize % 4 == 0) { tilesX = 4; tilesY = numTilesFromSize / 4; }
            else { tilesX = (int) Math.round(Math.sqrt(numTilesFromSize)); if (tilesX == 0) tilesX = 1; tilesY = (numTilesFromSize + tilesX - 1) / tilesX; }
        }

        int width = tilesX * 8;
        int height = tilesY * 8;
        int numTiles = tilesX * tilesY;
        int[] indices = new int[width * height];
        for (int t = 0; t < numTiles; t++) {
            int tx = t % tilesX;
            int ty = t / tilesX;
            int tileByteOff = tileDataStart + t * bytesPerTile;
            // Truncated tile data stops decoding, leaving the remaining pixels at index 0.
            if (tileByteOff + bytesPerTile > data.length) break;
            for (int row = 0; row < 8; row++) {
                if (bpp == 4) {
                    for (int col = 0; col < 4; col++) {
                        int b = data[tileByteOff + row * 4 + col] & 0xFF;
                        int px = tx * 8 + col * 2, py = ty * 8 + row;
                        // In 4-bit data the low nibble is the left pixel of the pair and the high
                        // nibble the right one.
                        indices[py * width + px] = b & 0xF;
                        indices[py * width + px + 1] = (b >> 4) & 0xF;
                    }
                } else {
                    for (int col = 0; col < 8; col++) {
                        int b = data[tileByteOff + row * 8 + col] & 0xFF;
                        int px = tx * 8 + col, py = ty * 8 + row;
                        indices[py * width + px] = b;
                    }
                }
            }
        }

        NcgrImage img = new NcgrImage();
        img.width = width; img.height = height; img.indices = indices;
        return img;
    }

    /**
     * Parses the palette chunk after the header: the colour data offset is at p + 12, and the
     * count is the chunk size minus that offset, at 2 bytes per colour. An implausible count is
     * replaced by the bytes remaining, clamped to 1..256, and a short buffer truncates the array.
     */
    private static int[] parseNclrArgb(byte[] data) {
        int headerSize = u16(data, 0x0C);
        int chunkPos = headerSize;
        long chunkSize = u32(data, chunkPos + 4);
        int p = chunkPos + 8;
        int dataOffset = (int) u32(data, p + 12);
        // For example, a chunk size of 0x218 with a data offset of 0x18 gives 0x200 / 2 = 256
        // colours.
        int nColors = (int) ((chunkSize - dataOffset) / 2);
        if (nColors <= 0 || nColors > 256) nColors = Math.min(256, Math.max(1, (data.length - (p + dataOffset)) / 2));
        int colorStart = p + dataOffset;
        int[] argb = new int[nColors];
        for (int i = 0; i < nColors; i++) {
            int off = colorStart + i * 2;
            if (off + 2 > data.length) { argb = java.util.Arrays.copyOf(argb, i); break; }
            // BGR555 to opaque ARGB8888
            int v = u16(data, off);
            int r5 = v & 0x1F;
            int g5 = (v >> 5) & 0x1F;
            int b5 = (v >> 10) & 0x1F;
            // Integer scaling maps 31 to 255 and 16 to 4080 / 31 = 131.
            int r8 = (r5 * 255) / 31;
            int g8 = (g5 * 255) / 31;
            int b8 = (b5 * 255) / 31;
            argb[i] = 0xFF000000 | (r8 << 16) | (g8 << 8) | b8;
        }
        return argb;
    }

    /**
     * The type 0x10 header is followed by a 24-bit little-endian output size. Each flag byte
     * covers 8 tokens, most significant bit first: a 0 bit is one literal byte, and a 1 bit is two
     * bytes giving length = high nibble + 3 and distance = low 12 bits + 1. Bytes b0 = 0x21 and b1
     * = 0x05, for example, copy 5 bytes starting 262 back. Copying one byte at a time lets
     * overlapping references repeat data.
     */
    private static byte[] lz77Decompress(byte[] src) {
        if ((src[0] & 0xFF) != 0x10) throw new IllegalArgumentException("Not LZ77-type10 data");
        int size = (src[1] & 0xFF) | ((src[2] & 0xFF) << 8) | ((src[3] & 0xFF) << 16);
        byte[] out = new byte[size];
        int srcPos = 4;
        int dstPos = 0;
        while (dstPos < size) {
            int flags = src[srcPos++] & 0xFF;
            for (int i = 0; i < 8 && dstPos < size; i++) {
                if ((flags & (0x80 >> i)) == 0) {
                    out[dstPos++] = src[srcPos++];
                } else {
                    int b0 = src[srcPos++] & 0xFF;
                    int b1 = src[srcPos++] & 0xFF;
                    int count = ((b0 >> 4) & 0xF) + 3;
                    int disp = ((b0 & 0xF) << 8) | b1;
                    int copyPos = dstPos - disp - 1;
                    if (copyPos < 0) throw new IllegalStateException("LZ77 back-reference before start of buffer");
                    for (int j = 0; j < count && dstPos < size; j++) {
                        out[dstPos++] = out[copyPos++];
                    }
                }
            }
        }
        return out;
    }

    private static byte[] maybeDecompressLz77(byte[] data) {
        // Data that is too short, lacks the 0x10 marker, or fails to decode is returned as given,
        // so callers can pass any entry.
        if (data.length < 4 || (data[0] & 0xFF) != 0x10) return data;
        try { return lz77Decompress(data); } catch (Exception ignored) { return data; }
    }

    /**
     * Reverses the range in place by swapping from both ends toward the middle.
     */
    private static void invertBytes(byte[] buf, int offset, int length) {
        int end = offset + length - 1;
        for (int start = offset; start < end; start++, end--) {
            byte tmp = buf[start];
            buf[start] = buf[end];
            buf[end] = tmp;
        }
    }

    // Backward LZ decompression as used for the compressed ARM9 binary
    private static byte[] blzDecompress(byte[] pakBuffer) {
        // The footer's last 4 bytes give the growth in size, the byte before them gives the footer
        // length (8..11), and the low 24 bits of the word at len - 8 give the encoded length.
        // Bytes before the encoded region are copied unchanged.
        int pakLenTotal = pakBuffer.length;
        if (pakLenTotal < 8) return pakBuffer;
        long incLen = u32(pakBuffer, pakLenTotal - 4);
        if (incLen == 0) return pakBuffer;
        int hdrLen = pakBuffer[pakLenTotal - 5] & 0xFF;
        if (hdrLen < 8 || hdrLen > 11) throw new IllegalStateException("BLZ: implausible header length " + hdrLen);
        long encLen = u32(pakBuffer, pakLenTotal - 8) & 0x00FF_FFFFL;
        if (encLen == 0 || encLen > pakLenTotal) throw new IllegalStateException("BLZ: implausible encLen " + encLen);
        int decLen = (int) (pakLenTotal - encLen);
        int pakLen = (int) (encLen - hdrLen);
        if (pakLen < 0) throw new IllegalStateException("BLZ: negative compressed length");
        // For example, a total of 0x1000 with encLen 0x800 and incLen 0x400 gives decLen 0x800 and
        // rawLen 0x1400; results above 64 MiB are rejected.
        long rawLenL = (long) decLen + encLen + incLen;
        if (rawLenL <= 0 || rawLenL > 0x400_0000L) throw new IllegalStateException("BLZ: implausible decoded length " + rawLenL);
        int rawLen = (int) rawLenL;

        byte[] rawBuffer = new byte[rawLen];
        System.arraycopy(pakBuffer, 0, rawBuffer, 0, decLen);
        byte[] compRegion = Arrays.copyOfRange(pakBuffer, decLen, decLen + pakLen);
        // The format is decoded from the end of the data backwards, so the region is reversed to
        // allow a forward loop, and the output tail is reversed back at the end.
        invertBytes(compRegion, 0, compRegion.length);

        int pakPos = 0;
        int pakEnd = compRegion.length;
        int rawPos = decLen;
        int rawEnd = rawLen;
        int flags = 0;
        int mask = 0;
        while (rawPos < rawEnd) {
            mask >>= 1;
            if (mask == 0) {
                if (pakPos == pakEnd) break;
                flags = compRegion[pakPos++] & 0xFF;
                mask = 0x80;
            }
            if ((flags & mask) == 0) {
                if (pakPos != pakEnd) rawBuffer[rawPos++] = compRegion[pakPos++];
                else break;
            } else {
                if (pakPos + 1 >= pakEnd) break;
                int posVal = (compRegion[pakPos++] & 0xFF) << 8;
                posVal |= compRegion[pakPos++] & 0xFF;
                // The length runs from 3 to 18 and the distance from 3 to 4098, both measured in
                // the reversed output.
                int len = (posVal >> 12) + 3;
                // Shortens a copy that would run past the end of the output.
                if (rawPos + len > rawEnd) len = rawEnd - rawPos;
                int disp = (posVal & 0xFFF) + 3;
                if (disp > rawPos) throw new IllegalStateException("BLZ: back-reference before start of buffer");
                for (int k = 0; k < len; k++) {
                    rawBuffer[rawPos] = rawBuffer[rawPos - disp];
                    rawPos++;
                }
            }
        }

        // Only the decoded tail is reversed; the first decLen bytes were copied in their original
        // order.
        invertBytes(rawBuffer, decLen, rawLen - decLen);
        return rawBuffer;
    }

    /**
     * Both readers are little-endian and do no bounds checks, so an offset past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int u16(byte[] bytes, int off) {
        return (bytes[off] & 0xFF) | ((bytes[off + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] bytes, int off) {
        return (bytes[off] & 0xFFL)
                | ((bytes[off + 1] & 0xFFL) << 8)
                | ((bytes[off + 2] & 0xFFL) << 16)
                | ((bytes[off + 3] & 0xFFL) << 24);
    }
}
