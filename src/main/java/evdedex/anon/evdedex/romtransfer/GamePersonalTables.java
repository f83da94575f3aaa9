package evdedex.anon.evdedex.romtransfer;

/** Form counts and ability slots per Gen 4-7 game, read from UpwardData's personal tables. */
public final class GamePersonalTables {
    public enum Table { DP, PT, HGSS, BW, B2W2, XY, AO, SM, USUM }

    private GamePersonalTables() {}

    /** Number of forms the game's data has for the species; 0 when the species is unknown. */
    public static int formCount(Table t, int species) {
        if (t.ordinal() <= Table.HGSS.ordinal()) return species >= 1 && species <= 493 ? gen4FormCount(t, species) : 0;
        // Black/White use the Black 2/White 2 rows, less the forms those games added.
        if (t == Table.BW && (species == 641 || species == 642 || species >= 645 && species <= 647)) return 1;
        UpwardData.Personal p = personal(t);
        byte[] rows = p.table();
        int o = species * p.size;
        return species < 1 || o + p.size > rows.length ? 0 : rows[o + 0x20] & 0xFF;
    }

    /** {first, second, hidden} ability ids of a species/form, or null when the game has no data. */
    public static int[] abilities(Table t, int species, int form) {
        if (form < 0 || formCount(t, species) == 0) return null;
        if (t.ordinal() <= Table.HGSS.ordinal()) {
            if (form > 0 && species == 487) return new int[] {26, 26, 0};   // Giratina Origin: Levitate
            if (form > 0 && species == 492) return new int[] {32, 32, 0};   // Shaymin Sky: Serene Grace
            int a1 = UpwardData.gen4Ability1(species), a2 = UpwardData.gen4Ability2(species);
            return new int[] {a1, a2 == 0 ? a1 : a2, 0};
        }
        UpwardData.Personal p = personal(t);
        return new int[] {p.abilityAt(species, form, 0), p.abilityAt(species, form, 1), p.abilityAt(species, form, 2)};
    }

    private static UpwardData.Personal personal(Table t) {
        return switch (t) {
            case XY -> UpwardData.Personal.XY;
            case AO -> UpwardData.Personal.AO;
            case SM -> UpwardData.Personal.SM;
            case USUM -> UpwardData.Personal.USUM;
            default -> UpwardData.Personal.B2W2;
        };
    }

    /** Gen 4 rows carry no form data; Platinum adds Rotom/Giratina/Shaymin forms, HGSS Spiky-eared Pichu. */
    private static int gen4FormCount(Table t, int species) {
        return switch (species) {
            case 201 -> 28;
            case 351, 386 -> 4;
            case 412, 413 -> 3;
            case 421, 422, 423 -> 2;
            case 493 -> 18;
            case 479 -> t == Table.DP ? 1 : 6;
            case 487, 492 -> t == Table.DP ? 1 : 2;
            case 172 -> t == Table.HGSS ? 2 : 1;
            default -> 1;
        };
    }
}
