package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Locale;

// Resolves a species name that was cut short by up to two characters.
public final class TruncatedNameMatcher {

    /** Shortest name worth guessing from. */
    private static final int MIN_LENGTH = 9;
    /** Most characters a truncated name may be missing. */
    private static final int MAX_DROPPED = 2;

    private TruncatedNameMatcher() {}

    /**
     * The one species whose id is one or two characters longer than the given
     * name, starts with the same letter and contains it as a subsequence;
     * null when none or more than one fits.
     */
    public static Species match(String normalised) {
        // Names shorter than nine characters are never guessed, so short names cannot match many
        // species.
        if (normalised == null || normalised.length() < MIN_LENGTH) return null;
        Species only = null;
        try {
            for (Species candidate : PokemonSpecies.getSpecies()) {
                String id = candidate.showdownId();
                if (id == null) continue;
                id = id.toLowerCase(Locale.ROOT);
                // With n = normalised.length(), only ids of length n+1 or n+2 are considered. For
                // example, "crabominabl" (11) can match "crabominable" (12).
                if (id.length() <= normalised.length()) continue;   // equal is a name, not a truncation
                if (id.length() > normalised.length() + MAX_DROPPED) continue;
                if (id.charAt(0) != normalised.charAt(0)) continue;
                if (!isSubsequence(normalised, id)) continue;
                // A second fit returns null at once, without scanning the rest.
                if (only != null) return null;                      // two species fit: ambiguous
                only = candidate;
            }
            return only;
        } catch (Throwable registryUnavailable) {
            // Species registry not readable: no match.
            return null;
        }
    }

    /** Every letter of {@code shorter} appears in {@code full}, in order. */
    private static boolean isSubsequence(String shorter, String full) {
        int i = 0;
        // A greedy left-to-right match is enough to decide whether one string is a subsequence of
        // another.
        for (int j = 0; j < full.length() && i < shorter.length(); j++) {
            if (shorter.charAt(i) == full.charAt(j)) i++;
        }
        return i == shorter.length();
    }
}
