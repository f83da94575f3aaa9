// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.mark.Marks;
import com.cobblemon.mod.common.api.moves.BenchedMove;
import com.cobblemon.mod.common.api.moves.BenchedMoves;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.experience.ExperienceGroup;
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.IntSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.api.reactive.SettableObservable;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.pokeball.PokeBall;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Plain data holder; saveToNBT / Companion.loadFromNBT use Cobblemon's top-level keys. */
public class Pokemon {
    public static final Companion Companion = new Companion();
    private static final String FEATURE_ID = "cobblemon:feature_id";

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private FormData form;
    private int level = 1;
    private int experience;
    private MutableComponent nickname;
    private boolean shiny;
    private Gender gender = Gender.GENDERLESS;
    private Nature nature;
    private Nature mintedNature;
    private Ability ability;
    private final IVs ivs = new IVs();
    private final EVs evs = new EVs();
    private int friendship;
    private CompoundTag heldItem;
    private PokeBall caughtBall = PokeBalls.getPokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball"));
    private final MoveSet moveSet = new MoveSet();
    private final BenchedMoves benchedMoves = new BenchedMoves();
    private Set<String> forcedAspects = new LinkedHashSet<>();
    private Set<String> aspects = new LinkedHashSet<>();
    private final List<SpeciesFeature> features = new ArrayList<>();
    private Set<Mark> marks = new LinkedHashSet<>();
    private Set<Mark> potentialMarks = new LinkedHashSet<>();
    private Mark activeMark;
    private List<Integer> markings = List.of();
    private String originalTrainer;
    private OriginalTrainerType originalTrainerType = OriginalTrainerType.NONE;
    private CompoundTag persistentData = new CompoundTag();
    private TeraType teraType;
    private int dmaxLevel;
    private boolean gmaxFactor;
    private float scaleModifier = 1f;
    private boolean tradeable = true;
    private final SettableObservable<StoreCoordinates<?>> storeCoordinates = new SettableObservable<>(null);

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public FormData getForm() { return form; }
    public int getLevel() { return level; }
    public int getExperience() { return experience; }
    public MutableComponent getNickname() { return nickname; }
    public Gender getGender() { return gender; }
    public Nature getMintedNature() { return mintedNature; }
    public Ability getAbility() { return ability; }
    public IVs getIvs() { return ivs; }
    public EVs getEvs() { return evs; }
    public MoveSet getMoveSet() { return moveSet; }
    public BenchedMoves getBenchedMoves() { return benchedMoves; }
    public Set<String> getForcedAspects() { return forcedAspects; }
    public Set<String> getAspects() { return aspects; }
    public List<SpeciesFeature> getFeatures() { return features; }
    public Set<Mark> getMarks() { return marks; }
    public Mark getActiveMark() { return activeMark; }
    public CompoundTag getPersistentData() { return persistentData; }
    public TeraType getTeraType() { return teraType; }
    public int getDmaxLevel() { return dmaxLevel; }
    public boolean getGmaxFactor() { return gmaxFactor; }
    public float getScaleModifier() { return scaleModifier; }
    public SettableObservable<StoreCoordinates<?>> getStoreCoordinates() { return storeCoordinates; }

    public ExperienceGroup getExperienceGroup() { return species == null ? null : species.getExperienceGroup(); }

    /** Not empty while an item is held; an id missing from the item registry gets a stand-in Item. */
    public ItemStack getHeldItem$common() {
        if (heldItem == null) return ItemStack.EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(heldItem.getString("id"));
        Item item = id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : new Item(new Item.Properties());
        return new ItemStack(item, Math.max(1, heldItem.getInt("count")));
    }

    @SuppressWarnings("unchecked")
    public <T extends SpeciesFeature> T getFeature(String name) {
        for (SpeciesFeature f : features) if (f.getName().equals(name)) return (T) f;
        return null;
    }

    public RenderablePokemon asRenderablePokemon() { return new RenderablePokemon(species, aspects); }

    public Characteristic getCharacteristic() { return Characteristic.Companion.calculate(ivs, uuid); }

    /** Also resets the form to the species' standard form. */
    public void setSpecies(Species species) {
        this.species = species;
        this.form = species.getStandardForm();
    }

    public void setForm(FormData form) { this.form = form; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }
    public void setGender(Gender gender) { this.gender = gender; }
    public void setNickname(MutableComponent nickname) { this.nickname = nickname; }
    public void setNature(Nature nature) { this.nature = nature; }
    public void setMintedNature(Nature nature) { this.mintedNature = nature; }
    public void setAbility$common(Ability ability) { this.ability = ability; }
    public void updateAbility(Ability ability) { this.ability = ability; }
    public void setFriendship(int friendship) { this.friendship = friendship; }
    public void setCaughtBall(PokeBall ball) { this.caughtBall = ball; }
    public void setForcedAspects(Set<String> aspects) { this.forcedAspects = new LinkedHashSet<>(aspects); }
    public void setMarks(Set<Mark> marks) { this.marks = new LinkedHashSet<>(marks); }
    public void setActiveMark(Mark mark) { this.activeMark = mark; }
    public void setMarkings(List<Integer> markings) { this.markings = List.copyOf(markings); }
    public void setTeraType(TeraType teraType) { this.teraType = teraType; }
    public void setDmaxLevel(int dmaxLevel) { this.dmaxLevel = dmaxLevel; }
    public void setGmaxFactor(boolean gmaxFactor) { this.gmaxFactor = gmaxFactor; }
    public void setScaleModifier(float scaleModifier) { this.scaleModifier = scaleModifier; }
    public void setTradeable(boolean tradeable) { this.tradeable = tradeable; }
    public void setExperience$common(int experience) { this.experience = experience; }

    /** Stand-in helper for PokemonProperties: the original trainer's name (or uuid) and type. */
    public void setOriginalTrainer(String name, OriginalTrainerType type) {
        this.originalTrainer = name;
        this.originalTrainerType = type;
    }

    /** Stand-in helper for PokemonProperties: hold one of the item with this id (null = nothing). */
    public void setHeldItem(String id) {
        heldItem = null;
        if (id == null) return;
        heldItem = new CompoundTag();
        heldItem.putString("id", ResourceLocation.parse(id).toString());
        heldItem.putInt("count", 1);
    }

    /** Level 1..100; experience becomes that level's threshold. */
    public void setLevel(int level) {
        // The upper bound is fixed at 100 in this stub, whereas Cobblemon clamps the level to its
        // configurable maximum Pokémon level.
        this.level = Math.max(1, Math.min(100, level));
        ExperienceGroup group = getExperienceGroup();
        if (group != null) experience = group.getExperience(this.level);
    }

    public void setExperienceAndUpdateLevel(int experience) {
        this.experience = experience;
        ExperienceGroup group = getExperienceGroup();
        if (group != null) level = group.getLevel(experience);
    }

    /** Aspects = forced aspects plus those the features show. */
    public void updateAspects() {
        // This stub collects only forced aspects and feature aspects, whereas Cobblemon's aspect
        // providers also add aspects such as the shiny and gender ones.
        Set<String> all = new LinkedHashSet<>(forcedAspects);
        if (species != null) all.addAll(SpeciesFeatures.aspectsOf(species, features));
        aspects = all;
    }

    /** The species form whose aspects match (the standard form when none does). */
    public void updateForm() {
        if (species == null) return;
        FormData f = species.getForm(aspects);
        form = f != null ? f : species.getStandardForm();
    }

    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        nbt.putUUID("UUID", uuid);
        nbt.putString("Species", species.getResourceIdentifier().toString());
        nbt.putString("FormId", form == null ? "normal" : form.formOnlyShowdownId());
        nbt.putInt("Level", level);
        nbt.putInt("Experience", experience);
        if (nickname != null) nbt.putString("Nickname", nickname.getString());
        nbt.putBoolean("Shiny", shiny);
        nbt.putString("Gender", gender.name());
        if (nature != null) nbt.putString("Nature", nature.getName().toString());
        if (mintedNature != null) nbt.putString("MintedNature", mintedNature.getName().toString());
        if (ability != null) {
            CompoundTag a = new CompoundTag();
            a.putString("AbilityName", ability.getName());
            a.putBoolean("AbilityForced", ability.getForced());
            nbt.put("Ability", a);
        }
        nbt.put("IVs", ivs.save(new CompoundTag()));
        nbt.put("EVs", evs.save(new CompoundTag()));
        nbt.putInt("Friendship", friendship);
        if (heldItem != null) nbt.put("HeldItem", heldItem.copy());
        nbt.putString("CaughtBall", caughtBall == null ? "cobblemon:poke_ball" : caughtBall.getName().toString());
        ListTag moves = new ListTag();
        for (Move m : moveSet.getMoves()) {
            CompoundTag t = new CompoundTag();
            t.putString("MoveName", m.getName());
            t.putInt("MovePP", m.getCurrentPp());
            t.putInt("RaisedPPStages", m.getRaisedPpStages());
            moves.add(t);
        }
        nbt.put("MoveSet", moves);
        ListTag benched = new ListTag();
        for (BenchedMove m : benchedMoves) {
            CompoundTag t = new CompoundTag();
            t.putString("MoveName", m.getMoveTemplate().getName());
            t.putInt("RaisedPPStages", m.getPpRaisedStages());
            benched.add(t);
        }
        nbt.put("BenchedMoves", benched);
        nbt.put("ForcedAspects", strings(forcedAspects));
        ListTag feats = new ListTag();
        for (SpeciesFeature f : features) {
            CompoundTag t = new CompoundTag();
            t.putString(FEATURE_ID, f.getName());
            if (f instanceof StringSpeciesFeature s) t.putString(f.getName(), s.getValue());
            else if (f instanceof FlagSpeciesFeature b) t.putBoolean(f.getName(), b.getEnabled());
            else if (f instanceof IntSpeciesFeature i) t.putInt(f.getName(), i.getValue());
            feats.add(t);
        }
        nbt.put("Features", feats);
        nbt.put("Marks", markIds(marks));
        if (activeMark != null) nbt.putString("ActiveMark", activeMark.getIdentifier().toString());
        nbt.put("PotentialMarks", markIds(potentialMarks));
        nbt.putIntArray("Markings", markings.stream().mapToInt(Integer::intValue).toArray());
        if (originalTrainer != null) nbt.putString("PokemonOriginalTrainer", originalTrainer);
        nbt.putString("PokemonOriginalTrainerType", originalTrainerType.name());
        if (teraType != null) nbt.putString("TeraType", teraType.getId().toString());
        nbt.putInt("DmaxLevel", dmaxLevel);
        nbt.putBoolean("GmaxFactor", gmaxFactor);
        nbt.putFloat("ScaleModifier", scaleModifier);
        nbt.putBoolean("Tradeable", tradeable);
        nbt.put("PersistentData", persistentData.copy());
        return nbt;
    }

    private static ListTag strings(Collection<String> values) {
        ListTag list = new ListTag();
        for (String v : values) list.add(StringTag.valueOf(v));
        return list;
    }

    private static ListTag markIds(Set<Mark> marks) {
        List<String> ids = new ArrayList<>();
        for (Mark m : marks) ids.add(m.getIdentifier().toString());
        return strings(ids);
    }

    private static Set<Mark> readMarks(ListTag list) {
        Set<Mark> out = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            Mark m = id == null ? null : Marks.getByIdentifier(id);
            if (m != null) out.add(m);
        }
        return out;
    }

    private static Nature readNature(CompoundTag nbt, String key) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString(key));
        return id == null || !nbt.contains(key) ? null : Natures.getNature(id);
    }

    /** The template's entry in the form's ability pool decides the priority. */
    private static Ability readAbility(FormData form, String name, boolean forced) {
        for (PotentialAbility p : form.getAbilities()) {
            if (p.getTemplate().getName().equalsIgnoreCase(name)) return p.getTemplate().create(forced, p.getPriority());
        }
        AbilityTemplate t = Abilities.get(name);
        return (t != null ? t : new AbilityTemplate(name)).create(forced, Priority.LOWEST);
    }

    private static SpeciesFeature readFeature(CompoundTag t) {
        String name = t.getString(FEATURE_ID);
        Tag value = t.get(name);
        for (String k : t.getAllKeys()) if (value == null && !k.equals(FEATURE_ID)) value = t.get(k);
        if (name.isEmpty() || value == null) return null;
        if (value.getId() == Tag.TAG_STRING) return new StringSpeciesFeature(name, value.getAsString());
        if (value.getId() == Tag.TAG_BYTE) return new FlagSpeciesFeature(name, ((NumericTag) value).getAsByte() != 0);
        return value instanceof NumericTag n ? new IntSpeciesFeature(name, n.getAsInt()) : null;
    }

    public static final class Companion {
        private Companion() {}

        /** Throws IllegalArgumentException for an unknown species; unknown moves, marks and features are dropped. */
        public Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag nbt) {
            String speciesId = nbt.getString("Species");
            Species species = null;
            for (Species s : PokemonSpecies.getSpecies()) {
                if (s.getResourceIdentifier().toString().equalsIgnoreCase(speciesId)) species = s;
            }
            if (species == null && !speciesId.contains(":")) species = PokemonSpecies.getByName(speciesId);
            if (species == null) throw new IllegalArgumentException("Unknown species: " + speciesId);
            Pokemon p = new Pokemon();
            p.setSpecies(species);
            if (nbt.hasUUID("UUID")) p.uuid = nbt.getUUID("UUID");
            else if (!nbt.getString("UUID").isBlank()) p.uuid = UUID.fromString(nbt.getString("UUID"));
            p.level = Math.max(1, nbt.getInt("Level"));
            p.experience = nbt.getInt("Experience");
            if (nbt.contains("Nickname")) p.nickname = Component.literal(nbt.getString("Nickname"));
            p.shiny = nbt.getBoolean("Shiny");
            try {
                p.gender = Gender.valueOf(nbt.getString("Gender"));
            } catch (IllegalArgumentException absent) {
                p.gender = Gender.GENDERLESS;
            }
            p.nature = readNature(nbt, "Nature");
            p.mintedNature = readNature(nbt, "MintedNature");
            p.ivs.load(nbt.getCompound("IVs"));
            p.evs.load(nbt.getCompound("EVs"));
            p.friendship = nbt.getInt("Friendship");
            if (nbt.contains("HeldItem", Tag.TAG_COMPOUND) && !nbt.getCompound("HeldItem").getString("id").isBlank()) {
                p.heldItem = nbt.getCompound("HeldItem").copy();
            }
            ResourceLocation ball = ResourceLocation.tryParse(nbt.getString("CaughtBall"));
            if (ball != null && PokeBalls.getPokeBall(ball) != null) p.caughtBall = PokeBalls.getPokeBall(ball);
            ListTag moves = nbt.getList("MoveSet", Tag.TAG_COMPOUND);
            for (int i = 0, slot = 0; i < moves.size() && slot < 4; i++) {
                CompoundTag t = moves.getCompound(i);
                MoveTemplate template = Moves.getByName(t.getString("MoveName"));
                if (template == null) continue;
                Move m = template.create();
                m.setRaisedPpStages(t.getInt("RaisedPPStages"));
                m.setCurrentPp(t.getInt("MovePP"));
                p.moveSet.setMove(slot++, m);
            }
            ListTag benched = nbt.getList("BenchedMoves", Tag.TAG_COMPOUND);
            for (int i = 0; i < benched.size(); i++) {
                MoveTemplate template = Moves.getByName(benched.getCompound(i).getString("MoveName"));
                if (template != null) p.benchedMoves.add(new BenchedMove(template, benched.getCompound(i).getInt("RaisedPPStages")));
            }
            ListTag forced = nbt.getList("ForcedAspects", Tag.TAG_STRING);
            for (int i = 0; i < forced.size(); i++) p.forcedAspects.add(forced.getString(i));
            ListTag feats = nbt.getList("Features", Tag.TAG_COMPOUND);
            for (int i = 0; i < feats.size(); i++) {
                SpeciesFeature f = readFeature(feats.getCompound(i));
                if (f != null) p.features.add(f);
            }
            p.marks = readMarks(nbt.getList("Marks", Tag.TAG_STRING));
            p.potentialMarks = readMarks(nbt.getList("PotentialMarks", Tag.TAG_STRING));
            ResourceLocation active = ResourceLocation.tryParse(nbt.getString("ActiveMark"));
            p.activeMark = active == null || !nbt.contains("ActiveMark") ? null : Marks.getByIdentifier(active);
            List<Integer> markings = new ArrayList<>();
            for (int v : nbt.getIntArray("Markings")) markings.add(v);
            p.markings = List.copyOf(markings);
            if (nbt.contains("PokemonOriginalTrainer")) p.originalTrainer = nbt.getString("PokemonOriginalTrainer");
            try {
                p.originalTrainerType = OriginalTrainerType.valueOf(nbt.getString("PokemonOriginalTrainerType"));
            } catch (IllegalArgumentException absent) {
                p.originalTrainerType = OriginalTrainerType.NONE;
            }
            ResourceLocation tera = ResourceLocation.tryParse(nbt.getString("TeraType"));
            p.teraType = tera == null || !nbt.contains("TeraType") ? null : TeraTypes.get(tera);
            p.dmaxLevel = nbt.getInt("DmaxLevel");
            p.gmaxFactor = nbt.getBoolean("GmaxFactor");
            p.scaleModifier = nbt.contains("ScaleModifier") ? nbt.getFloat("ScaleModifier") : 1f;
            p.tradeable = !nbt.contains("Tradeable") || nbt.getBoolean("Tradeable");
            p.persistentData = nbt.getCompound("PersistentData").copy();
            p.updateAspects();
            String formId = nbt.getString("FormId");
            FormData form = null;
            List<FormData> forms = new ArrayList<>(species.getForms());
            forms.add(0, species.getStandardForm());
            for (FormData f : forms) {
                if (form == null && (f.formOnlyShowdownId().equalsIgnoreCase(formId) || f.getName().equalsIgnoreCase(formId))) form = f;
            }
            if (form != null) p.form = form;
            else p.updateForm();
            if (nbt.contains("Ability", Tag.TAG_COMPOUND)) {
                CompoundTag a = nbt.getCompound("Ability");
                if (!a.getString("AbilityName").isEmpty()) {
                    p.ability = readAbility(p.form, a.getString("AbilityName"), a.getBoolean("AbilityForced"));
                }
            }
            return p;
        }
    }
}
