/*
 * Maps names from transferred data onto the spellings a species actually registers, comparing
 * strings through norm so case and a set of separator characters are ignored. features rewrites
 * feature names and choice values against the species' feature providers, aspects and firstAspect
 * resolve aspect strings against form aspects and provider keys, and formName resolves form names.
 * When the species data or the feature registry throws, each method falls back to returning its
 * input unchanged.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.feature.ChoiceSpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ContentNames {

    private ContentNames() {}

    static String norm(String s) {
        // Lowercases and strips whitespace, underscores, hyphens, straight and curly apostrophes
        // and dots, so "Sword_Form" and "sword-form" both become "swordform". A null input becomes
        // the empty string.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-'’.]", "");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<SpeciesFeature> features(Species species, List<SpeciesFeature> features) {
        if (species == null || features == null || features.isEmpty()) return features;

        // byKey lists every provider under each normalized key it declares. Choice providers
        // expose keys directly; any other provider is asked through keysOf.
        Map<String, List<SpeciesFeatureProvider<?>>> byKey = new HashMap<>();
        try {
            for (SpeciesFeatureProvider<?> p : SpeciesFeatures.getFeaturesFor(species)) {
                List<String> keys = p instanceof ChoiceSpeciesFeatureProvider c
                        ? c.getKeys() : keysOf(p);
                for (String k : keys)
                    byKey.computeIfAbsent(norm(k), n -> new ArrayList<>()).add(p);
            }
        } catch (Throwable no_registry) {
            return features;
        }

        List<SpeciesFeature> out = new ArrayList<>();
        for (SpeciesFeature f : features) {
            // A feature whose normalized name matches no provider key is passed through as it is.
            List<SpeciesFeatureProvider<?>> providers = byKey.getOrDefault(norm(f.getName()), List.of());
            if (providers.isEmpty()) {
                out.add(f);
                continue;
            }

            // One feature can match several providers. Each provider's canonical key is its first
            // key, or the feature's own name when it has none, and done keeps the feature from
            // being emitted twice under the same key.
            Set<String> done = new HashSet<>();
            for (SpeciesFeatureProvider<?> p : providers) {
                String key = p instanceof ChoiceSpeciesFeatureProvider c && !c.getKeys().isEmpty()
                        ? c.getKeys().get(0)
                        : !keysOf(p).isEmpty() ? keysOf(p).get(0) : f.getName();
                if (!done.add(key)) continue;
                if (f instanceof StringSpeciesFeature s) {
                    String value = s.getValue();
                    if (p instanceof ChoiceSpeciesFeatureProvider c) {
                        // When the value is not an exact choice, any choice that is equal under
                        // norm replaces it; if several match, the last one wins. A value that
                        // matches nothing is kept.
                        if (!FeatureChoices.of(c).contains(value))
                            for (String choice : FeatureChoices.of(c)) if (norm(choice).equals(norm(value))) value = choice;
                    }
                    // The original object is reused when both key and value are unchanged;
                    // otherwise a new feature carries the canonical spelling.
                    out.add(key.equals(s.getName()) && value.equals(s.getValue())
                            ? f : new StringSpeciesFeature(key, value));
                } else if (f instanceof FlagSpeciesFeature flag) {
                    out.add(key.equals(flag.getName())
                            ? f : new FlagSpeciesFeature(key, flag.getEnabled()));
                } else {
                    // Other feature types are copied unchanged, once per distinct canonical key.
                    out.add(f);
                }
            }
        }
        return out;
    }

    /**
     * known maps each normalized spelling to the first loaded spelling seen. Sources are the
     * standard form, then each form, then choice aspects or provider keys, and putIfAbsent lets
     * earlier sources win. Unknown aspects are kept as given. The LinkedHashSet keeps input order
     * and merges entries that resolve to the same spelling.
     */
    public static Set<String> aspects(Species species, Collection<String> aspects) {
        Set<String> out = new LinkedHashSet<>();
        if (aspects == null) return out;
        Map<String, String> known = new HashMap<>();
        try {
            if (species != null) {
                for (String a : species.getStandardForm().getAspects()) known.putIfAbsent(norm(a), a);
                for (FormData form : species.getForms())
                    for (String a : form.getAspects()) known.putIfAbsent(norm(a), a);

                for (SpeciesFeatureProvider<?> p : SpeciesFeatures.getFeaturesFor(species)) {
                    if (p instanceof ChoiceSpeciesFeatureProvider c) {
                        for (String a : c.getAllAspects()) known.putIfAbsent(norm(a), a);
                    } else {
                        for (String k : keysOf(p)) known.putIfAbsent(norm(k), k);
                    }
                }
            }
        } catch (Throwable no_registry) {
            // On failure the partial known map is dropped and the input is copied unchanged.
            out.addAll(aspects);
            return out;
        }
        for (String a : aspects) {
            String loaded = known.get(norm(a));
            out.add(loaded != null ? loaded : a);
        }
        return out;
    }

    /**
     * Returns the first registered form name that is equal under norm, or the given name when none
     * matches.
     */
    public static String formName(Species species, String name) {
        if (species == null || name == null) return name;
        try {
            for (FormData form : species.getForms())
                if (norm(form.getName()).equals(norm(name))) return form.getName();
        } catch (Throwable no_forms) {
            // fall through
        }
        return name;
    }

    public static String firstAspect(Species species, List<String> aspects) {
        if (aspects == null || aspects.isEmpty()) return null;
        // Resolves only the first aspect, and returns null for a null or empty list.
        return aspects(species, List.of(aspects.get(0))).iterator().next();
    }

    public static boolean same(String a, String b) {
        // A null argument never compares equal, even to another null.
        return a != null && b != null && norm(a).equals(norm(b));
    }

    @SuppressWarnings("unchecked")
    private static List<String> keysOf(SpeciesFeatureProvider<?> p) {
        try {
            Object keys = p.getClass().getMethod("getKeys").invoke(p);
            if (keys instanceof List<?> list) return (List<String>) list;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // providers without a getKeys accessor contribute no keys
        }
        return List.of();
    }
}
