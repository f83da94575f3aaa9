/*
 * Maps gen-3 move indices 1 through 354 to move ids written in lowercase letters and digits only,
 * such as "doubleedge", and maps those ids back to their indices. The static block fills both maps
 * through put, one pair per index, and after that idFor and indexFor only read them.
 * RomMoveMappings.tableName sends raws up to 354 here for games without their own registry, and
 * its directRawFor uses indexFor as the default reverse path.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.HashMap;
import java.util.Map;

/** Gen-3 internal move index (1-354) -> move id. Unmapped indices resolve to null. */
public final class RomMoveIdTable {
    /**
     * Private constructor, because the class only holds static lookups.
     */
    private RomMoveIdTable() {}

    /**
     * Returns the mapped id or null. For example, idFor(38) is "doubleedge", while idFor(0) and
     * idFor(355) are null, because the block fills exactly 1 to 354.
     */
    public static String idFor(int moveIndex) {
        return TABLE.get(moveIndex);
    }

    /** Inverse lookup: move id -> gen-3 move index, or null if the id is not in the table. */
    public static Integer indexFor(String showdownId) {
        // Matching is exact, so "doubleedge" gives 38 but "Double-Edge" gives null.
        // RomMoveMappings.rawFor compares normalized names afterwards and falls back to a
        // normalized scan when this lookup misses.
        if (showdownId == null) return null;
        return REVERSE.get(showdownId);
    }

    /**
     * Both maps are declared above the static block because static initializers run in source
     * order, so put must find them already created.
     */
    private static final Map<Integer, String> TABLE = new HashMap<>();
    private static final Map<String, Integer> REVERSE = new HashMap<>();

    static {
        // Each call line adds four consecutive indices, which makes a missing or doubled index
        // show up as a break in that stride.
        put(1, "pound"); put(2, "karatechop"); put(3, "doubleslap"); put(4, "cometpunch");
        put(5, "megapunch"); put(6, "payday"); put(7, "firepunch"); put(8, "icepunch");
        put(9, "thunderpunch"); put(10, "scratch"); put(11, "visegrip"); put(12, "guillotine");
        put(13, "razorwind"); put(14, "swordsdance"); put(15, "cut"); put(16, "gust");
        put(17, "wingattack"); put(18, "whirlwind"); put(19, "fly"); put(20, "bind");
        put(21, "slam"); put(22, "vinewhip"); put(23, "stomp"); put(24, "doublekick");
        put(25, "megakick"); put(26, "jumpkick"); put(27, "rollingkick"); put(28, "sandattack");
        put(29, "headbutt"); put(30, "hornattack"); put(31, "furyattack"); put(32, "horndrill");
        put(33, "tackle"); put(34, "bodyslam"); put(35, "wrap"); put(36, "takedown");
        put(37, "thrash"); put(38, "doubleedge"); put(39, "tailwhip"); put(40, "poisonsting");
        put(41, "twineedle"); put(42, "pinmissile"); put(43, "leer"); put(44, "bite");
        put(45, "growl"); put(46, "roar"); put(47, "sing"); put(48, "supersonic");
        put(49, "sonicboom"); put(50, "disable"); put(51, "acid"); put(52, "ember");
        put(53, "flamethrower"); put(54, "mist"); put(55, "watergun"); put(56, "hydropump");
        put(57, "surf"); put(58, "icebeam"); put(59, "blizzard"); put(60, "psybeam");
        put(61, "bubblebeam"); put(62, "aurorabeam"); put(63, "hyperbeam"); put(64, "peck");
        put(65, "drillpeck"); put(66, "submission"); put(67, "lowkick"); put(68, "counter");
        // The four-per-line stride continues unchanged through this part of the block, and lookups
        // depend only on the key, not on where a pair sits.
        put(69, "seismictoss"); put(70, "strength"); put(71, "absorb"); put(72, "megadrain");
        put(73, "leechseed"); put(74, "growth"); put(75, "razorleaf"); put(76, "solarbeam");
        put(77, "poisonpowder"); put(78, "stunspore"); put(79, "sleeppowder"); put(80, "petaldance");
        put(81, "stringshot"); put(82, "dragonrage"); put(83, "firespin"); put(84, "thundershock");
        put(85, "thunderbolt"); put(86, "thunderwave"); put(87, "thunder"); put(88, "rockthrow");
        put(89, "earthquake"); put(90, "fissure"); put(91, "dig"); put(92, "toxic");
        put(93, "confusion"); put(94, "psychic"); put(95, "hypnosis"); put(96, "meditate");
        put(97, "agility"); put(98, "quickattack"); put(99, "rage"); put(100, "teleport");
        put(101, "nightshade"); put(102, "mimic"); put(103, "screech"); put(104, "doubleteam");
        put(105, "recover"); put(106, "harden"); put(107, "minimize"); put(108, "smokescreen");
        put(109, "confuseray"); put(110, "withdraw"); put(111, "defensecurl"); put(112, "barrier");
        put(113, "lightscreen"); put(114, "haze"); put(115, "reflect"); put(116, "focusenergy");
        put(117, "bide"); put(118, "metronome"); put(119, "mirrormove"); put(120, "selfdestruct");
        put(121, "eggbomb"); put(122, "lick"); put(123, "smog"); put(124, "sludge");
        put(125, "boneclub"); put(126, "fireblast"); put(127, "waterfall"); put(128, "clamp");
        put(129, "swift"); put(130, "skullbash"); put(131, "spikecannon"); put(132, "constrict");
        put(133, "amnesia"); put(134, "kinesis"); put(135, "softboiled"); put(136, "highjumpkick");
        put(137, "glare"); put(138, "dreameater"); put(139, "poisongas"); put(140, "barrage");
        put(141, "leechlife"); put(142, "lovelykiss"); put(143, "skyattack"); put(144, "transform");
        put(145, "bubble"); put(146, "dizzypunch"); put(147, "spore"); put(148, "flash");
        put(149, "psywave"); put(150, "splash"); put(151, "acidarmor"); put(152, "crabhammer");
        put(153, "explosion"); put(154, "furyswipes"); put(155, "bonemerang"); put(156, "rest");
        put(157, "rockslide"); put(158, "hyperfang"); put(159, "sharpen"); put(160, "conversion");
        put(161, "triattack"); put(162, "superfang"); put(163, "slash"); put(164, "substitute");
        put(165, "struggle"); put(166, "sketch"); put(167, "triplekick"); put(168, "thief");
        put(169, "spiderweb"); put(170, "mindreader"); put(171, "nightmare"); put(172, "flamewheel");
        // "conversion2" keeps its digit. Every id here is already lowercase letters and digits,
        // the same form nameKeyFor in RomMoveMappings produces, so normalizing these ids leaves
        // them unchanged.
        put(173, "snore"); put(174, "curse"); put(175, "flail"); put(176, "conversion2");
        put(177, "aeroblast"); put(178, "cottonspore"); put(179, "reversal"); put(180, "spite");
        put(181, "powdersnow"); put(182, "protect"); put(183, "machpunch"); put(184, "scaryface");
        put(185, "feintattack"); put(186, "sweetkiss"); put(187, "bellydrum"); put(188, "sludgebomb");
        put(189, "mudslap"); put(190, "octazooka"); put(191, "spikes"); put(192, "zapcannon");
        put(193, "foresight"); put(194, "destinybond"); put(195, "perishsong"); put(196, "icywind");
        put(197, "detect"); put(198, "bonerush"); put(199, "lockon"); put(200, "outrage");
        put(201, "sandstorm"); put(202, "gigadrain"); put(203, "endure"); put(204, "charm");
        put(205, "rollout"); put(206, "falseswipe"); put(207, "swagger"); put(208, "milkdrink");
        put(209, "spark"); put(210, "furycutter"); put(211, "steelwing"); put(212, "meanlook");
        put(213, "attract"); put(214, "sleeptalk"); put(215, "healbell"); put(216, "return");
        put(217, "present"); put(218, "frustration"); put(219, "safeguard"); put(220, "painsplit");
        put(221, "sacredfire"); put(222, "magnitude"); put(223, "dynamicpunch"); put(224, "megahorn");
        put(225, "dragonbreath"); put(226, "batonpass"); put(227, "encore"); put(228, "pursuit");
        put(229, "rapidspin"); put(230, "sweetscent"); put(231, "irontail"); put(232, "metalclaw");
        put(233, "vitalthrow"); put(234, "morningsun"); put(235, "synthesis"); put(236, "moonlight");
        put(237, "hiddenpower"); put(238, "crosschop"); put(239, "twister"); put(240, "raindance");
        // 317 is added here, between 240 and 241, instead of after 316. Because the maps are
        // keyed, the result is the same as listing it in numeric order.
        put(317, "rocktomb");
        put(241, "sunnyday"); put(242, "crunch"); put(243, "mirrorcoat"); put(244, "psychup");
        put(245, "extremespeed"); put(246, "ancientpower"); put(247, "shadowball"); put(248, "futuresight");
        put(249, "rocksmash"); put(250, "whirlpool"); put(251, "beatup"); put(252, "fakeout");
        put(253, "uproar"); put(254, "stockpile"); put(255, "spitup"); put(256, "swallow");
        put(257, "heatwave"); put(258, "hail"); put(259, "torment"); put(260, "flatter");
        put(261, "willowisp"); put(262, "memento"); put(263, "facade"); put(264, "focuspunch");
        put(265, "smellingsalts"); put(266, "followme"); put(267, "naturepower"); put(268, "charge");
        put(269, "taunt"); put(270, "helpinghand"); put(271, "trick"); put(272, "roleplay");
        // Multiword moves are packed with no separator, for example "helpinghand" at 270, and
        // RomMoveMappings compares its normalized names against this form.
        put(273, "wish"); put(274, "assist"); put(275, "ingrain"); put(276, "superpower");
        put(277, "magiccoat"); put(278, "recycle"); put(279, "revenge"); put(280, "brickbreak");
        put(281, "yawn"); put(282, "knockoff"); put(283, "endeavor"); put(284, "eruption");
        put(285, "skillswap"); put(286, "imprison"); put(287, "refresh"); put(288, "grudge");
        put(289, "snatch"); put(290, "secretpower"); put(291, "dive"); put(292, "armthrust");
        put(293, "camouflage"); put(294, "tailglow"); put(295, "lusterpurge"); put(296, "mistball");
        put(297, "featherdance"); put(298, "teeterdance"); put(299, "blazekick"); put(300, "mudsport");
        put(301, "iceball"); put(302, "needlearm"); put(303, "slackoff"); put(304, "hypervoice");
        put(305, "poisonfang"); put(306, "crushclaw"); put(307, "blastburn"); put(308, "hydrocannon");
        put(309, "meteormash"); put(310, "astonish"); put(311, "weatherball"); put(312, "aromatherapy");
        put(313, "faketears"); put(314, "aircutter"); put(315, "overheat"); put(316, "odorsleuth");
        // This line starts at 318 because 317 was added earlier. Deleting that earlier call would
        // make idFor(317) return null and indexFor("rocktomb") return null.
        put(318, "silverwind"); put(319, "metalsound"); put(320, "grasswhistle"); put(321, "tickle");
        put(322, "cosmicpower"); put(323, "waterspout"); put(324, "signalbeam"); put(325, "shadowpunch");
        put(326, "extrasensory"); put(327, "skyuppercut"); put(328, "sandtomb"); put(329, "sheercold");
        put(330, "muddywater"); put(331, "bulletseed"); put(332, "aerialace"); put(333, "iciclespear");
        put(334, "irondefense"); put(335, "block"); put(336, "howl"); put(337, "dragonclaw");
        put(338, "frenzyplant"); put(339, "bulkup"); put(340, "bounce"); put(341, "mudshot");
        put(342, "poisontail"); put(343, "covet"); put(344, "volttackle"); put(345, "magicalleaf");
        put(346, "watersport"); put(347, "calmmind"); put(348, "leafblade"); put(349, "dragondance");
        put(350, "rockblast"); put(351, "shockwave"); put(352, "waterpulse"); put(353, "doomdesire");
        // 354 is the last index. RomMoveMappings.tableName sends any raw above 354 to other
        // tables, so extending this block would not change what those games resolve.
        put(354, "psychoboost");
    }

    /**
     * If an id were given twice, REVERSE would keep only the later index while TABLE kept both, so
     * indexFor would no longer invert idFor for the earlier index.
     */
    private static void put(int i, String id) { TABLE.put(i, id); REVERSE.put(id, i); }
}
