/*
 * Maps a ROM move id that may have been cut short onto one registered move name. recover is the
 * only entry point: it checks the cache, copies the current Moves.names() list, tries
 * uniquePrefixMatch and then uniqueAnchoredMatch, and caches whatever comes back, null included.
 * Both matchers give up with null as soon as a second candidate qualifies, so an ambiguous id
 * yields no answer rather than a guess. Registry names are lowercased but the input is not, so
 * only lowercase ids can match.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Moves;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public final class RomMoveNameRecovery {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * recover returns null for ids shorter than this without touching the cache or the registry.
     */
    private static final int MIN_TRUNCATABLE_LENGTH = 10;

    private static final int HEAD_ANCHOR = 4;

    private static final int TAIL_ANCHOR = 3;

    /**
     * Minimum share of the longer string covered by the common subsequence; a 14-letter id sharing
     * 13 letters with an 18-letter name scores 13/18 ≈ 0.722 and passes.
     */
    private static final double MIN_SUBSEQUENCE_RATIO = 0.72;
    /**
     * Unbounded, and guarded only by recover being synchronized; null values record ids already
     * known to have no match.
     */
    private static final Map<String, String> CACHE = new HashMap<>();

    private RomMoveNameRecovery() {}

    public static synchronized String recover(String romMoveId) {
        if (romMoveId == null || romMoveId.length() < MIN_TRUNCATABLE_LENGTH) return null;
        // containsKey rather than a null check on get, so cached failures also return at once.
        if (CACHE.containsKey(romMoveId)) return CACHE.get(romMoveId);
        String resolved = null;
        try {
            List<String> registered = new ArrayList<>(Moves.names());
            resolved = uniquePrefixMatch(romMoveId, registered);
            if (resolved == null) resolved = uniqueAnchoredMatch(romMoveId, registered);
        } catch (Throwable registryUnavailable) {
            // Nothing is cached here, so a later call tries again once the registry can be read.
            return null;
        }
        CACHE.put(romMoveId, resolved);
        if (resolved != null) {
            LOGGER.info("[transfershit] recovered truncated ROM move name \"{}\" as \"{}\"",
                    romMoveId, resolved);
        }
        return resolved;
    }

    private static String uniquePrefixMatch(String romMoveId, List<String> registered) {
        String only = null;
        for (String candidate : registered) {
            String id = candidate.toLowerCase(Locale.ROOT);
            // Only names strictly longer than the input count, so "thunderpun" can resolve to
            // "thunderpunch" but an exact match is never returned here.
            if (id.length() <= romMoveId.length() || !id.startsWith(romMoveId)) continue;
            if (only != null) return null;
            only = id;
        }
        return only;
    }

    private static String uniqueAnchoredMatch(String romMoveId, List<String> registered) {
        String only = null;
        for (String candidate : registered) {
            String id = candidate.toLowerCase(Locale.ROOT);
            if (id.length() <= romMoveId.length()) continue;
            // regionMatches returns false rather than throwing when either string is too short.
            if (id.length() < HEAD_ANCHOR || !romMoveId.regionMatches(0, id, 0, HEAD_ANCHOR)) continue;
            if (id.length() < TAIL_ANCHOR
                    || !romMoveId.substring(romMoveId.length() - TAIL_ANCHOR)
                            .equals(id.substring(id.length() - TAIL_ANCHOR))) continue;
            // Runs last because it costs length-of-id times length-of-name steps per surviving
            // candidate.
            if (subsequenceRatio(romMoveId, id) < MIN_SUBSEQUENCE_RATIO) continue;
            if (only != null) return null;
            only = id;
        }
        return only;
    }

    /**
     * Longest-common-subsequence length over the longer length, kept in two rolling rows so memory
     * is one row of b's length.
     */
    private static double subsequenceRatio(String a, String b) {
        int n = a.length(), m = b.length();
        int[] previous = new int[m + 1];
        int[] current = new int[m + 1];
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                current[j] = a.charAt(i - 1) == b.charAt(j - 1)
                        ? previous[j - 1] + 1
                        : Math.max(previous[j], current[j - 1]);
            }
            // Rows swap so previous always holds row i; after the loop it holds the last row, and
            // previous[m] is the full subsequence length.
            int[] swap = previous;
            previous = current;
            current = swap;
            Arrays.fill(current, 0);
        }
        return (double) previous[m] / Math.max(n, m);
    }
}
