/*
 * Decides whether a ROM Pokémon carries a custom nickname and supplies the species' default name
 * per game family. For 136-byte records of the Gen 4/5 family and 232-byte records of the Gen 6
 * family, isNicknamed reads bit 31 of a little-endian word in the record; otherwise it compares
 * the name with defaultName. defaultName dispatches on family to language-aware name tables,
 * expansion ROM data or Gen 3 tables, and turns any RuntimeException into null.
 */
package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Path;
import java.util.Locale;

import evdedex.anon.evdedex.romtransfer.expansion.ExpansionRom;

public final class RomNicknames {

    private RomNicknames() {}

    public static boolean isNicknamed(RomPokemonRecord.SourceGame game, byte[] raw, String name,
                                      int rawSpecies, Path rom) {
        // An empty or null name is never a nickname.
        if (name == null || name.isEmpty()) return false;
        if (raw != null && raw.length == 136 && game.family == RomPokemonRecord.Family.GEN4_5_NDS) {
            return ((u32(raw, 0x38)) >>> 31) != 0L;
        }
        if (raw != null && raw.length == 232 && game.family == RomPokemonRecord.Family.GEN6_3DS) {
            return (u32(raw, 0x74) >>> 31) != 0L;
        }
        String def = defaultName(game, raw, rawSpecies, rom);
        // An unknown default counts as a nickname; the comparison ignores case and surrounding
        // spaces, so "PIKACHU " against "Pikachu" is not one.
        return def == null || !def.trim().equalsIgnoreCase(name.trim());
    }

    /**
     * Returns null when no default can be found, never an empty string from the table branches.
     */
    public static String defaultName(RomPokemonRecord.SourceGame game, byte[] raw, int rawSpecies, Path rom) {
        try {
            return switch (game.family) {
                case GEN4_5_NDS -> {
                    if (raw == null || raw.length != 136) yield null;
                    // Language byte of the record, passed to the name lookup.
                    int lang = raw[0x17] & 0xff;
                    boolean gen5 = switch (game) {
                        case BLACK, WHITE, BLACK2, WHITE2,
                             VOLT_WHITE_2_REDUX, BLAZE_BLACK_2_REDUX -> true;
                        default -> false;
                    };
                    String n = gen5
                            ? UpwardData.speciesName(rawSpecies, lang)
                            : UpwardData.speciesNameGen34(rawSpecies, lang);
                    // Empty names collapse to null so callers see either null or real text.
                    yield n == null || n.isEmpty() ? null : n;
                }
                case GEN6_3DS -> {
                    if (raw == null || raw.length != 232) yield null;
                    String n = HomeData.speciesNameImportHome(rawSpecies, raw[0xE3] & 0xff);
                    yield n == null || n.isEmpty() ? null : n;
                }
                case GBA_EXPANSION -> {
                    ExpansionRom expansionRom = ExpansionBridge.rom(rom);
                    yield expansionRom == null ? null : expansionRom.speciesName(rawSpecies);
                }
                default -> {
                    // Switch families and ESSENTIALS have no default name here.
                    if (game.family.name().startsWith("SWITCH_")
                            || game.family == RomPokemonRecord.Family.ESSENTIALS) {
                        yield null;
                    }
                    // GAIA uses its own table; blank entries and entries made only of question
                    // marks are skipped, and GAIA then falls past the ROM table branch.
                    if (game == RomPokemonRecord.SourceGame.GAIA) {
                        String gaiaName = GaiaTables.speciesNames().get(rawSpecies);
                        if (gaiaName != null && !gaiaName.isBlank() && !gaiaName.trim().matches("[?]+")) {
                            yield gaiaName.trim();
                        }
                    }
                    if (rom != null && game != RomPokemonRecord.SourceGame.GAIA) {
                        String romName = Gen3SpeciesNameTable.namesFor(game, rom).get(rawSpecies);
                        if (romName != null && !romName.isBlank() && !romName.trim().matches("[?]+")) {
                            yield romName.trim();
                        }
                    }
                    // Only unmodified GBA_VANILLA games reach the national-dex fallback.
                    if (game.family != RomPokemonRecord.Family.GBA_VANILLA
                            || HackOrigin.isHack(game, rom)) {
                        yield null;
                    }
                    int national = UpwardData.nationalFromGen3Internal(rawSpecies);
                    // Language byte at 0x12 when the record is long enough, otherwise 2.
                    int lang = raw != null && raw.length >= 0x13 ? (raw[0x12] & 0xff) : 2;
                    // A non-positive national number means no mapping and gives null.
                    String n = national > 0 ? UpwardData.speciesNameGen34(national, lang) : null;
                    yield n == null || n.isEmpty() ? null : n;
                }
            };
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Little-endian and held in a long, so >>> 31 yields exactly 0 or 1 with no sign extension.
     */
    private static long u32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }

    /**
     * Null becomes "", so callers can compare without null checks.
     */
    static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
