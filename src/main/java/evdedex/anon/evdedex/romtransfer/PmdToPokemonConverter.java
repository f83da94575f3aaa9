package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.OriginalTrainerType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbilityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import evdedex.anon.evdedex.romtransfer.pmd.PmdPokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Turns a PMD record into a Cobblemon Pokemon. Values PMD doesn't store (nature, ability,
 * IVs, unstated gender) are drawn from a generator seeded on
 * {@link PmdBridge#derivationSeed}, so the same record always converts the same way.
 * Only a normal ability is picked, never the hidden one; only moves with a mainline
 * counterpart are kept.
 */
public final class PmdToPokemonConverter {
    private PmdToPokemonConverter() {
    }

    public static Pokemon convert(RomPokemonRecord record, ServerPlayer player) {
        // fromRaw throws on a damaged record; this method does not catch it. Null is returned for
        // a refused species, an unknown species number, or a failed creation.
        PmdPokemon p = PmdPokemon.fromRaw(PmdBridge.codecGame(record.sourceGame), record.rawRecord);
        if (PmdBridge.speciesRefusal(p) != null) return null;

        Species species = NationalDex.byNumber(p.nationalDex());
        if (species == null) return null;
        // A single generator feeds nature, then ability, then the six IVs, in that order.
        // Reordering the draws, or adding one, changes every derived value for records already
        // imported.
        Random seeded = new Random(PmdBridge.derivationSeed(record, p));

        PokemonProperties props = new PokemonProperties();
        props.setSpecies(species.showdownId());
        // The level is clamped to 1..100.
        props.setLevel(Math.max(1, Math.min(100, p.level())));
        props.setShiny(p.isShiny());

        // Unown's form name becomes its character ("!" and "?" for the two symbols).
        String form = p.form();
        // Only species 201 with a non-empty form gets a character. Every other form name is
        // lowercased.
        String unown = p.nationalDex() == 201 && !form.isEmpty()
                ? (form.equals("exclamation") ? "!" : form.equals("question") ? "?" : form.toLowerCase(Locale.ROOT))
                : null;
        if (unown != null) {
            props.setForm(unown.toUpperCase(Locale.ROOT));
            props.setAspects(Set.of("character-" + unown));
            // The feature too: the character aspect is rendered from it.
            props.setCustomProperties(List.of(
                    new StringSpeciesFeature("character", unown)));
        }

        List<String> natureIds = new ArrayList<>();
        for (Nature n : Natures.INSTANCE.all()) {
            natureIds.add(n.getName().getPath());
        }
        // Sorting makes the pick independent of registry order, so the same seed gives the same
        // nature.
        Collections.sort(natureIds);
        // With an empty registry no draw is taken, which shifts the ability and IV draws.
        if (!natureIds.isEmpty()) props.setNature(natureIds.get(seeded.nextInt(natureIds.size())));

        // Friendship - from the recruit IQ (0-999 mapped to 0-255, linear).
        props.setFriendship(record.friendship);

        // Nicknames: only a genuine nickname counts.
        if (p.isNicknamed()) props.setNickname(Component.literal(p.name()));
        // The original trainer is set, as an NPC type, only when there is a non-empty player name.
        if (record.otName != null && !record.otName.isEmpty()) {
            props.setOriginalTrainerType(OriginalTrainerType.NPC);
            props.setOriginalTrainer(record.otName);
        }

        // Gender: the stored one where PMD has it, otherwise derived from the species ratio.
        props.setGender(PmdBridge.genderOf(p, record, species));

        // Ability: a seeded pick among the normal slots - never the hidden slot. A species
        // with no normal ability falls to the properties default.
        List<String> normal = new ArrayList<>();
        for (PotentialAbility a : species.getAbilities()) {
            if (!(a.getType() instanceof HiddenAbilityType)) {
                normal.add(a.getTemplate().getName());
            }
        }
        // A species with no normal ability takes no draw, so its IVs come from earlier positions
        // in the stream.
        if (!normal.isEmpty()) props.setAbility(normal.get(seeded.nextInt(normal.size())));

        Pokemon pokemon = SafeCreate.create(props, player);
        if (pokemon == null) return null;

        // Sync the character feature and aspect to the resolved Unown, then refresh the form.
        if (unown != null) {
            // The created Pokémon may lack the feature or hold another value, so it is added or
            // overwritten before the aspects are forced.
            StringSpeciesFeature character = (StringSpeciesFeature) pokemon.getFeature("character");
            if (character == null) pokemon.getFeatures().add(
                    new StringSpeciesFeature("character", unown));
            else character.setValue(unown);
            pokemon.setForcedAspects(Set.of("character-" + unown));
            pokemon.updateAspects();
            pokemon.updateForm();
        }

        // Shapes: a concretely mapped forme activates; cosmetic and unmapped import as base.
        applyForm(pokemon, species, form);

        // Imports from Mystery Dungeon are never tradeable.
        pokemon.setTradeable(false);

        // IVs: drawn from the seeded generator, uniform 0-31 per stat.
        for (Stats s : new Stats[]{
                Stats.HP,
                Stats.ATTACK,
                Stats.DEFENCE,
                Stats.SPECIAL_ATTACK,
                Stats.SPECIAL_DEFENCE,
                Stats.SPEED}) {
            // nextInt(32) gives 0..31, drawn in the fixed stat order above.
            pokemon.getIvs().set(s, seeded.nextInt(32));
        }

        List<String> moves = PmdBridge.mainlineMoves(p);
        if (!moves.isEmpty()) {
            RomToPokemonConverter.exactMoves(pokemon, moves, (int[]) null, (int[]) null);
        } // a record with zero mainline moves keeps the species defaults.

        // The origin data is stashed before finishImport, which runs last.
        RomOriginData.stash(pokemon, record);
        RomOriginData.stashExtras(pokemon, extras(p));
        PokemonLoadFix.finishImport(pokemon);
        return pokemon;
    }

    /**
     * The Gen 4 form index of a PMD form for the species, or -1 for a species without
     * mapped forms.
     */
    static int gen4FormIndex(int dex, String form) {
        return switch (dex) {
            // A species with mapped forms but an unrecognised form name yields 0, the base form,
            // not -1.
            case 386 -> form.equals("attack") ? 1 : form.equals("defense") ? 2 : form.equals("speed") ? 3 : 0;
            case 487 -> form.equals("origin") ? 1 : 0;
            case 492 -> form.equals("sky") ? 1 : 0;
            case 412, 413 -> form.equals("sandy") ? 1 : form.equals("trash") ? 2 : 0;
            case 422, 423 -> form.equals("east") ? 1 : 0;
            default -> -1;
        };
    }

    private static void applyForm(Pokemon pokemon, Species species, String form) {
        int index = gen4FormIndex(species.getNationalPokedexNumber(), form);
        if (index < 0) return;
        Gen89FormTable.Row row = Gen89FormTable.inbound(
                species.getNationalPokedexNumber(), index, "BRILLIANT_DIAMOND");
        // With no table row, or a REFUSE row, the Pokémon keeps the form it was created with.
        if (row == null || row.status() == Gen89FormTable.Status.REFUSE) return;
        SwitchToPokemonConverter.applyFeatures(pokemon, SwitchToPokemonConverter.features(row.features()));
        // Features and aspects are applied and refreshed before any explicit form is resolved, so
        // resolution sees the new aspects.
        pokemon.setForcedAspects(new HashSet<>(ContentNames.aspects(species, row.aspects())));
        pokemon.updateAspects();
        pokemon.updateForm();
        if (row.cobblemonForm() != null) {
            FormData f = RomFormResolver.resolve(species, ContentNames.formName(species, row.cobblemonForm()),
                    ContentNames.firstAspect(species, row.aspects()));
            if (f != null) pokemon.setForm(f);
        }
    }

    /** Everything PMD stores that no Cobblemon field holds, kept with the Pokemon. */
    static Map<String, Object> extras(PmdPokemon p) {
        Map<String, Object> x = new LinkedHashMap<>();
        x.put("extrasFormat", "PMD");
        x.put("game", p.game().title);
        x.put("monsterId", p.monsterId());
        x.put("speciesName", p.speciesName());
        x.put("form", p.form());
        x.put("iq", p.iq());
        x.put("maxHp", p.maxHp());
        x.put("attack", p.attack());
        x.put("spAttack", p.spAttack());
        x.put("defense", p.defense());
        x.put("spDefense", p.spDefense());
        x.put("exp", p.exp());
        x.put("tactic", p.tactic());
        x.put("metDungeon", p.metDungeon());
        x.put("metDungeonName", p.metDungeonName());
        x.put("metFloor", p.metFloor());
        x.put("levelAtFirstEvolution", p.levelAtFirstEvolution());
        x.put("levelAtSecondEvolution", p.levelAtSecondEvolution());
        // The held-item fields are stored only for an item id above 0.
        if (p.heldItemId() > 0) {
            x.put("heldItemId", p.heldItemId());
            x.put("heldItemName", p.heldItemName());
            x.put("heldItemQuantity", p.heldItemQuantity());
        }
        List<String> moveNames = new ArrayList<>();
        for (PmdPokemon.Move m : p.moves()) {
            // Every move is kept here, including those with no mainline counterpart. A move "X"
            // with boost 3 that is PMD-only reads "X +3 (Mystery Dungeon only)".
            moveNames.add(m.name() + (m.ginsengBoost() > 0 ? " +" + m.ginsengBoost() : "")
                    + (m.pmdOnly() ? " (Mystery Dungeon only)" : ""));
        }
        x.put("moves", moveNames);
        return x;
    }
}
