// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.OriginalTrainerType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbilityType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** A bag of optional properties; create() builds a Pokemon from them (unset ones get defaults). */
public class PokemonProperties {
    private static final Random RANDOM = new Random();

    private String species, form, nature, ability, heldItem, originalTrainer;
    private Set<String> aspects;
    private Integer level, friendship;
    private Boolean shiny;
    private Gender gender;
    private MutableComponent nickname;
    private List<String> moves;
    private OriginalTrainerType originalTrainerType;
    private List<CustomPokemonProperty> customProperties;

    public String getSpecies() { return species; }
    public String getHeldItem() { return heldItem; }

    public void setSpecies(String species) { this.species = species; }
    public void setForm(String form) { this.form = form; }
    public void setAspects(Set<String> aspects) { this.aspects = aspects; }
    public void setLevel(Integer level) { this.level = level; }
    public void setShiny(Boolean shiny) { this.shiny = shiny; }
    public void setGender(Gender gender) { this.gender = gender; }
    public void setNickname(MutableComponent nickname) { this.nickname = nickname; }
    public void setNature(String nature) { this.nature = nature; }
    public void setAbility(String ability) { this.ability = ability; }
    public void setFriendship(Integer friendship) { this.friendship = friendship; }
    public void setHeldItem(String heldItem) { this.heldItem = heldItem; }
    public void setMoves(List<String> moves) { this.moves = moves; }
    public void setOriginalTrainer(String originalTrainer) { this.originalTrainer = originalTrainer; }
    public void setOriginalTrainerType(OriginalTrainerType type) { this.originalTrainerType = type; }
    public void setCustomProperties(List<? extends CustomPokemonProperty> properties) { this.customProperties = new ArrayList<>(properties); }

    /**
     * Species by showdown id (a namespace is ignored); unknown species or an unparsable held item id throw
     * IllegalArgumentException, unknown nature/ability/move names are ignored. Defaults: level 1, random IVs,
     * gender from the form's male ratio, random nature, the first non-hidden ability, level-up moves.
     */
    public Pokemon create(ServerPlayer player) {
        Species s = species == null ? null : PokemonSpecies.getByName(species.substring(species.indexOf(':') + 1));
        if (s == null) throw new IllegalArgumentException("Unknown species: " + species);
        Pokemon p = new Pokemon();
        p.setSpecies(s);
        if (aspects != null) p.setForcedAspects(aspects);
        if (customProperties != null) {
            for (CustomPokemonProperty c : customProperties) if (c instanceof SpeciesFeature f) p.getFeatures().add(f);
        }
        p.updateAspects();
        if (form != null) p.setForm(s.getFormByName(form));
        else p.updateForm();
        FormData f = p.getForm();
        p.setLevel(level != null ? level : 1);
        p.setShiny(Boolean.TRUE.equals(shiny));
        float male = f.getMaleRatio();
        p.setGender(gender != null ? gender : male < 0 ? Gender.GENDERLESS : RANDOM.nextFloat() < male ? Gender.MALE : Gender.FEMALE);
        if (nickname != null) p.setNickname(nickname);
        Nature n = nature == null ? null : Natures.getNature(nature);
        List<Nature> all = new ArrayList<>(Natures.INSTANCE.all());
        p.setNature(n != null || all.isEmpty() ? n : all.get(RANDOM.nextInt(all.size())));
        PotentialAbility pick = null;
        for (PotentialAbility a : f.getAbilities()) {
            if (ability != null && a.getTemplate().getName().equalsIgnoreCase(ability)) { pick = a; break; }
            if (pick == null && a.getType() != HiddenAbilityType.INSTANCE) pick = a;
        }
        boolean inPool = pick != null && ability != null && pick.getTemplate().getName().equalsIgnoreCase(ability);
        AbilityTemplate outside = ability == null || inPool ? null : Abilities.get(ability);
        if (outside != null) p.setAbility$common(outside.create(true, Priority.LOWEST));
        else if (pick != null) p.setAbility$common(pick.getTemplate().create(false, pick.getPriority()));
        if (friendship != null) p.setFriendship(friendship);
        p.setHeldItem(heldItem);
        List<MoveTemplate> learned = new ArrayList<>();
        if (moves != null) {
            for (String m : moves) if (Moves.getByName(m) != null) learned.add(Moves.getByName(m));
        } else {
            for (Map.Entry<Integer, List<MoveTemplate>> e : f.getMoves().getLevelUpMoves().entrySet()) {
                if (e.getKey() <= p.getLevel()) for (MoveTemplate t : e.getValue()) if (!learned.contains(t)) learned.add(t);
            }
            learned = learned.subList(Math.max(0, learned.size() - 4), learned.size());
        }
        for (int i = 0; i < Math.min(4, learned.size()); i++) p.getMoveSet().setMove(i, learned.get(i).create());
        if (originalTrainer != null || originalTrainerType != null) {
            p.setOriginalTrainer(originalTrainer, originalTrainerType != null ? originalTrainerType : OriginalTrainerType.PLAYER);
        }
        for (Stats st : Stats.values()) p.getIvs().set(st, RANDOM.nextInt(32));
        return p;
    }
}
