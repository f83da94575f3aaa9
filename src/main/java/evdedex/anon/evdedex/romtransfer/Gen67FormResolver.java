/*
 * Turns the form bits of a gen 6/7 record into a display name and a key, and explains why some
 * fused or event forms can't move. Every lookup starts from formValue. resolve applies its special
 * cases in a fixed order: Minior, then the zero-form shortcut, then Alola, then Pikachu's cap.
 * After those come the forms shared with the gen 4 resolver and finally a per-species table, and
 * an earlier match always wins. unsupportedReason uses the same form value but acts only on
 * GEN6_3DS-family records, returning a message for the user.
 */
package evdedex.anon.evdedex.romtransfer;

/**
 * Reads the held form from a gen 6/7 PKX (form lives in bits 3-7 of the byte at offset 0x1D), maps
 * form ids to form names, and flags forms that cannot be transferred anywhere.
 */
public final class Gen67FormResolver {
  private Gen67FormResolver() {
  }

  /**
   * Raw species indices of species that have an Alolan form - the only ones where form index 1/2
   * means Alola. Every other species uses form index 1/2 for something else.
   */
  private static boolean isAlolanCapable(int rawSpeciesIndex) {
    return switch (rawSpeciesIndex) {
      // Rattata, Raticate, Raichu, Sandshrew, Sandslash, Vulpix, Ninetales, Diglett, Dugtrio,
      // Meowth, Persian, Geodude, Graveler, Golem, Grimer, Muk, Exeggutor, Marowak.
      case 19, 20, 26, 27, 28, 37, 38, 50, 51, 52, 53, 74, 75, 76, 88, 89, 103, 105 -> true;
      default -> false;
    };
  }

  /** The raw form value as stored in the record (bits 3-7 of byte 0x1D), 0 if the record is too short. */
  public static int formValue(RomPokemonRecord record) {
    return record.rawRecord != null && record.rawRecord.length > 0x1D
        ? (record.rawRecord[0x1D] & 0xFF) >>> 3 & 0x1F : 0;
  }

  /** Vivillon wing pattern names, indexed by form value. */
  private static final String[] VIVILLON_WINGS = {
      "icy-snow", "polar", "tundra", "continental", "garden", "elegant", "meadow",
      "modern", "marine", "archipelago", "high-plains", "sandstorm", "river",
      "monsoon", "savanna", "sun", "ocean", "jungle", "fancy", "poke-ball",
  };

  public static final String VIVILLON_FEATURE = "vivillon_wings";

  private static final int MINIOR = 774;
  private static final int PIKACHU = 25;
  private static final int KYUREM = 646;
  private static final int NECROZMA = 800;

  public static String vivillonWings(RomPokemonRecord record) {
    // Only raw species 666 gets a wing name; every other species returns null regardless of its
    // form bits.
    if (record.rawSpeciesIndex != 666)
      return null;
    int form = formValue(record);
    return form < VIVILLON_WINGS.length ? VIVILLON_WINGS[form] : null;
  }

  /**
   * Names the record's form: Minior's meteor form, Alolan forms keyed off the species set above,
   * Pikachu's partner cap, forms shared with the gen 4 resolver, and species-specific forms.
   * Everything else stays null, meaning the bare species name.
   */
  public static Gen4FormResolver.Selection resolve(RomPokemonRecord record) {
    int form = formValue(record);
    int dexIndex = record.rawSpeciesIndex;
    // Minior is checked before the form == 0 shortcut, so forms 0–6 all resolve to Meteor and
    // anything from 7 up gives null.
    if (dexIndex == MINIOR)
      return form <= 6 ? new Gen4FormResolver.Selection("Meteor", "meteor-form") : null;
    if (form == 0)
      return null;
    // Raichu (26) is in the Alola set but Pikachu (25) is not, so Pikachu's form 7 falls through
    // to the next check.
    if (isAlolanCapable(dexIndex) && (form == 1 || form == 2))
      return new Gen4FormResolver.Selection("Alola", "alolan");
    if (dexIndex == PIKACHU && form == 7)
      return new Gen4FormResolver.Selection("Partner", "partner-cap");
    // Forms shared with the gen 4 resolver
    Gen4FormResolver.Selection shared = Gen4FormResolver.resolveSharedForm(dexIndex, form);
    if (shared != null)
      return shared;
    // Species-specific forms
    return switch (dexIndex) {
      case 658
      ->
        form == 1 ? new Gen4FormResolver.Selection("Bond", "bond")
            : form == 2 ? new Gen4FormResolver.Selection("Ash", "ash") : null;
      case 670
      ->
        form == 1 ? new Gen4FormResolver.Selection("Yellow", "flower-yellow")
            : form == 2 ? new Gen4FormResolver.Selection("Orange", "flower-orange")
                : form == 3
                    ? new Gen4FormResolver.Selection("Blue", "flower-blue")
                    : form == 4 ? new Gen4FormResolver.Selection("White", "flower-white")
                        : form == 5
                            ? new Gen4FormResolver.Selection("Eternal", "flower-eternal")
                            : null;
      case 676
      ->
        form == 1 ? new Gen4FormResolver.Selection("Heart", "heart-trim")
            : form == 2 ? new Gen4FormResolver.Selection("Star", "star-trim")
                : form == 3 ? new Gen4FormResolver.Selection("Diamond", "diamond-trim")
                    : form == 4 ? new Gen4FormResolver.Selection("Debutante", "debutante-trim")
                        : form == 5 ? new Gen4FormResolver.Selection("Matron", "matron-trim")
                            : form == 6 ? new Gen4FormResolver.Selection("Dandy", "dandy-trim")
                                : form == 7 ? new Gen4FormResolver.Selection("La-Reine", "la_reine-trim")
                                    : form == 8 ? new Gen4FormResolver.Selection("Kabuki", "kabuki-trim")
                                        : form == 9 ? new Gen4FormResolver.Selection("Pharaoh", "pharaoh-trim")
                                            : null;
      case 681 -> form == 1 ? new Gen4FormResolver.Selection("Blade", "blade-forme") : null;
      case 710, 711
      ->
        form == 1 ? new Gen4FormResolver.Selection("Small", "pumpkin-size-small")
            : form == 2 ? new Gen4FormResolver.Selection("Large", "pumpkin-size-large")
                : form == 3 ? new Gen4FormResolver.Selection("Super", "pumpkin-size-super") : null;
      case 716 -> form == 1 ? new Gen4FormResolver.Selection("Active", "active-mode") : null;
      case 718
      ->
        switch (form) {
          case 1 -> new Gen4FormResolver.Selection("10%", "10-percent");
          // Forms 2 and 3 share the key power-construct and differ only in their display name.
          case 2, 3
          ->
            new Gen4FormResolver.Selection(form == 2 ? "10%-C" : "50%-C", "power-construct");
          case 4 -> new Gen4FormResolver.Selection("Complete", "complete-percent");
          default -> null;
        };
      case 720 -> form == 1 ? new Gen4FormResolver.Selection("Unbound", "unbound") : null;
      case 741
      ->
        form == 1 ? new Gen4FormResolver.Selection("Pom-Pom", "pom_pom-style")
            : form == 2 ? new Gen4FormResolver.Selection("Pa'u", "pa'u-style")
                : form == 3 ? new Gen4FormResolver.Selection("Sensu", "sensu-style") : null;
      case 745
      ->
        form == 1 ? new Gen4FormResolver.Selection("Midnight", "midnight-form")
            : form == 2 ? new Gen4FormResolver.Selection("Dusk", "dusk-form") : null;
      case 746 -> form == 1 ? new Gen4FormResolver.Selection("School", "school-form") : null;
      case 773
      ->
        switch (form) {
          case 1 -> new Gen4FormResolver.Selection("Fighting", "fighting-memory");
          case 2 -> new Gen4FormResolver.Selection("Flying", "flying-memory");
          case 3 -> new Gen4FormResolver.Selection("Poison", "poison-memory");
          case 4 -> new Gen4FormResolver.Selection("Ground", "ground-memory");
          case 5 -> new Gen4FormResolver.Selection("Rock", "rock-memory");
          case 6 -> new Gen4FormResolver.Selection("Bug", "bug-memory");
          case 7 -> new Gen4FormResolver.Selection("Ghost", "ghost-memory");
          case 8 -> new Gen4FormResolver.Selection("Steel", "steel-memory");
          case 9 -> new Gen4FormResolver.Selection("Fire", "fire-memory");
          case 10 -> new Gen4FormResolver.Selection("Water", "water-memory");
          case 11 -> new Gen4FormResolver.Selection("Grass", "grass-memory");
          case 12 -> new Gen4FormResolver.Selection("Electric", "electric-memory");
          case 13 -> new Gen4FormResolver.Selection("Psychic", "psychic-memory");
          case 14 -> new Gen4FormResolver.Selection("Ice", "ice-memory");
          case 15 -> new Gen4FormResolver.Selection("Dragon", "dragon-memory");
          case 16 -> new Gen4FormResolver.Selection("Dark", "dark-memory");
          case 17 -> new Gen4FormResolver.Selection("Fairy", "fairy-memory");
          default -> null;
        };
      // Forms 1 and 3 both map to Busted; form 2 and higher forms give null.
      case 778 ->
        form == 1 || form == 3 ? new Gen4FormResolver.Selection("Busted", "busted-form") : null;
      default -> null;
    };
  }

  /**
   * Null for anything not known to be blocked from transfer - including forms this resolver doesn't
   * recognize.
   */
  public static String unsupportedReason(RomPokemonRecord record) {
    // Records from other families, and a null record, never get a reason, even for the same
    // species and form.
    if (record == null || record.sourceGame.family != RomPokemonRecord.Family.GEN6_3DS)
      return null;
    int form = formValue(record);
    if (form == 0)
      return null;
    int dexIndex = record.rawSpeciesIndex;
    if (dexIndex == KYUREM && (form == 1 || form == 2))
      return "Fused Kyurem (" + (form == 1 ? "White" : "Black") + ") can't be transferred - the "
          + "games won't trade or deposit a fused Pokémon. Separate it from Reshiram/Zekrom "
          + "in-game first, then transfer the plain Kyurem.";
    if (dexIndex == NECROZMA && form >= 1) {
      // Form 1 is Dusk Mane, form 2 is Dawn Wings, and any higher value is reported as Ultra.
      String name = form == 1 ? "Dusk Mane" : form == 2 ? "Dawn Wings" : "Ultra";
      return "Fused Necrozma (" + name + ") can't be transferred - the games won't trade or deposit "
          + "a fused Pokémon. Separate it from Solgaleo/Lunala in-game first, then transfer the plain "
          + "Necrozma.";
    }
    // Only forms 1–6 are blocked, and only for OR/AS sources; Pikachu form 7 from the same games
    // passes.
    if (dexIndex == PIKACHU && isOrasEra(record.sourceGame) && form >= 1 && form <= 6)
      return "Cosplay Pikachu can't leave Omega Ruby / Alpha Sapphire - the games block it from "
          + "being transferred anywhere.";
    return null;
  }

  private static boolean isOrasEra(RomPokemonRecord.SourceGame game) {
    return game == RomPokemonRecord.SourceGame.OMEGA_RUBY
        || game == RomPokemonRecord.SourceGame.ALPHA_SAPPHIRE;
  }
}
