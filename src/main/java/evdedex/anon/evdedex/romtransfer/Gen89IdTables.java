/*
 * Translates between numeric ids and namespaced registry names for moves, abilities, items, balls,
 * tera types and natures. Each table is an array whose index is the id. Forward lookups go through
 * get, which returns null for an out-of-range id or an empty slot, and then add a 'cobblemon:' or
 * 'mega_showdown:' namespace. Reverse lookups strip or add a namespace and query HashMaps that are
 * built once when the class initializes. Items draw on two tables, the dense ITEMS and the sparse
 * MEGA_SHOWDOWN, which share one id space and one reverse map. All state is static and built in
 * source order, so the arrays must be declared before the maps and the static block that read
 * them.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every table is positional, so a single '|' added to or removed from a packed string shifts every
 * later id in that table by one.
 */
public final class Gen89IdTables {

	public static final int MAX_MOVE_ID = 920;
	public static final int MAX_ABILITY_ID = 310;
	/**
	 * Upper bound of the item id space; sparse sizes the Mega Showdown table to MAX_ITEM_ID + 1 =
	 * 2685 slots, so any packed id above 2684 would throw while the class initializes.
	 */
	public static final int MAX_ITEM_ID = 2684;
	/**
	 * Last ball id; BALLS slots 28 to 37 hold the ancient_ entries, and isHisuiBall uses this as
	 * its inclusive upper bound.
	 */
	public static final int MAX_BALL_ID = 37;
	/**
	 * Slot 27 of BALLS is empty, so ball(27) returns null; isHisuiBall counts only ids strictly
	 * above it.
	 */
	public static final int BALL_STRANGE = 27;
	/**
	 * Sentinel override meaning keep the original tera type; 19 lies past the last TERA index 17,
	 * so teraType(19) alone yields null and effectiveTeraType must test for it explicitly.
	 */
	public static final int TERA_OVERRIDE_NONE = 19;
	/**
	 * Stellar has no slot in TERA, so teraType and teraId map it to and from this id by hand.
	 */
	public static final int TERA_STELLAR = 99;

	/**
	 * The leading '|' puts an empty string at index 0, so 'pound' is move 1, and the -1 limit
	 * keeps trailing empty strings. Runs such as '||||||' are ids with no name and read back as
	 * null. Names listed twice in a row, such as breakneckblitz, map back to the lower of their
	 * two ids through MOVE_IDS.
	 */
	private static final String[] MOVES = "|pound|karatechop|doubleslap|cometpunch|megapunch|payday|firepunch|icepunch|thunderpunch|scratch|visegrip|guillotine|razorwind|swordsdance|cut|gust|wingattack|whirlwind|fly|bind|slam|vinewhip|stomp|doublekick|megakick|jumpkick|rollingkick|sandattack|headbutt|hornattack|furyattack|horndrill|tackle|bodyslam|wrap|takedown|thrash|doubleedge|tailwhip|poisonsting|twineedle|pinmissile|leer|bite|growl|roar|sing|supersonic|sonicboom|disable|acid|ember|flamethrower|mist|watergun|hydropump|surf|icebeam|blizzard|psybeam|bubblebeam|aurorabeam|hyperbeam|peck|drillpeck|submission|lowkick|counter|seismictoss|strength|absorb|megadrain|leechseed|growth|razorleaf|solarbeam|poisonpowder|stunspore|sleeppowder|petaldance|stringshot|dragonrage|firespin|thundershock|thunderbolt|thunderwave|thunder|rockthrow|earthquake|fissure|dig|toxic|confusion|psychic|hypnosis|meditate|agility|quickattack|rage|teleport|nightshade|mimic|screech|doubleteam|recover|harden|minimize|smokescreen|confuseray|withdraw|defensecurl|barrier|lightscreen|haze|reflect|focusenergy|bide|metronome|mirrormove|selfdestruct|eggbomb|lick|smog|sludge|boneclub|fireblast|waterfall|clamp|swift|skullbash|spikecannon|constrict|amnesia|kinesis|softboiled|highjumpkick|glare|dreameater|poisongas|barrage|leechlife|lovelykiss|skyattack|transform|bubble|dizzypunch|spore|flash|psywave|splash|acidarmor|crabhammer|explosion|furyswipes|bonemerang|rest|rockslide|hyperfang|sharpen|conversion|triattack|superfang|slash|substitute|struggle|sketch|triplekick|thief|spiderweb|mindreader|nightmare|flamewheel|snore|curse|flail|conversion2|aeroblast|cottonspore|reversal|spite|powdersnow|protect|machpunch|scaryface|feintattack|sweetkiss|bellydrum|sludgebomb|mudslap|octazooka|spikes|zapcannon|foresight|destinybond|perishsong|icywind|detect|bonerush|lockon|outrage|sandstorm|gigadrain|endure|charm|rollout|falseswipe|swagger|milkdrink|spark|furycutter|steelwing|meanlook|attract|sleeptalk|healbell|return|present|frustration|safeguard|painsplit|sacredfire|magnitude|dynamicpunch|megahorn|dragonbreath|batonpass|encore|pursuit|rapidspin|sweetscent|irontail|metalclaw|vitalthrow|morningsun|synthesis|moonlight|hiddenpower|crosschop|twister|raindance|sunnyday|crunch|mirrorcoat|psychup|extremespeed|ancientpower|shadowball|futuresight|rocksmash|whirlpool|beatup|fakeout|uproar|stockpile|spitup|swallow|heatwave|hail|torment|flatter|willowisp|memento|facade|focuspunch|smellingsalts|followme|naturepower|charge|taunt|helpinghand|trick|roleplay|wish|assist|ingrain|superpower|magiccoat|recycle|revenge|brickbreak|yawn|knockoff|endeavor|eruption|skillswap|imprison|refresh|grudge|snatch|secretpower|dive|armthrust|camouflage|tailglow|lusterpurge|mistball|featherdance|teeterdance|blazekick|mudsport|iceball|needlearm|slackoff|hypervoice|poisonfang|crushclaw|blastburn|hydrocannon|meteormash|astonish|weatherball|aromatherapy|faketears|aircutter|overheat|odorsleuth|rocktomb|silverwind|metalsound|grasswhistle|tickle|cosmicpower|waterspout|signalbeam|shadowpunch|extrasensory|skyuppercut|sandtomb|sheercold|muddywater|bulletseed|aerialace|iciclespear|irondefense|block|howl|dragonclaw|frenzyplant|bulkup|bounce|mudshot|poisontail|covet|volttackle|magicalleaf|watersport|calmmind|leafblade|dragondance|rockblast|shockwave|waterpulse|doomdesire|psychoboost|roost|gravity|miracleeye|wakeupslap|hammerarm|gyroball|healingwish|brine|naturalgift|feint|pluck|tailwind|acupressure|metalburst|uturn|closecombat|payback|assurance|embargo|fling|psychoshift|trumpcard|healblock|wringout|powertrick|gastroacid|luckychant|mefirst|copycat|powerswap|guardswap|punishment|lastresort|worryseed|suckerpunch|toxicspikes|heartswap|aquaring|magnetrise|flareblitz|forcepalm|aurasphere|rockpolish|poisonjab|darkpulse|nightslash|aquatail|seedbomb|airslash|xscissor|bugbuzz|dragonpulse|dragonrush|powergem|drainpunch|vacuumwave|focusblast|energyball|bravebird|earthpower|switcheroo|gigaimpact|nastyplot|bulletpunch|avalanche|iceshard|shadowclaw|thunderfang|icefang|firefang|shadowsneak|mudbomb|psychocut|zenheadbutt|mirrorshot|flashcannon|rockclimb|defog|trickroom|dracometeor|discharge|lavaplume|leafstorm|powerwhip|rockwrecker|crosspoison|gunkshot|ironhead|magnetbomb|stoneedge|captivate|stealthrock|grassknot|chatter|judgment|bugbite|chargebeam|woodhammer|aquajet|attackorder|defendorder|healorder|headsmash|doublehit|roaroftime|spacialrend|lunardance|crushgrip|magmastorm|darkvoid|seedflare|ominouswind|shadowforce|honeclaws|wideguard|guardsplit|powersplit|wonderroom|psyshock|venoshock|autotomize|ragepowder|telekinesis|magicroom|smackdown|stormthrow|flameburst|sludgewave|quiverdance|heavyslam|synchronoise|electroball|soak|flamecharge|coil|lowsweep|acidspray|foulplay|simplebeam|entrainment|afteryou|round|echoedvoice|chipaway|clearsmog|storedpower|quickguard|allyswitch|scald|shellsmash|healpulse|hex|skydrop|shiftgear|circlethrow|incinerate|quash|acrobatics|reflecttype|retaliate|finalgambit|bestow|inferno|waterpledge|firepledge|grasspledge|voltswitch|strugglebug|bulldoze|frostbreath|dragontail|workup|electroweb|wildcharge|drillrun|dualchop|heartstamp|hornleech|sacredsword|razorshell|heatcrash|leaftornado|steamroller|cottonguard|nightdaze|psystrike|tailslap|hurricane|headcharge|geargrind|searingshot|technoblast|relicsong|secretsword|glaciate|boltstrike|blueflare|fierydance|freezeshock|iceburn|snarl|iciclecrash|vcreate|fusionflare|fusionbolt|flyingpress|matblock|belch|rototiller|stickyweb|fellstinger|phantomforce|trickortreat|nobleroar|iondeluge|paraboliccharge|forestscurse|petalblizzard|freezedry|disarmingvoice|partingshot|topsyturvy|drainingkiss|craftyshield|flowershield|grassyterrain|mistyterrain|electrify|playrough|fairywind|moonblast|boomburst|fairylock|kingsshield|playnice|confide|diamondstorm|steameruption|hyperspacehole|watershuriken|mysticalfire|spikyshield|aromaticmist|eerieimpulse|venomdrench|powder|geomancy|magneticflux|happyhour|electricterrain|dazzlinggleam|celebrate|holdhands|babydolleyes|nuzzle|holdback|infestation|poweruppunch|oblivionwing|thousandarrows|thousandwaves|landswrath|lightofruin|originpulse|precipiceblades|dragonascent|hyperspacefury|breakneckblitz|breakneckblitz|alloutpummeling|alloutpummeling|supersonicskystrike|supersonicskystrike|aciddownpour|aciddownpour|tectonicrage|tectonicrage|continentalcrush|continentalcrush|savagespinout|savagespinout|neverendingnightmare|neverendingnightmare|corkscrewcrash|corkscrewcrash|infernooverdrive|infernooverdrive|hydrovortex|hydrovortex|bloomdoom|bloomdoom|gigavolthavoc|gigavolthavoc|shatteredpsyche|shatteredpsyche|subzeroslammer|subzeroslammer|devastatingdrake|devastatingdrake|blackholeeclipse|blackholeeclipse|twinkletackle|twinkletackle|catastropika|shoreup|firstimpression|banefulbunker|spiritshackle|darkestlariat|sparklingaria|icehammer|floralhealing|highhorsepower|strengthsap|solarblade|leafage|spotlight|toxicthread|laserfocus|gearup|throatchop|pollenpuff|anchorshot|psychicterrain|lunge|firelash|powertrip|burnup|speedswap|smartstrike|purify|revelationdance|coreenforcer|tropkick|instruct|beakblast|clangingscales|dragonhammer|brutalswing|auroraveil|sinisterarrowraid|maliciousmoonsault|oceanicoperetta|guardianofalola|soulstealing7starstrike|stokedsparksurfer|pulverizingpancake|extremeevoboost|genesissupernova|shelltrap|fleurcannon|psychicfangs|stompingtantrum|shadowbone|accelerock|liquidation|prismaticlaser|spectralthief|sunsteelstrike|moongeistbeam|tearfullook|zingzap|naturesmadness|multiattack|10000000voltthunderbolt|mindblown|plasmafists|photongeyser|lightthatburnsthesky|searingsunrazesmash|menacingmoonrazemaelstrom|letssnuggleforever|splinteredstormshards|clangoroussoulblaze|zippyzap|splishysplash|floatyfall|pikapapow|bouncybubble|buzzybuzz|sizzlyslide|glitzyglow|baddybad|sappyseed|freezyfrost|sparklyswirl|veeveevolley|doubleironbash|maxguard|dynamaxcannon|snipeshot|jawlock|stuffcheeks|noretreat|tarshot|magicpowder|dragondarts|teatime|octolock|boltbeak|fishiousrend|courtchange|maxflare|maxflutterby|maxlightning|maxstrike|maxknuckle|maxphantasm|maxhailstorm|maxooze|maxgeyser|maxairstream|maxstarfall|maxwyrmwind|maxmindstorm|maxrockfall|maxquake|maxdarkness|maxovergrowth|maxsteelspike|clangoroussoul|bodypress|decorate|drumbeating|snaptrap|pyroball|behemothblade|behemothbash|aurawheel|breakingswipe|branchpoke|overdrive|appleacid|gravapple|spiritbreak|strangesteam|lifedew|obstruct|falsesurrender|meteorassault|eternabeam|steelbeam|expandingforce|steelroller|scaleshot|meteorbeam|shellsidearm|mistyexplosion|grassyglide|risingvoltage|terrainpulse|skittersmack|burningjealousy|lashout|poltergeist|corrosivegas|coaching|flipturn|tripleaxel|dualwingbeat|scorchingsands|junglehealing|wickedblow|surgingstrikes|thundercage|dragonenergy|freezingglare|fierywrath|thunderouskick|glaciallance|astralbarrage|eeriespell|direclaw|psyshieldbash|powershift|stoneaxe|springtidestorm|mysticalpower|ragingfury|wavecrash|chloroblast|mountaingale|victorydance|headlongrush|barbbarrage|esperwing|bittermalice|shelter|triplearrows|infernalparade|ceaselessedge|bleakwindstorm|wildboltstorm|sandsearstorm|lunarblessing|takeheart|terablast|silktrap|axekick|lastrespects|luminacrash|orderup|jetpunch|spicyextract|spinout|populationbomb|icespinner|glaiverush|revivalblessing|saltcure|tripledive|mortalspin|doodle|filletaway|kowtowcleave|flowertrick|torchsong|aquastep|ragingbull|makeitrain|psyblade|hydrosteam|ruination|collisioncourse|electrodrift|shedtail|chillyreception|tidyup|snowscape|pounce|trailblaze|chillingwater|hyperdrill|twinbeam|ragefist|armorcannon|bitterblade|doubleshock|gigatonhammer|comeuppance|aquacutter||||||bloodmoon|matchagotcha|syrupbomb|ivycudgel|electroshot|terastarstorm|ficklebeam|burningbulwark|thunderclap|mightycleave|tachyoncutter|hardpress|dragoncheer|alluringvoice|temperflare|supercellslam|psychicnoise|upperhand|malignantchain|"
			.split("\\|", -1);

	/**
	 * Same layout as MOVES: index 0 is empty, so 'stench' is ability 1 and moving any entry
	 * renumbers all later abilities.
	 */
	private static final String[] ABILITIES = "|stench|drizzle|speedboost|battlearmor|sturdy|damp|limber|sandveil|static|voltabsorb|waterabsorb|oblivious|cloudnine|compoundeyes|insomnia|colorchange|immunity|flashfire|shielddust|owntempo|suctioncups|intimidate|shadowtag|roughskin|wonderguard|levitate|effectspore|synchronize|clearbody|naturalcure|lightningrod|serenegrace|swiftswim|chlorophyll|illuminate|trace|hugepower|poisonpoint|innerfocus|magmaarmor|waterveil|magnetpull|soundproof|raindish|sandstream|pressure|thickfat|earlybird|flamebody|runaway|keeneye|hypercutter|pickup|truant|hustle|cutecharm|plus|minus|forecast|stickyhold|shedskin|guts|marvelscale|liquidooze|overgrow|blaze|torrent|swarm|rockhead|drought|arenatrap|vitalspirit|whitesmoke|purepower|shellarmor|airlock|tangledfeet|motordrive|rivalry|steadfast|snowcloak|gluttony|angerpoint|unburden|heatproof|simple|dryskin|download|ironfist|poisonheal|adaptability|skilllink|hydration|solarpower|quickfeet|normalize|sniper|magicguard|noguard|stall|technician|leafguard|klutz|moldbreaker|superluck|aftermath|anticipation|forewarn|unaware|tintedlens|filter|slowstart|scrappy|stormdrain|icebody|solidrock|snowwarning|honeygather|frisk|reckless|multitype|flowergift|baddreams|pickpocket|sheerforce|contrary|unnerve|defiant|defeatist|cursedbody|healer|friendguard|weakarmor|heavymetal|lightmetal|multiscale|toxicboost|flareboost|harvest|telepathy|moody|overcoat|poisontouch|regenerator|bigpecks|sandrush|wonderskin|analytic|illusion|imposter|infiltrator|mummy|moxie|justified|rattled|magicbounce|sapsipper|prankster|sandforce|ironbarbs|zenmode|victorystar|turboblaze|teravolt|aromaveil|flowerveil|cheekpouch|protean|furcoat|magician|bulletproof|competitive|strongjaw|refrigerate|sweetveil|stancechange|galewings|megalauncher|grasspelt|symbiosis|toughclaws|pixilate|gooey|aerilate|parentalbond|darkaura|fairyaura|aurabreak|primordialsea|desolateland|deltastream|stamina|wimpout|emergencyexit|watercompaction|merciless|shieldsdown|stakeout|waterbubble|steelworker|berserk|slushrush|longreach|liquidvoice|triage|galvanize|surgesurfer|schooling|disguise|battlebond|powerconstruct|corrosion|comatose|queenlymajesty|innardsout|dancer|battery|fluffy|dazzling|soulheart|tanglinghair|receiver|powerofalchemy|beastboost|rkssystem|electricsurge|psychicsurge|mistysurge|grassysurge|fullmetalbody|shadowshield|prismarmor|neuroforce|intrepidsword|dauntlessshield|libero|ballfetch|cottondown|propellertail|mirrorarmor|gulpmissile|stalwart|steamengine|punkrock|sandspit|icescales|ripen|iceface|powerspot|mimicry|screencleaner|steelyspirit|perishbody|wanderingspirit|gorillatactics|neutralizinggas|pastelveil|hungerswitch|quickdraw|unseenfist|curiousmedicine|transistor|dragonsmaw|chillingneigh|grimneigh|asoneglastrier|asonespectrier|lingeringaroma|seedsower|thermalexchange|angershell|purifyingsalt|wellbakedbody|windrider|guarddog|rockypayload|windpower|zerotohero|commander|electromorphosis|protosynthesis|quarkdrive|goodasgold|vesselofruin|swordofruin|tabletsofruin|beadsofruin|orichalcumpulse|hadronengine|opportunist|cudchew|sharpness|supremeoverlord|costar|toxicdebris|armortail|eartheater|myceliummight|hospitality|mindseye|embodyaspectteal|embodyaspectwellspring|embodyaspecthearthflame|embodyaspectcornerstone|toxicchain|supersweetsyrup|terashift|terashell|teraformzero|poisonpuppeteer".split("\\|", -1);

	/**
	 * Long runs of empty slots keep each name at its own item id. Ids 1 to 16 match BALLS
	 * (master_ball to cherish_ball), but later balls sit at different ids here. Entries that
	 * already carry a namespace, such as minecraft:bone, are returned unchanged by item. Names
	 * that repeat, such as medicinal_leek and dire_hit, resolve to their lower id in ITEM_IDS.
	 */
	private static final String[] ITEMS = "|master_ball|ultra_ball|great_ball|poke_ball|safari_ball|net_ball|dive_ball|nest_ball|repeat_ball|timer_ball|luxury_ball|premier_ball|dusk_ball|heal_ball|quick_ball|cherish_ball|potion|antidote|burn_heal|ice_heal|awakening|paralyze_heal|full_restore|max_potion|hyper_potion|super_potion|full_heal|revive|max_revive||||moomoo_milk||energy_root|heal_powder|revival_herb|ether|max_ether|elixir|max_elixir|lava_cookie|berry_juice||hp_up|protein|iron|carbos|calcium|rare_candy|pp_up|zinc|pp_max|old_gateau|guard_spec|dire_hit|x_attack|x_defence|x_speed|x_accuracy|x_special_attack|x_special_defence||||||||||||||||||sun_stone|moon_stone|fire_stone|thunder_stone|water_stone|leaf_stone||||||||||growth_mulch||||root_fossil|claw_fossil|helix_fossil|dome_fossil|old_amber_fossil|armor_fossil|skull_fossil||shiny_stone|dusk_stone|dawn_stone|oval_stone||||||||||||||||||||||||sweet_heart|||||||||||||||cheri_berry|chesto_berry|pecha_berry|rawst_berry|aspear_berry|leppa_berry|oran_berry|persim_berry|lum_berry|sitrus_berry|figy_berry|wiki_berry|mago_berry|aguav_berry|iapapa_berry|razz_berry|bluk_berry|nanab_berry|wepear_berry|pinap_berry|pomeg_berry|kelpsy_berry|qualot_berry|hondew_berry|grepa_berry|tamato_berry|cornn_berry|magost_berry|rabuta_berry|nomel_berry|spelon_berry|pamtre_berry|watmel_berry|durin_berry|belue_berry|occa_berry|passho_berry|wacan_berry|rindo_berry|yache_berry|chople_berry|kebia_berry|shuca_berry|coba_berry|payapa_berry|tanga_berry|charti_berry|kasib_berry|haban_berry|colbur_berry|babiri_berry|chilan_berry|liechi_berry|ganlon_berry|salac_berry|petaya_berry|apicot_berry|lansat_berry|starf_berry|enigma_berry|micle_berry|custap_berry|jaboca_berry|rowap_berry|bright_powder|white_herb||exp_share|quick_claw|soothe_bell|mental_herb|choice_band|kings_rock|silver_powder||cleanse_tag||deep_sea_tooth|deep_sea_scale|smoke_ball|everstone|focus_band|lucky_egg|scope_lens|metal_coat|leftovers|dragon_scale|light_ball|soft_sand|hard_stone|miracle_seed|black_glasses|black_belt|magnet|mystic_water|sharp_beak|poison_barb|never_melt_ice|spell_tag|twisted_spoon|charcoal_stick|dragon_fang|silk_scarf|upgrade|shell_bell||||metal_powder|minecraft:bone|medicinal_leek||||||wide_lens|muscle_band|wise_glasses|expert_belt|light_clay|life_orb|power_herb|toxic_orb|flame_orb|quick_powder|focus_sash|zoom_lens|metronome|iron_ball|lagging_tail|destiny_knot|black_sludge|icy_rock|smooth_rock|heat_rock|damp_rock|grip_claw|choice_scarf|sticky_barb|power_bracer|power_belt|power_lens|power_band|power_anklet|power_weight|shed_shell|big_root|choice_specs||||||||||||||||||||||||protector|electirizer|magmarizer|dubious_disc|reaper_cloth|razor_claw|razor_fang||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||red_apricorn|blue_apricorn|yellow_apricorn|green_apricorn|pink_apricorn|white_apricorn|black_apricorn|fast_ball|level_ball|lure_ball|heavy_ball|love_ball|friend_ball|moon_ball|sport_ball|park_ball||||rage_candy_bar|||||||||||||||||||||||||||||||||prism_scale|eviolite|float_stone|rocky_helmet|air_balloon|red_card|ring_target|binding_band|absorb_bulb|cell_battery|eject_button|fire_gem|water_gem|electric_gem|grass_gem|ice_gem|fighting_gem|poison_gem|ground_gem|flying_gem|psychic_gem|bug_gem|rock_gem|ghost_gem|dragon_gem|dark_gem|steel_gem|normal_gem|health_feather|muscle_feather|resist_feather|genius_feather|clever_feather|swift_feather||cover_fossil|plume_fossil|||dream_ball|||||minecraft:gold_block||||||||||casteliacone||||||||||||||||||||||||||||||||||||||||||||||||weakness_policy|assault_vest|||||ability_capsule|whipped_dream|sachet|luminous_moss|minecraft:snowball|safety_goggles||rich_mulch|surprise_mulch|||||||||||||||||||||||||||||||||roseli_berry|kee_berry|maranga_berry||||||||||||||||||||lumiose_galette|shalour_sable|jaw_fossil|sail_fossil||||fairy_gem||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||ice_stone||beast_ball|big_malasada|||||||||||||||||||||||||||terrain_extender|protective_pads|electric_seed|psychic_seed|misty_seed|grassy_seed|||||||||||||||||||pewter_crunchies|||||||||||||||||||||||||||||||||||||||||||||||||||||||||health_candy|mighty_candy|tough_candy|smart_candy|courage_candy|quick_candy||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||fossilized_bird|fossilized_fish|fossilized_drake|fossilized_dino|strawberry_sweet|love_sweet|berry_sweet|clover_sweet|flower_sweet|star_sweet|ribbon_sweet|sweet_apple|tart_apple|throat_spray|eject_pack|heavy_duty_boots|blunder_policy|room_service|utility_umbrella|exp_candy_xs|exp_candy_s|exp_candy_m|exp_candy_l|exp_candy_xl|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||lonely_mint|adamant_mint|naughty_mint|brave_mint|bold_mint|impish_mint|lax_mint|relaxed_mint|modest_mint|mild_mint|rash_mint|quiet_mint|calm_mint|gentle_mint|careful_mint|sassy_mint|timid_mint|hasty_mint|jolly_mint|naive_mint|serious_mint||cracked_pot|chipped_pot||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||galarica_cuff||||||||||galarica_wreath||||||||||||||ability_patch||||||||jubilife_muffin||dire_hit||||||||||||tumblestone||remedy|fine_remedy||hearty_grains||||||||||||||||||bugwort||||||||||||||||||||||||||||||black_tumblestone|sky_tumblestone|||||||||black_augurite|peat_block||medicinal_leek|vivichoke|||||||||||||||ancient_poke_ball|ancient_great_ball|ancient_ultra_ball|ancient_feather_ball|||||||||||||||||||||||||||||||||ancient_wing_ball|ancient_jet_ball|ancient_heavy_ball|ancient_leaden_ball|ancient_gigaton_ball||||hopo_berry|superb_remedy||||||||||||||||ancient_origin_ball||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||scroll_of_darkness|scroll_of_waters|||malicious_armor||||||||||||||||||||ability_shield|clear_amulet|mirror_herb|punching_glove|covert_cloak|loaded_dice||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||auspicious_armor|||||||||||||||||||||||||||||||||||||||||||||||||||||||||fairy_feather|syrupy_apple|unremarkable_teacup|masterpiece_teacup|||||||health_mochi|muscle_mochi|resist_mochi|genius_mochi|clever_mochi|swift_mochi|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||fresh_start_mochi|||metal_alloy||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||".split("\\|", -1);

	/**
	 * Ball ids 1 to 26, then the empty slot 27 and ancient_ balls 28 to 37. No entry carries a
	 * namespace, which is why ball always prefixes 'cobblemon:'.
	 */
	private static final String[] BALLS = "|master_ball|ultra_ball|great_ball|poke_ball|safari_ball|net_ball|dive_ball|nest_ball|repeat_ball|timer_ball|luxury_ball|premier_ball|dusk_ball|heal_ball|quick_ball|cherish_ball|fast_ball|level_ball|lure_ball|heavy_ball|love_ball|friend_ball|moon_ball|sport_ball|dream_ball|beast_ball||ancient_poke_ball|ancient_great_ball|ancient_ultra_ball|ancient_feather_ball|ancient_wing_ball|ancient_jet_ball|ancient_heavy_ball|ancient_leaden_ball|ancient_gigaton_ball|ancient_origin_ball".split("\\|", -1);

	/**
	 * No leading '|', so index 0 is normal and fairy is 17; because 0 is a real type, teraId
	 * reports a miss as -1 rather than 0.
	 */
	private static final String[] TERA = "normal|fighting|flying|poison|ground|rock|bug|ghost|steel|fire|water|grass|electric|psychic|ice|dragon|dark|fairy".split("\\|", -1);

	/**
	 * Index 0 is hardy and 24 is quirky, 25 entries in all; natureId therefore also uses -1 as its
	 * miss value.
	 */
	private static final String[] NATURES = "hardy|lonely|brave|adamant|naughty|bold|docile|relaxed|impish|lax|timid|hasty|serious|jolly|naive|modest|mild|quiet|bashful|rash|calm|gentle|sassy|careful|quirky".split("\\|", -1);

	/**
	 * Sparse table over the same ids as ITEMS, expanded by sparse and read through
	 * itemMegaShowdown with the 'mega_showdown:' namespace. Some names sit at two ids, such as
	 * dna_splicer at 628 and 629 or normalium_z at 776 and 807, and itemId resolves those to the
	 * lower one.
	 */
	private static final String[] MEGA_SHOWDOWN = sparse("112=griseous_orb,116=douse_drive,117=shock_drive,118=burn_drive,119=chill_drive,135=adamant_orb,136=lustrous_orb,225=soul_dew,298=flame_plate,299=splash_plate,300=zap_plate,301=meadow_plate,302=icicle_plate,303=fist_plate,304=toxic_plate,305=earth_plate,306=sky_plate,307=mind_plate,308=insect_plate,309=stone_plate,310=spooky_plate,311=draco_plate,312=dread_plate,313=iron_plate,534=red_orb,535=blue_orb,628=dna_splicer,629=dna_splicer,638=reveal_glass,644=pixie_plate,656=gengarite,657=gardevoirite,658=ampharosite,659=venusaurite,660=charizardite_x,661=blastoisinite,662=mewtwonite_x,663=mewtwonite_y,664=blazikenite,665=medichamite,666=houndoominite,667=aggronite,668=banettite,669=tyranitarite,670=scizorite,671=pinsirite,672=aerodactylite,673=lucarionite,674=abomasite,675=kangaskhanite,676=gyaradosite,677=absolite,678=charizardite_y,679=alakazite,680=heracronite,681=mawilite,682=manectite,683=garchompite,684=latiasite,685=latiosite,696=mega_ring,744=mega_bracelet,752=swampertite,753=sceptilite,754=sablenite,755=altarianite,756=galladite,757=audinite,758=metagrossite,759=sharpedonite,760=slowbronite,761=steelixite,762=pidgeotite,763=glalitite,764=diancite,765=prison_bottle,767=cameruptite,768=lopunnite,769=salamencite,770=beedrillite,773=keystone,776=normalium_z,777=firium_z,778=waterium_z,779=electrium_z,780=grassium_z,781=icium_z,782=fightinium_z,783=poisonium_z,784=groundium_z,785=flyinium_z,786=psychium_z,787=buginium_z,788=rockium_z,789=ghostium_z,790=dragonium_z,791=darkinium_z,792=steelium_z,793=fairium_z,794=pikanium_z,797=z_ring,798=decidium_z,799=incinium_z,800=primarium_z,801=tapunium_z,802=marshadium_z,803=aloraichium_z,804=snorlium_z,805=eevium_z,806=mewnium_z,807=normalium_z,808=firium_z,809=waterium_z,810=electrium_z,811=grassium_z,812=icium_z,813=fightinium_z,814=poisonium_z,815=groundium_z,816=flyinium_z,817=psychium_z,818=buginium_z,819=rockium_z,820=ghostium_z,821=dragonium_z,822=darkinium_z,823=steelium_z,824=fairium_z,825=pikanium_z,826=decidium_z,827=incinium_z,828=primarium_z,829=tapunium_z,830=marshadium_z,831=aloraichium_z,832=snorlium_z,833=eevium_z,834=mewnium_z,835=pikashunium_z,836=pikashunium_z,846=adrenaline_orb,847=zygarde_cube,853=red_nectar,854=yellow_nectar,855=pink_nectar,856=purple_nectar,904=fighting_memory,905=flying_memory,906=poison_memory,907=ground_memory,908=rock_memory,909=bug_memory,910=ghost_memory,911=steel_memory,912=fire_memory,913=water_memory,914=grass_memory,915=electric_memory,916=psychic_memory,917=ice_memory,918=dragon_memory,919=dark_memory,920=fairy_memory,921=solganium_z,922=lunalium_z,923=ultranecrozium_z,924=mimikium_z,925=lycanium_z,926=kommonium_z,927=solganium_z,928=lunalium_z,929=ultranecrozium_z,930=mimikium_z,931=lycanium_z,932=kommonium_z,933=z_power_ring,943=n_solarizer,944=n_lunarizer,945=n_solarizer,946=n_lunarizer,1076=wishing_star,1077=dynamax_band,1103=rusted_sword,1104=rusted_shield,1129=dynamax_candy,1278=rotom_catalogue,1579=max_honey,1580=max_mushroom,1590=reins_of_unity,1591=reins_of_unity,1607=reins_of_unity,1777=adamant_crystal,1778=lustrous_globe,1779=griseous_core,1828=legend_plate,1833=tera_orb,1862=normal_tera_shard,1863=fire_tera_shard,1864=water_tera_shard,1865=electric_tera_shard,1866=grass_tera_shard,1867=ice_tera_shard,1868=fighting_tera_shard,1869=poison_tera_shard,1870=ground_tera_shard,1871=flying_tera_shard,1872=psychic_tera_shard,1873=bug_tera_shard,1874=rock_tera_shard,1875=ghost_tera_shard,1876=dragon_tera_shard,1877=dark_tera_shard,1878=steel_tera_shard,1879=fairy_tera_shard,1880=booster_energy,2406=cornerstone_mask,2407=wellspring_mask,2408=hearthflame_mask,2549=stellar_tera_shard,2559=clefablite,2560=victreebelite,2561=starminite,2562=dragoninite,2563=meganiumite,2564=feraligite,2565=skarmorite,2566=froslassite,2569=emboarite,2570=excadrite,2571=scolipite,2572=scraftinite,2573=eelektrossite,2574=chandelurite,2575=chesnaughtite,2576=delphoxite,2577=greninjite,2578=pyroarite,2579=floettite,2580=malamarite,2581=barbaracite,2582=dragalgite,2583=hawluchanite,2585=drampanite,2587=falinksite,2635=raichunite_x,2636=raichunite_y,2637=chimechite,2639=staraptite,2642=golurkite,2643=meowsticite,2644=crabominite,2647=scovillainite,2650=glimmoranite");

	/**
	 * Private constructor so the class is used only through its static members.
	 */
	private Gen89IdTables() {
	}

	/**
	 * Returns the bare move name without a namespace, or null for negative ids, ids past the table
	 * and empty slots; move(1) gives 'pound' and move(0) gives null.
	 */
	public static String move(int id) {
		return get(MOVES, id);
	}

	/**
	 * Bare ability name with the same null cases as move; ability(1) gives 'stench'.
	 */
	public static String ability(int id) {
		return get(ABILITIES, id);
	}

	/**
	 * item(1) gives 'cobblemon:master_ball', while an entry that already holds a ':' is returned
	 * as stored, so minecraft:bone keeps its own namespace. Only ITEMS is consulted; Mega Showdown
	 * items need itemMegaShowdown.
	 */
	public static String item(int id) {
		String v = get(ITEMS, id);
		return v == null ? null : v.indexOf(':') >= 0 ? v : "cobblemon:" + v;
	}

	/**
	 * Always adds 'cobblemon:', since BALLS holds bare names; ball(25) gives
	 * 'cobblemon:dream_ball' and ball(27) gives null.
	 */
	public static String ball(int id) {
		String v = get(BALLS, id);
		return v == null ? null : "cobblemon:" + v;
	}

	/**
	 * True exactly for ids 28 through 37, the ancient_ entries after the empty slot 27; the
	 * decision rests on the range alone and does not read BALLS.
	 */
	public static boolean isHisuiBall(int id) {
		return id > BALL_STRANGE && id <= MAX_BALL_ID;
	}

	/**
	 * The id 99 is handled before the table lookup because TERA covers only indices 0 to 17. So
	 * teraType(9) gives 'cobblemon:fire', teraType(99) gives 'cobblemon:stellar', and 18 or 19
	 * give null.
	 */
	public static String teraType(int id) {
		if (id == TERA_STELLAR) {
			return "cobblemon:stellar";
		}
		String v = get(TERA, id);
		return v == null ? null : "cobblemon:" + v;
	}

	/**
	 * An override that names a type wins, and only the sentinel 19 falls back to the original.
	 * Traces: (9, 19) gives cobblemon:fire, (9, 99) gives cobblemon:stellar, (9, 0) gives
	 * cobblemon:normal, and (9, 50) gives null rather than the original.
	 */
	public static String effectiveTeraType(int original, int override) {
		String o = teraType(override);
		if (o != null) {
			return o;
		}
		// Reached only when the override maps to nothing; any value other than the sentinel ends
		// here as null instead of being replaced by the original.
		if (override != TERA_OVERRIDE_NONE) {
			return null;
		}
		return teraType(original);
	}

	/**
	 * Overload that returns exactly what effectiveTeraType returns for the same pair.
	 */
	public static String teraType(int original, int override) {
		return effectiveTeraType(original, override);
	}

	/**
	 * nature(0) gives 'cobblemon:hardy' and nature(24) 'cobblemon:quirky'; negative ids or ids
	 * from 25 up give null.
	 */
	public static String nature(int id) {
		String v = get(NATURES, id);
		return v == null ? null : "cobblemon:" + v;
	}

	/**
	 * Reads only the sparse table, so most ids give null; itemMegaShowdown(112) gives
	 * 'mega_showdown:griseous_orb'.
	 */
	public static String itemMegaShowdown(int id) {
		String v = get(MEGA_SHOWDOWN, id);
		return v == null ? null : "mega_showdown:" + v;
	}

	/**
	 * These initializers read arrays declared above them; static fields initialize in source
	 * order, so moving a table below this point would hand reverse a null array.
	 */
	private static final Map<String, Integer> MOVE_IDS = reverse(MOVES);
	private static final Map<String, Integer> ABILITY_IDS = reverse(ABILITIES);
	private static final Map<String, Integer> BALL_IDS = reverse(BALLS);
	private static final Map<String, Integer> NATURE_IDS = reverse(NATURES);
	private static final Map<String, Integer> TERA_IDS = reverse(TERA);
	/**
	 * Holds fully namespaced keys from both item tables, such as cobblemon:leftovers and
	 * mega_showdown:soul_dew; the differing prefixes keep the two tables from overwriting each
	 * other's keys.
	 */
	private static final Map<String, Integer> ITEM_IDS = new HashMap<>();
	// Iterating downwards lets the lowest id win for duplicated names.
	static {
		// Stops at index 1 because slot 0 is the empty placeholder. Keys are built through item so
		// they match exactly what item returns, and lookups must use that namespaced form.
		for (int i = ITEMS.length - 1; i > 0; i--) {
			if (!ITEMS[i].isEmpty()) {
				// item(i) cannot be null here, because the slot is in range and non-empty.
				ITEM_IDS.put(item(i), i);
			}
		}
		// Runs after the ITEMS loop and uses the same downward order, so duplicated names such as
		// normalium_z end up mapped to 776 rather than 807.
		for (int i = MEGA_SHOWDOWN.length - 1; i > 0; i--) {
			if (!MEGA_SHOWDOWN[i].isEmpty()) {
				ITEM_IDS.put(itemMegaShowdown(i), i);
			}
		}
	}

	/**
	 * Maps each non-empty name to its index and goes down to 0 inclusive, because TERA and NATURES
	 * keep real names at index 0. Since the loop runs from the end, the last put for a repeated
	 * name carries its lowest index. Empty slots are skipped, so no empty key is ever stored.
	 */
	private static Map<String, Integer> reverse(String[] values) {
		Map<String, Integer> m = new HashMap<>();
		for (int i = values.length - 1; i >= 0; i--) {
			if (!values[i].isEmpty()) {
				m.put(values[i], i);
			}
		}
		return m;
	}

	/**
	 * Drops everything up to and including the first ':'. With no ':', indexOf gives -1, so
	 * substring(0) keeps the whole string. 'cobblemon:fire' becomes 'fire', 'fire' stays 'fire',
	 * and null turns into a string that matches no key, so callers get their miss value.
	 */
	private static String bare(String id) {
		return id == null ? "" : id.substring(id.indexOf(':') + 1);
	}

	/**
	 * Accepts bare or namespaced names in any case, for example 'cobblemon:Pound' gives 1.
	 * Locale.ROOT keeps lowercasing independent of the default locale. Unknown or null names give
	 * 0, an id no move occupies.
	 */
	public static int moveId(String name) {
		return MOVE_IDS.getOrDefault(bare(name).toLowerCase(Locale.ROOT), 0);
	}

	/**
	 * Same normalisation as moveId; 0 means the name was not found.
	 */
	public static int abilityId(String name) {
		return ABILITY_IDS.getOrDefault(bare(name).toLowerCase(Locale.ROOT), 0);
	}

	/**
	 * Strips the namespace but does not lowercase, so the name must already be lower case;
	 * 'cobblemon:dream_ball' gives 25 and any unknown name gives 0.
	 */
	public static int ballId(String id) {
		return BALL_IDS.getOrDefault(bare(id), 0);
	}

	/**
	 * Returns -1 on a miss because 0 is hardy; like ballId it is case sensitive, so 'Hardy' is not
	 * found.
	 */
	public static int natureId(String id) {
		return NATURE_IDS.getOrDefault(bare(id), -1);
	}

	/**
	 * 'stellar' is tested first because TERA has no such entry; other unknown names give -1, since
	 * 0 is normal.
	 */
	public static int teraId(String id) {
		if ("stellar".equals(bare(id))) {
			return TERA_STELLAR;
		}
		return TERA_IDS.getOrDefault(bare(id), -1);
	}

	/**
	 * Unlike the other reverse lookups, this keeps the namespace and adds 'cobblemon:' only when
	 * none is present, because ITEM_IDS keys are namespaced. 'leftovers' and 'cobblemon:leftovers'
	 * give the same id, and 'minecraft:bone' matches as written. A Mega Showdown item is found
	 * only with its 'mega_showdown:' prefix. Case is not normalised, and 0 means not found.
	 */
	public static int itemId(String registryId) {
		// Guard is needed because the indexOf call below would throw on null.
		if (registryId == null) {
			return 0;
		}
		return ITEM_IDS.getOrDefault(registryId.indexOf(':') >= 0 ? registryId : "cobblemon:" + registryId, 0);
	}

	/**
	 * Checks both tables at the given id, so it also accepts a name at a duplicate id that itemId
	 * would never return: itemIs(629, "mega_showdown:dna_splicer") is true even though itemId of
	 * that name gives 628. The registry id must be fully namespaced, and null gives false.
	 */
	public static boolean itemIs(int id, String registryId) {
		return registryId != null && (registryId.equals(item(id)) || registryId.equals(itemMegaShowdown(id)));
	}

	// Expands "id=name,..." pairs into an item-id indexed table, empty where unset.
	private static String[] sparse(String packed) {
		// Sized to the whole item id space so that get bounds-checks it like the dense tables; a
		// pair with an id above MAX_ITEM_ID would throw during class initialization.
		String[] out = new String[MAX_ITEM_ID + 1];
		// Empty strings rather than nulls let unset slots behave like empty dense slots in get and
		// in the static loops, both of which call isEmpty on every slot.
		Arrays.fill(out, "");
		// Each pair is split at its first '='; if two pairs carried the same id, the later one
		// would overwrite the earlier.
		for (String kv : packed.split(",")) {
			int eq = kv.indexOf('=');
			out[Integer.parseInt(kv.substring(0, eq))] = kv.substring(eq + 1);
		}
		return out;
	}

	/**
	 * One shared range and emptiness check for every table: negative ids, ids at or past the
	 * length and empty slots all give null, so callers only need to test for null.
	 */
	private static String get(String[] table, int id) {
		return id >= 0 && id < table.length && !table[id].isEmpty() ? table[id] : null;
	}
}
