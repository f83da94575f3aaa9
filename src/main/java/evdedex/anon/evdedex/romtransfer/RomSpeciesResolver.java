/*
 * Maps Pokémon records read from many game saves to Cobblemon species, explains in plain words why
 * a record is refused, and maps species back to raw slot indices for the reverse trip. The forward
 * path in resolve checks eggs and unsupported forms first, then branches by family or single game:
 * per-game registries, the ROM's own species-name table, a type guard against the ROM's stored
 * types, and finally a raw-index-as-National-Dex fallback. whyNotTransferable repeats the same
 * checks in the same order, so its message names the first rule that fails, and it ends by calling
 * resolve itself. Gender is resolved separately, with stored genders corrected against the
 * species' male ratio. The reverse methods walk the same name tables and registries, and
 * slotsNaming keeps a per-game, per-ROM cache in a shared concurrent map.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evdedex.anon.evdedex.romtransfer.essentials.EssentialsRecordBridge;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsSaveReader;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsSpeciesRules;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.essentials.InsurgenceDeltaRegistry;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Maps a {@link RomPokemonRecord}'s internal (per-game) species index to a
 * Cobblemon {@link Species}, branching by {@link RomPokemonRecord.Family} and,
 * for ROM hacks, by the individual source game. Also explains why a record
 * cannot be transferred and resolves species back to raw slot indices.
 */
public final class RomSpeciesResolver {

    /**
     * Written to only once, when an Essentials variant slot is refused because no Cobblemon
     * equivalent exists.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Snakewood raw species index to the species id it resolves to. */
    private static final Map<Integer, String> SNAKEWOOD_KNOWN = new HashMap<>();

    static {
        // Filled once at class load and afterwards only read, by resolve and
        // forwardResolveRawIndex. A hit here is used before the ROM's own name table. So these
        // slots resolve the same way even with no ROM image, as long as the id is a registered
        // species.
        SNAKEWOOD_KNOWN.put(318, "baltoy");
        SNAKEWOOD_KNOWN.put(42, "golbat");
        SNAKEWOOD_KNOWN.put(373, "weedle");
        SNAKEWOOD_KNOWN.put(374, "kakuna");
        SNAKEWOOD_KNOWN.put(339, "hombone");
        SNAKEWOOD_KNOWN.put(340, "hombeast");
        SNAKEWOOD_KNOWN.put(368, "kingmadio");
        SNAKEWOOD_KNOWN.put(56, "slaking");
        SNAKEWOOD_KNOWN.put(409, "shaderu");
        SNAKEWOOD_KNOWN.put(11, "stitcher");
        SNAKEWOOD_KNOWN.put(24, "zangol");
        SNAKEWOOD_KNOWN.put(50, "gigawolf");
        SNAKEWOOD_KNOWN.put(51, "galactimon");
        SNAKEWOOD_KNOWN.put(185, "gluemadio");
        SNAKEWOOD_KNOWN.put(187, "earthmadio");
        SNAKEWOOD_KNOWN.put(188, "bonemadio");
        SNAKEWOOD_KNOWN.put(190, "seamadio");
        SNAKEWOOD_KNOWN.put(191, "burstmadio");
        SNAKEWOOD_KNOWN.put(192, "blastmadio");
        SNAKEWOOD_KNOWN.put(193, "treemadio");
        SNAKEWOOD_KNOWN.put(203, "aeromadio");
        SNAKEWOOD_KNOWN.put(207, "normadio");
        SNAKEWOOD_KNOWN.put(404, "turmur");
        SNAKEWOOD_KNOWN.put(410, "faceleech");
        SNAKEWOOD_KNOWN.put(350, "xthreetwo");
        SNAKEWOOD_KNOWN.put(10, "shinigami");
        SNAKEWOOD_KNOWN.put(57, "magnezone");
        SNAKEWOOD_KNOWN.put(72, "qwilfish");
        SNAKEWOOD_KNOWN.put(137, "drilbur");
        SNAKEWOOD_KNOWN.put(150, "mewtwo");
        SNAKEWOOD_KNOWN.put(151, "mew");
        SNAKEWOOD_KNOWN.put(161, "blitzle");
        SNAKEWOOD_KNOWN.put(162, "zebstrika");
        SNAKEWOOD_KNOWN.put(216, "basculin");
        SNAKEWOOD_KNOWN.put(233, "excadrill");
        SNAKEWOOD_KNOWN.put(295, "munchlax");
        SNAKEWOOD_KNOWN.put(296, "snorlax");
        SNAKEWOOD_KNOWN.put(337, "shinx");
        SNAKEWOOD_KNOWN.put(338, "luxio");
        SNAKEWOOD_KNOWN.put(353, "luxray");
        SNAKEWOOD_KNOWN.put(354, "weavile");
        SNAKEWOOD_KNOWN.put(355, "sneasel");
        SNAKEWOOD_KNOWN.put(367, "bouffalant");
        SNAKEWOOD_KNOWN.put(396, "spiritomb");
        SNAKEWOOD_KNOWN.put(405, "emolga");
        SNAKEWOOD_KNOWN.put(411, "toxicroak");
    }

    /**
     * Snakewood zombie specials and the base species each one stands for. They
     * only transfer when the Snakewood content mod is loaded.
     */
    private static final Map<Integer, String> SNAKEWOOD_ZOMBIE_BASE = Map.ofEntries(
        Map.entry(60, "poliwag"), Map.entry(61, "poliwhirl"), Map.entry(62, "poliwrath"),
        Map.entry(88, "grimer"), Map.entry(89, "muk"), Map.entry(123, "scyther"),
        Map.entry(124, "jynx"), Map.entry(125, "electabuzz"), Map.entry(126, "magmar"),
        Map.entry(183, "marill"), Map.entry(184, "azumarill"), Map.entry(198, "murkrow"),
        Map.entry(212, "scizor"), Map.entry(228, "houndour"), Map.entry(229, "houndoom"));

    /**
     * Holds only static helpers and is never instantiated.
     */
    private RomSpeciesResolver() {}

    private static final int SAFE_DIRECT_DEX_MAX_INDEX = 151;

    /** Resolves a record to a Cobblemon {@link Species}, or {@code null} if it can't be mapped. */
    public static Species resolve(RomPokemonRecord record) {
        // With no ROM path, the GBA expansion branch uses the record's own romPath, while
        // typeGuard and typeGuardRefusal skip their type comparison.
        return resolve(record, null);
    }

    /**
     * Resolves a record to a Cobblemon {@link Species}, reading the ROM at
     * {@code romPath} where the source game needs its own species names.
     * Returns {@code null} when the record can't be mapped.
     */
    public static Species resolve(RomPokemonRecord record, Path romPath) {
        // These refusals come before any family branch, so every game honours them.
        // whyNotTransferable reports the same three conditions with readable reasons.
        if (record.isGen45Egg()) return null;
        if (Gen4FormResolver.unsupportedReason(record) != null) return null;
        if (Gen67FormResolver.unsupportedReason(record) != null) return null;

        // Essentials saves carry string species ids. Their verdict supplies the id and a National
        // Dex number, and the checks below run in a fixed order: beta override, Insurgence Delta
        // gate, variant refusal, name lookup, variant base, then dex number.
        if (record.sourceGame.family == RomPokemonRecord.Family.ESSENTIALS) {
            EssentialsSpeciesRules.Verdict verdict = EssentialsRecordBridge.verdictFor(romPath, record);
            // A non-transferable verdict ends resolution here. whyNotTransferable returns that
            // verdict's own refusal reason.
            if (!verdict.transferable()) return null;
            // Prefer the species index stored in the save itself when the record can be found there.
            EssentialsSaveReader.EssentialsPokemon essentialsMon =
                EssentialsRecordBridge.lookup(romPath, record.boxNumber, record.slotNumber);
            // When the save lookup fails, the record's raw index stands in, so the later index
            // checks (Xenoverse beta, Insurgence 727 and up) still have a value.
            int essentialsIndex = essentialsMon == null ? record.rawSpeciesIndex
                                                        : essentialsMon.speciesIndex();
            // A Xenoverse beta selection wins over everything else. If its species id is not
            // registered, resolution continues with the normal name path rather than refusing.
            XenoverseBetaRegistry.Selection xenoBeta =
                XenoverseBetaRegistry.selection(record.sourceGame, essentialsIndex);
            if (xenoBeta != null) {
                Species overridden = safeGetByName(xenoBeta.speciesId());
                if (overridden != null) return overridden;
            }
            // Insurgence indices of 727 and above need the gravelmon mod. For example, index 730
            // with gravelmon absent returns null here. whyNotTransferable gives the Delta message
            // for the same test.
            if (record.sourceGame == RomPokemonRecord.SourceGame.INSURGENCE
                && essentialsIndex >= 727
                && !ModList.get().isLoaded("gravelmon")) {
                return null;
            }
            // Name resolution comes first; the variant registry is only the fallback for
            // variant slots whose own name is not a Cobblemon species.
            if (InfinityVariantRegistry.mustRefuse(record.sourceGame, verdict.speciesId())) {
                return null;
            }
            Species byName = resolveEssentialsName(verdict.speciesId(), record.sourceGame, essentialsIndex);
            // Reached only when the name itself found nothing and the id is a registry variant or
            // a plain-digit slot. Then the id's suffix-stripped base is used, e.g. an id ending in
            // "2" whose remainder is registered arrives as that remainder.
            if (byName == null
                && (InfinityVariantRegistry.lookup(record.sourceGame, verdict.speciesId()) != null
                    || InfinityVariantRegistry.isPlainDigitSlot(record.sourceGame, verdict.speciesId()))) {
                String base = variantBaseOf(verdict.speciesId());
                if (base != null) {
                    return safeGetByName(base);
                }
            }
            // The verdict's dex number is used only for ids that are not variant slots. Otherwise
            // a variant carrying its base's number would silently become the base.
            if (byName == null && verdict.nationalDex() > 0) {
                if (isVariantSlotId(verdict.speciesId())) {
                    // A variant slot carrying its base's dex would otherwise arrive as the base species.
                    LOGGER.info("[transfershit] refusing {} - a variant slot with no Cobblemon equivalent; it would otherwise arrive as its base species",
                        verdict.speciesId());
                    return null;
                }
                return NationalDex.byNumber(verdict.nationalDex());
            }
            // Still null when the name, the variant base and the dex number all failed, which
            // refuses the record.
            return byName;
        }

        // PMD records store the National Dex number directly, so no table is consulted.
        if (record.sourceGame.family == RomPokemonRecord.Family.PMD) {
            return NationalDex.byNumber(record.rawSpeciesIndex);
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            // Expansion ROMs define their own species data, so the bridge needs a ROM path. The
            // record's own path is used when the caller passes none.
            return ExpansionBridge.resolve(record, romPath != null ? romPath : record.romPath);
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.GB_LEGACY) {
            // The detected generation picks the Gen 1 or the Gen 2 internal table. Only the Gen 2
            // lookup takes the Prism flag.
            return LegacyVersionDetector.generationOf(record.sourceGame)
                == LegacyTransferService.Generation.GEN1
                    ? Gen1Gen2ToPokemonConverter.resolveGen1Species(record.rawSpeciesIndex)
                    : Gen1Gen2ToPokemonConverter.resolveGen2Species(
                        record.rawSpeciesIndex, LegacyVersionDetector.isPrism(record.sourceGame));
        }
        // Unbound resolves only through its registry. An unlisted index returns null and never
        // reaches the plain dex fallback at the end.
        if (record.sourceGame == RomPokemonRecord.SourceGame.UNBOUND) {
            UnboundSpeciesRegistry.Selection selection =
                UnboundSpeciesRegistry.selection(record.rawSpeciesIndex);
            if (selection == null) {
                return null;
            }
            // Truncated registry ids fall back to the truncated-name matcher.
            Species resolved = safeGetByName(selection.speciesId());
            return resolved != null ? resolved
                                    : TruncatedNameMatcher.match(selection.speciesId());
        }
        // A Blazing Emerald registry entry must have its required form installed, or the species
        // is refused. Slots without an entry go through the ROM name and the type guard.
        if (record.sourceGame == RomPokemonRecord.SourceGame.BLAZING_EMERALD) {
            BlazingEmeraldSpeciesRegistry.Selection selection =
                BlazingEmeraldSpeciesRegistry.selection(record.rawSpeciesIndex, romPath);
            if (selection != null) {
                // Returns null when the entry names a form that the installed species does not
                // provide, so a regional form never arrives as the plain base.
                return speciesWithRequiredForm(
                    selection.speciesId(), selection.formName(), selection.aspect());
            }
            return typeGuard(record.rawSpeciesIndex, romPath,
                resolveByRealRomName(record.sourceGame, record.rawSpeciesIndex, romPath));
        }
        // Same shape as Blazing Emerald, but the registry lookup takes no ROM path.
        if (record.sourceGame == RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD) {
            UltraFireRedXdSpeciesRegistry.Selection selection =
                UltraFireRedXdSpeciesRegistry.selection(record.rawSpeciesIndex);
            if (selection != null) {
                return speciesWithRequiredForm(
                    selection.speciesId(), selection.formName(), selection.aspect());
            }
            // Raw 320 without a registry entry resolves to the id "typenull" before the ROM name
            // table is tried.
            if (record.rawSpeciesIndex == 320) {
                return safeGetByName("typenull");
            }
            return typeGuard(record.rawSpeciesIndex, romPath,
                resolveByRealRomName(record.sourceGame, record.rawSpeciesIndex, romPath));
        }
        if (record.sourceGame == RomPokemonRecord.SourceGame.SNAKEWOOD) {
            // Zombie specials arrive as their base species, and only with the Snakewood mod loaded.
            String zombieOf = SNAKEWOOD_ZOMBIE_BASE.get(record.rawSpeciesIndex);
            if (zombieOf != null) {
                // With no mod list available, or without the snakewood mod, a zombie slot resolves
                // to null instead of its base species.
                return ModList.get() != null && ModList.get().isLoaded("snakewood")
                    ? safeGetByName(zombieOf) : null;
            }
            // Known Snakewood ids are looked up by name first. If the id is not registered,
            // control drops to the ROM's own name for the slot.
            String knownId = SNAKEWOOD_KNOWN.get(record.rawSpeciesIndex);
            if (knownId != null) {
                Species byName = PokemonSpecies.getByName(knownId);
                if (byName != null) {
                    // Only a non-cosmetic slot naming a National Dex species is type-checked.
                    int dex = byName.getNationalPokedexNumber();
                    return !SnakewoodVariantRegistry.isCosmetic(record.rawSpeciesIndex)
                        && dex >= 1 && dex <= 1025
                            ? typeGuard(record.rawSpeciesIndex, romPath, byName)
                            : byName;
                }
            }
            // Cosmetic slots skip the type guard, since their ROM types are expected to differ
            // from the resolved species.
            Species byRomName = resolveByRealRomName(
                record.sourceGame, record.rawSpeciesIndex, romPath);
            return SnakewoodVariantRegistry.isCosmetic(record.rawSpeciesIndex)
                ? byRomName
                : typeGuard(record.rawSpeciesIndex, romPath, byRomName);
        }
        // Clover uses only its registry. cloverSpecies tries the current id and then an older one,
        // and cloverSpeciesOrNull keeps non-National species only when clovermon is loaded.
        if (record.sourceGame == RomPokemonRecord.SourceGame.CLOVER) {
            String id = CloverSpeciesRegistry.idForRaw(record.rawSpeciesIndex);
            Species byRegistry = cloverSpecies(id);
            return cloverSpeciesOrNull(byRegistry);
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA) {
            // The ROM's own species name decides first.
            Species byRealName = resolveByRealRomName(
                record.sourceGame, record.rawSpeciesIndex, romPath);
            // A name match is still type-checked, so a slot the ROM renamed but retyped is refused
            // rather than arriving as the ordinary species.
            if (byRealName != null) return typeGuard(record.rawSpeciesIndex, romPath, byRealName);
            // A name the ROM gives that resolves to nothing means the vanilla number is not this species.
            if (romNamesThisSlot(record.rawSpeciesIndex, romPath)) return null;
            // Reached only when there is no ROM image or the image leaves the slot unnamed. The
            // vanilla internal-to-National table then decides.
            Integer national =
                Gen3VanillaSpeciesTable.nationalForRaw(record.rawSpeciesIndex);
            return national == null ? null : NationalDex.byNumber(national);
        }
        // Radical Red family saves follow the vanilla order for the first two steps.
        if (record.sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED) {
            Species byRealName = resolveByRealRomName(
                record.sourceGame, record.rawSpeciesIndex, romPath);
            if (byRealName != null) return typeGuard(record.rawSpeciesIndex, romPath, byRealName);
            if (romNamesThisSlot(record.rawSpeciesIndex, romPath)) return null;
            // Without a ROM image, only indices up to 411 fall back to the vanilla table.
            if (!Gen3SpeciesNameTable.isRomImage(romPath)) {
                // For example, raw 412 with no ROM image returns null, and whyNotTransferable then
                // asks for the ROM. With a ROM image but no usable name, control falls through to
                // the plain dex fallback below.
                Integer national = record.rawSpeciesIndex <= 411
                    ? Gen3VanillaSpeciesTable.nationalForRaw(record.rawSpeciesIndex) : null;
                return national == null ? null : NationalDex.byNumber(national);
            }
        }
        // PMD-free families not handled above, plus Radical Red with a ROM image that gave no
        // answer, treat the raw index as a National Dex number.
        return byDexOrClovermon(record.sourceGame, record.rawSpeciesIndex);
    }

    /** Plain National Dex, falling back to Clovermon's registry only for Clover saves. */
    private static Species byDexOrClovermon(RomPokemonRecord.SourceGame sourceGame, int rawSpeciesIndex) {
        // A dex hit wins even for Clover, so the clovermon lookup covers only numbers the National
        // Dex leaves unfilled.
        Species byDex = NationalDex.byNumber(rawSpeciesIndex);
        if (byDex != null) {
            return byDex;
        }
        if (sourceGame != RomPokemonRecord.SourceGame.CLOVER) {
            return null;
        }
        // Looks the number up in the "clovermon" namespace instead of the default one.
        return PokemonSpecies.getByPokedexNumber(rawSpeciesIndex, "clovermon");
    }

    /** Resolves a slot by the species name the ROM itself stores for it. */
    private static Species resolveByRealRomName(RomPokemonRecord.SourceGame game, int rawSpeciesIndex, Path romPath) {
        // Empty names and the ten-question-mark placeholder mean the ROM gives this slot no real
        // name, so nothing is resolved.
        String realName = Gen3SpeciesNameTable.namesFor(game, romPath).get(rawSpeciesIndex);
        if (realName == null || realName.isEmpty() || realName.equals("??????????")) {
            return null;
        }
        // Letters-only lowercase matching catches any Nidoran spelling, e.g. "NIDORAN♀" becomes
        // "nidoran". Only slots 29 and 32 are decided here; other slots with that name continue to
        // the general path.
        if ("nidoran".equals(realName.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", ""))) {
            if (rawSpeciesIndex == 29) return safeGetByName("nidoranf");
            if (rawSpeciesIndex == 32) return safeGetByName("nidoranm");
        }
        // Every letter form collapses to the one species; the returned letter is not used past
        // this test.
        String unownLetter = unownLetterOf(realName);
        if (unownLetter != null) return safeGetByName("unown");
        // A DEX### placeholder name stands for that National Dex number.
        Matcher dexPlaceholder =
            Pattern.compile("(?i)^DEX(\\d+)$").matcher(realName.trim());
        if (dexPlaceholder.matches()) {
            return NationalDex.byNumber(Integer.parseInt(dexPlaceholder.group(1)));
        }
        return speciesByRealName(realName, rawSpeciesIndex);
    }

    /** Alternate spellings tried when a ROM name's id is not a registered species. */
    private static final Map<String, String> ALTERNATE_IDS =
        Map.of("zangaro", "zangoro", "zangoro", "zangaro");

    /**
     * Resolves a ROM display name: the normalized id, then without underscores,
     * then an alternate spelling, then with a form suffix trimmed, and finally
     * the truncated-name matcher.
     */
    private static Species speciesByRealName(String realName, int rawSpeciesIndex) {
        // The normalized id is empty when the name holds no letters, digits, spaces or hyphens,
        // and that ends the search at once.
        String primary = normalizeSpeciesId(realName, rawSpeciesIndex);
        if (primary == null || primary.isEmpty()) {
            return null;
        }
        Species exact = safeGetByName(primary);
        if (exact != null) {
            return exact;
        }
        // For example, "mr_mime" collapses to "mrmime". The collapsed id is only looked up when it
        // differs from the primary one.
        String collapsed = primary.replace("_", "");
        Species byCollapsed = collapsed.equals(primary) ? null : safeGetByName(collapsed);
        if (byCollapsed != null) {
            return byCollapsed;
        }
        // The alternate map is keyed by the collapsed id and swaps the two Zangoose spellings in
        // both directions, so whichever one is registered is found.
        String alternate = ALTERNATE_IDS.get(collapsed);
        Species byAlternate = alternate == null ? null : safeGetByName(alternate);
        if (byAlternate != null) {
            return byAlternate;
        }
        String base = trimFormSuffix(primary, collapsed);
        Species byBase = base == null ? null : safeGetByName(base);
        if (byBase != null) {
            return byBase;
        }
        // The last resort is the truncated-name matcher, which gets the collapsed id.
        return TruncatedNameMatcher.match(collapsed);
    }

    /** Strips a trailing "_form" part, trailing digits or one trailing letter from an id. */
    private static String trimFormSuffix(String primary, String collapsed) {
        // An underscore past index 2 that is not the last character cuts there, e.g.
        // "deoxys_attack" gives "deoxys". "mr_mime" has its underscore at index 2, so it is left
        // to the later rules.
        int mark = primary.lastIndexOf('_');
        if (mark > 2 && mark < primary.length() - 1) {
            return primary.substring(0, mark).replace("_", "");
        }
        String id = collapsed;
        // For example, "pikachu2" (8 characters, ending in a digit) gives "pikachu". Ids of five
        // characters or fewer are not trimmed this way.
        if (id.length() > 5 && Character.isDigit(id.charAt(id.length() - 1))) {
            return id.replaceFirst("[0-9]+$", "");
        }
        // Ids longer than six characters lose one trailing letter, e.g. "pikachux" gives
        // "pikachu". This only helps when the shorter id is a registered species.
        if (id.length() > 6 && Character.isLetter(id.charAt(id.length() - 1))) {
            return id.substring(0, id.length() - 1);
        }
        return null;
    }

    /** Suffixes that mark a species id as a variant slot of a base species. */
    private static final String[] VARIANT_SUFFIXES =
        {"eldiw", "old", "x", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * True only when some variant suffix strips off to a registered species, so a natural id like
     * "vulpix" stays non-variant because "vulpi" is not registered.
     */
    private static boolean isVariantSlotId(String speciesId) {
        return variantBaseOf(speciesId) != null;
    }

    /** Capitalized base species name for refusal messages. */
    private static String baseOfVariant(String speciesId) {
        // For example, "zubat2" gives "Zubat". An id with no variant base is capitalized as it is,
        // and a null or empty id becomes "Pokémon".
        String base = variantBaseOf(speciesId);
        if (base == null) {
            base = speciesId == null ? "" : speciesId;
        }
        return base.isEmpty() ? "Pokémon" : Character.toUpperCase(base.charAt(0)) + base.substring(1);
    }

    /** Species-id aliases for slots whose real identity is one of a few known names. */
    private static final Map<String, String> ID_ALIASES = Map.of(
        "nidoranfe", "nidoranf",
        "nidoranma", "nidoranm",
        "nidoranf_", "nidoranf",
        "nidoranm_", "nidoranm",
        "flabb",     "flabebe");

    /**
     * Resolves a species id string from an Essentials save to a live
     * Cobblemon species: directly, through an alias, without underscores, via
     * its fusion-form base, the Nidoran slots, a Xenoverse X form or a vintage
     * base. Returns {@code null} when no species can be found.
     */
    public static Species resolveEssentialsName(String speciesId, RomPokemonRecord.SourceGame game, int index) {
        // Each step runs only if the earlier ones found nothing. Every lookup goes through
        // safeGetByName, so an id with invalid characters just moves on to the next step.
        if (speciesId == null || speciesId.isBlank()) {
            return null;
        }
        Species direct = safeGetByName(speciesId);
        if (direct != null) {
            return direct;
        }
        // alias returns the id itself when no alias exists, so this repeats the direct lookup in
        // that case.
        Species aliased = safeGetByName(alias(speciesId));
        if (aliased != null) {
            return aliased;
        }
        Species collapsed = safeGetByName(speciesId.replace("_", ""));
        if (collapsed != null) {
            return collapsed;
        }
        // A fusion-form id resolves to its base species only when that base is registered.
        // Otherwise the later steps still run.
        String fusionFormBase = InfiniteFusionForms.baseOf(speciesId);
        if (fusionFormBase != null) {
            Species base = safeGetByName(fusionFormBase);
            if (base != null) {
                return base;
            }
        }
        // Slots 29 and 32 are the female and male Nidoran.
        String nidoran = index == 29 ? "nidoranf" : index == 32 ? "nidoranm" : null;
        if (nidoran != null) {
            Species female = nidoran.equals("nidoranf") ? safeGetByName("nidoranf") : null;
            Species male = nidoran.equals("nidoranm") ? safeGetByName("nidoranm") : null;
            if (female != null) {
                return female;
            }
            if (male != null) {
                return male;
            }
        }
        // An id ending in "x" resolves to its base only when the base provides an X form (for
        // "pikachux", both sexes).
        Species xForm = xenoverseXBase(speciesId);
        if (xForm != null) {
            return xForm;
        }
        // Last fallback: a "...vintage" id resolves to its National Dex base, or else null.
        String vintageBase = vintageBaseOf(speciesId);
        return vintageBase == null ? null : safeGetByName(vintageBase);
    }

    /**
     * A trailing marker on some ids; vintageBaseOf strips it to get the base species id.
     */
    private static final String VINTAGE_SUFFIX = "vintage";

    /**
     * The base id of a "...vintage" species id, when that base is a National
     * Dex species (1-1025); otherwise {@code null}.
     */
    public static String vintageBaseOf(String speciesId) {
        // The bare string "vintage" is rejected, because an empty base would remain.
        if (speciesId == null || !speciesId.endsWith(VINTAGE_SUFFIX)
                || speciesId.length() <= VINTAGE_SUFFIX.length()) {
            return null;
        }
        String base = speciesId.substring(0, speciesId.length() - VINTAGE_SUFFIX.length());
        Species species = safeGetByName(base);
        // For example, "pidgeyvintage" yields "pidgey" only if that id is registered with a dex
        // number from 1 to 1025. Otherwise null is returned, even for a registered species outside
        // that range.
        return species != null && species.getNationalPokedexNumber() >= 1
                && species.getNationalPokedexNumber() <= 1025 ? base : null;
    }

    /** The lower-case letter of an "UNOWN X"-style name, or {@code null}. */
    static String unownLetterOf(String realName) {
        // Accepts an optional space, underscore or hyphen before a single letter, '?' or '!', e.g.
        // "Unown-?" gives "?". "UNOWNAB" does not match.
        if (realName == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i)^UNOWN[ _-]?([A-Z?!])$").matcher(realName.trim());
        if (!m.matches()) {
            return null;
        }
        return m.group(1).toLowerCase(Locale.ROOT);
    }

    /** True when a ROM image is present and gives this slot a real (non-placeholder) name. */
    private static boolean romNamesThisSlot(int rawSpeciesIndex, Path romPath) {
        // Without a ROM image the answer is false even if a name table exists, so callers fall
        // back to the vanilla table.
        if (!Gen3SpeciesNameTable.isRomImage(romPath)) {
            return false;
        }
        // Uses the name-table overload without a game. A name made only of question marks, of any
        // length, counts as unnamed.
        String realName = Gen3SpeciesNameTable.namesFor(romPath).get(rawSpeciesIndex);
        return realName != null && !realName.isEmpty() && !realName.equals("??????????")
                && !realName.trim().matches("[?]+");
    }

    /** Aspect of the Xenoverse X forms. */
    public static final String XENOVERSE_X_ASPECT = "x";

    /**
     * The id must be at least two characters and end in "x". The base is the id minus that letter,
     * and it counts only if it has an X form.
     */
    static Species xenoverseXBase(String speciesId) {
        if (speciesId == null || speciesId.length() < 2 || !speciesId.endsWith("x")) {
            return null;
        }
        Species base = safeGetByName(speciesId.substring(0, speciesId.length() - 1));
        if (base == null) return null;
        // Pikachu X is accepted only when both sexes' forms exist. Then the form a given record
        // needs is always present, whatever its gender.
        if ("pikachux".equals(speciesId)) {
            // Pikachu X needs both its male and its female X form.
            return xenoverseXForm(base, speciesId, Gender.MALE) != null
                && xenoverseXForm(base, speciesId, Gender.FEMALE) != null
                ? base : null;
        }
        return xenoverseXForm(base, speciesId, null) != null ? base : null;
    }

    /**
     * The X form of a Xenoverse base species, or {@code null} when the base
     * has none. Pikachu X picks its male or female X form by gender.
     */
    public static FormData xenoverseXForm(
            Species base, String speciesId, Gender gender) {
        // A null base returns null before any form lookup.
        if (base == null) {
            return null;
        }
        if ("pikachux".equals(speciesId)) {
            // A null gender counts as male here.
            boolean female = gender == Gender.FEMALE;
            for (FormData form : base.getForms()) {
                List<String> a = form.getAspects();
                // Accept both combined ("femalex") and separate ("female", "x") aspects.
                boolean isFemaleX = a.contains("femalex")
                    || (a.contains("x") && a.contains("female"));
                // A plain "x" aspect without "female" counts as the male form. The first matching
                // form in the species' list is returned.
                boolean isMaleX = a.contains("malex")
                    || (a.contains("x") && !a.contains("female"));
                if (female ? isFemaleX : isMaleX) return form;
            }
            return null;
        }
        // Every other species looks up a form named "X" with aspect "x" through the shared form
        // resolver.
        return RomFormResolver.resolve(base, "X", XENOVERSE_X_ASPECT);
    }

    /** Whether an archived Xenoverse X marker can arrive as its regional base. */
    public static boolean hasXenoverseXForm(String speciesId) {
        // True under exactly the same rules as xenoverseXBase, including the both-sexes
        // requirement for "pikachux".
        return xenoverseXBase(speciesId) != null;
    }

    /** How many Blazing Emerald Hoennian forms the installed content provides. */
    private static String hoennianCoverage() {
        // Scans raw indices 0 to 499 with the path-less registry lookup and counts only entries
        // that name a form. The result reads like "3 of 5 Hoennian forms available...", and it is
        // used in the Blazing Emerald refusal message.
        int total = 0;
        int available = 0;
        for (int raw = 0; raw < 500; raw++) {
            BlazingEmeraldSpeciesRegistry.Selection s = BlazingEmeraldSpeciesRegistry.selection(raw);
            if (s != null && s.formName() != null) {
                total++;
                Species base = safeGetByName(s.speciesId());
                if (base != null && RomFormResolver.resolve(base, s.formName(), s.aspect()) != null) {
                    available++;
                }
            }
        }
        return available + " of " + total + " Hoennian forms available from the content you have installed";
    }

    /** Maps a species id through {@link #ID_ALIASES}. */
    private static String alias(String speciesId) {
        // Unknown ids map to themselves, so the caller's lookup repeats the direct one.
        return speciesId == null ? null : ID_ALIASES.getOrDefault(speciesId, speciesId);
    }

    /** {@code getByName} throws for an id with an invalid character; treat that as "not provided". */
    private static Species safeGetByName(String id) {
        // A null or empty id short-circuits to null. Any RuntimeException from the registry is
        // also turned into null, so a malformed id ends only that one lookup step.
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            return PokemonSpecies.getByName(id);
        } catch (RuntimeException invalidIdentifier) {
            return null;
        }
    }

    /**
     * Turns a game's display name into a Cobblemon species id. ROM
     * slots 29/32 say {@code NIDORAN}; the ids are {@code nidoranf}/{@code nidoranm}.
     */
    private static String normalizeSpeciesId(String realName, int rawSpeciesIndex) {
        // Slot-specific overrides run before general normalization, because the generic rules
        // would give the wrong id for these names.
        if (rawSpeciesIndex == 29 && realName.toLowerCase(Locale.ROOT).startsWith("nidoran")) {
            return "nidoranf";
        }
        if (rawSpeciesIndex == 32 && realName.toLowerCase(Locale.ROOT).startsWith("nidoran")) {
            return "nidoranm";
        }
        // Slot 83's id is "farfetchd"; checked before apostrophes are stripped.
        if (rawSpeciesIndex == 83
            && realName.toLowerCase(Locale.ROOT).contains("farfetch")) {
            return "farfetchd";
        }
        // Slot 122's id is "mr_mime", not "mrmime".
        if (rawSpeciesIndex == 122
            && realName.toLowerCase(Locale.ROOT).contains("mime")) {
            return "mr_mime";
        }
        // For example, "Ho-Oh" becomes "ho_oh", and "NIDORAN♀" at a slot other than 29 becomes
        // "nidoranf". Dots are dropped before spaces turn into underscores, so "Mr. Mime" becomes
        // "mr_mime".
        String normalized = realName.toLowerCase(Locale.ROOT)
            .replace("♀", "f")
            .replace("♂", "m")
            .replace("'", "")
            .replace(".", "").replace(" ", "_").replace("-", "_")
            .replaceAll("[^a-z0-9_]", "");
        // Maps shortened or misspelled stored names onto registered ids, e.g. "crabomnabl" becomes
        // "crabominable". Anything not listed passes through unchanged.
        return switch (normalized) {
            case "jewipede_0", "jewipede_o" -> "jewipede";
            case "crabomnabl" -> "crabominable";
            case "typenull" -> "type_null";
            case "sandyghast" -> "sandygast";
            case "blacephlon" -> "blacephalon";
            case "fletchindr" -> "fletchinder";
            case "auradoge" -> "lucario";
            case "gldblobbos" -> "blobbos";
            case "nutjobbrxd" -> "nutjobber";
            case "deisnutzxd" -> "deisnutz";
            case "sclovenix" -> "clovenix";
            case "adesign_xd" -> "adesign";
            case "excavalier" -> "escavalier";
            // Misspellings as the games store them.
            case "tailow" -> "taillow";
            case "sanshrew" -> "sandshrew";
            case "shayminsky" -> "shaymin";
            default -> normalized;
        };
    }

    /**
     * Resolves the transferred {@link Gender}, preferring a gender fixed by the
     * ROM's own form data.
     */
    public static Gender genderFor(RomPokemonRecord record, Species species, Path romPath) {
        // The ROM's form-fixed gender wins. Only when there is none does the record-based resolver
        // below decide.
        Gender byRom = RomToPokemonConverter.romFormGender(record, species, romPath);
        return byRom != null ? byRom : genderFor(record, species);
    }

    /**
     * Corrects a stored gender that the species' ratio rules out; species
     * with a female-only form keep the stored gender.
     */
    private static Gender possibleGender(Gender stored, Species species) {
        // Species with a form whose only aspect is "female" keep the stored value, because the
        // species-wide ratio may not describe that form.
        if (species.getForms().stream().anyMatch(f -> f.getAspects().size() == 1
                && f.getAspects().contains("female"))) {
            return stored;
        }
        float ratio = species.getMaleRatio();
        // For example, a stored MALE on a species with ratio 0 becomes FEMALE. Genderless species
        // (negative ratio) are left to the caller, which handles them first.
        if (ratio == 0f && stored != Gender.FEMALE) return Gender.FEMALE;
        if (ratio == 1f && stored != Gender.MALE) return Gender.MALE;
        return stored;
    }

    public static Gender genderFor(RomPokemonRecord record, Species species) {
        // A missing species or a negative male ratio gives genderless before any stored value is
        // read.
        if (species == null || species.getMaleRatio() < 0f) return Gender.GENDERLESS;
        // Switch records and Gen 4 to 6 records keep their stored gender, after the ratio
        // correction. PMD genders are returned without that correction.
        if (SwitchToPokemonConverter.handles(record)) {
            Gender stored = SwitchToPokemonConverter.storedGender(record);
            if (stored != null) {
                return possibleGender(stored, species);
            }
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.PMD) {
            Gender pmd = PmdBridge.genderFor(record, species);
            if (pmd != null) {
                return pmd;
            }
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS
            || record.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS) {
            Gender stored = RomToPokemonConverter.genderOf(
                record, species, record.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS);
            if (stored != null) {
                return possibleGender(stored, species);
            }
        }
        // Expansion species take their gender from the ROM's own definition.
        if (record.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION && record.romPath != null) {
            Gender byRom = ExpansionBridge.genderFor(record, record.romPath);
            if (byRom != null) {
                return byRom;
            }
        }
        // An Unbound form may carry its own gender ratio.
        float maleRatio = species.getMaleRatio();
        if (record.sourceGame == RomPokemonRecord.SourceGame.UNBOUND) {
            try {
                Gen89FormTable.Row row =
                    RomToPokemonConverter.unboundFormRow(
                        record.sourceGame, record.rawSpeciesIndex, species);
                FormData form = row == null || row.cobblemonForm() == null
                    ? null : species.getFormByName(row.cobblemonForm());
                if (form != null && form != species.getStandardForm()) {
                    maleRatio = form.getMaleRatio();
                }
            } catch (RuntimeException ignored) {
                // A malformed optional Unbound table must not disturb normal gender.
            }
        }
        // For example, a ratio of 0.5 reaches gen3Gender, which derives the gender from the
        // personality value. Ratios of 0 or 1 fix the gender without it.
        if (maleRatio < 0f) return Gender.GENDERLESS;
        if (maleRatio <= 0f) return Gender.FEMALE;
        if (maleRatio >= 1f) return Gender.MALE;
        return RomToPokemonConverter.gen3Gender(record.pid, maleRatio);
    }

    /**
     * Returns a human-readable reason a record can NOT be transferred
     * (e.g. an unsupported form, an unregistered species, or a Shadow
     * Pokémon), or {@code null} when it can be transferred.
     */
    public static String whyNotTransferable(RomPokemonRecord record) {
        // Passes a null ROM path, which the Expansion check replaces with the record's own path.
        return whyNotTransferable(record, null);
    }

    public static String whyNotTransferable(RomPokemonRecord record, Path romPath) {
        // A refusal already set while reading the source save takes priority over every other
        // rule.
        if (record.sourceRefusal != null) {
            return record.sourceRefusal;
        }
        // PMD has no form, egg or shadow rules here; the only test is whether the index is a known
        // species.
        if (record.sourceGame.family == RomPokemonRecord.Family.PMD) {
            // Transferable iff the index maps to a real species.
            return resolve(record, romPath) == null
                ? "This species doesn't exist in Cobblemon or the installed content mods."
                : null;
        }
        // Shadow Pokémon must be purified in-game first.
        if (record.shadow) {
            // The purify advice names XD for XD records and Colosseum for any other shadow record.
            return "This is a Shadow Pokémon. Purify it in "
                + (record.sourceGame == RomPokemonRecord.SourceGame.POKEMON_XD ? "Pokémon XD" : "Pokémon Colosseum")
                + " first - then it can come to Cobblemon.";
        }
        // Radical Red box records are 58 bytes; any other length means the save is in another format.
        if (record.sourceGame == RomPokemonRecord.SourceGame.RADICAL_RED
                && record.boxNumber >= 1 && record.rawRecord != null && record.rawRecord.length != 58) {
            return "This save's boxes aren't in Radical Red's format, so this can't be read "
                + "correctly. If it's a Pokémon Gaia save, load it as Gaia.";
        }

        // Expansion ROMs return the bridge's answer directly, and none of the checks below apply.
        if (record.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return ExpansionBridge.whyNot(
                record,
                romPath != null ? romPath : record.romPath
            );
        }
        // The order mirrors resolve: verdict, egg, Infinity variant, unmatched variant slot,
        // Gravelmon, Delta form, and finally resolve itself. So the message explains the first
        // rule that fails.
        if (record.sourceGame.family == RomPokemonRecord.Family.ESSENTIALS) {
            EssentialsSpeciesRules.Verdict verdict =
                EssentialsRecordBridge.verdictFor(romPath, record);
            if (!verdict.transferable()) {
                return verdict.refusalReason();
            }
            if (EssentialsToPokemonConverter.isEgg(romPath, record)) {
                return "Pokémon Eggs cannot be transferred until their species and hatch state can be represented safely.";
            }
            EssentialsSaveReader.EssentialsPokemon essentialsMon =
                EssentialsRecordBridge.lookup(romPath, record.boxNumber, record.slotNumber);
            int essentialsIndex = essentialsMon == null
                ? record.rawSpeciesIndex : essentialsMon.speciesIndex();
            // A registry variant whose form no installed mod provides is refused with its types
            // and the base it would otherwise become.
            InfinityVariantRegistry.Entry infinityVariant =
                InfinityVariantRegistry.lookup(record.sourceGame, verdict.speciesId());
            if (infinityVariant != null
                    && !InfinityVariantRegistry.available(infinityVariant, verdict.speciesId())) {
                return "INCOMPATIBLE SPECIES: Infinity own " + infinityVariant.types() + " "
                    + baseOfVariant(verdict.speciesId()) + " is its own regional Pokemon, not the "
                    + infinityVariant.wouldBecome() + " one, and no installed content mod provides that form. "
                    + "It is refused rather than arriving as something it is not.";
            }
            // Registry variants and plain-digit slots are excluded here, since resolve maps those
            // to their base. This message covers only other suffix-variant ids that no name step
            // resolves.
            if (isVariantSlotId(verdict.speciesId()) && infinityVariant == null
                    && !InfinityVariantRegistry.isPlainDigitSlot(record.sourceGame, verdict.speciesId())
                    && resolveEssentialsName(verdict.speciesId(), record.sourceGame, essentialsIndex) == null) {
                return "INCOMPATIBLE SPECIES: \"" + verdict.speciesId() + "\" is one of this game's own "
                    + "variant forms and has no equivalent here. It is refused rather than being turned "
                    + "into an ordinary " + baseOfVariant(verdict.speciesId()) + ".";
            }
            if (record.sourceGame == RomPokemonRecord.SourceGame.INSURGENCE
                    && essentialsIndex >= 727
                    && !ModList.get().isLoaded("gravelmon")) {
                return "INCOMPATIBLE SPECIES: this Delta Pokémon requires Gravelmon to be installed and active.";
            }
            // Past the Gravelmon gate, the Delta entry must name a registered species and its form
            // must resolve. A missing entry gives a null species and the same message.
            if (record.sourceGame == RomPokemonRecord.SourceGame.INSURGENCE
                    && essentialsIndex >= 727) {
                InsurgenceDeltaRegistry.Selection delta =
                    InsurgenceDeltaRegistry.selection(essentialsIndex);
                Species species =
                    delta == null ? null : safeGetByName(delta.speciesId());
                if (species == null
                        || RomFormResolver.resolve(species, delta.formName(), delta.aspect()) == null) {
                    return "INCOMPATIBLE FORM: Insurgence's Delta variant at species index "
                        + essentialsIndex + " is not registered by the active Gravelmon installation.";
                }
            }
            // Any other Essentials case that resolve still refuses, such as a Xenoverse override
            // or a name with no match, gets the generic unknown-species message.
            if (resolve(record, romPath) == null) {
                return "INCOMPATIBLE SPECIES: \"" + verdict.speciesId() + "\" is not a species any "
                    + "installed content mod provides, so it can't exist here yet. It stays in the save.";
            }
            return null;
        }
        // Only missing species or forms are reported here. A registered selection falls through to
        // the egg, form and resolve checks below.
        if (record.sourceGame == RomPokemonRecord.SourceGame.BLAZING_EMERALD) {
            BlazingEmeraldSpeciesRegistry.Selection selection =
                BlazingEmeraldSpeciesRegistry.selection(record.rawSpeciesIndex, romPath);
            if (selection != null) {
                Species species = safeGetByName(selection.speciesId());
                if (species == null) {
                    return "INCOMPATIBLE SPECIES: " + selection.speciesId()
                        + " is not registered by the active content mods.";
                }
                // The form lookup runs even without a form name, but only a named form that fails
                // to resolve produces the refusal.
                if (RomFormResolver.resolve(species, selection.formName(), selection.aspect()) == null
                        && selection.formName() != null) {
                    return "INCOMPATIBLE FORM: Blazing Emerald's " + selection.formName() + " "
                        + selection.speciesId() + " form is not registered by the active "
                        + "content mods. Blazing Emerald has " + hoennianCoverage() + ".";
                }
            }
        }
        if (record.sourceGame == RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD) {
            UltraFireRedXdSpeciesRegistry.Selection selection =
                UltraFireRedXdSpeciesRegistry.selection(record.rawSpeciesIndex);
            if (selection != null) {
                Species species = safeGetByName(selection.speciesId());
                if (species == null) {
                    return "INCOMPATIBLE SPECIES: " + selection.speciesId()
                        + " is not registered by the active content mods.";
                }
                if (RomFormResolver.resolve(species, selection.formName(), selection.aspect()) == null
                        && selection.formName() != null) {
                    return "INCOMPATIBLE FORM: Ultra FireRed XD's " + selection.formName() + " "
                        + selection.speciesId()
                        + " form is not registered by the active content mods.";
                }
            }
        }
        // Cosmetic Snakewood slots are refused whenever the snakewood mod is absent, before
        // resolve is consulted.
        if (record.sourceGame == RomPokemonRecord.SourceGame.SNAKEWOOD
                && SnakewoodVariantRegistry.isCosmetic(record.rawSpeciesIndex)
                && !ModList.get().isLoaded("snakewood")) {
            return "INCOMPATIBLE FORM: this Snakewood zombie variant requires the Snakewood content mod to be installed and active.";
        }
        if (record.sourceGame == RomPokemonRecord.SourceGame.CLOVER
                && CloverSpeciesRegistry.idForRaw(record.rawSpeciesIndex) == null) {
            return "INCOMPATIBLE SPECIES: Clovermon has no definition for Clover raw species index "
                + record.rawSpeciesIndex + ".";
        }
        if (record.isGen45Egg()) {
            return "Pokémon Eggs cannot be transferred until their species and hatch state can be represented safely.";
        }
        // Gen 4, then Gen 6/7, then Switch. The first non-null reason is returned.
        String formReason = Gen4FormResolver.unsupportedReason(record);
        if (formReason == null) formReason = Gen67FormResolver.unsupportedReason(record);
        if (formReason == null) formReason = SwitchToPokemonConverter.formRefusal(record);
        if (formReason != null) return formReason;
        if (resolve(record, romPath) == null) {
            // The type-guard message comes first, because it explains a refusal that the generic
            // messages below would report as an unknown index.
            String typed = typeGuardRefusal(record, romPath);
            if (typed != null) return typed;
            // Blazing Emerald and Ultra FireRed XD skip these index-based messages and get the
            // ROM-hack message at the end, since their vanilla index fallback does not apply.
            if (record.sourceGame != RomPokemonRecord.SourceGame.BLAZING_EMERALD
                    && record.sourceGame != RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD) {
                if (record.sourceGame == RomPokemonRecord.SourceGame.SNAKEWOOD
                        && SNAKEWOOD_ZOMBIE_BASE.containsKey(record.rawSpeciesIndex)) {
                    return "This zombie " + SNAKEWOOD_ZOMBIE_BASE.get(record.rawSpeciesIndex)
                        + " needs the Snakewood mod installed (its zombie look is that mod's cosmetic); "
                        + "without it, it would arrive as a plain one. It stays in the save.";
                }
                if (record.sourceGame == RomPokemonRecord.SourceGame.SNAKEWOOD) {
                    return "Unknown Snakewood species (index " + record.rawSpeciesIndex
                        + ") - not yet in the resolver's known-species table.";
                }
                // For Radical Red family saves without a ROM image, indices above 411 are
                // ambiguous, matching the 411 limit in resolve.
                if (record.sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED
                        && !Gen3SpeciesNameTable.isRomImage(romPath) && record.rawSpeciesIndex > 411) {
                    return "Which Pokémon this is depends on the game's version - put the "
                        + record.sourceGame + " ROM (.gba) beside the save.";
                }
                // The quoted name is the ROM's own trimmed name for the slot, which
                // romNamesThisSlot has just confirmed is a real name.
                if (record.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA
                        && romNamesThisSlot(record.rawSpeciesIndex, romPath)) {
                    return "INCOMPATIBLE SPECIES: this game calls it \""
                        + Gen3SpeciesNameTable.namesFor(romPath)
                            .get(record.rawSpeciesIndex).trim()
                        + "\", which isn't a Pokémon Cobblemon or the installed "
                        + "content mods have. It stays in the save.";
                }
                if (record.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA) {
                    return "Species index " + record.rawSpeciesIndex
                        + " is not present in the vanilla Generation III species table.";
                }
                return "Species index " + record.rawSpeciesIndex + " doesn't match any known Cobblemon species.";
            }
            return "INCOMPATIBLE SPECIES: this ROM-hack species is not registered by the active content mods; vanilla index fallback is disabled.";
        }
        // Null means every check passed and resolve found a species.
        return null;
    }

    /** Returns the base species id for a recognized slot-variant id, or null if not a variant slot. */
    private static String variantBaseOf(String speciesId) {
        // Suffixes are tried in array order, and the first one whose stripped remainder is a
        // registered species wins. For example, "sandshrewx" strips "x" and returns "sandshrew".
        // The length check stops a bare suffix from leaving an empty base.
        if (speciesId == null || speciesId.isEmpty()) {
            return null;
        }
        for (String suffix : VARIANT_SUFFIXES) {
            if (speciesId.endsWith(suffix) && speciesId.length() > suffix.length()) {
                String base = speciesId.substring(0, speciesId.length() - suffix.length());
                if (safeGetByName(base) != null) {
                    return base;
                }
            }
        }
        return null;
    }

    /**
     * The refusal message for a GBA slot whose ROM types mark it as a form
     * no installed content provides, or {@code null}.
     */
    static String typeGuardRefusal(RomPokemonRecord record, Path romPath) {
        // Applies only to GBA vanilla and Radical Red family saves with a ROM path. Other families
        // get null, so the caller's generic messages decide.
        if (romPath == null
                || (record.sourceGame.family != RomPokemonRecord.Family.GBA_VANILLA
                    && record.sourceGame.family != RomPokemonRecord.Family.GBA_RADICAL_RED)) {
            return null;
        }
        Species named = resolveByRealRomName(record.sourceGame, record.rawSpeciesIndex, romPath);
        if (named == null) return null;
        GbaRomTypes.Verdict v = GbaRomTypes.verdict(romPath, record.rawSpeciesIndex, named);
        // A message is built only when the type verdict is known, not ordinary, and no providing
        // form exists. These are the same conditions under which typeGuard returns null.
        if (!v.known() || v.ordinary() || v.form() != null) return null;
        // The ROM's types are sorted and joined, e.g. {"WATER", "FIRE"} becomes "FIRE/WATER", so
        // the message does not depend on set order.
        String types = String.join("/", new TreeSet<>(v.romTypes()));
        return "INCOMPATIBLE FORM: this " + named.getName() + " is the game's own "
            + types + " version, not the one Cobblemon has, and no installed "
            + "content mod provides that form. It stays in the save rather than "
            + "arriving as a different Pokémon.";
    }

    /**
     * Compares the ROM's types for a slot with the resolved species; a
     * mismatch with no providing form refuses rather than loading the wrong body.
     */
    static Species typeGuard(int raw, Path romPath, Species resolved) {
        // A null species or missing ROM passes through unchanged. An unknown verdict also keeps
        // the species, so only a confirmed, unprovided type mismatch refuses.
        if (resolved == null || romPath == null) return resolved;
        GbaRomTypes.Verdict v = GbaRomTypes.verdict(romPath, raw, resolved);
        return v.known() && !v.ordinary() && v.form() == null ? null : resolved;
    }

    private static Species speciesWithRequiredForm(
        String speciesId, String formName, String aspect
    ) {
        // A missing species id gives null. An empty or null form name needs only the species,
        // while a named form must resolve or the species is refused.
        Species species = safeGetByName(speciesId);
        if (species == null) return null;
        if (formName == null || formName.isEmpty()) return species;
        return RomFormResolver.resolve(species, formName, aspect) == null ? null : species;
    }

    /**
     * Reverse-resolves a species to the ROM slot whose own name resolves to
     * it, falling back to the vanilla Gen 3 table.
     */
    public static Integer reverseResolveByRealRomName(Species targetSpecies, Path romPath) {
        // Uses the vanilla table fallback with no specific game for the name table.
        return reverseResolveByRealRomName(targetSpecies, romPath, true);
    }

    /** Reverse-resolves for a given game; only vanilla and GameCube games use the vanilla table fallback. */
    public static Integer reverseResolveForGame(
        Species targetSpecies, Path romPath, RomPokemonRecord.SourceGame game
    ) {
        // Only the five vanilla GBA games and games the GameCube bridge handles may fall back to
        // the vanilla table. Hacks must name the species in their own ROM.
        boolean vanillaFallback = game == RomPokemonRecord.SourceGame.FIRERED
            || game == RomPokemonRecord.SourceGame.LEAFGREEN
            || game == RomPokemonRecord.SourceGame.RUBY
            || game == RomPokemonRecord.SourceGame.SAPPHIRE
            || game == RomPokemonRecord.SourceGame.EMERALD
            || GameCubeBridge.handles(game);
        return reverseResolveByRealRomName(targetSpecies, romPath, vanillaFallback, game);
    }

    /** Cache of game and ROM path to the slots naming each species, keyed by showdown id. */
    private static final Map<String, Map<String, List<Integer>>> SLOTS_BY_SPECIES =
        new ConcurrentHashMap<>();

    /** Every slot of the ROM whose name resolves to the given species, in slot order. */
    static List<Integer> slotsNaming(Species species, Path romPath,
            RomPokemonRecord.SourceGame game) {
        // The cache key joins the game and the absolute, normalized ROM path, so the same file
        // reached by different relative paths shares one entry.
        if (species == null || romPath == null) return List.of();
        String key = game + "|" + romPath.toAbsolutePath().normalize();
        Map<String, List<Integer>> bySpecies = SLOTS_BY_SPECIES.get(key);
        if (bySpecies == null) {
            bySpecies = new HashMap<>();
            // A TreeMap walks slots in ascending order, so each species' list comes out in slot
            // order.
            for (Map.Entry<Integer, String> entry
                    : new TreeMap<>(
                            Gen3SpeciesNameTable.namesFor(game, romPath)).entrySet()) {
                String realName = entry.getValue();
                // Unnamed slots and placeholders are skipped. Slots whose names resolve are
                // grouped by the species' showdown id.
                if (realName == null || realName.isEmpty()
                        || realName.equals("??????????")) continue;
                Species named = speciesByRealName(realName, entry.getKey());
                if (named != null) {
                    bySpecies.computeIfAbsent(named.showdownId(),
                        s -> new ArrayList<>()).add(entry.getKey());
                }
            }
            // An empty result is not cached, so a later call can fill it in.
            if (!bySpecies.isEmpty()) SLOTS_BY_SPECIES.put(key, bySpecies);
        }
        // A species with no naming slot gets an empty list, never null.
        return bySpecies.getOrDefault(species.showdownId(), List.of());
    }

    private static Integer reverseResolveByRealRomName(
        Species targetSpecies, Path romPath, boolean vanillaFallback
    ) {
        // A null game makes the name-table lookup use its game-less form.
        return reverseResolveByRealRomName(
            targetSpecies, romPath, vanillaFallback, null);
    }

    private static Integer reverseResolveByRealRomName(
        Species targetSpecies, Path romPath,
        boolean vanillaFallback, RomPokemonRecord.SourceGame game
    ) {
        // The first table entry whose name resolves to the target is returned. Only when none
        // matches is the vanilla table consulted.
        if (targetSpecies == null) {
            return null;
        }
        for (Map.Entry<Integer, String> entry
            : Gen3SpeciesNameTable.namesFor(game, romPath).entrySet()) {
            String realName = entry.getValue();
            if (realName == null || realName.isEmpty() || realName.equals("??????????")) {
                continue;
            }
            Species resolved = speciesByRealName(realName, entry.getKey());
            if (targetSpecies.equals(resolved)) return entry.getKey();
        }
        if (!vanillaFallback) return null;
        // For example, if the vanilla table puts the target's dex number at raw R but this ROM
        // names slot R as another species, null is returned rather than pointing at the wrong
        // slot. With no ROM path, R is returned unchecked.
        Integer raw = Gen3VanillaSpeciesTable.rawForNational(
            targetSpecies.getNationalPokedexNumber());
        if (raw != null && romPath != null) {
            String there = Gen3SpeciesNameTable.namesFor(game, romPath).get(raw);
            Species named = there != null && !there.isBlank()
                    && !there.trim().matches("[?]+")
                ? speciesByRealName(there, raw) : null;
            // The vanilla slot is rejected when the ROM names a different species there.
            if (named != null && !named.equals(targetSpecies)) return null;
        }
        return raw;
    }

    /**
     * Returns the archived raw index when it still forward-resolves to the
     * live species, otherwise {@code null}.
     */
    public static Integer reverseResolvePreferArchived(
        RomPokemonRecord.SourceGame sourceGame,
        int archivedRawIndex,
        Path romPath,
        Species liveSpecies
    ) {
        // The archived index is kept only if resolving it forward again gives the same live
        // species. Otherwise the caller must find a new slot.
        if (liveSpecies == null) {
            return null;
        }
        // Mirrors resolve's per-game order but without type guards, form requirements or mod
        // checks. So a zombie slot matches its base even without the snakewood mod.
        Species archivedForwardResolves = forwardResolveRawIndex(
            sourceGame, archivedRawIndex, romPath);
        return liveSpecies.equals(archivedForwardResolves)
            ? archivedRawIndex
            : null;
    }

    private static Species forwardResolveRawIndex(
        RomPokemonRecord.SourceGame sourceGame, int rawSpeciesIndex, Path romPath
    ) {
        if (sourceGame == RomPokemonRecord.SourceGame.SNAKEWOOD
                && SNAKEWOOD_ZOMBIE_BASE.containsKey(rawSpeciesIndex)) {
            return safeGetByName(SNAKEWOOD_ZOMBIE_BASE.get(rawSpeciesIndex));
        }
        if (sourceGame == RomPokemonRecord.SourceGame.SNAKEWOOD) {
            String knownId = SNAKEWOOD_KNOWN.get(rawSpeciesIndex);
            if (knownId != null) {
                Species byName = safeGetByName(knownId);
                if (byName != null) return byName;
            }
            return resolveByRealRomName(sourceGame, rawSpeciesIndex, romPath);
        }
        if (sourceGame == RomPokemonRecord.SourceGame.CLOVER) {
            String id = CloverSpeciesRegistry.idForRaw(rawSpeciesIndex);
            Species byRegistry = cloverSpecies(id);
            return cloverSpeciesOrNull(byRegistry);
        }
        if (sourceGame == RomPokemonRecord.SourceGame.UNBOUND) {
            UnboundSpeciesRegistry.Selection selection =
                UnboundSpeciesRegistry.selection(rawSpeciesIndex);
            if (selection == null) return null;
            Species resolved = safeGetByName(selection.speciesId());
            return resolved != null ? resolved :
                TruncatedNameMatcher.match(selection.speciesId());
        }
        if (sourceGame == RomPokemonRecord.SourceGame.BLAZING_EMERALD) {
            BlazingEmeraldSpeciesRegistry.Selection selection =
                BlazingEmeraldSpeciesRegistry.selection(rawSpeciesIndex, romPath);
            if (selection != null) {
                return safeGetByName(selection.speciesId());
            }
            return resolveByRealRomName(sourceGame, rawSpeciesIndex, romPath);
        }
        if (sourceGame == RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD) {
            UltraFireRedXdSpeciesRegistry.Selection selection =
                UltraFireRedXdSpeciesRegistry.selection(rawSpeciesIndex);
            if (selection != null) return safeGetByName(selection.speciesId());
            if (rawSpeciesIndex == 320) return safeGetByName("typenull");
            return resolveByRealRomName(sourceGame, rawSpeciesIndex, romPath);
        }
        if (sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED) {
            Species byRealName = resolveByRealRomName(sourceGame, rawSpeciesIndex, romPath);
            if (byRealName != null) return byRealName;
        }
        // Only the RADICAL_RED game itself consults its own raw-to-National registry, after the
        // ROM name has failed.
        if (sourceGame == RomPokemonRecord.SourceGame.RADICAL_RED) {
            Integer national = RadicalRedSpeciesRegistry.nationalForRaw(rawSpeciesIndex);
            if (national != null) return NationalDex.byNumber(national);
        }
        // Unlike resolve, a ROM-named slot that resolves to nothing still falls back to the
        // vanilla table here.
        if (sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA) {
            Species byRealName = resolveByRealRomName(sourceGame, rawSpeciesIndex, romPath);
            if (byRealName != null) return byRealName;
            Integer national = Gen3VanillaSpeciesTable.nationalForRaw(rawSpeciesIndex);
            return national == null ? null : NationalDex.byNumber(national);
        }
        return byDexOrClovermon(sourceGame, rawSpeciesIndex);
    }

    /**
     * Species with a dex number from 1 to 1025 are always kept. Clover-only species need the
     * clovermon mod, and a missing mod list refuses them.
     */
    private static Species cloverSpeciesOrNull(Species species) {
        if (species == null) return null;
        int dex = species.getNationalPokedexNumber();
        if (dex >= 1 && dex <= 1025) return species;
        return ModList.get() != null
            && ModList.get().isLoaded("clovermon") ? species : null;
    }

    /**
     * Scans raw 1 to 2047 and returns the first registry slot matching both species and form.
     * Slots with an out-of-battle counterpart are skipped.
     */
    public static Integer reverseResolveUnbound(Pokemon pokemon) {
        String standard = pokemon.getSpecies().getStandardForm().getName();
        boolean isStandard = pokemon.getForm().getName().equals(standard);
        for (int raw = 1; raw < 2048; raw++) {
            UnboundSpeciesRegistry.Selection s = UnboundSpeciesRegistry.selection(raw);
            if (s == null) continue;
            Species species = safeGetByName(s.speciesId());
            if (species == null) {
                // Truncated registry ids fall back to the truncated-name matcher.
                species = TruncatedNameMatcher.match(s.speciesId());
            }
            if (!pokemon.getSpecies().equals(species)) continue;
            if (UnboundSpeciesRegistry.outOfBattleSlot(raw) != null) continue;
            // A standard-form Pokémon matches only a selection without a form. A non-standard one
            // matches on its form name, ignoring case, or on the selection's aspect.
            if (isStandard
                ? s.formName() == null
                : s.formName() != null && (s.formName().equalsIgnoreCase(pokemon.getForm().getName())
                    || pokemon.getAspects().contains(s.aspect()))) return raw;
        }
        return null;
    }

    public static Integer reverseResolveClover(Species targetSpecies) {
        if (targetSpecies == null) return null;
        // A current registry id wins. The older-id scan runs only for species numbered 69000 to
        // 69999, over raw 1 to 399, returning the first match.
        Integer raw = CloverSpeciesRegistry.rawForId(targetSpecies.showdownId());
        if (raw != null) return raw;
        // A species in Clover's 69xxx dex range may match a slot through its older registry id.
        int dex = targetSpecies.getNationalPokedexNumber();
        if (dex >= 69000 && dex < 70000) {
            for (int i = 1; i < 400; i++) {
                String id = CloverSpeciesRegistry.idForRaw(i);
                if (id != null && targetSpecies.showdownId().equals(CloverSpeciesRegistry.olderId(id))) return i;
            }
        }
        return null;
    }

    /**
     * A null id gives null. The current id is tried first, and the older id is kept only when it
     * is numbered in the 69000 to 69999 range.
     */
    private static Species cloverSpecies(String id) {
        if (id == null) return null;
        Species current = safeGetByName(id);
        if (current != null) return current;
        // An older registry id is accepted only when it is in Clover's 69xxx dex range.
        String older = id != null ? CloverSpeciesRegistry.olderId(id) : null;
        Species old = older == null ? null : safeGetByName(older);
        return old != null && old.getNationalPokedexNumber() >= 69000
            && old.getNationalPokedexNumber() < 70000 ? old : null;
    }
}
