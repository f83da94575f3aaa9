/*
 * Reads keys, aspect format, default and choices out of species feature providers into a plain
 * ChoiceView. of lists a choice provider's choices through a reflective getChoices call. view
 * builds a ChoiceView directly for ChoiceSpeciesFeatureProvider; for any other object it uses
 * reflective getKeys, getAspectFormat, getDefault and getChoices. It returns null when any of
 * these calls fails or the results have the wrong shape, and callers take null to mean the
 * provider is not a choice.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.feature.ChoiceSpeciesFeatureProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FeatureChoices {

    private FeatureChoices() {}

    public static List<String> of(ChoiceSpeciesFeatureProvider provider) {
        if (provider == null) return List.of();
        try {
            // Only a List result is accepted: null elements are dropped and the rest are turned
            // into strings with toString. Any other result, or a failed call, gives an empty list.
            Method m = provider.getClass().getMethod("getChoices");
            Object v = m.invoke(provider);
            if (v instanceof List<?> list) {
                List<String> out = new ArrayList<>(list.size());
                for (Object o : list) if (o != null) out.add(o.toString());
                return out;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // best-effort; a missing accessor simply contributes no choices
        }
        return List.of();
    }

    public record ChoiceView(List<String> keys, String aspectFormat, String defaultChoice, List<String> choices) {

        /**
         * Substitutes each choice into the format, keeping choice order. For example,
         * "{{choice}}-form" with ordinary and resolute gives ordinary-form and resolute-form.
         * Returns an empty set when there is no format.
         */
        public Set<String> allAspects() {
            Set<String> out = new LinkedHashSet<>();
            if (aspectFormat == null) return out;
            for (String c : choices) out.add(aspectFormat.replace("{{choice}}", c));
            return out;
        }
    }

    public static ChoiceView view(Object provider) {
        if (provider == null) return null;
        try {
            if (provider instanceof ChoiceSpeciesFeatureProvider c) {
                // The choices here come from of, so they are empty when getChoices does not return
                // a List.
                return new ChoiceView(c.getKeys(), c.getAspectFormat(), c.getDefault(), of(c));
            }
            Class<?> k = provider.getClass();
            // All four accessors are invoked before any result is checked, so a single missing
            // method makes the whole view null.
            Object keys = k.getMethod("getKeys").invoke(provider);
            Object format = k.getMethod("getAspectFormat").invoke(provider);
            Object def = k.getMethod("getDefault").invoke(provider);
            Object choices = k.getMethod("getChoices").invoke(provider);
            if (!(keys instanceof List<?> keyList)) return null;
            List<String> choiceList = new ArrayList<>();
            // Weighted choices given as a Map contribute their keys and ignore the weights. A List
            // contributes its elements, and any other type makes the view null.
            if (choices instanceof Map<?, ?> weighted) {
                for (Object o : weighted.keySet()) if (o != null) choiceList.add(o.toString());
            } else if (choices instanceof List<?> list) {
                for (Object o : list) if (o != null) choiceList.add(o.toString());
            } else return null;
            List<String> keyStrings = new ArrayList<>();
            for (Object o : keyList) if (o != null) keyStrings.add(o.toString());
            return new ChoiceView(keyStrings,
                    format == null ? null : format.toString(),
                    def == null ? null : def.toString(), choiceList);
        } catch (ReflectiveOperationException | RuntimeException notAChoice) {
            return null;
        }
    }
}
