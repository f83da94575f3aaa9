/*
 * Builds the fixed lookup tables that the Gen I/II to Gen VII conversion reads: per-species
 * growth, gender, abilities, friendship and names, per-move PP, EXP thresholds and GB
 * byte-to-character tables. Species data is filled by static loops over dex 1..251 that ask
 * GcGen3Data. Other tables are unpacked from packed strings by three small parsers: '|' lists,
 * "dex:value" pairs and space-separated ints. Slot 0 of each per-dex table holds a zero, empty or
 * null placeholder, so a dex number indexes directly. Several names refer to one shared array, so
 * a write through one name is seen through all of them.
 */
package evdedex.anon.evdedex.romtransfer;

import evdedex.anon.evdedex.romtransfer.gamecube.GcGen3Data;

/**
 * Tables read by {@link VcToPk7}, indexed by National Dex (1-251), move id (1-251) or GB
 * character byte. Species data that did not change since Gen III (growth rate, gender ratio,
 * first ability) comes from {@link GcGen3Data}; GB characters come from
 * {@link LegacyExtras.GbText}.
 */
final class VcToPk7Data {
    private VcToPk7Data() {}

    /**
     * Highest dex covered. Arrays are sized MAX_SPECIES + 1 so that index 251 is valid.
     */
    private static final int MAX_SPECIES = 251;

    /**
     * Refers to the LegacyTables array itself, with no copy made.
     */
    static final int[] GEN1_INTERNAL_TO_NATIONAL = LegacyTables.GEN1_INTERNAL_TO_DEX;

    /** Growth rate 0-5 (medium fast, erratic, fluctuating, medium slow, fast, slow). */
    static final int[] GROWTH_SM = new int[MAX_SPECIES + 1];
    /** GB gender value: 0 male only, 0xFE female only, 0xFF genderless, else the threshold. */
    static final int[] GENDER_GB2 = new int[MAX_SPECIES + 1];
    static final int[] GENDER_GB1 = GENDER_GB2;
    /**
     * First-slot ability per dex, as returned by GcGen3Data.ability with false; index 0 stays 0.
     */
    static final int[] ABILITY1_SM = new int[MAX_SPECIES + 1];
    static {
        // Starts at 1, so index 0 of all three tables keeps its default 0.
        for (int dex = 1; dex <= MAX_SPECIES; dex++) {
            GROWTH_SM[dex] = GcGen3Data.growthRate(dex);
            GENDER_GB2[dex] = GcGen3Data.genderRatio(dex);
            ABILITY1_SM[dex] = GcGen3Data.ability(dex, false);
        }
        // Placed after the loop so that the loop cannot overwrite this override.
        ABILITY1_SM[94] = Gen89IdTables.abilityId("cursedbody"); // Gengar lost Levitate in Gen VII
    }

    /** Minimum EXP for level 1-100 ([growth][level - 1]). */
    static final long[][] EXP_TABLE = new long[6][100];
    static {
        // Row g is a growth rate 0..5 and column level - 1, so EXP_TABLE[g][0] is level 1 and
        // EXP_TABLE[g][99] is level 100.
        for (int g = 0; g < 6; g++) {
            for (int level = 1; level <= 100; level++) EXP_TABLE[g][level - 1] = GcGen3Data.expForLevel(g, level);
        }
    }

    /** Hidden ability by National Dex (the only ability where a species has one). */
    static final int[] ABILITYH_SM = abilities("|chlorophyll|chlorophyll|chlorophyll|solarpower|solarpower|solarpower"
            + "|raindish|raindish|raindish|runaway|shedskin|tintedlens|runaway|shedskin|sniper|bigpecks|bigpecks"
            + "|bigpecks|hustle|hustle|sniper|sniper|unnerve|unnerve|lightningrod|lightningrod|sandrush|sandrush"
            + "|hustle|hustle|sheerforce|hustle|hustle|sheerforce|friendguard|unaware|drought|drought|friendguard"
            + "|frisk|infiltrator|infiltrator|runaway|stench|effectspore|damp|damp|runaway|wonderskin|sandforce"
            + "|sandforce|unnerve|unnerve|swiftswim|swiftswim|defiant|defiant|justified|justified|swiftswim"
            + "|swiftswim|swiftswim|magicguard|magicguard|magicguard|steadfast|steadfast|steadfast|gluttony"
            + "|gluttony|gluttony|raindish|raindish|sandveil|sandveil|sandveil|flamebody|flamebody|regenerator"
            + "|regenerator|analytic|analytic|defiant|tangledfeet|tangledfeet|icebody|icebody|poisontouch"
            + "|poisontouch|overcoat|overcoat|levitate|levitate|cursedbody|weakarmor|innerfocus|innerfocus"
            + "|sheerforce|sheerforce|aftermath|aftermath|harvest|harvest|battlearmor|battlearmor|unburden"
            + "|innerfocus|cloudnine|levitate|levitate|reckless|reckless|healer|regenerator|innerfocus|damp|damp"
            + "|lightningrod|lightningrod|analytic|analytic|technician|steadfast|dryskin|vitalspirit|vitalspirit"
            + "|moxie|sheerforce|rattled|moxie|hydration|imposter|anticipation|hydration|quickfeet|guts|analytic"
            + "|weakarmor|weakarmor|weakarmor|weakarmor|unnerve|gluttony|snowcloak|static|flamebody|marvelscale"
            + "|marvelscale|multiscale|unnerve|synchronize|leafguard|leafguard|leafguard|flashfire|flashfire"
            + "|flashfire|sheerforce|sheerforce|sheerforce|frisk|frisk|tintedlens|tintedlens|rattled|ironfist"
            + "|sniper|sniper|infiltrator|waterabsorb|waterabsorb|lightningrod|friendguard|friendguard|superluck"
            + "|superluck|magicbounce|magicbounce|plus|plus|plus|healer|sapsipper|sapsipper|rattled|drizzle"
            + "|infiltrator|infiltrator|infiltrator|skilllink|earlybird|earlybird|frisk|unaware|unaware"
            + "|magicbounce|innerfocus|prankster|regenerator|levitate|levitate|telepathy|sapsipper|overcoat"
            + "|overcoat|rattled|immunity|sheerforce|rattled|rattled|intimidate|lightmetal|contrary|moxie"
            + "|pickpocket|honeygather|unnerve|weakarmor|weakarmor|thickfat|thickfat|regenerator|moody|moody"
            + "|insomnia|waterveil|weakarmor|unnerve|unnerve|damp|sandveil|sandveil|analytic|sapsipper|moody"
            + "|vitalspirit|steadfast|hydration|vitalspirit|vitalspirit|sapsipper|healer|innerfocus|innerfocus"
            + "|innerfocus|sandveil|shedskin|unnerve|multiscale|regenerator|naturalcure");

    /** Base friendship: 70 except the listed dex:value pairs. */
    static final int[] BASE_FRIENDSHIP_SM = friendship("35:140 36:140 39:50 40:50 113:140 144:35 145:35 146:35"
            + " 147:35 148:35 149:35 150:0 151:100 173:140 174:50 197:35 198:35 200:35 215:35 228:35 229:35"
            + " 242:140 243:35 244:35 245:35 246:35 247:35 248:35 249:0 250:0 251:100");

    /** Gen VII base PP by move id 0-251. */
    static final int[] PP7 = ints("0 35 25 10 15 20 20 15 15 15 35 30 5 10 20 30 35 35 20 15 20 20 25 20 30 5 10 15"
            + " 15 15 25 20 5 35 15 20 20 10 15 30 35 20 20 30 25 40 20 15 20 20 20 30 25 15 30 25 5 15 10 5 20 20"
            + " 20 5 35 20 20 20 20 20 15 25 15 10 20 25 10 35 30 15 10 40 10 15 30 15 20 10 15 10 5 10 10 25 10"
            + " 20 40 30 30 20 20 15 10 40 15 10 30 10 20 10 40 40 20 30 30 20 30 10 10 20 5 10 30 20 20 20 5 15"
            + " 15 20 10 15 35 20 15 10 10 30 15 40 20 10 10 5 10 30 10 15 20 15 40 20 10 5 15 10 10 10 15 30 30"
            + " 10 10 20 10 1 1 10 25 10 5 15 25 15 10 15 30 5 40 15 10 25 10 30 10 20 10 10 10 10 10 20 5 40 5 5"
            + " 15 5 10 5 10 10 10 10 20 20 40 15 10 20 20 25 5 15 10 5 20 15 20 25 20 5 30 5 10 20 40 5 20 40 20"
            + " 15 35 10 5 5 5 15 5 20 5 5 15 20 10 5 5 15 10 15 15 10");

    /** Transporter per-language PP for moves from 110 on: not available, so glitchPp gives 0 there. */
    static final int[] VC_PP_JPN = {}, VC_PP_ENG = {}, VC_PP_FRE = {}, VC_PP_ITA = {}, VC_PP_DEU = {},
            VC_PP_SPA = {}, VC_PP_KOR = {}, VC_PP_ZHS = {}, VC_PP_ZHT = {};

    /**
     * Gen VII species names [language id][dex]: 1 Japanese, 2 English, 3 French, 4 Italian,
     * 5 German, 7 Spanish (Italian and Spanish use the English names for 1-251); other ids null.
     */
    static final String[][] SPECIES_NAMES = new String[11][];
    static {
        // Both arrays hold 252 entries, and index 0 stays null.
        String[] jpn = new String[MAX_SPECIES + 1], eng = new String[MAX_SPECIES + 1];
        for (int dex = 1; dex <= MAX_SPECIES; dex++) {
            // fullWidth shifts ASCII '!'..'~' into the full-width block, so the Japanese names
            // match the full-width forms used by the Japanese GB table.
            jpn[dex] = fullWidth(LegacyTables.JPN_SPECIES_NAMES[dex]);
            // Lowercases with the ROOT locale, so locale-specific case rules such as the Turkish
            // dotless i cannot change the result.
            String gb = LegacyTables.GEN2_SPECIES_NAMES[dex].toLowerCase(java.util.Locale.ROOT);
            StringBuilder sb = new StringBuilder(gb);
            // Title-cases the name by capitalising the first character and every character after a
            // '-'. For example, "HO-OH" becomes "ho-oh" and then "Ho-Oh".
            for (int i = 0; i < sb.length(); i++) {
                if (i == 0 || sb.charAt(i - 1) == '-') sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
            }
            eng[dex] = sb.toString();
        }
        // These two spellings are set after the loop, so they replace whatever the title-casing
        // produced.
        eng[83] = "Farfetch\u2019d";
        eng[122] = "Mr. Mime";
        // Languages 2, 4 and 7 share the one eng array, so an edit to any of them changes all
        // three.
        SPECIES_NAMES[1] = jpn;
        SPECIES_NAMES[2] = eng;
        SPECIES_NAMES[4] = eng;
        SPECIES_NAMES[7] = eng;
        // The leading '|' makes index 0 an empty string, so entry i is dex i. The limit of -1
        // keeps trailing empty entries. The list must hold exactly 251 names to give 252 entries.
        SPECIES_NAMES[3] = ("|Bulbizarre|Herbizarre|Florizarre|Salamèche|Reptincel|Dracaufeu|Carapuce|Carabaffe"
                + "|Tortank|Chenipan|Chrysacier|Papilusion|Aspicot|Coconfort|Dardargnan|Roucool|Roucoups|Roucarnage"
                + "|Rattata|Rattatac|Piafabec|Rapasdepic|Abo|Arbok|Pikachu|Raichu|Sabelette|Sablaireau|Nidoran♀"
                + "|Nidorina|Nidoqueen|Nidoran♂|Nidorino|Nidoking|Mélofée|Mélodelfe|Goupix|Feunard|Rondoudou"
                + "|Grodoudou|Nosferapti|Nosferalto|Mystherbe|Ortide|Rafflesia|Paras|Parasect|Mimitoss|Aéromite"
                + "|Taupiqueur|Triopikeur|Miaouss|Persian|Psykokwak|Akwakwak|Férosinge|Colossinge|Caninos|Arcanin"
                + "|Ptitard|Têtarte|Tartard|Abra|Kadabra|Alakazam|Machoc|Machopeur|Mackogneur|Chétiflor|Boustiflor"
                + "|Empiflor|Tentacool|Tentacruel|Racaillou|Gravalanch|Grolem|Ponyta|Galopa|Ramoloss|Flagadoss"
                + "|Magnéti|Magnéton|Canarticho|Doduo|Dodrio|Otaria|Lamantine|Tadmorv|Grotadmorv|Kokiyas|Crustabri"
                + "|Fantominus|Spectrum|Ectoplasma|Onix|Soporifik|Hypnomade|Krabby|Krabboss|Voltorbe|Électrode"
                + "|Noeunoeuf|Noadkoko|Osselait|Ossatueur|Kicklee|Tygnon|Excelangue|Smogo|Smogogo|Rhinocorne"
                + "|Rhinoféros|Leveinard|Saquedeneu|Kangourex|Hypotrempe|Hypocéan|Poissirène|Poissoroy|Stari"
                + "|Staross|M. Mime|Insécateur|Lippoutou|Élektek|Magmar|Scarabrute|Tauros|Magicarpe|Léviator"
                + "|Lokhlass|Métamorph|Évoli|Aquali|Voltali|Pyroli|Porygon|Amonita|Amonistar|Kabuto|Kabutops|Ptéra"
                + "|Ronflex|Artikodin|Électhor|Sulfura|Minidraco|Draco|Dracolosse|Mewtwo|Mew|Germignon|Macronium"
                + "|Méganium|Héricendre|Feurisson|Typhlosion|Kaiminus|Crocrodil|Aligatueur|Fouinette|Fouinar"
                + "|Hoothoot|Noarfang|Coxy|Coxyclaque|Mimigal|Migalos|Nostenfer|Loupio|Lanturn|Pichu|Mélo"
                + "|Toudoudou|Togepi|Togetic|Natu|Xatu|Wattouat|Lainergie|Pharamp|Joliflor|Marill|Azumarill"
                + "|Simularbre|Tarpaud|Granivol|Floravol|Cotovol|Capumain|Tournegrin|Héliatronc|Yanma|Axoloto"
                + "|Maraiste|Mentali|Noctali|Cornèbre|Roigada|Feuforêve|Zarbi|Qulbutoké|Girafarig|Pomdepik"
                + "|Foretress|Insolourdo|Scorplane|Steelix|Snubbull|Granbull|Qwilfish|Cizayox|Caratroc|Scarhino"
                + "|Farfuret|Teddiursa|Ursaring|Limagma|Volcaropod|Marcacrin|Cochignon|Corayon|Rémoraid|Octillery"
                + "|Cadoizo|Démanta|Airmure|Malosse|Démolosse|Hyporoi|Phanpy|Donphan|Porygon2|Cerfrousse"
                + "|Queulorior|Debugant|Kapoera|Lippouti|Élekid|Magby|Écrémeuh|Leuphorie|Raikou|Entei|Suicune"
                + "|Embrylex|Ymphect|Tyranocif|Lugia|Ho-Oh|Celebi").split("\\|", -1);
        // Same layout as the French list: an empty index 0 followed by dex 1..251 in order.
        SPECIES_NAMES[5] = ("|Bisasam|Bisaknosp|Bisaflor|Glumanda|Glutexo|Glurak|Schiggy|Schillok|Turtok|Raupy"
                + "|Safcon|Smettbo|Hornliu|Kokuna|Bibor|Taubsi|Tauboga|Tauboss|Rattfratz|Rattikarl|Habitak|Ibitak"
                + "|Rettan|Arbok|Pikachu|Raichu|Sandan|Sandamer|Nidoran♀|Nidorina|Nidoqueen|Nidoran♂|Nidorino"
                + "|Nidoking|Piepi|Pixi|Vulpix|Vulnona|Pummeluff|Knuddeluff|Zubat|Golbat|Myrapla|Duflor|Giflor"
                + "|Paras|Parasek|Bluzuk|Omot|Digda|Digdri|Mauzi|Snobilikat|Enton|Entoron|Menki|Rasaff|Fukano"
                + "|Arkani|Quapsel|Quaputzi|Quappo|Abra|Kadabra|Simsala|Machollo|Maschock|Machomei|Knofensa"
                + "|Ultrigaria|Sarzenia|Tentacha|Tentoxa|Kleinstein|Georok|Geowaz|Ponita|Gallopa|Flegmon|Lahmus"
                + "|Magnetilo|Magneton|Porenta|Dodu|Dodri|Jurob|Jugong|Sleima|Sleimok|Muschas|Austos|Nebulak"
                + "|Alpollo|Gengar|Onix|Traumato|Hypno|Krabby|Kingler|Voltobal|Lektrobal|Owei|Kokowei|Tragosso"
                + "|Knogga|Kicklee|Nockchan|Schlurp|Smogon|Smogmog|Rihorn|Rizeros|Chaneira|Tangela|Kangama|Seeper"
                + "|Seemon|Goldini|Golking|Sterndu|Starmie|Pantimos|Sichlor|Rossana|Elektek|Magmar|Pinsir|Tauros"
                + "|Karpador|Garados|Lapras|Ditto|Evoli|Aquana|Blitza|Flamara|Porygon|Amonitas|Amoroso|Kabuto"
                + "|Kabutops|Aerodactyl|Relaxo|Arktos|Zapdos|Lavados|Dratini|Dragonir|Dragoran|Mewtu|Mew|Endivie"
                + "|Lorblatt|Meganie|Feurigel|Igelavar|Tornupto|Karnimani|Tyracroc|Impergator|Wiesor|Wiesenior"
                + "|Hoothoot|Noctuh|Ledyba|Ledian|Webarak|Ariados|Iksbat|Lampi|Lanturn|Pichu|Pii|Fluffeluff|Togepi"
                + "|Togetic|Natu|Xatu|Voltilamm|Waaty|Ampharos|Blubella|Marill|Azumarill|Mogelbaum|Quaxo"
                + "|Hoppspross|Hubelupf|Papungha|Griffel|Sonnkern|Sonnflora|Yanma|Felino|Morlord|Psiana|Nachtara"
                + "|Kramurx|Laschoking|Traunfugil|Icognito|Woingenau|Girafarig|Tannza|Forstellka|Dummisel|Skorgla"
                + "|Stahlos|Snubbull|Granbull|Baldorfish|Scherox|Pottrott|Skaraborn|Sniebel|Teddiursa|Ursaring"
                + "|Schneckmag|Magcargo|Quiekel|Keifel|Corasonn|Remoraid|Octillery|Botogel|Mantax|Panzaeron"
                + "|Hunduster|Hundemon|Seedraking|Phanpy|Donphan|Porygon2|Damhirplex|Farbeagle|Rabauz|Kapoera"
                + "|Kussilla|Elekid|Magby|Miltank|Heiteira|Raikou|Entei|Suicune|Larvitar|Pupitar|Despotar|Lugia"
                + "|Ho-Oh|Celebi").split("\\|", -1);
    }

    /**
     * GB character tables, byte to character (0 = terminator or no single character), built from
     * LegacyExtras.GbText. International: the apostrophe byte 0xE0 is U+2019 and the decimal point
     * 0xF2 is U+2024 (as in the species names VcToPk7 rebuilds). Japanese: full-width forms, and
     * the bytes the font shares between hiragana and katakana he/be/pe/ri read as katakana. The
     * French/German and Italian/Spanish Gen II tables reuse the international one.
     */
    static final char[] SC1_EN = gbTable(false), SC2_EN = SC1_EN, SC2_FRE = SC1_EN, SC2_ITA = SC1_EN;
    /**
     * The Japanese Gen I, Gen II and Transporter tables are one array, so they always decode
     * alike.
     */
    static final char[] SC1_JP = gbTable(true), SC2_JP = SC1_JP, TRANSPORTER_JPN = SC1_JP;
    /** The international table as Transporter writes it: the decimal point becomes '.'. */
    static final char[] TRANSPORTER_INT = SC1_EN.clone();
    static {
        // Only the clone changes here; SC1_EN and its aliases keep U+2024 at 0xF2.
        TRANSPORTER_INT[0xF2] = '.';
    }

    /**
     * Decodes each byte value 0..255 on its own and keeps only the results that are exactly one
     * character. Every other byte stays 0, as the table's contract requires.
     */
    private static char[] gbTable(boolean japanese) {
        char[] t = new char[256];
        for (int b = 0; b < 256; b++) {
            String s = LegacyExtras.GbText.decode(new byte[] {(byte) b}, 0, 1, japanese);
            // An empty result or a multi-character result, such as a terminator, a control byte or
            // a multi-glyph code, leaves the entry at 0.
            if (s.length() != 1) continue;
            char c = s.charAt(0);
            // Shifts ASCII into the full-width block. For example, '!' (0x21) becomes 0x21 +
            // 0xFEE0 = U+FF01.
            if (japanese && c >= '!' && c <= '~') c += 0xFEE0;
            // Adding 0x60 moves a hiragana code point to its katakana counterpart; for example,
            // U+3078 becomes U+30D8.
            if (japanese && "\u3079\u307a\u3078\u308a".indexOf(c) >= 0) c += 0x60;
            t[b] = c;
        }
        // Runs after the loop, so these two bytes take the forms fixed here whatever decode
        // returned for them.
        if (!japanese) {
            t[0xE0] = '\u2019';
            t[0xF2] = '\u2024';
        }
        return t;
    }

    /**
     * Uses the same shift as gbTable. Space (0x20) lies outside '!'..'~', so it stays half-width.
     */
    private static String fullWidth(String s) {
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) >= '!' && sb.charAt(i) <= '~') sb.setCharAt(i, (char) (sb.charAt(i) + 0xFEE0));
        }
        return sb.toString();
    }

    /**
     * The array length equals the number of '|' tokens, so a leading '|' plus 251 names gives 252
     * entries. Index 0 is skipped and stays 0.
     */
    private static int[] abilities(String packed) {
        String[] names = packed.split("\\|", -1);
        int[] t = new int[names.length];
        for (int i = 1; i < names.length; i++) t[i] = Gen89IdTables.abilityId(names[i]);
        return t;
    }

    /**
     * Every dex from 1 up starts at 70 and slot 0 stays 0. Each pair then overrides one entry; for
     * example, "150:0" sets t[150] to 0. A malformed pair throws during class initialisation.
     */
    private static int[] friendship(String packed) {
        int[] t = new int[MAX_SPECIES + 1];
        java.util.Arrays.fill(t, 1, t.length, 70);
        for (String p : packed.split(" ")) {
            String[] kv = p.split(":");
            t[Integer.parseInt(kv[0])] = Integer.parseInt(kv[1]);
        }
        return t;
    }

    /**
     * The tokens must be separated by single spaces, because a double space yields an empty token
     * and Integer.parseInt fails on it. Index i is move id i, starting at 0.
     */
    private static int[] ints(String packed) {
        String[] n = packed.split(" ");
        int[] t = new int[n.length];
        for (int i = 0; i < n.length; i++) t[i] = Integer.parseInt(n[i]);
        return t;
    }
}
