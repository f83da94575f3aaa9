/*
 * Checks whether a Pokémon, given as species, form, held item, moves and ability, may be written
 * into a target game's save, and returns a readable reason for the first failed rule or null when
 * it passes. dataSetFor maps a game id string to a DataSet of numeric ceilings and an optional
 * personal table. whyNotAllowed then runs its checks in a fixed order, using canHold,
 * isBattleOnlyForm, the item-to-form rules and the name helpers to build its messages.
 * GamePersonalTables supplies form counts and ability slots, and Gen67FormTable supplies form
 * names for Gen 6 and 7. Everything here is static constants, so no call depends on another having
 * run first.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * What a target game's data can and can't hold. Every incoming Pokémon is
 * checked against the game's species, move, item and ability ceilings, its
 * held-item list and its form rules before it's written back to a save.
 * This class only validates.
 */
public final class GameContentLimits {

    /** Held-item ranges per game: comma-separated ids, each a single id or "lo-hi". */
    private static final String HELD_G3 =
            "1-51,63-71,73-81,83-86,93-98,103-104,106-111,121-175,179-225,254-258,289-338";
    /**
     * Ranges include both ends and are split again on every canHold call; an id outside every
     * range, such as 5 here, can't be held.
     */
    private static final String HELD_DP =
            "1-4,6-111,135-419";
    /**
     * heldRanges gives this list to both Platinum and HeartGold/SoulSilver; it differs from
     * Diamond/Pearl only by also allowing item 112.
     */
    private static final String HELD_PT =
            "1-4,6-112,135-419";
    /**
     * Black/White and Black 2/White 2 share this list.
     */
    private static final String HELD_BW =
            "1-112,116-119,134-327,492-500,504,537-573,575-577,580-591";
    private static final String HELD_XY =
            "1-94,99-110,112,116-119,134-136,149-215,217-327,492-500,504,537-573,576-577,580-591,"
          + "639-640,644-650,652-688,699,704,708-711,715";
    /**
     * Extends the X/Y list with 534-535 and the 752-764 and 767-770 ranges.
     */
    private static final String HELD_AO =
            "1-94,99-110,112,116-119,134-136,149-215,217-327,492-500,504,534-535,537-573,576-577,580-591,"
          + "639-640,644-650,652-688,699,704,708-711,715,752-764,767-770";
    private static final String HELD_SM =
            "1-94,99-112,116-119,134-137,149-215,217-327,492-499,504,534-535,537-573,576-577,580-591,"
          + "639-640,644-650,656-688,699,704,708-711,715,752-764,767-770,776-796,798-806,836,844,846,"
          + "849,851-856,879-884,904-920";
    /**
     * Matches the Sun/Moon list except that the last range runs to 926 and 949-959 is added.
     */
    private static final String HELD_USUM =
            "1-94,99-112,116-119,134-137,149-215,217-327,492-499,504,534-535,537-573,576-577,580-591,"
          + "639-640,644-650,656-688,699,704,708-711,715,752-764,767-770,776-796,798-806,836,844,846,"
          + "849,851-856,879-884,904-926,949-959";

    private GameContentLimits() {}

    /** Each checked game's data ceilings, keyed off the source-game id. */
    public enum DataSet {
        /**
         * Columns are generation, the highest valid species, move, item and ability ids, the label
         * used in messages, and the personal table. Gen 3 rows carry no table, so form checks
         * there refuse any nonzero form and abilityFitsSlots accepts any ability.
         */
        G3_RS(      3, 386, 354, 346, 77, "Ruby/Sapphire",                   null),
        G3_FRLG(    3, 386, 354, 374, 77, "FireRed/LeafGreen",               null),
        G3_E(       3, 386, 354, 376, 77, "Emerald",                         null),
        DP(         4, 493, 467, 464,123, "Diamond/Pearl", GamePersonalTables.Table.DP),
        PT(         4, 493, 467, 467,123, "Platinum",      GamePersonalTables.Table.PT),
        HGSS(       4, 493, 467, 536,123, "HeartGold/SoulSilver", GamePersonalTables.Table.HGSS),
        BW(         5, 649, 559, 632,164, "Black/White",   GamePersonalTables.Table.BW),
        B2W2(       5, 649, 559, 638,164, "Black 2/White 2", GamePersonalTables.Table.B2W2),
        XY(         6, 721, 617, 717,188, "X/Y",               GamePersonalTables.Table.XY),
        AO(         6, 721, 621, 775,191, "Omega Ruby/Alpha Sapphire", GamePersonalTables.Table.AO),
        /**
         * Sun/Moon's ceilings sit below Ultra Sun/Ultra Moon's; whyNotAllowed compares against the
         * USUM row to add hints that something was added in Ultra Sun/Ultra Moon.
         */
        SM(         7, 802, 719, 920,232, "Sun/Moon",          GamePersonalTables.Table.SM),
        USUM(       7, 807, 728, 959,233, "Ultra Sun/Ultra Moon", GamePersonalTables.Table.USUM);

        public final int gen, maxSpecies, maxMove, maxItem, maxAbility;
        public final String label;
        /** The game's personal table (form counts/abilities); null for Gen 3. */
        public final GamePersonalTables.Table personal;
        DataSet(int gen, int maxSpecies, int maxMove, int maxItem, int maxAbility,
                String label, GamePersonalTables.Table personal) {
            this.gen = gen; this.maxSpecies = maxSpecies; this.maxMove = maxMove;
            this.maxItem = maxItem; this.maxAbility = maxAbility; this.label = label;
            this.personal = personal;
        }
    }

    /** DataSet for a source-game id, or null if not transfer-relevant. */
    public static DataSet dataSetFor(String sourceGame) {
        // A switch on a null String would throw NullPointerException, so null is turned into the
        // same "not checked" result as an unknown id.
        if (sourceGame == null) return null;
        return switch (sourceGame) {
            case "RUBY", "SAPPHIRE"                        -> DataSet.G3_RS;
            case "FIRERED", "LEAFGREEN"                    -> DataSet.G3_FRLG;
            case "EMERALD"                                 -> DataSet.G3_E;
            case "DIAMOND", "PEARL"                        -> DataSet.DP;
            // Several ids share one DataSet, so RENEGADE_PLATINUM is held to Platinum's limits;
            // any id not listed here gets null and is never checked.
            case "PLATINUM", "RENEGADE_PLATINUM"           -> DataSet.PT;
            case "HEARTGOLD", "SOULSILVER"                 -> DataSet.HGSS;
            case "BLACK", "WHITE"                          -> DataSet.BW;
            case "BLACK2", "WHITE2",
                 "VOLT_WHITE_2_REDUX", "BLAZE_BLACK_2_REDUX" -> DataSet.B2W2;
            case "POKEMON_X", "POKEMON_Y"                  -> DataSet.XY;
            case "OMEGA_RUBY", "ALPHA_SAPPHIRE"            -> DataSet.AO;
            case "POKEMON_SUN", "POKEMON_MOON"             -> DataSet.SM;
            case "ULTRA_SUN", "ULTRA_MOON"                 -> DataSet.USUM;
            default -> null;
        };
    }

    private static String heldRanges(DataSet d) {
        // The switch covers every DataSet constant, so it needs no default; a null d throws here,
        // which means canHold needs a non-null d for any nonzero item.
        return switch (d) {
            case G3_RS, G3_FRLG, G3_E -> HELD_G3;
            case DP   -> HELD_DP;
            case PT, HGSS -> HELD_PT;
            case BW, B2W2 -> HELD_BW;
            case XY       -> HELD_XY;
            case AO       -> HELD_AO;
            case SM       -> HELD_SM;
            case USUM     -> HELD_USUM;
        };
    }

    /** Can a Pokémon in this target's data hold the given item? A 0 item is always fine. */
    public static boolean canHold(DataSet d, int item) {
        // 0 is the empty held-item slot and returns before the range list is read.
        if (item == 0) return true;
        // Each entry is one id or lo-hi. With HELD_DP, item 140 falls in 135-419 and returns true,
        // while item 5 falls between 1-4 and 6-111, so the loop ends and returns false.
        for (String r : heldRanges(d).split(",")) {
            int dash = r.indexOf('-');
            int lo = Integer.parseInt(dash < 0 ? r : r.substring(0, dash));
            int hi = dash < 0 ? lo : Integer.parseInt(r.substring(dash + 1));
            if (item >= lo && item <= hi) return true;
        }
        return false;
    }

    /** {@link #whyNotAllowed(String, boolean, int, int, int, int[], int)} for a return to the Pokémon's own save. */
    public static String whyNotAllowed(String targetGame, int species, int form, int heldItem, int[] moves, int ability) {
        // Passes crossSaveTrade as false, which skips the Z-Crystal and Spiky-eared Pichu trade
        // rules.
        return whyNotAllowed(targetGame, false, species, form, heldItem, moves, ability);
    }

    /**
     * Why the Pokémon can't be written to the target game, or null when it can
     * (or when the target isn't a game checked here).
     */
    public static String whyNotAllowed(String targetGame, boolean crossSaveTrade, int species, int form, int heldItem,
            int[] moves, int ability) {
        // The checks run in a fixed order and the first failure is returned, so a Pokémon with
        // several problems reports only the earliest one; an unknown target skips every check.
        DataSet d = dataSetFor(targetGame);
        if (d == null) return null;
        String game = d.label;
        // Example: species 803 on Sun/Moon exceeds 802, so introducedIn gives Ultra Sun/Ultra Moon
        // and the Ultra-only hint is added; species 0 has no introducedIn match, so the message
        // ends with a plain period.
        if (species < 1 || species > d.maxSpecies) {
            String added = introducedIn(species);
            return speciesName(species) + " (#" + species + ") doesn't exist in Pok\u00e9mon " + game
                    + (added != null ? " - it was added in " + added + "." : ".")
                    + (d == DataSet.SM && species > d.maxSpecies && species <= DataSet.USUM.maxSpecies
                            ? " It can only return to Ultra Sun or Ultra Moon." : "");
        }
        if (d.personal != null) {
            // A table count below 1 is raised to 1, so form 0 always passes and any other form
            // must be below the count.
            int fc = Math.max(1, GamePersonalTables.formCount(d.personal, species));
            // Unown, Burmy-line and Vivillon-line forms are accepted past the table's form count
            boolean oob = species == 201 && form < 28 || species == 414 && form < 3
                    || (species == 664 || species == 665) && form < 20;
            if (form != 0 && form >= fc && !oob) {
                String note = exclusiveFormNote(species, form, d);
                return formLabel(species, form, d.gen) + " doesn't exist in Pok\u00e9mon " + game + "'s data"
                        + (note == null ? "." : " - " + note);
            }
        } else if (form != 0) {
            // Gen 3 rows have no personal table, so any nonzero form is refused outright.
            return "Generation III stores no form for " + speciesName(species) + " (form " + form + ").";
        }
        // This runs after the table check, so a form must both exist in the target's data and be
        // storable in a box.
        if (isBattleOnlyForm(species, form)) {
            return formLabel(species, form, d.gen) + " is a battle-only form; a box can't hold it.";
        }
        // Grouped as (646, nonzero form, Gen 5 or later) or (800, nonzero form, Gen 7).
        if (species == 646 && form != 0 && d.gen >= 5 || species == 800 && form != 0 && d.gen >= 7) {
            return "A fused " + speciesName(species)
                    + " can't be returned - its partner is kept in the save's fusion slot, which this Pok\u00e9mon no longer has. Separate it in Cobblemon first.";
        }
        // In Gen 3 the species check has already rejected these ids, and in Gen 5 it rejects 676
        // and 720, so roman only receives 4, 5 or 6 here.
        if (d.gen <= 6 && form != 0 && (species == 492 || species == 676 || species == 720)) {
            return formLabel(species, form, d.gen) + " reverts when deposited in Generation " + roman(d.gen)
                    + "; write form 0 for a box slot.";
        }
        // Item-driven form rules run before the item range check, so an Arceus or Genesect holding
        // an unknown item may first report a form mismatch.
        String itemForm = itemFormMismatch(species, form, heldItem, moves, d);
        if (itemForm != null) return itemForm;
        // Negative ids fail here. On Sun/Moon, an id up to USUM's 959 gets the Ultra Sun/Ultra
        // Moon note, and itemName appends a name when one is known.
        if (heldItem < 0 || heldItem > d.maxItem) {
            return "Item #" + heldItem + itemName(heldItem) + " doesn't exist in Pok\u00e9mon " + game
                    + (d == DataSet.SM && heldItem <= DataSet.USUM.maxItem ? " (it was added in Ultra Sun/Ultra Moon)." : ".");
        }
        if (!canHold(d, heldItem)) {
            return "Pok\u00e9mon " + game + " can't have a Pok\u00e9mon hold item #" + heldItem
                    + itemName(heldItem) + ".";
        }
        // Applies only to Gen 7 trades between saves; a return to the Pokémon's own save keeps its
        // Z-Crystal.
        if (crossSaveTrade && d.gen == 7 && isHeldZCrystal(heldItem)) {
            return "A Pok\u00e9mon holding a Z-Crystal can't be traded between games; take the Z-Crystal off first (PKHeX TradeRestrictions.IsUntradableHeld).";
        }
        if (moves != null) {
            List<String> bad = new ArrayList<>();
            // beyondNext turns true when a bad move is also past the next game's ceiling (728 for
            // Sun/Moon, 621 otherwise), which drops the next-game hint. For example, on X/Y move
            // 620 is over 617 but not over 621, so the hint names Omega Ruby/Alpha Sapphire.
            boolean beyondNext = false;
            for (int mv : moves) {
                // 0 is an empty move slot and is skipped.
                if (mv != 0 && (mv < 0 || mv > d.maxMove)) {
                    bad.add(moveName(mv) + " (#" + mv + ")");
                    if (mv < 0 || mv > (d == DataSet.SM ? DataSet.USUM.maxMove : DataSet.AO.maxMove)) beyondNext = true;
                }
            }
            if (!bad.isEmpty()) {
                return "Pok\u00e9mon " + game + " has no data for " + String.join(", ", bad)
                        + (d == DataSet.SM && !beyondNext ? " - Ultra Sun/Ultra Moon moves."
                        : d == DataSet.XY && !beyondNext ? " - Omega Ruby/Alpha Sapphire moves." : ".")
                        + " Forget " + (bad.size() == 1 ? "it" : "them") + " before returning.";
            }
            // Reached only when every move exists in the target. Z-Move ids start at 622 and
            // exceed every ceiling below Gen 7, so in practice only the Gen 7 targets reach this
            // message.
            for (int mv : moves) {
                if (isZMove(mv)) return "Z-Move #" + mv + " can't be in a moveset.";
            }
        }
        // A negative ability or a Gen 3 target skips this check. For example, ability 233 on
        // Sun/Moon, whose ceiling is 232, fails with the Neuroforce label.
        if (ability >= 0 && d.gen >= 4 && ability > d.maxAbility) {
            return "Ability #" + ability + (ability == 233 ? " (Neuroforce)" : "")
                    + " doesn't exist in Pok\u00e9mon " + game + ".";
        }
        if (crossSaveTrade && species == 172 && form == 1) {
            return "Spiky-eared Pichu can't be traded (PKHeX TradeRestrictions); it can only go back to its own save.";
        }
        return null;
    }

    /** Does the ability match one of the species/form's slots in the target's personal table? */
    public static boolean abilityFitsSlots(String targetGame, int species, int form, int ability) {
        DataSet d = dataSetFor(targetGame);
        // Gen 3 targets, unknown targets and species with no slots in the table (null) all count
        // as fitting.
        if (d == null || d.personal == null) return true;
        int[] slots = GamePersonalTables.abilities(d.personal, species, form);
        // Slots 0 and 1 are always compared, while slot 2 counts only when nonzero, so an empty
        // third slot never matches; slots must have at least three entries.
        return slots == null || ability == slots[0] || ability == slots[1] || slots[2] != 0 && ability == slots[2];
    }

    /**
     * Forms that exist only in battle and can't sit in a box slot: Mega forms
     * (apart from the listed exceptions) plus the non-Mega battle-only forms.
     */
    public static boolean isBattleOnlyForm(int species, int form) {
        // Form 0 is never battle-only.
        if (form == 0) return false;
        // For most Mega species any nonzero form counts as Mega. For the listed species only the
        // given forms do, and their other forms fall through to the second switch. For example,
        // 658 form 3 is Mega, form 2 is caught below, and form 1 returns false.
        if (isMegaSpecies(species)) {
            boolean mega = switch (species) {
                case 26  -> form == 2 || form == 3;
                case 80  -> form == 1;
                case 658 -> form == 3;
                case 670 -> form == 6;
                case 678, 801 -> form == 2 || form == 3;
                case 718 -> form == 5;
                default  -> true;
            };
            if (mega) return true;
        }
        // 555 and 778 treat odd forms as battle-only, and 774 treats forms 1 to 6 that way because
        // form 0 already returned.
        return switch (species) {
            case 351, 382, 383, 421, 648, 681, 716, 746 -> true;
            case 555 -> (form & 1) == 1;
            case 658 -> form == 2;
            case 718 -> form == 4;
            case 774 -> form < 7;
            case 778 -> (form & 1) == 1;
            case 800 -> form == 3;
            default  -> false;
        };
    }

    private static boolean isMegaSpecies(int s) {
        return switch (s) {
            case 3, 6, 9, 15, 18, 26, 36, 65, 71, 80, 94, 115, 121, 127, 130, 142, 149, 150, 154, 160, 181,
                 208, 212, 214, 227, 229, 248, 254, 257, 260, 282, 302, 303, 306, 308, 310, 319, 323, 334,
                 354, 358, 359, 362, 373, 376, 380, 381, 384, 398, 428, 445, 448, 460, 475, 478, 485, 491,
                 500, 530, 531, 545, 560, 604, 609, 623, 652, 655, 658, 668, 670, 678, 687, 689, 691, 701,
                 718, 719, 740, 768, 780, 801, 807 -> true;
            default -> false;
        };
    }

    /** Plate item ids, in Arceus form order starting at form 1. */
    private static final int[] ARCEUS_PLATES = {303, 306, 304, 305, 309, 308, 310, 313, 298, 299, 301, 300, 307, 302,
            311, 312, 644};
    /** Z-Crystal item ids, in the same Arceus form order. */
    private static final int[] ARCEUS_Z = {782, 785, 783, 784, 788, 787, 789, 792, 777, 778, 780, 779, 786, 781, 790,
            791, 793};

    /** The Arceus form a held item implies in the given generation; 0 for none. */
    public static int arceusFormForItem(int item, int gen) {
        // Plates are checked first in every generation, so Gen 7 maps a plate the same way as Gen
        // 5 and 6. For example, item 298 is at index 8, giving form 9, or form 10 in Gen 4.
        for (int i = 0; i < ARCEUS_PLATES.length; i++) {
            if (ARCEUS_PLATES[i] == item) {
                int f = i + 1;
                // Gen 4 keeps an extra form at index 9, shifting the later plates up by one
                return gen == 4 && f >= 9 ? f + 1 : f;
            }
        }
        // Z-Crystals imply a form only from Gen 7 on; item 777 at index 8 gives form 9. Any
        // unlisted item, including 0, returns 0.
        if (gen >= 7) {
            for (int i = 0; i < ARCEUS_Z.length; i++) {
                if (ARCEUS_Z[i] == item) return i + 1;
            }
        }
        return 0;
    }

    private static String itemFormMismatch(int species, int form, int item, int[] moves, DataSet d) {
        // Arrow cases don't fall through; a case with no mismatch ends the switch and reaches the
        // final null.
        switch (species) {
            case 487 -> {
                // Diamond/Pearl is excluded. Elsewhere, form 1 and item 112 must be either both
                // present or both absent.
                if (d.gen >= 4 && d != DataSet.DP && (form == 1) != (item == 112)) {
                    return "Giratina is Origin Forme exactly when it holds the Griseous Orb.";
                }
            }
            case 493 -> {
                if (d.gen < 4) return null;
                // An item that implies no form gives 0, so an Arceus with a nonzero form must hold
                // the matching plate, or from Gen 7 the matching Z-Crystal.
                int want = arceusFormForItem(item, d.gen);
                if (want != form) {
                    return "Arceus's form (" + form + ") must match its held Plate"
                            + (d.gen >= 7 ? "/Z-Crystal" : "") + " (item #" + item + " means form " + want + ").";
                }
            }
            case 647 -> {
                if (d.gen >= 6) {
                    boolean sword = false;
                    // A null move list counts as not knowing move 548, so form 1 then fails.
                    if (moves != null) {
                        for (int mv : moves) {
                            if (mv == 548) sword = true;
                        }
                    }
                    if (sword != (form == 1)) {
                        return "Keldeo is Resolute Form exactly when it knows Secret Sword.";
                    }
                }
            }
            case 649 -> {
                // Items 116 to 119 give forms 1 to 4 (for example, 117 gives form 2); any other
                // item requires form 0.
                int want = item >= 116 && item <= 119 ? item - 115 : 0;
                if (d.gen >= 5 && want != form) return "Genesect's form must match its held Drive.";
            }
            case 773 -> {
                // Items 904 to 920 give forms 1 to 17. No generation check is needed because only
                // the Gen 7 ceilings admit species 773.
                int want = item >= 904 && item <= 920 ? item - 903 : 0;
                if (want != form) return "Silvally's form must match its held Memory.";
            }
            default -> { }
        }
        return null;
    }

    private static boolean isHeldZCrystal(int item) {
        // Covers 776 to 806 except 795 to 797, plus 836 and 921 to 926.
        return item >= 776 && item <= 806 && item != 795 && item != 796 && item != 797 || item == 836
                || item >= 921 && item <= 926;
    }

    /** Z-Move ids, which can never be in a move set. */
    public static boolean isZMove(int mv) {
        return mv >= 622 && mv <= 658 || mv >= 695 && mv <= 703 || mv == 719 || mv >= 723 && mv <= 728;
    }

    private static String introducedIn(int species) {
        // Ranges are tested from newest down; any species up to 386, or below 1, returns null, so
        // the caller's message has no added-in clause.
        if (species >= 803 && species <= 807) return "Ultra Sun/Ultra Moon";
        if (species >= 722 && species <= 802) return "Sun/Moon";
        if (species >= 650 && species <= 721) return "X/Y";
        if (species >= 494 && species <= 649) return "Black/White";
        if (species >= 387 && species <= 493) return "Diamond/Pearl";
        if (species >= 808) return "a later generation";
        return null;
    }

    private static String speciesName(int s) {
        // Any unlisted species falls back to "Pokémon #n".
        return switch (s) {
            case 25  -> "Pikachu";
            case 105 -> "Marowak";
            case 172 -> "Pichu";
            case 493 -> "Arceus";
            case 646 -> "Kyurem";
            case 743 -> "Ribombee";
            case 744 -> "Rockruff";
            case 745 -> "Lycanroc";
            case 752 -> "Araquanid";
            case 777 -> "Togedemaru";
            case 800 -> "Necrozma";
            case 803 -> "Poipole";
            case 804 -> "Naganadel";
            case 805 -> "Stakataka";
            case 806 -> "Blacephalon";
            case 807 -> "Zeraora";
            default  -> "Pok\u00e9mon #" + s;
        };
    }

    private static String formLabel(int species, int form, int gen) {
        // Gen 6 looks up with the X/Y id and Gen 7 with the Ultra Sun id, whatever the actual
        // target; a match puts the table's form name before the species name.
        if (gen >= 6) {
            String g = gen == 6 ? "POKEMON_X" : "ULTRA_SUN";
            Gen67FormTable.Row r = Gen67FormTable.inbound(species, form, g);
            if (r != null) return r.pkhexName() + " " + speciesName(species);
        }
        // keyed by species * 64 + form
        String n = switch (species * 64 + form) {
            // 172 * 64 + 1 = 11009; each key is unique only while the form stays below 64.
            case 11009 -> "Spiky-eared Pichu";
            case 30657 -> "Heat Rotom";
            case 30658 -> "Wash Rotom";
            case 30659 -> "Frost Rotom";
            case 30660 -> "Fan Rotom";
            case 30661 -> "Mow Rotom";
            case 31169 -> "Origin Forme Giratina";
            case 31489 -> "Sky Forme Shaymin";
            case 41025 -> "Therian Forme Tornadus";
            case 41089 -> "Therian Forme Thundurus";
            case 41281 -> "Therian Forme Landorus";
            case 41345 -> "White Kyurem";
            case 41346 -> "Black Kyurem";
            case 41409 -> "Resolute Form Keldeo";
            default -> null;
        };
        return n != null ? n : speciesName(species) + " form " + form;
    }

    /** Which later game added a form the target lacks, or null. */
    private static String exclusiveFormNote(int species, int form, DataSet d) {
        // Tests run in order and the first match wins; each asks whether a later game's table has
        // more forms than the rejected form number. An Omega Ruby/Alpha Sapphire target reaches
        // only the Sun/Moon test, through d.gen == 6.
        if (d == DataSet.SM && GamePersonalTables.formCount(GamePersonalTables.Table.USUM, species) > form) {
            return "it was added in Ultra Sun/Ultra Moon.";
        }
        if (d == DataSet.XY && GamePersonalTables.formCount(GamePersonalTables.Table.AO, species) > form) {
            return species == 25 ? "Cosplay Pikachu exists only in Omega Ruby/Alpha Sapphire."
                    : "it was added in Omega Ruby/Alpha Sapphire.";
        }
        if (d.gen == 6 && GamePersonalTables.formCount(GamePersonalTables.Table.SM, species) > form) {
            return "it was added in Sun/Moon.";
        }
        if (d == DataSet.DP && GamePersonalTables.formCount(GamePersonalTables.Table.PT, species) > form) {
            return "it was added in Platinum.";
        }
        // Platinum returns this for species 172 whatever the form, because the note is requested
        // only after the form has exceeded the table count.
        if (d == DataSet.PT && species == 172) {
            return "Spiky-eared Pichu exists only in HeartGold/SoulSilver.";
        }
        if (d == DataSet.BW && GamePersonalTables.formCount(GamePersonalTables.Table.B2W2, species) > form) {
            return "it was added in Black 2/White 2.";
        }
        return null;
    }

    private static String moveName(int mv) {
        // Unlisted ids show as just "move", and the caller adds the id after it.
        return switch (mv) {
            case 618 -> "Origin Pulse";
            case 619 -> "Precipice Blades";
            case 620 -> "Dragon Ascent";
            case 621 -> "Hyperspace Fury";
            case 720 -> "Mind Blown";
            case 721 -> "Plasma Fists";
            case 722 -> "Photon Geyser";
            default  -> "move";
        };
    }

    /** " (name)" for items with a known name or group, else "". */
    private static String itemName(int item) {
        // The result starts with a space so the caller can append it right after the item number,
        // as in "item #112 (Griseous Orb)".
        String n = switch (item) {
            case 112 -> "Griseous Orb";
            case 534 -> "Red Orb";
            case 535 -> "Blue Orb";
            case 921 -> "Solganium Z";
            case 922 -> "Lunalium Z";
            case 923 -> "Ultranecrozium Z";
            case 924 -> "Mimikium Z";
            case 925 -> "Lycanium Z";
            case 926 -> "Kommonium Z";
            default  -> item >= 752 && item <= 770 ? "an ORAS Mega Stone"
                    : item >= 949 && item <= 959 ? "a Roto Loto power" : null;
        };
        return n == null ? "" : " (" + n + ")";
    }

    private static String roman(int g) {
        // Any value other than 3 to 6 yields VII; the only caller passes 4, 5 or 6.
        return switch (g) {
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            default -> "VII";
        };
    }
}
