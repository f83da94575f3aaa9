package evdedex.anon.evdedex.romtransfer.pmd;

import java.util.Arrays;
import java.util.Locale;

/**
 * Id tables of Red Rescue Team and Explorers of Sky: monster id to species, form and gender, and
 * move, item and dungeon names. Names and gender kinds come from npm @pkmn/dex (generated once);
 * the orders are the games' own. Any game other than Red Rescue Team is read as Sky.
 * Partial: moves past id 202, items past 10 and dungeons past the listed ones get "Move #N",
 * "Item #N", "Dungeon #N" (moves there have no mainline id); Sky monsters past 536 and Red Rescue
 * Team monsters past 420 (story and special entries) have no species.
 */
public final class PmdTables {

    public enum Gender { MALE, FEMALE, GENDERLESS, UNKNOWN }

    private PmdTables() {
    }

    /** Sky monster ids come in blocks of 600: block 0 male or single-gender, block 1 female. */
    private static final int SKY_BLOCK = 600;

    /**
     * Sky's monster list as segments {first id, dex at that id, 1 = one species per id or 0 = forms
     * of one species}; dex 0 ends the species. Forms count on from the ids the species already has
     * in earlier segments (Sky's Giratina Origin at 536 is form 1).
     */
    private static final int[][] SEGMENTS = {
            {1, 1, 1}, {201, 201, 0}, {229, 202, 1}, {279, 251, 0}, {280, 252, 1}, {379, 351, 0},
            {383, 352, 0}, {385, 353, 1}, {418, 386, 0}, {422, 387, 1}, {447, 412, 0}, {450, 413, 0},
            {453, 414, 1}, {460, 421, 0}, {462, 422, 0}, {464, 423, 0}, {466, 424, 1}, {534, 492, 0},
            {536, 487, 0}, {537, 0, 0}};

    /** Red Rescue Team's list, in the same form: Unown ! and ? and Deoxys' other forms come late. */
    private static final int[][] RRT_SEGMENTS = {
            {1, 1, 1}, {201, 201, 0}, {227, 202, 1}, {376, 351, 0}, {380, 352, 1}, {415, 201, 0},
            {417, 386, 0}, {420, 446, 1}, {421, 0, 0}};

    /** English names by national dex 1..493, as the games spell them. */
    private static final String[] NAMES = (""
            + "Bulbasaur|Ivysaur|Venusaur|Charmander|Charmeleon|Charizard|Squirtle|Wartortle|Blastoise|Caterpie|"
            + "Metapod|Butterfree|Weedle|Kakuna|Beedrill|Pidgey|Pidgeotto|Pidgeot|Rattata|Raticate|Spearow|Fearow|"
            + "Ekans|Arbok|Pikachu|Raichu|Sandshrew|Sandslash|Nidoran♀|Nidorina|Nidoqueen|Nidoran♂|Nidorino|"
            + "Nidoking|Clefairy|Clefable|Vulpix|Ninetales|Jigglypuff|Wigglytuff|Zubat|Golbat|Oddish|Gloom|"
            + "Vileplume|Paras|Parasect|Venonat|Venomoth|Diglett|Dugtrio|Meowth|Persian|Psyduck|Golduck|Mankey|"
            + "Primeape|Growlithe|Arcanine|Poliwag|Poliwhirl|Poliwrath|Abra|Kadabra|Alakazam|Machop|Machoke|"
            + "Machamp|Bellsprout|Weepinbell|Victreebel|Tentacool|Tentacruel|Geodude|Graveler|Golem|Ponyta|"
            + "Rapidash|Slowpoke|Slowbro|Magnemite|Magneton|Farfetch'd|Doduo|Dodrio|Seel|Dewgong|Grimer|Muk|"
            + "Shellder|Cloyster|Gastly|Haunter|Gengar|Onix|Drowzee|Hypno|Krabby|Kingler|Voltorb|Electrode|"
            + "Exeggcute|Exeggutor|Cubone|Marowak|Hitmonlee|Hitmonchan|Lickitung|Koffing|Weezing|Rhyhorn|Rhydon|"
            + "Chansey|Tangela|Kangaskhan|Horsea|Seadra|Goldeen|Seaking|Staryu|Starmie|Mr. Mime|Scyther|Jynx|"
            + "Electabuzz|Magmar|Pinsir|Tauros|Magikarp|Gyarados|Lapras|Ditto|Eevee|Vaporeon|Jolteon|Flareon|"
            + "Porygon|Omanyte|Omastar|Kabuto|Kabutops|Aerodactyl|Snorlax|Articuno|Zapdos|Moltres|Dratini|"
            + "Dragonair|Dragonite|Mewtwo|Mew|Chikorita|Bayleef|Meganium|Cyndaquil|Quilava|Typhlosion|Totodile|"
            + "Croconaw|Feraligatr|Sentret|Furret|Hoothoot|Noctowl|Ledyba|Ledian|Spinarak|Ariados|Crobat|Chinchou|"
            + "Lanturn|Pichu|Cleffa|Igglybuff|Togepi|Togetic|Natu|Xatu|Mareep|Flaaffy|Ampharos|Bellossom|Marill|"
            + "Azumarill|Sudowoodo|Politoed|Hoppip|Skiploom|Jumpluff|Aipom|Sunkern|Sunflora|Yanma|Wooper|Quagsire|"
            + "Espeon|Umbreon|Murkrow|Slowking|Misdreavus|Unown|Wobbuffet|Girafarig|Pineco|Forretress|Dunsparce|"
            + "Gligar|Steelix|Snubbull|Granbull|Qwilfish|Scizor|Shuckle|Heracross|Sneasel|Teddiursa|Ursaring|"
            + "Slugma|Magcargo|Swinub|Piloswine|Corsola|Remoraid|Octillery|Delibird|Mantine|Skarmory|Houndour|"
            + "Houndoom|Kingdra|Phanpy|Donphan|Porygon2|Stantler|Smeargle|Tyrogue|Hitmontop|Smoochum|Elekid|Magby|"
            + "Miltank|Blissey|Raikou|Entei|Suicune|Larvitar|Pupitar|Tyranitar|Lugia|Ho-Oh|Celebi|Treecko|Grovyle|"
            + "Sceptile|Torchic|Combusken|Blaziken|Mudkip|Marshtomp|Swampert|Poochyena|Mightyena|Zigzagoon|Linoone|"
            + "Wurmple|Silcoon|Beautifly|Cascoon|Dustox|Lotad|Lombre|Ludicolo|Seedot|Nuzleaf|Shiftry|Taillow|"
            + "Swellow|Wingull|Pelipper|Ralts|Kirlia|Gardevoir|Surskit|Masquerain|Shroomish|Breloom|Slakoth|"
            + "Vigoroth|Slaking|Nincada|Ninjask|Shedinja|Whismur|Loudred|Exploud|Makuhita|Hariyama|Azurill|"
            + "Nosepass|Skitty|Delcatty|Sableye|Mawile|Aron|Lairon|Aggron|Meditite|Medicham|Electrike|Manectric|"
            + "Plusle|Minun|Volbeat|Illumise|Roselia|Gulpin|Swalot|Carvanha|Sharpedo|Wailmer|Wailord|Numel|"
            + "Camerupt|Torkoal|Spoink|Grumpig|Spinda|Trapinch|Vibrava|Flygon|Cacnea|Cacturne|Swablu|Altaria|"
            + "Zangoose|Seviper|Lunatone|Solrock|Barboach|Whiscash|Corphish|Crawdaunt|Baltoy|Claydol|Lileep|"
            + "Cradily|Anorith|Armaldo|Feebas|Milotic|Castform|Kecleon|Shuppet|Banette|Duskull|Dusclops|Tropius|"
            + "Chimecho|Absol|Wynaut|Snorunt|Glalie|Spheal|Sealeo|Walrein|Clamperl|Huntail|Gorebyss|Relicanth|"
            + "Luvdisc|Bagon|Shelgon|Salamence|Beldum|Metang|Metagross|Regirock|Regice|Registeel|Latias|Latios|"
            + "Kyogre|Groudon|Rayquaza|Jirachi|Deoxys|Turtwig|Grotle|Torterra|Chimchar|Monferno|Infernape|Piplup|"
            + "Prinplup|Empoleon|Starly|Staravia|Staraptor|Bidoof|Bibarel|Kricketot|Kricketune|Shinx|Luxio|Luxray|"
            + "Budew|Roserade|Cranidos|Rampardos|Shieldon|Bastiodon|Burmy|Wormadam|Mothim|Combee|Vespiquen|"
            + "Pachirisu|Buizel|Floatzel|Cherubi|Cherrim|Shellos|Gastrodon|Ambipom|Drifloon|Drifblim|Buneary|"
            + "Lopunny|Mismagius|Honchkrow|Glameow|Purugly|Chingling|Stunky|Skuntank|Bronzor|Bronzong|Bonsly|"
            + "Mime Jr.|Happiny|Chatot|Spiritomb|Gible|Gabite|Garchomp|Munchlax|Riolu|Lucario|Hippopotas|Hippowdon|"
            + "Skorupi|Drapion|Croagunk|Toxicroak|Carnivine|Finneon|Lumineon|Mantyke|Snover|Abomasnow|Weavile|"
            + "Magnezone|Lickilicky|Rhyperior|Tangrowth|Electivire|Magmortar|Togekiss|Yanmega|Leafeon|Glaceon|"
            + "Gliscor|Mamoswine|Porygon-Z|Gallade|Probopass|Dusknoir|Froslass|Rotom|Uxie|Mesprit|Azelf|Dialga|"
            + "Palkia|Heatran|Regigigas|Giratina|Cresselia|Phione|Manaphy|Darkrai|Shaymin|Arceus").split("\\|");

    private static final int[] GENDERLESS = {
            81, 82, 100, 101, 120, 121, 132, 137, 144, 145, 146, 150, 151, 201, 233, 243, 244, 245, 249, 250,
            251, 292, 337, 338, 343, 344, 374, 375, 376, 377, 378, 379, 382, 383, 384, 385, 386, 436, 437, 462,
            474, 479, 480, 481, 482, 483, 484, 486, 487, 489, 490, 491, 492, 493};
    private static final int[] FEMALE_ONLY = {
            29, 30, 31, 113, 115, 124, 238, 241, 242, 314, 380, 413, 416, 440, 478, 488};

    /** Moves 1..202 of both games (the shared part of the two move lists). */
    private static final String[] MOVES = (""
            + "Iron Tail|Ice Ball|Yawn|Lovely Kiss|Nightmare|Morning Sun|Vital Throw|Dig|Thrash|Sweet Scent|Charm|"
            + "Rain Dance|Confuse Ray|Hail|Aromatherapy|Bubble|Encore|Cut|Rage|Super Fang|Pain Split|Torment|"
            + "String Shot|Swagger|Snore|Heal Bell|Screech|Rock Throw|Rock Smash|Rock Slide|Weather Ball|Whirlpool|"
            + "Fake Tears|Sing|Spite|Air Cutter|Smokescreen|Pursuit|Double Slap|Mirror Move|Overheat|Aurora Beam|"
            + "Memento|Octazooka|Flatter|Astonish|Will-O-Wisp|Return|Grudge|Strength|Counter|Flame Wheel|"
            + "Flamethrower|Odor Sleuth|Sharpen|Double Team|Gust|Harden|Disable|Razor Wind|Bide|Crunch|Bite|"
            + "Thunder|Thunder Punch|Endeavor|Facade|Karate Chop|Clamp|Withdraw|Constrict|Brick Break|Rock Tomb|"
            + "Focus Energy|Focus Punch|Giga Drain|Reversal|Smelling Salts|Spore|Leech Life|Slash|Silver Wind|"
            + "Metal Sound|Grass Whistle|Tickle|Spider Web|Crabhammer|Haze|Mean Look|Cross Chop|Outrage|Low Kick|"
            + "Ancient Power|Synthesis|Agility|Rapid Spin|Icy Wind|Mind Reader|Cosmic Power|Sky Attack|Powder Snow|"
            + "Follow Me|Meteor Mash|Endure|Rollout|Scary Face|Psybeam|Psywave|Psychic|Psycho Boost|Hypnosis|"
            + "Uproar|Water Spout|Signal Beam|Psych Up|Submission|Recover|Earthquake|Nature Power|Lick|Flail|"
            + "Tail Whip|Self-Destruct|Stun Spore|Bind|Shadow Punch|Shadow Ball|Charge|Thunderbolt|Mist|Fissure|"
            + "Extreme Speed|Extrasensory|Safeguard|Absorb|Sky Uppercut|Skill Swap|Sketch|Headbutt|Double-Edge|"
            + "Sandstorm|Sand Attack|Sand Tomb|Spark|Swift|Kinesis|Smog|Growth|Sacred Fire|Sheer Cold|Solar Beam|"
            + "Sonic Boom|Fly|Tackle|Explosion|Dive|Fire Blast|Waterfall|Muddy Water|Stockpile|Slam|Twister|"
            + "Bullet Seed|Twineedle|Soft-Boiled|Egg Bomb|Feint Attack|Barrage|Minimize|Seismic Toss|Supersonic|"
            + "Taunt|Moonlight|Peck|Arm Thrust|Horn Attack|Horn Drill|Wing Attack|Aerial Ace|Icicle Spear|"
            + "Swords Dance|Vine Whip|Conversion|Conversion 2|Helping Hand|Iron Defense|Teleport|Thunder Shock|"
            + "Shock Wave|Quick Attack|Sweet Kiss|Thunder Wave|Zap Cannon|Block|Howl|Poison Gas|Toxic|Poison Fang|"
            + "Poison Powder|Poison Sting|Spike Cannon|Acid Armor").split("\\|");

    private static final String[] ITEMS = {"Stick", "Iron Thorn", "Silver Spike", "Gold Fang", "Cacnea Spike",
            "Corsola Twig", "Gravelerock", "Geo Pebble", "Gold Thorn", "Rare Fossil"};

    /** Red Rescue Team dungeons from 0. */
    private static final String[] RRT_DUNGEONS = {"Tiny Woods", "Thunderwave Cave", "Mt. Steel", "Sinister Woods",
            "Silent Chasm", "Mt. Thunder", "Mt. Thunder Peak", "Great Canyon", "Lapis Cave", "Mt. Blaze",
            "Mt. Blaze Peak", "Frosty Forest", "Frosty Grotto", "Mt. Freeze", "Mt. Freeze Peak", "Magma Cavern",
            "Magma Cavern Pit", "Sky Tower", "Sky Tower Summit", "Stormy Sea", "Silver Trench", "Meteor Cave"};

    /** Sky dungeons from 0. */
    private static final String[] SKY_DUNGEONS = {"Test Dungeon", "Beach Cave", "Beach Cave Pit", "Drenched Bluff",
            "Mt. Bristle", "Mt. Bristle Peak", "Waterfall Cave", "Apple Woods", "Craggy Coast", "Side Path", "Mt. Horn",
            "Rock Path", "Foggy Forest", "Forest Path", "Steam Cave", "Upper Steam Cave", "Steam Cave Peak",
            "Amp Plains", "Far Amp Plains", "Amp Clearing", "Northern Desert", "Quicksand Cave", "Quicksand Pit",
            "Underground Lake", "Crystal Cave", "Crystal Crossing", "Crystal Lake", "Chasm Cave", "Dark Hill",
            "Sealed Ruin", "Deep Sealed Ruin", "Sealed Ruin Pit", "Dusk Forest", "Deep Dusk Forest",
            "Treeshroud Forest", "Brine Cave", "Lower Brine Cave", "Brine Cave Pit", "Hidden Land",
            "Hidden Highland", "Old Ruins", "Temporal Tower", "Temporal Spire", "Temporal Pinnacle"};

    /** Name glyphs outside ASCII that differ from Latin-1: the save bytes of ♂ and ♀. */
    private static final char MALE_BYTE = 0xBD, FEMALE_BYTE = 0xBE;

    private static boolean sky(PmdSave.Game game) {
        return game != PmdSave.Game.RED_RESCUE_TEAM;
    }

    public static int speciesSlot(PmdSave.Game game, int monsterId) {
        return sky(game) && monsterId >= 0 ? monsterId % SKY_BLOCK : monsterId;
    }

    /** {dex, form number} of a monster id, or null for none, story or special entries. */
    private static int[] entry(PmdSave.Game game, int monsterId) {
        int slot = speciesSlot(game, monsterId);
        if (slot <= 0) return null;
        int[][] segments = sky(game) ? SEGMENTS : RRT_SEGMENTS;
        for (int i = segments.length - 1; i >= 0; i--) {
            int[] s = segments[i];
            if (slot < s[0]) continue;
            if (s[1] == 0) return null;
            if (s[2] == 1) return new int[] {s[1] + slot - s[0], 0};
            int form = slot - s[0];
            for (int j = 0; j < i; j++) {
                int[] t = segments[j];
                int n = segments[j + 1][0] - t[0];
                if (t[2] == 0 ? t[1] == s[1] : s[1] >= t[1] && s[1] < t[1] + n) form += t[2] == 0 ? n : 1;
            }
            return new int[] {s[1], form};
        }
        return null;
    }

    public static int nationalDex(PmdSave.Game game, int monsterId) {
        int[] e = entry(game, monsterId);
        return e == null ? 0 : e[0];
    }

    public static String speciesName(PmdSave.Game game, int monsterId) {
        int dex = nationalDex(game, monsterId);
        return dex > 0 ? NAMES[dex - 1] : "";
    }

    public static String form(PmdSave.Game game, int monsterId) {
        int[] e = entry(game, monsterId);
        if (e == null || (e[1] == 0 && e[0] != 201)) return "";
        return switch (e[0]) {
            case 201 -> e[1] < 26 ? String.valueOf((char) ('a' + e[1])) : e[1] == 26 ? "exclamation" : "question";
            case 351 -> new String[] {"", "snowy", "sunny", "rainy"}[e[1]];
            case 352 -> "purple";
            case 386 -> new String[] {"", "attack", "defense", "speed"}[e[1]];
            case 412, 413 -> e[1] == 1 ? "sandy" : "trash";
            case 422, 423 -> "east";
            case 487 -> "origin";
            case 492 -> "sky";
            default -> "";
        };
    }

    /** Sky: from the gender block; Red Rescue Team stores none (UNKNOWN). */
    public static Gender gender(PmdSave.Game game, int monsterId) {
        int dex = nationalDex(game, monsterId);
        if (!sky(game) || dex <= 0) return Gender.UNKNOWN;
        int block = monsterId / SKY_BLOCK;
        if (block == 1) return Gender.FEMALE;
        if (block != 0) return Gender.UNKNOWN;
        if (Arrays.binarySearch(GENDERLESS, dex) >= 0) return Gender.GENDERLESS;
        return Arrays.binarySearch(FEMALE_ONLY, dex) >= 0 ? Gender.FEMALE : Gender.MALE;
    }

    public static String dungeonName(PmdSave.Game game, int dungeonId) {
        String[] names = sky(game) ? SKY_DUNGEONS : RRT_DUNGEONS;
        if (dungeonId >= 0 && dungeonId < names.length) return names[dungeonId];
        if (sky(game) && dungeonId == PmdStorage.EOS_JOINED_QUESTION_MARKS) return "???";
        if (sky(game) && dungeonId == PmdStorage.EOS_JOINED_BEACH) return "Beach";
        return "Dungeon #" + dungeonId;
    }

    public static String itemName(PmdSave.Game game, int itemId) {
        if (itemId <= 0) return "";
        return itemId <= ITEMS.length ? ITEMS[itemId - 1] : "Item #" + itemId;
    }

    public static String moveName(PmdSave.Game game, int moveId) {
        if (moveId <= 0) return "";
        return moveId <= MOVES.length ? MOVES[moveId - 1] : "Move #" + moveId;
    }

    /** Cobblemon move id, or null for a move with no mainline counterpart (or not in the table). */
    public static String mainlineMoveId(PmdSave.Game game, int moveId) {
        if (moveId <= 0 || moveId > MOVES.length) return null;
        return MOVES[moveId - 1].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Raw name (one char per save byte) to text: Latin-1, with the game's ♂ and ♀ bytes. */
    public static String display(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            b.append(c == MALE_BYTE ? '♂' : c == FEMALE_BYTE ? '♀' : c);
        }
        return b.toString();
    }

    /** The species' default name in raw form, as {@link PmdPokemon#nameRaw} reads it. */
    public static String defaultNameRaw(PmdSave.Game game, int monsterId) {
        return speciesName(game, monsterId).replace('♂', MALE_BYTE).replace('♀', FEMALE_BYTE);
    }
}
