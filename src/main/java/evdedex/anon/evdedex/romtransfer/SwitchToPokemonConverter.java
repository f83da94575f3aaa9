/*
 * Turns a decrypted Switch box record into a Cobblemon Pokemon, or explains why its form can't
 * come across. convert maps the game family to a record format, resolves the species, and decodes
 * the typed fields through fields(). It fills a PokemonProperties and creates the mon through
 * SafeCreate. It then patches the created mon: features and form, experience, move PP, mint, ball,
 * Dynamax, Tera, markings, marks, IVs and EVs, and origin data, in that order. formLost and
 * formRefusal decode the form the same way and check it against the same form table.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.mark.Marks;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.IntSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.OriginalTrainerType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Builds a Cobblemon {@link Pokemon} from a decrypted Switch box slot: PK8, PB8, PA8, PK9, PA9,
 * or PB7 for LGPE.
 *
 * Species, nature, abilities, held item and moves are mapped by global Pokédex/item number.
 * PB7 fields are read from fixed offsets; the other formats go through {@link SwitchExtras}.
 */
public final class SwitchToPokemonConverter {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Stat order of the record's six-entry IV and EV arrays: index i of rec.ivs or rec.evs is
     * written to STAT_ORDER[i], so Speed is the fourth entry.
     */
    private static final Stats[] STAT_ORDER = {Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPEED,
            Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE};

    private SwitchToPokemonConverter() {
    }

    /**
     * True only for a non-null record whose game family has a Switch format; every other family
     * maps to null in formatOf.
     */
    public static boolean handles(RomPokemonRecord rec) {
        return rec != null && rec.sourceGame != null
                && formatOf(rec.sourceGame.family) != null;
    }

    /**
     * A null result is the signal callers use to return early for any non-Switch family.
     */
    static SwitchPokeCrypto.Format formatOf(RomPokemonRecord.Family f) {
        return switch (f) {
            case SWITCH_SWSH -> SwitchPokeCrypto.Format.PK8;
            case SWITCH_BDSP -> SwitchPokeCrypto.Format.PB8;
            case SWITCH_PLA -> SwitchPokeCrypto.Format.PA8;
            case SWITCH_SV -> SwitchPokeCrypto.Format.PK9;
            case SWITCH_ZA -> SwitchPokeCrypto.Format.PA9;
            case SWITCH_LGPE -> SwitchPokeCrypto.Format.PB7;
            default -> null;
        };
    }

    /**
     * Gender is 0 male, 1 female, anything else genderless; markings may be null; bit i of
     * hyperTrainFlags refers to HYPER_ORDER[i]; teraType is set only for PK9.
     */
    private record Fields(int form, int gender, int abilityId, int natureIdx, int statNatureIdx, int friendship,
                          boolean nicknamed, int dynamaxLevel, boolean canGigantamax, String teraType,
                          int[] markings, int hyperTrainFlags) {
    }

    /**
     * Bit order of the hyper-training flags, with Speed last unlike STAT_ORDER; flags 0b100000
     * hyper-trains only Speed.
     */
    static final Stats[] HYPER_ORDER = {Stats.HP, Stats.ATTACK, Stats.DEFENCE,
            Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED};

    /**
     * Game-family typed fields. PB7 is read from fixed offsets of its stored layout; the other
     * formats are decoded through {@link SwitchExtras}.
     */
    private static Fields fields(RomPokemonRecord rec, SwitchPokeCrypto.Format fmt) {
        byte[] raw = rec.rawRecord;
        if (fmt == SwitchPokeCrypto.Format.PB7) {
            // Byte 0x1D packs the form in its top five bits and gender in bits 1-2: 0x1A gives
            // form 0x1A>>>3 = 3 and gender (0x1A>>>1)&3 = 1, female.
            int g = raw[0x1D] & 0xFF;
            // Bit 31 of this 32-bit value is taken as the nicknamed flag.
            long ec = SwitchRecordCodec.u32(raw, 0x74);
            int handler = raw[0x93] & 0xFF;
            // Each marking takes two bits from the low end: flags 0x0009 gives markings [1, 2, 0,
            // 0, 0, 0]. PB7 passes the same byte as nature and stat nature, so convert never
            // applies a mint to it.
            int flags = SwitchRecordCodec.u16(raw, 0x16);
            // Friendship depends on the current handler; six two-bit markings.
            return new Fields(g >>> 3, (g >>> 1) & 3, raw[0x14] & 0xFF, raw[0x1C] & 0xFF,
                    raw[0x1C] & 0xFF, handler == 0 ? raw[0xCA] & 0xFF : raw[0xA2] & 0xFF, ec >>> 31 != 0,
                    0, false, null, new int[]{flags & 3, (flags >> 2) & 3, (flags >> 4) & 3,
                    (flags >> 6) & 3, (flags >> 8) & 3, (flags >> 10) & 3}, raw[0xDE] & 0xFF);
        }
        // Only the stored part of the record is decoded.
        byte[] own = raw.length > fmt.stored ? Arrays.copyOf(raw, fmt.stored) : raw;
        // Missing keys fall back to defaults through num, such as gender 2 (genderless) and the
        // record's own friendship value.
        Map<String, Object> x = SwitchExtras.decode(own, fmt);
        String tera = null;
        // Only PK9 gets a Tera type; PA9 and the others keep null, so convert skips setTeraType
        // for them.
        if (fmt == SwitchPokeCrypto.Format.PK9) {
            tera = Gen89IdTables.teraType(num(x, "cobblemon.teraTypeOriginal", -1),
                    num(x, "cobblemon.teraTypeOverride", -1));
        }
        Object markings = x.get("cobblemon.markings");
        // The form is read straight from the u16 at 0x24 rather than from the decoded map;
        // markings are used only when the decoder produced an int array.
        return new Fields(SwitchRecordCodec.u16(raw, 0x24), num(x, "cobblemon.gender", 2),
                num(x, "cobblemon.ability", 0), num(x, "cobblemon.nature", 0),
                num(x, "cobblemon.statNature", 0), num(x, "cobblemon.friendship", rec.friendship),
                Boolean.TRUE.equals(x.get("cobblemon.isNicknamed")), num(x, "cobblemon.dynamaxLevel", 0),
                Boolean.TRUE.equals(x.get("cobblemon.canGigantamax")), tera,
                markings instanceof int[] a ? a : null, num(x, "extra.hyperTrainFlags", 0));
    }

    /**
     * Returns null when the record isn't a Switch record, has no raw bytes, or decoding throws, so
     * a caller can't tell these cases apart.
     */
    static Gender storedGender(RomPokemonRecord rec) {
        SwitchPokeCrypto.Format fmt = rec == null ? null : formatOf(rec.sourceGame.family);
        if (fmt == null || rec.rawRecord == null) return null;
        try {
            return switch (fields(rec, fmt).gender()) {
                case 0 -> Gender.MALE;
                case 1 -> Gender.FEMALE;
                default -> Gender.GENDERLESS;
            };
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private static int num(Map<String, Object> x, String key, int fallback) {
        // A missing key or a non-numeric value gives the fallback; wider numbers are cut down by
        // intValue.
        return x.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    private static void gameMovesOnly(Pokemon pokemon, SwitchPokeCrypto.Format fmt) {
        // A Switch record with no movedata still owes the player a moveset, not a Pokemon with none.
        // Only level-up moves the source game knows are kept: within its highest move id and not
        // dummied, or on LGPE's own move list for PB7.
        try {
            // g stays null for PB7, whose moves are checked against LGPE's own list instead of a
            // highest move id.
            HomeData.Game g = fmt == SwitchPokeCrypto.Format.PB7 ? null : SwitchReturn.gameOf(fmt);
            List<String> current = new ArrayList<>();
            TreeMap<Integer, List<MoveTemplate>> levels = new TreeMap<>(pokemon.getForm().getMoves().getLevelUpMoves());
            // headMap with true includes moves learnt at exactly the current level, and TreeMap
            // iterates levels in ascending order. For a level-20 mon with moves at levels 1, 5,
            // 12, 18 and 25, only the first four levels are read and the list ends with the
            // latest.
            for (List<MoveTemplate> innerArrayList : levels.headMap(pokemon.getLevel(), true).values()) {
                for (MoveTemplate t : innerArrayList) {
                    // A repeated move keeps its first, earlier position.
                    if (t == null || current.contains(t.getName())) continue;
                    int homeId = Gen89IdTables.moveId(t.getName());
                    boolean supported = fmt == SwitchPokeCrypto.Format.PB7
                            ? SwitchReturn.lgpeMove(homeId)
                            : g != null && homeId > 0 && homeId <= g.maxMove && !HomeData.isDummied(g, homeId);
                    if (!supported) continue;
                    current.add(t.getName());
                }
            }
            // With nothing supported, the mon keeps whatever moves creation gave it; any failure
            // in this method is also swallowed with the moves left as they were.
            if (current.isEmpty()) return;
            // Take the four most recently learnt.
            RomToPokemonConverter.exactMoves(pokemon, current.subList(Math.max(0, current.size() - 4), current.size()), (int[]) null, null);
        }catch (Throwable ignore) {
        }
    }

    /**
     * @return the Cobblemon Pokemon, or null when the record isn't a Switch record or the species can't be resolved.
     */
    public static Pokemon convert(RomPokemonRecord rec, ServerPlayer player) {
        // Everything set on props is applied at creation; the later steps work on the created
        // Pokemon because they need its features, aspects and form.
        SwitchPokeCrypto.Format fmt = formatOf(rec.sourceGame.family);
        if (fmt == null || rec.rawRecord == null) return null;
        Species species = RomSpeciesResolver.resolve(rec, null);
        // An unresolvable species ends the import with null before any fields are decoded.
        if (species == null) return null;
        Fields f = fields(rec, fmt);
        // The game's enum name is the key the form table is looked up with.
        String sp = rec.sourceGame.name();
        PokemonProperties props = new PokemonProperties();
        props.setSpecies(species.showdownId());
        // A battle-only form arrives as its out-of-battle form (see formRow).
        Gen89FormTable.Row row = formRow(rec.rawSpeciesIndex, f.form(), sp);
        if (row != null) {
            if (row.cobblemonForm() != null)
                props.setForm(ContentNames.formName(species, row.cobblemonForm()));
            if (!row.aspects().isEmpty())
                props.setAspects(new HashSet<>(ContentNames.aspects(species, row.aspects())));
        }
        props.setShiny(rec.shiny);
        String nature = Gen89IdTables.nature(f.natureIdx());
        // Nature names are namespaced as "namespace:name", so only the part after the first colon
        // is set; with no colon, indexOf is -1 and the whole string is kept.
        if (nature != null) props.setNature(nature.substring(nature.indexOf(':') + 1));
        String ability = Gen89IdTables.ability(f.abilityId());
        if (ability != null) props.setAbility(ability);

        props.setGender(switch (f.gender()) {
            case 0 -> Gender.MALE;
            case 1 -> Gender.FEMALE;
            default -> Gender.GENDERLESS; // 2 or 3
        });

        int level = RomToPokemonConverter.levelFromExperience(rec.experience, species);
        // The level is derived from experience and clamped, so an out-of-table value becomes 1 or
        // 100.
        props.setLevel(Math.max(1, Math.min(100, level)));

        // Held item: Switch item ids are the global numbering; 0 = none.
		String item =
            rec.heldItemIndex > 0 ? Gen89IdTables.item(rec.heldItemIndex) : null;
		// Only when the base table has no item, an item is set, and the mega_showdown mod is
		// loaded is its extra table tried.
		if (item == null && rec.heldItemIndex > 0 && ModList.get().isLoaded("mega_showdown"))
                item = Gen89IdTables.itemMegaShowdown(rec.heldItemIndex);
		if (item != null) {
		    // An item the game rejects is logged and dropped, and the rest of the import
		    // continues.
		    try {
		        props.setHeldItem(item);
		    } catch (Exception unknownItem) {
		        LOGGER.info("[transfershit] Switch held item {} ({}) not usable here", rec.heldItemIndex, item);
		    }
		}

        // Moves: move ids are the global numbering; 0 = empty slot.
        List<String> moves = new ArrayList<>();
        List<Integer> from = new ArrayList<>();
        // from keeps each kept move's source slot so PP bytes line up past empty slots:
        // moveIndices [0, 33, 0, 45] gives two moves with from = [1, 3].
        for (int i = 0; i < rec.moveIndices.length; i++) {
            String mv = rec.moveIndices[i] > 0 ? Gen89IdTables.move(rec.moveIndices[i]) : null;
            if (mv != null) {
                moves.add(mv);
                from.add(i);
            }
        }
        if (!moves.isEmpty())
            props.setMoves(moves);

        props.setFriendship(Math.max(0, Math.min(255, f.friendship())));

        if (f.nicknamed() && rec.nickname != null && !rec.nickname.isEmpty())
            props.setNickname(Component.literal(rec.nickname));
        if (rec.otName != null && !rec.otName.isEmpty()) {
            // Keep the record's OT name.
            props.setOriginalTrainerType(OriginalTrainerType.NPC);
            props.setOriginalTrainer(rec.otName);
        }
		Pokemon pokemon = SafeCreate.create(props, player);
        // Read right after create, while it still refers to this creation.
        boolean heldItemRefused = SafeCreate.droppedLastItem();
        // Record-driven features come from the species, the 32-bit value at offset 0 and the form
        // argument.
        List<SpeciesFeature> wanted = new ArrayList<>(features(
                Gen89FormTable.recordFeatures(rec.rawSpeciesIndex, SwitchRecordCodec.u32(rec.rawRecord, 0),
                        formArgument(rec.rawRecord, fmt))));
        // Gimmighoul's coin count comes from the form argument, clamped to 0..999.
        if (rec.rawSpeciesIndex == 999)
            wanted.add(new IntSpeciesFeature("gimmighoul_coins",
                    (int) Math.max(0, Math.min(999, formArgument(rec.rawRecord, fmt)))));
        if (row != null || !wanted.isEmpty()) {
            // Row features are listed first, so a record feature with the same name and type
            // replaces them in applyFeatures.
            List<SpeciesFeature> all = new ArrayList<>(row == null ? List.<SpeciesFeature>of() : features(row.features()));
            all.addAll(wanted);
            applyFeatures(pokemon, all);
            if (row != null) pokemon.setForcedAspects(new HashSet<>(
                    ContentNames.aspects(species, row.aspects())));
            // Aspects are recomputed before the form update, and an explicitly resolved form then
            // takes precedence over what updateForm chose.
            pokemon.updateAspects();
            pokemon.updateForm();
            if (row != null && row.cobblemonForm() != null) {
                FormData formData = RomFormResolver.resolve(species,
                        ContentNames.formName(species, row.cobblemonForm()),
                        ContentNames.firstAspect(species, row.aspects()));
                if (formData != null) pokemon.setForm(formData);
            }
        }
        // Set after the form settles; a zero experience keeps the level-derived total from
        // creation.
        if (rec.experience > 0)
            pokemon.setExperience$common(rec.experience);

        // PP and PP-up bytes sit at a different offset per format.
        int movePpBase = switch (fmt) { case PA8 -> 0x5C; case PB7 -> 0x62; default -> 0x7A; };
        int movePpUpBase = switch (fmt) { case PA8 -> 0x86; case PB7 -> 0x66; default -> 0x7E; };
        int[] pp = new int[moves.size()], ups = new int[moves.size()];
        for (int i = 0; i < moves.size(); i++) {
            int source = from.get(i);
            pp[i] = rec.rawRecord[movePpBase + source] & 0xFF;
            // PP-ups are clamped to at most 3.
            ups[i] = Math.min(3, rec.rawRecord[movePpUpBase + source] & 0xFF);
        }
        // Without moves on the record, fall back to level-up moves.
        if (moves.isEmpty()) gameMovesOnly(pokemon, fmt);
        else RomToPokemonConverter.exactMoves(pokemon, moves, pp, ups);
        pokemon.setTradeable(false);

        // A stat nature that differs from the nature is a mint.
        if (f.statNatureIdx() != f.natureIdx() && f.statNatureIdx() < 25) {
            String minted = Gen89IdTables.nature(f.statNatureIdx());
            Nature mint = minted == null ? null : Natures.getNature(ResourceLocation.parse(minted));
            if (mint != null) pokemon.setMintedNature(mint);
        }
        String ballId = Gen89IdTables.ball(rec.ballIndex);
        PokeBall ball = ballId == null ? null : PokeBalls.getPokeBall(ResourceLocation.parse(ballId));
        if (ball != null) pokemon.setCaughtBall(ball);
        // Dynamax data only exists on PK8, PB8 and PA8.
        if (fmt != SwitchPokeCrypto.Format.PB7 && fmt != SwitchPokeCrypto.Format.PK9
                && fmt != SwitchPokeCrypto.Format.PA9) {
            pokemon.setDmaxLevel(Math.max(0, Math.min(10, f.dynamaxLevel())));
            pokemon.setGmaxFactor(f.canGigantamax());
        }
        if (f.teraType() != null) {
            TeraType tera = TeraTypes.get(ResourceLocation.parse(f.teraType()));
            if (tera != null) pokemon.setTeraType(tera);
        }
        if (f.markings() != null) {
            List<Integer> markings = new ArrayList<>();
            for (int m : f.markings())
                markings.add(Math.max(0, Math.min(2, m)));
            try {
                pokemon.setMarkings(markings);
            } catch (Throwable ignored) {
            }
        }
        applyMarks(pokemon, rec.rawRecord, fmt);
        // The ability name can be null here when the table had no entry.
        AbilityIntent.byName(pokemon, ability);
        long ec = SwitchRecordCodec.u32(rec.rawRecord, 0);
        // Record-derived features, with the form row overriding any key they share, are the values
        // stabilize holds fixed for this 32-bit value.
        Map<String, String> decided = new HashMap<>(Gen89FormTable.recordFeatures(rec.rawSpeciesIndex, ec,
                formArgument(rec.rawRecord, fmt)));
        if (row != null) decided.putAll(row.features());
        CosmeticFeatures.stabilize(pokemon, ec, decided);
        // IVs are written only for a full six-entry array, and hyper training is applied only in
        // that case.
        if (rec.ivs != null && rec.ivs.length == 6) {
            IVs ivs = pokemon.getIvs();
            for (int i = 0; i < 6; i++)
                ivs.set(STAT_ORDER[i], Math.max(0, Math.min(31, rec.ivs[i])));
            for (int bit = 0; bit < 6; bit++)
                if ((f.hyperTrainFlags() >>> bit & 1) != 0) ivs.setHyperTrainedIV(HYPER_ORDER[bit], 31);
        }
        if (rec.evs != null && rec.evs.length == 6) {
            EVs evs = pokemon.getEvs();
            // Each EV is clamped to 0..252 and to what is left of 510: [252, 252, 252, 0, 0, 0]
            // becomes 252, 252, 6, 0, 0, 0.
            int remaining = 510; // total EV cap
            for (int i = 0; i < 6; i++) {
                int value = Math.min(remaining, Math.min(252, Math.max(0, rec.evs[i])));
                evs.set(STAT_ORDER[i], value);
                remaining -= value;
            }
        }
        ContentModAspects.applyRequiredAspects(pokemon, species);
        // Origin data is stashed after all the stat and form changes; the refused-item flag and
        // the source slot indices go with it.
        RomOriginData.stash(pokemon, rec);
        if (heldItemRefused)
            RomOriginData.markHeldItemNotGiven(pokemon);
        RomOriginData.stashVisibleMoveSlots(pokemon, from.stream().mapToInt(Integer::intValue).toArray());
        RegionBias.apply(pokemon, rec);

        // These two finishing calls come last, once every other field is in place.
        PokemonLoadFix.finishImport(pokemon);
        CapturedForms.settleImport(pokemon, rec.experience);
        return pokemon;
    }

    /**
     * The per-species form argument as an unsigned 32-bit value, or 0 when the record is too short.
     * Offsets: PB7 0x3C, PA8 0xF4, PK8/PB8 0xE4, PK9/PA9 0xD0.
     */
    static long formArgument(byte[] raw, SwitchPokeCrypto.Format fmt) {
        // Any format outside the six Switch ones throws.
        int at = switch (fmt) {
            case PB7 -> 0x3C;
            case PA8 -> 0xF4;
            case PK8, PB8 -> 0xE4;
            case PK9, PA9 -> 0xD0;
            default -> throw new MatchException(null, null);
        };
        // A record too short to hold four bytes at the offset gives 0; a PK9 record needs at least
        // 0xD4 bytes.
        return raw.length >= at + 4 ? SwitchRecordCodec.u32(raw, at) : 0;
    }

    /**
     * The table row for an inbound (game, form), pivoted to the out-of-battle row when the form is
     * battle-only. Null when there is no row or the row is refused.
     */
    private static Gen89FormTable.Row formRow(int species, int form, String game) {
        Gen89FormTable.Row row = Gen89FormTable.inbound(species, form, game);
        // A battle-only row is swapped for its out-of-battle row unless it already points to
        // itself; a refused row, original or pivoted, yields null.
        if (row != null && row.status() == Gen89FormTable.Status.BATTLE_ONLY && row.outOfBattleForm() != form)
            row = Gen89FormTable.inbound(species, row.outOfBattleForm(), game);
        return row != null && row.status() != Gen89FormTable.Status.REFUSE ? row : null;
    }

    /**
     * Describes a non-default form that did not survive the import, or null when it did.
     */
    public static String formLost(RomPokemonRecord rec, Pokemon arrived) {
        // Only a non-zero stored form can be reported, and only when the table has no row or names
        // a form other than the one that arrived.
        SwitchPokeCrypto.Format fmt = formatOf(rec.sourceGame.family);
        if (fmt == null || rec.rawRecord == null || arrived == null) return null;
        int form = fmt == SwitchPokeCrypto.Format.PB7
                ? (rec.rawRecord[0x1D] & 0xFF) >>> 3
                : SwitchRecordCodec.u16(rec.rawRecord, 0x24);
        if (form == 0) return null; // the default form is never reported
        Gen89FormTable.Row row = formRow(rec.rawSpeciesIndex, form, rec.sourceGame.name());
        String arrivedAs = arrived.getForm().getName();
        if (row == null) return "form " + form + " has no table row - arrived as " + arrivedAs;
        // Names are compared with non-alphanumerics removed and case ignored, so "Alola" matches
        // "alola" and "Galar-Zen" matches "galarzen".
        if (row.cobblemonForm() != null
                && !row.cobblemonForm().replaceAll("[^A-Za-z0-9]", "").equalsIgnoreCase(arrivedAs.replaceAll("[^A-Za-z0-9]", "")))
            return "form " + form + " (" + row.pkhexName() + ") should arrive as " + row.cobblemonForm() + " - arrived as " + arrivedAs;
        return null;
    }

    /**
     * The INCOMPATIBLE FORM refusal: non-null reason when the table refuses the record's form.
     */
    public static String formRefusal(RomPokemonRecord rec) {
        SwitchPokeCrypto.Format fmt = formatOf(rec.sourceGame.family);
        if (fmt == null || rec.rawRecord == null) return null;
        int form = fmt == SwitchPokeCrypto.Format.PB7 ? (rec.rawRecord[0x1D] & 0xFF) >>> 3
                : SwitchRecordCodec.u16(rec.rawRecord, 0x24);
        // Unlike formRow, the stored form is looked up directly, so refusal is judged without the
        // battle-only pivot.
        Gen89FormTable.Row row = Gen89FormTable.inbound(rec.rawSpeciesIndex, form, rec.sourceGame.name());
        return row != null && row.status() == Gen89FormTable.Status.REFUSE
                ? "INCOMPATIBLE FORM: " + (row.note() != null && !row.note().isBlank()
                        ? row.note() : row.pkhexName() + " can't be transferred.")
                : null;
    }

    /** Write typed feature values onto the mon, replacing any existing feature of the same name and type. */
    public static void applyFeatures(Pokemon poke, List<SpeciesFeature> values) {
        // Names are first mapped through ContentNames; when several existing features share a
        // name, the last one found is the one replaced.
        values = ContentNames.features(poke.getSpecies(), values);
        for (var f : values) {
            SpeciesFeature old = null;
            for (var item : poke.getFeatures())
                if (item.getName().equals(f.getName())) old = item;
            // A type mismatch keeps the existing feature and drops the new value.
            if (old != null && old.getClass() != f.getClass()) continue;
            if (old != null) poke.getFeatures().remove(old);
            poke.getFeatures().add(f);
        }
    }

	/**
	 * Only the exact lowercase strings "true" and "false" become flag features; "True" stays a
	 * string feature, and a null map gives an empty list.
	 */
	public static List<SpeciesFeature> features(Map<String, String> value) {
	    List<SpeciesFeature> out = new ArrayList<>();
		if (value == null) return out;
		for (var item : value.entrySet()) {
			if ("true".equals(item.getValue()) || "false".equals(item.getValue())) {
			    out.add(new FlagSpeciesFeature(item.getKey(), Boolean.parseBoolean(item.getValue())));
			    continue;
			}
			out.add(new StringSpeciesFeature(item.getKey(), item.getValue()));
        }
        return out;
    }

    private static void applyMarks(Pokemon pokemon, byte[] stored, SwitchPokeCrypto.Format fmt) {
        // PB7 gets no marks. The mark set is written back only when something was added, and the
        // shown mark is set only if it is in that set; any failure leaves the marks as they were.
        if (fmt == SwitchPokeCrypto.Format.PB7) return;
        try {
            Set<Mark> marks = new HashSet<>(pokemon.getMarks());
            boolean changed = false;
            // Only add marks Cobblemon knows.
            for (String key : Gen89RibbonMarks.marksFor(stored, fmt.name())) {
                Mark mark = Marks.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", key));
                if (mark != null && marks.add(mark)) changed = true;
            }
            if (changed) pokemon.setMarks(marks);
            String shown = Gen89RibbonMarks.activeMarkFor(stored, fmt.name());
            Mark active = shown == null ? null : Marks.getByIdentifier(
                    ResourceLocation.fromNamespaceAndPath("cobblemon", shown));
            if (active != null && marks.contains(active)) pokemon.setActiveMark(active);
        } catch (Throwable ignored) {
        }
    }
}
