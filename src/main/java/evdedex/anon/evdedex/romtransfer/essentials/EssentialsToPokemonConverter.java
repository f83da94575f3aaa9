/*
 * Converts one Pokemon Essentials save slot into a Cobblemon Pokemon, or returns null when it
 * cannot or should not. convert reads the slot, checks that it may be transferred and resolves the
 * species through a chain of fallbacks. It then fills PokemonProperties from the slot, preferring
 * decoded extras where they exist, and creates the Pokemon. After that it layers on per-game form
 * and aspect steps, cosmetics, stats, the ball and origin data. convert and isEgg share one cached
 * decoded save document, kept in static fields and read only through the synchronized docFor.
 */
package evdedex.anon.evdedex.romtransfer.essentials;

import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.OriginalTrainerType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.IOException;
import java.nio.file.Path;

import evdedex.anon.evdedex.romtransfer.ContentModAspects;
import evdedex.anon.evdedex.romtransfer.ContentNames;
import evdedex.anon.evdedex.romtransfer.CosmeticFeatures;
import evdedex.anon.evdedex.romtransfer.Gen89FormTable;
import evdedex.anon.evdedex.romtransfer.InfiniteFusionForms;
import evdedex.anon.evdedex.romtransfer.InfinityVariantRegistry;
import evdedex.anon.evdedex.romtransfer.NationalDex;
import evdedex.anon.evdedex.romtransfer.PokemonLoadFix;
import evdedex.anon.evdedex.romtransfer.RomFormResolver;
import evdedex.anon.evdedex.romtransfer.RomOriginData;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomSpeciesResolver;
import evdedex.anon.evdedex.romtransfer.RomToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.SafeCreate;
import evdedex.anon.evdedex.romtransfer.SwitchToPokemonConverter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds a Cobblemon Pokemon from one Pokemon Essentials save slot, including the delta, X,
 * vintage and variant forms of the supported fan games. The original slot data is stashed on the
 * Pokemon via {@link RomOriginData}; the result starts untradeable.
 */
public final class EssentialsToPokemonConverter {
    /**
     * These three fields form a single cache entry. They are read and written only inside
     * synchronized docFor; the stamp is the file's modification time XOR its size.
     */
    private static Path cachedDocPath;
    private static long cachedDocStamp;
    private static EssentialsExtras.Doc cachedDoc;

    private EssentialsToPokemonConverter() {}

    /**
     * Returns null when the slot is missing, is not transferable, has no resolvable species, or is
     * decoded as an egg. The form steps run in order, and each one replaces the forced aspects
     * with a fresh set, so a later matching step overrides an earlier one.
     */
    public static Pokemon convert(Path savePath, RomPokemonRecord rec, ServerPlayer owner) {
        EssentialsSaveReader.EssentialsPokemon ep = EssentialsRecordBridge.lookup(savePath, rec.boxNumber, rec.slotNumber);
        if (ep == null) return null;
        EssentialsSpeciesRules.Verdict verdict = EssentialsSpeciesRules.evaluate(ep,
                EssentialsRecordBridge.speciesNames(savePath), rec.sourceGame);
        if (!verdict.transferable()) return null;
        // Resolve by the Essentials name first, then by plain id, national dex and finally the record.
        Species species = RomSpeciesResolver.resolveEssentialsName(verdict.speciesId(), rec.sourceGame, ep.speciesIndex());
        if (species == null) species = byName(verdict.speciesId());
        if (species == null && verdict.nationalDex() > 0) {
            species = NationalDex.byNumber(verdict.nationalDex());
        }
        if (species == null) species = RomSpeciesResolver.resolve(rec, savePath);
        if (species == null) return null;

        // Decoded identity / condition / held item for this slot, if the save can be read.
        java.util.Map<String, Object> b = null;
        java.util.LinkedHashMap<String, Object> x = null;
        try {
            EssentialsExtras.Doc doc = docFor(savePath);
            EssentialsExtras.Located located = doc == null ? null : doc.find(rec.boxNumber, rec.slotNumber);
            if (located != null) {
                x = EssentialsExtras.build(doc, located, rec.sourceGame, null);
                b = asMap(x.get("decoded"));
            }
        } catch (Throwable ignored) {}
        java.util.Map<String, Object> identity = b == null ? null : asMap(b.get("identity"));
        java.util.Map<String, Object> condition = b == null ? null : asMap(b.get("condition"));
        if (condition != null && Boolean.TRUE.equals(condition.get("isEgg"))) return null; // eggs are not transferred
        PokemonProperties props = new PokemonProperties();
        props.setSpecies(species.showdownId());
        // The level is clamped to 1..100, so 150 becomes 100. A zero or negative level is skipped
        // here and is later derived from experience, if any.
        if (ep.level() > 0) props.setLevel(Math.max(1, Math.min(100, ep.level())));
        // Prefer the decoded shiny flag over the slot's own.
        boolean shiny = identity != null && identity.get("shiny") instanceof Boolean sb ? sb : ep.shiny();
        props.setShiny(shiny);
        // A negative happiness value is treated as absent and leaves friendship unset.
        if (ep.happiness() >= 0) props.setFriendship(ep.happiness());
        // Only carry a nickname the player actually set; otherwise the Pokemon defaults to its
        // species name.
        if (isRealNickname(ep.nickname(), species, savePath, ep.speciesIndex())) props.setNickname(Component.literal(ep.nickname()));
        // Prefer the decoded nature over the slot's nature symbol.
        String natureName = identity != null && identity.get("nature") instanceof String in && !in.isBlank() ? in : ep.natureSymbol();
        // The nature is lowercased with the root locale, for example "ADAMANT" becomes "adamant".
        if (natureName != null && !natureName.isEmpty()) props.setNature(natureName.toLowerCase(java.util.Locale.ROOT));
        if (ep.abilitySymbol() != null && !ep.abilitySymbol().isEmpty()) props.setAbility(ep.abilitySymbol());
        if (ep.otName() != null && !ep.otName().isEmpty()) {
            // Any non-empty trainer name is recorded as an NPC original trainer.
            props.setOriginalTrainerType(OriginalTrainerType.NPC);
            props.setOriginalTrainer(ep.otName());
        }
        // Only move symbols that Moves.getByName recognises are kept; lookup exceptions drop that
        // move without failing the conversion.
        java.util.List<String> legalMoves = new java.util.ArrayList<>();
        for (String move : ep.moveSymbols()) {
            try { if (move != null && Moves.getByName(move) != null) legalMoves.add(move); }
            catch (Throwable ignored) {}
        }
        // Fall back to the move indices when no move symbol resolves.
        if (legalMoves.isEmpty()) {
            // A null move index is passed to the registry as 0.
            for (Integer move : ep.moveIndices()) {
                String current = EssentialsGameRegistry.move(rec.sourceGame, move == null ? 0 : move);
                try { if (current != null && Moves.getByName(current) != null) legalMoves.add(current); }
                catch (Throwable ignored) {}
            }
        }
        // When neither symbols nor indices yield a known move, no move list is set on the
        // properties.
        if (!legalMoves.isEmpty()) props.setMoves(legalMoves);
        // Gender: when the stored value is out of range or the decoder noted a problem, derive it
        // from the personal id against the species' male ratio.
        int genderCode = ep.gender();
        // Both conditions must hold: the code is outside 0..2 or a genderNote exists, and identity
        // holds a numeric personalId. For example, code 3 without a personalId stays 3 and no
        // gender is set.
        if ((genderCode < 0 || genderCode > 2 || (identity != null && identity.containsKey("genderNote")))
                && identity != null && identity.get("personalId") instanceof Number pid) {
            Long genderFlag = identity.get("genderFlag") instanceof Number gf ? gf.longValue() : null;
            genderCode = EssentialsExtras.legacyGender(rec.sourceGame, pid.longValue(), genderFlag, species.getMaleRatio());
        }
        // Codes 0, 1 and 2 map to male, female and genderless; any other value leaves gender unset
        // on the properties.
        switch (genderCode) {
            case 0 -> props.setGender(Gender.MALE);
            case 1 -> props.setGender(Gender.FEMALE);
            case 2 -> props.setGender(Gender.GENDERLESS);
            default -> {}
        }
        // Held item from the decoded guess, only when the item registry knows the id.
        java.util.Map<String, Object> heldItem = b == null ? null : asMap(b.get("heldItem"));
        if (heldItem != null && heldItem.get("cobblemonIdGuess") instanceof String itemId && !itemId.isBlank()) {
            // A bare id such as "exp_share" gets the "cobblemon:" namespace; an id that already
            // contains a colon is used as-is.
            String full = itemId.contains(":") ? itemId : "cobblemon:" + itemId;
            // ResourceLocation.parse throws on malformed ids; that exception is caught and the
            // item is skipped.
            try { if (BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(full))) props.setHeldItem(full); }
            catch (Exception ignored) {}
        }

        Pokemon pk = SafeCreate.create(props, owner);

        // Pokemon Essentials stores Unown letters and Vivillon patterns as forms. Cobblemon needs the
        // matching species feature plus the matching aspect.
        EssentialsGameRegistry.SpeciesSelection selection = EssentialsGameRegistry.species(
                rec.sourceGame, ep.speciesIndex(), ep.form());
        // Set when the selected form is "~vintage". This form has no named form, so the Pokemon is
        // marked vintage near the end instead.
        boolean vortexNonDelta = false;
        if (selection != null && "unown".equals(selection.speciesId())) {
            // A missing Unown form name defaults to the letter "a".
            String letter = selection.formName() == null ? "a" : selection.formName().toLowerCase(java.util.Locale.ROOT);
            SwitchToPokemonConverter.applyFeatures(pk, java.util.List.of(
                    new com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature("character", letter)));
            // The forced aspect pairs with the feature, for example letter "b" gives
            // "character-b".
            pk.setForcedAspects(java.util.Set.of("character-" + letter));
            pk.updateAspects(); pk.updateForm();
        } else if (selection != null && selection.formName() != null) {
            String fn = selection.formName();
            if (fn.startsWith("vivillon-wings-")) {
                // Vivillon's pattern becomes the vivillon_wings feature plus the matching aspect.
                SwitchToPokemonConverter.applyFeatures(pk, java.util.List.of(
                        new com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature(
                                "vivillon_wings", fn.substring("vivillon-wings-".length()))));
                pk.setForcedAspects(java.util.Set.of(fn));
                pk.updateAspects(); pk.updateForm();
            } else if (fn.equals("~vintage")) {
                vortexNonDelta = true; // no named form — marked vintage below
            } else if (!fn.startsWith("!")) {
                FormData form = RomFormResolver.resolve(species, ContentNames.formName(species, fn), null);
                // A resolved form that carries a male or female aspect is discarded, so gender is
                // not forced through a form.
                if (form != null && (form.getAspects().contains("female") || form.getAspects().contains("male"))) form = null;
                if (form != null) {
                    // Aspects are forced and refreshed before setForm, so the form is applied onto
                    // matching aspects.
                    if (!form.getAspects().isEmpty()) { pk.setForcedAspects(new java.util.HashSet<>(form.getAspects())); pk.updateAspects(); pk.updateForm(); }
                    pk.setForm(form);
                }
            }
        }

        // The decoded species block, used for Xenoverse's deltaFlag.
        java.util.Map<String, Object> sp0 = b == null ? null : asMap(b.get("species"));
        // Xenoverse flags its delta species; those take the Alola form.
        boolean xenoAlola = rec.sourceGame == RomPokemonRecord.SourceGame.XENOVERSE
                && sp0 != null && Boolean.TRUE.equals(sp0.get("deltaFlag"));
        if (xenoAlola) {
            FormData alolaForm = RomFormResolver.resolve(species, ContentNames.formName(species, "Alola"), null);
            if (alolaForm != null) {
                if (!alolaForm.getAspects().isEmpty()) { pk.setForcedAspects(new java.util.HashSet<>(alolaForm.getAspects())); pk.updateAspects(); pk.updateForm(); }
                pk.setForm(alolaForm);
            }
        }
        // Xenoverse X-transformed species take the X form's aspects (or plain "x" without a form).
        if (rec.sourceGame == RomPokemonRecord.SourceGame.XENOVERSE
                && RomSpeciesResolver.hasXenoverseXForm(verdict.speciesId())) {
            // pk.getGender() is already final here, because gender came from the properties before
            // creation.
            FormData xForm = RomSpeciesResolver.xenoverseXForm(species, verdict.speciesId(), pk.getGender());
            // Without a resolved X form, the single aspect "x" is forced.
            java.util.Set<String> xApply = new java.util.HashSet<>(
                    xForm != null ? xForm.getAspects() : java.util.List.of("x"));
            // Gender aspects are not forced; they follow the Pokemon's gender.
            xApply.remove("male"); xApply.remove("female");
            pk.setForcedAspects(xApply); pk.updateAspects(); pk.updateForm();
            if (xForm != null) pk.setForm(xForm);
        }
        // Only Infinite Fusion species have a form row; every other game skips this block.
        Gen89FormTable.Row formRow = rec.sourceGame == RomPokemonRecord.SourceGame.INFINITE_FUSION
                ? InfiniteFusionForms.formRow(verdict.speciesId()) : null;
        if (formRow != null) {
            if (!formRow.aspects().isEmpty()) {
                // The row's aspects are translated through ContentNames for this species before
                // being forced.
                pk.setForcedAspects(new java.util.HashSet<>(ContentNames.aspects(species, formRow.aspects())));
                pk.updateAspects(); pk.updateForm();
            }
            if (formRow.cobblemonForm() != null) {
                FormData form = RomFormResolver.resolve(species, ContentNames.formName(species, formRow.cobblemonForm()),
                        ContentNames.firstAspect(species, formRow.aspects()));
                if (form != null) pk.setForm(form);
            }
            // Features from the row are applied after the form, then aspects are refreshed so that
            // they reflect those features.
            SwitchToPokemonConverter.applyFeatures(pk, SwitchToPokemonConverter.features(formRow.features()));
            pk.updateAspects();
        }
        // The lookup key is the slot's species symbol when present, otherwise the verdict's
        // species id.
        InfinityVariantRegistry.Entry variant = InfinityVariantRegistry.lookup(rec.sourceGame,
                ep.speciesSymbol() != null ? ep.speciesSymbol() : verdict.speciesId());
        if (variant != null && variant.hasForm()) {
            pk.setForcedAspects(java.util.Set.of(variant.aspect()));
            pk.updateAspects(); pk.updateForm();
            FormData variantForm = RomFormResolver.resolve(species, variant.formName(), variant.aspect());
            if (variantForm != null) pk.setForm(variantForm);
        }
        // Insurgence delta species live past the vanilla dex.
        if (rec.sourceGame == RomPokemonRecord.SourceGame.INSURGENCE && ep.speciesIndex() >= 727) {
            InsurgenceDeltaRegistry.Selection delta = InsurgenceDeltaRegistry.selection(ep.speciesIndex());
            if (delta != null) {
                pk.setForcedAspects(java.util.Set.of(delta.aspect()));
                pk.updateAspects(); pk.updateForm();
                FormData deltaForm = RomFormResolver.resolve(species, delta.formName(), delta.aspect());
                if (deltaForm != null) pk.setForm(deltaForm);
            }
        }

        // Random cosmetic features are derived from the personal id.
        CosmeticFeatures.stabilize(pk, ep.personalId(), Gen89FormTable.recordFeatures(species.getNationalPokedexNumber(), ep.personalId(), -1L));
        // National dex 327 gets its spot pattern derived from the personal id.
        if (species.getNationalPokedexNumber() == 327) RomToPokemonConverter.applySpindaSpots(pk, ep.personalId());
        // Required aspects the slot doesn't carry.
        ContentModAspects.applyRequiredAspects(pk, species);

        // Imported Pokemon start untradeable.
        pk.setTradeable(false);
        // Derive the level from experience when the slot stores no level.
        if (ep.level() <= 0 && ep.experience() > 0) pk.setExperienceAndUpdateLevel(ep.experience());
        applyStats(pk, ep);
        // The slot's ball symbol is tried first. The decoded ball guess is consulted only when
        // that symbol maps to no ball.
        PokeBall ball = ballFor(ep.ballSymbol());
        if (ball == null && b != null) {
            java.util.Map<String, Object> bd = asMap(b.get("ball"));
            if (bd != null && bd.get("cobblemonIdGuess") instanceof String g) ball = ballFor(g);
        }
        if (ball != null) pk.setCaughtBall(ball);
        // This is resolved from the registry's species id for the raw index, independently of the
        // species chosen above.
        String vintageBase = RomSpeciesResolver.vintageBaseOf(
                EssentialsGameRegistry.speciesId(rec.sourceGame, ep.speciesIndex()));
        // The level is floored at 0 for the stash, and the trainer id is narrowed to int.
        RomOriginData.stashLegacy(pk, label(rec.sourceGame, ep), verdict.nationalDex(), Math.max(ep.level(), 0), ep.experience(), -1,
                ep.happiness(), null, null, ep.nickname(), ep.otName(), (int) ep.otId(),
                shiny, ep.boxNumber(), ep.slotNumber());
        // A vintage base from the species id takes precedence; the "~vintage" form falls back to
        // the resolved species' showdown id.
        if (vintageBase != null) RomOriginData.markVintage(pk, vintageBase);
        else if (vortexNonDelta) RomOriginData.markVintage(pk, species.showdownId());
        // Decoded extras are stashed only when decoding succeeded.
        if (x != null) RomOriginData.stashExtras(pk, x);
        // finishImport runs last, after every form, stat and origin change.
        PokemonLoadFix.finishImport(pk);
        return pk;
    }

    /** True when the decoded slot is flagged as an egg. */
    public static boolean isEgg(Path savePath, RomPokemonRecord rec) {
        try {
            EssentialsExtras.Doc doc = docFor(savePath);
            EssentialsExtras.Located located = doc == null ? null : doc.find(rec.boxNumber, rec.slotNumber);
            if (located == null) return false;
            java.util.LinkedHashMap<String, Object> x = EssentialsExtras.build(doc, located, rec.sourceGame, null);
            java.util.Map<String, Object> d = asMap(x.get("decoded"));
            java.util.Map<String, Object> c = d == null ? null : asMap(d.get("condition"));
            return c != null && Boolean.TRUE.equals(c.get("isEgg"));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Reads the save document, reusing the last one while the file's time and size are unchanged. */
    private static synchronized EssentialsExtras.Doc docFor(Path savePath) throws IOException {
        // The stamp changes when either the modification time or the size changes.
        long st = java.nio.file.Files.getLastModifiedTime(savePath).toMillis() ^ java.nio.file.Files.size(savePath);
        // The cache is reused only for the same path, the same stamp and a document that was read
        // successfully.
        if (savePath.equals(cachedDocPath) && st == cachedDocStamp && cachedDoc != null) return cachedDoc;
        // If read throws, the cache fields keep their previous values and the IOException
        // propagates to the caller.
        cachedDoc = EssentialsExtras.Doc.read(savePath);
        cachedDocPath = savePath; cachedDocStamp = st;
        return cachedDoc;
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> asMap(Object o) {
        // Anything other than a Map yields null, which callers treat as absent data.
        return o instanceof java.util.Map<?, ?> m ? (java.util.Map<String, Object>) m : null;
    }

    /**
     * True only when the player actually set this nickname: it must differ, letters-only, from both
     * the resolved species name and the save's own name for the slot's species.
     */
    private static boolean isRealNickname(String nick, Species species, Path savePath, int slotSpeciesId) {
        // A null or blank nickname never counts as set.
        if (nick == null || nick.isBlank()) return false;
        String cand = lettersOnly(nick);
        // The comparison ignores case and punctuation, so "Mr. Mime" and "mr mime" both reduce to
        // "mrmime" and match.
        if (cand.equals(lettersOnly(species.getName()))) return false;  // matches the Cobblemon-resolved name
        try {
            java.util.List<String> speciesNames = EssentialsRecordBridge.speciesNames(savePath);
            // The index is bounds-checked against the save's name list before lookup.
            if (speciesNames != null && slotSpeciesId >= 0 && slotSpeciesId < speciesNames.size()
                    && cand.equals(lettersOnly(speciesNames.get(slotSpeciesId)))) return false; // unset
        } catch (Throwable ignored) {}
        return true;
    }

    private static String lettersOnly(String s) {
        // Keeps Unicode letters and digits and lowercases them, for example "Porygon-Z" becomes
        // "porygonz".
        return s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(java.util.Locale.ROOT);
    }

    /** Sets IVs/EVs when the slot carries them. */
    private static void applyStats(Pokemon pk, EssentialsSaveReader.EssentialsPokemon ep) {
        apply(pk, ep.ivs(), true);
        apply(pk, ep.evs(), false);
    }

    /**
     * IVs are clamped to 0..31 and EVs to 0..252, so EV 300 becomes 252 and IV -5 becomes 0. Keys
     * with no matching stat are skipped.
     */
    private static void apply(Pokemon pk, java.util.Map<String, Integer> map, boolean iv) {
        if (map == null || map.isEmpty()) return;
        for (var en : map.entrySet()) {
            Stats s = statFor(en.getKey());
            if (s == null) continue;
            int v = Math.max(0, Math.min(iv ? 31 : 252, en.getValue()));
            if (iv) pk.getIvs().set(s, v); else pk.getEvs().set(s, v);
        }
    }

    private static Stats statFor(String k) {
        // Keys are matched case-insensitively and accept both defense and defence spellings.
        return switch (k.toLowerCase(java.util.Locale.ROOT)) {
            case "hp" -> Stats.HP;
            case "attack" -> Stats.ATTACK;
            case "defense", "defence" -> Stats.DEFENCE;
            case "speed" -> Stats.SPEED;
            case "special_attack", "specialattack" -> Stats.SPECIAL_ATTACK;
            case "special_defense", "special_defence", "specialdefense" -> Stats.SPECIAL_DEFENCE;
            default -> null;
        };
    }

    /** Pokemon Essentials ball symbol to Cobblemon ball id (matching symbols pass through). */
    private static PokeBall ballFor(String sym) {
        // Known Essentials symbols map to snake_case ids; any other symbol is passed through
        // unchanged as the id path.
        if (sym == null || sym.isEmpty()) return null;
        String id = switch (sym) {
            case "pokeball" -> "poke_ball";
            case "greatball" -> "great_ball";
            case "ultraball" -> "ultra_ball";
            case "masterball" -> "master_ball";
            case "premierball" -> "premier_ball";
            case "healball" -> "heal_ball";
            case "netball" -> "net_ball";
            case "diveball" -> "dive_ball";
            case "nestball" -> "nest_ball";
            case "repeatball" -> "repeat_ball";
            case "timerball" -> "timer_ball";
            case "luxuryball" -> "luxury_ball";
            case "duskball" -> "dusk_ball";
            case "quickball" -> "quick_ball";
            case "cherishball" -> "cherish_ball";
            case "safariball" -> "safari_ball";
            case "levelball" -> "level_ball";
            case "lureball" -> "lure_ball";
            case "moonball" -> "moon_ball";
            case "friendball" -> "friend_ball";
            case "loveball" -> "love_ball";
            case "heavyball" -> "heavy_ball";
            case "fastball" -> "fast_ball";
            case "sportball" -> "sport_ball";
            case "dreamball" -> "dream_ball";
            case "beastball" -> "beast_ball";
            default -> sym;
        };
        // The id is always placed in the "cobblemon" namespace. A RuntimeException during lookup
        // yields null, which lets convert try the decoded guess.
        try { return PokeBalls.INSTANCE.getPokeBall(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("cobblemon", id)); }
        catch (RuntimeException bad) { return null; }
    }

    /**
     * The four named games get display names; any other game uses its enum constant name.
     */
    private static String label(RomPokemonRecord.SourceGame game, EssentialsSaveReader.EssentialsPokemon mon) {
        return switch (game) {
            case INSURGENCE -> "Pokémon Insurgence";
            case INFINITE_FUSION -> "Pokémon Infinite Fusion";
            case INFINITY -> "Pokémon Infinity";
            case XENOVERSE -> "Pokémon Xenoverse";
            default -> game.name();
        };
    }

    private static Species byName(String id) {
        if (id == null || id.isEmpty()) return null;
        // Invalid identifiers make the lookup throw, and that is reported as no species.
        try { return PokemonSpecies.getByName(id); } catch (RuntimeException invalidIdentifier) { return null; }
    }

    /** The slot's move symbols as stored. */
    static java.util.List<String> moveIds(EssentialsSaveReader.EssentialsPokemon ep) {
        // Returns the slot's move list directly, without the known-move filtering that convert
        // applies.
        return ep.moveSymbols();
    }

}
