package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.CRC32;

import net.minecraft.nbt.CompoundTag;

/**
 * ROM-hack identity and the hack guard: a hack's Pokemon may only go back to the hack they
 * came from, while that hack's ROM is present.
 */
public final class HackOrigin {

    private static final String KEY = "romHack";
    private static final String TITLE = "romHackTitle";

    /** The retail ROMs' CRCs. */
    private static final Set<String> RETAIL = Set.of(
            "DD88761C", "84EE4776", "D69C96CC", "DAFFECEC", "F0815EE7",
            "61641576", "AEAC73E6", "554DEDC4", "B9B03BEE", "9BB0B8B3", "1F1C08FB");

    private HackOrigin() {}

    /** True for the retail Gen 3 games. */
    static boolean retailGame(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case FIRERED, LEAFGREEN, RUBY, SAPPHIRE, EMERALD -> true;
            default -> false;
        };
    }

    // Identities keyed by normalized path, so a ROM is hashed once.
    private static final Map<Path, String> CRC =
            new RomCaches.Bounded<>(64);

    /**
     * A stable identity of a ROM IMAGE: "CRC title code", read from the whole file and its
     * header. Null when the path is not a real GBA image, "" when it could not be read.
     */
    static String identity(Path rom) {
        if (rom == null || !Files.isRegularFile(rom)) {
            return null;
        }
        try {
            // The file must look like a cartridge - at least 1 MiB plus a valid header byte -
            // before anything is read to identify it.
            if (Files.size(rom) < 1024 * 1024) {
                return null;
            }
            try (InputStream in = Files.newInputStream(rom)) {
                byte[] head = in.readNBytes(0xB3);
                // Byte 0xB2 of a GBA cartridge header is fixed at 0x96.
                if (head.length < 0xB3 || (head[0xB2] & 0xFF) != 0x96) { // fixed value per spec
                    return null;
                }
            }
        } catch (Exception unreadable) {
            return null;
        }
        return CRC.computeIfAbsent(rom.toAbsolutePath().normalize(), p -> {
            try (InputStream in = Files.newInputStream(p)) {
                CRC32 crc = new CRC32();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    crc.update(buf, 0, n);
                }
                byte[] head = new byte[0xB0];
                try (InputStream h = Files.newInputStream(p)) {
                    h.readNBytes(head, 0, head.length);
                }
                // String.trim also strips NUL padding. An empty title leaves two spaces between
                // CRC and code.
                String title = new String(head, 0xA0, 12, StandardCharsets.US_ASCII).trim();
                String code = new String(head, 0xAC, 4, StandardCharsets.US_ASCII);
                // For example, "89ABCDEF SOMETITLE BPRE". The title may hold spaces, so readers
                // take the CRC from the first 8 characters and the code after the last space.
                return String.format(Locale.ROOT, "%08X %s %s", crc.getValue(), title, code);
            } catch (Exception ex) {
                return "";
            }
        });
    }

    /** The bare CRC of an image, "" when unknown. */
    static String crcOf(Path rom) {
        String id = identity(rom);
        return id == null || id.length() < 8 ? "" : id.substring(0, 8);
    }

    /**
     * Whether a Pokemon of retail {@code game} comes from a ROM hack: a non-retail CRC whose
     * header still names that game and that is not a named or expansion hack.
     */
    static boolean isHack(RomPokemonRecord.SourceGame game, Path rom) {
        if (!retailGame(game)) {
            return false;
        }
        // Unreadable images are never a hack.
        String id = identity(rom);
        if (id == null || id.isEmpty()) {
            return false;
        }
        // A retail CRC is never a hack, whatever its header says.
        if (RETAIL.contains(id.substring(0, 8))) {
            return false;
        }
        // The header must still name the same retail game, and known named or expansion hacks are
        // handled as their own games.
        return headerGame(rom) == game && namedHackOf(rom) == null
                && ExpansionBridge.gameFor(rom) == null;
    }

    /** True for an image whose CRC is a retail release. */
    public static boolean officialRelease(Path rom) {
        String id = identity(rom);
        return id != null && id.length() >= 8 && RETAIL.contains(id.substring(0, 8));
    }

    /**
     * The game a ROM IMAGE is playable as, read from the first three letters of its header
     * game code. Null when they name no retail Gen 3 game.
     */
    public static RomPokemonRecord.SourceGame headerGame(Path rom) {
        String id = identity(rom);
        if (id == null || id.isEmpty()) {
            return null;
        }
        // The code is taken after the last space because the title may itself contain spaces.
        String code = id.substring(id.lastIndexOf(' ') + 1);
        if (code.length() < 3) {
            return null;
        }
        return switch (code.substring(0, 3)) {
            case "BPR" -> RomPokemonRecord.SourceGame.FIRERED;
            case "BPG" -> RomPokemonRecord.SourceGame.LEAFGREEN;
            case "AXV" -> RomPokemonRecord.SourceGame.RUBY;
            case "AXP" -> RomPokemonRecord.SourceGame.SAPPHIRE;
            case "BPE" -> RomPokemonRecord.SourceGame.EMERALD;
            default -> null;
        };
    }

    /**
     * Records the hack a Pokemon came from on its origin tag, for hack Pokemon and for
     * expansion-hack Pokemon from a readable image.
     */
    static void mark(Pokemon pokemon, RomPokemonRecord.SourceGame game, Path rom) {
        // identity is cached, so calling it twice hashes the ROM once.
        boolean unnamedExpansion = game == RomPokemonRecord.SourceGame.EXPANSION_HACK
                && identity(rom) != null && !identity(rom).isEmpty();
        if (!isHack(game, rom) && !unnamedExpansion) {
            return;
        }
        CompoundTag tag = RomOriginData.read(pokemon);
        if (tag == null) {
            return;
        }
        // The full identity is stored, so refusal() can require exactly the same image.
        tag.putString(KEY, identity(rom));
        // Only the last extension is dropped: "a.b.gba" becomes "a.b".
        tag.putString(TITLE, rom.getFileName().toString().replaceFirst("\\.[^.]+$", ""));
    }

    /**
     * The known hack a ROM image is, named by a Snakewood header title or by its species name
     * table matching at least two of a hack's signature species; null when none matches.
     */
    public static RomPokemonRecord.SourceGame namedHackOf(Path rom) {
        if (rom == null || !Gen3SpeciesNameTable.isRomImage(rom)) {
            return null;
        }
        // Optional lets a no-match answer be cached as well, since computeIfAbsent stores nothing
        // for null.
        return NAMED_HACK.computeIfAbsent(rom.toAbsolutePath().normalize(), p -> {
            String idNamed = identity(p);
            // substring(9) starts at the title, just after the 8-digit CRC and its space.
            if (idNamed != null && idNamed.length() > 9
                    && idNamed.substring(9).startsWith("SNAKEWOOD")) {
                return Optional.of(RomPokemonRecord.SourceGame.SNAKEWOOD);
            }
            Map<Integer, String> names = Gen3SpeciesNameTable.namesFor(p);
            for (Object[] sig : SIGNATURES) {
                Object[] s = (Object[]) sig[1];
                int hits = 0;
                for (int i = 0; i < s.length; i += 2) {
                    String n = names.get((Integer) s[i]);
                    // Names are compared uppercase with everything but A-Z and 0-9 removed,
                    // against the already-normalized signature names.
                    if (n != null && n.toUpperCase(Locale.ROOT)
                            .replaceAll("[^A-Z0-9]", "").equals(s[i + 1])) {
                        hits++;
                    }
                }
                // Two of three pairs must match. The first matching signature in array order wins.
                if (hits >= 2) {
                    return Optional.of((RomPokemonRecord.SourceGame) sig[0]);
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    /** {@link #namedHackOf}'s signatures: a game, then species id / name pairs. */
    private static final Object[][] SIGNATURES = {
        // Radical Red
        {RomPokemonRecord.SourceGame.RADICAL_RED,
            new Object[]{706, "KLAWF", 747, "TINGLU", 750, "CHIYU"}},
        // Unbound
        {RomPokemonRecord.SourceGame.UNBOUND,
            new Object[]{1288, "GRIMMSNARL", 1290, "COPPERAJAH", 1291, "DURALUDON"}},
        // Gaia
        {RomPokemonRecord.SourceGame.GAIA, new Object[]{703, "CHESPIN", 706, "FENNEKIN", 708, "DELPHOX"}},
        // Ultra FireRed XD
        {RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD, new Object[]{10, "MVENUSAUR", 12, "MCHARZX", 19, "RATTATAA"}},
        // Clover
        {RomPokemonRecord.SourceGame.CLOVER, new Object[]{1, "GRASSHOLE", 2, "ANALGAE", 4, "ARABOMB"}},
        // Blazing Emerald
        {RomPokemonRecord.SourceGame.BLAZING_EMERALD,
            new Object[]{16, "OREON", 17, "CRAWB", 23, "FERROSEED"}},
        // Blazing Emerald, second species table
        {RomPokemonRecord.SourceGame.BLAZING_EMERALD,
            new Object[]{29, "MAGICEGG", 150, "BUTTERFREE", 252, "OREON"}},
        // Snakewood
        {RomPokemonRecord.SourceGame.SNAKEWOOD, new Object[]{1, "BOILBASAUR", 2, "SHRIVLSAUR", 4, "ROTMANDER"}},
    };

    /** {@link #namedHackOf}'s answers, keyed by normalized path. */
    private static final Map<Path, Optional<RomPokemonRecord.SourceGame>> NAMED_HACK =
            new RomCaches.Bounded<>(64);

    /**
     * The refusal message for moving an archived Pokemon to {@code target}, or null when it
     * may go: a hack's Pokemon may only return to the same game on the same ROM image.
     */
    public static String refusal(CompoundTag archived, RomPokemonRecord.SourceGame origin,
                                 RomPokemonRecord.SourceGame target, Path targetRom) {
        // A tag without a hack identity is not a hack Pokemon and is never refused here.
        if (archived == null || !archived.contains(KEY)) {
            return null;
        }
        String[] parts = archived.getString(KEY).split(" ");
        // A stored value that does not end in a 4-character game code is not treated as a hack
        // identity.
        if (parts.length < 2 || !parts[parts.length - 1].matches("[A-Z0-9]{4}")) {
            return null;
        }
        String title = archived.getString(TITLE);
        String name = title.isEmpty() ? "a ROM hack" : title;
        // A missing or unreadable target ROM gives a null or "" identity. That never equals the
        // stored one, so the move is refused.
        if (target == origin && archived.getString(KEY).equals(identity(targetRom))) {
            return null;
        }
        return "This Pok\u00e9mon came from " + name
                + ". A ROM hack's Pok\u00e9mon can only go back to that game (with its ROM beside the save), not to "
                + target + ".";
    }
}
