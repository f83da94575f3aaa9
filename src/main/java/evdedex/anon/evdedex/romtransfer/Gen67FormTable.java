package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Form table for transfers to and from Generation VI and VII games (X/Y, ORAS,
 * Sun/Moon, Ultra Sun/Ultra Moon). Each row maps one (species, form index) of the
 * game to a Cobblemon form name, forced aspects and feature values, with a status
 * telling whether the form renders, falls back to the normal look, is refused or
 * only exists in battle. Row notes cite the PKHeX rules they follow.
 */
public final class Gen67FormTable {
    private Gen67FormTable() {}

    public enum Status {
        /** Renders and returns in this generation as-is. */
        REPRESENTABLE,
        /** The game has it but Cobblemon has no model: arrives as the normal form;
         *  the archived index is restored on the return leg. Nothing is lost. */
        FALLBACK,
        /** The form can't be moved (it would strand data or is transfer-illegal);
         *  refused with a plain-language reason. */
        REFUSE,
        /** A battle state no box holds; the game stores the row's
         *  {@code outOfBattleForm} instead. */
        BATTLE_ONLY
    }

    /**
     * One row. {@code aspects} are the Cobblemon aspects forced for this form;
     * {@code features} are structured feature values (key=value) applied to the
     * Pokemon.
     *
     * @param aspects          Cobblemon aspects to force; empty = none forced
     * @param features         structured feature keys and values, e.g.
     *                         {@code multitype}, {@code meteor_shield},
     *                         {@code core_color}, {@code season},
     *                         {@code dance_style}, {@code orb_forme},
     *                         {@code power_construct}, {@code alolan},
     *                         {@code character}
     * @param outOfBattleForm  the in-box form the game actually stores for this state
     *                         (its GetOutOfBattleForm); equals {@code form} for
     *                         real box rows; battle-only rows carry the box
     *                         counterpart the write leg falls back to
     */
    public record Row(
            int species, int form, int gen, String pkhexName, String games,
            Status status, String cobblemonForm, List<String> aspects,
            Map<String, String> features, int outOfBattleForm, String note) {

    }

    /**
     * Insertion order matters: the return leg scans ROWS from first to last, and at equal aspect
     * count the earlier row stays the pick.
     */
    private static final List<Row> ROWS = new ArrayList<>();
    /** (species * 64 + form) -> row, per storage generation; rows with gen 0
     *  live in both maps. */
    private static final Map<Integer, Row> GEN6 = new HashMap<>();
    /**
     * Keys are species * 64 + form, so they stay unique only while every form index is below 64.
     * The largest here is Unown's 27, giving 201 * 64 + 27 = 12891.
     */
    private static final Map<Integer, Row> GEN7 = new HashMap<>();

    private static final String ALL = "XY,AO,SM,USUM";
    private static final String AO_UP = "AO,SM,USUM";  // ORAS and later
    private static final String G7 = "SM,USUM";
    private static final String USUM = "USUM";

    static {
        // ──────────────────────── Megas and Primals ────────────────────────
        // X/Y Megas are battle-only states; the box holds form 0.
        int[] xyMega = {3, 9, 65, 94, 115, 127, 130, 142, 181, 212, 214, 229, 248,
            257, 282, 303, 306, 308, 310, 354, 359, 380, 381, 445, 448, 460};
        // Each Mega is a battle row whose box form is 0, so the return leg never picks it and an
        // archived Mega index is written as 0.
        for (int sp : xyMega) {
            mega(sp, 1, "Mega", ALL);
        }

        mega(6, 1, "Mega X", ALL);
        mega(6, 2, "Mega Y", ALL);
        mega(150, 1, "Mega X", ALL);
        mega(150, 2, "Mega Y", ALL);
        // Megas added in ORAS
        int[] aoMega = {15, 18, 80, 208, 254, 260, 302, 319, 323, 334, 362, 373, 376,
            384, 428, 475, 531, 719};
        for (int sp : aoMega) {
            mega(sp, 1, "Mega", AO_UP);
        }

        // Primal rows carry the base look's aspect and feature, so they describe the box form 0
        // that the game stores.
        battle(382, 1, "Primal", AO_UP, 0, null, "standard", "reversion_state=standard");
        battle(383, 1, "Primal", AO_UP, 0, null, "standard", "reversion_state=standard");
        // ──────────────────────── Pokemon Sun & Moon ────────────────────────
        int[] alolan = {19, 20, 26, 27, 28, 37, 38, 50, 51, 52, 53, 74, 75, 76, 88, 89, 103, 105};
        for (int sp : alolan) {
            // Alolan rows are Gen VII only. The Gen VI map holds no row for these species, and
            // inbound() returns null for them from X/Y/ORAS.
            add(sp, 0, 7, "Normal", G7, Status.REPRESENTABLE, null, "", "alolan=false", 0, null);
            add(sp, 1, 7, "Alolan", G7, Status.REPRESENTABLE, "Alola", "alolan", "alolan=true", 1, null);
        }

        // Totem-only index 2: arrives with the Alolan look; the exact
        // index lives in the archive for the return leg.
        add(20, 2, 7, "Large (Totem Alolan)", G7, Status.FALLBACK, "Alola", "alolan", "alolan=true", 2,
                "Totem size has no Cobblemon equivalent; arrives as Alolan Raticate. Archived index 2 restored on return.");

        // form 2 = Large (Totem Alolan), USUM-only
        add(105, 2, 7, "Large (Totem Alolan)", USUM, Status.FALLBACK, "Alola", "alolan", "alolan=true", 2,
                "USUM-only data. Arrives as Alolan Marowak; archived index 2 restored on return to USUM.");

        // Pikachu: in ORAS forms 1-6 are the cosplay outfits, which can't leave
        // ORAS and are refused. In Gen VII forms 1-6 are the caps (aspects on the
        // standard form) and 7 is the USUM-only Partner Cap.
        String[] cosplay = {"Rock Star", "Belle", "Pop Star", "Ph.D.", "Libre", "Cosplay"};
        for (int i = 0; i < cosplay.length; i++) {
            // Cosplay rows go only into GEN6, and the cap rows only into GEN7. The same keys
            // 25*64+1 to 25*64+6 therefore never overwrite each other.
            add(25, i + 1, 6, cosplay[i] + " (Cosplay)", "AO", Status.REFUSE, null,
                    "", "", i + 1,
                    "Cosplay Pikachu can't leave ORAS (PKHeX FormVerifier: TransferBad); Cobblemon has no costume forms.");
        }
        add(25, 0, 0, "Normal", ALL, Status.REPRESENTABLE, null, "", "", 0, null);
        String[] caps = {"original", "hoenn", "sinnoh", "unova", "kalos", "alola"};
        String[] capNames = {"Original Cap", "Hoenn Cap", "Sinnoh Cap", "Unova Cap", "Kalos Cap", "Alola Cap"};
        for (int i = 0; i < caps.length; i++) {
            // The cobblemonForm is null, so the cap is told apart from the normal Pikachu only by
            // its aspect, e.g. "hoenn-cap".
            add(25, i + 1, 7, capNames[i], G7, Status.REPRESENTABLE, null,
                    caps[i] + "-cap", "league_cap=" + caps[i], i + 1,
                    "Aspect on the standard form (no FormData); rendered by pikachu_cap_* textures.");
        }
        add(25, 7, 7, "Partner Cap", USUM, Status.REPRESENTABLE, "Partner", "partner-cap", "league_cap=partner", 7,
                "USUM-only (SM personal FormCount 7). Cannot return to Sun/Moon.");

        // Unown: A-Z are forms 0-25, '!' is 26 and '?' is 27.
        for (int i = 0; i < 28; i++) {
            // Index 26 is '!' and 27 is '?'. toUpperCase leaves them unchanged, so their display
            // and form name are the symbol itself.
            char ch = i < 26 ? (char) ('a' + i) : i == 26 ? '!' : '?';
            String letter = String.valueOf(ch);
            String display = i < 26 ? letter.toUpperCase(Locale.ROOT) : letter;
            // Form 0 (A) has a null form name, so a live form of "", "normal" or "standard"
            // matches it. Other letters need their name, e.g. "B", plus the aspect "character-b".
            add(201, i, 0, display, ALL, Status.REPRESENTABLE, i == 0 ? null : display, "character-" + letter, "character=" + letter, i, null);
        }

        // ──────────────────────── Cosmetic/battle mechanics ────────────────────────
        rep(351, 0, "Normal", ALL, null, "normal-form", "forecast_form=normal");
        String[] weather = {"Sunny", "Rainy", "Snowy"};
        for (int i = 0; i < 3; i++) {
            // Weather forms are battle rows with box form 0. They carry the Normal aspect, so an
            // archived 1-3 is written back as 0.
            battle(351, i + 1, weather[i], ALL, 0, null, "normal-form", "forecast_form=normal");
        }

        rep(421, 0, "Overcast", ALL, null, "overcast-form", "blossom_form=overcast");
        battle(421, 1, "Sunshine", ALL, 0, null, "overcast-form", "blossom_form=overcast");

        // Deoxys formes 0-3
        choice(386, ALL, "meteorite_forme", "{}-forme",
                new String[]{"normal", "attack", "defense", "speed"},
                new String[]{null, "Attack", "Defense", "Speed"},
                new String[]{"Normal", "Attack", "Defense", "Speed"});
        for (int sp : new int[]{412, 413}) {
            choice(sp, ALL, "bagworm_cloak", "{}-cloak",
                    new String[]{"plant", "sandy", "trash"},
                    new String[]{null, "Sandy", "Trash"},
                    new String[]{"Plant Cloak", "Sandy Cloak", "Trash Cloak"});
        }
        // Forms 1 and 2 only. These rows share the null form name and the empty aspects, so the
        // return leg picks form 1 unless the archive holds 2.
        for (int f = 1; f < 3; f++) {  // 414 Mothim keeps Burmy's cloak index
            add(414, f, 0, "(Burmy cloak " + f + " carried over)", ALL,
                    Status.FALLBACK, null, "", "", f,
                    "Mothim keeps Burmy's cloak index (PKHeX IsValidOutOfBoundsForm); Mothim has one look in both games. Restored from archive.");
        }
        for (int sp : new int[]{422, 423}) {
            choice(sp, ALL, "sea", "{}-sea", new String[]{"west", "east"},
                    new String[]{null, "East"}, new String[]{"West Sea", "East Sea"});
        }
        // Rotom appliance 0-5
        choice(479, ALL, "appliance", "{}-appliance",
                new String[]{"none", "heat", "wash", "frost", "fan", "mow"},
                new String[]{null, "Heat", "Wash", "Frost", "Fan", "Mow"},
                new String[]{"Normal", "Heat", "Wash", "Frost", "Fan", "Mow"});
        // Must follow choice(479, ...): it reads the form 0 row from GEN6 and rebuilds it. With no
        // aspects left, that row matches a live Rotom whatever aspects it carries.
        clearFirst(479);   // base carries no aspects or features
        choice(487, ALL, "orb_forme", "{}-forme", new String[]{"altered", "origin"},
                new String[]{null, "Origin"}, new String[]{"Altered", "Origin"});
        // noteOn must come after the row exists. It looks the row up and would fail on a missing
        // one.
        noteOn(487, 1, "Item-driven: Origin iff holding the Griseous Orb (item 112) in Gen IV-VIII (PKHeX FormVerifier).");
        choice(492, ALL, "gracidea_forme", "{}-forme", new String[]{"land", "sky"},
                new String[]{null, "Sky"}, new String[]{"Land", "Sky"});
        noteOn(492, 1, "Party-only in Gen VI (PKHeX FormVerifier FormParty, Format<=6): an X/Y/ORAS box holds 0. Gen VII boxes may hold 1.");
        // Arceus plate 0-17 / Silvally memory 0-17: addressed by the matching type.
        String[] types = {"normal", "fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel", "fire", "water", "grass", "electric", "psychic", "ice", "dragon", "dark", "fairy"};
        String[] typeNames = new String[18];
        String[] formTypeNames = new String[18];
        for (int i = 0; i < 18; i++) {
            // Capitalises the first letter, e.g. "fighting" becomes "Fighting". typeNames[0] is
            // used only as a display name, since form 0 has a null form name.
            typeNames[i] = Character.toUpperCase(types[i].charAt(0)) + types[i].substring(1);
            formTypeNames[i] = i == 0 ? null : typeNames[i];
        }
        String[] plateAspect = new String[18];
        String[] memoryAspect = new String[18];
        for (int i = 0; i < 18; i++) {
            plateAspect[i] = types[i] + "-plate";
            memoryAspect[i] = types[i] + "-memory";
        }
        // Form i is types[i]. Form 0 forces no aspect or feature, and on the return leg the held
        // item decides the form, not these rows.
        for (int i = 0; i < 18; i++) {  // 493 Arceus
            add(493, i, 0, typeNames[i], ALL, Status.REPRESENTABLE,
                    formTypeNames[i], i == 0 ? "" : plateAspect[i], i == 0 ? "" : "multitype=" + types[i], i,
                    "Item-driven: form = held plate (Gen VI/VII) or held Arceus Z-Crystal (Gen VII), PKHeX FormItem.GetFormArceus.");
        }
        // 550 Basculin stripes
        choice(550, ALL, "fish_stripes", "{}striped", new String[]{"red", "blue"},
                new String[]{null, "Blue-Striped"}, new String[]{"Red-Striped", "Blue-Striped"});
        rep(555, 0, "Standard", ALL, null, "standard-mode", "blazing_mode=standard");
        battle(555, 1, "Zen", ALL, 0, null, "standard-mode", "blazing_mode=standard");
        for (int sp : new int[]{585, 586}) {  // 585/586 seasons
            choice(sp, ALL, "season", "{}", new String[]{"spring", "summer", "autumn", "winter"},
                    new String[]{null, "Summer", "Autumn", "Winter"},
                    new String[]{"Spring", "Summer", "Autumn", "Winter"});
        }
        // 641/642/645 Incarnate/Therian
        for (int sp : new int[]{641, 642, 645}) {
            choice(sp, ALL, "mirror_forme", "{}-forme",
                    new String[]{"incarnate", "therian"},
                    new String[]{null, "Therian"}, new String[]{"Incarnate", "Therian"});
        }
        rep(646, 0, "Normal", ALL, null, "", "");
        // Fused forms are refused: the partner is stored in the save's fusion
        // slot, not in this record.
        add(646, 1, 0, "White (fused)", ALL, Status.REFUSE, "White", "white-fusion",
                "absofusion=white", 1,
                "Fused (PKHeX FormInfo.IsFusedForm). Reshiram is stored in the save's fusion slot, not in this record; Cobblemon HAS the form, but importing would strand the partner. Separate in-game first.");
        add(646, 2, 0, "Black (fused)", ALL, Status.REFUSE, "Black", "black-fusion",
                "absofusion=black", 2,
                "Fused; Zekrom lives in the save's fusion slot. Separate in-game first.");
        choice(647, ALL, "sword_form", "{}-form", new String[]{"ordinary", "resolute"},
                new String[]{null, "Resolute"}, new String[]{"Ordinary", "Resolute"});
        noteOn(647, 1, "Move-driven in Gen VI/VII: Resolute iff it knows Secret Sword (move 548), PKHeX FormVerifier.");
        rep(648, 0, "Aria", ALL, null, "aria-forme", "song_forme=aria");
        battle(648, 1, "Pirouette", ALL, 0, null, "aria-forme", "song_forme=aria");
        noteOn(648, 1, "Cobblemon models Pirouette as a persistent (non-battle) form, but the games never store it.");
        // Genesect 0-4
        String[] drives = {null, "Douse", "Shock", "Burn", "Chill"};
        for (int i = 0; i < drives.length; i++) {
            // Forms 1-4 match items 116-119, which formIndexForReturn maps as heldItem - 115. For
            // example, 118 gives 3 (Burn). The rows set no feature, only the forced aspect, e.g.
            // "burn-drive".
            add(649, i, 0, i == 0 ? "Normal" : drives[i] + " Drive", ALL, Status.REPRESENTABLE, drives[i], i == 0 ? "" : drives[i].toLowerCase(Locale.ROOT) + "-drive", "", i,
                    "Item-driven: drives are items 116-119 (PKHeX FormItem.GetFormGenesect). Cobblemon's techno_drive feature emits water-/electric-/fire-/ice-drive, which NO form uses - set the forced aspect.");
        }

        rep(658, 0, "Normal", ALL, null, "", "");
        add(658, 1, 7, "Battle Bond", G7, Status.REPRESENTABLE, "Bond", "bond", "battle_bond=bond", 1,
                "Gen VII only (XY/ORAS personal FormCount 1).");
        // Ash-Greninja is battle-only with box form 1. It shares form 1's look, so the return leg
        // writes 1.
        add(658, 2, 7, "Ash-Greninja", G7, Status.BATTLE_ONLY, "Bond", "bond", "battle_bond=bond", 1, "Battle-only; out-of-battle form is 1 (Battle Bond), PKHeX GetOutOfBattleForm.");
        // Vivillon patterns 0-19; 18 and 19 are event-only.
        String[] viv = {"icy-snow", "polar", "tundra", "continental", "garden", "elegant", "meadow", "modern", "marine", "archipelago", "high-plains", "sandstorm", "river", "monsoon", "savanna", "sun", "ocean", "jungle", "fancy", "poke-ball"};
        String[] vivNames = {"Icy Snow", "Polar", "Tundra", "Continental", "Garden", "Elegant", "Meadow", "Modern", "Marine", "Archipelago", "High Plains", "Sandstorm", "River", "Monsoon", "Savanna", "Sun", "Ocean", "Jungle", "Fancy", "Poke Ball"};
        // Scatterbug/Spewpa store the pattern they will evolve into as their
        // form index. Cobblemon draws them all alike, so every pattern but 0
        // falls back and is restored from the archive.
        for (int sp : new int[]{664, 665}) {
            // Every pattern row has the null form name and no aspects. The REPRESENTABLE row 0
            // wins the pick, and only the archive restores 1-19.
            for (int i = 0; i < 20; i++) {
                add(sp, i, 0, vivNames[i] + " (future pattern)", ALL,
                        i == 0 ? Status.REPRESENTABLE : Status.FALLBACK, null,
                        "", "", i,
                        i == 0 ? ""
                                : "Scatterbug/Spewpa carry the pattern they will evolve into; Cobblemon has no vivillon_wings on the pre-evolutions (both look identical). Restored from archive.");
            }
        }

        for (int i = 0; i < 20; i++) {
            // Forms 0-18 have a null form name and differ only by aspect, e.g.
            // "vivillon-wings-polar". Form 19 alone needs the form name "Pokeball".
            add(666, i, 0, vivNames[i], ALL, Status.REPRESENTABLE, i == 19 ? "Pokeball" : null, "vivillon-wings-" + viv[i], "vivillon_wings=" + viv[i], i,
                    i >= 18 ? "Event-only pattern (PKHeX Vivillon3DS.MaxWildFormID = 17)." : "");
        }
        // Flabebe/Floette/Florges flower colours; only Floette has the Eternal Flower
        String[] flower = {"red", "yellow", "orange", "blue", "white", "eternal"};
        String[] flowerNames = {null, "Yellow", "Orange", "Blue", "White", "Eternal"};
        String[] flowerPk = {"Red", "Yellow", "Orange", "Blue", "White", "Eternal"};
        for (int sp : new int[]{669, 670, 671}) {
            // Floette gets 6 rows (the Eternal Flower is index 5), Flabebe and Florges get 5.
            int n = sp == 670 ? 6 : 5;
            for (int i = 0; i < n; i++) {
                add(sp, i, 0, flowerPk[i], ALL, Status.REPRESENTABLE,
                        flowerNames[i], "flower-" + flower[i], "flower=" + flower[i], i,
                        i == 5 ? "AZ's Eternal Flower: never distributed in Gen VI/VII (hacked if present)." : "");
            }
        }
        // Furfrou trims 0-9; Gen VI forces 0 in the box (FormParty)
        String[] trims = {"natural", "heart", "star", "diamond", "debutante", "matron", "dandy", "la_reine", "kabuki", "pharaoh"};
        String[] trimForms = {null, "Heart", "Star", "Diamond", "Debutante", "Matron", "Dandy", "La-Reine", "Kabuki", "Pharaoh"};
        String[] trimPk = {"Natural", "Heart", "Star", "Diamond", "Debutante", "Matron", "Dandy", "La Reine", "Kabuki", "Pharaoh"};
        for (int i = 0; i < trims.length; i++) {
            add(676, i, 0, trimPk[i], ALL, Status.REPRESENTABLE, trimForms[i], trims[i] + "-trim", "poodle_trim=" + trims[i], i,
                    i == 0 ? "" : "Party-only in Gen VI (trim is lost on deposit, PKHeX FormVerifier FormParty): an X/Y/ORAS box always holds 0. Gen VII boxes keep it.");
        }
        // Meowstic male/female
        add(678, 0, 0, "Male", ALL, Status.REPRESENTABLE, null, "male", "", 0,
                "Gender-driven: form == gender bit (PKHeX FormVerifier).");
        // These rows serve only the read leg. On return, species 678 is decided by the female flag
        // alone.
        add(678, 1, 0, "Female", ALL, Status.REPRESENTABLE, "F", "female", "", 1,
                "Gender-driven: Cobblemon's F form keys on the gender aspect.");
        // Aegislash Shield/Blade
        rep(681, 0, "Shield", ALL, null, "shield-forme", "stance_forme=shield");
        battle(681, 1, "Blade", ALL, 0, null, "shield-forme", "stance_forme=shield");
        String[] pump = {"average", "small", "large", "super"};
        String[] pumpForms = {null, "Small", "Large", "Super"};
        String[] pumpPk = {"Average", "Small", "Large", "Super"};
        for (int sp : new int[]{710, 711}) {
            for (int i = 0; i < pump.length; i++) {
                add(sp, i, 0, pumpPk[i], ALL, Status.REPRESENTABLE, pumpForms[i], "pumpkin-size-" + pump[i], "pumpkin_size=" + pump[i], i, "");
            }
        }
        rep(716, 0, "Neutral", ALL, null, "neutral-mode", "life_mode=neutral");
        battle(716, 1, "Active", ALL, 0, null, "neutral-mode", "life_mode=neutral");
        // Zygarde: Gen VI has only 50% (Aura Break); Gen VII adds 10% and Power Construct.
        add(718, 0, 0, "50% (Aura Break)", ALL, Status.REPRESENTABLE, null, "50-percent",
                "percent_cells=50;power_construct=false", 0, "");
        add(718, 1, 7, "10% (Aura Break)", G7, Status.REPRESENTABLE, "10%", "10-percent",
                "percent_cells=10;power_construct=false", 1, "");
        // Aspect order differs between forms 2 and 3. The second pass uses plain List.containsAll,
        // and the archive check uses order-sensitive List.equals.
        add(718, 2, 7, "10% (Power Construct)", G7, Status.REPRESENTABLE, "10%-C", "power-construct;10-percent",
                "percent_cells=10;power_construct=true", 2,
                "Forced aspect power-construct required (flag emits power_construct).");
        add(718, 3, 7, "50% (Power Construct)", G7, Status.REPRESENTABLE, "50%-C", "50-percent;power-construct",
                "percent_cells=50;power_construct=true", 3,
                "Forced aspect power-construct required (flag emits power_construct).");
        // Complete is battle-only. It carries form 3's look and stores as 3.
        add(718, 4, 7, "Complete", G7, Status.BATTLE_ONLY, "50%-C", "50-percent;power-construct", "percent_cells=50;power_construct=true", 3,
                "Battle-only; Gen VII out-of-battle form is 3 (PKHeX GetOutOfBattleForm).");
        // Hoopa Confined/Unbound (Unbound from ORAS on)
        rep(720, 0, "Confined", ALL, null, "confined", "djinn_state=confined");
        // Being gen 0, this row is also in GEN6 even though only ORAS and later list it. The Gen
        // VI set-back still writes 0 for it on return.
        add(720, 1, 0, "Unbound", AO_UP, Status.REPRESENTABLE, "Unbound", "unbound", "djinn_state=unbound", 1,
                "ORAS+ data. Party-only in Gen VI (FormParty): an ORAS box holds 0; Gen VII boxes may hold 1.");
        // Oricorio dance styles 0-3
        choice(741, G7, "dance_style", "{}-style", new String[]{"baile", "pom_pom", "pa'u", "sensu"},
                new String[]{null, "Pom-Pom", "Pa'u", "Sensu"},
                new String[]{"Baile", "Pom-Pom", "Pa'u", "Sensu"});
        // Rockruff/Lycanroc: the Own Tempo Rockruff and Dusk Lycanroc are USUM-only.
        add(744, 0, 7, "Normal", G7, Status.REPRESENTABLE, null, "midday-form", "wolf_form=midday", 0, "");
        add(744, 1, 7, "Own Tempo (Dusk)", USUM, Status.REPRESENTABLE, "Dusk", "dusk-form", "wolf_form=dusk", 1,
                "USUM-only (SM personal FormCount 1).");
        add(745, 0, 7, "Midday", G7, Status.REPRESENTABLE, null, "midday-form", "wolf_form=midday", 0, "");
        add(745, 1, 7, "Midnight", G7, Status.REPRESENTABLE, "Midnight", "midnight-form", "wolf_form=midnight", 1, "");
        add(745, 2, 7, "Dusk", USUM, Status.REPRESENTABLE, "Dusk", "dusk-form", "wolf_form=dusk", 2,
                "USUM-only (SM FormCount 2).");
        // Wishiwashi Solo/School; School is a battle state
        rep(746, 0, "Solo", G7, null, "solo-form", "schooling_form=solo");
        battle(746, 1, "School", G7, 0, null, "solo-form", "schooling_form=solo");
        // Silvally memory 0-17
        for (int i = 0; i < 18; i++) {
            add(773, i, 7, typeNames[i], G7, Status.REPRESENTABLE,
                    formTypeNames[i], i == 0 ? "" : memoryAspect[i], i == 0 ? "" : "rks_memory=" + types[i], i,
                    "Item-driven: memories are items 904-920 (PKHeX FormItem.GetFormSilvally).");
        }

        // Minior: forms 0-6 are the Meteor (shields up) battle state of each
        // colour, stored as the Core form 7-13 of the same colour.
        String[] colours = {"red", "orange", "yellow", "green", "blue", "indigo", "violet"};
        String[] colourPk = {"Red", "Orange", "Yellow", "Green", "Blue", "Indigo", "Violet"};
        for (int c = 0; c < 7; c++) {
            // The Meteor rows use the same aspects as the Core of their colour, and the box form
            // is c + 7. For example, c = 2 (Yellow) stores as 9.
            add(774, c, 7, colourPk[c] + " Meteor", G7, Status.BATTLE_ONLY, null, "core-form;" + colours[c] + "-core", "meteor_shield=core;core_color=" + colours[c], c + 7,
                    "Battle-only (shields up); the box form is " + (c + 7) + " (PKHeX GetOutOfBattleForm: form+7).");
        }

        for (int c = 0; c < 7; c++) {
            add(774, c + 7, 7, colourPk[c] + " Core", G7, Status.REPRESENTABLE, null,
                    "core-form;" + colours[c] + "-core", "meteor_shield=core;core_color=" + colours[c], c + 7,
                    "Standard (Core) form + core_color. Cobblemon's own 'Meteor' FormData is never the stored state.");
        }

        // Mimikyu: 0 Disguised, 1 Busted (battle), 2 Totem Disguised, 3 Totem Busted (battle)
        rep(778, 0, "Disguised", G7, null, "disguised-form", "disguise_form=disguised");
        battle(778, 1, "Busted", G7, 0, null, "disguised-form", "disguise_form=disguised");
        // Same look as form 0, which the REPRESENTABLE pick prefers. The archive restores 2.
        add(778, 2, 7, "Large (Totem Disguised)", G7, Status.FALLBACK, null, "disguised-form", "disguise_form=disguised", 2,
                "Totem size not representable; arrives Disguised. Archived index restored on return.");
        // Battle-only Totem Busted stores as 2, the Totem Disguised box form.
        add(778, 3, 7, "Large (Totem Busted)", G7, Status.BATTLE_ONLY, null, "disguised-form", "disguise_form=disguised", 2,
                "Battle-only; out-of-battle form is 2 (Totem Disguised).");
        // Necrozma: the fused forms and Ultra Necrozma are refused; USUM-only data.
        rep(800, 0, "Normal", G7, null, "", "");
        // Refused on return whenever the live form name is "Dusk-Mane" (spelled "duskmane"),
        // whatever the target game.
        add(800, 1, 7, "Dusk Mane (fused)", USUM, Status.REFUSE, "Dusk-Mane", "dusk-fusion", "prism_fusion=dusk", 1,
                "Fused; Solgaleo lives in the save's fusion slot. Cobblemon HAS the form. USUM-only data.");
        add(800, 2, 7, "Dawn Wings (fused)", USUM, Status.REFUSE, "Dawn-Wings", "dawn-fusion", "prism_fusion=dawn", 2,
                "Fused; Lunala lives in the save's fusion slot. USUM-only data.");
        add(800, 3, 7, "Ultra Necrozma", USUM, Status.REFUSE, "Ultra", "ultra-fusion", "prism_fusion=ultra", 3,
                "Battle-only AND fused: refuse.");
        rep(801, 0, "Normal", G7, null, "", "");
        add(801, 1, 7, "Original Color", G7, Status.REPRESENTABLE, "Original", "original-color", "paint_color=original", 1, "");
        int[][] totems = { // species, totem form, 1 = totem form is USUM-only
            {735, 1, 0},
            {738, 1, 0},
            {743, 1, 1},
            {752, 1, 1},
            {754, 1, 0},
            {758, 1, 0},
            {777, 1, 1},
            {784, 1, 0}};
        for (int[] t : totems) {
            add(t[0], 0, 7, "Normal", G7, Status.REPRESENTABLE, null, "", "", 0, "");
            // t[2] == 1 marks a USUM-only Totem. It limits the games string and prefixes the note.
            // The row's look equals form 0, so form 0 wins and only the archive writes 1.
            add(t[0], 1, 7, "Large (Totem)", t[2] == 1 ? USUM : G7, Status.FALLBACK, null, "", "", 1, (t[2] == 1 ? "USUM-only data (SM FormCount 1). " : "") + "Totem size not representable; arrives as the normal form. Archived index restored on return.");
        }

    }

    /**
     * An unmodifiable view. The Row records inside hold unmodifiable aspect lists and feature
     * maps.
     */
    public static List<Row> rows() {
        return Collections.unmodifiableList(ROWS);
    }

    // ────────────────────────── builder machinery ──────────────────────────
    private static void add(int sp, int f, int gen, String name, String games, Status st, String form, String aspects, String features, int oob, String note) {
        // A null or empty aspect string means no forced aspects. Otherwise ";" splits it, e.g.
        // "power-construct;10-percent" gives two aspects.
        List<String> as = aspects == null || aspects.isEmpty() ? List.of() : List.of(aspects.split(";"));
        Map<String, String> fs = new LinkedHashMap<>();
        if (features != null && !features.isEmpty()) {
            for (String kv : features.split(";")) {
                int eq = kv.indexOf('=');
                // Every ";" part must contain '='. Without it, indexOf returns -1 and substring(0,
                // -1) throws during class initialisation.
                fs.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        // A null note becomes "", so noteOn and callers can test isEmpty() without a null check.
        Row r = new Row(sp, f, gen, name, games, st, form, as, Collections.unmodifiableMap(fs), oob, note == null ? "" : note);
        ROWS.add(r);
        // Gen 0 rows go into both maps. A later row with the same key and generation replaces the
        // earlier one in the map, but both stay in ROWS.
        if (gen == 0 || gen == 6) {
            GEN6.put(sp * 64 + f, r);
        }
        if (gen == 0 || gen == 7) {
            GEN7.put(sp * 64 + f, r);
        }
    }

    /** A Mega: a battle-only state whose box form is 0. */
    private static void mega(int sp, int f, String name, String games) {
        battle(sp, f, name, games, 0, null, "", "");
    }

    /**
     * Reads form 0 from GEN6, so the row must be gen 0 or gen 6. Otherwise r is null and the
     * rebuild throws.
     */
    private static void clearFirst(int sp) {   // rebuild row 0 with no aspects (Rotom's base)
        Row r = GEN6.get(sp * 64);
        Row nr = new Row(r.species(), r.form(), r.gen(), r.pkhexName(), r.games(), r.status(), r.cobblemonForm(), List.of(), Map.of(), r.outOfBattleForm(), r.note());
        replace(r, nr);
    }

    private static void replace(Row old, Row nr) {
        // indexOf uses record value equality and finds the first equal row. If the row is missing,
        // set() is called with -1 and throws.
        ROWS.set(ROWS.indexOf(old), nr);
        int k = old.species() * 64 + old.form();
        // Identity checks update only the maps that hold this exact row, so a same-key row of the
        // other generation stays.
        if (GEN6.get(k) == old) {
            GEN6.put(k, nr);
        }
        if (GEN7.get(k) == old) {
            GEN7.put(k, nr);
        }
    }

    // ──────────────────────────────────────────────────────
    // Shared builders for same-shaped rows.
    // ──────────────────────────────────────────────────────
    /** A real box row with a renderable Cobblemon form. */
    private static void rep(int sp, int f, String name, String games, String form, String aspects, String features) {
        // Real box rows store their own index as the out-of-battle form.
        add(sp, f, 0, name, games, Status.REPRESENTABLE, form, aspects, features, f, null);
    }

    /** A real box row whose form is one CHOICE of a list: per-choice aspect
     *  string + key=choice feature, one row per form. */
    private static void choice(int sp, String games, String key, String aspectFmt, String[] choices, String[] formNames, String[] pkhexNames) {
        for (int i = 0; i < choices.length; i++) {
            String aspect = aspectFmt.replace("{}", choices[i]);
            rep(sp, i, pkhexNames[i], games, formNames[i], aspect, key + "=" + choices[i]);
        }
    }

    /** A battle-only state: no box holds it; the box holds form {@code oob} instead. */
    private static void battle(int sp, int f, String name, String games, int oob, String baseForm, String aspects, String features) {
        add(sp, f, 0, name, games, Status.BATTLE_ONLY, baseForm, aspects, features, oob, "Battle-only (PKHeX FormInfo.IsBattleOnlyForm); a box record can't hold it. Treated as form " + oob + ".");
    }

    /**
     * An empty want list always passes. Both sides go through spell(), so "core_form" matches
     * "core-form".
     */
    private static boolean containsAllNormalized(Set<String> have, List<String> want) {
        Set<String> spelled = new HashSet<>();
        for (String a : have) {
            spelled.add(spell(a));
        }
        for (String w : want) {
            if (!spelled.contains(spell(w))) {
                return false;
            }
        }
        return true;
    }

    /** Appends a note to an existing row, preferring the Gen VII row. */
    private static void noteOn(int sp, int f, String note) {
        // Prefers GEN7 so a gen 7 row is found even if a gen 6 row has the same key. If neither
        // map has the key, r stays null and the rebuild throws.
        Row r = GEN7.get(sp * 64 + f);
        if (r == null) {
            r = GEN6.get(sp * 64 + f);
        }
        // Appends after a space when a note already exists, so the existing text is kept.
        Row nr = new Row(r.species(), r.form(), r.gen(), r.pkhexName(), r.games(), r.status(), r.cobblemonForm(), r.aspects(), r.features(), r.outOfBattleForm(), (r.note().isEmpty() ? "" : r.note() + " ") + note);
        replace(r, nr);
    }

    // ════════════════════════════════════════════════════════════════════
    // Lookups for the read and write legs.
    // ════════════════════════════════════════════════════════════════════
    public static int generationOf(String sourceGame) {
        // Unknown ids give 0, which formIndexForReturn refuses. A null id throws
        // NullPointerException from the String switch.
        return switch (sourceGame) {
            case "POKEMON_X", "POKEMON_Y", "OMEGA_RUBY", "ALPHA_SAPPHIRE" ->
                6;
            case "POKEMON_SUN", "POKEMON_MOON", "ULTRA_SUN", "ULTRA_MOON" ->
                7;
            default ->
                0;
        };
    }

    /** Read leg: the Gen VI/VII row for a box form (null = not this table's). */
    public static Row inbound(int species, int form, String sourceGame) {
        int gen = generationOf(sourceGame);
        // Any id that isn't a Gen VI game, including an unknown one, reads the Gen VII map.
        Map<Integer, Row> m = gen == 6 ? GEN6 : GEN7;
        return m.get(species * 64 + form);
    }

    /** Result of the write leg: the form index to write (-1 = refused), the
     *  refusal reason, and a note. */
    public record Outbound(int form, String reason, String note) {

    }

    /** Write leg: the form index to write into the target game for a live
     *  Cobblemon form.
     *
     *  @param archivedForm the source's archived form index, or -1; it is
     *      restored when the species matches and its row falls back to the
     *      same look
     *  @param heldItem     drives the item-based forms (Giratina, Arceus,
     *      Genesect, Silvally)
     */
    public static Outbound formIndexForReturn(int species, String liveFormName, Set<String> liveAspects, String targetGame, int archivedSpecies, int archivedForm, int heldItem, int[] moves, boolean female) {
        int gen = generationOf(targetGame);
        if (gen == 0) {
            return new Outbound(-1, "not a Gen VI/VII target: " + targetGame, "");
        }
        // gen is already 6 or 7 here, so default is reached only by ULTRA_SUN and ULTRA_MOON.
        var personalTable = switch (targetGame) {
            case "POKEMON_X",
                "POKEMON_Y" ->
                GamePersonalTables.Table.XY;
            case "OMEGA_RUBY",
                "ALPHA_SAPPHIRE" ->
                GamePersonalTables.Table.AO;
            case "POKEMON_SUN", "POKEMON_MOON" ->
                GamePersonalTables.Table.SM;
            default ->
                GamePersonalTables.Table.USUM;
        };

        Map<Integer, Row> m = gen == 6 ? GEN6 : GEN7;
        // A null aspect set or form name is treated as empty, which matches the null-form rows.
        Set<String> aspects = liveAspects == null ? Set.of() : liveAspects;
        String formName = liveFormName == null ? "" : liveFormName;

        // Species whose form follows a held item, a known move or the gender.
        switch (species) {
            case 487 -> {
                return new Outbound(heldItem == 112 ? 1 : 0, null,
                        "Giratina is Origin iff holding the Griseous Orb.");
            }
            case 493 -> {
                return new Outbound(arceusForm(heldItem, gen), null,
                        "Arceus form follows its held plate/Z-Crystal.");
            }
            case 647 -> {
                // A null move array counts as not knowing Secret Sword, which writes 0.
                boolean sword = false;
                if (moves != null) {
                    for (int mv : moves) {
                        if (mv == 548) {
                            sword = true;
                        }
                    }
                }
                return new Outbound(sword ? 1 : 0, null, "Keldeo is Resolute iff it knows Secret Sword.");
            }
            case 649 -> {
                return new Outbound(
                        heldItem >= 116 && heldItem <= 119 ? heldItem - 115 : 0, null,

                        "Genesect form follows its held drive.");
            }
            case 678 -> {
                return new Outbound(female ? 1 : 0, null,
                        "Meowstic form is its gender.");
            }
            case 773 -> {
                // Items 904-920 give forms 1-17. For example, 904 gives 1 (Fighting) and 920 gives
                // 17 (Fairy). Any other item gives 0.
                return new Outbound(
                        heldItem >= 904 && heldItem <= 920 ? heldItem - 903 : 0, null,
                        "Silvally form follows its held memory.");
            }
            default -> {
            }
        }

        String note = "";
        // Pick the writable row whose form name matches and whose aspects the
        // live Pokemon all has; among those, prefer more aspects, and at equal
        // count prefer REPRESENTABLE over FALLBACK.
        Row best = null;
        for (Row r : ROWS) {
            if (r.species() != species) {
                continue;
            }
            // Gen 0 rows count for both generations. Gen-specific rows count only for their own
            // generation.
            if (r.gen() != 0 && r.gen() != gen) {
                continue;
            }
            if (r.status() == Status.BATTLE_ONLY || r.status() == Status.REFUSE) {
                continue;
            }
            if (!sameForm(r.cobblemonForm(), formName)) {
                continue;
            }
            if (!containsAllNormalized(aspects, r.aspects())) {
                continue;
            }
            // A row replaces best only with more aspects, or with the same count when it is
            // REPRESENTABLE and best is not. Otherwise the earlier row in ROWS order stays.
            if (best != null && (r.aspects().size() <= best.aspects().size())
                    && !(r.aspects().size() == best.aspects().size()
                    && r.status() == Status.REPRESENTABLE
                    && best.status() != Status.REPRESENTABLE)) {
                continue;
            }
            best = r;
        }
        // Second pass: a row of any form name that asks for more aspects than
        // the best one, including all of them, wins if the live Pokemon has
        // every one of its aspects.
        for (Row r : ROWS) {
            // The aspect superset test here is exact and not normalized, and each winner raises
            // the bar for later rows. Example: live Zygarde "10%" with power-construct and
            // 10-percent first matches form 1, then form 2 takes over.
            if (best != null
                    && r.species() == species && r != best
                    && (r.gen() == 0 || r.gen() == gen)
                    && r.status() != Status.BATTLE_ONLY
                    && r.status() != Status.REFUSE
                    && r.aspects().size() > best.aspects().size()
                    && r.aspects().containsAll(best.aspects())
                    && containsAllNormalized(aspects, r.aspects())) {
                best = r;
            }
        }
        // Refuse rows: if the live form names a refused state, refuse with
        // the row's own plain reason.
        for (Row r : ROWS) {
            // Runs after the pick and overrides it, whatever the target generation. Refused rows
            // with a null form name, such as cosplay Pikachu, never match here.
            if (r.species() == species && r.status() == Status.REFUSE
                    && r.cobblemonForm() != null
                    && sameForm(r.cobblemonForm(), formName)) {
                return new Outbound(-1, r.note(), "");
            }
        }
        int form;
        if (best == null) {
            // With no row matching, the archived index is reused only when it belongs to the same
            // species. Otherwise 0 is written.
            form = archivedSpecies == species && archivedForm >= 0 ? archivedForm : 0;
            Row kept = m.get(species * 64 + form);
            // An archived battle state is written as its box form, e.g. Ash-Greninja 2 becomes 1.
            if (kept != null && kept.status() == Status.BATTLE_ONLY) {
                form = kept.outOfBattleForm();
            }
            // Species whose stored index may exceed the personal form count.
            boolean indexedOnly = species == 201 || species == 414
                    || species == 664 || species == 665;
            if (kept == null && form != 0 && !indexedOnly) {
                // The clamp applies only when the archived index has no row in this generation's
                // map. An index at or past the form count becomes 0.
                int personalFormCount = Math.max(1, GamePersonalTables.formCount(
                        personalTable, species));
                if (form >= personalFormCount) {
                    form = 0;
                }
            }
            // The note stays empty when the archive belongs to the same species.
            note =
                    archivedSpecies == species
                            ? ""
                            : "No Gen "
                            + gen
                            + " row matches Cobblemon form '"
                            + formName
                            + "' "
                            + aspects
                            + "; wrote "
                            + form
                            + " (plain).";
        } else {
            form = best.form();
            // A FALLBACK archive row that looks the same as the best row gets
            // its exact index back.
            Row archived =
                    archivedSpecies == species && archivedForm >= 0
                            ? m.get(species * 64 + archivedForm)
                            : null;
            // Restores only FALLBACK indices whose form name and aspect list equal the pick's, so
            // the look on return is unchanged.
            if (archived != null
                    && archived.status() == Status.FALLBACK
                    && Objects.equals(archived.cobblemonForm(), best.cobblemonForm())
                    && archived.aspects().equals(best.aspects())) {
                form = archived.form();
                note = "Restored archived " + archived.pkhexName() + '.';
            }
            // Minior without the core-form aspect: boxes only hold the Core.
            if (species == 774
                    && !containsAllNormalized(aspects, List.of("core-form"))) {
                note = "Minior written as its Core (boxes never hold a Meteor).";
            }
        }
        // Gen VI set-backs: Shaymin-Sky, the Furfrou trims and Hoopa-Unbound
        // are party-only and revert to 0 in a Gen VI box.
        if (gen == 6 && form != 0
                && (species == 492 || species == 676 || species == 720)) {
            note =
                    "Gen VI reverts "
                            + (species == 492
                            ? "Shaymin-Sky"
                            : species == 676
                            ? "a Furfrou trim"
                            : "Hoopa-Unbound")
                            + " when it is deposited; wrote 0.";
            form = 0;
        }
        // Clamped to at least 1, so a species with no personal data still allows form 0.
        int fc =
                Math.max(1, GamePersonalTables.formCount(personalTable, species));
        // Same exemptions as the clamp above, with their upper bounds: Unown below 28, Mothim
        // below 3, Scatterbug and Spewpa below 20.
        boolean oob =
                (species == 201 && form < 28)
                        || (species == 414 && form < 3)
                        || ((species == 664 || species == 665) && form < 20);
        // Refuses any index at or past the target's form count. The reason adds the Ultra
        // Sun/Ultra Moon sentence only when the row's games string is exactly "USUM".
        if (form >= fc && !oob) {
            Row r = m.get(species * 64 + form);
            String what = r == null ? "form " + form : r.pkhexName();
            return new Outbound(
                    -1,
                    what
                            + " does not exist in "
                            + gameName(targetGame)
                            + " (its data has "
                            + fc
                            + " form"
                            + (fc == 1 ? "" : "s")
                            + " for this species)"
                            + (r != null && r.games().equals("USUM")
                            ? "; it was added in Ultra Sun/Ultra Moon."
                            : "."),
                    note);
        }
        return new Outbound(form, null, note);
    }

    /** Arceus form from its held plate, or in Gen VII its held Z-Crystal;
     *  0 when it holds neither. */
    private static int arceusForm(int item, int gen) {
        // Entry i is the plate for form i + 1, so the 17 entries cover forms 1-17. The crystals
        // list uses the same order.
        int[] plates = new int[]{303, 306, 304, 305, 309, 308, 310, 313, 298, 299, 301, 300, 307, 302, 311, 312, 644};
        int[] crystals = new int[]{782, 785, 783, 784, 788, 787, 789, 792, 777, 778, 780, 779, 786, 781, 790, 791, 793};
        for (int i = 0; i < plates.length; i++) {
            if (plates[i] == item) {
                return i + 1;
            }
        }

        // Plates are checked first. Z-Crystals count only for a Gen VII target, and any other item
        // gives 0.
        if (gen == 7) {
            for (int i = 0; i < crystals.length; i++) {
                if (crystals[i] == item) {
                    return i + 1;
                }
            }

        }
        return 0;
    }

    // ─────────────────────────────────────────────────────────────────────────
    private static boolean sameForm(String rowForm, String live) {
        if (rowForm == null) {
            // A null row form stands for the base look, which a live form of "", "normal" or
            // "standard" names, ignoring case.
            return live.isEmpty() || live.equalsIgnoreCase("normal") || live.equalsIgnoreCase("standard");
        }
        return spell(rowForm).equals(spell(live));
    }

    /** One spelling for comparison: lower case, without spaces, underscores,
     *  hyphens, apostrophes and dots. */
    static String spell(String s) {
        if (s == null) {
            return "";
        }

        // Removes whitespace, "_", "-", both apostrophe forms and ".". For example, "Pa'u" becomes
        // "pau". "%" stays, so "10%-C" becomes "10%c" and is not equal to "10%".
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-'’.]", "");
    }

    /** Target game id -> display name. */
    static String gameName(String g) {
        // Unknown ids are returned unchanged.
        return switch (g) {
            case "POKEMON_X" ->
                "Pokémon X";
            case "POKEMON_Y" ->
                "Pokémon Y";
            case "OMEGA_RUBY" ->
                "Omega Ruby";
            case "ALPHA_SAPPHIRE" ->
                "Alpha Sapphire";
            case "POKEMON_SUN" ->
                "Pokémon Sun";
            case "POKEMON_MOON" ->
                "Pokémon Moon";
            case "ULTRA_SUN" ->
                "Ultra Sun";
            case "ULTRA_MOON" ->
                "Ultra Moon";
            default ->
                g;
        };
    }
}
