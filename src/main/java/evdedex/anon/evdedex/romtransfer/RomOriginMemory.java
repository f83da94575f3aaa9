/*
 * Reads the origin compound that RomOriginData stores, straight from a Pokémon's serialised NBT
 * under PersistentData, and turns it into a short label. describe prefers sourceGame, formatted as
 * title-case words, falls back to the legacy label, and appends " (Vintage)" when the flag is set.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public final class RomOriginMemory {

    private static final String PERSISTENT = "PersistentData";
    private static final String ROOT_KEY = "evdedex_rom_origin";

    private RomOriginMemory() {}

    public static CompoundTag of(CompoundTag mon) {
        if (mon == null || !mon.contains(PERSISTENT)) return null;
        CompoundTag persistent = mon.getCompound(PERSISTENT);
        return persistent.contains(ROOT_KEY) ? persistent.getCompound(ROOT_KEY) : null;
    }

    public static String sourceGame(CompoundTag mon) {
        CompoundTag origin = of(mon);
        if (origin == null) return null;
        String game = origin.getString("sourceGame");
        // Blank values count as absent, so remembersOrigin ignores them.
        return game == null || game.isBlank() ? null : game;
    }

    public static String legacyLabel(CompoundTag mon) {
        CompoundTag origin = of(mon);
        if (origin == null) return null;
        String label = origin.getString("legacyGameLabel");
        return label == null || label.isBlank() ? null : label;
    }

    public static boolean isVintage(CompoundTag mon) {
        CompoundTag origin = of(mon);
        return origin != null && origin.getBoolean("vintage");
    }

    public static String describe(CompoundTag mon) {
        String suffix = isVintage(mon) ? " (Vintage)" : "";
        String game = sourceGame(mon);
        if (game == null) {
            String label = legacyLabel(mon);
            if (label != null) return "from " + label + suffix;
            // With no game or label, a vintage mark alone yields "Vintage form", otherwise null.
            return suffix.isEmpty() ? null : "Vintage form";
        }
        // "BLAZE_BLACK_2_REDUX" becomes "from Blaze Black 2 Redux"; empty pieces from doubled
        // underscores are skipped.
        String[] words = game.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder("from");
        for (String word : words) {
            if (word.isEmpty()) continue;
            out.append(' ').append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.append(suffix).toString();
    }

    /**
     * The vintage flag alone does not count as a remembered origin.
     */
    public static boolean remembersOrigin(CompoundTag mon) {
        return sourceGame(mon) != null || legacyLabel(mon) != null;
    }
}
