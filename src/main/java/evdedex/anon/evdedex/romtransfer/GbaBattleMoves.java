package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** The game's own move table located in a GBA ROM, so an imported Pokemon's
 *  move PP comes from the player's own dump.
 *
 *  <p>Found by pattern, not offset: entries are 12 bytes apart, and the table
 *  start is the candidate whose moves 1 and 2 match their expected power, type
 *  and accuracy bytes and which the ROM points to most often. {@code null}
 *  means the table wasn't found; callers fall back to their assumed formula. */
final class GbaBattleMoves {
    private GbaBattleMoves() {}

    /** Per normalized ROM path; built once, then answered from memory. */
    private static final Map<Path, int[]> CACHE =
        new RomCaches.Bounded<>(32);
    /** The same table's per-move entries. Empty array = table not found. */
    private static final Map<Path, int[][]> EF_CACHE =
        new RomCaches.Bounded<>(32);
    private static final int[] NOT_FOUND = new int[0];

    /** Per-move PP indexed by raw move id, or null when the table can't be found
     *  - callers fall back to the assumed formula. */
    static int[] pp(Path rom) {
        if (rom == null || !Files.isRegularFile(rom)) return null;
        int[] table = CACHE.computeIfAbsent(rom.toAbsolutePath().normalize(), GbaBattleMoves::scan);
        return table.length == 0 ? null : table;
    }

    /** One move's entry {power, type, accuracy, pp}, or null when the table
     *  isn't readable. */
    static int[] entry(Path rom, int raw) {
        if (rom == null || raw <= 0 || !Files.isRegularFile(rom)) return null;
        // Runs only after pp has found the table. The file is then read and located again to
        // collect the full entries.
        int[][] all = EF_CACHE.computeIfAbsent(rom.toAbsolutePath().normalize(), p -> {
            int[] pp = pp(p);
            if (pp == null) return new int[0][];
            try {
                byte[] r = Files.readAllBytes(p);
                int base = locate(r);
                // At most 1024 moves, counting only whole 12-byte entries.
                int n = Math.min(1024, (r.length - base) / 12);
                int[][] out = new int[n][];
                // Index 0 stays null; raw 0 is already rejected above.
                for (int i = 1; i < n; i++) {
                    int e = base + i * 12;
                    out[i] = new int[]{r[e+1]&0xFF, r[e+2]&0xFF, r[e+3]&0xFF, r[e+4]&0xFF};
                }
                return out;
            } catch (Exception unreadable) {
                return new int[0][];
            }
        });
        return raw < all.length ? all[raw] : null;
    }

    private static int[] scan(Path rom) {
        try {
            byte[] r = Files.readAllBytes(rom);
            int best = locate(r);
            if (best < 0) return NOT_FOUND;
            int n = Math.min(1024, (r.length - best) / 12);
            int[] pp = new int[n];
            // PP is byte 4 of each entry, matching the fourth field returned by entry.
            for (int i = 1; i < n; i++) pp[i] = r[best + i * 12 + 4] & 0xFF;
            return pp;
        } catch (Exception unreadable) {
            return NOT_FOUND;
        }
    }

    /** Offset of the table, or -1: among 4-aligned candidates whose moves 1 and 2
     *  match the expected bytes, the one most referenced by ROM pointers. */
    private static int locate(byte[] r) {
        int best = -1, bestRefs = 0;
        // Each candidate needs entries 0 to 2 present, bytes o through o+35.
        for (int o = 0; o + 36 <= r.length; o += 4) {
            // These are bytes 1-3 of entry 1 (o+12) and of entry 2 (o+24).
            if ((r[o+13] & 0xFF) == 0x28 && r[o+14] == 0 && (r[o+15] & 0xFF) == 0x64
                    && (r[o+25] & 0xFF) == 0x32 && r[o+26] == 0x01 && (r[o+27] & 0xFF) == 0x64) {
                // GBA ROM addresses start at 0x08000000, so the pointer is that base OR'd with the
                // file offset.
                int refs = references(r, 0x08000000 | o);
                // A strict greater-than keeps the earlier offset on ties. A candidate nobody
                // points to is never chosen.
                if (refs > bestRefs) { bestRefs = refs; best = o; }
            }
        }
        return best;
    }

    /** Pointers in a GBA ROM are 4-aligned words, so a 4-stride scan suffices. */
    private static int references(byte[] r, int pointer) {
        int refs = 0;
        // Words are compared little-endian, lowest byte first.
        for (int o = 0; o + 4 <= r.length; o += 4)
            if ((r[o]&0xFF) == (pointer&0xFF) && (r[o+1]&0xFF) == ((pointer>>>8)&0xFF)
                && (r[o+2]&0xFF) == ((pointer>>>16)&0xFF) && (r[o+3]&0xFF) == ((pointer>>>24)&0xFF))
                refs++;
        return refs;
    }
}
