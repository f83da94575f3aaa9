package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Reference-table access for the upward-compatibility pipeline. Tables are read from an optional
 * override directory or from the bundled data/romtransfer/upward/ resources. Personal tables are raw
 * byte arrays; the rest are TSV or line-per-entry text files.
 */
public final class UpwardData {
    /**
     * Value gen4ItemFromGen3 returns for a Gen3 item id outside the mapping table.
     */
    public static final int ITEM_NAN = 128;

    private UpwardData() {}

    // Optional directory overriding the bundled tables, set via the romtransfer.upward.data system property.
    private static Path dir() { var p = System.getProperty("romtransfer.upward.data"); return p == null ? null : Path.of(p); }

    static byte[] bytes(String name) {
        try {
            Path d = dir();
            // A file in the override directory wins; any table it lacks still comes from the
            // bundled resources.
            if (d != null && Files.exists(d.resolve(name))) return Files.readAllBytes(d.resolve(name));
            try (var in = UpwardData.class.getResourceAsStream("/data/romtransfer/upward/" + name)) {
                // A missing table surfaces as UncheckedIOException. Thrown while H initializes, it
                // leaves H unusable for the rest of the run.
                if (in == null) throw new IOException("missing upward data file " + name);
                return in.readAllBytes();
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static List<String> lines(String name) {
        String s = new String(bytes(name), StandardCharsets.UTF_8);
        // Drop a leading byte-order mark, otherwise the first row's index would fail to parse.
        if (!s.isEmpty() && s.charAt(0) == 0xFEFF) s = s.substring(1);
        var out = new java.util.ArrayList<String>();
        // Limit -1 keeps trailing empty strings, so a file ending in a newline yields a final ""
        // entry. CRLF endings are cut back to the line text.
        for (var l : s.split("\n", -1)) { if (l.endsWith("\r")) l = l.substring(0, l.length() - 1); out.add(l); }
        return out;
    }

    // ---- index-keyed integer tables from "<idx>\t<value>" TSV (PP, items, species maps) ----
    private static int[] tsvIntTable(String name) {
        // Indices the file omits read as 0, and a repeated index keeps its last value. An empty
        // file gives the one-element table {0}.
        var m = new java.util.HashMap<Integer, Integer>();
        int max = 0;
        for (var l : lines(name)) {
            if (l.isBlank() || l.startsWith("#")) continue;
            // Each row needs a tab and two decimal integers; a short row or a bad number throws.
            // Indices must be non-negative.
            var p = l.split("\t"); int k = Integer.parseInt(p[0].trim());
            m.put(k, Integer.parseInt(p[1].trim())); max = Math.max(max, k);
        }
        var r = new int[max + 1]; m.forEach((k, v) -> r[k] = v); return r;
    }

    // ---- Gen3 internal / Gen4 -> Unicode character maps, "<hexIdx>\t<hexCp>" (-1 = none) ----
    private static int[] charTable(String name) {
        var rows = new java.util.ArrayList<int[]>(); int max = 0;
        for (var l : lines(name)) {
            if (l.isBlank() || l.startsWith("#")) continue;
            // Both columns are hex and are not trimmed. "-1" marks a glyph with no Unicode
            // mapping, as do indices the file omits.
            var p = l.split("\t"); int idx = Integer.parseInt(p[0], 16);
            int cp = p[1].equals("-1") ? -1 : Integer.parseInt(p[1], 16);
            rows.add(new int[]{idx, cp}); max = Math.max(max, idx);
        }
        var t = new int[max + 1]; java.util.Arrays.fill(t, -1); for (var r : rows) t[r[0]] = r[1]; return t;
    }

    /**
     * Holder class: every table loads together on first use of any lookup below. JVM class
     * initialization runs that load once, even across threads.
     */
    private static final class H {
        static final byte[] G3 = UpwardData.bytes("gen3_personal_fr.bin");
        static final byte[] G4 = UpwardData.bytes("gen4_personal_pt.bin");
        static final byte[] B2W2 = UpwardData.bytes("pkhex_personal_b2w2.bin");
        static final byte[] AO = UpwardData.bytes("pkhex_personal_ao.bin");
        static final byte[] XY = UpwardData.bytes("pkhex_personal_xy.bin");
        static final byte[] UU = UpwardData.bytes("pkhex_personal_uu.bin");
        static final byte[] SM = UpwardData.bytes("pkhex_personal_sm.bin");
        static final int[] PP4 = UpwardData.tsvIntTable("pp_gen4.tsv");
        static final int[] PP5 = UpwardData.tsvIntTable("pp_gen5_pkhex.tsv");
        static final int[] PP6 = UpwardData.tsvIntTable("pp_gen6_pkhex.tsv");
        static final int[] PP7 = UpwardData.tsvIntTable("pp_gen7_pkhex.tsv");
        static final int[] ITEM34 = UpwardData.tsvIntTable("items_gen3_to_gen4.tsv");
        static final int[] G3INT = UpwardData.tsvIntTable("species_gen3_internal_to_national.tsv");
        static final int[] CH3EN = UpwardData.charTable("chars_gen3_en.tsv"), CH3JP = UpwardData.charTable("chars_gen3_jp.tsv"), CH4 = UpwardData.charTable("chars_gen4.tsv");
        static final java.util.Map<Integer, Integer> CH4REV = new java.util.HashMap<>();
        static final java.util.Map<Integer, String[]> NAMES = new java.util.HashMap<>();
        static { for (int i = CH4.length - 1; i >= 0; i--) if (CH4[i] >= 0) CH4REV.put(CH4[i], i);
            // Language id 6 has no name list; speciesName treats it like any unknown id and falls
            // back to English.
            String[][] langs = {{"1", "ja"}, {"2", "en"}, {"3", "fr"}, {"4", "it"}, {"5", "de"}, {"7", "es"}, {"8", "ko"}};
            for (var l : langs) NAMES.put(Integer.parseInt(l[0]), UpwardData.lines("species_" + l[1] + ".txt").toArray(new String[0])); }
    }

    // ---- miscellaneous scalar lookups served by the tables above ----
    public static int nationalFromGen3Internal(int i) { return i > 0 && i < H.G3INT.length ? H.G3INT[i] : 0; }
    /**
     * Gen3 entries are 28 bytes. The second ability is used only when asked for and nonzero, else
     * the first. There is no bounds check, so a species past the table throws.
     */
    public static int gen3Ability(int n, boolean twoSlot) { int o = n * 28; return twoSlot && (H.G3[o + 23] & 0xFF) != 0 ? (H.G3[o + 23] & 0xFF) : H.G3[o + 22] & 0xFF; }
    public static int gen3Ability1(int n) { return H.G3[n * 28 + 22] & 0xFF; }
    public static int gen3Ability2(int n) { return H.G3[n * 28 + 23] & 0xFF; }
    public static int gen3GrowthRate(int n) { return H.G3[n * 28 + 19] & 0xFF; }
    public static int gen3GenderRatio(int n) { return H.G3[n * 28 + 16] & 0xFF; }
    /**
     * Gen4 entries are 44 bytes, with the same field offsets as Gen3 for these four values.
     */
    public static int gen4GenderRatio(int n) { return H.G4[n * 44 + 16] & 0xFF; }
    public static int gen4GrowthRate(int n) { return H.G4[n * 44 + 19] & 0xFF; }
    public static int gen4Ability1(int n) { return H.G4[n * 44 + 22] & 0xFF; }
    public static int gen4Ability2(int n) { return H.G4[n * 44 + 23] & 0xFF; }

    // ---- offset of a species/form entry; forms > 0 resolve via the form index at +0x1C and form count at +0x20 ----
    private static int entry(byte[] t, int stride, int species, int form) {
        int b = species * stride;
        // Form k lives at entry fi + k - 1: form index 800 with form 2 gives entry 801 at offset
        // 801 * stride. A zero form index or a form at or past the count falls back to the base
        // entry.
        if (form > 0) {
            int fi = (t[b + 0x1C] & 0xFF) | (t[b + 0x1D] & 0xFF) << 8, fc = t[b + 0x20] & 0xFF;
            if (fi != 0 && form < fc) b = (fi + form - 1) * stride;
        }
        return b;
    }

    /** Per-game Gen5-7 personal tables. */
    public enum Personal {
        /**
         * Entry size in bytes for each game's table. USUM shares the SM stride but reads its own
         * file.
         */
        B2W2(0x4C), XY(0x40), AO(0x50), SM(0x54), USUM(0x54);
        final int size; Personal(int s) { size = s; }
        byte[] table() { return switch (this) { case B2W2 -> H.B2W2; case XY -> H.XY; case AO -> H.AO; case SM -> H.SM; case USUM -> H.UU; }; }
        /** @return ability byte at {@code 0x18 + idx} of the entry. */
        public int abilityAt(int species, int form, int idx) { var t = table(); return t[entry(t, size, species, form) + 0x18 + idx] & 0xFF; }
        /** @return base friendship (byte). */
        public int baseFriendship(int species, int form) { var t = table(); return t[entry(t, size, species, form) + 0x14] & 0xFF; }
        /** @return gender ratio byte (0 = always male, 254 = always female, 255 = genderless). */
        public int genderRatio(int species, int form) { var t = table(); return t[entry(t, size, species, form) + 0x12] & 0xFF; }
        /** @return growth-rate id 0..5 (byte at 0x15). */
        public int growth(int species, int form) { var t = table(); return t[entry(t, size, species, form) + 0x15] & 0xFF; }
    }

    // ---- gender from PID low byte + species gender ratio: 0 male, 1 female, 2 genderless ----
    public static int genderFromPid(long pid, int ratio) { if (ratio == 255) return 2; if (ratio == 254) return 1; if (ratio == 0) return 0; return (pid & 0xFF) < ratio ? 1 : 0; }

    // ---- growth-rate experience curves ----
    public static long expForLevel(int growth, int n) {
        // Level 1 and below need no experience. The cube is taken in long, and each curve
        // multiplies before dividing, so reordering changes the integer truncation.
        if (n <= 1) return 0; long n3 = (long) n * n * n;
        return switch (growth) {
            case 0 -> n3;                                                   // Medium Fast
            // In the 69-98 band the factor is floored first. Level 70 gives (1911 - 700) / 3 =
            // 403, then 343000 * 403 / 500 = 276458.
            case 1 -> n <= 50 ? n3 * (100 - n) / 50L : n <= 68 ? n3 * (150 - n) / 100L : n <= 98 ? n3 * ((1911 - 10L * n) / 3L) / 500L : n3 * (160 - n) / 100L; // Erratic
            case 2 -> n <= 15 ? n3 * ((n + 1) / 3 + 24) / 50L : n <= 36 ? n3 * (n + 14) / 50L : n3 * (n / 2 + 32) / 50L; // Fluctuating
            // Level 2 gives 9 - 60 + 200 - 140 = 9.
            case 3 -> 6 * n3 / 5 - 15 * (long) n * n + 100L * n - 140;     // Medium Slow
            case 4 -> 4 * n3 / 5;                                           // Fast
            case 5 -> 5 * n3 / 4;                                           // Slow
            default -> throw new IllegalArgumentException("growth " + growth); };
    }
    /**
     * The result is at least 1 and capped at 100. Exp below the level-2 threshold, negative
     * included, gives 1. Medium Fast with 1000 exp gives 10, because level 11 needs 1331.
     */
    public static int levelFromExp(int growth, long exp) { int l = 1; while (l < 100 && exp >= expForLevel(growth, l + 1)) l++; return l; }

    // ---- per-move base PP, 0 when the move is outside the table ----
    public static int basePP(int gen, int move) { int[] t = switch (gen) { case 4 -> H.PP4; case 5 -> H.PP5; case 6 -> H.PP6; case 7 -> H.PP7; default -> throw new IllegalArgumentException(); }; return move >= 0 && move < t.length ? t[move] : 0; }
    /**
     * Each PP Up adds a fifth, floored: base 35 with 3 ups is 56, and base 5 with 3 ups is 8.
     * ppUps is not clamped.
     */
    public static int maxPP(int gen, int move, int ppUps) { return basePP(gen, move) * (5 + ppUps) / 5; }

    // ---- Gen3 item -> Gen4 item, ITEM_NAN when out of range ----
    public static int gen4ItemFromGen3(int item3) { return item3 >= 0 && item3 < H.ITEM34.length ? H.ITEM34[item3] : ITEM_NAN; }

    // ---- fixed-width Gen3 internal / Gen4 string glyph -> Unicode ----
    /** @return the Unicode char for a Gen3 internal byte (EN/JP static table), or -1 if unmapped. */
    public static int gen3Char(int glyph, boolean japanese) { return (japanese ? H.CH3JP : H.CH3EN)[glyph & 0xFF]; }
    /** @return the Unicode char for a Gen4 two-byte value, or -1 if unmapped. */
    public static int gen4Char(int value) { return value >= 0 && value < H.CH4.length ? H.CH4[value] : -1; }
    /** @return the Gen4 two-byte value for a Unicode char, or -1 if it has no Gen4 glyph. */
    public static int gen4Value(int cp) { var v = H.CH4REV.get(cp); return v == null ? -1 : v; }

    // ---- species display names by native language (id: 1 JP,2 EN,3 FR,4 IT,5 DE,7 ES,8 KO), English fallback ----
    public static String speciesName(int national, int lang) { var n = H.NAMES.get(lang); if (n == null) n = H.NAMES.get(2); return national >= 0 && national < n.length ? n[national] : ""; }
    /** Gen 3/4 form: upper-case outside JP/KO, French accented E/I plain, apostrophe restored in species 83's name. */
    public static String speciesNameGen34(int national, int lang) {
        String n = speciesName(national, lang);
        if (lang == 1 || lang == 8) return n;
        // Locale.ROOT keeps upper-casing independent of the JVM's default locale.
        var r = new StringBuilder(n.toUpperCase(Locale.ROOT));
        if (lang == 3) for (int i = 0; i < r.length(); i++) { char c = r.charAt(i); if (c == '\u00C8' || c == '\u00C9' || c == '\u00CA') r.setCharAt(i, 'E'); else if (c == '\u00CF') r.setCharAt(i, 'I'); }
        // Only EN, IT and ES get the apostrophe, always at the second-to-last position. Names
        // shorter than two characters are left alone.
        if (national == 83 && (lang == 2 || lang == 4 || lang == 7) && r.length() >= 2) r.setCharAt(r.length() - 2, '\'');
        return r.toString();
    }
    /**
     * Later generations keep the list's casing and accents unchanged.
     */
    public static String speciesNameGen6(int national, int lang) { return speciesName(national, lang); }
}
