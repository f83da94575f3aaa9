package evdedex.anon.evdedex.romtransfer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pokemon Prism raw species ID → national-dex species ID, plus the
 * normalized names of the species Prism stores under raw IDs that differ
 * from vanilla Gen 2.
 */
public final class PrismSpeciesTable {

    private PrismSpeciesTable() {}

    /** Highest species number in vanilla Gen 2. */
    public static final int VANILLA_GEN2_MAX_SPECIES = 251;

    /**
     * Normalize a species-name string for case-tolerant matching.
     * Strips everything except A-Z after upper-casing, so {@code "Farfetch'd"}
     * matches {@code "FARFETCHD"} and {@code "Mr. Mime"} matches {@code "MRMIME"}.
     */
    public static String normalizeName(String raw) {
        // Only ASCII A–Z survive, so digits, punctuation and non-ASCII letters are all dropped.
        // "Porygon-Z" becomes "PORYGONZ" and "Porygon2" becomes "PORYGON". "Nidoran♀" and
        // "Nidoran♂" both become "NIDORAN", so those two cannot be told apart. Null gives "", the
        // same as a string with no letters.
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        // Upper-casing with Locale.ROOT keeps the result independent of the JVM's default locale.
        // Under a Turkish locale "i" would become a dotted capital I, which the A–Z filter would
        // drop.
        for (char c : raw.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c >= 'A' && c <= 'Z') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Filled once during class initialization and only read afterwards. Neither map is ever handed
     * out, so callers cannot change them.
     */
    private static final Map<Integer, Integer> RAW_TO_NATIONAL_DEX = buildTable();

    /**
     * Resolve a Prism raw species ID to a national-dex ID. Returns
     * {@code null} when the raw ID isn't in the table.
     */
    public static Integer nationalDexForRaw(int rawId) {
        // Keys run 1..250 with 138 and 238 absent. Those two, 0, 251 and anything negative give
        // null, so callers must check before unboxing.
        return RAW_TO_NATIONAL_DEX.get(rawId);
    }

    /**
     * Normalized name of the species Prism stores under {@code rawId} when it
     * differs from the vanilla species at that ID, or {@code null} otherwise.
     */
    public static String discriminatingNameForRaw(int rawId) {
        // Only raw IDs whose species differs from vanilla have an entry, so an ID that maps to
        // itself gives null. Stored names are already normalized. Compare them with normalizeName
        // of the other string, not the raw string.
        return PRISM_ONLY_NAMES.get(rawId);
    }

    /**
     * normalizeName reads no static fields, so the builder can call it at any point of
     * initialization. Neither builder reads the other map, so the order of the two fields does not
     * matter.
     */
    private static final Map<Integer, String> PRISM_ONLY_NAMES = buildPrismOnlyNames();

    private static Map<Integer, String> buildPrismOnlyNames() {
        Map<Integer, String> t = new HashMap<>();
        // Raw IDs that Prism uses for a different species than vanilla.
        t.put(13,  normalizeName("Chingling"));    // → 433 in Prism
        t.put(14,  normalizeName("Chimecho"));     // → 358 in Prism
        t.put(15,  normalizeName("Torkoal"));      // → 324 in Prism
        t.put(19,  normalizeName("Taillow"));      // → 276 in Prism
        t.put(20,  normalizeName("Swellow"));      // → 277 in Prism
        t.put(23,  normalizeName("Buneary"));      // → 427 in Prism
        t.put(24,  normalizeName("Lopunny"));      // → 428 in Prism
        t.put(27,  normalizeName("Shinx"));        // → 403 in Prism
        t.put(28,  normalizeName("Luxio"));        // → 404 in Prism
        t.put(29,  normalizeName("Luxray"));       // → 405 in Prism
        t.put(30,  normalizeName("Electrike"));    // → 309 in Prism
        t.put(31,  normalizeName("Manectric"));    // → 310 in Prism
        t.put(32,  normalizeName("Snorunt"));      // → 361 in Prism
        t.put(33,  normalizeName("Glalie"));       // → 362 in Prism
        t.put(34,  normalizeName("Froslass"));     // → 478 in Prism
        t.put(35,  normalizeName("Volbeat"));      // → 313 in Prism
        t.put(36,  normalizeName("Illumise"));     // → 314 in Prism
        t.put(43,  normalizeName("Aron"));         // → 304 in Prism
        t.put(44,  normalizeName("Lairon"));       // → 305 in Prism
        t.put(45,  normalizeName("Aggron"));       // → 306 in Prism
        t.put(50,  normalizeName("Bronzor"));      // → 436 in Prism
        t.put(51,  normalizeName("Bronzong"));     // → 437 in Prism
        t.put(52,  normalizeName("Skorupi"));      // → 451 in Prism
        t.put(53,  normalizeName("Drapion"));      // → 452 in Prism
        t.put(54,  normalizeName("Cranidos"));     // → 408 in Prism
        t.put(55,  normalizeName("Rampardos"));    // → 409 in Prism
        t.put(56,  normalizeName("Shieldon"));     // → 410 in Prism
        t.put(57,  normalizeName("Bastiodon"));    // → 411 in Prism
        t.put(60,  normalizeName("Whismur"));      // → 293 in Prism
        t.put(61,  normalizeName("Loudred"));      // → 294 in Prism
        t.put(62,  normalizeName("Exploud"));      // → 295 in Prism
        t.put(83,  normalizeName("Magnezone"));    // → 462 in Prism
        t.put(84,  normalizeName("Drifloon"));     // → 425 in Prism
        t.put(85,  normalizeName("Drifblim"));     // → 426 in Prism
        t.put(86,  normalizeName("Sableye"));      // → 302 in Prism
        t.put(87,  normalizeName("Spiritomb"));    // → 442 in Prism
        t.put(88,  normalizeName("Shuppet"));      // → 353 in Prism
        t.put(89,  normalizeName("Banette"));      // → 354 in Prism
        t.put(90,  normalizeName("Duskull"));      // → 355 in Prism
        t.put(91,  normalizeName("Dusclops"));     // → 356 in Prism
        t.put(96,  normalizeName("Lunatone"));     // → 337 in Prism
        t.put(97,  normalizeName("Solrock"));      // → 338 in Prism
        t.put(98,  normalizeName("Vibrava"));      // → 329 in Prism
        t.put(99,  normalizeName("Flygon"));       // → 330 in Prism
        t.put(100, normalizeName("Makuhita"));     // → 296 in Prism
        t.put(101, normalizeName("Hariyama"));     // → 297 in Prism
        t.put(104, normalizeName("Cacnea"));       // → 331 in Prism
        t.put(105, normalizeName("Cacturne"));     // → 332 in Prism
        t.put(108, normalizeName("Trapinch"));     // → 328 in Prism
        t.put(116, normalizeName("Tangrowth"));    // → 465 in Prism
        t.put(117, normalizeName("Mawile"));       // → 303 in Prism
        t.put(120, normalizeName("Lotad"));        // → 270 in Prism
        t.put(121, normalizeName("Lombre"));       // → 271 in Prism
        t.put(122, normalizeName("Ludicolo"));     // → 272 in Prism
        t.put(124, normalizeName("Relicanth"));    // → 369 in Prism
        t.put(127, normalizeName("Electivire"));   // → 466 in Prism
        t.put(128, normalizeName("Magmortar"));    // → 467 in Prism
        t.put(131, normalizeName("Absol"));        // → 359 in Prism
        t.put(139, normalizeName("Lileep"));       // → 345 in Prism
        t.put(140, normalizeName("Cradily"));      // → 346 in Prism
        t.put(141, normalizeName("Anorith"));      // → 347 in Prism
        t.put(142, normalizeName("Armaldo"));      // → 348 in Prism
        t.put(147, normalizeName("Beldum"));       // → 374 in Prism
        t.put(148, normalizeName("Metang"));       // → 375 in Prism
        t.put(149, normalizeName("Metagross"));    // → 376 in Prism
        t.put(163, normalizeName("Ralts"));        // → 280 in Prism
        t.put(164, normalizeName("Kirlia"));       // → 281 in Prism
        t.put(165, normalizeName("Gardevoir"));    // → 282 in Prism
        t.put(166, normalizeName("Gallade"));      // → 475 in Prism
        t.put(173, normalizeName("Dusknoir"));     // → 477 in Prism
        t.put(182, normalizeName("Togekiss"));     // → 468 in Prism
        t.put(185, normalizeName("Numel"));        // → 322 in Prism
        t.put(186, normalizeName("Camerupt"));     // → 323 in Prism
        t.put(187, normalizeName("Wailmer"));      // → 320 in Prism
        t.put(188, normalizeName("Wailord"));      // → 321 in Prism
        t.put(189, normalizeName("Surskit"));      // → 283 in Prism
        t.put(190, normalizeName("Masquerain"));   // → 284 in Prism
        t.put(191, normalizeName("Shroomish"));    // → 285 in Prism
        t.put(192, normalizeName("Breloom"));      // → 286 in Prism
        t.put(194, normalizeName("Yanmega"));      // → 469 in Prism
        t.put(195, normalizeName("Leafeon"));      // → 470 in Prism
        t.put(198, normalizeName("Glaceon"));      // → 471 in Prism
        t.put(201, normalizeName("Mismagius"));    // → 429 in Prism
        t.put(202, normalizeName("Swablu"));       // → 333 in Prism
        t.put(203, normalizeName("Altaria"));      // → 334 in Prism
        t.put(206, normalizeName("Rhyperior"));    // → 464 in Prism
        t.put(209, normalizeName("Gliscor"));      // → 472 in Prism
        t.put(210, normalizeName("Feebas"));       // → 349 in Prism
        t.put(211, normalizeName("Milotic"));      // → 350 in Prism
        t.put(213, normalizeName("Riolu"));        // → 447 in Prism
        t.put(214, normalizeName("Lucario"));      // → 448 in Prism
        t.put(222, normalizeName("Gible"));        // → 443 in Prism
        t.put(223, normalizeName("Gabite"));       // → 444 in Prism
        t.put(224, normalizeName("Garchomp"));     // → 445 in Prism
        t.put(225, normalizeName("Bagon"));        // → 371 in Prism
        t.put(226, normalizeName("Shelgon"));      // → 372 in Prism
        t.put(227, normalizeName("Salamence"));    // → 373 in Prism
        t.put(230, normalizeName("Mamoswine"));    // → 473 in Prism
        // Stored as "PORYGONZ"; the hyphen is dropped.
        t.put(234, normalizeName("Porygon-Z"));    // → 474 in Prism
        t.put(235, normalizeName("Weavile"));      // → 461 in Prism
        // This is the only national number past 478 in either table.
        t.put(241, normalizeName("Sylveon"));      // → 700 in Prism
        t.put(243, normalizeName("Groudon"));      // → 383 in Prism
        t.put(244, normalizeName("Kyogre"));       // → 382 in Prism
        t.put(245, normalizeName("Rayquaza"));     // → 384 in Prism
        return t;
    }

    /**
     * A raw ID mapped to itself keeps its vanilla species. Every raw ID mapped to a different
     * number has exactly one PRISM_ONLY_NAMES entry, and the reverse also holds.
     */
    private static Map<Integer, Integer> buildTable() {
        Map<Integer, Integer> t = new HashMap<>();
        t.put(1, 1);
        t.put(2, 2);
        t.put(3, 3);
        t.put(4, 4);
        t.put(5, 5);
        t.put(6, 6);
        t.put(7, 7);
        t.put(8, 8);
        t.put(9, 9);
        t.put(10, 10);
        t.put(11, 11);
        t.put(12, 12);
        t.put(13, 433);
        t.put(14, 358);
        t.put(15, 324);
        t.put(16, 16);
        t.put(17, 17);
        t.put(18, 18);
        t.put(19, 276);
        t.put(20, 277);
        t.put(21, 21);
        t.put(22, 22);
        t.put(23, 427);
        t.put(24, 428);
        t.put(25, 25);
        t.put(26, 26);
        t.put(27, 403);
        t.put(28, 404);
        t.put(29, 405);
        t.put(30, 309);
        t.put(31, 310);
        t.put(32, 361);
        t.put(33, 362);
        t.put(34, 478);
        t.put(35, 313);
        t.put(36, 314);
        t.put(37, 37);
        t.put(38, 38);
        t.put(39, 39);
        t.put(40, 40);
        t.put(41, 41);
        t.put(42, 42);
        t.put(43, 304);
        t.put(44, 305);
        t.put(45, 306);
        t.put(46, 46);
        t.put(47, 47);
        t.put(48, 48);
        t.put(49, 49);
        t.put(50, 436);
        t.put(51, 437);
        t.put(52, 451);
        t.put(53, 452);
        t.put(54, 408);
        t.put(55, 409);
        t.put(56, 410);
        t.put(57, 411);
        t.put(58, 58);
        t.put(59, 59);
        t.put(60, 293);
        t.put(61, 294);
        t.put(62, 295);
        t.put(63, 63);
        t.put(64, 64);
        t.put(65, 65);
        t.put(66, 66);
        t.put(67, 67);
        t.put(68, 68);
        t.put(69, 69);
        t.put(70, 70);
        t.put(71, 71);
        t.put(72, 72);
        t.put(73, 73);
        t.put(74, 74);
        t.put(75, 75);
        t.put(76, 76);
        t.put(77, 77);
        t.put(78, 78);
        t.put(79, 79);
        t.put(80, 80);
        t.put(81, 81);
        t.put(82, 82);
        t.put(83, 462);
        t.put(84, 425);
        t.put(85, 426);
        t.put(86, 302);
        t.put(87, 442);
        t.put(88, 353);
        t.put(89, 354);
        t.put(90, 355);
        t.put(91, 356);
        t.put(92, 92);
        t.put(93, 93);
        t.put(94, 94);
        t.put(95, 95);
        t.put(96, 337);
        t.put(97, 338);
        t.put(98, 329);
        t.put(99, 330);
        t.put(100, 296);
        t.put(101, 297);
        t.put(102, 102);
        t.put(103, 103);
        t.put(104, 331);
        t.put(105, 332);
        t.put(106, 106);
        t.put(107, 107);
        t.put(108, 328);
        t.put(109, 109);
        t.put(110, 110);
        t.put(111, 111);
        t.put(112, 112);
        t.put(113, 113);
        t.put(114, 114);
        t.put(115, 115);
        t.put(116, 465);
        t.put(117, 303);
        t.put(118, 118);
        t.put(119, 119);
        t.put(120, 270);
        t.put(121, 271);
        t.put(122, 272);
        t.put(123, 123);
        t.put(124, 369);
        t.put(125, 125);
        t.put(126, 126);
        t.put(127, 466);
        t.put(128, 467);
        t.put(129, 129);
        t.put(130, 130);
        t.put(131, 359);
        t.put(132, 132);
        t.put(133, 133);
        t.put(134, 134);
        t.put(135, 135);
        t.put(136, 136);
        t.put(137, 137);
        // Raw 138 has no entry here, so nationalDexForRaw(138) returns null.
        t.put(139, 345);
        t.put(140, 346);
        t.put(141, 347);
        t.put(142, 348);
        t.put(143, 143);
        t.put(144, 144);
        t.put(145, 145);
        t.put(146, 146);
        t.put(147, 374);
        t.put(148, 375);
        t.put(149, 376);
        t.put(150, 150);
        t.put(151, 151);
        t.put(152, 152);
        t.put(153, 153);
        t.put(154, 154);
        t.put(155, 155);
        t.put(156, 156);
        t.put(157, 157);
        t.put(158, 158);
        t.put(159, 159);
        t.put(160, 160);
        t.put(161, 161);
        t.put(162, 162);
        t.put(163, 280);
        t.put(164, 281);
        t.put(165, 282);
        t.put(166, 475);
        t.put(167, 167);
        t.put(168, 168);
        t.put(169, 169);
        t.put(170, 170);
        t.put(171, 171);
        t.put(172, 172);
        t.put(173, 477);
        t.put(174, 174);
        t.put(175, 175);
        t.put(176, 176);
        t.put(177, 177);
        t.put(178, 178);
        t.put(179, 179);
        t.put(180, 180);
        t.put(181, 181);
        t.put(182, 468);
        t.put(183, 183);
        t.put(184, 184);
        t.put(185, 322);
        t.put(186, 323);
        t.put(187, 320);
        t.put(188, 321);
        t.put(189, 283);
        t.put(190, 284);
        t.put(191, 285);
        t.put(192, 286);
        t.put(193, 193);
        t.put(194, 469);
        t.put(195, 470);
        t.put(196, 196);
        t.put(197, 197);
        t.put(198, 471);
        t.put(199, 199);
        t.put(200, 200);
        t.put(201, 429);
        t.put(202, 333);
        t.put(203, 334);
        t.put(204, 204);
        t.put(205, 205);
        t.put(206, 464);
        t.put(207, 207);
        t.put(208, 208);
        t.put(209, 472);
        t.put(210, 349);
        t.put(211, 350);
        t.put(212, 212);
        t.put(213, 447);
        t.put(214, 448);
        t.put(215, 215);
        t.put(216, 216);
        t.put(217, 217);
        t.put(218, 218);
        t.put(219, 219);
        t.put(220, 220);
        t.put(221, 221);
        t.put(222, 443);
        t.put(223, 444);
        t.put(224, 445);
        t.put(225, 371);
        t.put(226, 372);
        t.put(227, 373);
        t.put(228, 228);
        t.put(229, 229);
        t.put(230, 473);
        t.put(231, 231);
        t.put(232, 232);
        t.put(233, 233);
        t.put(234, 474);
        t.put(235, 461);
        t.put(236, 236);
        t.put(237, 237);
        // Raw 238 has no entry either and resolves to null.
        t.put(239, 239);
        t.put(240, 240);
        // This is the largest national number in the table. Anything sized by the highest national
        // ID must allow for 700, not 493.
        t.put(241, 700);
        t.put(242, 242);
        t.put(243, 383);
        t.put(244, 382);
        t.put(245, 384);
        t.put(246, 246);
        t.put(247, 247);
        t.put(248, 248);
        t.put(249, 249);
        // Keys stop at 250 although vanilla ends at VANILLA_GEN2_MAX_SPECIES (251), so raw 251
        // resolves to null.
        t.put(250, 250);
        return t;
    }
}
