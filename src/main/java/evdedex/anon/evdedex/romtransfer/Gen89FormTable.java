package evdedex.anon.evdedex.romtransfer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Form table for the Switch-era records (Sword/Shield, BD/SP, Legends: Arceus, Scarlet/Violet, Legends:
 * Z-A, Let's Go). Form numbers are the same in every one of these games and in Gen VII, so the Gen VII
 * rows of {@link Gen67FormTable} are taken over and the forms added since then follow.
 */
public final class Gen89FormTable {
    private Gen89FormTable() {}

    public enum Status { REPRESENTABLE, FALLBACK, REFUSE, BATTLE_ONLY }

    /** One (species, form index) with its Cobblemon form name (null = base look), forced aspects and features. */
    public record Row(int species, int form, String pkhexName, String games, Status status, String cobblemonForm,
            List<String> aspects, Map<String, String> features, int outOfBattleForm, String note) {}

    /** species * 64 + form -> row, in insertion order; a later row for the same key replaces the earlier one. */
    private static final Map<Integer, Row> ROWS = new LinkedHashMap<>();
    private static final String BATTLE = "Battle-only; a box record can't hold it. Treated as its out-of-battle form.";

    static {
        for (Gen67FormTable.Row r : Gen67FormTable.rows())
            if (r.gen() != 6) ROWS.put(r.species() * 64 + r.form(), new Row(r.species(), r.form(), r.pkhexName(), "HOME",
                    Status.valueOf(r.status().name()), r.cobblemonForm(), r.aspects(), r.features(), r.outOfBattleForm(), r.note()));

        for (String sf : "52:2 77 78 79 80:2 83 110 122 144 145 146 199 222 263 264 554 555:2 562 618".split(" "))
            regional(sf, "Galarian", "Galar", "galarian", "SWSH");
        for (String sf : "58 59 100 101 157 211 215 503 549 570 571 628 705 706 713 724".split(" "))
            regional(sf, "Hisuian", "Hisui", "hisuian", "PLA");
        regional("194", "Paldean", "Paldea", "paldean", "SV");
        add(555, 3, "Galarian Zen", "SWSH", Status.BATTLE_ONLY, "Galar", "galarian", "galarian=true", 2, BATTLE);
        String[] breed = {"Combat", "Blaze", "Aqua"};
        for (int i = 0; i < 3; i++)
            add(128, i + 1, "Paldean " + breed[i] + " Breed", "SV", Status.REPRESENTABLE, "Paldea-" + breed[i],
                    "paldean;" + breed[i].toLowerCase(), "paldean=true", i + 1, null);

        add(25, 8, "Partner (Let's Go)", "LGPE", Status.FALLBACK, null, "", "", 8,
                "Cobblemon has no Let's Go partner look; arrives as a plain Pikachu. Archived index restored on return.");
        add(25, 9, "World Cap", "SWSH,SV", Status.REPRESENTABLE, null, "world-cap", "league_cap=world", 9, null);
        add(133, 1, "Partner (Let's Go)", "LGPE", Status.FALLBACK, null, "", "", 1,
                "Cobblemon has no Let's Go partner look; arrives as a plain Eevee. Archived index restored on return.");
        add(550, 2, "White-Striped", "PLA,SV", Status.REPRESENTABLE, "White-Striped", "whitestriped", "fish_stripes=white", 2, null);
        for (int sp : new int[] {483, 484}) add(sp, 1, "Origin", "PLA,SV", Status.REPRESENTABLE, "Origin", "origin", "", 1, null);
        for (int sp : new int[] {876, 902, 916})
            add(sp, 1, "Female", "SWSH,PLA,SV", Status.REPRESENTABLE, "F", "female", "", 1, "Gender-driven: form == gender bit.");
        add(905, 0, "Incarnate", "PLA,SV", Status.REPRESENTABLE, null, "incarnate-forme", "mirror_forme=incarnate", 0, null);
        add(905, 1, "Therian", "PLA,SV", Status.REPRESENTABLE, "Therian", "therian-forme", "mirror_forme=therian", 1, null);

        plain(849, 1, "Low Key", "Low-Key", "SWSH,SV");
        for (int sp : new int[] {854, 855}) plain(sp, 1, "Antique", "Antique", "SWSH,SV");
        for (int sp : new int[] {1012, 1013}) plain(sp, 1, "Artisan", "Artisan", "SV");
        plain(892, 1, "Rapid Strike", "Rapid-Strike", "SWSH,SV");
        plain(893, 1, "Dada", "Dada", "SWSH,SV");
        plain(901, 1, "Bloodmoon", "Bloodmoon", "SV");
        plain(925, 1, "Family of Four", "Four", "SV");
        plain(982, 1, "Three-Segment", "Three-Segment", "SV");
        plain(999, 1, "Roaming", "Roaming", "SV");
        String[] plumage = {"Blue", "Yellow", "White"};
        for (int i = 0; i < 3; i++) plain(931, i + 1, plumage[i] + " Plumage", plumage[i], "SV");
        plain(978, 1, "Droopy", "Droopy", "SV");
        plain(978, 2, "Stretchy", "Stretchy", "SV");
        String[] mask = {"Wellspring", "Hearthflame", "Cornerstone"};
        for (int i = 0; i < 3; i++) plain(1017, i + 1, mask[i] + " Mask", mask[i], "SV");
        for (int i = 0; i < 4; i++)
            add(1017, i + 4, (i == 0 ? "Teal" : mask[i - 1]) + " Mask Terastal", "SV", Status.BATTLE_ONLY,
                    i == 0 ? null : mask[i - 1], i == 0 ? "" : mask[i - 1].toLowerCase(), "", i, BATTLE);

        for (String b : "845:1:Gulping 845:2:Gorging 875:1:Noice 877:1:Hangry 888:1:Crowned 889:1:Crowned 890:1:Eternamax 964:1:Hero 1024:1:Terastal 1024:2:Stellar".split(" ")) {
            String[] p = b.split(":");
            add(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p[2], "HOME", Status.BATTLE_ONLY, null, "", "", 0, BATTLE);
        }
        add(898, 1, "Ice Rider (fused)", "SWSH,SV", Status.REFUSE, "Ice", "ice", "", 1,
                "Fused: Glastrier is stored in the save's fusion slot, not in this record. Separate them in-game first.");
        add(898, 2, "Shadow Rider (fused)", "SWSH,SV", Status.REFUSE, "Shadow", "shadow", "", 2,
                "Fused: Spectrier is stored in the save's fusion slot, not in this record. Separate them in-game first.");
    }

    private static void regional(String speciesForm, String pk, String form, String aspect, String games) {
        String[] p = speciesForm.split(":");
        int f = p.length > 1 ? Integer.parseInt(p[1]) : 1;
        add(Integer.parseInt(p[0]), f, pk, games, Status.REPRESENTABLE, form, aspect, aspect + "=true", f, null);
    }

    private static void plain(int sp, int f, String pk, String form, String games) {
        add(sp, f, pk, games, Status.REPRESENTABLE, form, form.toLowerCase(), "", f, null);
    }

    private static void add(int sp, int f, String pk, String games, Status st, String form, String aspects,
            String features, int oob, String note) {
        Map<String, String> fs = new LinkedHashMap<>();
        if (!features.isEmpty())
            for (String kv : features.split(";")) fs.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        ROWS.put(sp * 64 + f, new Row(sp, f, pk, games, st, form, aspects.isEmpty() ? List.of() : List.of(aspects.split(";")),
                Collections.unmodifiableMap(fs), oob, note == null ? "" : note));
    }

    /** Every row, unmodifiable, in insertion order. */
    public static List<Row> rows() {
        return List.copyOf(ROWS.values());
    }

    /**
     * The row of a stored form; null when the table has none. {@code game} (a source game or format name)
     * does not change the answer: form numbers agree across these games.
     */
    public static Row inbound(int species, int form, String game) {
        return form < 0 || form >= 64 ? null : ROWS.get(species * 64 + form);
    }

    /**
     * Features that come from the record rather than the form index: Wurmple's evolution (from the encryption
     * constant) and Alcremie's decoration (from the form argument; skipped when it is negative). Never null.
     */
    public static Map<String, String> recordFeatures(int species, long ec, long formArgument) {
        if (species == 265) return Map.of("cocoon_species", ((ec & 0xFFFFFFFFL) >>> 16) % 10 < 5 ? "silcoon" : "cascoon");
        String[] deco = {"strawberry", "berry", "love", "star", "clover", "flower", "ribbon"};
        if (species == 869 && formArgument >= 0 && formArgument < deco.length) return Map.of("decoration", deco[(int) formArgument]);
        return Map.of();
    }

    /**
     * Write leg: the row a live Cobblemon form stores as. A refused live form gives its REFUSE row; no
     * matching row gives null (the caller keeps the archived index). Among rows of equal fit the archived
     * index wins, so a form that arrived as a fallback goes back unchanged.
     */
    static Row outbound(int species, String formName, Set<String> aspects, int archivedForm) {
        String live = formName == null ? "" : formName;
        Row best = null;
        for (Row r : ROWS.values()) {
            if (r.species() != species) continue;
            boolean same = r.cobblemonForm() == null
                    ? live.isEmpty() || live.equalsIgnoreCase("normal") || live.equalsIgnoreCase("standard")
                    : Gen67FormTable.spell(r.cobblemonForm()).equals(Gen67FormTable.spell(live));
            if (!same) continue;
            if (r.status() == Status.REFUSE && r.cobblemonForm() != null) return r;
            if (r.status() != Status.REPRESENTABLE && (r.status() != Status.FALLBACK || r.form() != archivedForm)) continue;
            boolean has = true;
            for (String a : r.aspects()) {
                boolean found = false;
                for (String l : aspects) if (Gen67FormTable.spell(l).equals(Gen67FormTable.spell(a))) found = true;
                has &= found;
            }
            if (!has) continue;
            if (best == null || r.aspects().size() > best.aspects().size()
                    || r.aspects().size() == best.aspects().size() && r.form() == archivedForm && best.form() != archivedForm)
                best = r;
        }
        return best;
    }
}
