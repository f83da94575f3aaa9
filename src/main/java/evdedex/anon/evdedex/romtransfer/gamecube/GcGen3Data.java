/*
 * Converts between internal species indices and National Dex numbers through two signed delta
 * tables, and reads per-species personal data from a Base64 blob decoded once when the class
 * loads. Every personal-data lookup goes through p, which sends out-of-range numbers to entry 0
 * instead of throwing. The getters feed the formulas: baseStats feeds computeStats, genderRatio
 * feeds genderFromPid, and growthRate selects the curve that expForLevel computes and levelForExp
 * searches. The class holds no mutable state, and every method is static.
 */
package evdedex.anon.evdedex.romtransfer.gamecube;

import java.util.Base64;

/**
 * Gen 3 reference data for the GameCube games: the mapping between
 * internal species indices and National Dex numbers, and per-species
 * personal data (base stats, gender ratio, growth rate, abilities),
 * plus the experience and stat formulas.
 */
public final class GcGen3Data
{
    /**
     * Highest National Dex number p accepts; anything above it reads entry 0 instead.
     */
    public static final int MAX_SPECIES = 386;

    /**
     * Stat indices in the order used by baseStats and computeStats: Speed sits at 3, before SpA
     * and SpD, and the nature arithmetic in computeStats relies on this order.
     */
    public static final int HP = 0, ATK = 1, DEF = 2, SPE = 3, SPA = 4, SPD = 5;

    /**
     * Below this number, internal and National numbering coincide.
     */
    private static final int FIRST_UNALIGNED_NATIONAL = 252;
    /**
     * The reverse table starts here, so internal indices 252 to 276 fall before it and map to 0.
     */
    private static final int FIRST_UNALIGNED_INTERNAL = 277;

    private GcGen3Data()
    {
    }

    /**
     * Delta from National Dex number to internal index, indexed by
     * (national - 252).
     */
    private static final byte[] NATIONAL_TO_INTERNAL = {
            25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 28, 28,
            31, 31, 112, 112, 112, 28, 28, 21, 21, 77, 77, 77, 11, 11, 11, 77, 77, 77, 39, 39, 52, 21, 15, 15, 20,
            52, 78, 78, 78, 49, 49, 28, 28, 42, 42, 73, 73, 48, 51, 51, 12, 12, -7, -7, 17, 17, -3, 26, 26, -19, 4,
            4, 4, 13, 13, 25, 25, 45, 43, 11, 11, -16, -16, -15, -15, -25, -25, 43, 43, 43, 43, -21, -21, 34, -35,
            24, 24, 6, 6, 12, 53, 17, 0, -15, -15, -22, -22, -22, 7, 7, 7, 12, -45, 24, 24, 24, 24, 24, 24, 24, 24,
            24, 27, 27, 22, 22, 22, 24, 24
    };

    /**
     * Delta from internal index to National Dex number, indexed by
     * (internal - 277).
     */
    private static final byte[] INTERNAL_TO_NATIONAL = {
            -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25, -25,
            -25, -25, -25, -11, -11, -11, -28, -28, -21, -21, 19, -31, -31, -28, -28, 7, 7, -15, -15, 35, 25, 25,
            -21, 3, -20, 16, 16, 45, 15, 15, 21, 21, -12, -12, -4, -4, -4, -39, -39, -28, -28, -17, -17, 22, 22, 22,
            -13, -13, 15, 15, -11, -11, -52, -26, -26, -42, -42, -52, -49, -49, -25, -25, 0, -6, -6, -48, -77, -77,
            -77, -51, -51, -12, -77, -77, -77, -7, -7, -7, -17, -24, -24, -43, -45, -12, -78, -78, -78, -34, -73,
            -73, -43, -43, -43, -43, -112, -112, -112, -24, -24, -24, -24, -24, -24, -24, -24, -24, -22, -22, -22,
            -27, -27, -24, -24, -53
    };

    /**
     * National Pokédex number for an internal species index: identical
     * below index 252, otherwise shifted by the table delta.
     *
     * @return 0 for indices outside the table
     */
    public static int nationalFromInternal(int raw)
    {
        // Negative indices clamp to 0 through Math.max; identical numbering holds only below 252.
        if (raw < FIRST_UNALIGNED_NATIONAL)
            return Math.max(raw, 0);
        // For example, raw 277 gives shift 0, and 277 + (-25) = 252.
        int shift = raw - FIRST_UNALIGNED_INTERNAL;
        // Internal indices 252 to 276 give a negative shift and return 0, as do indices past the
        // table's end.
        if (shift < 0 || shift >= INTERNAL_TO_NATIONAL.length)
            return 0;
        return raw + INTERNAL_TO_NATIONAL[shift];
    }

    /**
     * The inverse: internal index for a National Dex number.
     */
    public static int internalFromNational(int national)
    {
        // For example, national 252 gives shift 0, and 252 + 25 = 277, the inverse of the case
        // above.
        int shift = national - FIRST_UNALIGNED_NATIONAL;
        // Numbers below 252, including negatives, and numbers past the table's end are returned
        // unchanged rather than as 0.
        if (shift < 0 || shift >= NATIONAL_TO_INTERNAL.length)
            return national;
        return national + NATIONAL_TO_INTERNAL[shift];
    }

    /* Personal data: 10-byte entries indexed by National Dex number 0-386
       (six base stats, gender ratio, growth rate, two abilities). */
    private static final byte[] PERSONAL = Base64.getDecoder()
            .decode("AAAAAAAAAAAAAC0xMS1BQR8DQUE8Pj88UFAfA0FBUFJTUGRkHwNBQSc0K0E8Mh8DQkI6QDpQUEEfA0JCTlROZG1VHwNCQiwwQSsyQB8DQ0M7P1A6QVAfA0NDT1NkTlVpHwNDQy0eIy0UFH8AExMyFDceGRl/AD09PC0yRlBQfwAODigjHjIUFH8AExMtGTIjGRl/AD09QVAoSy1QfwBERCgtKDgjI38DMzM/PDdHMjJ/AzMzU1BLW0ZGfwMzMx44I0gZI38AMj43UTxhMkZ/ADI+KDweRh8ffwAzM0FaQWQ9PX8AMzMjPCw3KDZ/ABY9PFVFUEFPfwAWPSM3HloyKH8ACQk8WjdkWlB/AAkJMktVKBQefwAICEtkbkEtN38ACAg3LzQpKCj+AyYmRj5DODc3/gMmJlpSV0xLVf4DJiYuOSgyKCgAAyYmPUg5QTc3AAMmJlFcTVVVSwADJiZGLTAjPEG/BDg4X0ZJPFVavwQ4OCYpKEEyQb8AEhJJTEtkUWS/ABIScy0UFC0ZvwQ4OIxGLS1LMr8EODgoLSM3Hih/ACcnS1BGWkFLfwAnJy0yNx5LQX8DIiI8QUYoVUt/AyIiS1BVMmRafwMiIiNGNxktN38AGxs8X1AePFB/ABsbPDcyLSg3fwAODkZBPFpaS38AExMKNxlfIy1/AAhHI1AyeDJGfwAIRygtI1ooKH8ANTVBRjxzQUF/AAcHMjQwN0EyfwAGDVBSTlVfUH8ABg0oUCNGIy1/AEhIQWk8XzxGfwBISDdGLTxGMj8FFhJablBfZFA/BRYSKDIoWigofwMLBkFBQVoyMn8DCwZaVV9GRlp/AwsGGRQPWmk3PwMcJygjHml4Rj8DHCc3Mi14h1U/AxwnRlAyIyMjPwM+PlBkRi0yPD8DPj5aglA3QVU/Az4+MksjKEYefwMiIkFaMjdVLX8DIiJQaUFGZDx/AyIiKCgjRjJkfwUdQFBGQWRQeH8FHUAoUGQUHh5/A0UFN19zIy0tfwNFBVBugi03QX8DRQUyVTdaQUF/ADISQWRGaVBQfwAyElpBQQ8oKH8ADBRfS24eZFB/AAwUGSNGLV83/wAqBTI8X0Z4Rv8AKgU0QTc8Oj5/ADMnI1UtSyMjfwAyMDxuRmQ8PH8AMjBBLTctLUZ/AC8vWkZQRkZffwAvL1BQMhkoMn8AATxpaUsyQWR/AAE8HkFkKC0ZfwVLSzJftEZVLX8FS0seIx5QZCN/AxoaLTItX3M3fwMaGjxBPG6CS38DGhojLaBGHi1/AEUFPDAtKitafwAPD1VJRkNJc38ADw8eaVoyGRl/ADRLN4JzSzIyfwA0SygeMmQ3N/8AKwk8MkaMUFD/ACsJPChQKDwtfwUiIl9fVTd9QX8FIiIyMl8jKDJ/AEUfPFBuLTJQfwBFHzJ4NVcjbgAABwcyaU9MI24AADMzWjdLHjxLfwAUDChBXyM8LX8AGhpBWng8VUZ/ABoaUFVfGR4efwUfRWmCeCgtLX8FH0X6BQUyI2n+BB4gQTdzPGQofwAiImlfUFooUP4AMDAeKEY8Rhl/ACEhN0FfVV8tfwAmJi1DPD8jMn8AISlQXEFEQVB/ACEpHi03VUY3/wUjHjxLVXNkVf8FIx4oLUFaZHh/ACsrRm5QaTdQfwBEREEyI19zX/4ADAxBUzlpX1U/AAkJQV85XWRVPwAxMUF9ZFU3Rn8FNDRLZF9uKEYABRYWFAo3UA8UfwUhIV99T1E8ZH8FFhaCVVA8VV9/BQtLMDAwMDAw/wAHBzc3MjctQR8AMjKCQTxBbl8fAAsLQUE8gm5fHwAKCkGCPEFfbh8AEhJBPEYoVUv/ACQkIyhkI1o3HwAhS0Y8fTdzRh8AIUseUFo3Ny0fACEEPHNpUEFGHwAhBFBpQYI8Sx8FRS6gbkEeQW4fBREvWlVkVV99/wUuLlpaVWR9Wv8FLi5aZFpafVX/BS4uKUAtMjIyfwU9PT1UQUZGRn8FPT1bhl9QZGR/BScnam5agppa/wUuLmRkZGRkZP8DHBwtMUEtMUEfA0FBPD5QPD9QHwNBQVBSZFBTZB8DQUEnNCtBPDIfA0JCOkA6UFBBHwNCQk5UTmRtVR8DQkIyQUArLDAfA0NDQVBQOjs/HwNDQ1VpZE5PUx8DQ0MjLiIUIy1/ADIzVUxAWi03fwAyMzweHjIkOH8ADzNkMjJGTGB/AA8zKBQeNyhQfwREMDcjMlU3bn8ERDAoPCgeKCh/BEQPRlpGKDw8fwRED1VaUIJGUH8AJydLJiZDODh/BQojfTo6Q0xMfwUKIxQoDzwjI38ACQkyGRwPLTe/BDg4Wh4PDygUvwQ4OCMUQRQoQR8ENyA3KFUoUGkfBDcgKDItRkYtfwAcMEFLRl9fRn8AHDA3KCgjQS1/AwkJRjc3LVA8fwMJCVpLSzdzWn8DCQlLUFUyWmR/AyIiRhQyKBQyfwQvJWQyUDIyUH8ELyVGZHMeHkF/AAVFWktLRlpkfwMLBiMjKDIjN38DIiI3LTJQLUF/AyIiSzdGbjdVfwMiIjdGN1UoN38EMjUeHh4eHh5/AyIiS0s3HmlVfwMiIkFBLV9LLX8AAw43LS0PGRl/AAYLX1VVI0FBfwAGC0FBPG6CXx8AHBxfQW5BPIIfABwcPFUqW1UqfwMPD19LUB5kbn8ADBQ8PDxVVVV/BBoaMEgwMEgw/wAaGr4hOiEhOn8AFxdGUEFVWkF/ACcwMkFaDyMjfwAFBUtajCg8PH8ABQVkRkYtQUF/ACAyQUtpVSNBfwM0CEtVyB43QX8ARQU8UDIeKCi/BBYyWnhLLTw8vwQWFkFfS1U3N38AJiFGgmRBN1B/AEREFArmBQrmfwMFBVB9S1UoX38FRD43XzdzI0t/AyczPFAyKDIyfwA1NVqCSzdLS38APj4oKCgURih/ACgxMjJ4HlBQfwAoMTIyKDIeHn8FDAxkZFAyPDx/BQwMNzdVI0FVvwQ3HiNBI0FBI38ANzdLaUstaUt/ABUVLTctS0EtfwRIN0EoRkZQjH8FIQtBUIxGKEZ/BTMFLTweQVAyfwUwEktaMl9uUH8FMBJLX19VX19/ACEhWjw8KCgofwA1NVp4eDI8PH8ABQVVUFo8aV//ACQkSV8+VVVBfwUWFjcUI0sULX8EFBQjIyMjIyMAAD4+Ml9fRiNuAAAWFi0eD0FVQf4ADAwtPyVfQTc/AAkJLUslU0Y3PwAxMV9QaWQoRv4FLy//Cgo3S4f+BB4gWlVLc3Nk/wUuLnNzVWRaS/8FLi5kS3NVWnP/BS4uMkAyKS0yfwU+PkZURjNBRn8FPT1khm49X2R/BS0talqCblqa/wUuLmqCWlpumv8FLi5kZGRkZGT/Ax4eKC0jRkE3HwNBQTJBLV9VQR8DQUFGVUF4aVUfA0FBLTwoLUYyHwNCQjxVPDdVPB8DQkJQeEZQbkYfA0JCMkYyKDIyHwNDQ0ZVRjI8Rh8DQ0Nkblo8VVofA0NDIzcjIx4efwAyMkZaRkY8PH8AFhYmHik8Hil/ADU1TkY9ZDI9fwA1NS0tIxQUHn8AExMyIzcPGRl/AD09PEYyQVoyfwBERDIjNw8ZGX8APT08MkZBMlp/ABMTKB4eHigyfwMhLDwyMjI8Rn8DISxQRkZGWmR/AyEsKCgyHh4efwMiMEZGKDw8KH8DIjBaZDxQWjx/AyIwKDceVR4efwM+PjxVPH0yMn8DPj4oHh5VNx5/ADMzPDJkQVVGfwAzMxwZGSgtI38FHCQmIyMyQTd/BRwkREFBUH1zfwUcJCgeIEEyNH8AISFGPD48UFJ/ABYWPCg8Iyg8fwIbGzyCUEY8PH8CGxs8PDweIyN/BTY2UFBQWjc3fwVISJagZGRfQX8FNjYfLVooHh5/AQ4OPVotoDIyfwEDAwFaLSgeHv8BGRlAMxccMxd/AysrVEcrMEcrfwMrK2hbP0RbP38DKytIPB4ZFB4/Ai8+kHg8Mig8PwIvPjIUKBQUKL8ELyUeLYceLVp/AAUqMi0tMiMjvwQ4OEZBQUY3N78EODgyS0syQUF/AzMzMlVVMjc3fwQ0FjJGZB4oKH8FBUU8WowoMjJ/BQVFRm60Mjw8fwUFRR4oNzwoN38ASko8PEtQPEt/AEpKKC0oQUEofwUJH0ZLPGlpPH8FCR88MihfVUt/ADk5PCgyX0tVfwA6OkFJN1UvSwABI0RBLzdVSUv+AgwMMjwtQWRQfwMeJkYrNSgrNX8CQDxkSVM3SVN/AkA8LVoUQUEUfwUYGEZ4KF9fKH8FGBiCRiM8RiN/AikMqlotPFotfwIpDDw8KCNBLX8ADAxGZEYoaUt/ACgoRlWMFFVGfwBJSTwZIzxGUH8ELxRQLUFQWm5/BC8UPDw8PDw8fwQUFC1kLQotLX8DNEcyRjJGMjJ/AxoaUGRQZFBQfwMaGjJVKCNVKH8DCAhGczw3czx/AwgILSg8MihLfwEeHktGWlBGaX8BHh5JczxaPDx/ARERSWQ8QWQ8fwI9PUY3QUZfVf8EGhpGX1VGN0H/BBoaMjArPC4pfwAMDG5OSTxMR38ADAwrUEEjMiN/AjRLP3hVN1o3fwI0SygoNzcoRv8AGho8RmlLRnj/ABoaQilNFz1XHwEVFVZRYStRax8BFRUtXzJLKDIfAQQES31kLUZQHwEEBBQPFFAKN38BISFfPE9RZH1/AT8/RkZGRkZGfwA7OzxaRig8eH8DEBAsSyMtPyF/BA8PQHNBQVM/fwQPDxQoWhkeWn8EGhooRoIZPIJ/BC4uY0RTM0hXfwUiIkEyRkFfUH8EGhpBgjxLSzx/Ay4uXxcwFxcwfwAXFzIyMjIyMn8AJydQUFBQUFB/ACcnRigyGTcyfwMvL1o8Ri1LRn8DLy9uUFpBX1p/Ay8vI0BVIEo3fwFLSzdoaTReS38BISE3VGk0ckt/ASEhZFqCNy1BHwUhRSseN2EoQb8EISEtSzwyKB5/BUVFQV9kMjwyfwVFRV+HUGRuUH8FFhYoN1AeIzz/BR0dPEtkMjdQ/wUdHVCHgkZfWv8FHR1QZMgyMmT/BR0dUDJkMmTI/wUdHVBLljJLlv8FHR1QUFpuboL+BRoaUFpQboJuAAUaGmRkWlqWjP8FAgJkloxaZFr/BUZGaZZaX5Za/wVMTGRkZGRkZP8FICAyljKWljL/BS4u");
    /**
     * Entry layout by field index: 0 to 5 are base stats, 6 is gender ratio, 7 is growth rate, 8
     * and 9 are the two abilities.
     */
    private static final int ENTRY = 10;

    /**
     * Single accessor for every personal-data field, reading byte national * 10 + field.
     */
    private static int p(int national, int field)
    {
        // Out-of-range species silently read entry 0 rather than failing.
        if (national < 0 || national > MAX_SPECIES)
            national = 0;
        // The mask turns Java's signed byte into 0 to 255, so ratio values such as 0xFE and 0xFF
        // compare correctly in genderFromPid.
        return PERSONAL[national * ENTRY + field] & 0xFF;
    }

    /**
     * {HP, Atk, Def, Spe, SpA, SpD}.
     */
    public static int[] baseStats(int national)
    {
        // Fields 0 to 5 are returned in the HP, Atk, Def, Spe, SpA, SpD order of the index
        // constants.
        int[] r = new int[6];
        for (int i = 0; i < 6; i++)
            r[i] = p(national, i);
        return r;
    }

    /**
     * 0x00 = always male, 0xFE = always female, 0xFF = genderless,
     * otherwise the female threshold out of 256.
     */
    public static int genderRatio(int national)
    {
        return p(national, 6);
    }

    /**
     * The value selects a case of expForLevel; only 0 to 5 are accepted there, and any other value
     * throws.
     */
    public static int growthRate(int national)
    {
        return p(national, 7);
    }

    /**
     * The ability of the first or second slot; the first when the second
     * is unset or the same.
     */
    public static int ability(int national, boolean secondSlot)
    {
        // For example, with secondSlot true and a2 = 0, the result is a1.
        int a1 = p(national, 8);
        int a2 = p(national, 9);
        return secondSlot && a2 != 0 && a2 != a1 ? a2 : a1;
    }

    /**
     * 0 male, 1 female, 2 genderless, from the PID and ratio.
     */
    public static int genderFromPid(int national, long pid)
    {
        // Only the three fixed ratios bypass the PID.
        int gr = genderRatio(national);
        return switch (gr)
        {
            case 0 -> 0;
            case 0xFE -> 1;
            case 0xFF -> 2;
            // The low PID byte is compared with the ratio. For example, ratio 31 with low byte 16
            // gives female, and with low byte 64 gives male.
            default -> (pid & 0xFF) < gr ? 1 : 0;
        };
    }

    public static int natureFromPid(long pid)
    {
        // Only the low 32 bits count, so a sign-extended PID gives the same nature as its unsigned
        // form. For example, PID 100 gives 100 % 25 = 0.
        return (int) ((pid & 0xFFFFFFFFL) % 25);
    }

    /**
     * Total experience needed to reach a level on the given growth curve.
     */
    public static long expForLevel(int growth, int level)
    {
        // Level 1 and below need 0 experience, and levels above 100 are treated as 100.
        if (level <= 1)
            return 0;
        long n = Math.min(level, 100);
        long n3 = n * n * n;
        return switch (growth)
        {
            case 0 -> n3; // Medium Fast
            // Integer division happens at each step, so the order of operations affects the
            // result. In the third band, (1911 - 10n) / 3 is truncated before the multiply.
            case 1 -> n < 50 ? n3 * (100 - n) / 50
                    : n < 68 ? n3 * (150 - n) / 100
                    : n < 98 ? n3 * ((1911 - 10 * n) / 3) / 500 : n3 * (160 - n) / 100; // Erratic
            case 2 -> n < 15 ? n3 * ((n + 1) / 3 + 24) / 50
                    : n < 36 ? n3 * (n + 14) / 50 : n3 * (n / 2 + 32) / 50; // Fluctuating
            // For example, level 2 gives 48/5 = 9, and 9 - 60 + 200 - 140 = 9.
            case 3 -> 6 * n3 / 5 - 15 * n * n + 100 * n - 140; // Parabolic
            // For example, level 10 gives 4 * 1000 / 5 = 800, against 1000 on Medium Fast.
            case 4 -> 4 * n3 / 5; // Fast
            case 5 -> 5 * n3 / 4; // Slow
            default -> throw new IllegalArgumentException("growth " + growth);
        };
    }

    public static int levelForExp(int growth, long exp)
    {
        // This early return is needed because expForLevel clamps levels above 100. Without it, the
        // loop condition would stay true for experience at or above the level-100 total and the
        // loop would never end.
        if (exp >= expForLevel(growth, 100))
            return 100;
        int level = 1;
        // A linear search upward from level 1, so negative experience gives level 1. For example,
        // Medium Fast with 1000 experience reaches 10, since 1331 exceeds 1000.
        while (exp >= expForLevel(growth, level + 1))
            level++;
        return level;
    }

    /**
     * Stats at a level, with the nature's boost and drop applied.
     */
    public static int[] computeStats(int national, int level, int[] ivs, int[] evs, int nature)
    {
        int[] b = baseStats(national);
        int[] s = new int[6];
        // A base HP of 1 always yields 1 HP. Otherwise, for base 45, IV 31, EV 0 at level 50: (31
        // + 90 + 0 + 100) * 50 / 100 + 10 = 120.
        s[HP] = b[HP] == 1 ? 1 : (ivs[HP] + 2 * b[HP] + evs[HP] / 4 + 100) * level / 100 + 10;
        // The ivs and evs arrays need at least six entries in the same stat order; each product is
        // truncated after multiplying by the level.
        for (int i = 1; i < 6; i++)
            s[i] = (ivs[i] + 2 * b[i] + evs[i] / 4) * level / 100 + 5;
        // nature / 5 and nature % 5 each pick one of Atk, Def, Spe, SpA or SpD, skipping HP. For
        // example, nature 3 raises Atk (index 1) and lowers SpA (index 4).
        int up = nature / 5 + 1;
        int down = nature % 5 + 1;
        // Natures 0, 6, 12, 18 and 24 give up equal to down and change no stat.
        if (up != down)
        {
            // The result is truncated, so 100 becomes 110 and the lowered stat's 100 becomes 90.
            s[up] = s[up] * 11 / 10;
            s[down] = s[down] * 9 / 10;
        }
        return s;
    }
}
