/*
 * Maps move ordinals to lowercase move ids and back using one pipe-separated table, where a name's
 * position in the list is its ordinal. idForRaw indexes the table directly. rawForId normalizes
 * its argument and looks it up in a reverse map built once from the same table during class
 * initialization. The map keys get the same normalization, so lookups ignore case, spaces and
 * punctuation.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Clover move ordinal -> id; index 0 is unused. Used to round-trip a cart
 *  move through its raw ordinal. */
public final class CloverMoveRegistry {

    /**
     * Splitting with limit -1 keeps empty strings, including the one before the leading pipe, so
     * array index equals ordinal: element 0 is "" and "pound" lands at index 1. Without the
     * leading pipe, every id would shift down by one. Unlike the species table, idForRaw here does
     * not filter empty entries, so a doubled pipe would make its slot return "" rather than null.
     * Entries are written in normalized form, so rawForId of an idForRaw result gives back the
     * same ordinal for any id that appears once.
     */
    private static final String[] IDS = (
        "|pound|karatechop|doubleslap|cometpunch|megapunch|payday|firepunch|icepunch|thunderpunch|"
        + "scratch|visegrip|guillotine|razorwind|swordsdance|cut|gust|wingattack|whirlwind|fly|bind|"
        + "slam|vinewhip|stomp|doublekick|megakick|jumpkick|rollingkick|sandattack|headbutt|hornattack|"
        + "furyattack|horndrill|tackle|bodyslam|wrap|takedown|thrash|doubleedge|tailwhip|poisonsting|"
        + "twineedle|pinmissile|leer|bite|growl|roar|sing|supersonic|sonicboom|disable|acid|ember|"
        + "flamethrower|mist|watergun|hydropump|surf|icebeam|blizzard|psybeam|bubblebeam|aurorabeam|"
        + "hyperbeam|peck|drillpeck|submission|lowkick|counter|seismictoss|strength|absorb|megadrain|"
        + "leechseed|growth|razorleaf|solarbeam|poisonpowder|stunspore|sleeppowder|petaldance|stringshot|"
        + "dragonrage|firespin|thundershock|thunderbolt|thunderwave|thunder|rockthrow|earthquake|fissure|"
        + "dig|toxic|confusion|psychic|hypnosis|meditate|agility|quickattack|rage|teleport|nightshade|"
        + "mimic|screech|doubleteam|recover|harden|minimize|smokescreen|confuseray|withdraw|defensecurl|"
        + "barrier|lightscreen|haze|reflect|focusenergy|bide|metronome|mirrormove|selfdestruct|eggbomb|"
        + "lick|smog|sludge|boneclub|fireblast|waterfall|clamp|swift|skullbash|spikecannon|constrict|"
        + "amnesia|kinesis|softboiled|highjumpkick|glare|dreameater|poisongas|barrage|leechlife|"
        + "lovelykiss|skyattack|transform|bubble|dizzypunch|spore|flash|psywave|splash|acidarmor|"
        + "crabhammer|explosion|furyswipes|bonemerang|rest|rockslide|hyperfang|sharpen|conversion|"
        + "triattack|superfang|slash|substitute|struggle|sketch|triplekick|thief|spiderweb|mindreader|"
        + "nightmare|flamewheel|snore|curse|flail|conversion2|aeroblast|cottonspore|reversal|spite|"
        + "powdersnow|protect|machpunch|scaryface|feintattack|sweetkiss|bellydrum|sludgebomb|mudslap|"
        + "octazooka|spikes|zapcannon|foresight|destinybond|perishsong|icywind|detect|bonerush|lockon|"
        + "outrage|sandstorm|gigadrain|endure|charm|rollout|falseswipe|swagger|milkdrink|spark|furycutter|"
        + "steelwing|meanlook|attract|sleeptalk|healbell|return|present|frustration|safeguard|painsplit|"
        + "sacredfire|magnitude|dynamicpunch|megahorn|dragonbreath|batonpass|encore|pursuit|rapidspin|"
        + "sweetscent|irontail|metalclaw|vitalthrow|morningsun|synthesis|moonlight|hiddenpower|crosschop|"
        + "twister|raindance|sunnyday|crunch|mirrorcoat|psychup|extremespeed|ancientpower|shadowball|"
        + "futuresight|rocksmash|whirlpool|beatup|fakeout|uproar|stockpile|spitup|swallow|heatwave|hail|"
        + "torment|flatter|willowisp|memento|facade|focuspunch|smellingsalts|followme|naturepower|charge|"
        + "taunt|helpinghand|trick|roleplay|wish|assist|ingrain|superpower|magiccoat|recycle|revenge|"
        + "brickbreak|yawn|knockoff|endeavor|eruption|skillswap|imprison|refresh|grudge|snatch|secretpower|"
        + "dive|armthrust|camouflage|tailglow|lusterpurge|mistball|featherdance|teeterdance|blazekick|"
        + "mudsport|iceball|needlearm|slackoff|hypervoice|poisonfang|crushclaw|blastburn|hydrocannon|"
        + "meteormash|astonish|weatherball|aromatherapy|faketears|aircutter|overheat|odorsleuth|rocktomb|"
        + "silverwind|metalsound|grasswhistle|tickle|cosmicpower|waterspout|signalbeam|shadowpunch|"
        + "extrasensory|skyuppercut|sandtomb|sheercold|muddywater|bulletseed|aerialace|iciclespear|"
        + "irondefense|block|howl|dragonclaw|frenzyplant|bulkup|bounce|mudshot|poisontail|covet|"
        + "volttackle|magicalleaf|watersport|calmmind|leafblade|dragondance|rockblast|shockwave|"
        + "waterpulse|doomdesire|psychoboost|owtheedge|airslash|aquajet|aquatail|aurasphere|avalanche|"
        + "bravebird|bugbuzz|bulletpunch|chargebeam|closecombat|crosspoison|darkpulse|discharge|"
        + "dracometeor|dragonpulse|drainpunch|earthpower|energyball|focusblast|forcepalm|gigaimpact|"
        + "grassknot|gunkshot|hammerarm|headsmash|iceshard|ironhead|lavaplume|magnetbomb|mudbomb|"
        + "nastyplot|nightslash|ominouswind|powergem|powerwhip|psychocut|rockclimb|rockpolish|rockwrecker|"
        + "roost|seedbomb|shadowclaw|shadowsneak|vacuumwave|xscissor|zenheadbutt|switcheroo|drillrun|"
        + "bulldoze|electroweb|flamecharge|frostbreath|heartstamp|honeclaws|hornleech|coil|hurricane|"
        + "iciclecrash|workup|quiverdance|icehammer|lowsweep|snarl|strugglebug|steamroller|stormthrow|"
        + "venoshock|wildcharge|poisonjab|acidspray|fierydance|clearsmog|leafstorm|stoneedge|payback|"
        + "firefang|icefang|thunderfang|flareblitz|inferno|hex|dualchop|doublehit|cottonguard|acrobatics|"
        + "flameburst|uturn|voltswitch|dragontail|circlethrow|mirrorshot|woodhammer|healpulse|flashcannon|"
        + "bugbite|pluck|shellsmash|ragepowder|wakeupslap|razorshell|copycat|defog|suckerpunch|scald|"
        + "brine|fairywind|babydolleyes|playrough|moonblast|drainingkiss|dazzlinggleam|disarmingvoice|"
        + "stealthrock|toxicspikes|falconpunch|riotshield|swindle|boomburst|incinerate|poweruppunch|"
        + "gastroacid|vcreate|accelerock|shadowbone|shiftgear|stickyweb|storedpower|acupressure|punishment|"
        + "foulplay|enema|comengo|holyduty|punchout|erosionwave|stratoblade|supersnore|toxiravage|meme|"
        + "foryou|spookout|decaydrain|dildocannon|regenerate|futababreak|pukeblood|chaosdunk|dailydose|"
        + "fizzbitch|firebomb|overenergize|anattack|lactoseshot|trigger|toke|shitpost|attackorder|"
        + "defendorder|healorder|captivate|round|originpulse|precipiceblades|guardswap|steameruption|"
        + "metalburst|mefirst|powerswap|powertrick|psychoshift|wringout|kingsshield|psystrike|autotomize|"
        + "diamondstorm|sludgewave|heavyslam|synchronoise|electroball|tailslap|entrainment|nightdaze|"
        + "echoedvoice|landswrath|oblivionwing|heartswap|crushgrip|sacredsword|heatcrash|headcharge|"
        + "technoblast|relicsong|secretsword|glaciate|boltstrike|blueflare|freezeshock|iceburn|geargrind|"
        + "fusionflare|fusionbolt|fellstinger|nobleroar|dragonascent|partingshot|topsyturvy|coreenforcer|"
        + "chatter|confide|watershuriken|mysticalfire|spikyshield|eerieimpulse|holdback|infestation|"
        + "magmastorm|thousandarrows|thousandwaves|paraboliccharge|searingshot|seedflare|playnice|"
        + "anchorshot|auroraveil|banefulbunker|beakblast|brutalswing|burnup|clangingscales|darkestlariat|"
        + "dragonhammer|firelash|firstimpression|fleurcannon|floralhealing|gearup|highhorsepower|"
        + "dragonrush|laserfocus|leafage|liquidation|lunge|moongeistbeam|sleazyspores|naturesmadness|"
        + "pollenpuff|powertrip|prismaticlaser|psychicfangs|purify|revelationdance|leaftornado|shelltrap|"
        + "shoreup|smartstrike|solarblade|sparklingaria|spectralthief|speedswap|spiritshackle|slimegulp|"
        + "stompingtantrum|strengthsap|sunsteelstrike|tearfullook|throatchop|toxicthread|tropkick|"
        + "zingzap|electricterrain|grassyterrain|mistyterrain|psychicterrain|inverseroom|fruitpunch|"
        + "lastresort|trickroom|magicroom|wonderroom|craftyshield|matblock|quickguard|wideguard|aquaring|"
        + "dragonfist|belch|lickclean|speedweed|flyingpress|gravity|guardsplit|healblock|iondeluge|"
        + "luckychant|magnetrise|overbite|powder|powersplit|reflecttype|simplebeam|soak|telekinesis|"
        + "trickortreat|venomdrench|forestscurse|mindblown|photongeyser|plasmafists|electrify|1000folds|"
        + "fairylock|lightofruin|bodypress|warhead|baddybad|weirdflex|scorchedearth|miracleeye|"
        + "healingwish|lunardance|tailwind|worryseed|geomancy|flowershield|rototiller|assurance|darkvoid|"
        + "feint|phantomforce|shadowforce|roaroftime|spacialrend|finalgambit|petalblizzard|nuzzle|"
        + "retaliate|slipturn|hulkup|freezedry|psyshock|naturalgift|chipaway|smackdown|gyroball|"
        + "spacefury|hyperspacehole|focusmunch|mop|quicksand|thinkfast|boltbeam|checkem|pixiepummel|"
        + "doubleironbash|gayagenda|spooperpower|greatrage|wowwiener|plunder|blobbybop|banhammer|"
        + "homerunbat|sudoku|elbowdrop").split("\\|", -1);

    /**
     * This field must stay below IDS. Static initializers run in textual order, and reverse()
     * reads IDS, which would still be null if this line came first.
     */
    private static final Map<String, Integer> RAW_BY_ID = reverse();

    /**
     * The constructor is private, so the class offers only static lookups.
     */
    private CloverMoveRegistry() {
    }

    public static String idForRaw(int raw) {
        // Valid ordinals run from 1 to IDS.length - 1. Zero, negatives and anything past the end
        // return null instead of throwing.
        return raw > 0 && raw < IDS.length ? IDS[raw] : null;
    }

    public static Integer rawForId(String id) {
        // Returns a boxed Integer that is null for a null argument or an unknown id, so callers
        // must check it before unboxing. The input is normalized first: "Karate Chop" and
        // "karate-chop" both become "karatechop" and find ordinal 2.
        return id == null ? null : RAW_BY_ID.get(norm(id));
    }

    /**
     * The loop starts at 1 to skip the empty slot 0. putIfAbsent keeps the lowest ordinal when two
     * entries normalize to the same key, so a later duplicate can never be reached through
     * rawForId.
     */
    private static Map<String, Integer> reverse() {
        HashMap<String, Integer> m = new HashMap<>();
        for (int i = 1; i < IDS.length; i++) m.putIfAbsent(norm(IDS[i]), i);
        return m;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale; under a Turkish locale "I"
     * would become a dotless i, which the following filter would then strip. Every character
     * outside a-z and 0-9 is then removed, so spaces, hyphens, apostrophes and accented letters
     * disappear: "King's Shield" becomes "kingsshield".
     */
    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
