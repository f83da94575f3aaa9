package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Builds, from a live Pokemon and the origin record archived when it arrived, the record a
 * target game's writer encodes. The reverse of {@link RomToPokemonConverter}. */
public final class PokemonToRomConverter {

    private PokemonToRomConverter() {}

    private static final String NO_SLOT = "This species or form cannot be returned to the loaded game.";

    private static final ThreadLocal<String> LAST_REFUSAL = new ThreadLocal<>();

    /** The reason the last build on this thread returned null, handed back once. */
    public static String takeLastRefusal() {
        String reason = LAST_REFUSAL.get();
        LAST_REFUSAL.remove();
        return reason;
    }

    private static RomPokemonRecord refuse(String reason) {
        LAST_REFUSAL.set(reason);
        return null;
    }

    /**
     * The record to encode into {@code target}, or null (reason in {@link #takeLastRefusal()})
     * when the Pokemon can't be written there. Fields Cobblemon doesn't change (PID, trainer,
     * ball, friendship, met data) come from the archive; the archived raw record is the base the
     * encoders patch.
     */
    public static RomPokemonRecord buildReturnRecord(Pokemon p, CompoundTag archived, Path romPath,
                                                     RomPokemonRecord.SourceGame target) {
        LAST_REFUSAL.remove();
        RomPokemonRecord.Family family = target.family;
        boolean ds = family == RomPokemonRecord.Family.GEN4_5_NDS;
        boolean modern = family == RomPokemonRecord.Family.GEN6_3DS;
        boolean gen4 = Gen4StorageWriter.supports(target);
        GameContentLimits.DataSet limits = GameContentLimits.dataSetFor(target.name());
        String label = limits != null ? "Pok\u00e9mon " + limits.label : target.name();
        Species species = p.getSpecies();
        int dex = species.getNationalPokedexNumber();
        int archivedSpecies = archived.getInt("rawSpeciesIndex");
        byte[] raw = archived.getByteArray("rawRecord").clone();
        if (ds && raw.length != 136 || modern && raw.length != 232) {
            return refuse("Its complete origin memory is missing. Re-import it from the original save with this build before returning it.");
        }

        int item = 0;
        ItemStack held = p.getHeldItem$common();
        if (held != null && !held.isEmpty()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(held.getItem());
            Integer index = id == null ? null : itemIndexFor(target, id, romPath);
            if (index == null) {
                return refuse(label + " has no " + (id == null ? "such item" : id.getPath())
                        + " for it to hold. Take its item off first.");
            }
            item = index;
        }

        // Live moves in slot order, then the archived moves Cobblemon couldn't show (slots not
        // listed as visible on arrival), then empty slots.
        int[] moves = new int[4];
        int[] ups = {-1, -1, -1, -1};
        int n = 0;
        List<String> missing = new ArrayList<>();
        for (Move m : p.getMoveSet().getMoves()) {
            if (m == null || n == 4) continue;
            Integer id = moveIdFor(target, m.getName(), romPath);
            if (id == null) {
                missing.add(m.getDisplayName().getString());
                continue;
            }
            ups[n] = m.getRaisedPpStages();
            moves[n++] = id;
        }
        if (!missing.isEmpty()) {
            return refuse(species.getName() + " knows " + String.join(", ", missing) + ", which " + label
                    + " doesn't have. Forget " + (missing.size() == 1 ? "it" : "them") + " before returning.");
        }
        if (archived.contains("visibleMoveSlots")) {
            int[] visible = archived.getIntArray("visibleMoveSlots");
            int[] had = archived.getIntArray("moveIndices");
            for (int s = 0; s < had.length && s < 4 && n < 4; s++) {
                if (had[s] > 0 && !contains(visible, s, visible.length) && !contains(moves, had[s], n)) {
                    moves[n++] = had[s];
                }
            }
        }
        int[] ppBase = new int[4];
        for (int i = 0; i < 4; i++) {
            if (moves[i] > 0) ppBase[i] = PpRefill.basePp(target, moves[i], romPath);
        }

        Integer speciesIndex;
        if (ds || modern) {
            speciesIndex = dex;
        } else if (family == RomPokemonRecord.Family.GBA_EXPANSION) {
            if (romPath == null) return refuse(target + " needs its ROM beside the save to take a Pok\u00e9mon back.");
            int id = ExpansionBridge.speciesIdFor(romPath, p, archivedSpecies);
            if (id <= 0) return refuse(target + " has no " + species.getName() + " in the form this one is in.");
            speciesIndex = id;
        } else if (archived.contains("rawSpeciesIndex")
                && species.showdownId().equals(archived.getString("originSpeciesId"))) {
            speciesIndex = archivedSpecies;
        } else if (family == RomPokemonRecord.Family.GBA_UNBOUND) {
            speciesIndex = RomSpeciesResolver.reverseResolveUnbound(p);
        } else if (target == RomPokemonRecord.SourceGame.CLOVER) {
            speciesIndex = RomSpeciesResolver.reverseResolveClover(species);
        } else {
            speciesIndex = RomSpeciesResolver.reverseResolveForGame(species, romPath, target);
        }

        // Gen 4 stores the ability id, expansion hacks the slot; elsewhere the archived value is
        // kept (the encoders either take its low bit or don't write it).
        int ability = archived.getInt("abilityIndexOrId");
        String abilityName = p.getAbility() == null ? null : p.getAbility().getName();
        if (gen4 && abilityName != null && Gen89IdTables.abilityId(abilityName) > 0) {
            ability = Gen89IdTables.abilityId(abilityName);
        } else if (family == RomPokemonRecord.Family.GBA_EXPANSION) {
            ability = ExpansionBridge.abilitySlot(romPath, speciesIndex, abilityName, ability);
        }

        // The live form goes into the raw record before the content gate sees it.
        int form = 0;
        if (ds) {
            boolean written = archivedSpecies != dex || (gen4
                    ? Gen4FormResolver.applyLiveForm(raw, dex, p.getForm().getName(), p.getAspects())
                    : Gen4FormResolver.applyLiveGen5Form(raw, dex, p));
            if (!written || !Gen4FormResolver.supportedByGame(target, dex, raw)) return refuse(NO_SLOT);
            form = (raw[0x40] & 0xFF) >>> 3;
        } else if (modern) {
            Gen67FormTable.Outbound out = Gen67FormTable.formIndexForReturn(dex, CapturedForms.formNameForReturn(p),
                    p.getAspects(), target.name(), archivedSpecies, (raw[0x1D] & 0xFF) >>> 3, item, moves,
                    p.getGender() == Gender.FEMALE);
            if (out.form() < 0) return refuse(out.reason());
            form = out.form();
            raw[0x1D] = (byte) ((raw[0x1D] & 0x07) | (form << 3));
        }
        if (limits != null) {
            String why = GameContentLimits.whyNotAllowed(target.name(), dex, form, item, moves, gen4 ? ability : -1);
            if (why != null) return refuse(why);
        }
        if (speciesIndex == null) return refuse(NO_SLOT);

        Stats[] order = {Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE};
        // A Game Boy Pokemon carried forward by the VC leg keeps the IVs that leg drew.
        boolean vcLeg = archived.contains("carriedForwardFrom") && RomPokemonRecord.SourceGame.valueOf(
                archived.getString("carriedForwardFrom")).family == RomPokemonRecord.Family.GB_LEGACY;
        int[] ivs = new int[6];
        int[] evs = new int[6];
        for (int i = 0; i < 6; i++) {
            ivs[i] = vcLeg ? archived.getIntArray("ivs")[i] : p.getIvs().getOrDefault(order[i]);
            evs[i] = p.getEvs().getOrDefault(order[i]);
        }
        // Expansion hacks store a mint as the shown nature; the other targets keep the PID's.
        String nature = family == RomPokemonRecord.Family.GBA_EXPANSION && p.getMintedNature() != null
                ? p.getMintedNature().getName().getPath()
                : archived.contains("nature") ? archived.getString("nature") : null;
        // No Cobblemon nickname means the game's own name for the (possibly new) species.
        String live = p.getNickname() == null ? "" : p.getNickname().getString();
        String standard = RomNicknames.defaultName(target, raw, speciesIndex, romPath);
        boolean isDefault = live.isEmpty() || standard != null && standard.trim().equalsIgnoreCase(live.trim());
        String nickname = isDefault && standard != null ? standard : live.isEmpty() ? null : live;

        RomPokemonRecord r = new RomPokemonRecord(target, RomPokemonRecord.Completeness.FULL, speciesIndex,
                p.getLevel(), CapturedForms.toGame(p), item, archived.getInt("friendship"),
                archived.getInt("ballIndex"), nature, moves, evs, ivs, nickname, archived.getString("otName"),
                archived.getBoolean("shiny"), ability, archived.getLong("pid"), archived.getLong("otid"),
                archived.getInt("originBoxNumber"), archived.getInt("originSlotNumber"), archived.getInt("pokerus"),
                archived.getInt("metLocationRaw"), archived.getInt("levelMet"), archived.getInt("gameOfOriginRaw"),
                archived.getInt("otGender"), archived.contains("contestStats") ? archived.getIntArray("contestStats") : null,
                archived.getLong("ribbonsRaw"), raw);
        r.ppUps = ups;
        r.ppBase = ppBase;
        r.romPath = romPath;
        r.nicknameIsDefault = isDefault;
        return r;
    }

    /** The move's id in {@code game} (ROM-aware for GBA families), or null when the game has no such move. */
    public static Integer moveIdFor(RomPokemonRecord.SourceGame game, String move, Path romPath) {
        if (game == null || move == null) return null;
        // DS and later games number moves like the national move list.
        Integer id = switch (game.family) {
            case GBA_VANILLA, GBA_RADICAL_RED, GBA_UNBOUND, GBA_EXPANSION -> RomMoveMappings.rawFor(game, move, romPath);
            default -> Gen89IdTables.moveId(move);
        };
        GameContentLimits.DataSet limits = GameContentLimits.dataSetFor(game.name());
        return id == null || id <= 0 || limits != null && id > limits.maxMove ? null : id;
    }

    /** The Cobblemon move id a GBA-family move index imports as, or null. */
    public static String importedMoveId(RomPokemonRecord.SourceGame g, int moveIndex) {
        return RomMoveMappings.idFor(g, moveIndex, null);
    }

    /** Inverse of {@link RomToPokemonConverter#heldItemFor(RomPokemonRecord.Family, int, Path)}. */
    private static Integer itemIndexFor(RomPokemonRecord.SourceGame game, ResourceLocation id, Path rom) {
        boolean cobblemon = "cobblemon".equals(id.getNamespace());
        switch (game.family) {
            case GBA_EXPANSION:
                return ExpansionBridge.itemRaw(rom, id);
            case GEN4_5_NDS:
            case GEN6_3DS: {
                int index = Gen89IdTables.itemId(id.toString());
                return index > 0 ? Integer.valueOf(index) : cobblemon ? Gen4IdTables.itemId(id.getPath()) : null;
            }
            default: {
                Integer index = RomItemIdTable.indexFor(cobblemon ? id.getPath() : id.toString());
                return index != null && game.family == RomPokemonRecord.Family.GBA_VANILLA
                        && !GbaRomItems.retailAt(rom, index) ? null : index;
            }
        }
    }

    private static boolean contains(int[] values, int value, int count) {
        for (int i = 0; i < count && i < values.length; i++) if (values[i] == value) return true;
        return false;
    }
}
