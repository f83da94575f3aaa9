package evdedex.anon.evdedex.romtransfer;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Pulls the party menu icons straight out of a Gen-3 ROM through the game's
 * own icon tables: a pointer table with one 4bpp icon per species, a palette
 * index per species and the icon palettes. Frame 0 of each icon is the 32x32
 * cell that gets drawn.
 *
 * The configured offsets are tried first; when they do not hold a usable
 * table, the ROM is scanned for one by content.
 */
public final class Gen3IconExtractor {
    /**
     * A 32x32 frame at 4bpp is 32*32/2 = 512 bytes.
     */
    private static final int FRAME_BYTES = 0x200;
    private static final int FRAMES_PER_ICON = 2;

    private record TableConfig(int iconTable, int paletteData, int paletteIndex,
                                boolean romPaletteTable) {
        TableConfig(int iconTable, int paletteData, int paletteIndex) {
            this(iconTable, paletteData, paletteIndex, false);
        }
    }

    /**
     * Offsets are GBA bus addresses and are masked to file offsets wherever they are used.
     */
    private static final Map<RomPokemonRecord.SourceGame, TableConfig> CONFIGS =
            new HashMap<>();

    static {
        CONFIGS.put(RomPokemonRecord.SourceGame.FIRERED,
                new TableConfig(0x083D37A0, 0x083D3740, 0x083D3E80));
        CONFIGS.put(RomPokemonRecord.SourceGame.RADICAL_RED,
                new TableConfig(0x083D37A0, 0x083D3740, 0x083D3E80, true));
        CONFIGS.put(RomPokemonRecord.SourceGame.SNAKEWOOD,
                new TableConfig(0x083BBD20, 0x08E966D8, 0x083BC400));
        CONFIGS.put(RomPokemonRecord.SourceGame.RUBY,
                new TableConfig(0x083BBD3C, 0x08E966D8, 0x083BC41C));
        CONFIGS.put(RomPokemonRecord.SourceGame.EMERALD,
                new TableConfig(0x0857BCA8, 0x08DDE1F8, 0x0857C388));
        CONFIGS.put(RomPokemonRecord.SourceGame.SAPPHIRE,
                new TableConfig(0x083BBD3C, 0x08E966D8, 0x083BC41C));
        CONFIGS.put(RomPokemonRecord.SourceGame.LEAFGREEN,
                new TableConfig(0x083D37A0, 0x083D3740, 0x083D3E80));
        CONFIGS.put(RomPokemonRecord.SourceGame.CLOVER,
                new TableConfig(0x083D37A0, 0x083D3740, 0x083D3E80));
        CONFIGS.put(RomPokemonRecord.SourceGame.GAIA,
                new TableConfig(0x083D37A0, 0x083D3740, 0x083D3E80, true));
        CONFIGS.put(RomPokemonRecord.SourceGame.BLAZING_EMERALD,
                new TableConfig(0x0857BCA8, 0x08DDE1F8, 0x0857C388));
        CONFIGS.put(RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD,
                new TableConfig(0x083D37A0, 0x083D3740, 0x083D3E80));
    }

    /**
     * The bytes of the last ROM read, reused while its path, size and
     * modification time stay the same. Only one ROM is held at a time.
     */
    private static Path cachedRomPath;
    private static long cachedRomSize;
    private static long cachedRomModified;
    private static byte[] cachedRom;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A configured table shorter than this makes the whole ROM get searched
     * for a longer one. */
    private static final int EXPANDED_ROSTER = 700;

    /** Minimum icon-likeness score for a table found by the search. */
    private static final double REAL_SPRITE_SCORE = 0.80;

    /** Longest pointer run that is counted. */
    private static final int MAX_TABLE_ENTRIES = 4096;

    /** A table counts as valid once enough of its first entries look like
     * icon pointers. */
    private static final Map<String, Boolean> TABLE_VALID = new HashMap<>();
    private static final int VALIDATION_SAMPLE = 60;
    private static final int VALIDATION_REQUIRED = 48;

    /** Length of each rom's pointer run: one count per file, not per
     * species. */
    private static final Map<String, Integer> TABLE_LENGTHS = new HashMap<>();

    private static final Map<String, Tables> RESOLVED = new HashMap<>();

    /** Palette data offset of roms whose icon table moved away from the
     * configured address. */
    private static final Map<String, Integer> PALETTE_DATA = new HashMap<>();

    /**
     * Palettes found through a palette table inside the ROM: palette index ->
     * offset of that palette's data. Absent = the configured palette data.
     */
    private static final Map<String, int[]> ROM_PALETTES = new HashMap<>();

    private Gen3IconExtractor() {
    }

    public static boolean isSupported(RomPokemonRecord.SourceGame game) {
        return CONFIGS.containsKey(game);
    }

    /**
     * Synchronized on the class, so the single cached ROM is swapped by one thread at a time.
     */
    private static synchronized byte[] romBytes(Path romPath) throws IOException {
        Path resolved = romPath.toAbsolutePath().normalize();
        long size = Files.size(resolved);
        long modified = Files.getLastModifiedTime(resolved).toMillis();
        // The cache key is path plus size plus modification time, so an edited file is reread.
        // Callers all share the returned array.
        if (!resolved.equals(cachedRomPath) || size != cachedRomSize
                || modified != cachedRomModified) {
            cachedRom = Files.readAllBytes(resolved);
            cachedRomPath = resolved;
            cachedRomSize = size;
            cachedRomModified = modified;
        }
        return cachedRom;
    }

    /** Does the table at this offset hold icon pointers? Enough of its first
     * entries must point into the ROM with room for a full icon behind them. */
    private static synchronized boolean hasRealIconTable(byte[] rom, int tableOff,
                                                          String cacheKey) {
        Boolean cached = TABLE_VALID.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        int valid = 0;
        for (int i = 0; i < VALIDATION_SAMPLE; i++) {
            int entryOff = tableOff + i * 4;
            if (entryOff + 4 > rom.length) {
                break;
            }
            int ptr = u32(rom, entryOff);
            int addrHigh = ptr >>> 24;
            if (addrHigh != 0x08 && addrHigh != 0x09) {
                continue;
            }
            // High byte 0x08 or 0x09 marks a GBA ROM address. Masking to 25 bits gives the file
            // offset, so 0x083D37A0 becomes 0x3D37A0.
            int offset = ptr & 0x1FFFFFF;
            // Requires room for both frames. An offset of 0 (pointer 0x08000000) is not counted.
            if (offset > 0 && offset + FRAME_BYTES * FRAMES_PER_ICON <= rom.length) {
                valid++;
            }
        }
        // 48 of 60 means 80% of the sampled entries must pass.
        boolean ok = valid >= VALIDATION_REQUIRED;
        TABLE_VALID.put(cacheKey, ok);
        return ok;
    }

    /**
     * Frame 0 of a species' icon as ARGB pixels, 32x32 row-major. Null when
     * the game is unsupported, the ROM lacks usable tables or any structural
     * check fails.
     */
    public static int[] extractFrame0Argb(Path romPath, RomPokemonRecord.SourceGame game,
                                          int rawSpeciesIndex) {
        TableConfig config = CONFIGS.get(game);
        if (config == null || romPath == null || rawSpeciesIndex < 0) {
            return null;
        }
        try {
            byte[] rom = romBytes(romPath);
            // The game is part of the key, so one file read as two games keeps separate table
            // results. Size and modification time are too, so an edited file is resolved again.
            Path keyPath = romPath.toAbsolutePath().normalize();
            String cacheKey = keyPath + ":" + Files.size(keyPath) + ":"
                    + Files.getLastModifiedTime(keyPath).toMillis() + ":" + game.name();
            Tables tables = resolveTables(rom, config, cacheKey);
            // Validity is cached per key, not per offset, so the first table checked for a key
            // decides all later calls. This check runs on the resolved table, which may differ
            // from the configured one.
            if (!hasRealIconTable(rom, tables.iconTable(), cacheKey)) {
                return null;
            }
            int iconTableOff = tables.iconTable();
            // The species index must fall inside the resolved pointer run. Entries past it are not
            // icon pointers.
            if (rawSpeciesIndex >= tables.count()) {
                return null;
            }
            int ptrOff = iconTableOff + rawSpeciesIndex * 4;
            if (ptrOff + 4 > rom.length) {
                return null;
            }
            int iconPtr = u32(rom, ptrOff);
            int addrHigh = iconPtr >>> 24;
            if (addrHigh != 0x08 && addrHigh != 0x09) {
                return null;
            }
            int iconDataOff = iconPtr & 0x1FFFFFF;
            if (iconDataOff + FRAME_BYTES * FRAMES_PER_ICON > rom.length) {
                return null;
            }

            int paletteIdxOff = tables.paletteIndex();
            // The palette index table holds one byte per species.
            if (paletteIdxOff + rawSpeciesIndex >= rom.length) {
                return null;
            }
            int palIdx = rom[paletteIdxOff + rawSpeciesIndex] & 0xFF;
            int[] palette = new int[16];
            // Palettes come either from a palette table found in the ROM or
            // from the configured palette data, 0x20 bytes per palette.
            int palAddr;
            int[] romPalettes = romPalettesFor(cacheKey);
            // Once a ROM palette table is recorded for this key, it replaces the configured
            // palette data. For games configured with a ROM palette table but none found, every
            // icon is null.
            if (config.romPaletteTable() || romPalettes != null) {
                if (romPalettes == null || palIdx >= romPalettes.length) {
                    return null;
                }
                palAddr = romPalettes[palIdx];
            } else {
                int paletteDataOff = paletteDataFor(cacheKey, config);
                // The index is reduced modulo 3 so it always lands in one of three palettes.
                // Example: palIdx 4 picks palette 1 at paletteDataOff + 0x20.
                palAddr = paletteDataOff + (palIdx % 3) * 0x20;
            }
            // palAddr is checked here because it may come from ROM data or from a shifted
            // configured offset.
            if (palAddr < 0 || palAddr + 0x20 > rom.length) {
                return null;
            }
            for (int i = 0; i < 16; i++) {
                palette[i] = bgr555ToArgb(u16(rom, palAddr + i * 2));
            }

            int[] out = new int[32 * 32];
            // The frame is a 4x4 grid of 8x8 tiles stored tile by tile. At 4bpp each tile is 32
            // bytes, and 16 tiles make FRAME_BYTES. Example: tileY 2, tileX 1 starts at byte
            // (2*4+1)*32 = 288.
            for (int tileY = 0; tileY < 4; tileY++) {
                for (int tileX = 0; tileX < 4; tileX++) {
                    int tileOff = iconDataOff + (tileY * 4 + tileX) * 32;
                    for (int py = 0; py < 8; py++) {
                        for (int px = 0; px < 8; px += 2) {
                            int b = rom[tileOff + py * 4 + px / 2] & 0xFF;
                            int idxLo = b & 0xF;   // low nibble = even pixel
                            int idxHi = (b >> 4) & 0xF;
                            int outX = tileX * 8 + px;
                            int outY = tileY * 8 + py;
                            // Color index 0 is transparent, giving ARGB 0, regardless of the
                            // palette's first entry.
                            out[outY * 32 + outX] = idxLo == 0 ? 0 : palette[idxLo];
                            out[outY * 32 + outX + 1] = idxHi == 0 ? 0 : palette[idxHi];
                        }
                    }
                }
            }
            return out;
        } catch (IOException ex) {
            return null;
        }
    }

    private static synchronized int paletteDataFor(String cacheKey, TableConfig config) {
        Integer moved = PALETTE_DATA.get(cacheKey);
        return moved != null ? moved : config.paletteData() & 0x1FFFFFF;
    }

    private static synchronized int[] romPalettesFor(String cacheKey) {
        return ROM_PALETTES.get(cacheKey);
    }

    /**
     * Values are read little-endian. Offsets are not bounds-checked here, so callers check first.
     */
    private static int u32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8)
                | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static int bgr555ToArgb(int c) {
        // Each 5-bit channel is scaled to 8 bits: 31 becomes 255 and 16 becomes 131.
        int r = ((c & 0x1F) * 255) / 31;
        int g = (((c >> 5) & 0x1F) * 255) / 31;
        int b = (((c >> 10) & 0x1F) * 255) / 31;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Length of a rom's icon pointer run, counted once per key. */
    private static synchronized int tableLength(byte[] rom, int tableOff, String cacheKey) {
        Integer cached = TABLE_LENGTHS.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        int count = 0;
        while (tableOff + (count + 1) * 4 <= rom.length
                && count < 2048) {
            int ptr = u32(rom, tableOff + count * 4);
            if ((ptr >>> 24) != 0x08 && (ptr >>> 24) != 0x09) {
                break;
            }
            if ((ptr & 3) != 0) {
                break; // real icon pointer destinations are word-aligned
            }
            count++;
        }
        TABLE_LENGTHS.put(cacheKey, count);
        return count;
    }

    private record Tables(int iconTable, int paletteIndex, int count) {
    }

    private static synchronized Tables resolveTables(byte[] rom, TableConfig config,
                                                     String cacheKey) {
        Tables cached = RESOLVED.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // This is read before config may be rebuilt below, because the three-argument constructor
        // always sets romPaletteTable to false.
        boolean romPaletteTable = config.romPaletteTable();
        int configured = config.iconTable() & 0x1FFFFFF;
        // The pointer run length decides below whether the whole ROM is searched.
        int configuredCount = pointerRun(rom, configured);
        // A table referenced by the ROM's code near the configured address
        // means another revision with the same layout moved a bit.
        int referenced = referencedTableNear(rom, configured);
        if (referenced >= 0 && referenced != configured) {
            LOGGER.info("[transfershit] {} icon table is at 0x{}, not the configured 0x{} (another revision)",
                    cacheKey,
                    Integer.toHexString(0x8000000 + referenced),
                    Integer.toHexString(0x8000000 + configured));
            // Palette data lying close to the configured table moves along
            // with it.
            int shift = referenced - configured;
            int paletteData = config.paletteData() & 0x1FFFFFF;
            // Only palette data within 4096 bytes of the configured table is assumed to move with
            // it. The palette index offset is always shifted.
            if (Math.abs(paletteData - configured) < MAX_TABLE_ENTRIES) {
                paletteData += shift;
            }
            config = new TableConfig(0x08000000 + referenced, 0x08000000 + paletteData,
                    config.paletteIndex() + shift);
            configured = referenced;
            configuredCount = pointerRun(rom, configured);
            // Recorded so paletteDataFor returns the moved offset for this key.
            PALETTE_DATA.put(cacheKey, paletteData);
        }
        Tables result = new Tables(configured, config.paletteIndex() & 0x1FFFFFF, configuredCount);
        // Too short a run at the configured offset: scan the whole ROM for
        // long pointer runs and take the one that looks most like icons.
        boolean searched = false;
        // The full-ROM scan runs only when the configured run is shorter than EXPANDED_ROSTER.
        if (configuredCount < EXPANDED_ROSTER) {
        int bestTable = -1;
        int bestCount = 0;
        double bestScore = 0;
        // A run found here is followed by a jump to its end, so each run is scored once from its
        // first entry only. Example: a run of 3 at t=100 skips to t=112 after the loop's own +4.
        for (int t = 0; t + 4 <= rom.length; t += 4) {
            int count = pointerRun(rom, t);
            if (count >= EXPANDED_ROSTER) {
                double score = spriteScore(rom, t);
                if (score > bestScore) {
                    bestTable = t;
                    bestCount = count;
                    bestScore = score;
                }
            }
            if (count > 0) {
                t += (count - 1) * 4;
            }
        }
        // Only the highest score counts, and it must reach 0.80 to replace the configured table.
        if (bestTable >= 0 && bestScore >= REAL_SPRITE_SCORE) {
            result = new Tables(bestTable,
                    paletteIndexFor(rom, bestTable, bestCount, config), bestCount);
            searched = true;
            LOGGER.info("[transfershit] {} icon table found at 0x{} ({} entries, score {}) - the configured 0x{} only had {}",
                    cacheKey,
                    Integer.toHexString(0x8000000 + bestTable), bestCount,
                    String.format("%.2f", bestScore),
                    Integer.toHexString(0x8000000 + configured), configuredCount);
        }
        }
        // Tables found by search have no configured palettes, so palettes are looked up in the
        // ROM.
        if (romPaletteTable || searched) {
            result = withRomPalettes(rom, result, cacheKey);
        }
        RESOLVED.put(cacheKey, result);
        return result;
    }

    private static int pointerRun(byte[] rom, int off) {
        int n = 0;
        while (off + (n + 1) * 4 <= rom.length && n < MAX_TABLE_ENTRIES) {
            int ptr = u32(rom, off + n * 4);
            if ((ptr >>> 24) != 0x08 && (ptr >>> 24) != 0x09) {
                break;
            }
            if ((ptr & 3) != 0) {
                break;
            }
            n++;
        }
        return n;
    }

    /** Icon-likeness 0..1 of entries sampled across a table: real icons have
     * transparent borders and use few colors. */
    private static double spriteScore(byte[] rom, int table) {
        double total = 0;
        int sampled = 0;
        // Samples entries 8, 25, …, 892 (53 entries), which spreads the check across a large
        // roster.
        for (int e = 8; e <= 900; e += 17) {
            int entry = table + e * 4;
            if (entry + 4 > rom.length) {
                break;
            }
            int ptr = u32(rom, entry);
            if ((ptr >>> 24) != 0x08 && (ptr >>> 24) != 0x09) {
                continue;
            }
            int f = ptr & 0x1FFFFFF;
            // Only frame 0 has to fit here, unlike the two frames required when validating.
            if (f < 0 || f + FRAME_BYTES > rom.length) {
                continue;
            }
            int border = 0;
            int transparent = 0;
            boolean[] used = new boolean[16];
            for (int ty = 0; ty < 4; ty++) {
                for (int tx = 0; tx < 4; tx++) {
                    int base = f + (ty * 4 + tx) * 32;
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x += 2) {
                            int byteValue = rom[base + y * 4 + x / 2] & 0xFF;
                            int px = tx * 8 + x, py = ty * 8 + y;
                            used[byteValue & 0xF] = true;
                            used[byteValue >>> 4] = true;
                            // The border is the outer 2-pixel frame: 1024 - 28*28 = 240 pixels.
                            // Because it is never 0, the ratio below cannot divide by zero.
                            if (px < 2 || px > 29 || py < 2 || py > 29) {
                                border += 2;
                                if ((byteValue & 0xF) == 0) {
                                    transparent++;
                                }
                                if ((byteValue >>> 4) == 0) {
                                    transparent++;
                                }
                            }
                        }
                    }
                }
            }
            // More than 12 colors counts against the entry.
            int colors = 0;
            for (boolean u : used) {
                if (u) {
                    colors++;
                }
            }
            // Example: 13 colors score 0.75, 14 score 0.5 and 16 score 0.
            double paletteScore = colors <= 12 ? 1.0 : Math.max(0, (16 - colors) / 4.0);
            // Transparency of the border weighs three times as much as the palette count.
            total += 0.75 * ((double) transparent / border) + 0.25 * paletteScore;
            sampled++;
        }
        return sampled == 0 ? 0 : total / sampled;
    }

    /** The palette index table right behind the icon table or right before
     * it: the one whose values are nearly all in the 0..5 range. Falls back
     * to the configured offset. */
    private static int paletteIndexFor(byte[] rom, int table, int count,
                                       TableConfig config) {
        // Candidates are right after the pointers (count*4 bytes) or one byte per species before
        // the table.
        for (int candidate : new int[] {table + count * 4, table - count}) {
            if (candidate >= 0 && candidate + count <= rom.length) {
                int inRange = 0;
                for (int i = 0; i < count; i++) {
                    if ((rom[candidate + i] & 0xFF) <= 5) {
                        inRange++;
                    }
                }
                // At least 98% must be in range. Example: 700 entries need 686 in range.
                if (inRange * 100 >= count * 98) {
                    return candidate;
                }
            }
        }
        return config.paletteIndex() & 0x1FFFFFF;
    }

    /**
     * Finds a palette table inside the ROM (8-byte entries: palette pointer,
     * tag) and the palette index table that goes with the icon table, and
     * records each palette's data offset for this rom.
     */
    private static Tables withRomPalettes(byte[] rom, Tables tables, String cacheKey) {
        // Candidate palette tables: two consecutive entries tagged 0xDAC0 and
        // 0xDAC1, both pointing at palette data.
        List<Integer> paletteTables = new ArrayList<>();
        // Palette table entries are 8 bytes: a ROM pointer, a u16 tag and a u16 zero.
        for (int i = 0; i + 16 <= rom.length; i += 4) { // pointer-aligned
            if (u16(rom, i + 4) != 0xDAC0 || u16(rom, i + 6) != 0) continue;
            if (u16(rom, i + 12) != 0xDAC1 || u16(rom, i + 14) != 0) continue;
            if (paletteAt(rom, i) < 0 || paletteAt(rom, i + 8) < 0) continue;
            paletteTables.add(i);
        }
        int end = tables.iconTable() + tables.count() * 4;
        int before = tables.iconTable() - tables.count();
        // The header pointer pair at 0x138/0x13C can name the index table
        // when its first pointer is the icon table.
        int header = -1;
        // The first header pointer must equal the icon table exactly. The second may lie in either
        // ROM bank.
        if (rom.length >= 0x144
                && ((u32(rom, 0x138) & 0x1FFFFFF) == tables.iconTable())
                && (u32(rom, 0x138) >>> 24) == 8
                && ((u32(rom, 0x13C) >>> 24) == 8 || (u32(rom, 0x13C) >>> 24) == 9)) {
            header = u32(rom, 0x13C) & 0x1FFFFFF;
        }
        // Candidates are the header-named table, then the table's end and start each with 0 to 12
        // bytes of padding. A -1 header is skipped by the c < 0 test below.
        int[] indexCandidates = new int[] {header, end, end + 4, end + 8, end + 12,
                before, before - 4, before - 8, before - 12};
        // How often each candidate is pointed at anywhere in the ROM.
        Map<Integer, Integer> hits = new HashMap<>();
        for (Integer integer : paletteTables) {
            int t = integer;
            hits.put(t, 0);
        }
        for (int c : indexCandidates) {
            hits.put(c, 0);
        }
        // One pass over the ROM counts pointers to every candidate at once.
        for (int o = 0; o + 4 <= rom.length; o += 4) { // one pass, not one per candidate
            int w = u32(rom, o);
            if ((w >>> 24) != 8 && (w >>> 24) != 9) continue;
            Integer n = hits.get(w & 0x1FFFFFF);
            if (n != null) hits.put(w & 0x1FFFFFF, n + 1);
        }
        // The most referenced palette table wins; unreferenced ones never do.
        int paletteTable = -1;
        for (int t : paletteTables) {
            // Unreferenced palette tables are skipped. Ties keep the earlier table.
            if (hits.get(t) <= 0) continue;
            if (paletteTable < 0 || hits.get(t) > hits.get(paletteTable)) {
                paletteTable = t;
            }
        }
        int[] palettes = null;
        if (paletteTable >= 0) {
            int n = 0;
            // Reads at most 16 palettes. The 0xFFC0 mask accepts any tag from 0xDAC0 to 0xDAFF.
            while (n < 16 && paletteTable + n * 8 + 8 <= rom.length
                    && paletteAt(rom, paletteTable + n * 8) >= 0
                    && (u16(rom, paletteTable + n * 8 + 4) & 0xFFC0) == 0xDAC0
                    && u16(rom, paletteTable + n * 8 + 6) == 0) {
                n++;
            }
            palettes = new int[n];
            for (int i = 0; i < n; i++) palettes[i] = paletteAt(rom, paletteTable + i * 8);
        }
        // The first referenced candidate whose every value names a palette.
        int index = -1;
        for (int c : indexCandidates) {
            // A candidate must be referenced somewhere in the ROM, and every species byte must be
            // a valid palette number.
            if (palettes == null || c < 0 || hits.get(c) == 0 || c + tables.count() > rom.length) continue;
            boolean named = true;
            for (int i = 0; i < tables.count() && named; i++) {
                named = (rom[c + i] & 0xFF) < palettes.length;
            }
            if (named) {
                index = c;
                break;
            }
        }
        // On failure, tables come back unchanged and ROM_PALETTES stays empty for this key.
        if (palettes != null && index >= 0) {
            ROM_PALETTES.put(cacheKey, palettes);
            LOGGER.info("[transfershit] {} icon palette index table 0x{}, {} palettes via 0x{}",
                    cacheKey, Integer.toHexString(0x8000000 + index), palettes.length,
                    Integer.toHexString(0x8000000 + paletteTable));
            return new Tables(tables.iconTable(), index, tables.count());
        }
        LOGGER.warn("[transfershit] {} icon palettes not found (palette table 0x{}, index table {}) - no icons",
                cacheKey, Integer.toHexString(0x8000000 + paletteTable),
                index < 0 ? "none" : Integer.toHexString(0x8000000 + index));
        return tables;
    }

    /** The offset a ROM pointer at {@code o} leads to, or -1 when it is no
     * ROM pointer or a full palette does not fit behind it. */
    private static int paletteAt(byte[] rom, int o) {
        int w = u32(rom, o);
        if ((w >>> 24) != 8 && (w >>> 24) != 9) return -1;
        int p = w & 0x1FFFFFF;
        return p + 32 <= rom.length ? p : -1;
    }

    /**
     * The referenced icon table closest to {@code near} within 0x4000 bytes:
     * a word-aligned pointer target that starts a run of at least 400
     * pointers, is not itself inside a run and scores as icons. -1 if none.
     */
    private static int referencedTableNear(byte[] rom, int near) {
        int lo = Math.max(0, near - 0x4000);
        // hi stays at least 4 bytes below the end, so a table start always has one full entry.
        int hi = Math.min(rom.length - 4, near + 0x4000);
        Set<Integer> targets = new HashSet<>();
        for (int o = 0; o + 4 <= rom.length; o += 4) {
            int w = u32(rom, o);
            if ((w >>> 24) != 8 && (w >>> 24) != 9) continue;
            int t = w & 0x1FFFFFF;
            if (t >= lo && t <= hi && (t & 3) == 0) {
                targets.add(t);
            }
        }
        int best = -1;
        for (int t : targets) {
            // A target preceded by a pointer sits inside a run rather than at its start, so it is
            // skipped.
            if (t >= 4 && pointerRun(rom, t - 4) > 0) continue;
            // The thresholds are looser than the full search (400 entries, 0.6 score) because the
            // region is already narrowed to ±0x4000 bytes.
            if (pointerRun(rom, t) < 400 || spriteScore(rom, t) < 0.6) continue;
            if (best < 0 || Math.abs(t - near) < Math.abs(best - near)) best = t;
        }
        return best;
    }
}
