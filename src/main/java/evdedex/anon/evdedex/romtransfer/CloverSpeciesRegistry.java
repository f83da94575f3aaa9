/*
 * Maps species ordinals to lowercase species ids and back, and maps a few ids to an older name.
 * The table works like the move registry's, except that empty entries mark unused ordinals:
 * idForRaw returns null for them, and the reverse map leaves them out.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Clover species ordinal -> lowercase id table. 0 and the empty entries
 * are unused slots.
 */
public final class CloverSpeciesRegistry {

    /** Index = Clover/cart species ordinal; "" = unused slot. */
    private static final String[] IDS = (
        "|grasshole|analgae|rectreem|arabomb|iguallah|lizakbar|ejacasm|hosajack|condoom|squirrap|"
        + "gampster|kengeon|frieden|corooster|curicrawl|gutsicoon|gutsifly|larvades|proboskito|"
        + "clovour|chanolour|nauseon|hazmate|ebolable|pikotton|birdhouse|lanshil|middril|shurismash|"
        + "maymay|memenace|vandash|piguson|armando|muscledude|tripecs|semdrop|semrust|furnazi|"
        + "finasoven|troubait|tulure|clovermonstrap|pixila|fairileon|wedgard|knokedge|ribbizap|"
        + "elephas|seamapan|caroline|chompest|masdawg|pasdawg|spanke|anaconduke|fishnism|"
        + "sjwhale|chezetta|mozzamazel|krokling|krokizon|conchilla|haremit|coolcube|tankube|"
        + "fabkube|smogaroben|smoxilon|machmona|bacub|urswine|moostatic|mooshock|pretzely|"
        + "deemdow|dowster|cheerly|cheerific|mennopaws|caracold|glacialynx|pengas|praeteur|"
        + "praestish|flowre|florious|juarecito|ponchito|somboludo|puppacti|marionettl|tittai|"
        + "octai|charagon|hyletrack|euphoreal|armowite|praunch|karawn|mabster|tricient|"
        + "tricillion|poizookie|toxiraptor|sabreck|huntabre|pyralink|singlets|dubus|tripsius|"
        + "miasmer|miasmortor|cacademon|hanginy|chancer|unjoy|frosowl|whizzard|drapillar|"
        + "caparagon|mantrake|ogrelord|chantruth|inbitween|geigh|jarape|spilefree|bongecko|"
        + "mariguana|marleyzard|blobbos|ayylamo|smellox|chasumo|oilslam|isissin|stuffowl|"
        + "durkey|upchucken|dragun|triggedon|cannonance|evacycle|foryu|scytill|baddon|"
        + "endranther|notridley|demiwaifu|clovenix|reptyke|rasclobber|cloverbatterex|faeriock|"
        + "sylvuin|oburonyxo|cloucat|felimbus|deathorus|knogoat|knogrinyu|glasshot|glassannon|"
        + "fluffyeti|yedoom|mirrostine|mudpants|mudslacks|bukitlee|lossolith|mimimie|sprucifix|"
        + "hulkan|nonite|nonegative|nomaestro|dunkypea|burdmen|nutzboltz|kuklux|kuklan|"
        + "flameboyan|piicee|sonnanos|plebbles|sapleaf|ignut|phantash|polossus|hitmonana|"
        + "ballacle|barbarkley|kekroach|rekroach|ricosheep|ricosuave|spaghefant|crystaquil|"
        + "crystaking||floconut|sappalm|roynapalm|manateet|manatorque|manatank|anonymouse|"
        + "motherfuck|ninoop|draconius|ticktac|eareticle|scythear|cozload|snugware|fleespecs|"
        + "honrade|embortion|premantom|galavik|galavire|galaviste|pollefin|florigrace|lasslee|"
        + "wifemin|uwotto|venowatt|vaultevour|semdemen|dragking|kuuroba|baitmaster|spookster|"
        + "spookeer|spookzilla|derpato|retater|potarded|sadfish|deloris|cloveroreon|farfigtron|"
        + "regirode|regimelt|regirust|jewipede|vivaiger|heliofug|adesign|||||||||||||||||||||||"
        + "|||sadrog|smugrok|peperee|hodtog|wienebark|saudoge|gnarrk|corsharrk|davyjaws|"
        + "humpunny|bunnorgy|emelgy|fedorawk|fazeagle|catikillar|tikoon|oogabuga|ebining|"
        + "emplyin|upbote|upbeddit|flipbird|wheygle|gangnome|ruselamp|mehndior|tunakking|"
        + "pyongnome|bruhkid|cakupple|fondupple|shroofle|ubruh|walruse|docee|donutsteel|"
        + "bulbapedo|cloverwastenaut|cirpent|traumobra|clovermilitant|hofucno|hornigiri|"
        + "falcaptain|snuffant|lizascoop|gynuke|rainglock|fireshitwi|beatmarine|substarr|"
        + "warney|banageddon|maripyro|confirmabi|betacluck|thundacock|twinfowl|hopault|"
        + "araketsu|fresrye|dedwheat|wantnaut|cansumor|chromox|pitayen|dragaya|avianjoin|"
        + "illuminowl|tarditank|iplora|cthullord|quiboom|senketula|cokemmoth|grimdak|nutjobber|"
        + "deisnutz|reptrill|faptime|shiriman|illumatrix|typobop|pearchie|reagain|ormite|"
        + "housant|baloofang|socckat|egylamp|apartmant|fuermiga|viristal|missletoe|hohohoming|"
        + "flaa|frutagon|biteki|sesquatch|dreameme|shiggydig|signot|randomix|yeerex|fireshi|"
        + "fefeion|feferun|jerkle||spargle|spedo|hornicier|hornititan|preasu|undastand|walruskie|"
        + "diobat|warudio|fireshitre|slugbud|slughug|slugfugg|skeletroll|spookscare|goryannus|"
        + "lankong|ballankey|niterpent|griffawork|boarnograf|funnedong|narwhiz|admoot|"
        + "tentaquil|rolango"
    ).split("\\|", -1);

    /**
     * This map is built from IDS during class initialization, so it must stay below IDS.
     * OLDER_IDS, declared later, is not read by reverse().
     */
    private static final Map<String, Integer> RAW_BY_ID = reverse();

    private CloverSpeciesRegistry() {
    }

    public static String idForRaw(int raw) {
        // Returns null for 0, for out-of-range ordinals and for the empty unused slots, so a
        // non-null result is never empty. For example, an ordinal inside the run of consecutive
        // pipes gives null.
        return raw > 0 && raw < IDS.length && !IDS[raw].isEmpty() ? IDS[raw] : null;
    }

    public static Integer rawForId(String id) {
        // The id is normalized before lookup, so "Grass Hole" finds the same ordinal as
        // "grasshole" (1). A null input or an unknown id gives null.
        return id == null ? null : RAW_BY_ID.get(normalize(id));
    }

    /** Clover id -> the id the same species had under an older naming, or null. */
    public static String olderId(String id) {
        // This is an exact-key lookup with no normalization, so only the lowercase id as stored in
        // OLDER_IDS matches. Any other id, including a differently cased one, returns null.
        return OLDER_IDS.get(id);
    }

    /**
     * An immutable single-entry map from the current id to its older one.
     */
    private static final Map<String, String> OLDER_IDS = Map.of(
            "clovermonstrap", "monstrap");

    /**
     * Empty entries are skipped, so "" never resolves to an ordinal. put overwrites, so if two
     * entries normalized to the same key the highest ordinal would win, the opposite of the move
     * registry's putIfAbsent.
     */
    private static Map<String, Integer> reverse() {
        HashMap<String, Integer> m = new HashMap<>();
        for (int i = 1; i < IDS.length; i++) {
            if (!IDS[i].isEmpty()) m.put(normalize(IDS[i]), i);
        }
        return m;
    }

    /**
     * Uses the same rule as the move registry: lowercase under Locale.ROOT, then drop every
     * character outside a-z and 0-9.
     */
    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
