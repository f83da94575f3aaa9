package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A Gen-3 cartridge's own item-name table, so an imported held item can be
 *  checked against the name THIS game gives its index. The table is found by
 *  its first two names (Master Ball, then Ultra Ball in the next 44-byte row)
 *  and picked by how often the ROM points to it. */
public final class GbaRomItems {
    private GbaRomItems() {}

    /** Per normalized ROM path, built once then answered from memory. */
    private static final Map<Path, Map<Integer, String>> NAMES =
        new RomCaches.Bounded<>(32);

    /** Whether the dump's item AT {@code index} is the retail table's item -
     *  false only when the dump's name and retail's name for that index share
     *  nothing. Unreadable / unmatched dumps answer true: no claim, no change. */
    static boolean retailAt(Path rom, int index) {
        // Missing ROMs and non-positive indexes make no claim.
        if (rom == null || index <= 0 || !Files.isRegularFile(rom)) return true;
        Map<Integer, String> names = NAMES.computeIfAbsent(
            rom.toAbsolutePath().normalize(), GbaRomItems::scan);
        String own = names.get(index);
        String retail = RomItemIdTable.idFor(index);
        if (own == null || retail == null) return true;
        if (own.startsWith("?")) return true; //undecodable name: no claim either way
        // Same item when one normalized name contains the other, or when the
        // dump's spelling is listed in SPELLING as the retail name.
        String a = norm(own),
            b = norm(retail).replaceFirst("^cobblemon", "");
        // An empty normalized dump name counts as a match. Containment works either way, so
        // "potion" matches "superpotion".
        return a.isEmpty() || b.contains(a) || a.contains(b)
            || SPELLING.getOrDefault(a, "").equals(b);
    }

    private static final Map<String, String> SPELLING = Map.of(
        "parlyzheal", "paralyzeheal", "xdefend", "xdefence",
        "xspecial", "xspatk", "blackglasses", "blackglasses",
        "twistedspoon", "twistedspoon");

    private static Map<Integer, String> scan(Path rom) {
        try {
            byte[] r = Files.readAllBytes(rom);
            int best = -1, bestRefs = 0;
            // Try upper- and mixed-case spellings of the first item name.
            for (String first : new String[]{"MASTER BALL", "Master Ball"}) {
                // Encoded with room for the terminator, so the match includes the name's end.
                byte[] m = RadicalRedSaveReader.encodeGen3Text(first, first.length() + 1);
                // Starting at 44 keeps o-44, the table start, non-negative. The bound leaves room
                // for the following rows.
                for (int o = 44; o + 44 + 88 < r.length; o += 4) {
                    // The first byte is checked alone to reject most offsets cheaply.
                    if (r[o] != m[0]) continue;
                    boolean ok = true;
                    for (int i = 0; i < m.length && ok; i++) ok = r[o + i] == m[i];
                    // The next row must read ULTRA BALL; the table starts one row
                    // before the first name.
                    if (ok && RadicalRedSaveReader.decodeGen3Text(r, o + 44, 14).equalsIgnoreCase("ULTRA BALL")) {
                        // The pointer counted is to the table start, one row before Master Ball.
                        int refs = references(r, 0x08000000 | (o - 44));
                        if (refs > bestRefs) { bestRefs = refs; best = o - 44; }
                    }
                }
            }
            // The empty map is cached, so retailAt answers true for this ROM from then on.
            if (best < 0) return Map.of();
            Map<Integer, String> out = new HashMap<>();
            // Covers rows 1 to 999, stopping when a whole 44-byte row would run past the file.
            for (int i = 1; i < 1000 && best + (i + 1) * 44 <= r.length; i++) {
                // Only the first 14 bytes of each 44-byte row are read as the name.
                String n = RadicalRedSaveReader.decodeGen3Text(r, best + i * 44, 14);
                if (n.isBlank()) { if (i > 380) break; else continue; } //blank rows are gaps; past 380 one ends the table
                out.put(i, n);
            }
            return out;
        } catch (Exception unreadable) {
            return Map.of();
        }
    }

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static int references(byte[] r, int pointer) {
        int refs = 0;
        // Same little-endian word match as in GbaBattleMoves, comparing signed bytes directly.
        byte a = (byte) pointer, b = (byte) (pointer >>> 8),
            c = (byte) (pointer >>> 16), d = (byte) (pointer >>> 24);
        for (int o = 0; o + 4 <= r.length; o += 4)
            if (r[o] == a && r[o+1] == b && r[o+2] == c && r[o+3] == d) refs++;
        return refs;
    }
}
