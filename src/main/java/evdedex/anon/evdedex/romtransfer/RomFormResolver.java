package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Resolve an imported ROM mon's form to a {@link FormData}.
 *
 * Matching prefers a declared NAME and falls back to one of the form's ASPECTS. A name must be a
 * real form of the species, and an aspect must belong to exactly one form. Whatever cannot be
 * matched returns null, with a warning logged once per (species, name, aspect).
 */
public final class RomFormResolver {
    private static final Logger LOGGER = LogUtils.getLogger();
    private RomFormResolver() {}

    /**
     * The form for a ROM mon, or null to leave it in its species' default form. Null for a null
     * species, a mon carrying neither a usable name nor an aspect, or a name/aspect no single form
     * satisfies.
     */
    public static FormData resolve(Species species, String name, String aspect) {
        // Without a species there are no forms to search.
        if (species == null) return null;
        if (name != null) {
            FormData declared = species.getFormByName(name);
            // getFormByName can return a different form for an unknown name, so confirm the name matches.
            if (declared != null && name.equalsIgnoreCase(declared.getName())) return declared;
        }
        // No usable name: find the form by its aspect, exact first, then with a known suffix stripped.
        if (aspect != null && !aspect.isEmpty()) {
            // Locale.ROOT keeps the lowercasing from depending on the server's default locale.
            String slug = aspect.toLowerCase(java.util.Locale.ROOT);
            FormData fromAspect = matchByAspect(species, slug);
            if (fromAspect != null) return fromAspect;
            // The shortened form is only tried when no exact slug matched, so it can never shadow one.
            String trimmed = shorten(slug);
            // The lookup is only repeated when shorten actually changed the slug.
            if (!trimmed.equals(slug)) {
                fromAspect = matchByAspect(species, trimmed);
                if (fromAspect != null) return fromAspect;
            }
            // Warnings are deduplicated per species, name and aspect. A null name appears as
            // "null" in the key. A missing aspect logs nothing.
            if (WARNED.add(species.getName() + "|" + name + "|" + aspect))
                LOGGER.warn("[transfershit] no form matched name \"{}\" or aspect \"{}\" on {} - this pack has no such form. Forms present: {}", name, aspect, species.getName(), formNames(species));
        }
        return null;
    }
    /**
     * A concurrent set, so resolve may be called from several threads.
     */
    private static final java.util.Set<String> WARNED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * A shorter spelling of the same aspect, for the aspect probe only: "gigantamax" becomes
     * "gmax", otherwise one known suffix is stripped. Returns the slug unchanged if none applies.
     */
    private static String shorten(String slug) {
        // Only one rewrite applies: either gigantamax becomes gmax, or the first matching suffix
        // is stripped. For example, "origin-forme" becomes "origin".
        if (slug.equals("gigantamax")) return "gmax";
        // The length check keeps a bare suffix such as "-form" from being stripped to an empty
        // slug.
        for (String suffix : new String[]{"-form", "-type", "-forme", "-mode", "-style", "-trim", "-cloak"})
            if (slug.endsWith(suffix) && slug.length() > suffix.length())
                return slug.substring(0, slug.length() - suffix.length());
        return slug;
    }

    /**
     * The one form among {@link FormData#getAspects()} carrying the slug, or null.
     * A slug on two forms is ambiguous, so it is refused and logged.
     */
    private static FormData matchByAspect(Species species, String slug) {
        FormData match = null;
        for (FormData form : species.getForms()) {
            if (!form.getAspects().contains(slug)) continue;
            // A second form carrying the slug makes it ambiguous, so null is returned. This
            // warning is not deduplicated.
            if (match != null) {
                LOGGER.warn("[transfershit] aspect \"{}\" is ambiguous on {} - arriving as the base form. Forms present: {}", slug, species.getName(), formNames(species));
                return null;
            }
            match = form;
        }
        return match;
    }

    private static String formNames(Species s) {
        StringBuilder sb = new StringBuilder();
        for (FormData f : s.getForms()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(f.getName()).append(f.getAspects());
        }
        // A species with no forms is listed as "(none)" rather than an empty string.
        return sb.length() == 0 ? "(none)" : sb.toString();
    }
}
