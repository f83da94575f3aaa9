/*
 * Locates the species-to-icon table and the icon graphics in a Gen 2 ROM by scanning its bytes,
 * then decodes one species' icon into a 32x32 ARGB array. extractArgb calls romBytes before
 * layoutFor, so a changed file is reread and its cached layout is dropped before the layout
 * lookup. Both caches are static and share the class lock. Bad arguments, an unreadable file or a
 * ROM with no recognizable layout all yield null.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Extracts Gen 2 species icons from a ROM as upscaled 32x32 ARGB pixels. */
public final class Gen2IconExtractor {

    static final int ICON_BYTES = 128; // two frames of four 2bpp tiles
    private static final int FRAME_TILES = 4;
    private static final int TILE_BYTES = 16;
    private static final int SPECIES_TABLE_ENTRIES = 251;
    private static final int MIN_POINTER_RUN = 30;
    private static final int MAX_ICON_ID = 40;

    record Layout(int speciesTable, int graphicsBase, int iconCount) {}

    /**
     * Keyed by the normalized absolute path. A null layout is stored too, so a ROM without one is
     * scanned only once.
     */
    private static final Map<String, Layout> LAYOUT_CACHE = new HashMap<>();
    private static Path cachedRomPath;
    private static long cachedRomSize;
    private static long cachedRomModified;
    private static byte[] cachedRom;

    private Gen2IconExtractor() {}

    public static int[] extractArgb(Path romPath, int nationalDex) {
        if (romPath == null || nationalDex < 1 || nationalDex > SPECIES_TABLE_ENTRIES) return null;
        try {
            byte[] rom = romBytes(romPath);
            Layout layout = layoutFor(romPath, rom);
            if (layout == null) return null;
            // This read is in bounds because the table was checked to hold 251 bytes and
            // nationalDex was limited to 1..251 above.
            int iconId = rom[layout.speciesTable() + nationalDex - 1] & 0xFF;
            if (iconId < 0 || iconId >= layout.iconCount()) return null;
            int base = layout.graphicsBase() + iconId * ICON_BYTES;
            // Only the first 64 bytes, one frame of four tiles, are decoded, so only they need to
            // lie inside the ROM.
            if (base < 0 || base + ICON_BYTES / 2 > rom.length) return null;

            int[] small = new int[16 * 16];
            for (int tile = 0; tile < FRAME_TILES; tile++) {
                int tileX = (tile % 2) * 8, tileY = (tile / 2) * 8;
                for (int row = 0; row < 8; row++) {
                    int lo = rom[base + tile * TILE_BYTES + row * 2] & 0xFF;
                    int hi = rom[base + tile * TILE_BYTES + row * 2 + 1] & 0xFF;
                    for (int bit = 0; bit < 8; bit++) {
                        // Each pixel takes its low bit from the row's first byte and its high bit
                        // from the second. For example, lo 0x80 with hi 0x00 gives shade 1 at bit
                        // 0.
                        int shade = (lo >> (7 - bit)) & 1 | ((hi >> (7 - bit)) & 1) << 1;
                        small[(tileY + row) * 16 + tileX + bit] = SHADES[shade];
                    }
                }
            }
            int[] out = new int[32 * 32];
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    // This is nearest-neighbour doubling: out pixel (5,3) copies small pixel
                    // (2,1), so each source pixel fills a 2x2 block.
                    out[y * 32 + x] = small[(y / 2) * 16 + (x / 2)];
                }
            }
            return out;
        } catch (IOException unreadable) {
            return null;
        }
    }

    private static final int[] SHADES = {
        0x00000000, 0xFFF8F8F8, 0xFF8890A0, 0xFF101018
    };

    private static synchronized Layout layoutFor(Path romPath, byte[] rom) {
        String key = romPath.toAbsolutePath().normalize().toString();
        if (LAYOUT_CACHE.containsKey(key)) return LAYOUT_CACHE.get(key);
        Layout found = locate(rom);
        LAYOUT_CACHE.put(key, found);
        return found;
    }

    private static Layout locate(byte[] rom) {
        // Every offset is tried as the start of a run of little-endian pointers in 0x4000-0x7FFF,
        // each one 128 more than the last.
        for (int off = 0; off + MIN_POINTER_RUN * 2 <= rom.length; off++) {
            int first = u16(rom, off);
            if (first < 0x4000 || first > 0x7FFF) continue;
            int run = 1;
            while (off + run * 2 + 1 < rom.length
                    && u16(rom, off + run * 2) == first + run * ICON_BYTES
                    && u16(rom, off + run * 2) <= 0x7FFF) {
                run++;
            }
            if (run < MIN_POINTER_RUN) continue;
            // The graphics sit in the run's own bank. Offset 0x12345 is bank 4, so first 0x4100
            // maps to 0x10000 + 0x100 = 0x10100.
            int bank = off / 0x4000;
            int graphics = bank * 0x4000 + (first - 0x4000);
            if (graphics < 0 || graphics + run * ICON_BYTES > rom.length) continue;
            // Look for the species-to-icon table just before the pointer run.
            for (int back = 0; back <= 8; back += 2) {
                // The table is 251 bytes ending 0 to 8 bytes before the run, and the first
                // candidate that passes wins.
                int speciesTable = off - SPECIES_TABLE_ENTRIES - back;
                if (speciesTable < 0) break;
                if (speciesTableLooksReal(rom, speciesTable, MAX_ICON_ID)) {
                    // Table ids are only checked against MAX_ICON_ID, so extractArgb rechecks them
                    // against this count, which may be smaller.
                    return new Layout(speciesTable, graphics, Math.min(run, MAX_ICON_ID));
                }
            }
        }
        return null;
    }

    /**
     * The bytes are accepted only if all 251 are below iconCount and between 20 and MAX_ICON_ID
     * distinct ids appear.
     */
    private static boolean speciesTableLooksReal(byte[] rom, int off, int iconCount) {
        if (off + SPECIES_TABLE_ENTRIES > rom.length) return false;
        boolean[] seen = new boolean[256];
        int distinct = 0;
        for (int i = 0; i < SPECIES_TABLE_ENTRIES; i++) {
            int id = rom[off + i] & 0xFF;
            if (id >= iconCount) return false;
            if (!seen[id]) { seen[id] = true; distinct++; }
        }
        return distinct >= 20 && distinct <= MAX_ICON_ID;
    }

    private static synchronized byte[] romBytes(Path romPath) throws IOException {
        Path key = romPath.toAbsolutePath().normalize();
        long size = Files.size(key);
        long modified = Files.getLastModifiedTime(key).toMillis();
        if (key.equals(cachedRomPath) && size == cachedRomSize && modified == cachedRomModified) {
            return cachedRom;
        }
        byte[] rom = Files.readAllBytes(key);
        // A reread means the file changed, so its cached layout is dropped and locate runs again.
        LAYOUT_CACHE.remove(key.toString());
        cachedRomPath = key;
        cachedRomSize = size;
        cachedRomModified = modified;
        cachedRom = rom;
        return rom;
    }

    private static int u16(byte[] b, int o) { return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8); }
}
