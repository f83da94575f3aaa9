package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import evdedex.anon.evdedex.romtransfer.expansion.ExpansionMon;
import evdedex.anon.evdedex.romtransfer.expansion.ExpansionMonCodec;
import evdedex.anon.evdedex.romtransfer.expansion.ExpansionRom;
import evdedex.anon.evdedex.romtransfer.expansion.ExpansionSave;
import evdedex.anon.evdedex.romtransfer.expansion.ExpansionSpecies;
import evdedex.anon.evdedex.romtransfer.expansion.ExpansionText;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Turns a {@link ExpansionRom}/{@link ExpansionMon} into the shapes the
 * rest of the transfer code already deals in.
 *
 * Everything here takes the ROM path and opens (and caches) the ROM from
 * it, so the records themselves stay plain data.
 */
public final class ExpansionBridge {

    private ExpansionBridge() {}

    /**
     * The ROM and the species table for it, built together and cached so a
     * full save does not re-parse them per slot. The species table is built
     * against its own ROM.
     */
    private record Loaded(ExpansionRom rom, ExpansionSpecies species) {}

    private static final Map<String, Loaded> CACHE = new RomCaches.Bounded<>(4);
    private static final Loaded NONE = new Loaded(null, null);

    private static Loaded load(Path romPath) {
        // A missing file or an unreadable size or time returns NONE without caching anything, so
        // the next call checks again.
        if (romPath == null || !Files.isRegularFile(romPath)) return NONE;
        final String key;
        try {
            // The key joins the absolute path, the byte size and the modified time, for example
            // "/saves/game.gba|33554432|1700000000000". A rewritten ROM at the same path therefore
            // loads fresh.
            key = romPath.toAbsolutePath().normalize() + "|" + Files.size(romPath) + "|" + Files.getLastModifiedTime(romPath).toMillis();
        } catch (IOException e) {
            return NONE;
        }
        // A ROM that fails to open or parse is stored as NONE under its key. It is not retried
        // until its size or modified time changes. The cache keeps at most 4 ROMs.
        return CACHE.computeIfAbsent(key, k -> {
            try {
                ExpansionRom rom = ExpansionRom.open(romPath);
                return rom == null ? NONE : new Loaded(rom, ExpansionSpecies.forRom(rom));
            } catch (Exception unsupported) {
                return NONE;
            }
        });
    }

    public static ExpansionRom rom(Path romPath) { return load(romPath).rom(); }

    static ExpansionSpecies species(Path romPath) { return load(romPath).species(); }

    /** The {@link RomPokemonRecord.SourceGame} to stamp on a record read from this ROM. */
    public static RomPokemonRecord.SourceGame gameFor(Path romPath) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return null;
        String title = rom.title().toUpperCase(Locale.ROOT);
        // Heart and Soul names itself in the header title.
        if (title.contains("HNS")) return RomPokemonRecord.SourceGame.HEART_AND_SOUL;
        // Lazarus: a large dex with Zygarde at species slot 1524.
        if (rom.numSpecies() > 1540 && rom.speciesName(1524).toUpperCase(Locale.ROOT).contains("ZYGARDE"))
            return RomPokemonRecord.SourceGame.LAZARUS;
        // Everything else that shares the layout.
        return RomPokemonRecord.SourceGame.EXPANSION_HACK;
    }

    /** The ROM with the same file stem as the save, beside it, or {@code null}. */
    public static Path siblingRom(Path save) {
        if (save == null) return null;
        String name = save.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // For example, "game.sav" gives "game.gba". A name whose only dot is the first character
        // keeps its whole name, so ".sav" gives ".sav.gba".
        Path rom = save.resolveSibling((dot > 0 ? name.substring(0, dot) : name) + ".gba");
        return Files.isRegularFile(rom) ? rom : null;
    }

    /**
     * Per-block checksum lengths used by pokeemerald-expansion saves, one
     * row per known layout, indexed by block id.
     */
    private static final int[][] EXPANSION_SIZES = {
            { 3892, 3968, 3968, 3968, 3856, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 2400 },
            { 3940, 3968, 3968, 3968, 3260, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 2400 }
    };

    /**
     * True if some sector has a valid signature and block id, its vanilla
     * checksum length does not validate, and one of the expansion lengths does.
     */
    public static boolean looksLikeExpansionSave(byte[] save) {
        // The scan covers 28 sectors of 0x1000 bytes, which is 0x1C000 in all. Shorter input can
        // never qualify.
        if (save == null || save.length < ExpansionSave.MIN_SIZE) return false;
        for (int s = 0; s < 2 * ExpansionSave.SLOT_SECTORS; s++) {
            int base = s * ExpansionSave.SECTOR;
            // The signature, the block id and the checksum sit at fixed offsets near the end of
            // each sector, in little-endian order.
            long sig = (save[base + 0xFF8] & 0xFFL) | (save[base + 0xFF9] & 0xFFL) << 8
                    | (save[base + 0xFFA] & 0xFFL) << 16 | (save[base + 0xFFB] & 0xFFL) << 24;
            if (sig != 0x08012025L) continue;
            int id = (save[base + 0xFF4] & 0xFF) | (save[base + 0xFF5] & 0xFF) << 8;
            // The rows of EXPANSION_SIZES hold 14 lengths, so only block ids 0..13 can be looked
            // up.
            if (id < 0 || id > 13) continue;
            int stored = (save[base + 0xFF6] & 0xFF) | (save[base + 0xFF7] & 0xFF) << 8;
            // A sector that already checks out under the vanilla length says nothing about the
            // format. One sector that checks out only under an expansion length is enough to
            // return true.
            if (Gen3SaveLayout.checksum(save, base, Gen3SaveLayout.VANILLA.checksumLength(id)) == stored) continue;
            for (int[] sizes : EXPANSION_SIZES) {
                if (Gen3SaveLayout.checksum(save, base, sizes[id]) == stored) return true;
            }
        }
        return false;
    }

    public static boolean looksLikeExpansionSave(Path save) {
        try {
            return save != null && Files.isRegularFile(save) && looksLikeExpansionSave(Files.readAllBytes(save));
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** True if this file reads as a save under the given ROM. */
    public static boolean readable(Path save, Path romPath) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return false;
        try {
            return ExpansionSave.read(rom, save) != null;
        } catch (Exception notThisLayout) {
            return false;
        }
    }

    /**
     * Whether this is a save the ROM actually wrote: a party of 1 to 6 in
     * which every member is a valid, non-empty species of the ROM.
     */
    public static boolean ownsSave(Path save, Path romPath) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return false;
        try {
            ExpansionSave s = ExpansionSave.read(rom, save);
            int count = s.partyCount();
            if (count < 1 || count > 6) return false;
            for (var m : s.party()) {
                // A single bad party member rejects the whole save.
                if (m.empty || !m.checksumValid || !m.hasSpecies || m.isBadEgg) return false;
                if (!rom.isValidSpeciesId(m.speciesId) || rom.isSpeciesEmpty(m.speciesId)) return false;
            }
            return true;
        } catch (Exception notThisLayout) {
            return false;
        }
    }

    /**
     * How many of this file's Pokemon are self-consistent under the ROM.
     * -1 for bytes the ROM cannot read.
     */
    public static int validMons(Path save, Path romPath) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return -1;
        try {
            int n = 0;
            for (var m : ExpansionSave.read(rom, save).allMons()) {
                if (m.empty || !m.checksumValid || !m.hasSpecies || m.isBadEgg) continue;
                // A Pokemon counts only if it passes the same flag checks as the party test and
                // its species is valid and not empty.
                if (rom.isValidSpeciesId(m.speciesId) && !rom.isSpeciesEmpty(m.speciesId)) n++;
            }
            return n;
        } catch (Exception notThisLayout) {
            return -1;
        }
    }

    /** Party and box residents of this save, as per-Pokemon records. */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path save, Path romPath, RomPokemonRecord.SourceGame game) throws IOException {
        List<RomPokemonRecord> out = new ArrayList<>();
        ExpansionRom rom = rom(romPath);
        if (rom == null) return out;
        ExpansionSave s = ExpansionSave.read(rom, save);
        for (ExpansionMon m : s.allMons()) {
            // Species 0 or below is never turned into a record, even when its other flags pass.
            if (m.empty || !m.checksumValid || !m.hasSpecies || m.isBadEgg || m.speciesId <= 0) continue;
            out.add(toRecord(m, rom, game, romPath));
        }
        return out;
    }

    static RomPokemonRecord toRecord(ExpansionMon m, ExpansionRom rom, RomPokemonRecord.SourceGame game, Path romPath) {
        // Party members get box 0; slots are 1-based.
        int box = m.party ? 0 : m.box;
        int slot = m.slot + 1;

        RomPokemonRecord r = new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL,
                m.speciesId, m.level, (int) m.experience,
                m.heldItem, m.friendship, rom.effectiveBall(m.ball),
                ExpansionRom.NATURE_NAMES[Math.floorMod(m.pidNature, 25)], m.moves.clone(), m.evs.clone(), m.ivs.clone(),
                m.nickname, m.otName, m.shiny, m.abilityNum, m.pid, m.otId,
                box, slot, m.pokerus, m.metLocation, m.metLevel, m.metGame, m.otGender,
                m.contest.clone(), m.ribbons & 0xFFFFFFFFL,
                m.raw);

        r.romPath = romPath;
        return r;
    }

    /** Re-decode the exact Pokemon a record came from. */
    static ExpansionMon decode(RomPokemonRecord record, Path romPath) {
        // An explicit path takes priority over the one stamped on the record.
        ExpansionRom rom = rom(romPath != null ? romPath : record.romPath);
        if (rom == null || record.rawRecord == null) return null;
        return ExpansionMonCodec.decode(rom, record.rawRecord, record.boxNumber, Math.max(0, record.slotNumber - 1));
    }

    /** A real Cobblemon species for a record, or {@code null}. */
    static Species resolve(RomPokemonRecord record, Path romPath) {
        ExpansionSpecies sp = species(romPath);
        if (sp == null) return null;
        ExpansionSpecies.Entry e = sp.get(record.rawSpeciesIndex);
        if (e == null || !e.isImportable()) return null;
        Species species = byName(e.cobblemonSpecies);
        if (species == null) return null;
        // Unown's letter forms are not checked through the form resolver.
        if (e.cobblemonForm != null && !"unown".equals(e.cobblemonSpecies)
                && RomFormResolver.resolve(species, ContentNames.formName(species, e.cobblemonForm), null) == null)
            return null;
        return species;
    }

    /** The form to apply to the new {@code Pokemon}, or {@code null} for standard. */
    static FormData formFor(RomPokemonRecord record, Path romPath, Species species) {
        ExpansionSpecies sp = species(romPath);
        ExpansionSpecies.Entry e = sp == null ? null : sp.get(record.rawSpeciesIndex);
        return e == null || e.cobblemonForm == null || species == null ? null
                : RomFormResolver.resolve(species, ContentNames.formName(species, e.cobblemonForm), null);
    }

    /**
     * Set the form's flags on a converted Pokemon: every flag feature key
     * of the species that appears among the form's aspects.
     */
    static void applyFormFlags(Pokemon pokemon, FormData form) {
        try {
            List<SpeciesFeature> flags = new ArrayList<>();
            for (SpeciesFeatureProvider<?> provider : SpeciesFeatures.getFeaturesFor(pokemon.getSpecies())) {
                if (!(provider instanceof FlagSpeciesFeatureProvider flag)) continue;
                for (String key : flag.getKeys()) {
                    // A feature key such as "a_b" matches the aspect "a-b" or "a_b".
                    if (form.getAspects().contains(key.replace('_', '-'))
                            || form.getAspects().contains(key))
                        flags.add(new FlagSpeciesFeature(key, true));
                }
            }
            if (!flags.isEmpty()) {
                SwitchToPokemonConverter.applyFeatures(pokemon, flags);
                pokemon.updateAspects();
                pokemon.updateForm();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pin each choice feature of the species to its standard choice, where
     * one is known.
     */
    static void pinStandardForm(Pokemon pokemon) {
        try {
            Species species = pokemon.getSpecies();
            List<SpeciesFeature> pins = new ArrayList<>();
            for (SpeciesFeatureProvider<?> provider : SpeciesFeatures.getFeaturesFor(species)) {
                FeatureChoices.ChoiceView choice = FeatureChoices.view(provider);
                if (choice == null || choice.keys().isEmpty()) continue;
                String standard = CosmeticFeatures.standardChoice(choice, pokemon);
                if (standard == null) continue;
                // Only the first key of each choice feature is pinned.
                pins.add(new StringSpeciesFeature(choice.keys().get(0), standard));
            }
            if (!pins.isEmpty()) {
                SwitchToPokemonConverter.applyFeatures(pokemon, pins);
                pokemon.updateAspects();
                pokemon.updateForm();
            }
        } catch (Throwable ignored) {
        }
    }

    /** For Unown: which of its forms, by letter. */
    static String unownLetter(RomPokemonRecord record, Path romPath) {
        ExpansionSpecies sp = species(romPath);
        ExpansionSpecies.Entry e = sp == null ? null : sp.get(record.rawSpeciesIndex);
        return e != null && "unown".equals(e.cobblemonSpecies)
                ? (e.cobblemonForm != null ? e.cobblemonForm : "A") : null;
    }

    /** Why this Pokemon cannot be taken out of its game. Null when it can. */
    static String whyNot(RomPokemonRecord record, Path romPath) {
        ExpansionSpecies sp = species(romPath);
        if (sp == null) return "This game is a pokeemerald-expansion hack: put its ROM beside the save so the machine can read it.";
        ExpansionSpecies.Entry e = sp.get(record.rawSpeciesIndex);
        if (e == null || e.isEmpty()) return "Species " + record.rawSpeciesIndex + " is not a Pok\u00e9mon in this game.";
        if (e.isBattleOnly()) return "It is stored in a battle-only form (" + e.romName + "), which never stays outside a battle.";
        if (e.cobblemonSpecies == null)
            return "INCOMPATIBLE SPECIES: " + e.romName + " is this game's own Pok\u00e9mon, which Cobblemon and the installed content mods don't have. It stays in the save.";
        if (byName(e.cobblemonSpecies) == null)
            return "INCOMPATIBLE SPECIES: Cobblemon has no " + e.cobblemonSpecies + ".";
        if (e.cobblemonForm != null && !"unown".equals(e.cobblemonSpecies)
                && RomFormResolver.resolve(byName(e.cobblemonSpecies), ContentNames.formName(byName(e.cobblemonSpecies), e.cobblemonForm), null) == null)
            return "INCOMPATIBLE FORM: " + byName(e.cobblemonSpecies).getName()
                    + "'s " + e.cobblemonForm + " form isn't installed. It stays in the save.";
        // This check runs last, so a species or form problem is reported ahead of the party rule.
        if (record.boxNumber < 1) return "Party Pok\u00e9mon stay put - move it into a PC box in the game first.";
        return null;
    }

    /** This ROM's species ID for a converted Pokemon, or 0 if none fits. */
    public static int speciesIdFor(Path romPath, Pokemon pokemon, int archivedId) {
        ExpansionSpecies sp = species(romPath);
        if (sp == null) return 0;
        String id = pokemon.getSpecies().showdownId();
        // The carried non-standard form, unless it is a captured one.
        String form = !pokemon.getForm().getName().equals(pokemon.getSpecies().getStandardForm().getName())
                && !CapturedForms.isCaptured(pokemon) ? pokemon.getForm().getName() : null;
        Set<String> aspects = pokemon.getAspects();
        int best = 0, bestScore = -1;
        // Each importable entry for the same species gets a score. An entry with no form scores 0.
        // A form with no aspects scores 1, and only when the carried form has the same normalized
        // name. A form with aspects scores its aspect count, and only when the Pokemon has all of
        // them. Entries whose form does not resolve or does not match are skipped. For example, a
        // Pokemon with aspects {alolan} picks an alolan entry (score 1) over the plain entry
        // (score 0).
        for (ExpansionSpecies.Entry e : sp.all()) {
            if (e == null || !e.isImportable() || !id.equals(e.cobblemonSpecies)) continue;
            int score;
            if (e.cobblemonForm == null) {
                score = 0;
            } else {
                FormData f = "unown".equals(id)
                        ? pokemon.getSpecies().getFormByName(e.cobblemonForm)
                        : RomFormResolver.resolve(pokemon.getSpecies(), ContentNames.formName(pokemon.getSpecies(), e.cobblemonForm), null);
                if (f == null) continue;
                // The resolved form has to carry the entry's own name.
                boolean named = f.getName().equalsIgnoreCase(e.cobblemonForm)
                        || norm(f.getName()).equals(norm(ContentNames.formName(pokemon.getSpecies(), e.cobblemonForm)));
                if (!named) continue;
                if (f.getAspects().isEmpty()) {
                    // Without aspects, the carried form has to be this form.
                    if (form == null || !norm(form).equals(norm(f.getName()))) continue;
                    score = 1;
                } else {
                    if (!aspects.containsAll(f.getAspects())) continue;
                    score = f.getAspects().size();
                }
            }
            // On a tie, prefer the archived id, then the base species id.
            boolean better = score > bestScore ||
                    (score == bestScore && (e.id == archivedId
                            || (best != archivedId && e.id == e.baseSpeciesId)));
            if (better) { bestScore = score; best = e.id; }
        }
        // A carried form that matched no form entry gets no ID.
        return (form != null && bestScore <= 0) ? 0 : best;
    }

    /** Lower-cased name keeping only letters, digits and % ! ?. */
    private static String norm(String s) {
        // For example, "Mr. Mime" becomes "mrmime" and "10%" stays "10%".
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9%!?]", "");
    }

    static Gender genderFor(RomPokemonRecord record, Path romPath) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return null;
        // Any result other than male or female maps to genderless.
        return switch (ExpansionMonCodec.genderOf(rom, record.rawSpeciesIndex, record.pid)) {
            case MALE -> Gender.MALE;
            case FEMALE -> Gender.FEMALE;
            default -> Gender.GENDERLESS;
        };
    }

    /** The Showdown id of a ROM move, if Cobblemon knows it; otherwise null. */
    static String moveId(Path romPath, int raw) {
        ExpansionRom rom = rom(romPath);
        if (rom == null || !rom.isValidMove(raw)) return null;
        String id = rom.moveShowdownId(raw);
        return Moves.getByName(id) != null ? id : null;
    }

    /** The inbound half of {@link #moveId}: the ROM's move id, or {@code null}. */
    static Integer moveRaw(Path romPath, String cobblemonMove) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return null;
        // The name is reduced to lower-case letters and digits, so "Thunder Punch" is looked up as
        // "thunderpunch". 0 or below means not found.
        int id = rom.findMoveByShowdownId(cobblemonMove.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
        return id > 0 ? id : null;
    }

    /** The move's base PP in this ROM, 0 without a ROM. */
    static int basePp(Path romPath, int move) {
        ExpansionRom rom = rom(romPath);
        return rom == null ? 0 : rom.movePP(move);
    }

    /** The Showdown id of the ability in the given slot, or null. */
    static String abilityName(Path romPath, int species, int slot) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return null;
        int id = rom.resolveAbility(species, slot);
        // An ability id of 0 or below means the slot is empty.
        return id > 0 ? rom.abilityShowdownId(id) : null;
    }

    /**
     * The ability slot (0..2) that holds {@code cobblemonAbility}, preferring
     * {@code fallback}; {@code fallback} if no slot holds it.
     */
    static int abilitySlot(Path romPath, int species, String cobblemonAbility, int fallback) {
        ExpansionRom rom = rom(romPath);
        if (rom == null || cobblemonAbility == null) return fallback;
        int[] slots = rom.abilities(species);
        String wanted = cobblemonAbility.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // The fallback slot is tested first, so it wins when more than one slot holds the same
        // ability.
        if (fallback >= 0 && fallback < 3) {
            int fb = rom.resolveAbility(species, fallback);
            if (wanted.equals(rom.abilityShowdownId(fb))) return fallback;
        }
        for (int s = 0; s < 3; s++) {
            if (slots[s] > 0 && wanted.equals(rom.abilityShowdownId(slots[s]))) return s;
        }
        return fallback;
    }

    /** Registry items by path without underscores, built once. */
    private static volatile Map<String, String> items;

    private static Map<String, String> items() {
        Map<String, String> m = items;
        if (m == null) {
            m = new HashMap<>();
            for (ResourceLocation key : BuiltInRegistries.ITEM.keySet()) {
                String norm = key.getPath().replace("_", "");
                String had = m.get(norm);
                // On a collision the namespace with the lower rank keeps the key, and an equal
                // rank keeps the first one seen. For example, cobblemon:poke_ball beats a
                // minecraft item whose path also normalizes to "pokeball".
                if (had != null && rank(key.getNamespace()) >= rank(ResourceLocation.parse(had).getNamespace())) continue;
                m.put(norm, key.toString());
            }
            // A small map is used but not kept, so the next call rebuilds it.
            if (m.size() > 100) items = m;
        }
        return m;
    }

    /** Namespace preference on a name collision: lower wins. */
    private static int rank(String namespace) {
        return switch (namespace) {
            case "cobblemon" -> 0;
            case "mega_showdown" -> 1;
            case "minecraft" -> 9;
            default -> 5;
        };
    }

    /** The registry id of a ROM held item, or null; vanilla items count as none. */
    static String heldItemFor(Path romPath, int raw) {
        ExpansionRom rom = rom(romPath);
        if (rom == null || raw <= 0 || !rom.isValidItem(raw)) return null;
        String name = rom.itemShowdownId(raw);
        String item = items().get(name);
        // An item that only resolves to a minecraft: id is dropped, and no held item is given.
        return item != null && !item.startsWith("minecraft:") ? item : null;
    }

    /** The inbound half of {@link #heldItemFor}: the ROM's item id, or null. */
    static Integer itemRaw(Path romPath, ResourceLocation item) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return null;
        int id = rom.findItemByShowdownId(item.getPath().replace("_", ""));
        return id > 0 ? id : null;
    }

    /** The Cobblemon ball for a ROM ball field, or null. */
    static PokeBall ball(Path romPath, int ballField) {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return null;
        int ball = rom.effectiveBall(ballField);
        if (ball <= 0 || ball > 27) return null;
        String name = rom.itemShowdownId(ball);
        // For example, "greatball" becomes cobblemon:great_ball. A name not ending in "ball" gives
        // null.
        if (!name.endsWith("ball")) return null;
        return PokeBalls.getPokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", name.substring(0, name.length() - 4) + "_ball"));
    }

    /**
     * The inbound half of {@link #ball}: the ROM item id for a ball by its
     * name, or {@code fallback}.
     */
    static int ballIndex(Path romPath, PokeBall ball, int fallback) {
        ExpansionRom rom = rom(romPath);
        if (rom == null || ball == null) return fallback;
        // For example, great_ball is looked up as "greatball".
        int id = rom.findItemByShowdownId(ball.getName().getPath().replace("_", ""));
        // Same bound as the reader: ids past 27 are not balls.
        return id >= 1 && id <= 27 ? id : fallback;
    }

    /**
     * Carry the fields the generic conversion does not: the ability it
     * arrived as, minted nature, Tera type, Dynamax data and hyper training.
     */
    static void finishImport(Pokemon pokemon, RomPokemonRecord record, Path romPath) {
        ExpansionMon m = decode(record, romPath);
        if (m == null) return;
        try {
            CompoundTag origin = RomOriginData.read(pokemon);
            if (origin != null) origin.putString("abilityArrivedAs", pokemon.getAbility().getName());
        } catch (Throwable ignored) { }
        // The PID gives the real nature; a differing stored nature is a mint.
        try {
            // A mint is present exactly when the stored nature index differs from the PID nature.
            if (m.nature != m.pidNature) {
                Nature nature = Natures.getNature(ResourceLocation.fromNamespaceAndPath("cobblemon",
                        ExpansionRom.NATURE_NAMES[Math.floorMod(m.nature, 25)].toLowerCase(Locale.ROOT)));
                if (nature != null) pokemon.setMintedNature(nature);
            }
        } catch (Throwable ignored) { }
        try {
            // A raw value of 0 or below leaves Cobblemon's own Tera type in place.
            if (m.teraTypeRaw > 0) {
                TeraType tera = TeraTypes.get(ExpansionRom.typeName(m.teraType).toLowerCase(Locale.ROOT));
                if (tera != null) pokemon.setTeraType(tera);
            }
        } catch (Throwable ignored) { }
        try {
            // The Dynamax level is clamped to 0..10 before it is set.
            pokemon.setDmaxLevel(Math.max(0, Math.min(10, m.dynamaxLevel)));
            pokemon.setGmaxFactor(m.gigantamaxFactor);
        } catch (Throwable ignored) { }
        // Stats order matches ExpansionMon.ivs; only IVs below 31 are hyper trained.
        try {
            Stats[] order = { Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPEED,
                    Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE };
            for (int i = 0; i < 6; i++)
                if (m.hyperTrained[i] && m.ivs[i] < 31)
                    pokemon.getIvs().setHyperTrainedIV(order[i], 31);
        } catch (Throwable ignored) { }
    }

    /** Per-move PP (0 for empty slots). */
    static int[] storedPp(RomPokemonRecord record) { ExpansionMon m = decode(record, null); return m == null ? null : m.pp.clone(); }

    /** Per-move PP-Up counts. */
    static int[] storedPpUps(RomPokemonRecord record) { ExpansionMon m = decode(record, null); return m == null ? null : m.ppUps.clone(); }

    /**
     * Write the live state back over the original record through this
     * engine's codec; fields not touched here keep their stored bytes.
     *
     * @throws IllegalStateException if the ROM is missing.
     */
    static byte[] encode(RomPokemonRecord live) {
        ExpansionRom rom = rom(live.romPath);
        if (rom == null) throw new IllegalStateException("The ROM for this " + live.sourceGame + " save is missing.");
        // Decoding the stored bytes first means every field not assigned below goes back out
        // exactly as it was read.
        ExpansionMon m = ExpansionMonCodec.decode(rom, live.rawRecord, live.boxNumber, Math.max(0, live.slotNumber - 1));
        m.speciesId = live.rawSpeciesIndex;
        m.heldItem = Math.max(0, live.heldItemIndex);
        m.experience = Math.max(0, live.experience);
        // Values outside the stored ranges are clamped: EVs and friendship to 0..255, IVs to
        // 0..31, and experience and the held item to 0 or more.
        m.friendship = Math.max(0, Math.min(255, live.friendship));
        // Keep the stored ball when it still maps to the live one, or when it
        // had no Cobblemon ball and came in as ball 1.
        boolean ballKept = live.ballIndex == rom.effectiveBall(m.ball)
                || (ball(live.romPath, m.ball) == null && live.ballIndex == 1);
        if (live.ballIndex >= 1 && live.ballIndex <= 27 && !ballKept)
            m.ball = live.ballIndex;
        // A slot is rewritten only when its move or PP-Ups changed; PP is then refilled.
        for (int i = 0; i < 4; i++) {
            int move = live.moveIndices != null && i < live.moveIndices.length ? live.moveIndices[i] : 0;
            if (move == m.moves[i] && (live.ppUps == null || i >= live.ppUps.length || live.ppUps[i] < 0
                    || live.ppUps[i] == m.ppUps[i])) continue;
            m.moves[i] = move;
            int ups = live.ppUps != null && i < live.ppUps.length && live.ppUps[i] >= 0 ? live.ppUps[i] : 0;
            m.ppUps[i] = move == 0 ? 0 : ups;
            m.pp[i] = move == 0 ? 0 : rom.maxPP(move, ups);
        }
        for (int i = 0; i < 6; i++) {
            m.evs[i] = Math.max(0, Math.min(255, live.evs[i]));
            m.ivs[i] = Math.max(0, Math.min(31, live.ivs[i]));
        }
        // Only ability slot numbers 0..2 are written. Anything else leaves the stored number.
        if (live.abilityIndexOrId >= 0 && live.abilityIndexOrId <= 2) m.abilityNum = live.abilityIndexOrId;
        // The shown nature is the PID nature XOR the hidden modifier.
        int wantNature = RadicalRedSaveReader.natureIndex(live.nature == null ? "" : live.nature);
        // The shown nature is (pid % 25) XOR the modifier, so the modifier is set to (pid % 25)
        // XOR the wanted index, kept to 5 bits. For example, pid % 25 = 24 and wanted 7 give 31,
        // and 24 ^ 31 = 7. natureIndex below 0 means the name is unknown, and the stored modifier
        // is then left alone.
        if (wantNature >= 0 && Math.floorMod((int) (m.pid % 25) ^ m.hiddenNatureModifier, 25) != wantNature)
            m.hiddenNatureModifier = (int) ((m.pid % 25) ^ wantNature) & 0x1F;
        // The modifier flips whatever shininess the PID gives.
        boolean pidShiny = ExpansionMonCodec.isShiny(rom, m.pid, m.otId, false);
        // True exactly when the live shininess differs from the shininess the PID alone gives, so
        // the pair always reproduces the live value.
        m.shinyModifier = live.shiny != pidShiny;
        // The stored nickname is kept unless the live one is non-empty, different, within the
        // ROM's name length and encodable by ExpansionText.
        if (live.nickname != null && !live.nickname.isEmpty() && !live.nickname.equals(m.nickname)
                && live.nickname.length() <= rom.pokemonNameLength()
                && ExpansionText.canEncode(live.nickname)) {
            m.nickname = live.nickname;
        }
        // The Pokemon is re-encoded with the codec, then trimmed to the box record form that write
        // and erase compare against.
        return ExpansionMonCodec.toBoxRecord(ExpansionMonCodec.reencode(rom, m, true));
    }

    /** Name the fields that differ between two records (round-trip diagnostics). */
    static String fieldDiff(Path romPath, byte[] a, byte[] b) {
        ExpansionRom rom = rom(romPath);
        if (rom == null || a == null || b == null) return "?";
        // Both records are decoded at box 1, slot 0, so their positions do not affect the
        // comparison.
        ExpansionMon x = ExpansionMonCodec.decode(rom, a, 1, 0), y = ExpansionMonCodec.decode(rom, b, 1, 0);
        List<String> out = new ArrayList<>();
        BiConsumer<String, Object[]> cmp = (name, v) -> { if (!Objects.deepEquals(v[0], v[1])) out.add(name + " " + str(v[0]) + ">" + str(v[1])); };
        cmp.accept("species", new Object[] { x.speciesId, y.speciesId });
        cmp.accept("item", new Object[] { x.heldItem, y.heldItem });
        cmp.accept("exp", new Object[] { x.experience, y.experience });
        cmp.accept("ppUps", new Object[] { x.ppUps, y.ppUps });
        cmp.accept("friendship", new Object[] { x.friendship, y.friendship });
        cmp.accept("ball", new Object[] { x.ball, y.ball });
        cmp.accept("moves", new Object[] { x.moves, y.moves });
        cmp.accept("pp", new Object[] { x.pp, y.pp });
        cmp.accept("evs", new Object[] { x.evs, y.evs });
        cmp.accept("ivs", new Object[] { x.ivs, y.ivs });
        cmp.accept("ability", new Object[] { x.abilityNum, y.abilityNum });
        cmp.accept("mint", new Object[] { x.hiddenNatureModifier, y.hiddenNatureModifier });
        cmp.accept("shinyMod", new Object[] { x.shinyModifier, y.shinyModifier });
        cmp.accept("nickname", new Object[] { x.nicknameRaw, y.nicknameRaw });
        cmp.accept("tera", new Object[] { x.teraTypeRaw, y.teraTypeRaw });
        cmp.accept("hyper", new Object[] { x.hyperTrained, y.hyperTrained });
        cmp.accept("evoTracker", new Object[] { x.evolutionTracker, y.evolutionTracker });
        cmp.accept("contest", new Object[] { x.contest, y.contest });
        cmp.accept("ribbons", new Object[] { x.ribbons, y.ribbons });
        cmp.accept("met", new Object[] { new int[] { x.metLocation, x.metLevel, x.metGame, x.otGender }, new int[] { y.metLocation, y.metLevel, y.metGame, y.otGender } });
        cmp.accept("dmax", new Object[] { new Object[] { x.dynamaxLevel, x.gigantamaxFactor }, new Object[] { y.dynamaxLevel, y.gigantamaxFactor } });
        // When no listed field differs but the bytes do, the hashes of the two decrypted arrays at
        // least show that the rest differs.
        if (out.isEmpty() && !Arrays.equals(a, b))
            out.add("other bytes " + Arrays.toString(ExpansionMonCodec.decrypt(a)).hashCode()
                    + "/" + Arrays.toString(ExpansionMonCodec.decrypt(b)).hashCode());
        return String.join(", ", out);
    }

    private static String str(Object o) {
        if (o instanceof int[] i) return Arrays.toString(i);
        if (o instanceof boolean[] z) return Arrays.toString(z);
        if (o instanceof byte[] y) return HexFormat.of().formatHex(y);
        if (o instanceof Object[] v) return Arrays.deepToString(v);
        return String.valueOf(o);
    }

    /**
     * Write a returned Pokemon back into the exact box slot it left, only
     * if that slot is still empty, through the save write guard.
     */
    static RomReturnService.Result write(Path save, Path romPath, int box, int slot, byte[] record) throws IOException {
        ExpansionRom rom = rom(romPath);
        if (rom == null) return RomReturnService.Result.UNSUPPORTED_FORMAT;
        // Box and slot are 1-based here and go to the save as slot - 1.
        if (box < 1 || box > 14 || slot < 1 || slot > 30) return RomReturnService.Result.UNSUPPORTED_ORIGIN_SLOT;

        // Never overwrite: the slot a mon came from must still be empty.
        if (!ExpansionSave.read(rom, save).isSlotEmpty(box, slot - 1))
            return RomReturnService.Result.ORIGIN_SLOT_OCCUPIED;

        // The write goes through the guard with a validator that requires the result to still
        // parse under this ROM.
        RomSaveWriteGuard.guardedWrite(save, validWith(rom),
                () -> ExpansionSave.writeBoxRecord(rom, save, box, slot - 1, record, false));
        return RomReturnService.Result.SUCCESS;
    }

    private static RomSaveWriteGuard.Validator validWith(ExpansionRom rom) {
        // Valid when the written bytes still parse as a save.
        return bytes -> {
            // Only an IllegalStateException from parsing counts as invalid.
            try { ExpansionSave.parse(rom, bytes); return true; }
            catch (IllegalStateException noValidSlot) { return false; }
        };
    }

    /**
     * Remove a Pokemon from the box slot it left. The slot must still hold
     * the bytes the Pokemon was read as.
     *
     * @throws IOException if the ROM is missing, the Pokemon is in the
     *     party, or the slot changed since it was read.
     */
    static void erase(Path save, RomPokemonRecord record) throws IOException {
        ExpansionRom rom = rom(record.romPath);
        if (rom == null) throw new IOException("The ROM for this " + record.sourceGame + " save is missing - nothing was removed.");
        // Party slots are never erased. Only box residents can be removed.
        if (record.boxNumber < 1) throw new IOException("Party Pok\u00e9mon aren't removed from an expansion save.");

        ExpansionSave s = ExpansionSave.read(rom, save);
        byte[] now = s.boxRecord(record.boxNumber, record.slotNumber - 1);
        byte[] was = record.rawRecord;
        // Compare the first 80 bytes only.
        if (was == null || now == null || !Arrays.equals(Arrays.copyOf(was, 80),
                Arrays.copyOf(now, 80)))
            throw new IOException("The save changed since it was read - nothing was removed.");

        RomSaveWriteGuard.guardedWrite(save, validWith(rom),
                () -> ExpansionSave.eraseBoxSlot(rom, save, record.boxNumber, record.slotNumber - 1));
    }

    private static Species byName(String id) {
        // A null id or any RuntimeException from the lookup gives null.
        try { return id == null ? null : PokemonSpecies.getByName(id); }
        catch (RuntimeException invalid) { return null; }
    }
}
