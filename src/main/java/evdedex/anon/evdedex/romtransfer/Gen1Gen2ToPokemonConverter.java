package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.OriginalTrainerType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbilityType;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import remoteoutput.legacy.Gen1Traits;

/**
 * Converts Gen I and Gen II save records into Cobblemon Pokemon.
 *
 * Species are resolved from the raw species index and DVs (0-15) are doubled
 * into IVs; the HP DV is composed from the low bits of the other four DVs.
 *
 * Gen II shiny: Speed, Defense and Special DVs of 10 and an Attack DV in
 * {2,3,6,7,10,11,14,15}.
 *
 * Gender compares the Attack DV against the species' gender ratio.
 */
public final class Gen1Gen2ToPokemonConverter {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private Gen1Gen2ToPokemonConverter() {}

    // ------------------------------------------------------------------
    // Generation I entry point
    // ------------------------------------------------------------------

    public static Pokemon convertGen1(final Gen1SaveReader.Gen1Record r, final ServerPlayer player) {
        if (r.showdownId == null) return null;
        final Species species = PokemonSpecies.getByName(r.showdownId);
        if (species == null) return null;

        final PokemonProperties props = new PokemonProperties();
        props.setSpecies(species.showdownId());
        // The level is clamped into 1..100, so a stored 0 becomes 1 and 255 becomes 100.
        props.setLevel(Math.max(1, Math.min(100, r.level)));
        props.setShiny(false); // Gen I: shiny determined by DVs below, not a stored flag

        if (r.nickname != null && !r.nickname.isEmpty()) {
            props.setNickname(Component.literal(r.nickname));
        }
        if (r.otName != null && !r.otName.isEmpty()) {
            props.setOriginalTrainerType(OriginalTrainerType.NPC);
            props.setOriginalTrainer(r.otName);
        }

        if (species != null) {
            final Gender g = genderFromAttackDv(r.ivAttack, species.getMaleRatio());
            if (g != null) props.setGender(g);
        }

        final Pokemon pokemon = SafeCreate.create(props, player);
        ContentModAspects.applyRequiredAspects(pokemon, species);
        pokemon.setTradeable(false);
        applyIvsFromDvs(pokemon, r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial);
        gameBoyForms(pokemon, r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial, r.otId);
        applyStatExpAsEvs(pokemon, r.statExpHp, r.statExpAttack, r.statExpDefense,
                r.statExpSpeed, r.statExpSpecial, r.statExpSpecial);
        RomOriginData.stashLegacy(pokemon, "Gen I", r.rawSpeciesIndex,
                r.level, r.experience, 0, -1, r.moves,
                new int[]{r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial},
                r.nickname, r.otName, r.otId, false, r.boxNumber, r.slotNumber);
        // Apply Gen I-specific shiny and nature, then finish the import
        return gen1Traits(pokemon, r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial, r.experience);
    }

    /** Gen I shiny from the DVs + experience-derived nature */
    private static Pokemon gen1Traits(final Pokemon pokemon,
                                       final int atk, final int def,
                                       final int spe, final int spc,
                                       final int experience) {
        // A null Pokemon passes straight through, so callers can return this result directly.
        if (pokemon == null) return null;
        pokemon.setShiny(Gen1Traits.shiny(atk, def, spe, spc));
        // The nature index comes from total experience. A null or unknown id leaves the nature as
        // created.
        final String showdownNature = Gen89IdTables.nature(Gen1Traits.nature(experience));
        final Nature nature = showdownNature == null ? null :
                Natures.getNature(ResourceLocation.parse(showdownNature));
        if (nature != null) pokemon.setNature(nature);
        PokemonLoadFix.finishImport(pokemon);
        return pokemon;
    }

    // ------------------------------------------------------------------
    // Generation II entry point
    // ------------------------------------------------------------------

    public static Pokemon convertGen2(final Gen2SaveReader.Gen2Record r, final ServerPlayer player) {
        return convertGen2(r, player, false);
    }

    public static Pokemon convertGen2(final Gen2SaveReader.Gen2Record r, final ServerPlayer player, final boolean isPrism) {
        final Species species = resolveGen2Species(r.rawSpeciesIndex, isPrism);
        if (species == null) return null;

        // The Attack DVs listed are exactly those with bit 1 set ((atk & 2) != 0). Attack 10 with
        // the other three at 10 is shiny, but Attack 8 with the same others is not.
        final boolean shiny = (r.ivSpeed == 10 && r.ivDefense == 10 && r.ivSpecial == 10)
                && (r.ivAttack == 2 || r.ivAttack == 3 || r.ivAttack == 6 || r.ivAttack == 7
                    || r.ivAttack == 10 || r.ivAttack == 11 || r.ivAttack == 14 || r.ivAttack == 15);

        final PokemonProperties props = new PokemonProperties();
        props.setSpecies(species.showdownId());
        props.setLevel(Math.max(1, Math.min(100, r.level)));
        props.setShiny(shiny);

        if (r.friendship >= 0) props.setFriendship(r.friendship);
        if (r.nickname != null && !r.nickname.isEmpty()) {
            props.setNickname(Component.literal(r.nickname));
        }
        if (r.otName != null && !r.otName.isEmpty()) {
            props.setOriginalTrainerType(OriginalTrainerType.NPC);
            props.setOriginalTrainer(r.otName);
        }

        if (species != null) {
            final Gender g = genderFromAttackDv(r.ivAttack, species.getMaleRatio());
            if (g != null) props.setGender(g);
        }

        final Pokemon pokemon = SafeCreate.create(props, player);
        ContentModAspects.applyRequiredAspects(pokemon, species);
        pokemon.setTradeable(false);
        applyIvsFromDvs(pokemon, r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial);
        gameBoyForms(pokemon, r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial, r.otId);
        applyStatExpAsEvs(pokemon, r.statExp[0], r.statExp[1], r.statExp[2], r.statExp[3], r.statExp[4], r.statExp[4]);
        RomOriginData.stashLegacy(pokemon, isPrism ? "Pokemon Prism" : "Gen II", r.rawSpeciesIndex,
                r.level, r.experience, r.heldItemIndex, r.friendship, r.moves,
                new int[]{r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial},
                r.nickname, r.otName, r.otId, shiny, r.boxNumber, r.slotNumber);
        PokemonLoadFix.finishImport(pokemon);
        return pokemon;
    }


    /**
     * macro-legacy version: uses the exact values read by {@link LegacyExtras}
     * (level, nature, shiny, friendship, moves, PP, PP Ups, held item, ability slot,
     * stat experience) when the save can be read. Falls back to the record-only
     * conversion otherwise.
     */
    @SuppressWarnings("unchecked")
    public static Pokemon convertLegacy(final RomPokemonRecord r, final ServerPlayer player,
                                         final Path savePath) {
        final boolean gen1 = LegacyVersionDetector.generationOf(r.sourceGame)
                == LegacyTransferService.Generation.GEN1;
        final boolean prism = LegacyVersionDetector.isPrism(r.sourceGame);
        LinkedHashMap<String, Object> extras = null;
        LegacyCobblemonValues v = null;
        if (savePath != null) {
            // Any failure while reading or mapping the slot is swallowed and leads to the
            // record-only conversion below.
            try {
                extras = LegacyExtras.forSlot(savePath, gen1 ? 1 : 2,
                        prism,
                        LegacyVersionDetector.labelFor(r.sourceGame), r.boxNumber, r.slotNumber);
                if (extras != null) v = LegacyCobblemonValues.from(extras);
            } catch (Throwable ignored) { extras = null; v = null; }
        }
        if (v == null) return convertLegacy(r, player);

        // v is only set after extras was read, so extras is non-null from here on.
        final Map<String, Object> source =
                extras == null ? null : (Map<String, Object>) extras.get("source");
        // Eggs can only be detected when extras was read. The record-only path has no such check.
        if (source != null && Boolean.TRUE.equals(source.get("isEgg"))) return null; // eggs are not imported

        final Species species = gen1
                ? resolveGen1Species(r.rawSpeciesIndex)
                : resolveGen2Species(r.rawSpeciesIndex, prism);
        if (species == null) return null;

        final PokemonProperties props = new PokemonProperties();
        props.setSpecies(species.showdownId());
        // The level from extras is used as given and is not clamped like it is on the record
        // paths.
        props.setLevel(v.level());
        props.setShiny(v.shiny());
        if (v.nature() != null) props.setNature(v.nature());
        if (v.friendship() >= 0) props.setFriendship(v.friendship());
        if (!v.moves().isEmpty()) props.setMoves(v.moves());
        if (v.nickname() != null && !v.nickname().isBlank()) {
            props.setNickname(Component.literal(v.nickname()));
        }
        if (r.otName != null && !r.otName.isEmpty()) {
            props.setOriginalTrainerType(OriginalTrainerType.NPC);
            props.setOriginalTrainer(r.otName);
        }
        // Held item by exact id; ids without a namespace get "cobblemon:".
        if (v.heldItem() != null) {
            try {
                props.setHeldItem(v.heldItem().contains(":") ? v.heldItem() : "cobblemon:" + v.heldItem());
            } catch (Exception ignored) { /* unresolvable id: bank the mon, drop the item */ }
        }
        // Ability slot -> exact Transporter ability name
        final String ability = transporterAbility(species, v.vcAbilitySlot());
        if (ability != null) props.setAbility(ability);
        // Gender from the Gen I/II gender-ratio test on the Attack DV
        final int iAtk = r.ivs != null && r.ivs.length > 1 ? r.ivs[1] : -1;
        // iAtk is -1 when the record has no DVs. A gendered species then keeps its default gender,
        // but a genderless or fixed-gender species is still resolved.
        final Gender g = genderFromAttackDv(iAtk, species.getMaleRatio());
        if (g != null) props.setGender(g);

        final Pokemon pokemon = SafeCreate.create(props, player);
        ContentModAspects.applyRequiredAspects(pokemon, species);
        pokemon.setTradeable(false);
        final int[] dv = r.ivs != null && r.ivs.length > 4 ? r.ivs : new int[]{-1, -1, -1, -1, -1};
        // r.ivs is read at indices 1-4 as Attack, Defense, Speed and Special. A null or shorter
        // array reads as -1 (unknown) and keeps the default IVs. Index 0 is not used here.
        if (dv[1] >= 0) applyIvsFromDvs(pokemon, dv[1], dv[2], dv[3], dv[4]);
        gameBoyForms(pokemon, dv[1], dv[2], dv[3], dv[4], r.otid);
        // EVs from the extracted stat experience
        applyStatExp(pokemon, extras);
        // Exact moves with per-move PP and PP Ups; without moves only the PP Ups are applied.
        if (!v.moves().isEmpty()) {
            // The PP array lines up with v.moves(), with -1 for an unread PP. Null PP Up entries
            // count as 0.
            RomToPokemonConverter.exactMoves(pokemon, v.moves(),
                    legacyPp(extras, v.moves().size()),
                    v.movePpUps().stream().mapToInt(u -> u == null ? 0 : u).toArray());
        } else {
            applyPpUps(pokemon, v.movePpUps());
        }
        RomOriginData.stashLegacy(pokemon, LegacyVersionDetector.labelFor(r.sourceGame),
                r.rawSpeciesIndex, r.level, r.experience, r.heldItemIndex, r.friendship,
                r.moveIndices, new int[]{dv[1], dv[2], dv[3], dv[4]}, v.nickname(),
                r.otName, (int) r.otid, v.shiny(), r.boxNumber, r.slotNumber);
        RomOriginData.stashExtras(pokemon, extras);
        PokemonLoadFix.finishImport(pokemon);
        return pokemon;
    }

    /** Apply Gen I/II stat experience (5-stat tuple) to the EV slots. */
    @SuppressWarnings("unchecked")
    private static void applyStatExp(final Pokemon pokemon, final Map<String, Object> extras) {
        // If statExp is missing or not a map, the EVs stay as created.
        if (!(extras.get("statExp") instanceof Map)) return;
        final Map<String, Object> se = (Map<String, Object>) extras.get("statExp");
        final int hp = intOf(se.get("hp")), atk = intOf(se.get("attack")),
                def = intOf(se.get("defense")), spe = intOf(se.get("speed")),
                spc = intOf(se.get("special"));
        // The single special stat experience feeds both special stats.
        applyStatExpAsEvs(pokemon, hp, atk, def, spe, spc, spc);
    }

    private static int intOf(final Object o) {
        // Nulls and non-numeric values count as 0.
        return o instanceof Number n ? n.intValue() : 0;
    }

    /** Per-move PP for the extracted moves with a non-zero id and a showdown id, aligned to count. */
    @SuppressWarnings("unchecked")
    private static int[] legacyPp(final Map<String, Object> extras, final int count) {
        // -1 marks a move slot whose PP was not read.
        final int[] pp = new int[count]; Arrays.fill(pp, -1);
        if (!(extras.get("moves") instanceof List)) return pp;
        int slot = 0;
        for (Object m : (List<?>) extras.get("moves")) {
            // The loop stops at count or at the first entry that is not a map. Later entries are
            // ignored.
            if (slot >= count || !(m instanceof Map)) break;
            final Map<String, Object> mv = (Map<String, Object>) m;
            // Moves with id 0 or no showdown id do not advance the slot, so the i-th PP belongs to
            // the i-th kept move.
            if (!(mv.get("id") instanceof Integer) || ((Integer) mv.get("id")) == 0
                    || mv.get("showdownId") == null) continue;
            if (mv.get("pp") instanceof Integer) pp[slot] = (Integer) mv.get("pp");
            slot++;
        }
        return pp;
    }

    /** Apply per-move PP Ups to the converted moveset. */
    private static void applyPpUps(final Pokemon pokemon, final List<Integer> ppUps) {
        if (ppUps == null) return;
        try {
            final MoveSet moveSet = pokemon.getMoveSet();
            // At most four slots are visited. Zero, null or negative PP Up values leave the move
            // as it is.
            for (int i = 0; i < ppUps.size() && i < 4; i++) {
                final Move m = moveSet.get(i);
                if (m != null && ppUps.get(i) != null && ppUps.get(i) > 0) {
                    m.setRaisedPpStages(ppUps.get(i));
                }
            }
        } catch (Throwable ignored) { /* keep the moveset as created */ }
    }

    /** The "hidden" slot picks the species' hidden ability, anything else its first regular one. */
    private static String transporterAbility(final Species species, final String slot) {
        // Any failure while reading abilities yields null, and no ability is set.
        try {
            PotentialAbility first = null, hidden = null;
            for (final PotentialAbility pa : species.getAbilities()) {
                // Only the first hidden ability and the first regular ability are kept.
                if (pa.getType() instanceof HiddenAbilityType) { if (hidden == null) hidden = pa; }
                else if (first == null) first = pa;
            }
            // Any slot other than "hidden", or a species with no hidden ability, gets the first
            // regular ability. If there is none, null leaves the ability to the default.
            final PotentialAbility chosen = ("hidden".equals(slot) && hidden != null) ? hidden : first;
            return chosen == null ? null : chosen.getTemplate().getName();
        } catch (final Throwable ignored) { return null; }
    }

    // ------------------------------------------------------------------
    // Record-only fallback
    // ------------------------------------------------------------------

    public static Pokemon convertLegacy(final RomPokemonRecord r, final ServerPlayer player) {
        final boolean gen1 = LegacyVersionDetector.generationOf(r.sourceGame)
                == LegacyTransferService.Generation.GEN1;

        final Species species = gen1
                ? resolveGen1Species(r.rawSpeciesIndex)
                : resolveGen2Species(r.rawSpeciesIndex, LegacyVersionDetector.isPrism(r.sourceGame));
        if (species == null) return null;

        final PokemonProperties props = new PokemonProperties();
        props.setSpecies(species.showdownId());
        props.setLevel(Math.max(1, Math.min(100, r.level)));
        props.setShiny(r.shiny);

        if (r.friendship >= 0) props.setFriendship(r.friendship);
        if (r.nickname != null && !r.nickname.isEmpty()) {
            props.setNickname(Component.literal(r.nickname));
        }
        if (r.otName != null && !r.otName.isEmpty()) {
            props.setOriginalTrainerType(OriginalTrainerType.NPC);
            props.setOriginalTrainer(r.otName);
        }

        if (species != null) {
            final int atkDv = (r.ivs != null && r.ivs.length > 1) ? r.ivs[1] : -1;
            final Gender g = genderFromAttackDv(atkDv, species.getMaleRatio());
            if (g != null) props.setGender(g);
        }

        final Pokemon pokemon = SafeCreate.create(props, player);
        ContentModAspects.applyRequiredAspects(pokemon, species);
        pokemon.setTradeable(false);
        final int[] dv = r.ivs != null && r.ivs.length > 4 ? r.ivs : new int[]{-1, -1, -1, -1, -1};
        if (dv[1] >= 0) applyIvsFromDvs(pokemon, dv[1], dv[2], dv[3], dv[4]);
        gameBoyForms(pokemon, dv[1], dv[2], dv[3], dv[4], r.otid);
        final int[] ev = r.evs;
        if (gen1 && ev != null && ev.length >= 6) {
            applyStatExpAsEvs(pokemon, ev[0], ev[1], ev[2], ev[3], ev[4], ev[5]);
        }
        RomOriginData.stashLegacy(pokemon, LegacyVersionDetector.labelFor(r.sourceGame),
                r.rawSpeciesIndex, r.level, r.experience, r.heldItemIndex, r.friendship,
                r.moveIndices, new int[]{dv[1], dv[2], dv[3], dv[4]}, r.nickname,
                r.otName, (int) r.otid, r.shiny, r.boxNumber, r.slotNumber);
        if (!gen1) PokemonLoadFix.finishImport(pokemon);
        return gen1 ? gen1Traits(pokemon, dv[1], dv[2], dv[3], dv[4], r.experience) : pokemon;
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    /** Resolve a Gen I raw species index to a Cobblemon Species. */
    public static Species resolveGen1Species(final int rawSpeciesIndex) {
        final String showdownId = Gen1SpeciesTable.showdownIdForRaw(rawSpeciesIndex);
        // A null or empty id cannot be looked up and resolves to no species.
        if (showdownId == null || showdownId.isEmpty()) return null;
        // Exceptions from the lookup become null, which callers treat as "not imported".
        try {
            return PokemonSpecies.getByName(showdownId);
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Resolve a Gen II raw species byte to a Cobblemon Species.
     *
     * Standard Gen II: byte value IS the national dex number.
     * Prism maps its raw index through {@link PrismSpeciesTable}.
     */
    public static Species resolveGen2Species(final int rawSpeciesIndex, final boolean isPrism) {
        if (isPrism) {
            final Integer natDex = PrismSpeciesTable.nationalDexForRaw(rawSpeciesIndex);
            // A raw index missing from the Prism table gives null.
            return natDex == null ? null : NationalDex.byNumber(natDex);
        }
        // Gen II byte ID is the national dex number directly.
        return NationalDex.byNumber(rawSpeciesIndex);
    }

    /**
     * Drive Unown letter and deterministic look per game encounter.
     *
     * The Unown letter comes from the DVs, and the DVs plus otId seed the cosmetic
     * features so the value is stable: the same save always shows the same Unown
     * letter and look.
     */
    private static void gameBoyForms(final Pokemon pokemon,
                                      final int ivAtk, final int ivDef, final int ivSpd, final int ivSpc,
                                      final long otId) {
        try {
            // --- Unown letter from bits 1-2 of each DV ---
            if ("unown".equals(pokemon.getSpecies().showdownId()) && ivAtk >= 0) {
                // This is only reached for Unown with an Attack DV >= 0, where -1 means the DVs
                // are unknown. idx uses bits 1-2 of each DV and ranges 0..255. For example, Attack
                // 15 with the other DVs 0 gives 3<<6 = 192, then 192/10 = 19, which is 't'. All
                // DVs 0 gives 'a'.
                final int idx = ((ivAtk >> 1) & 3) << 6 | ((ivDef >> 1) & 3) << 4
                        | ((ivSpd >> 1) & 3) << 2           | ((ivSpc >> 1) & 3);
                // idx/10 ranges 0..25. The clamp is defensive, since 255/10 is already 25 ('z').
                final int letterIndex = Math.min(25, idx / 10);
                final String letter = String.valueOf((char) ('a' + letterIndex));
                final StringSpeciesFeature feat =
                        (StringSpeciesFeature) pokemon.getFeature("character");
                if (feat == null) {
                    pokemon.getFeatures().add(new StringSpeciesFeature("character", letter));
                } else {
                    feat.setValue(letter);
                }
                // The letter is forced as an aspect. updateAspects must run before updateForm so
                // the form follows it.
                pokemon.setForcedAspects(Set.of("character-" + letter));
                pokemon.updateAspects();
                pokemon.updateForm();
            }
        } catch (final Throwable ignored) { /* cosmetic only */ }

        // --- stabilized cosmetic features for all Gen I/II encounters ---
        // The DVs seed the value and otId separates trainers.
        final long seed = ((long) (ivAtk & 0xF) << 12 | (ivDef & 0xF) << 8
                | (ivSpd & 0xF) << 4 | (ivSpc & 0xF)) ^ (otId << 16);
        // Example seed: Attack 1, Defense 2, Speed 3 and Special 4 give 0x1234. otId 5 XORs in
        // 0x50000, giving 0x51234. This call is outside the try, so its failures propagate.
        CosmeticFeatures.stabilize(pokemon, seed, Map.of());
    }

    /**
     * Gen I/II DVs (0-15 each) -> Cobblemon per-stat IVs.
     *
     *   HP DV         = (atk&1)<<3 | (def&1)<<2 | (spe&1)<<1 | (spc&1)
     *   HP IV         = 2*HP DV
     *   Attack IV     = 2*atk
     *   Defense IV    = 2*def
     *   Speed IV      = 2*spe
     *   SpecialAtk IV = 2*spc
     *   SpecialDef IV = 2*spc  (Gen I/II have one Special stat)
     */
    private static void applyIvsFromDvs(final Pokemon pokemon,
            final int atk, final int def, final int spe, final int spc) {
        // HP DV is built from the low bit of each other DV
        final int hpDv = ((atk & 1) << 3) | ((def & 1) << 2) | ((spe & 1) << 1) | (spc & 1);

        // Example: Attack 15 and Defense, Speed and Special 10 give HP DV 8, so HP IV 16 and
        // Attack IV 30. The highest IV reachable is 30, never 31.
        final IVs ivs = pokemon.getIvs();
        ivs.set(Stats.HP,              hpDv * 2);
        ivs.set(Stats.ATTACK,          atk * 2);
        ivs.set(Stats.DEFENCE,         def * 2);
        ivs.set(Stats.SPEED,           spe * 2);
        ivs.set(Stats.SPECIAL_ATTACK,  spc * 2);
        ivs.set(Stats.SPECIAL_DEFENCE, spc * 2);
    }

    /**
     * Convert Gen I/II stat experience values to Cobblemon EVs.
     * EV = xp / 257, capped to 252 per stat, with the total capped at 510.
     */
    private static void applyStatExpAsEvs(final Pokemon pokemon,
            final int hp, final int atk, final int def,
            final int spe, final int spcAtk, final int spcDef) {
        final EVs evs = pokemon.getEvs();
        // The cap is 510 EVs in total, and 252 per stat is applied below.
        final int MAX_EV = 510;
        int remaining = MAX_EV;

        final Stats[] keys = {
            Stats.HP, Stats.ATTACK, Stats.DEFENCE,
            Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE
        };
        final int[] xps = {hp, atk, def, spe, spcAtk, spcDef};

        for (int i = 0; i < keys.length; i++) {
            // The largest stat experience, 65535, divides by 257 to give 255, so the 252 cap still
            // applies.
            final int ev = Math.min(252, xps[i] / 257);
            final int use = Math.min(remaining, ev);
            evs.set(keys[i], use);
            // Stats are filled in HP, Attack, Defense order. If every stat experience is 65535, HP
            // and Attack get 252, Defense gets 6, and the rest get 0.
            remaining -= use;
        }
    }

    /**
     * Gender from the Attack DV: the species male ratio is mapped to the nearest
     * Gen I/II gender ratio byte, and an Attack DV at or below its upper nibble is female.
     */
    private static Gender genderFromAttackDv(final int attackDv, final float maleRatio) {
        // Genderless and fixed-gender checks come before the DV check, so those species never need
        // a DV.
        if (maleRatio < 0)   return Gender.GENDERLESS;
        if (maleRatio >= 1f) return Gender.MALE;
        if (maleRatio <= 0f) return Gender.FEMALE;
        if (attackDv < 0)    return null;
        // Each male ratio pairs with the gender ratio byte beside it. For example, 0.5 maps to
        // 127.
        final float[] ratios = {0.875f, 0.75f, 0.5f, 0.25f, 0.125f};
        final int[]   ratioBytes = {31, 63, 127, 191, 225};
        int gr = 127;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < ratios.length; i++) {
            final float d = Math.abs(ratios[i] - maleRatio);
            // The strict < keeps the earlier entry on a tie, so 0.8125 maps to 0.875.
            if (d < bestDist) { bestDist = d; gr = ratioBytes[i]; }
        }
        // With byte 127, 127>>4 = 7, so Attack DVs 0-7 are female and 8-15 are male. Byte 31 makes
        // only 0-1 female, and byte 225 makes 0-14 female.
        return attackDv <= (gr >> 4) ? Gender.FEMALE : Gender.MALE;
    }
}
