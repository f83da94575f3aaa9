/*
 * Keeps Cobblemon-only data for Pokemon sent back to a save and restores it on a later import.
 * remember captures the data, re-reads the save to find the record that landed in the target box
 * and slot, stamps the ability value found there, and shelves the data in the TransferLedger under
 * that record's keys. restore looks up the same kind of keys for an incoming record and hands the
 * first shelf found to apply. apply mostly fills only what the Pokemon lacks, so restoring onto a
 * Pokemon that already carries a value keeps that value. Both entry points log failures rather
 * than throw them.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.mark.Marks;
import com.cobblemon.mod.common.api.moves.BenchedMove;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbilityType;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Keeps the Cobblemon-only data of a Pokemon sent back to a save in the transfer
 * ledger, and restores it when the same Pokemon is imported again.
 */
public final class ReturnShelf {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Fixed stat order shared by the EV arrays in captureFor and apply, so index i means the same
     * stat in both places.
     */
    private static final Stats[] STATS = {Stats.HP, Stats.ATTACK, Stats.DEFENCE,
            Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED};

    private ReturnShelf() {
    }

    /**
     * Ledger keys for a record: one for the exact species and one for the species'
     * evolution root.
     */
    public static List<String> keys(RomPokemonRecord record, Species species) {
        // The exact-species key comes before the evolution-root key, and restore tries keys in
        // this order. A null fingerprint is left out, and null inputs give an empty list, so
        // nothing is shelved or found.
        List<String> out = new ArrayList<>();
        if (record == null || species == null) return out;
        String exact = TransferLedger.fingerprint(record, species.showdownId());
        String root = TransferLedger.fingerprint(record, "root:" + TransferLedger.rootSpeciesId(species));
        if (exact != null) out.add(exact);
        if (root != null) out.add(root);
        return out;
    }

    /**
     * Shelves the Cobblemon-only data of a Pokemon just written to the save, under the
     * keys of the record re-read from its box and slot.
     */
    public static void remember(MinecraftServer server, RomPokemonRecord.SourceGame game, Path save, Path rom,
            int box, int slot, Pokemon pokemon) {
        try {
            CompoundTag data = captureFor(game, pokemon);
            if (data.isEmpty()) return;
            // Every slot is scanned and the last record matching box and slot wins. The keys come
            // from the record as it was re-read from the save, not from the Pokemon, so a later
            // import of those same bytes produces matching fingerprints.
            RomPokemonRecord landed = null;
            for (List<RomPokemonRecord> b : RomTransferMenu.readBoxes(save, game)) {
                for (RomPokemonRecord r : b) {
                    if (r.boxNumber == box && r.slotNumber == slot) landed = r;
                }
            }
            if (landed == null) return;
            // This must run before shelving so that writtenAbility is stored alongside the ability
            // name.
            written(data, landed);
            TransferLedger ledger = TransferLedger.of(server);
            // The same data tag is shelved under every key, so restore can find it whether the
            // Pokemon comes back as the same species or as another member of its evolution line.
            for (String key : keys(landed, RomSpeciesResolver.resolve(landed, rom))) {
                ledger.shelve(key, data);
            }
        } catch (Throwable shelfFailed) {
            // The save write has already happened, so a failure here only loses the shelf.
            LOGGER.error("[transfershit] could not keep the Cobblemon-only data of a returned Pokemon", shelfFailed);
        }
    }

    /** Capture plus, for LGPE, the EVs, and the current ability. */
    public static CompoundTag captureFor(RomPokemonRecord.SourceGame game, Pokemon pokemon) {
        // The ability name is always added. EVs are added only for LGPE records, and only when
        // their total is above zero.
        CompoundTag data = capture(pokemon);
        if (game.family == RomPokemonRecord.Family.SWITCH_LGPE) {
            int[] evs = new int[6];
            int total = 0;
            // Each EV is stored into the array and added to the running total in one expression.
            for (int i = 0; i < 6; i++) total += evs[i] = pokemon.getEvs().getOrDefault(STATS[i]);
            if (total > 0) data.putIntArray("evs", evs);
        }
        data.putString("ability", pokemon.getAbility().getName());
        if (hasHiddenAbility(pokemon)) data.putBoolean("abilityHidden", true);
        return data;
    }

    /**
     * Records the ability value that landed in the save, so a later restore only
     * re-applies the kept ability while that value is unchanged.
     */
    public static void written(CompoundTag data, RomPokemonRecord landed) {
        // Without an ability entry there is nothing to guard, so no written value is recorded.
        if (data.contains("ability") && landed != null) {
            data.putInt("writtenAbility", landed.abilityIndexOrId);
        }
    }

    /**
     * True only when the current ability matches at least one of the form's potential abilities
     * and every match is hidden. No match, any regular match, or any error returns false.
     */
    static boolean hasHiddenAbility(Pokemon pokemon) {
        try {
            String name = pokemon.getAbility().getName();
            boolean hidden = false;
            for (PotentialAbility potential : pokemon.getForm().getAbilities()) {
                if (!name.equals(potential.getTemplate().getName())) continue;
                if (potential.getType() == HiddenAbilityType.INSTANCE) hidden = true;
                else return false; // also offered as a regular ability
            }
            return hidden;
        } catch (Throwable unreadable) {
            return false;
        }
    }

    /**
     * The first key that has a shelf wins, so an exact-species shelf takes precedence over the
     * root shelf.
     */
    public static void restore(MinecraftServer server, RomPokemonRecord record, Species species, Pokemon pokemon) {
        try {
            TransferLedger ledger = TransferLedger.of(server);
            for (String key : keys(record, species)) {
                CompoundTag data = ledger.shelfFor(key);
                if (data != null) {
                    apply(pokemon, data, record);
                    return;
                }
            }
        } catch (Throwable shelfFailed) {
            LOGGER.error("[transfershit] could not restore the Cobblemon-only data of an imported Pokemon", shelfFailed);
        }
    }

    /**
     * Only values that differ from the default are stored: a scale other than 1.0, a dmax level
     * above zero, a set gmax flag, non-empty lists, and moves with raised PP. A Pokemon with none
     * of these gives an empty tag.
     */
    public static CompoundTag capture(Pokemon pokemon) {
        CompoundTag t = new CompoundTag();
        if (pokemon.getMintedNature() != null) {
            t.putString("mint", pokemon.getMintedNature().getName().toString());
        }
        CompoundTag hyper = new CompoundTag();
        for (Map.Entry<Stat, Integer> e : pokemon.getIvs().getHyperTrainedIVs().entrySet()) {
            if (e.getKey() instanceof Stats stat && e.getValue() != null) hyper.putInt(stat.name(), e.getValue());
        }
        if (!hyper.isEmpty()) t.put("hyper", hyper);
        TeraType tera = pokemon.getTeraType();
        if (tera != null) t.putString("tera", tera.getId().toString());
        if (pokemon.getDmaxLevel() > 0) t.putInt("dmax", pokemon.getDmaxLevel());
        if (pokemon.getGmaxFactor()) t.putBoolean("gmax", true);
        net.minecraft.nbt.ListTag marks = new net.minecraft.nbt.ListTag();
        for (Mark m : pokemon.getMarks()) marks.add(net.minecraft.nbt.StringTag.valueOf(m.getIdentifier().toString()));
        if (!marks.isEmpty()) t.put("marks", marks);
        if (pokemon.getActiveMark() != null) {
            t.putString("activeMark", pokemon.getActiveMark().getIdentifier().toString());
        }
        net.minecraft.nbt.ListTag benched = new net.minecraft.nbt.ListTag();
        for (BenchedMove benchedMove : pokemon.getBenchedMoves()) {
            CompoundTag one = new CompoundTag();
            one.putString("move", benchedMove.getMoveTemplate().getName());
            one.putInt("ppUps", benchedMove.getPpRaisedStages());
            benched.add(one);
        }
        if (!benched.isEmpty()) t.put("benched", benched);
        CompoundTag ups = new CompoundTag();
        for (com.cobblemon.mod.common.api.moves.Move m : pokemon.getMoveSet().getMoves()) {
            // PP-up stages are keyed by move name, so apply can only match them to moves the
            // Pokemon still knows by the same name.
            if (m != null && m.getRaisedPpStages() > 0) ups.putInt(m.getName(), m.getRaisedPpStages());
        }
        if (!ups.isEmpty()) t.put("ppUps", ups);
        if (pokemon.getScaleModifier() != 1.0F) {
            t.putFloat("scale", pokemon.getScaleModifier());
        }
        // The nickname is only shelved where the save's name field can't carry it.
        if (pokemon.getNickname() != null && !pokemon.getNickname().getString().isEmpty()
                && nameFieldUnwritable(pokemon)) {
            t.putString("nickname", pokemon.getNickname().getString());
        }
        return t;
    }

    /**
     * True for Gen 3 records whose nickname field decodes to nothing, so a nickname
     * could not have been written to the save.
     */
    private static boolean nameFieldUnwritable(Pokemon pokemon) {
        // The nickname counts as unwritable only for the three GBA families. The name field must
        // decode to an empty string, and its first byte must not be 0xFF. A record whose byte at
        // 0x12 equals 1 counts as writable.
        try {
            CompoundTag origin = RomOriginData.read(pokemon);
            if (origin == null) return false;
            byte[] raw = origin.getByteArray("rawRecord");
            if (raw.length < 20) return false;
            RomPokemonRecord.Family family =
                    RomPokemonRecord.SourceGame.valueOf(origin.getString("sourceGame")).family;
            if (family != RomPokemonRecord.Family.GBA_VANILLA
                    && family != RomPokemonRecord.Family.GBA_RADICAL_RED
                    && family != RomPokemonRecord.Family.GBA_UNBOUND) return false;
            if ((raw[0x12] & 0xFF) == 1) return false;
            return RadicalRedSaveReader.decodeGen3Text(raw, 0x08, 10).isEmpty()
                    && (raw[0x08] & 0xFF) != 0xFF;
        } catch (RuntimeException unknown) {
            // This includes an unknown sourceGame name, which makes valueOf throw.
            return false;
        }
    }

    /**
     * The shelved ability is re-applied only when the record's ability value still equals
     * writtenAbility. It is skipped when the Pokemon already has the kept ability. A shelf without
     * writtenAbility never touches the ability.
     */
    public static void apply(Pokemon pokemon, CompoundTag tag, RomPokemonRecord imported) {
        apply(pokemon, tag);
        if (tag.contains("ability") && tag.contains("writtenAbility") && imported != null) {
            if (imported.abilityIndexOrId != tag.getInt("writtenAbility")) return;
            String kept = tag.getString("ability");
            if (kept.equals(pokemon.getAbility().getName())) return;
            // If setting the ability by name did not take, the hidden slot is tried only when the
            // kept ability was hidden and the current one is not.
            AbilityIntent.byName(pokemon, kept);
            if (!kept.equals(pokemon.getAbility().getName())) {
                // the kept ability was hidden: fall back to the hidden slot
                boolean hiddenWasStuck = tag.getBoolean("abilityHidden") && !hasHiddenAbility(pokemon);
                if (hiddenWasStuck) AbilityIntent.bySlot(pokemon, 2);
            }
            return;
        }
    }

    /**
     * Most fields fill only gaps: a nickname, mint, hyper-trained stat, dmax level or active mark
     * is set only when the Pokemon has none. Tera type and scale are overwritten whenever they are
     * shelved, and marks are merged.
     */
    public static void apply(Pokemon pokemon, CompoundTag tag) {
        if (tag.contains("nickname")
                && (pokemon.getNickname() == null || pokemon.getNickname().getString().isEmpty())) {
            pokemon.setNickname(net.minecraft.network.chat.Component.literal(tag.getString("nickname")));
        }
        if (tag.contains("mint") && pokemon.getMintedNature() == null) {
            Nature mint = Natures.getNature(net.minecraft.resources.ResourceLocation.parse(tag.getString("mint")));
            if (mint != null) pokemon.setMintedNature(mint);
        }
        if (tag.contains("hyper")) {
            CompoundTag hyper = tag.getCompound("hyper");
            for (Stats s : STATS) {
                if (hyper.contains(s.name()) && !pokemon.getIvs().isHyperTrained(s)) {
                    pokemon.getIvs().setHyperTrainedIV(s, hyper.getInt(s.name()));
                }
            }
        }
        if (tag.contains("tera")) {
            TeraType tera = TeraTypes.get(net.minecraft.resources.ResourceLocation.parse(tag.getString("tera")));
            if (tera != null) pokemon.setTeraType(tera);
        }
        if (tag.contains("dmax") && pokemon.getDmaxLevel() == 0) pokemon.setDmaxLevel(tag.getInt("dmax"));
        if (tag.getBoolean("gmax") && !pokemon.getGmaxFactor()) pokemon.setGmaxFactor(true);
        if (tag.contains("marks")) {
            // The result is the union of the current marks and the shelved marks. Identifiers with
            // no registered mark are dropped.
            java.util.Set<Mark> marks = new java.util.HashSet<>(pokemon.getMarks());
            for (net.minecraft.nbt.Tag one : tag.getList("marks", net.minecraft.nbt.Tag.TAG_STRING)) {
                Mark m = Marks.getByIdentifier(net.minecraft.resources.ResourceLocation.parse(one.getAsString()));
                if (m != null) marks.add(m);
            }
            pokemon.setMarks(marks);
            if (tag.contains("activeMark") && pokemon.getActiveMark() == null) {
                Mark active = Marks.getByIdentifier(
                        net.minecraft.resources.ResourceLocation.parse(tag.getString("activeMark")));
                // The active mark is set only if it resolved and is present in the merged set.
                if (active != null && marks.contains(active)) pokemon.setActiveMark(active);
            }
        }
        if (tag.contains("benched")) {
            // only bench moves the Pokemon doesn't already know or have benched
            java.util.Set<String> known = new java.util.HashSet<>();
            pokemon.getMoveSet().getMoves().forEach(m -> known.add(m.getName()));
            pokemon.getBenchedMoves().forEach(b -> known.add(b.getMoveTemplate().getName()));
            for (net.minecraft.nbt.Tag one : tag.getList("benched", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                CompoundTag benchedTag = (CompoundTag) one;
                com.cobblemon.mod.common.api.moves.MoveTemplate move =
                        com.cobblemon.mod.common.api.moves.Moves.getByName(benchedTag.getString("move"));
                // known.add returns false for a name that is already present, so a move the
                // Pokemon knows, or one listed twice in the shelf, is benched at most once.
                if (move != null && known.add(move.getName())) {
                    pokemon.getBenchedMoves().add(
                            new com.cobblemon.mod.common.api.moves.BenchedMove(move, benchedTag.getInt("ppUps")));
                }
            }
        }
        if (tag.contains("scale")) pokemon.setScaleModifier(tag.getFloat("scale"));
        if (tag.contains("ppUps")) {
            CompoundTag ups = tag.getCompound("ppUps");
            for (com.cobblemon.mod.common.api.moves.Move m : pokemon.getMoveSet().getMoves()) {
                // A missing name reads as 0 and is skipped. Shelved stages are capped at 3, so a
                // stored 5 becomes 3. A move that already has raised stages is left as it is.
                if (m != null && m.getRaisedPpStages() == 0 && ups.getInt(m.getName()) > 0) {
                    m.setRaisedPpStages(Math.min(3, ups.getInt(m.getName())));
                }
            }
        }
        // shelved EVs only fill a Pokemon that has none
        if (tag.contains("evs")) {
            int[] evs = tag.getIntArray("evs");
            int have = 0;
            for (Stats s : STATS) have += pokemon.getEvs().getOrDefault(s);
            // All or nothing: a Pokemon with even 4 EVs in one stat keeps its spread, and a
            // shelved array of any length other than 6 is ignored.
            if (have == 0 && evs.length == 6) {
                for (int i = 0; i < 6; i++) pokemon.getEvs().set(STATS[i], evs[i]);
            }
        }
    }
}
