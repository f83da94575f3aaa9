/*
 * Settles a Pokemon's choice-based species features deterministically from a seed while keeping
 * its moves as they were. stabilize stashes the seed, applies features supplied by the record,
 * then walks the species' feature providers. Choices that decide a form are pinned to the choice
 * implied by forced aspects or the standard form. Other choices whose default is "random" and
 * whose key is not in gameDataKeys get a choice picked by hashing the seed with the key. A move
 * snapshot taken first is restored in finally if any step altered the move set, and errors are
 * swallowed.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CosmeticFeatures {

    /**
     * Lazily built cache for gameDataKeys; volatile so a published set is visible to other
     * threads. Concurrent first calls may each build a set and store their own copy.
     */
    private static volatile Set<String> gameDataKeys;

    private CosmeticFeatures() {}

    public static void stabilize(Pokemon pokemon, long seed, Map<String, String> recordFeatures) {
        // Taken before any feature work so that the finally block can detect move changes caused
        // by the steps below.
        MoveSnapshot recordMoves = MoveSnapshot.of(pokemon);
        try {
            RomOriginData.stashSecretSeed(pokemon, seed);

            Set<String> skip = new HashSet<>();
            if (recordFeatures != null && !recordFeatures.isEmpty()) {
                SwitchToPokemonConverter.applyFeatures(pokemon, SwitchToPokemonConverter.features(recordFeatures));
                // Keys supplied by the record are skipped in the provider loop so that they are
                // not overwritten.
                skip.addAll(recordFeatures.keySet());
            }

            // Union of the aspects of the standard form and every form. A choice counts as
            // form-deciding when any of its formatted aspects appears here.
            Set<String> formAspects = new HashSet<>(
                    pokemon.getSpecies().getStandardForm().getAspects());
            for (FormData form : pokemon.getSpecies().getForms())
                formAspects.addAll(form.getAspects());

            List<SpeciesFeature> pinned = new ArrayList<>();
            List<SpeciesFeature> formPins = new ArrayList<>();
            FormData chosen = pokemon.getForm();
            Set<String> forced = new HashSet<>(pokemon.getForcedAspects());
            for (SpeciesFeatureProvider<?> provider :
                    SpeciesFeatures.getFeaturesFor(pokemon.getSpecies())) {
                FeatureChoices.ChoiceView choice = FeatureChoices.view(provider);
                if (choice == null) continue;
                List<String> choices = choice.choices();
                // Providers that are not choice-shaped, or that have no choices or keys, are
                // ignored; the first key names the feature to pin.
                if (choices == null || choices.isEmpty() || choice.keys().isEmpty()) continue;
                String key = choice.keys().get(0);
                if (skip.contains(key)) continue;

                boolean decidesForm = false;
                for (String aspect : choice.allAspects())
                    if (formAspects.contains(aspect)) decidesForm = true;
                if (decidesForm) {
                    // Forced aspects decide first. standardChoice is consulted only when nothing
                    // is forced, so forced aspects that name none of these choices leave want null
                    // and nothing is pinned.
                    String want = choiceFor(choice, forced);
                    if (want == null && forced.isEmpty()) want = standardChoice(choice, pokemon);
                    // For sword_form the move set decides: a move named "secretsword" gives
                    // "resolute", otherwise "ordinary". With the default format, an existing
                    // forced "ordinary-form" or "resolute-form" is swapped to match. Forced
                    // aspects are written back only if one of the two was present.
                    if ("sword_form".equals(key)) {
                        boolean sword = false;
                        for (Move mv : pokemon.getMoveSet().getMoves())
                            if ("secretsword".equals(mv.getName())) sword = true;
                        want = sword ? "resolute" : "ordinary";
                        String format = choice.aspectFormat() == null
                                ? "{{choice}}-form" : choice.aspectFormat();
                        Set<String> kept = new HashSet<>(pokemon.getForcedAspects());
                        boolean had = kept.removeIf(a -> a.equals(format.replace("{{choice}}", "ordinary"))
                                || a.equals(format.replace("{{choice}}", "resolute")));
                        if (had) {
                            kept.add(format.replace("{{choice}}", want));
                            pokemon.setForcedAspects(kept);
                        }
                    }
                    if (want != null) formPins.add(new StringSpeciesFeature(key, want));
                    continue;
                }

                // Choices that do not decide a form are pinned only when their default is
                // "random"; other defaults are left alone.
                if (!"random".equals(choice.defaultChoice())) continue;
                if (gameDataKeys().contains(key)) continue;
                // For example, with three choices pick returns 0, 1 or 2, and the same seed and
                // key always give the same index.
                pinned.add(new StringSpeciesFeature(key, choices.get(pick(seed, key, choices.size()))));
            }
            if (!pinned.isEmpty()) SwitchToPokemonConverter.applyFeatures(pokemon, pinned);
            // Form pins go after the other pins. After refreshing aspects, the previous form is
            // restored if it has aspects and the Pokemon still carries all of them; otherwise
            // updateForm picks the form again.
            if (!formPins.isEmpty()) {
                SwitchToPokemonConverter.applyFeatures(pokemon, formPins);
                pokemon.updateAspects();
                boolean keeps = !chosen.getAspects().isEmpty()
                        && pokemon.getAspects().containsAll(chosen.getAspects());
                if (!keeps) pokemon.updateForm();
                else if (!pokemon.getForm().equals(chosen)) pokemon.setForm(chosen);
            }

            // This refresh also covers runs where only random pins were applied.
            pokemon.updateAspects();
        } catch (Throwable ignored) {
            // Cosmetic stabilization is best-effort.
        } finally {
            // Runs even after an exception. A null snapshot, from an empty or unreadable move set,
            // restores nothing.
            if (recordMoves != null) recordMoves.restoreIfChanged(pokemon);
        }
    }

    /**
     * Per-slot move names, current PP and raised PP stages; the two arrays are indexed in parallel
     * with names.
     */
    private record MoveSnapshot(List<String> names, int[] pp, int[] ups) {

        static MoveSnapshot of(Pokemon pokemon) {
            try {
                List<Move> moves = pokemon.getMoveSet().getMoves();
                if (moves.isEmpty()) return null;
                List<String> names = new ArrayList<>();
                int[] pp = new int[moves.size()];
                int[] ups = new int[moves.size()];
                for (int i = 0; i < moves.size(); i++) {
                    names.add(moves.get(i).getName());
                    pp[i] = moves.get(i).getCurrentPp();
                    ups[i] = moves.get(i).getRaisedPpStages();
                }
                return new MoveSnapshot(names, pp, ups);
            } catch (Throwable unreadable) {
                return null;
            }
        }

        void restoreIfChanged(Pokemon pokemon) {
            try {
                List<Move> now = pokemon.getMoveSet().getMoves();
                // A different move count, or any slot differing in name, PP or stages, rewrites
                // the whole set through exactMoves.
                boolean same = now.size() == names.size();
                for (int i = 0; same && i < now.size(); i++) {
                    Move m = now.get(i);
                    same = m.getName().equals(names.get(i))
                            && m.getCurrentPp() == pp[i] && m.getRaisedPpStages() == ups[i];
                }
                if (!same) RomToPokemonConverter.exactMoves(pokemon, names, pp, ups);
            } catch (Throwable ignored) {
                // best-effort
            }
        }
    }

    /**
     * Returns the first choice, in choice order, whose formatted aspect is in the set. Returns
     * null when there is no format or the set is empty.
     */
    private static String choiceFor(FeatureChoices.ChoiceView choice, Set<String> aspects) {
        String format = choice.aspectFormat();
        if (format == null || aspects.isEmpty()) return null;
        for (String c : choice.choices())
            if (aspects.contains(format.replace("{{choice}}", c))) return c;
        return null;
    }

    /**
     * Returns the choice that keeps the standard form, or null if no single choice can be named.
     * The provider's own aspects are removed from the Pokemon's aspects; then, for each choice,
     * the code tests whether those aspects plus the choice's aspect cover a non-standard form that
     * includes it. Example: choices a and b, format "{{choice}}-form", and a form "B" with aspects
     * [b-form]: b reaches B, so a alone keeps the standard form and is returned. With several such
     * choices, the default is returned only if it is among them.
     */
    static String standardChoice(FeatureChoices.ChoiceView choice, Pokemon pokemon) {
        String format = choice.aspectFormat();
        List<String> choices = choice.choices();
        if (format == null || choices == null || choices.isEmpty()) return null;
        // A default that is neither "random" nor one of the listed choices gives null straight
        // away.
        if (!"random".equals(choice.defaultChoice()) && !choices.contains(choice.defaultChoice())) return null;

        Set<String> own = new HashSet<>();
        for (String c : choices) own.add(format.replace("{{choice}}", c));
        Set<String> base = new HashSet<>(pokemon.getAspects());
        base.removeAll(own);
        String standardName = pokemon.getSpecies().getStandardForm().getName();
        List<String> standardMaking = new ArrayList<>();
        boolean decides = false;
        for (String c : choices) {
            String aspect = format.replace("{{choice}}", c);
            Set<String> with = new HashSet<>(base);
            with.add(aspect);
            boolean nonStandard = false;
            for (FormData form : pokemon.getSpecies().getForms()) {
                if (form.getName().equals(standardName)) continue;
                if (form.getAspects().contains(aspect) && with.containsAll(form.getAspects())) {
                    nonStandard = true;
                    break;
                }
            }
            if (nonStandard) decides = true;
            else standardMaking.add(c);
        }
        // When no choice reaches a non-standard form, the choice does not decide the form, so null
        // is returned.
        if (!decides || standardMaking.isEmpty()) return null;
        if (standardMaking.size() == 1) return standardMaking.get(0);
        return standardMaking.contains(choice.defaultChoice()) ? choice.defaultChoice() : null;
    }

    /**
     * Keys whose values come from game data: a fixed list plus every feature key in the rows of
     * both form tables. stabilize never randomizes these.
     */
    static Set<String> gameDataKeys() {
        Set<String> keys = gameDataKeys;
        if (keys == null) {
            keys = new HashSet<>(Set.of("character", "face_spots", "face_spots2",
                    "left_ear_spots", "right_ear_spots", "special_spots",
                    "vivillon_wings", "cocoon_species", "decoration", "gimmighoul_coins"));
            for (Gen67FormTable.Row row : Gen67FormTable.rows())
                keys.addAll(row.features().keySet());
            for (Gen89FormTable.Row row : Gen89FormTable.rows())
                keys.addAll(row.features().keySet());
            gameDataKeys = keys;
        }
        return keys;
    }

    // Mixes seed and key into a hash, then maps it into [0, bound).
    static int pick(long seed, String key, int bound) {
        int h = (int) seed + key.hashCode() * 0x9E3779B9;
        h ^= h >>> 16; h *= 0x85EBCA6B; h ^= h >>> 13; h *= 0xC2B2AE35; h ^= h >>> 16;
        // The hash, read as unsigned, is multiplied by bound and its high 32 bits are kept. For
        // example, h = 0x80000000 with bound 3 gives 6442450944 >>> 32 = 1.
        return (int) ((h & 0xFFFFFFFFL) * bound >>> 32);
    }
}
