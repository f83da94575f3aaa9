package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.abilities.CommonAbilityType;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbilityType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import kotlin.Unit;

import evdedex.anon.evdedex.romtransfer.essentials.EssentialsRecordBridge;

import net.minecraft.server.level.ServerPlayer;

/** Converts a parsed ROM record into a live Cobblemon Pokemon. Companion to
 * PokemonToRomConverter (the reverse direction).
 *
 * Each field maps from RomPokemonRecord to the equivalent PokemonProperties
 * field where possible. IVs and EVs are only applied when every value is
 * known. */
public final class RomToPokemonConverter {

    private RomToPokemonConverter() {}

    /** Builds a Pokemon from a RomPokemonRecord. Returns {@code null} if the record
     * can't be resolved to a known Cobblemon species. {@code romPath} lets ROM-backed
     * tables (species names, moves, items, forms) be read from the ROM itself. */
    public static Pokemon convert(RomPokemonRecord r, ServerPlayer owner, Path romPath) {
        // Switch-format records have their own conversion path.
        if (SwitchToPokemonConverter.handles(r)) return SwitchToPokemonConverter.convert(r, owner);
        // Expansion records can carry their own ROM path, which is used when the caller passes
        // none.
        if (romPath == null && r.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            romPath = r.romPath;
        }
        boolean expansion = r.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION;
        // Resolve the species first; everything below depends on it.
        Species species = RomSpeciesResolver.resolve(r, romPath);
        // An unresolvable species returns null, and callers must handle that.
        if (species == null) return null;

        // 2. Basic fields.
        boolean modern = r.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS;
        PokemonProperties props = new PokemonProperties();
        props.setSpecies(species.showdownId());
        // Unown's letter comes from the record (the PID in Gen 3, the form value
        // later) and is carried as Cobblemon's "character" feature.
        if (r.rawSpeciesIndex == 201 && !expansion) {
            String unownForm = r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS
                    ? gen4UnownForm(r)
                    : modern ? gen67UnownForm(r) : gen3UnownForm(r.pid);
            props.setForm(unownForm);
            // Set.of and List.of are immutable. Later steps replace these sets rather than adding
            // to them.
            props.setAspects(java.util.Set.of("character-" + unownForm.toLowerCase(java.util.Locale.ROOT)));
            props.setCustomProperties(java.util.List.of(
                    new com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature(
                            "character", unownForm.toLowerCase(java.util.Locale.ROOT))));
        } else if (r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS) {
            Gen4FormResolver.Selection selection = Gen4FormResolver.resolve(r);
            if (selection != null) {
                // For species 487 only the aspect is set, not the form name.
                if (r.rawSpeciesIndex != 487) props.setForm(selection.formName());
                props.setAspects(java.util.Set.of(selection.aspect()));
            }
        } else if (modern && gen67Row(r) != null) {
            Gen67FormTable.Row row = gen67Row(r);
            if (row.cobblemonForm() != null) {
                props.setForm(ContentNames.formName(species, row.cobblemonForm()));
            }
            if (!row.aspects().isEmpty()) {
                props.setAspects(new java.util.HashSet<>(ContentNames.aspects(species, row.aspects())));
            }
        } else if (modern) {
            Gen4FormResolver.Selection selection = Gen67FormResolver.resolve(r);
            if (selection != null) {
                props.setForm(selection.formName());
                props.setAspects(java.util.Set.of(selection.aspect()));
            } else {
                // No form selection (Vivillon patterns): carry the wing pattern as
                // both aspect and feature.
                String wings = Gen67FormResolver.vivillonWings(r);
                if (wings != null) {
                    props.setAspects(java.util.Set.of("vivillon-wings-" + wings));
                    props.setCustomProperties(java.util.List.of(
                            new com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature(
                                    "vivillon_wings", wings)));
                }
            }
        } else if (r.sourceGame == RomPokemonRecord.SourceGame.UNBOUND) {
            // Unbound's registry aspect for this species, if any.
            UnboundSpeciesRegistry.Selection selection =
                    UnboundSpeciesRegistry.selection(r.rawSpeciesIndex);
            if (selection != null && selection.aspect() != null) {
                props.setAspects(java.util.Set.of(selection.aspect()));
            }
        }
        props.setShiny(r.shiny);
        // The nature is set only when the record carries one. Otherwise Cobblemon's default
        // applies.
        if (r.nature != null) props.setNature(r.nature.toLowerCase(Locale.ROOT));
        // Ability: mapped through the id tables for NDS/3DS records, read from the
        // ROM for expansion hacks, and picked by slot from the species otherwise.
        String intendedAbility = null;
        int intendedAbilitySlot = -1;
        if (r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS || modern) {
            String abilityId = modern
                    ? Gen67IdTables.ability(r.abilityIndexOrId)
                    : Gen4IdTables.ability(r.abilityIndexOrId);
            if (abilityId != null) {
                props.setAbility(abilityId);
                intendedAbility = abilityId;
            }
            // Battle-only forms: take the ability from the out-of-battle form's
            // entry in the source game's personal table.
            Gen67FormTable.Row stored = modern && r.rawRecord != null && r.rawRecord.length == 232
                    ? Gen67FormTable.inbound(r.rawSpeciesIndex, Gen67FormResolver.formValue(r),
                            r.sourceGame.name())
                    : null;
            if (stored != null && stored.status() == Gen67FormTable.Status.BATTLE_ONLY) {
                int number = r.rawRecord[0x15] & 0xFF;
                // The byte value 4 selects slot 2, 2 selects slot 1, and any other value selects
                // slot 0.
                int slot = number == 4 ? 2 : number == 2 ? 1 : 0;
                GamePersonalTables.Table ownTable = switch (r.sourceGame.name()) {
                    case "POKEMON_X", "POKEMON_Y" -> GamePersonalTables.Table.XY;
                    case "OMEGA_RUBY", "ALPHA_SAPPHIRE" -> GamePersonalTables.Table.AO;
                    case "POKEMON_SUN", "POKEMON_MOON" -> GamePersonalTables.Table.SM;
                    default -> GamePersonalTables.Table.USUM;
                };
                int[] own = GamePersonalTables.abilities(ownTable, r.rawSpeciesIndex,
                        stored.outOfBattleForm());
                // A zero entry in the personal table counts as no ability, so the slot fallback
                // applies.
                String byGame = own != null && own[slot] > 0
                        ? Gen67IdTables.ability(own[slot]) : null;
                intendedAbility = byGame;
                // The slot is kept only when the game's own table gave no ability. Then
                // intendedAbility is null, so the final re-apply goes by slot rather than by name.
                intendedAbilitySlot = byGame == null ? slot : -1;
                if (byGame != null) props.setAbility(byGame);
            }
        } else if (expansion) {
            // The ROM's own ability table names the ability; fall back to the
            // slot when Cobblemon doesn't know that name.
            String abilityId = ExpansionBridge.abilityName(
                    romPath, r.rawSpeciesIndex, r.abilityIndexOrId);
            if (abilityId != null && Abilities.get(abilityId) != null) {
                props.setAbility(abilityId);
                intendedAbility = abilityId;
            } else {
                // The raw value is used as the slot when the ROM's ability name is missing or
                // unknown to Cobblemon.
                intendedAbilitySlot = r.abilityIndexOrId;
            }
        } else if (r.abilityIndexOrId == 0 || r.abilityIndexOrId == 1) {
            intendedAbilitySlot = r.abilityIndexOrId;
            try {
                AbilityPool abilityPool = species.getAbilities();
                java.util.ArrayList<PotentialAbility> commonAbilities = new java.util.ArrayList<>();
                for (PotentialAbility pa : abilityPool) {
                    if (pa.getType() == CommonAbilityType.INSTANCE) commonAbilities.add(pa);
                }
                // A species with fewer common abilities than the index sets no ability here. The
                // slot is still recorded and re-applied at the end.
                if (r.abilityIndexOrId < commonAbilities.size()) {
                    String abilityName = commonAbilities.get(r.abilityIndexOrId).getTemplate().getName();
                    if (abilityName != null && !abilityName.isEmpty()) props.setAbility(abilityName);
                }
            } catch (Exception e) {}
        } else if (r.abilityIndexOrId == 2
                && (r.sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED
                || r.sourceGame.family == RomPokemonRecord.Family.GBA_UNBOUND
                // 58-byte records use slot 2 for the hidden ability too.
                || (r.rawRecord != null && r.rawRecord.length == 58))) {
            // Slot 2 is the hidden ability: take the species' hidden ability by name.
            intendedAbilitySlot = 2;
            try {
                for (PotentialAbility pa : species.getAbilities()) {
                    if (pa.getType() != HiddenAbilityType.INSTANCE) continue;
                    String hiddenName = pa.getTemplate().getName();
                    if (hiddenName != null && !hiddenName.isEmpty()) {
                        props.setAbility(hiddenName);
                        break;
                    }
                }
            } catch (Exception ignored) {}
        }
        // Hack registries may map this species index to a form and aspect.
        if (r.rawSpeciesIndex != 201) {
            String preFormName = null;
            String preAspect = null;
            if (r.sourceGame == RomPokemonRecord.SourceGame.BLAZING_EMERALD) {
                BlazingEmeraldSpeciesRegistry.Selection selection =
                        BlazingEmeraldSpeciesRegistry.selection(r.rawSpeciesIndex, romPath);
                if (selection != null) {
                    preFormName = selection.formName();
                    preAspect = selection.aspect();
                }
            } else if (r.sourceGame == RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD) {
                UltraFireRedXdSpeciesRegistry.Selection selection =
                        UltraFireRedXdSpeciesRegistry.selection(r.rawSpeciesIndex);
                if (selection != null) {
                    preFormName = selection.formName();
                    preAspect = selection.aspect();
                }
            } else if (r.sourceGame == RomPokemonRecord.SourceGame.UNBOUND) {
                UnboundSpeciesRegistry.Selection selection =
                        UnboundSpeciesRegistry.selection(r.rawSpeciesIndex);
                if (selection != null) {
                    preFormName = selection.formName();
                    preAspect = selection.aspect();
                }
            }
            if (preAspect != null) {
                props.setAspects(java.util.Set.of(preAspect));
                // Only set the form when the species actually has it.
                if (preFormName != null && species != null
                        && species.getFormByName(preFormName) != null) {
                    props.setForm(preFormName);
                }
            }
        }

        // 3. Gender.
        Species gs = species;
        Gender g = gs == null ? null : RomSpeciesResolver.genderFor(r, gs);
        if (g != null) props.setGender(g);
        // A non-null ROM ratio overrides the gender set just above. A null result leaves that
        // gender unchanged.
        Gender byRomRatio = romFormGender(r, gs, romPath);
        if (byRomRatio != null) props.setGender(byRomRatio);

        // 4. Level, derived from experience when the record carries none.
        int lvl = r.level > 0 ? r.level : levelFromExperience(r.experience, species);
        // Both a stored level and one derived from experience are clamped to 1..100.
        props.setLevel(Math.max(1, Math.min(100, lvl)));

        // 5. Held item. Translate the source-game's internal item index to a
        // Cobblemon item id; failure is benign - drop the field and continue.
        String heldItemId;
        if ((heldItemId = heldItemFor(r.sourceGame.family, r.heldItemIndex, romPath)) != null) {
            // A registered id that the properties still reject is dropped without stopping the
            // import.
            try { props.setHeldItem(heldItemId); } catch (Exception ignored) {}
        }

        // 6. Moves.
        java.util.List<String> moveIds = new java.util.ArrayList<>();
        // The source slot each kept move came from, so PP is read from the right slot.
        java.util.List<Integer> visibleMoveSlots = new java.util.ArrayList<>();
        if (r.sourceGame.family == RomPokemonRecord.Family.ESSENTIALS) {
            int moveSlot = 0;
            for (String move : EssentialsRecordBridge.moveSymbols(romPath, r)) {
                try {
                    if (com.cobblemon.mod.common.api.moves.Moves.getByName(move) != null) {
                        moveIds.add(move);
                        // The source slot is recorded only for symbols Cobblemon knows, so an
                        // unknown symbol leaves a gap in the slot numbers.
                        visibleMoveSlots.add(moveSlot);
                    }
                } catch (Throwable ignored) {}
                moveSlot++;
            }
        }
        // For Essentials records, this index loop runs only when the move symbols produced
        // nothing. Otherwise the same moves would be added twice.
        for (int slot = 0; slot < r.moveIndices.length
                && (r.sourceGame.family != RomPokemonRecord.Family.ESSENTIALS || moveIds.isEmpty()); slot++) {
            int moveIndex = r.moveIndices[slot];
            if (moveIndex == 0) continue;
            String moveId = modern ? Gen67IdTables.move(moveIndex)
                    : RomMoveMappings.idFor(r.sourceGame, moveIndex, romPath);
            if (moveId != null) {
                moveIds.add(moveId);
                visibleMoveSlots.add(slot);
            }
        }
        if (!moveIds.isEmpty()) props.setMoves(moveIds);

        // 7. Friendship, when the source recorded one.
        if (r.friendship >= 0) {
            props.setFriendship(r.friendship);
        }

        // 8. Nickname.
        if (r.nickname != null && !r.nickname.isEmpty()
                && RomNicknames.isNicknamed(
                        r.sourceGame, r.rawRecord, r.nickname, r.rawSpeciesIndex, romPath)) {
            props.setNickname(net.minecraft.network.chat.Component.literal(r.nickname));
        }

        // 9. Original trainer.
        if (r.otName != null && !r.otName.isEmpty()) {
            props.setOriginalTrainerType(com.cobblemon.mod.common.pokemon.OriginalTrainerType.NPC);
            props.setOriginalTrainer(r.otName);
        }

        Pokemon p = SafeCreate.create(props, owner);

        // Unown glyph: attach the 'character' feature so the form resolves to the
        // record's letter. A letter named by the ROM's species table wins.
        String romUnownLetter = expansion
                ? ExpansionBridge.unownLetter(r, romPath)
                : species != null && "unown".equals(species.showdownId())
                        && r.rawSpeciesIndex != 201
                ? RomSpeciesResolver.unownLetterOf(
                        Gen3SpeciesNameTable.namesFor(r.sourceGame, romPath).get(r.rawSpeciesIndex))
                : null;
        if ((r.rawSpeciesIndex == 201 && !expansion) || romUnownLetter != null) {
            String formName = romUnownLetter != null ? romUnownLetter
                    : r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS
                    ? gen4UnownForm(r)
                    : modern ? gen67UnownForm(r) : gen3UnownForm(r.pid);
            com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature character =
                    (com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature) p.getFeature("character");
            if (character == null) {
                character = new com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature("character", formName.toLowerCase(java.util.Locale.ROOT));
                p.getFeatures().add(character);
            } else {
                character.setValue(formName.toLowerCase(java.util.Locale.ROOT));
            }
            // Pin the letter through a forced aspect and re-derive the form.
            p.setForcedAspects(java.util.Set.of("character-" + formName.toLowerCase(java.util.Locale.ROOT)));
            p.updateAspects();
            p.updateForm();
        } else if (r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS) {
            Gen4FormResolver.Selection selection = Gen4FormResolver.resolve(r);
            if (selection != null) {
                p.setForcedAspects(java.util.Set.of(selection.aspect()));
                p.updateAspects();
                p.updateForm();
                FormData form = RomFormResolver.resolve(species, selection.formName(), selection.aspect());
                if (form != null) {
                    p.setForm(form);
                }
            }
        } else if (modern && gen67Row(r) != null) {
            Gen67FormTable.Row row = gen67Row(r);
            // The row's features and the record's own features go on before the form.
            SwitchToPokemonConverter.applyFeatures(
                    p, SwitchToPokemonConverter.features(row.features()));
            SwitchToPokemonConverter.applyFeatures(p, SwitchToPokemonConverter.features(
                    Gen89FormTable.recordFeatures(r.rawSpeciesIndex, SwitchRecordCodec.u32(r.rawRecord, 0), 0L)));
            p.setForcedAspects(new java.util.HashSet<>(ContentNames.aspects(species, row.aspects())));
            p.updateAspects();
            p.updateForm();
            FormData form = row.cobblemonForm() == null ? null
                    : RomFormResolver.resolve(species, ContentNames.formName(species, row.cobblemonForm()),
                            ContentNames.firstAspect(species, row.aspects()));
            if (form != null) {
                p.setForm(form);
            }
        } else if (modern) {
            Gen4FormResolver.Selection selection = Gen67FormResolver.resolve(r);
            if (selection != null) {
                p.setForcedAspects(java.util.Set.of(selection.aspect()));
                p.updateAspects();
                p.updateForm();
                FormData form = RomFormResolver.resolve(species, selection.formName(), selection.aspect());
                if (form != null) {
                    p.setForm(form);
                }
            }
        } else if (r.sourceGame == RomPokemonRecord.SourceGame.UNBOUND) {
            UnboundSpeciesRegistry.Selection selection =
                    UnboundSpeciesRegistry.selection(r.rawSpeciesIndex);
            if (selection != null && selection.aspect() != null) {
                p.setForcedAspects(java.util.Set.of(selection.aspect()));
                p.updateAspects();
                p.updateForm();
                FormData form = RomFormResolver.resolve(species, selection.formName(), selection.aspect());
                if (form != null) {
                    p.setForm(form);
                }
            }
        } else if (r.sourceGame == RomPokemonRecord.SourceGame.BLAZING_EMERALD) {
            BlazingEmeraldSpeciesRegistry.Selection selection =
                    BlazingEmeraldSpeciesRegistry.selection(r.rawSpeciesIndex, romPath);
            if (selection != null && selection.aspect() != null) {
                p.setForcedAspects(java.util.Set.of(selection.aspect()));
                p.updateAspects();
                p.updateForm();
                FormData form = RomFormResolver.resolve(species, selection.formName(), selection.aspect());
                if (form != null) {
                    p.setForm(form);
                }
            }
        } else if (r.sourceGame == RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD) {
            UltraFireRedXdSpeciesRegistry.Selection selection =
                    UltraFireRedXdSpeciesRegistry.selection(r.rawSpeciesIndex);
            if (selection != null && selection.aspect() != null) {
                p.setForcedAspects(java.util.Set.of(selection.aspect()));
                p.updateAspects();
                p.updateForm();
                FormData form = RomFormResolver.resolve(species, selection.formName(), selection.aspect());
                if (form != null) {
                    p.setForm(form);
                }
            }
        }

        // Vanilla and Radical Red ROMs: the ROM's type data may pick the form,
        // unless a hack registry already chose one above.
        if ((r.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA
                || r.sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED)
                && romPath != null && r.rawSpeciesIndex != 201
                && !(r.sourceGame == RomPokemonRecord.SourceGame.BLAZING_EMERALD
                        && BlazingEmeraldSpeciesRegistry.selection(r.rawSpeciesIndex, romPath) != null)
                && !(r.sourceGame == RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD
                        && UltraFireRedXdSpeciesRegistry.selection(r.rawSpeciesIndex) != null)) {
            GbaRomTypes.Verdict typed = GbaRomTypes.verdict(
                    romPath, r.rawSpeciesIndex, species);
            if (typed.form() != null) {
                if (!typed.form().getAspects().isEmpty()) {
                    p.setForcedAspects(new java.util.HashSet<>(typed.form().getAspects()));
                    p.updateAspects();
                    p.updateForm();
                }
                // An explicit setForm after the aspect update wins even if the aspect-derived form
                // differs.
                p.setForm(typed.form());
            }
        }

        // Expansion hacks: the ROM decides the form; without one, pin the
        // standard form.
        if (expansion && romUnownLetter == null) {
            FormData expansionForm = ExpansionBridge.formFor(r, romPath, species);
            if (expansionForm != null) {
                if (!expansionForm.getAspects().isEmpty()) {
                    p.setForcedAspects(new java.util.HashSet<>(expansionForm.getAspects()));
                    p.updateAspects();
                    p.updateForm();
                }
                p.setForm(expansionForm);
                ExpansionBridge.applyFormFlags(p, expansionForm);
            } else {
                // With no ROM form, the standard form is pinned explicitly.
                ExpansionBridge.pinStandardForm(p);
            }
        }

        // This step runs after every other form step, so an Unbound Gen 8/9 row overrides what
        // they chose.
        Gen89FormTable.Row unboundRow = gs == null
                ? null
                : unboundFormRow(r.sourceGame, r.rawSpeciesIndex, gs);
        if (unboundRow != null) {
            SwitchToPokemonConverter.applyFeatures(
                    p, SwitchToPokemonConverter.features(unboundRow.features()));
            p.setForcedAspects(new java.util.HashSet<>(
                    ContentNames.aspects(gs, unboundRow.aspects())));
            p.updateAspects();
            p.updateForm();
            FormData form = unboundRow.cobblemonForm() == null
                    ? null
                    : RomFormResolver.resolve(
                            gs,
                            ContentNames.formName(gs, unboundRow.cobblemonForm()),
                            ContentNames.firstAspect(gs, unboundRow.aspects()));
            if (form != null) {
                p.setForm(form);
            }
        }
        // Snakewood's cosmetic variants are marked with a cosmetic-item aspect.
        boolean zombieVariant;
        if (r.sourceGame == RomPokemonRecord.SourceGame.SNAKEWOOD
                && (zombieVariant = SnakewoodVariantRegistry.isCosmetic(r.rawSpeciesIndex))) {
            // The current aspects are copied so the cosmetic aspect is added to them.
            // setForcedAspects replaces the whole set.
            java.util.HashSet<String> aspects = new java.util.HashSet<>(p.getAspects());
            aspects.add("cosmetic_item-snakewood");
            p.setForcedAspects(aspects);
            p.updateAspects();
        }

        // Carry the exact experience.
        if (r.experience > 0) {
            // The exact experience is set after creation, so it takes precedence over the clamped
            // level given to the properties.
            p.setExperience$common(r.experience);
        }

        // Replay the recorded moves with their PP; without any, pick moves from
        // the learnset that the source game also knows.
        if (moveIds != null && !moveIds.isEmpty()) {
            exactMoves(p, moveIds, visibleMoveSlots, r);
        } else {
            gameMovesOnly(p, r, romPath);
        }
        // NDS records: default form features for species that otherwise roll them.
        if (r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS) {
            applyDefaultFormFeatures(p, species, r);
        }

        // Imported Pokemon must not be tradeable.
        p.setTradeable(false);

        // Caught ball. Unknown or unmapped indices leave Cobblemon's default ball.
        com.cobblemon.mod.common.pokeball.PokeBall ball =
                ballFor(r.sourceGame, r.ballIndex, romPath);
        if (ball != null) p.setCaughtBall(ball);

        // Ribbons become marks.
        applyRibbonMarks(p, r);

        // Re-apply the intended ability after the writes above.
        if (intendedAbility != null) {
            // The ability is re-applied here, after every form and aspect change above. A name
            // takes precedence over a slot, and a slot is used only when no name was resolved.
            AbilityIntent.byName(p, intendedAbility);
        } else if (intendedAbilitySlot >= 0) {
            AbilityIntent.bySlot(p, intendedAbilitySlot);
        }

        // Pin cosmetic features to a seed taken from the record.
        long seed = modern && r.rawRecord != null && r.rawRecord.length == 232
                ? SwitchRecordCodec.u32(r.rawRecord, 0) : r.pid & 0xFFFFFFFFL;
        CosmeticFeatures.stabilize(p, seed, Gen89FormTable.recordFeatures(
                species.getNationalPokedexNumber(), seed, 0L));

        if (species != null && "spinda".equals(species.showdownId())) {
            applySpindaSpots(p, r);
        }

        // Content-mod species may require extra aspects.
        ContentModAspects.applyRequiredAspects(p, species);

        // Record the import's origin and which source move slots were visible.
        RomOriginData.stash(p, r);
        HackOrigin.mark(p, r.sourceGame, romPath);
        // The stashed slots are the source slots of the kept moves, in the same order as moveIds.
        RomOriginData.stashVisibleMoveSlots(
                p, visibleMoveSlots.stream().mapToInt(Integer::intValue).toArray());

        // IVs/EVs.
        if (allKnown(r.ivs)) {
            IVs ivs = p.getIvs();
            // The record's IV order is HP, Atk, Def, Spe, SpA, SpD, not Cobblemon's Stats order.
            ivs.set(Stats.HP,             r.ivs[0]);
            ivs.set(Stats.ATTACK,         r.ivs[1]);
            ivs.set(Stats.DEFENCE,        r.ivs[2]);
            ivs.set(Stats.SPEED,          r.ivs[3]);
            ivs.set(Stats.SPECIAL_ATTACK, r.ivs[4]);
            ivs.set(Stats.SPECIAL_DEFENCE,r.ivs[5]);
            // Gen 7 records: bits 0..5 of byte 222 are the hyper-training flags.
            if (Gen7StorageWriter.supports(r.sourceGame)
                    && r.rawRecord != null && r.rawRecord.length == 232) {
                int flags = r.rawRecord[222] & 0xFF;
                for (int b = 0; b < 6; b++) {
                    // Bit b maps to HYPER_ORDER[b], and a set bit hyper-trains that stat to 31.
                    if ((flags >>> b & 1) != 0) {
                        ivs.setHyperTrainedIV(
                                SwitchToPokemonConverter.HYPER_ORDER[b], 31);
                    }
                }
            }
        }
        if (allKnown(r.evs)) {
            EVs evs = p.getEvs();
            // Clamp each EV to 252 and the total to 510, filling in stat order.
            int remaining = 510;
            Stats[] order = {Stats.HP, Stats.ATTACK, Stats.DEFENCE,
                              Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE};
            for (int i = 0; i < order.length; i++) {
                // Each EV is capped at 252, and the running total at 510, in the order HP, Atk,
                // Def, Spe, SpA, SpD. Input {252, 252, 252, 10, 0, 0} keeps 252, 252, 6, 0, 0, 0.
                int kept = Math.min(remaining, Math.min(252, r.evs[i]));
                evs.set(order[i], kept);
                remaining -= kept;
            }
        }

        RegionBias.apply(p, r);

        if (expansion) {
            ExpansionBridge.finishImport(p, r, romPath);
        }

        PokemonLoadFix.finishImport(p);

        // Settling captured forms runs last, after every other write to the Pokemon.
        CapturedForms.settleImport(p, r.experience);

        return p;
    }
    static String gen3UnownForm(long pid) {
        // Each of the four PID bytes contributes its low two bits, giving packed in 0..255. For
        // pid 0x01020304: b0=1, b1=2, b2=3, b3=0, so packed = 64+32+12+0 = 108, and 108 % 28 = 24
        // gives "Y". A value of 26 gives "!" and 27 gives "?".
        int b0 = (int)(pid >>> 24) & 0x3;
        int b1 = (int)(pid >>> 16) & 0x3;
        int b2 = (int)(pid >>> 8)  & 0x3;
        int b3 = (int)pid          & 0x3;
        int packed = b0 << 6 | b1 << 4 | b2 << 2 | b3;
        int form = packed % 28;
        if (form < 26) return String.valueOf((char)('A' + form));
        return form == 26 ? "!" : "?";
    }

    private static String gen4UnownForm(RomPokemonRecord r) {
        int form = Gen4FormResolver.formValue(r);
        // Values 0..25 give the letters A..Z, 26 gives "!", and anything above gives "?".
        if (form < 26) return String.valueOf((char)('A' + form));
        return form == 26 ? "!" : "?";
    }

    private static String gen67UnownForm(RomPokemonRecord r) {
        int form = Gen67FormResolver.formValue(r);
        if (form < 26) return String.valueOf((char)('A' + form));
        return form == 26 ? "!" : "?";
    }

    private static boolean allKnown(int[] vals) {
        if (vals == null) return false;
        for (int v : vals) if (v < 0) return false;
        return true;
    }

    /** Replays the recorded moves in slot order with the PP and PP Ups read from
     * the raw record, each taken from the move's source slot. */
    static void exactMoves(Pokemon p, java.util.List<String> moveIds,
                            java.util.List<Integer> visibleSlots, RomPokemonRecord r) {
        if (moveIds == null || moveIds.isEmpty()) return;
        byte[] raw = r.rawRecord;
        int ppAt = -1;
        int upsAt = -1;
        if (raw != null && raw.length == 136
                && r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS) {
            ppAt = 0x30;
            upsAt = 0x34;
        }
        if (raw != null && raw.length == 232
                && r.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS) {
            ppAt = 0x62; // move PP
            upsAt = 0x66; // PP Ups, one byte each
        }
        byte[] gen3 = null;
        int gen3Bonus = -1;
        int gen3Pp = -1;
        if (raw != null && raw.length == 80
                && r.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA) {
            if (r.sourceGame == RomPokemonRecord.SourceGame.GAIA) {
                // Gaia's 80-byte box is read as is: PP Ups at 40, PP at 52.
                gen3 = raw;
                gen3Bonus = 40;
                gen3Pp = 52;
            } else {
                // Decode the canonical blocks to read PP Ups (G) and PP (A).
                try {
                    gen3 = Gen3OriginPreservingEncoder.decodeCanonical(raw, r.pid, r.otid);
                    // The canonical block offsets need the extra 8 to index the decoded buffer.
                    gen3Bonus = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("G") + 8;
                    gen3Pp = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("A") + 8;
                } catch (RuntimeException ignored) { // undecodable raw: no Gen 3 PP data
                    gen3 = null;
                }
            }
        } else if (raw != null && raw.length == 58
                && (r.sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED
                        || r.sourceGame.family == RomPokemonRecord.Family.GBA_UNBOUND
                        || r.sourceGame == RomPokemonRecord.SourceGame.GAIA)) {
            // 58-byte rows keep the PP-Up byte at 36; their move PP isn't read,
            // so gen3Pp stays -1.
            gen3 = raw;
            gen3Bonus = 36;
        }
        int[] expansionPp = r.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION
                ? ExpansionBridge.storedPp(r) : null;
        int[] expansionUps = expansionPp != null ? ExpansionBridge.storedPpUps(r) : null;
        int[] pp = new int[moveIds.size()];
        int[] ups = new int[moveIds.size()];
        for (int i = 0; i < moveIds.size(); i++) {
            // The PP and PP Ups are read from the move's source slot, not its position in moveIds.
            // For moveIndices {33, 0, 45, 0} the moves sit at positions 0 and 1 but come from
            // slots 0 and 2. Without a slot entry, the position is used.
            int sourceSlot = visibleSlots != null && i < visibleSlots.size()
                    ? visibleSlots.get(i) : i;
            // Each move's PP source is tried in a fixed order: expansion data, then the NDS/3DS
            // byte offset, then the Gen 3 buffer. -1 means unknown, and the 4-argument exactMoves
            // then leaves the move at full PP.
            pp[i] = expansionPp != null ? expansionPp[sourceSlot]
                    : ppAt >= 0 ? raw[ppAt + sourceSlot] & 0xFF
                    : gen3 != null && gen3Pp >= 0 ? gen3[gen3Pp + sourceSlot] & 0xFF : -1;
            ups[i] = expansionUps != null ? Math.min(3, expansionUps[sourceSlot])
                    : upsAt >= 0 ? Math.min(3, raw[upsAt + sourceSlot] & 0xFF)
                    : gen3 != null ? (gen3[gen3Bonus] & 0xFF) >>> (2 * sourceSlot) & 3 : -1;
        }
        exactMoves(p, moveIds, pp, ups);
    }

    /** The per-slot current PP stored in the raw record: Gen 4/5 at 0x30, Gen 6/7
     * at 0x62, Gaia's 80-byte box at 0x34, and the decoded canonical A block for
     * vanilla Gen 3. Null when the record carries none. */
    static int[] storedPp(RomPokemonRecord r) {
        byte[] raw = r.rawRecord;
        if (raw == null) return null;
        if (r.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return ExpansionBridge.storedPp(r);
        }
        int at = -1;
        byte[] src = raw;
        if (raw.length == 136 && r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS) {
            at = 0x30;
        } else if (raw.length == 232 && r.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS) {
            at = 0x62;
        } else if (raw.length == 80 && r.sourceGame == RomPokemonRecord.SourceGame.GAIA) {
            at = 0x34;
        } else if (raw.length == 80 && r.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA) {
            try {
                src = Gen3OriginPreservingEncoder.decodeCanonical(raw, r.pid, r.otid);
                at = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("A") + 8;
            } catch (RuntimeException ignored) { return null; }
        }
        // Layouts not listed above return null rather than four zeroes.
        if (at < 0) return null;
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) out[i] = src[at + i] & 0xFF;
        return out;
    }

    /** The per-slot PP Ups stored in the raw record: one byte each for Gen 4/5 and
     * Gen 6/7, two bits per slot in a packed byte for Gen 3. Null when the record
     * carries none. */
    static int[] storedPpUps(RomPokemonRecord r) {
        byte[] raw = r.rawRecord;
        if (raw == null) return null;
        if (r.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return ExpansionBridge.storedPpUps(r);
        }
        int[] out = new int[4];
        if (raw.length == 136 && r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS) {
            for (int i = 0; i < 4; i++) out[i] = raw[0x34 + i] & 0xFF;
            return out;
        }
        if (raw.length == 232 && r.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS) {
            for (int i = 0; i < 4; i++) out[i] = raw[0x66 + i] & 0xFF;
            return out;
        }
        int bonus;
        if (raw.length == 80 && r.sourceGame == RomPokemonRecord.SourceGame.GAIA) {
            bonus = raw[0x28] & 0xFF;
        } else if (raw.length == 80 && r.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA) {
            try {
                byte[] src = Gen3OriginPreservingEncoder.decodeCanonical(raw, r.pid, r.otid);
                bonus = src[VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("G") + 8] & 0xFF;
            } catch (RuntimeException ignored) { return null; }
        } else {
            return null;
        }
        // two bits per slot
        for (int i = 0; i < 4; i++) out[i] = bonus >>> (2 * i) & 3;
        return out;
    }

    /** Maps the source game's ball index to a Cobblemon ball; null when the index
     * is empty or unknown. */
    static PokeBall ballFor(
            RomPokemonRecord.SourceGame game, int raw, Path romPath) {
        if (game.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return ExpansionBridge.ball(romPath, raw);
        }
        // Expansion ROMs receive the raw index even when it is zero or negative. All other games
        // treat those as no ball.
        if (raw <= 0) return null;
        // Clover uses its own ball table.
        if (game == RomPokemonRecord.SourceGame.CLOVER) {
            return RomBallIdTable.resolveClover(raw);
        }
        // NDS, 3DS, Radical Red and Unbound share the Gen 4 ball ordering.
        return game.family == RomPokemonRecord.Family.GEN4_5_NDS
                || game.family == RomPokemonRecord.Family.GEN6_3DS
                || game.family == RomPokemonRecord.Family.GBA_RADICAL_RED
                || game.family == RomPokemonRecord.Family.GBA_UNBOUND
                ? RomBallIdTable.resolveGen4(raw)
                : RomBallIdTable.resolve(raw);
    }

    /** Vanilla and Radical Red ROMs: for species with a female-only form, the
     * gender follows the ROM's own gender ratio against the PID's low byte.
     * Null when not applicable. */
    static Gender romFormGender(RomPokemonRecord r, Species species, Path romPath) {
        if (species == null || romPath == null) return null;
        // A negative male ratio marks the species as genderless.
        if (species.getMaleRatio() < 0f) return null; // genderless
        if (!((r.sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED
                || r.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA))) return null;
        // Only species with a form whose sole aspect is "female" take this path.
        if (species.getForms().stream()
                .noneMatch(f -> f.getAspects().size() == 1 && f.getAspects().contains("female"))) return null;
        int ratio = GbaRomTypes.genderRatio(romPath, r.rawSpeciesIndex);
        // 254 means always female and 0 means always male. Values from 1 to 253 compare against
        // the PID's low byte: with ratio 127, a low byte of 64 gives female. Any other value (such
        // as 255) returns null.
        if (ratio == 254) return Gender.FEMALE;
        if (ratio == 0) return Gender.MALE;
        if (ratio > 0 && ratio < 254) {
            return (r.pid & 0xFFL) < ratio ? Gender.FEMALE : Gender.MALE;
        }
        return null;
    }

    /** Fills free move slots from the level-up moves up to the current level that
     * the source game also knows, or failing that the first such TM, tutor or egg
     * move (or Tackle). */
    static void gameMovesOnly(Pokemon p, RomPokemonRecord r, Path romPath) {
        try {
            int free = 0;
            for (int s = 0; s < 4; s++) {
                // A missing or null move array counts every slot as free. With no free slot, the
                // recorded moves are left as they are.
                if (r.moveIndices == null || s >= r.moveIndices.length || r.moveIndices[s] == 0) free++;
            }
            if (free == 0) return;
            java.util.List<MoveTemplate> known = new java.util.ArrayList<>();
            // headMap with true includes the moves learned at exactly the current level.
            TreeMap<Integer, List<MoveTemplate>> byLevel = new TreeMap<>(p.getForm().getMoves().getLevelUpMoves());
            for (List<MoveTemplate> level : byLevel.headMap(p.getLevel(), true).values()) {
                for (MoveTemplate t : level) {
                    if (t != null && !known.contains(t)
                            && PokemonToRomConverter.moveIdFor(r.sourceGame, t.getName(), romPath) != null) {
                        known.add(t);
                    }
                }
            }
            if (known.isEmpty()) {
                Learnset learnset = p.getForm().getMoves();
                List<MoveTemplate> other = new ArrayList<>();
                other.addAll(learnset.getTmMoves());
                other.addAll(learnset.getTutorMoves());
                other.addAll(learnset.getEggMoves());
                MoveTemplate tackle = Moves.getByName("tackle");
                // Tackle is appended last, so it is chosen only when no TM, tutor or egg move maps
                // to the source game.
                if (tackle != null) other.add(tackle);
                for (MoveTemplate t : other) {
                    if (t != null && PokemonToRomConverter.moveIdFor(r.sourceGame, t.getName(), romPath) != null) {
                        known.add(t);
                        break;
                    }
                }
            }
            if (known.isEmpty()) return;
            List<String> ids = new ArrayList<>();
            // Only the last min(4, free) learned moves are kept, which are the highest-level ones.
            // With 6 known moves and 4 free slots this takes subList(2, 6).
            for (MoveTemplate t : known.subList(Math.max(0, known.size() - Math.min(4, free)), known.size())) {
                ids.add(t.getName());
            }
            // The casts select the array overload. Null PP and PP Ups leave each move at its
            // defaults.
            exactMoves(p, ids, (int[]) null, (int[]) null);
        } catch (Throwable ignored) {}
    }

    /** Replaces the move set with the given moves (duplicates skipped), applying
     * PP Ups and current PP where known. */
    static void exactMoves(Pokemon p, List<String> moveIds, int[] pp, int[] ppUps) {
        try {
            List<Move> moves = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < moveIds.size(); i++) {
                MoveTemplate template = Moves.getByName(moveIds.get(i));
                // A duplicate move is skipped, but i keeps advancing, so pp[i] and ppUps[i] stay
                // aligned with moveIds.
                if (template != null && seen.add(template.getName())) {
                    Move move = template.create();
                    if (ppUps != null && i < ppUps.length && ppUps[i] > 0) {
                        move.setRaisedPpStages(ppUps[i]);
                    }
                    if (pp != null && i < pp.length && pp[i] >= 0) {
                        // The current PP is capped at the max PP, which already includes the
                        // raised stages set just above.
                        move.setCurrentPp(Math.min(pp[i], move.getMaxPp()));
                    }
                    moves.add(move);
                }
            }
            // If no id resolves to a move, the existing move set is left untouched.
            if (moves.isEmpty()) return;
            MoveSet set = p.getMoveSet();
            // The move set is cleared and refilled without emitting per-change events, then
            // update() runs once. At most four moves are kept.
            set.doWithoutEmitting(() -> {
                set.clear();
                for (int i = 0; i < moves.size() && i < 4; i++) {
                    set.setMove(i, moves.get(i));
                }
                return Unit.INSTANCE;
            });
            p.getMoveSet().update();
        } catch (Throwable ignored) {}
    }

    /** Unbound: the Gen 8/9 form row matching the registry's form name, or for a
     * species without one, a representable base row that carries features. */
    static Gen89FormTable.Row unboundFormRow(RomPokemonRecord.SourceGame game, int rawSpeciesIndex, Species species) {
        if (game != RomPokemonRecord.SourceGame.UNBOUND || species == null) return null;
        UnboundSpeciesRegistry.Selection selection = UnboundSpeciesRegistry.selection(rawSpeciesIndex);
        if (selection == null) return null;
        int dex = species.getNationalPokedexNumber();
        if (dex == 201) return null;
        if (selection.formName() == null) {
            Gen89FormTable.Row standard = null;
            // The sources are tried in this order, and the first non-null row wins.
            for (String source : new String[]{"SWORD", "SCARLET", "BRILLIANT_DIAMOND", "LEGENDS_ARCEUS"}) {
                if (standard == null) standard = Gen89FormTable.inbound(dex, 0, source);
            }
            // Such a row is used only if it is representable, names no Cobblemon form and carries
            // features.
            return standard != null && standard.status() == Gen89FormTable.Status.REPRESENTABLE
                    && standard.cobblemonForm() == null && !standard.features().isEmpty() ? standard : null;
        }
        String want = formKey(selection.formName());
        for (Gen89FormTable.Row row : Gen89FormTable.rows()) {
            if (row.species() == dex && row.status() != Gen89FormTable.Status.BATTLE_ONLY
                    && row.status() != Gen89FormTable.Status.REFUSE && row.pkhexName() != null
                    && formKey(row.pkhexName()).equals(want)) {
                return row;
            }
        }
        return null;
    }

    /** Form name reduced to lowercase alphanumerics without a trailing form-kind word. */
    static String formKey(String name) {
        String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // "Origin Forme" becomes "originforme" and then "origin". "Pom-Pom Style" becomes
        // "pompom". Locale.ROOT keeps the lowercasing independent of the server locale.
        return n.replaceAll("(forme|form|type|cloak|style|mode|pattern)$", "");
    }

    /**
     * Membership here is by the raw NDS species index.
     */
    private static final Set<Integer> RANDOM_FEATURE_SPECIES =
            Set.of(412, 413, 422, 423, 550, 585, 586, 647, 648);

    /** Applies the X form table's features and aspects for NDS species whose form
     * features would otherwise be random. */
    private static void applyDefaultFormFeatures(
            Pokemon p, Species species, RomPokemonRecord r) {
        java.util.Set<Integer> order = RANDOM_FEATURE_SPECIES;
        if (!order.contains(r.rawSpeciesIndex)) return;
        Gen67FormTable.Row row = Gen67FormTable.inbound(
                r.rawSpeciesIndex, Gen4FormResolver.formValue(r), "POKEMON_X");
        if (row == null || row.status() != Gen67FormTable.Status.REPRESENTABLE) return;
        SwitchToPokemonConverter.applyFeatures(
                p, SwitchToPokemonConverter.features(row.features()));
        // The row's aspects are merged into the existing forced aspects instead of replacing them.
        java.util.HashSet<String> aspects = new java.util.HashSet<>(p.getForcedAspects());
        aspects.addAll(ContentNames.aspects(species, row.aspects()));
        p.setForcedAspects(aspects);
        p.updateAspects();
        p.updateForm();
    }

    /** Held item id for a record, or null when the index is unmapped or the item
     * isn't registered. */
    static String heldItemFor(RomPokemonRecord r) {
        // This overload skips the ROM-specific checks of the three-argument version.
        return heldItemFor(r.sourceGame.family, r.heldItemIndex);
    }

    static String heldItemFor(
            RomPokemonRecord.Family family, int index, Path rom) {
        if (family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return ExpansionBridge.heldItemFor(rom, index);
        }
        if (family == RomPokemonRecord.Family.GBA_VANILLA
                && !GbaRomItems.retailAt(rom, index)) {
            // Not a retail item at that index in this ROM: drop it.
            return null;
        }
        return heldItemFor(family, index);
    }

    static String heldItemFor(RomPokemonRecord.Family family, int index) {
        if (index <= 0) return null;
        java.util.List<String> candidates = new java.util.ArrayList<>();
        if (family == RomPokemonRecord.Family.GEN4_5_NDS
                || family == RomPokemonRecord.Family.GEN6_3DS) {
            candidates.add(Gen89IdTables.item(index));
            // ModList.get() is checked for null before use.
            if (net.neoforged.fml.ModList.get() != null
                    && net.neoforged.fml.ModList.get().isLoaded("mega_showdown")) {
                candidates.add(Gen89IdTables.itemMegaShowdown(index));
            }
            String legacy = family == RomPokemonRecord.Family.GEN6_3DS
                    ? Gen67IdTables.item(index) : Gen4IdTables.item(index);
            if (legacy != null) {
                candidates.add(legacy.indexOf(':') >= 0 ? legacy : "cobblemon:" + legacy);
            }
        } else if (family == RomPokemonRecord.Family.GBA_VANILLA
                || family == RomPokemonRecord.Family.GBA_RADICAL_RED
                || family == RomPokemonRecord.Family.GBA_UNBOUND) {
            String id = RomItemIdTable.idFor(index);
            if (id != null) candidates.add(id.indexOf(':') >= 0 ? id : "cobblemon:" + id);
        }
        // The candidates are tried in insertion order, and the first one registered as an item
        // wins. An id without a namespace is given "cobblemon:".
        for (String id : candidates) {
            if (id == null) continue;
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.resources.ResourceLocation.tryParse(id);
            if (key != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(key)) {
                return id;
            }
        }
        return null;
    }

    /** The level for the experience in the species' experience group: 1 for zero
     * experience, 5 when the experience is unknown or the lookup fails. */
    public static int levelFromExperience(int experience, Species species) {
        // Negative experience is the "unknown" sentinel.
        if (experience < 0) return 5;
        if (experience == 0) return 1;
        try {
            int level = species.getExperienceGroup().getLevel(experience);
            // A level outside 1..100 falls back to 5, like unknown experience.
            return level >= 1 && level <= 100 ? level : 5;
        } catch (Exception e) {
            return 5;
        }
    }

    /** Derives a Cobblemon Gender from the species' male ratio and the PID low
     * byte, using the closest of the standard gender thresholds. */
    static Gender gen3Gender(long pid, float maleRatio) {
        if (maleRatio < 0f) return Gender.GENDERLESS;
        if (maleRatio >= 1f) return Gender.MALE;
        if (maleRatio <= 0f) return Gender.FEMALE;
        // pid&0xFF < threshold → Female.
        float[] ratios = {0.875f, 0.75f, 0.5f, 0.25f, 0.125f};
        int[] limits =   {31,      63,    127,  191,   225};
        int limit = 127; float best = Float.MAX_VALUE;
        for (int i = 0; i < ratios.length; i++) {
            float diff = Math.abs(ratios[i] - maleRatio);
            if (diff < best) { best = diff; limit = limits[i]; }
        }
        return (pid & 0xFFL) < limit ? Gender.FEMALE : Gender.MALE;
    }

    /** The record's gender: from the ROM for expansion hacks, from the stored
     * gender bits for NDS and 3DS records, otherwise from the PID. */
    static Gender genderOf(
            RomPokemonRecord r, Species species,  boolean gen67X) {
        if (r.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION
                && r.romPath != null) {
            Gender byRom = ExpansionBridge.genderFor(r, r.romPath);
            if (byRom != null) {
                // Genderless species stay genderless.
                return species.getMaleRatio() < 0f ? Gender.GENDERLESS : byRom;
            }
        }
        int off = r.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS ? 0x40
                : gen67X ? 0x1D : -1;
        // The length check keeps a short raw record from indexing past its end. That case falls
        // through to the PID rule.
        if (off >= 0 && r.rawRecord != null && r.rawRecord.length > off) {
            // Bits 1..2 of the byte hold the gender: 0 is male, 1 is female, and 2 or 3 is
            // genderless. For byte 0x04, genVal is 2, giving genderless.
            int genVal = (r.rawRecord[off] >>> 1) & 0x3;
            return genVal == 0 ? Gender.MALE
                 : genVal == 1 ? Gender.FEMALE
                 : Gender.GENDERLESS;
        }
        return gen3Gender(r.pid, species.getMaleRatio());
    }

    /** Spinda's spot choices, derived from a hash of the PID. */
    private static void applySpindaSpots(Pokemon p, RomPokemonRecord r) {
        applySpindaSpots(p, r.pid);
    }

    public static void applySpindaSpots(Pokemon p, long pid) {
        setSpotChoice(p, "face_spots", spindaChoice(pid, 1, 12));
        setSpotChoice(p, "face_spots2", spindaChoice(pid, 2, 12));
        setSpotChoice(p, "left_ear_spots", spindaChoice(pid, 3, 7));
        setSpotChoice(p, "right_ear_spots", spindaChoice(pid, 4, 7));
        p.updateAspects();
    }

    private static int spindaChoice(long pid, int salt, int bound) {
        // Only the low 32 bits of the PID feed the hash. Each salt gives an independent choice for
        // one spot.
        int h = ((int) pid) + salt * 0x9E3779B9;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        // The unsigned 32-bit hash is scaled into 0..bound-1. For h = 0x80000000 and bound 12, the
        // result is 6.
        return (int) (((h & 0xFFFFFFFFL) * bound) >>> 32);
    }

    private static void setSpotChoice(Pokemon p, String key, int index) {
        // Choice 0 is stored as "none", and every other choice as its number.
        String value = index == 0 ? "none" : Integer.toString(index);
        com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature feature =
                (com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature) p.getFeature(key);
        if (feature == null) {
            feature = new com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature(key, value);
            p.getFeatures().add(feature);
        } else {
            feature.setValue(value);
        }
    }

    /** The Gen 6/7 form row for a 3DS record, with battle-only forms mapped to
     * their out-of-battle form. Null for Unown, absent rows and refused rows. */
    static Gen67FormTable.Row gen67Row(RomPokemonRecord r) {
        if (r.sourceGame.family != RomPokemonRecord.Family.GEN6_3DS
                || r.rawSpeciesIndex == 201) return null;
        int form = Gen67FormResolver.formValue(r);
        Gen67FormTable.Row row = Gen67FormTable.inbound(r.rawSpeciesIndex, form, r.sourceGame.name());
        // A battle-only row is remapped once to its out-of-battle form. The != form check avoids
        // looking up the same row again.
        if (row != null && row.status() == Gen67FormTable.Status.BATTLE_ONLY
                && row.outOfBattleForm() != form) {
            row = Gen67FormTable.inbound(r.rawSpeciesIndex, row.outOfBattleForm(), r.sourceGame.name());
        }
        // REFUSE rows are treated the same as a missing row.
        return row == null || row.status() == Gen67FormTable.Status.REFUSE ? null : row;
    }

    /** Adds the Cobblemon marks that the record's ribbons map to; see
     * {@link RibbonMarks} and Gen89RibbonMarks. Existing marks are kept. */
    private static void applyRibbonMarks(Pokemon p, RomPokemonRecord r) {
        try {
            // The working set starts as a copy of the current marks, so existing marks are kept.
            java.util.HashSet<Mark> target = new java.util.HashSet<>(p.getMarks());
            int added = 0;
            java.util.List<String> wanted;
            if (r.sourceGame != null
                    && r.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS
                    && r.rawRecord != null && r.rawRecord.length == 232) {
                // Gen 6/7 records carry their own ribbon layout.
                wanted = Gen89RibbonMarks.marksForPk67(
                        r.rawRecord,
                        Gen67FormTable.generationOf(r.sourceGame.name()) == 7);
            } else {
                wanted = RibbonMarks.marksFor(
                        r.sourceGame == null ? null : r.sourceGame.family,
                        r.ribbonsRaw, r.rawRecord);
            }
            for (String id : wanted) {
                Mark m = com.cobblemon.mod.common.api.mark.Marks.getByIdentifier(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "cobblemon", id));
                // add returns false for a mark already present, so only new marks are counted.
                // setMarks is called only when one was added.
                if (m != null && target.add(m)) added++;
            }
            if (added > 0) p.setMarks(target);
        } catch (Throwable t) {
            // Mark API unavailable - inert.
        }
    }

}
