package evdedex.anon.evdedex.romtransfer.expansion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The species model of the gen-3 expansion ROM family. Every game species id of the ROM
 * is matched against the shipped per-generation species table (1.15.2 or 1.9.4), and the
 * ROM's own names, dex numbers and battle-form flags are checked against that table.
 * Slots past the end of the table are treated as hack-added and classified from the
 * ROM's form-base and battle-form data.
 */
public final class ExpansionSpecies {

    /** The fact kinds this read derives for a game species id. */
    public enum Kind {
        BASE,            // a base species
        REGIONAL_FORM,   // a regional form
        OTHER_FORM,      // another form of a base species
        MEGA,            // battle-only Mega Evolution
        PRIMAL,          // battle-only Primal Reversion
        GMAX,            // Gigantamax form
        BATTLE_ONLY,     // other battle-only form
        CUSTOM,          // hack-added species with no national dex
        EMPTY            // empty slot
    }

    /**
     * One facts row for a game species id. {@code kind} is the stock table's
     * classification unless the ROM's flags say the slot is a battle-only form;
     * {@code stockKind} keeps the stock classification. {@code romName} is what the
     * ROM calls the species, {@code romDexNumber} the ROM's own dex field.
     */
    public static final class Entry {
        public final int id;
        public final int nationalDex;        // stock national dex (0 for empty and custom slots)
        public final String romName;         // display name from the ROM ("" for id 0)
        public final int romDexNumber;       // the ROM's own dex field (0 for id 0)
        public final String expansionConstant; // "SPECIES_…", null for hack-added slots
        public final Kind kind;              // classification after the ROM flag check
        public final Kind stockKind;         // the stock table's classification, null for hack-added slots
        public final int baseSpeciesId;      // the base species this slot is a form of
        public final String cobblemonSpecies; // Cobblemon species id, null when empty/unmapped
        public final String cobblemonForm;   // Cobblemon form for form entries, else null
        public final boolean hackAdded;      // a slot past the end of the stock table
        public final String fallbackCobblemonSpecies; // nearest Cobblemon species for hack-added slots
        public final String note;            // human display hint

        Entry(int id, int nationalDex, String romName, int romDexNumber,
              String expansionConstant, Kind kind, Kind stockKind, int baseSpeciesId,
              String cobblemonSpecies, String cobblemonForm, boolean hackAdded,
              String fallbackCobblemonSpecies, String note) {
            this.id = id;
            this.nationalDex = nationalDex;
            this.romName = romName;
            this.romDexNumber = romDexNumber;
            this.expansionConstant = expansionConstant;
            this.kind = kind;
            this.stockKind = stockKind;
            this.baseSpeciesId = baseSpeciesId;
            this.cobblemonSpecies = cobblemonSpecies;
            this.cobblemonForm = cobblemonForm;
            this.hackAdded = hackAdded;
            this.fallbackCobblemonSpecies = fallbackCobblemonSpecies;
            this.note = note;
        }

        public boolean isEmpty() { return kind == Kind.EMPTY; }
        public boolean isBattleOnly() {
            return kind == Kind.MEGA || kind == Kind.PRIMAL
                    || kind == Kind.GMAX || kind == Kind.BATTLE_ONLY;
        }
        /**
         * A slot carrying this species can be transferred to Cobblemon: it is not
         * empty, not a battle-only form, and maps to a Cobblemon species id.
         */
        public boolean isImportable() {
            return !isEmpty() && !isBattleOnly() && cobblemonSpecies != null;
        }

        @Override
        public String toString() {
            return String.format("%d %s \"%s\" dex %d (rom %d) %s %s%s%s",
                    id, expansionConstant == null ? "(hack-added)" : expansionConstant, romName,
                    nationalDex, romDexNumber, kind, cobblemonSpecies == null ? "-" : cobblemonSpecies,
                    cobblemonForm == null ? "" : "/" + cobblemonForm,
                    note == null || note.isEmpty() ? "" : " [" + note + "]");
        }
    }

    private static final class Row {
        final int id; final String constant; final int dex; final int base;
        final Kind kind; final String cs; final String cf; final String note;
        Row(int id, String constant, int dex, int base, Kind kind, String cs, String cf, String note) {
            this.id = id; this.constant = constant; this.dex = dex; this.base = base;
            this.kind = kind; this.cs = cs; this.cf = cf; this.note = note;
        }
    }

    private final ExpansionRom rom;
    private final List<Entry> entries = new ArrayList<>();
    private final List<String> report = new ArrayList<>();
    private final String tableVersion;
    private int nameMismatches;
    private int dexMismatches;
    private int flagMismatches;

    /** The model for a recognized expansion ROM (1.9.4 or 1.15.x) — table chosen by generation. */
    public static ExpansionSpecies forRom(ExpansionRom rom) throws IOException {
        return new ExpansionSpecies(rom);
    }

    private ExpansionSpecies(ExpansionRom rom) throws IOException {
        this.rom = rom;
        // Any family other than V1_15 uses the 1.9.4 table.
        this.tableVersion = rom.family() == ExpansionRom.Family.V1_15 ? "1.15.2" : "1.9.4";
        List<Row> rows = load("species_" + tableVersion + ".tsv");

        // The first stock id of every Cobblemon species in the table.
        Map<String, Integer> cobIds = new HashMap<>();
        // Rows are in id order, so putIfAbsent keeps the lowest stock id for each Cobblemon
        // species.
        for (Row r : rows) if (r.cs != null) cobIds.putIfAbsent(r.cs, r.id);

        List<String> nameBad = new ArrayList<>();
        List<String> flagBad = new ArrayList<>();
        // The key orders mismatches by stock dex, then id, and stays unique per id while ids are
        // below 10000. For example, stock dex 25 at id 30 gives key 250030.
        TreeMap<Integer, int[]> dexDelta = new TreeMap<>(); // key=stockDex*10000+id -> [romDex,id,stockDex]
        int nonEmpty = 0;

        for (int id = 0; id < rom.numSpecies(); id++) {
            // Id 0 is always treated as empty, and the ROM is never asked about it.
            boolean empty = (id == 0) || rom.isSpeciesEmpty(id);
            String name = (id == 0) ? "" : rom.speciesName(id);
            int romDex = (id == 0) ? 0 : rom.speciesRomDexNumber(id);

            // The ROM's own battle-form flags: the per-species mega/primal/gmax checks
            // first, then the battle form change kind.
            Kind flagKind = null;
            if (!empty) {
                if (rom.isMegaEvolution(id)) flagKind = Kind.MEGA;
                else if (rom.isPrimalReversion(id)) flagKind = Kind.PRIMAL;
                else if (rom.isGigantamax(id)) flagKind = Kind.GMAX;
                else switch (rom.battleFormChangeKind(id)) {
                    case 1: flagKind = Kind.MEGA; break;
                    case 2: flagKind = Kind.PRIMAL; break;
                    case 3: flagKind = Kind.GMAX; break;
                    case 4: flagKind = Kind.BATTLE_ONLY; break;
                    default: break;
                }
            }
            // BATTLE_ONLY is left out here, so a ROM BATTLE_ONLY flag never counts as a mismatch
            // or overrides a stock row.
            boolean romBattle = flagKind == Kind.MEGA || flagKind == Kind.PRIMAL
                    || flagKind == Kind.GMAX;

            // Load enforces contiguous ids, so rows.get(id) is the row for this id.
            if (id < rows.size()) {
                Row r = rows.get(id);
                // An empty ROM slot overrides the stock kind, whatever the table says.
                Kind kind = empty ? Kind.EMPTY : r.kind;
                String note = r.note;
                String cf = r.cf;

                if (!empty) {
                    nonEmpty++;
                    // 1. Name check: the ROM vs the expansion's own constant.
                    String c = ExpansionText.looseId(r.constant.replace("SPECIES_", ""));
                    String n = ExpansionText.looseId(name);
                    // An empty name would be a prefix of every constant, so it is counted as a
                    // mismatch explicitly.
                    if (n.isEmpty() || !(c.startsWith(n) || n.startsWith(c))) {
                        nameMismatches++;
                        nameBad.add(id + " " + r.constant + " rom \"" + name + "\"");
                        note = join(note, "ROM name \"" + name + "\" differs from " + r.constant);
                    }
                    // 2. Dex check: accumulated for run-structured reporting below.
                    if (romDex != r.dex) dexDelta.put(r.dex * 10000 + id, new int[]{romDex, id, r.dex});
                    // 3. Flag check: when the ROM flags a stock id as a Mega/Primal/Gmax
                    //    form, the ROM's flag wins over the stock kind and the stock
                    //    Cobblemon form is dropped.
                    boolean stockBattle = r.kind == Kind.MEGA || r.kind == Kind.PRIMAL
                            || r.kind == Kind.GMAX;
                    // A negative speciesFlags value skips the flag check. Otherwise it is a
                    // mismatch when only one side says battle-only, or when both do but with
                    // different kinds.
                    if (rom.speciesFlags(id) >= 0
                            && (romBattle != stockBattle || (romBattle && flagKind != r.kind))) {
                        flagMismatches++;
                        flagBad.add(id + " " + r.constant + " stock " + r.kind + " rom "
                                + (flagKind == null ? "none" : flagKind.toString()));
                        // Only a ROM battle flag overrides the stock row. A stock battle form that
                        // the ROM does not flag is counted, but its kind and form are kept.
                        if (romBattle) {
                            kind = flagKind; cf = null;
                            note = join(note, "hack repurposed: ROM says " + flagKind + " (no Cobblemon form)");
                        }
                    }
                }
                // Empty slots carry no Cobblemon species or form, so they are never importable.
                entries.add(new Entry(id, id == 0 ? 0 : r.dex, name, romDex, r.constant,
                        kind, r.kind, r.base, empty ? null : r.cs,
                        empty ? null : cf, false, null, note));
                continue;
            }

            // ---- Hack-added slot (past the end of the shipped table) ----
            if (empty) {
                entries.add(new Entry(id, 0, name, romDex, null, Kind.EMPTY, null, id, null, null, true, null,
                        "hack-added slot, empty"));
                continue;
            }
            nonEmpty++;
            // The slot's base species: its form link, else the source of its battle form change.
            int base = rom.formBaseSpecies(id);
            if (base == id && rom.battleFormChangeSource(id) > 0) base = rom.battleFormChangeSource(id);
            // A base outside the stock table, including another hack-added slot, leaves br null.
            // The fallback then comes from the name.
            Row br = (base != id && base > 0 && base < rows.size()) ? rows.get(base) : null;
            String fallback = br != null ? br.cs : null;
            if (fallback == null) {
                // The longest Cobblemon species id the ROM name starts with.
                String n = ExpansionText.looseId(name);
                // The longest prefix wins. Two different ids of equal length cannot both be
                // prefixes of n, so HashMap order does not matter. For example, "mewtwo" is chosen
                // over "mew" for "mewtwoarmor".
                for (String cid : cobIds.keySet()) {
                    if (n.startsWith(cid) && (fallback == null || cid.length() > fallback.length())) {
                        fallback = cid;
                    }
                }
            }
            // This branch includes ROM BATTLE_ONLY slots. They get the fallback as their species,
            // but isBattleOnly keeps them from being imported.
            if (flagKind != null) {
                // Battle-only form flagged by the ROM itself.
                int dex = br != null ? br.dex : 0;
                int b = br != null ? br.base : id;
                entries.add(new Entry(id, dex, name, romDex, null, flagKind, null, b,
                        fallback, null, true, fallback,
                        "hack-added " + flagKind + (br != null ? " of " + br.constant : "")
                        + " (no Cobblemon form)"));
            } else {
                // CUSTOM slots have a null Cobblemon species, so they are never importable. The
                // fallback is only a hint.
                entries.add(new Entry(id, 0, name, romDex, null, Kind.CUSTOM, null, id,
                        null, null, true, fallback,
                        "hack-added species without national dex"
                        + (fallback != null ? "; closest Cobblemon species " + fallback : "")));
            }
        }

        // ---- Report ----
        report.add(String.format("species table %s: %d stock ids, ROM has %d ids (%d non-empty, %d hack-added)",
                tableVersion, rows.size(), rom.numSpecies(), nonEmpty, Math.max(0, rom.numSpecies() - rows.size())));
        report.add("name check (ROM name vs expansion constant): " + nameMismatches + " mismatch(es)"
                + (nameBad.isEmpty() ? "" : " " + head(nameBad, 25)));
        report.add("dex check (ROM dex field vs national dex): " + dexDelta.size() + " mismatch(es)"
                + summarizeDex(dexDelta));
        report.add("flag check (ROM mega/primal/gmax flags vs stock kind): " + flagMismatches + " mismatch(es)"
                + (flagBad.isEmpty() ? "" : " " + head(flagBad, 25)));
        for (Entry e : entries) if (e.hackAdded && !e.isEmpty()) report.add("hack-added: " + e);
        // Each id adds at most one key, so the map size equals the number of dex mismatches.
        this.dexMismatches = dexDelta.size();
    }

    /** Collapse a dex-mismatch map into per-range renumbering runs (delta + dex range). */
    private static String summarizeDex(TreeMap<Integer, int[]> m) {
        if (m.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        // Group mismatches with nearby stock dex numbers that share the same dex delta:
        // each group is one shift run.
        List<String> beyond = new ArrayList<>();
        List<String> zero = new ArrayList<>();
        Integer curDelta = null; int from = -1, to = -1, count = 0, groups = 0;
        StringBuilder runs = new StringBuilder();
        for (int[] v : m.values()) { // ordered by stock dex, then id
            // ROM dex numbers above 1025 and ROM dex 0 are listed separately. They do not end or
            // join a run.
            if (v[0] > 1025) { beyond.add(v[1] + "->" + v[0]); continue; }
            if (v[0] == 0) { zero.add(String.valueOf(v[1])); continue; }
            int delta = v[0] - v[2];
            // A run continues while the delta stays the same and the stock dex is at most 2 past
            // the run's end. For example, with delta +5 and stock dex 100, 101 and 103, the output
            // is "+5 for dex 100..103 (3 ids)". A next stock dex of 106 would start a new run.
            if (curDelta != null && delta == curDelta && v[2] <= to + 2) { to = v[2]; count++; continue; }
            // Only the first 10 runs are written out. Every run is still counted for the total.
            if (curDelta != null) { groups++; if (groups <= 10) runs.append(String.format("; %+d for dex %d..%d (%d ids)", curDelta, from, to, count)); }
            curDelta = delta; from = to = v[2]; count = 1;
        }
        if (curDelta != null) { groups++; if (groups <= 10) runs.append(String.format("; %+d for dex %d..%d (%d ids)", curDelta, from, to, count)); }
        if (!beyond.isEmpty()) b.append("; ").append(beyond.size()).append(" ids carry hack-specific dex numbers > 1025 (e.g. ").append(head(beyond, 6)).append(')');
        if (!zero.isEmpty()) b.append("; ROM dex 0 for ids ").append(head(zero, 20));
        if (groups > 0) b.append("; renumbered runs (romDex - nationalDex)").append(runs).append(groups > 10 ? "; ... " + groups + " runs total" : "");
        return b.toString();
    }

    private static String head(List<String> l, int n) {
        // Example: with 30 items and n 25, the output is the first 25 followed by " ... (+5)".
        return l.size() <= n ? l.toString() : l.subList(0, n) + " ... (+" + (l.size() - n) + ")";
    }

    private static String join(String a, String b) {
        // A null or empty first part yields just the second part.
        return a == null || a.isEmpty() ? b : a + "; " + b;
    }

    /** Load the per-generation species table. Columns: id, constant, nationalDex, baseSpecies, kind, cobblemonSpecies, cobblemonForm, note. */
    private static List<Row> load(String res) throws IOException {
        List<Row> rows = new ArrayList<>();
        try (InputStream in = ExpansionSpecies.class.getResourceAsStream(res)) {
            if (in == null) throw new IOException("species table resource missing: " + res);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String l;
            while ((l = r.readLine()) != null) {
                // Blank lines and lines starting with '#' are skipped. They do not take an id.
                if (l.isEmpty() || l.startsWith("#")) continue;
                // The limit of -1 keeps trailing empty fields, so empty Cobblemon columns still
                // occupy f[5] and f[6].
                String[] f = l.split("\t", -1);
                int id = Integer.parseInt(f[0]);
                // Ids must run 0, 1, 2 and so on with no gaps or repeats, or loading fails.
                if (id != rows.size()) throw new IOException(res + ": ids not contiguous at " + id);
                rows.add(new Row(id, f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Kind.valueOf(f[4]), f[5].isEmpty() ? null : f[5],
                        f[6].isEmpty() ? null : f[6], f.length > 7 ? f[7] : ""));
            }
        }
        return rows;
    }

    /** The table generation backing this ROM ("1.15.2" or "1.9.4"). */
    public String tableVersion() { return tableVersion; }

    public Entry get(int id) {
        // Returns null for ids outside the ROM's species range.
        return id < 0 || id >= entries.size() ? null : entries.get(id);
    }

    public List<Entry> all() { return Collections.unmodifiableList(entries); }

    /** Name-mismatch count (constant vs ROM name) recorded at validation. */
    public int nameMismatches() { return nameMismatches; }

    /** Dex-number mismatches between the ROM's dex field and the national dex. */
    public int dexMismatches() { return dexMismatches; }

    /** Flag-disagreement count (ROM mega/primal/gmax flags vs the stock table). */
    public int flagMismatches() { return flagMismatches; }

    /** The validation report as lines, for the conversion log. */
    public List<String> validationReport() { return Collections.unmodifiableList(report); }

    /**
     * Resolve a Cobblemon species + form to the game species id of the first importable
     * slot with that mapping, or 0. With no form, only slots without a form match and a
     * BASE slot is preferred.
     */
    public int findSpeciesId(String cobblemonSpecies, String cobblemonForm) {
        // An empty form counts as no form.
        String f = (cobblemonForm == null || cobblemonForm.isEmpty()) ? null : cobblemonForm;
        int best = 0;
        for (Entry e : this.entries) {
            // cobblemonSpecies must be non-null. Matching on it is case-sensitive, while matching
            // on the form ignores case.
            if (e.isEmpty() || e.isBattleOnly() || e.cobblemonSpecies == null) continue;
            if (!cobblemonSpecies.equals(e.cobblemonSpecies)) continue;
            boolean formOk = (f == null) ? (e.cobblemonForm == null) : f.equalsIgnoreCase(e.cobblemonForm);
            if (!formOk) continue;
            // Without a form, a BASE slot returns at once. Otherwise the lowest matching id is
            // kept.
            if (f == null && e.kind == Kind.BASE) return e.id; // the species' own base slot
            if (best == 0) best = e.id;
        }
        return best;
    }

    /**
     * Like {@link #findSpeciesId} but, when no slot matches the species + form, fall
     * back to the species' importable BASE slot, or 0.
     */
    public int findSpeciesIdOrBase(String cobblemonSpecies, String cobblemonForm) {
        int id = findSpeciesId(cobblemonSpecies, cobblemonForm);
        if (id != 0) return id;
        for (Entry e : this.entries) {
            // The fallback ignores the form entirely and takes the lowest importable BASE slot of
            // the species.
            if (e.kind == Kind.BASE && !e.isEmpty() && !e.isBattleOnly()
                    && cobblemonSpecies.equals(e.cobblemonSpecies)) return e.id;
        }
        return 0;
    }

}
