package evdedex.anon.evdedex.romtransfer;

import java.util.Locale;
import java.util.Map;

/** Radical Red (CFRU) move index to move id and back: 1-354 are the vanilla Gen III moves,
 *  355-467 follow the national move order (Gen IV). Later indices are not tabled. */
public final class RadicalRedMoveRegistry {
    private RadicalRedMoveRegistry() {}

    /** Normalised GBA move-name spellings (lower-case a-z0-9) that differ from the move id.
     *  A constant map: it is read while RomMoveMappings and GbaRomMoves initialise. */
    public static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("vicegrip", "visegrip"),
            Map.entry("hijumpkick", "highjumpkick"),
            Map.entry("faintattack", "feintattack"),
            Map.entry("smellingsalt", "smellingsalts"));

    private static final int LAST_GEN3 = 354, LAST_GEN4 = 467;

    public static String idForRaw(int raw) {
        if (raw <= 0 || raw > LAST_GEN4) return null;
        return raw <= LAST_GEN3 ? RomMoveIdTable.idFor(raw) : Gen4IdTables.move(raw);
    }

    public static Integer rawForId(String id) {
        if (id == null) return null;
        String key = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        key = ALIASES.getOrDefault(key, key);
        Integer raw = RomMoveIdTable.indexFor(key);
        if (raw != null) return raw;
        raw = Gen4IdTables.moveId(key);
        return raw != null && raw > LAST_GEN3 && raw <= LAST_GEN4 ? raw : null;
    }
}
