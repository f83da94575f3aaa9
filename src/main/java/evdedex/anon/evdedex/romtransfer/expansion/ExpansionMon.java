/*
 * Holds one decoded Pokémon record: its box/slot position, the raw slot bytes, checksum status,
 * every decoded field, party-only values and values derived from them. copy() builds an
 * independent duplicate, cloning every array so edits to the copy never reach the original's
 * arrays, while Strings and the Gender enum are shared because they are immutable. summary() turns
 * the record into one text line, asking the given ExpansionRom for move, ability, item and ball
 * names and for max PP.
 */
package evdedex.anon.evdedex.romtransfer.expansion;

import java.util.Arrays;

/** Fully decoded Pokémon, including the raw slot bytes it was read from. */
public final class ExpansionMon {

  public int box = -1, slot = -1;            // -1 = not assigned
  public boolean party;
  public byte[] raw;                          // the original slot bytes
  public int storedChecksum, calculatedChecksum;
  public boolean checksumValid, empty;

  public long pid, otId;
  public String nickname = "", otName = "";
  /**
   * Default sizes are 12 and 7 bytes; copy() clones these and every other array without a null
   * check, so setting any array field except raw to null makes copy() throw NullPointerException.
   */
  public byte[] nicknameRaw = new byte[12], otNameRaw = new byte[7];
  public int language, hiddenNatureModifier;
  public boolean isBadEgg, hasSpecies, isEggHeader, blockBoxRS;
  public int daysSinceFormChange, markings, compressedStatus, hpLost;
  public boolean shinyModifier;
  public int speciesId;
  public int teraTypeRaw;
  public int heldItem;
  public long experience;
  /**
   * One entry per move slot, read in parallel with moves and pp by index in summary().
   */
  public int[] ppUps = new int[4];
  public int friendship, ball;

  public int[] moves = new int[4], pp = new int[4];
  public int[] evolutionTracker = new int[2];
  public boolean[] hyperTrained = new boolean[6];
  public int[] evs = new int[6];
  public int[] contest = new int[6];
  public int pokerus, metLocation, metLevel, metGame, dynamaxLevel;
  public int otGender;
  public int[] ivs = new int[6];
  public boolean isEgg, gigantamaxFactor, isShadow, fatefulEncounter;
  public int ribbons, abilityNum;
  public long status;

  // party data
  public int partyLevel, mail, hp;
  public int[] partyStats = new int[6];

  // derived
  public int level, nature, pidNature, abilityId, teraType;
  public boolean shiny;
  public Gender gender = Gender.GENDERLESS;
  public String speciesName = "";

  public enum Gender { MALE, FEMALE, GENDERLESS }

  /**
   * Same test summary() uses to append " (HA)".
   */
  public boolean isHiddenAbility() { return abilityNum == 2; }

  public ExpansionMon copy() {
    ExpansionMon m = new ExpansionMon();
    m.box = box; m.slot = slot; m.party = party;
    // raw is the only array allowed to be null, so it alone is guarded before cloning.
    m.raw = raw == null ? null : raw.clone();
    m.storedChecksum = storedChecksum; m.calculatedChecksum = calculatedChecksum;
    m.checksumValid = checksumValid; m.empty = empty;
    m.pid = pid; m.otId = otId; m.nickname = nickname; m.nicknameRaw = nicknameRaw.clone();
    m.otName = otName; m.otNameRaw = otNameRaw.clone();
    m.language = language; m.hiddenNatureModifier = hiddenNatureModifier;
    m.isBadEgg = isBadEgg; m.hasSpecies = hasSpecies; m.isEggHeader = isEggHeader;
    m.blockBoxRS = blockBoxRS; m.daysSinceFormChange = daysSinceFormChange; m.markings = markings;
    m.compressedStatus = compressedStatus; m.hpLost = hpLost; m.shinyModifier = shinyModifier;
    m.speciesId = speciesId; m.teraTypeRaw = teraTypeRaw; m.heldItem = heldItem; m.experience = experience;
    m.ppUps = ppUps.clone(); m.friendship = friendship; m.ball = ball;
    m.moves = moves.clone(); m.pp = pp.clone(); m.evolutionTracker = evolutionTracker.clone();
    m.hyperTrained = hyperTrained.clone(); m.evs = evs.clone(); m.contest = contest.clone();
    m.pokerus = pokerus; m.metLocation = metLocation; m.metLevel = metLevel; m.metGame = metGame;
    m.dynamaxLevel = dynamaxLevel; m.otGender = otGender; m.ivs = ivs.clone();
    m.isEgg = isEgg; m.gigantamaxFactor = gigantamaxFactor; m.isShadow = isShadow;
    m.fatefulEncounter = fatefulEncounter; m.ribbons = ribbons; m.abilityNum = abilityNum; m.status = status;
    m.partyLevel = partyLevel; m.mail = mail; m.hp = hp; m.partyStats = partyStats.clone();
    m.level = level; m.nature = nature; m.pidNature = pidNature; m.shiny = shiny; m.gender = gender;
    m.abilityId = abilityId; m.teraType = teraType; m.speciesName = speciesName;
    return m;
  }

  /** Short one-line description. */
  public String summary(ExpansionRom rom) {
    // Empty slots return before any rom lookup.
    if (empty) return "(empty)";
    StringBuilder mv = new StringBuilder();
    // Move id 0 marks an unused slot and is skipped; the ", " separator is added only once text
    // exists, so moves {33, 0, 45, 0} give two entries without a stray comma.
    for (int i = 0; i < 4; i++) if (moves[i] != 0)
      mv.append(mv.length() == 0 ? "" : ", ").append(rom.moveName(moves[i]))
        .append(' ').append(pp[i]).append('/').append(rom.maxPP(moves[i], ppUps[i]));
    // otId is split into its low 16 bits and the remaining high bits, each zero-padded to five
    // digits: otId 0x0001E240 prints 57920/00001. floorMod keeps the nature index within 0..24, so
    // 27 maps to 2 and -1 to 24; "(mint)" marks a nonzero hiddenNatureModifier.
    return String.format("#%d %s \"%s\" Lv%d %s%s %s %s | OT %s %05d/%05d | ability %s%s | item %s | ball %s"
            + " | IV %s EV %s | moves [%s] | tera %s | met %d@Lv%d game %d | friendship %d | ck %s",
        speciesId, speciesName, nickname, level, gender == Gender.MALE ? "M" : gender == Gender.FEMALE ? "F" : "-",
        shiny ? " SHINY" : "", ExpansionRom.NATURE_NAMES[Math.floorMod(nature, 25)] + (hiddenNatureModifier != 0 ? "(mint)" : ""),
        isEgg ? "EGG" : "", otName, otId & 0xFFFFL, otId >>> 16, rom.abilityName(abilityId),
        abilityNum == 2 ? " (HA)" : "", heldItem == 0 ? "-" : rom.itemName(heldItem), rom.ballName(ball),
        Arrays.toString(ivs), Arrays.toString(evs), mv, ExpansionRom.typeName(teraType),
        metLocation, metLevel, metGame, friendship, checksumValid ? "ok" : "BAD");
  }
}
