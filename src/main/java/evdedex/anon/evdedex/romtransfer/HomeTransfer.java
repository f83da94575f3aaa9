package evdedex.anon.evdedex.romtransfer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import evdedex.anon.evdedex.romtransfer.SwitchReturn.GgPersonal;
import evdedex.anon.evdedex.romtransfer.UpwardTransfer.Refusal;

/**
 * Upward transfer through HOME: PK7 (232 bytes) to PK8 (Sword/Shield), PB8 (Brilliant Diamond/Shining
 * Pearl), PA8 (Legends: Arceus), PK9 (Scarlet/Violet), PA9 (Legends: Z-A) and PB7 (Let's Go).
 *
 * <p>The target is always a parameter, never guessed from the file.
 */
public final class HomeTransfer {
  private static final int PK7_SIZE = 232;

  private HomeTransfer() {}

  /** The destination game, chosen by the user. */
  public enum Target {
    SWSH(HomeData.Game.SWSH, SwitchPokeCrypto.Format.PK8, 344, "Sword/Shield"),
    BDSP(HomeData.Game.BDSP, SwitchPokeCrypto.Format.PB8, 344, "Brilliant Diamond/Shining Pearl"),
    PLA(HomeData.Game.PLA, SwitchPokeCrypto.Format.PA8, 360, "Legends: Arceus"),
    SV(HomeData.Game.SV, SwitchPokeCrypto.Format.PK9, 344, "Scarlet/Violet");

    public final HomeData.Game game;
    public final SwitchPokeCrypto.Format format;
    public final int recordLength;
    public final String label;

    Target(HomeData.Game game, SwitchPokeCrypto.Format format, int recordLength, String label) {
      this.game = game;
      this.format = format;
      this.recordLength = recordLength;
      this.label = label;
    }

    /** The target matching a save's game, or null when there is none. */
    public static Target of(SourceGame g) {
      if (g == null) return null;
      return switch (g) {
        case SWORD, SHIELD -> SWSH;
        case BRILLIANT_DIAMOND, SHINING_PEARL -> BDSP;
        case LEGENDS_ARCEUS -> PLA;
        case SCARLET, VIOLET -> SV;
        default -> null;
      };
    }
  }

  /** The receiving trainer. */
  public record Trainer(
      String name, int gender, int language, int tid16, int sid16, int version, byte[] nameBuffer) {
    /** A trainer without a raw name buffer. */
    public Trainer(String name, int gender, int language, int tid16, int sid16, int version) {
      this(name, gender, language, tid16, sid16, version, null);
    }

    public Trainer {
      if (nameBuffer != null && nameBuffer.length != 26) {
        throw new IllegalArgumentException("name buffer must be 26 bytes");
      }
      nameBuffer = nameBuffer == null ? null : nameBuffer.clone();
    }
  }

  /** The user's choices for a transfer. */
  public static final class Options {
    /** Height scalar byte; -1 derives one from the tracker. */
    public int heightScalar = -1;

    public int weightScalar = -1;

    /** SwSh memory feeling; -1 picks one deterministically. */
    public boolean removeUnusableSwshMoves;

    /** SwSh memory feeling; -1 picks one deterministically. */
    public int swshFeeling = -1;

    /** The 64-bit HOME tracker to write; 0 derives one from the Pokémon. */
    public long tracker;
  }

  // ---------------------------------------------------------------------------------------------------
  //  Little-endian byte access
  // ---------------------------------------------------------------------------------------------------

  static int u16(byte[] d, int o) {
    return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8);
  }

  static long u32(byte[] d, int o) {
    return (d[o] & 0xFFL) | ((d[o + 1] & 0xFFL) << 8) | ((d[o + 2] & 0xFFL) << 16) | ((d[o + 3] & 0xFFL) << 24);
  }

  static void p16(byte[] d, int o, int v) {
    d[o] = (byte) v;
    d[o + 1] = (byte) (v >>> 8);
  }

  static void p32(byte[] d, int o, long v) {
    for (int i = 0; i < 4; i++) d[o + i] = (byte) (v >>> (8 * i));
  }

  static void p64(byte[] d, int o, long v) {
    for (int i = 0; i < 8; i++) d[o + i] = (byte) (v >>> (8 * i));
  }

  /** A PK7 reduced to what the target formats need. */
  static final class Core {
    long ec, pid;
    int species, form, gender, tid, sid, nature, statNature, marking, language, version, ball;
    long exp;
    boolean fateful, nicknamed;
    int[] ivs = new int[6];
    int[] evs = new int[6];
    int[] contest = new int[6];
    int htGender, currentHandler, htFriendship, htLanguage, htMemI, htMem, htMemF, htMemV;
    int otFriendship, otMemI, otMem, otMemV, otMemF, otGender, metLevel, hyperTrain;
    int[] eggDate = new int[3];
    int[] metDate = new int[3];
    long formArgument, tracker;
    int heightScalar, weightScalar;
    byte[] otTrash = new byte[26];
    byte[] nickTrash = new byte[26];
    byte[] htTrash = new byte[26];
    byte[] ribbons = new byte[7];
    int ribbonContest, ribbonBattle;
    int[] moves = new int[4];
    int[] pp = new int[4];
    int[] ppUps = new int[4];
    int[] relearn = new int[4];
    int metLocation, eggLocation, pokerus, ability, abilityNumber;
  }

  // ---------------------------------------------------------------------------------------------------
  //  Entry points
  // ---------------------------------------------------------------------------------------------------

  /** PK7 to every target except Legends: Z-A and Let's Go. */
  public static UpwardTransfer.Result fromPk7(byte[] pk7, Target target, Trainer trainer, Options opt) {
    return convert(pk7, target, false, false, trainer, opt);
  }

  /** PK7 to Legends: Z-A (PA9). */
  public static UpwardTransfer.Result fromPk7ToZa(byte[] pk7, Trainer trainer, Options opt) {
    return convert(pk7, null, true, false, trainer, opt);
  }

  /** PK7 to Let's Go (PB7). */
  public static UpwardTransfer.Result fromPk7ToLgpe(byte[] pk7, Trainer trainer, Options opt) {
    return convert(pk7, null, false, true, trainer, opt);
  }

  /**
   * Whether a species+form can exist in Let's Go: Gen 1's 151 plus Meltan and Melmetal, in the forms the
   * game has.
   */
  static boolean lgpePresent(int species, int form) {
    boolean dex = (species >= 1 && species <= 151) || species == 808 || species == 809;
    if (!dex) return false;
    if (species == 25 && form >= 1 && form <= 7) return false; // Pikachu's cap forms
    return form == 0 || form < GgPersonal.formCount(species);
  }

  private static UpwardTransfer.Result convert(
      byte[] pk7, Target target, boolean za, boolean lgpe, Trainer trainer, Options opt) {
    List<Refusal> no = new ArrayList<>();
    List<String> notes = new ArrayList<>();
    if (opt == null) opt = new Options();

    if (pk7 == null || pk7.length < PK7_SIZE) {
      no.add(Refusal.WRONG_SOURCE_FORMAT);
      notes.add("not a 232-byte PK7");
      return UpwardTransfer.Result.refused(no, notes);
    }
    if ((target == null && !za && !lgpe) || trainer == null) {
      no.add(Refusal.NOT_IN_TARGET_GAME);
      notes.add(target == null ? "no destination game" : "no receiving trainer supplied");
      return UpwardTransfer.Result.refused(no, notes);
    }

    byte[] s = Arrays.copyOf(pk7, PK7_SIZE);

    // Checksum over the bytes as given.
    {
      int sum = 0;
      for (int i = 8; i < PK7_SIZE; i += 2) sum = (sum + u16(s, i)) & 0xFFFF;
      if (sum != u16(s, 6)) no.add(Refusal.BAD_EGG);
    }

    int species = u16(s, 8);
    int form = (s[0x1D] & 0xFF) >>> 3;
    long iv32 = u32(s, 0x74);
    if (species < 1 || species > 807) no.add(Refusal.INVALID_SPECIES);
    if (((iv32 >>> 30) & 1) != 0) {
      no.add(Refusal.EGG);
      notes.add("Pokémon HOME does not accept Eggs; hatch it first");
    }
    for (int i = 0; i < 4; i++) {
      if (u16(s, 0x5A + 2 * i) > 728 || u16(s, 0x6A + 2 * i) > 728) {
        if (!no.contains(Refusal.WRONG_SOURCE_FORMAT)) no.add(Refusal.WRONG_SOURCE_FORMAT);
        notes.add("move id above 728 is not a Gen VII move");
        break;
      }
    }
    if (no.contains(Refusal.INVALID_SPECIES) || no.contains(Refusal.BAD_EGG) || no.contains(Refusal.WRONG_SOURCE_FORMAT)) {
      return UpwardTransfer.Result.refused(no, notes);
    }
    if (GameContentLimits.isBattleOnlyForm(species, form)) {
      no.add(Refusal.FORM_NOT_TRANSFERABLE);
      notes.add("it is stored in a battle-only form (#" + species + " form " + form + ")");
    }
    // Fused Kyurem and Necrozma must be split first.
    if ((species == 0x286 || species == 0x320) && form != 0) {
      no.add(Refusal.FORM_NOT_TRANSFERABLE);
      notes.add("fused " + (species == 0x286 ? "Kyurem" : "Necrozma") + " must be separated in-game before it can be moved");
    }
    if (!no.isEmpty()) return UpwardTransfer.Result.refused(no, notes);

    // Values HOME refuses even though a save editor allows them.
    String impossible = impossibleData(s);
    if (impossible != null) {
      no.add(Refusal.WRONG_SOURCE_FORMAT);
      notes.add("Pokémon HOME won't accept it: " + impossible);
      return UpwardTransfer.Result.refused(no, notes);
    }

    Core c = deposit(s, opt, notes);
    int returned = u16(s, 0x0A);

    // HOME itself refuses Spinda and Nincada into its Sinnoh games.
    if (target == Target.BDSP && (c.species == 327 || c.species == 290)) {
      no.add(Refusal.NOT_IN_TARGET_GAME);
      notes.add((c.species == 327 ? "Spinda" : "Nincada")
          + " can't be moved into Brilliant Diamond/Shining Pearl (HOME blocks it)");
      return UpwardTransfer.Result.refused(no, notes);
    }

    // Must exist in the target game.
    if (lgpe ? !lgpePresent(c.species, c.form) : !HomeData.isPresentInGame(za ? HomeData.Game.ZA : target.game, c.species, c.form)) {
      no.add(Refusal.NOT_IN_TARGET_GAME);
      notes.add(
          UpwardData.speciesName(c.species, 2)
              + (c.form != 0 ? " (form " + c.form + ")" : "")
              + " doesn't exist in "
              + (lgpe ? "Let's Go Pikachu/Eevee" : za ? "Legends: Z-A" : target.label));
      return UpwardTransfer.Result.refused(no, notes);
    }

    byte[] out =
        lgpe ? toPb7Base(c, trainer, notes)
        : za ? toPa9(c, trainer, opt, notes)
        : switch (target) {
          case SWSH -> toPk8(c, trainer, opt, notes);
          case BDSP -> toPb8(c, trainer, opt, notes);
          case PLA -> toPa8(c, trainer, opt, notes);
          case SV -> toPk9(c, trainer, opt, notes);
        };
    if (returned != 0) {
      notes.add("held item " + returned + " returned to the bag (HOME stores no items)");
    }
    return new UpwardTransfer.Result(out, no, notes, returned);
  }

  // ---------------------------------------------------------------------------------------------------
  //  Encrypted PK7 and PK6 input
  // ---------------------------------------------------------------------------------------------------

  /** Decrypts a 232-byte PK7; null when the size or the checksum is wrong. */
  public static byte[] decryptPk7(byte[] encrypted) {
    if (encrypted == null || encrypted.length != PK7_SIZE) return null;
    byte[] d = SwitchPokeCrypto.decrypt(encrypted, SwitchPokeCrypto.Format.PB7);
    return SwitchPokeCrypto.checksumValid(d, SwitchPokeCrypto.Format.PB7) ? d : null;
  }

  /**
   * PK6 to a Switch game in two steps: first to PK7 via {@link Pk6ToPk7}, then along the PK7 path. The
   * notes of both steps and the item returned by the first are kept.
   */
  public static UpwardTransfer.Result fromPk6(
      byte[] pk6, Target target, Trainer trainer, Options opt, UpwardTransfer.Context bankCtx) {
    UpwardTransfer.Context ctx = bankCtx != null ? bankCtx : new UpwardTransfer.Context();
    if (ctx.receiver == null && trainer != null) {
      ctx.receiver = new UpwardTransfer.Trainer(
          trainer.name(), trainer.gender(), trainer.tid16(), trainer.sid16(), trainer.language(), 0, 0, 0);
    }
    UpwardTransfer.Result bank = Pk6ToPk7.convert(pk6, SourceGame.ULTRA_SUN, ctx);
    if (!bank.ok()) return bank;
    UpwardTransfer.Result home = fromPk7(bank.record, target, trainer, opt);
    if (!home.ok()) return home;
    List<String> notes = new ArrayList<>(bank.notes);
    notes.addAll(home.notes);
    return new UpwardTransfer.Result(home.record, home.refusals, notes, bank.itemReturnedToSourceBag);
  }

  /** What HOME refuses outright, as a reason; null when the record is acceptable. */
  static String impossibleData(byte[] s) {
    int total = 0;
    for (int i = 0; i < 6; i++) {
      int e = s[0x1E + i] & 0xFF;
      if (e > 252) return "" + e + " (the most is 252)";
      total += e;
    }
    if (total > 510) return "EVs totalling " + total + " (the most is 510)";
    if ((s[0x1C] & 0xFF) > 24) return "nature " + (s[0x1C] & 0xFF);
    int an = s[0x15] & 7;
    if (an != 1 && an != 2 && an != 4) return "ability slot value " + an + " (must be 1, 2 or 4)";
    int species = u16(s, 8);
    int form = (s[0x1D] & 0xFF) >>> 3;
    int growth = UpwardData.Personal.USUM.growth(species, form);
    int level = UpwardData.levelFromExp(growth, u32(s, 0x10));
    int metLevel = s[0xDD] & 0x7F;
    if (metLevel > level) return "met at level " + metLevel + " but only level " + level + " now";
    for (int i = 0; i < 4; i++) {
      int m = u16(s, 0x5A + 2 * i);
      if (m == 0) continue;
      if (GameContentLimits.isZMove(m)) return "it knows a Z-Move (" + m + ")";
      for (int j = i + 1; j < 4; j++) if (u16(s, 0x5A + 2 * j) == m) return "it knows move " + m + " twice";
    }
    if (u16(s, 0x5A) == 0) return "it knows no moves";
    return null;
  }

  // ---------------------------------------------------------------------------------------------------
  //  The deposit into HOME
  // ---------------------------------------------------------------------------------------------------

  /** Reads the PK7 into a Core, applying what HOME changes on deposit. */
  static Core deposit(byte[] s, Options opt, List<String> notes) {
    Core c = new Core();
    c.ec = u32(s, 0x00);
    c.pid = u32(s, 0x18);
    c.species = u16(s, 8);
    c.form = (s[0x1D] & 0xFF) >>> 3;
    c.gender = ((s[0x1D] & 0xFF) >>> 1) & 3;
    c.fateful = (s[0x1D] & 1) != 0;
    c.tid = u16(s, 0x0C);
    c.sid = u16(s, 0x0E);
    c.exp = u32(s, 0x10);
    c.marking = u16(s, 0x16) & 0xFFF; // only the marking bits survive
    c.nature = s[0x1C] & 0xFF;
    c.statNature = c.nature;
    long iv32 = u32(s, 0x74);
    for (int i = 0; i < 6; i++) c.ivs[i] = (int) ((iv32 >>> (5 * i)) & 0x1F);
    c.nicknamed = ((iv32 >>> 31) & 1) != 0;
    for (int i = 0; i < 6; i++) c.evs[i] = s[0x1E + i] & 0xFF;
    for (int i = 0; i < 6; i++) c.contest[i] = s[0x24 + i] & 0xFF;
    c.pokerus = s[0x2B] & 0xFF;
    System.arraycopy(s, 0x30, c.ribbons, 0, 7);
    c.ribbons[6] &= 3; // only the low two bits of the last ribbon byte are kept
    c.ribbonContest = s[0x38] & 0xFF;
    c.ribbonBattle = s[0x39] & 0xFF;
    c.formArgument = u32(s, 0x3C);
    c.htGender = s[0x92] & 0xFF;
    c.currentHandler = s[0x93] & 0xFF;
    c.htFriendship = s[0xA2] & 0xFF;
    // Handler memories are cleared.
    c.htMemV = 0;
    c.htMemF = 0;
    c.htMem = 0;
    c.htMemI = 0;
    c.htLanguage = 0;
    c.otFriendship = s[0xCA] & 0xFF;
    c.otMemI = s[0xCC] & 0xFF;
    c.otMem = s[0xCD] & 0xFF;
    c.otMemV = u16(s, 0xCE);
    c.otMemF = s[0xD0] & 0xFF;
    for (int i = 0; i < 3; i++) {
      c.eggDate[i] = s[0xD1 + i] & 0xFF;
      c.metDate[i] = s[0xD4 + i] & 0xFF;
    }
    c.eggLocation = u16(s, 0xD8);
    c.metLocation = u16(s, 0xDA);
    c.ball = s[0xDC] & 0xFF;
    c.metLevel = s[0xDD] & 0x7F;
    c.otGender = (s[0xDD] & 0xFF) >>> 7;
    c.hyperTrain = s[0xDE] & 0xFF;
    c.version = s[0xDF] & 0xFF;
    c.language = s[0xE3] & 0xFF;

    System.arraycopy(s, 0xB0, c.otTrash, 0, 26);
    System.arraycopy(s, 0x78, c.htTrash, 0, 26);
    transferGlyphs78(c.otTrash);
    if (c.nicknamed) {
      System.arraycopy(s, 0x40, c.nickTrash, 0, 26);
      transferGlyphs78(c.nickTrash);
    } else {
      // Not nicknamed: named after the species, in the Pokémon's own language.
      setString(c.nickTrash, HomeData.speciesNameImportHome(c.species, c.language));
    }

    for (int i = 0; i < 4; i++) {
      c.moves[i] = u16(s, 0x5A + 2 * i);
      c.pp[i] = s[0x62 + i] & 0xFF;
      c.ppUps[i] = s[0x66 + i] & 0xFF;
      c.relearn[i] = u16(s, 0x6A + 2 * i);
    }
    c.ability = s[0x14] & 0xFF;
    c.abilityNumber = s[0x15] & 7;

    // Forms set by a held item reset to 0.
    if (c.species == 493 || c.species == 773) {
      if (c.form != 0) notes.add("form reset to 0 (it was set by the held item, which HOME does not keep)");
      c.form = 0;
    }
    // Totem forms revert to their normal size.
    if (isTotemForm(c.species, c.form)) {
      int base = c.species == 778 ? 0 : c.form - 1;
      notes.add("Totem form " + c.form + " becomes form " + base + " (HOME reverts Totem size)");
      c.form = base;
    }

    // The tracker is derived from the Pokémon, so the same Pokémon always gets the same one.
    c.tracker = opt.tracker != 0 ? opt.tracker : deriveTracker(s);

    // Size scalars not chosen by the user come from a generator seeded with the tracker; never both 0.
    SplittableRandom rnd = new SplittableRandom(c.tracker);
    int h = opt.heightScalar, w = opt.weightScalar;
    while (h < 0 || w < 0 || (h == 0 && w == 0)) {
      int rh = rnd.nextInt(129) + rnd.nextInt(128);
      int rw = rnd.nextInt(129) + rnd.nextInt(128);
      if (h < 0 || (h == 0 && opt.heightScalar <= 0)) h = rh;
      if (w < 0 || (w == 0 && opt.weightScalar <= 0)) w = rw;
    }
    c.heightScalar = h & 0xFF;
    c.weightScalar = w & 0xFF;
    return c;
  }

  /** Whether the species+form is a Totem form. */
  static boolean isTotemForm(int species, int form) {
    if (form == 0) return false;
    return switch (species) {
      case 20, 105 -> form == 2;
      case 735, 738, 743, 752, 754, 758, 777, 784 -> form == 1;
      case 778 -> form == 2 || form == 3;
      default -> false;
    };
  }

  /**
   * A 64-bit tracker that is a pure function of the Pokémon: EC, PID, TID/SID, OT name, the dates and the
   * origin game. A version string leads the hash so the algorithm can change.
   */
  static long deriveTracker(byte[] pk7) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update("evdedex-home-tracker-v1".getBytes(StandardCharsets.US_ASCII));
      sha.update(pk7, 0x00, 4); // EC
      sha.update(pk7, 0x18, 4); // PID
      sha.update(pk7, 0x0C, 4); // TID+SID
      sha.update(pk7, 0xB0, 26); // OT name
      sha.update(pk7, 0xD1, 7); // egg and met dates
      sha.update(pk7, 0xDF, 1); // origin game
      byte[] h = sha.digest();
      long v = 0;
      for (int i = 0; i < 8; i++) v |= (h[i] & 0xFFL) << (8 * i);
      return v == 0 ? 1 : v;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------------------------------------------
  //  Strings
  // ---------------------------------------------------------------------------------------------------

  /** Replacements for the private-use glyphs from 0xE081 on. */
  private static final char[] GLYPHS78 =
      "\uE081\uE082\uE083\uE084\uE085\uE086\uE087\uE088\uE089\uE08A\uE08B\uE08C\u2026\u2642\u2640\u2660\u2663\u2665\u2666\u2605\u25CE\u25CB\u25A1\u25B3\u25C7\u266A\u2600\u2601\u2602\u2603".toCharArray();

  /** Replaces private-use glyphs in a string buffer, then trims surrounding spaces if anything changed. */
  static void transferGlyphs78(byte[] trash) {
    int n = trash.length / 2;
    char[] c = new char[n];
    for (int i = 0; i < n; i++) c[i] = (char) u16(trash, i * 2);
    boolean modified = false;
    int len = 0;
    while (len < n && c[len] != 0) len++;
    for (int i = 0; i < len; i++) {
      int idx = c[i] - 0xE081;
      if (idx >= 0 && idx < GLYPHS78.length && GLYPHS78[idx] != c[i]) { c[i] = GLYPHS78[idx]; modified = true; }
    }
    if (!modified) return;
    int a = 0, b = len;
    while (a < b && c[a] == ' ') a++;
    while (b > a && c[b - 1] == ' ') b--;
    if (a == 0 && b == len) {
      for (int i = 0; i < len; i++) p16(trash, i * 2, c[i]);
      return;
    }
    char[] t = Arrays.copyOfRange(c, a, b);
    Arrays.fill(c, 0, len, (char) 0);
    System.arraycopy(t, 0, c, 0, t.length);
    for (int i = 0; i < n; i++) p16(trash, i * 2, c[i]);
  }

  static void setString(byte[] trash, String v) {
    Arrays.fill(trash, (byte) 0);
    int n = Math.min(v.length(), 12);
    for (int i = 0; i < n; i++) p16(trash, i * 2, v.charAt(i));
  }

  static String getString(byte[] trash) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i + 1 < trash.length; i += 2) {
      int ch = u16(trash, i);
      if (ch == 0) break;
      sb.append((char) ch);
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------------------------------------------
  //  Shared byte writers
  // ---------------------------------------------------------------------------------------------------

  /** Where the differing fields of each Switch layout go. */
  private record L(
      int moves, int pp, int ppUps, int relearn, int hpCur, int iv32, int status, int nick, int ht,
      int htGender, int version, int battleVersion, int language, int formArg, int affixed, int ot,
      int otFriend, int eggDate, int eggLoc, int metLoc, int ball, int metLevel, int hyper, int tracker,
      int height, int weight, int genderShift, int storedLen) {}

  private static final L LG8 = new L(
      0x72, 0x7A, 0x7E, 0x82, 0x8A, 0x8C, 0x94, 0x58, 0xA8, 0xC2, 0xDE, 0xDF, 0xE2, 0xE4, 0xE8,
      0xF8, 0x112, 0x119, 0x120, 0x122, 0x124, 0x125, 0x126, 0x135, 0x50, 0x51, 2, 0x148);
  private static final L LPK9 = new L(
      0x72, 0x7A, 0x7E, 0x82, 0x8A, 0x8C, 0x90, 0x58, 0xA8, 0xC2, 0xCE, 0xCF, 0xD5, 0xD0, 0xD4,
      0xF8, 0x112, 0x119, 0x120, 0x122, 0x124, 0x125, 0x126, 0x127, 0x48, 0x49, 1, 0x148);
  private static final L LPA8 = new L(
      0x54, 0x5C, 0x86, 0x8A, 0x92, 0x94, 0x9C, 0x60, 0xB8, 0xD2, 0xEE, 0xEF, 0xF2, 0xF4, 0xF8,
      0x110, 0x12A, 0x131, 0x138, 0x13A, 0x137, 0x13D, 0x13E, 0x14D, 0x50, 0x51, 2, 0x168);

  /** The fields every Switch layout shares, written at the given layout's offsets. */
  private static void writeCore(byte[] d, Core c, L l, int species) {
    p32(d, 0x00, c.ec);
    p16(d, 0x08, species);
    p16(d, 0x0A, 0);
    p16(d, 0x0C, c.tid);
    p16(d, 0x0E, c.sid);
    p32(d, 0x10, c.exp);
    p16(d, 0x18, c.marking);
    p32(d, 0x1C, c.pid);
    d[0x20] = (byte) c.nature;
    d[0x21] = (byte) c.statNature;
    d[0x22] = (byte) ((c.fateful ? 1 : 0) | (c.gender << l.genderShift));
    p16(d, 0x24, c.form);
    for (int i = 0; i < 6; i++) d[0x26 + i] = (byte) c.evs[i];
    for (int i = 0; i < 6; i++) d[0x2C + i] = (byte) c.contest[i];
    System.arraycopy(c.ribbons, 0, d, 0x34, 7);
    d[0x3C] = (byte) c.ribbonContest;
    d[0x3D] = (byte) c.ribbonBattle;
    d[l.height] = (byte) c.heightScalar;
    d[l.weight] = (byte) c.weightScalar;
    System.arraycopy(c.nickTrash, 0, d, l.nick, 26);
    long iv32 = 0;
    for (int i = 0; i < 6; i++) iv32 |= ((long) c.ivs[i]) << (5 * i);
    if (c.nicknamed) iv32 |= 1L << 31;
    p32(d, l.iv32, iv32);
    System.arraycopy(c.htTrash, 0, d, l.ht, 26);
    d[l.htGender] = (byte) c.htGender;
    d[l.htGender + 1] = (byte) c.htLanguage;
    d[l.htGender + 2] = (byte) c.currentHandler;
    d[l.htGender + 6] = (byte) c.htFriendship;
    d[l.htGender + 7] = (byte) c.htMemI;
    d[l.htGender + 8] = (byte) c.htMem;
    d[l.htGender + 9] = (byte) c.htMemF;
    p16(d, l.htGender + 10, c.htMemV);
    d[l.version] = (byte) c.version;
    d[l.battleVersion] = 0;
    d[l.language] = (byte) c.language;
    p32(d, l.formArg, c.formArgument);
    d[l.affixed] = (byte) 0xFF;
    System.arraycopy(c.otTrash, 0, d, l.ot, 26);
    d[l.otFriend] = (byte) c.otFriendship;
    d[l.otFriend + 1] = (byte) c.otMemI;
    d[l.otFriend + 2] = (byte) c.otMem;
    p16(d, l.otFriend + 4, c.otMemV);
    d[l.otFriend + 6] = (byte) c.otMemF;
    for (int i = 0; i < 3; i++) {
      d[l.eggDate + i] = (byte) c.eggDate[i];
      d[l.eggDate + 3 + i] = (byte) c.metDate[i];
    }
    d[l.metLevel] = (byte) (c.metLevel | (c.otGender << 7));
    d[l.hyper] = (byte) c.hyperTrain;
    p64(d, l.tracker, c.tracker);
  }

  /** Moves, PP/PP Ups, relearn, ball, met/egg locations, Pokérus and ability. */
  private static void writeSide(
      byte[] d,
      L l,
      int[] moves,
      int[] pp,
      int[] ups,
      int[] relearn,
      int ball,
      int met,
      int egg,
      int pokerus,
      int ability,
      int abilityNumber) {
    for (int i = 0; i < 4; i++) {
      p16(d, l.moves + 2 * i, moves[i]);
      d[l.pp + i] = (byte) pp[i];
      d[l.ppUps + i] = (byte) ups[i];
      p16(d, l.relearn + 2 * i, relearn[i]);
    }
    d[l.ball] = (byte) ball;
    p16(d, l.metLoc, met);
    p16(d, l.eggLoc, egg);
    d[0x32] = (byte) pokerus;
    p16(d, 0x14, ability);
    // The ability number sits in the low three bits.
    d[0x16] = (byte) ((d[0x16] & ~7) | (abilityNumber & 7));
  }

  /**
   * Makes the receiving trainer the current handler. A new handler clears the handler memories and gets
   * the destination's base friendship.
   */
  private static void receive(Core c, Trainer tr, HomeData.Personal dest, boolean alwaysResetFriendship) {
    receive(c, tr, dest.baseFriendship(), alwaysResetFriendship);
  }

  private static void receive(Core c, Trainer tr, int baseFriendship, boolean alwaysResetFriendship) {
    c.currentHandler = 1;
    boolean same = c.htGender == tr.gender() && getString(c.htTrash).equals(tr.name());
    if (!same) {
      c.htMemV = 0;
      c.htMemF = 0;
      c.htMem = 0;
      c.htMemI = 0;
      if (tr.nameBuffer() != null && getString(tr.nameBuffer()).equals(tr.name())) {
        System.arraycopy(tr.nameBuffer(), 0, c.htTrash, 0, 26);
      } else {
        setString(c.htTrash, tr.name());
      }
      c.htGender = tr.gender();
      c.htFriendship = baseFriendship;
    }
    // Same handler as before: friendship is kept unless the caller always resets it.
    else if (alwaysResetFriendship) c.htFriendship = baseFriendship;
    c.htLanguage = tr.language();
  }

  /**
   * Writes the stat nature, Dynamax level and Gigantamax flag (Sword/Shield) and Tera type
   * (Scarlet/Violet) into a converted record, then refreshes its checksum.
   */
  public static void applyCobblemonValues(byte[] d, Target t, int statNature, int dynamaxLevel,
      boolean gigantamax, int teraType) {
    if (statNature >= 0 && statNature < 25) d[0x21] = (byte) statNature;
    if (statNature >= 0 && statNature < 25 && t != Target.PLA) {
      // The party stats were computed with the old stat nature; the writer checks them against this one.
      int[] ivs = new int[6], evs = new int[6];
      for (int i = 0; i < 6; i++) { ivs[i] = (int) (u32(d, 0x8C) >>> 5 * i & 0x1F); evs[i] = d[0x26 + i] & 0xFF; }
      int species = t == Target.SV ? ScarletVioletSaveReader.nationalSpecies(u16(d, 8)) : u16(d, 8);
      int[] st = HomeStats.mainline(HomeData.personal(t.game, species, d[0x24] & 0xFF).baseStats(), ivs, evs,
          d[0x126] & 0xFF, d[0x148] & 0xFF, statNature);
      for (int i = 0; i < 6; i++) p16(d, 0x14A + 2 * i, st[i]);
      p16(d, 0x8A, st[0]);
    }
    if (t == Target.SWSH) {
      if (dynamaxLevel >= 0 && dynamaxLevel <= 10) d[0x90] = (byte) dynamaxLevel;
      d[0x16] = (byte) (gigantamax ? (d[0x16] | 0x10) : (d[0x16] & ~0x10)); // 0x16 bit 4 = Gigantamax flag
    }
    if (t == Target.SV && teraType >= 0 && teraType != (d[0x94] & 0xFF)) d[0x95] = (byte) teraType;
    refreshChecksum(d, t == Target.PLA ? 0x168 : 0x148);
  }

  private static void refreshChecksum(byte[] d, int storedLen) {
    int sum = 0;
    for (int i = 8; i < storedLen; i += 2) sum = (sum + u16(d, i)) & 0xFFFF;
    p16(d, 0x06, sum);
  }

  private static int levelIn(HomeData.Personal p, long exp) {
    return HomeData.levelFromExp(p.expGrowth(), exp);
  }

  private static void resetPartyStats(byte[] d, Core c, L l, HomeData.Personal p) {
    int level = levelIn(p, c.exp);
    int[] st = HomeStats.mainline(p.baseStats(), c.ivs, c.evs, c.hyperTrain, level, c.statNature);
    d[0x148] = (byte) level;
    for (int i = 0; i < 6; i++) p16(d, 0x14A + 2 * i, st[i]);
    p16(d, l.hpCur, st[0]);
    p32(d, l.status, 0);
  }

  /** The destination's ability in the slot the ability number selects; slot 0 when out of range. */
  private static int abilityFor(HomeData.Personal p, int abilityNumber) {
    int index = abilityNumber >> 1;
    if (index >= 3) index = 0;
    return p.ability(index);
  }

  /**
   * Replaces the moves with the level-up moves for the current level; when there are none, the first
   * learnset move. Returns moves, PP, PP Ups and relearn moves.
   */
  private static int[][] resetMoves(HomeData.Game g, Core c, HomeData.Personal p, List<String> notes) {
    int level = levelIn(p, c.exp);
    int[] moves = HomeData.encounterMoves(g, c.species, c.form, level);
    if (moves[0] == 0) {
      HomeData.Learnset ls = HomeData.learnset(g, c.species, c.form);
      if (ls.moves().length > 0) moves[0] = ls.moves()[0];
      notes.add("no level-up move at level " + level + "; gave the first learnset move");
    }
    int[] pp = new int[4];
    for (int i = 0; i < 4; i++) pp[i] = HomeData.basePP(g, moves[i]);
    List<String> old = new ArrayList<>();
    for (int m : c.moves) if (m != 0) old.add(Integer.toString(m));
    notes.add("moves reset to its level-" + level + " level-up moves " + Arrays.toString(moves)
        + " (was " + old + ");"
        + " relearn moves and PP Ups cleared - HOME does this on every first visit to this game");
    return new int[][] {moves, pp, new int[4], new int[4]};
  }

  // ---------------------------------------------------------------------------------------------------
  //  Sword/Shield
  // ---------------------------------------------------------------------------------------------------

  static byte[] toPk8(Core c, Trainer tr, Options opt, List<String> notes) {
    HomeData.Personal p = HomeData.personal(HomeData.Game.SWSH, c.species, c.form);
    byte[] d = new byte[344];

    receive(c, tr, p, false);

    int[] feelings = {0, 1, 2, 3, 4, 5, 6, 8}; // the feelings below 10 that memory 4 allows
    c.htMemI = 1;
    c.htMem = 4;
    c.htMemV = 9;
    c.htMemF =
        opt.swshFeeling >= 0
            ? opt.swshFeeling
            : feelings[
                new SplittableRandom(c.tracker ^ 0x5DEECE66DL).nextInt(feelings.length)];

    writeCore(d, c, LG8, c.species);
    int[] moves = c.moves.clone();
    int[] pp = c.pp.clone();
    int[] ups = c.ppUps.clone();

    // Moves Sword/Shield has dummied out are kept unless the user asked to remove them.
    List<Integer> unusable = new ArrayList<>();
    for (int m : moves) if (m != 0 && HomeData.isDummied(HomeData.Game.SWSH, m)) unusable.add(m);
    if (!unusable.isEmpty()) {
      if (opt.removeUnusableSwshMoves) {
        for (int i = 0; i < 4; i++) if (unusable.contains(moves[i])) moves[i] = 0;
        // Close the gaps so the first slot is never empty while later ones are not.
        compactMoves(moves, pp, ups);
        if (moves[0] == 0) {
          int[][] r = resetMoves(HomeData.Game.SWSH, c, p, notes);
          moves = r[0];
          pp = r[1];
          ups = r[2];
        }
        notes.add("policy: removed moves Sword/Shield cannot use " + unusable);
      } else {
        notes.add(
            "keeps moves Sword/Shield cannot use "
                + unusable
                + " (as HOME does; they show but can't be selected)");
      }
    }
    // PP above the Sword/Shield maximum is clamped.
    for (int i = 0; i < 4; i++) {
      int max = HomeData.maxPP(HomeData.Game.SWSH, moves[i], ups[i]);
      if (pp[i] > max) pp[i] = max;
    }

    int ability = abilityFor(p, c.abilityNumber);
    if (ability != c.ability) {
      notes.add(
          "ability "
              + c.ability
              + " becomes "
              + ability
              + " (the Sword/Shield ability in slot "
              + (c.abilityNumber >> 1)
              + ")");
    }

    writeSide(d, LG8, moves, pp, ups, c.relearn, c.ball, c.metLocation, c.eggLocation, c.pokerus, ability, c.abilityNumber);
    resetPartyStats(d, c, LG8, p);
    refreshChecksum(d, 0x148);
    return d;
  }

  private static void compactMoves(int[] moves, int[] pp, int[] ups) {
    int k = 0;
    for (int i = 0; i < 4; i++) {
      if (moves[i] != 0) {
        moves[k] = moves[i];
        pp[k] = pp[i];
        ups[k] = ups[i];
        k++;
      }
    }
    for (; k < 4; k++) {
      moves[k] = 0;
      pp[k] = 0;
      ups[k] = 0;
    }
  }

  // ---------------------------------------------------------------------------------------------------
  //  Brilliant Diamond/Shining Pearl
  // ---------------------------------------------------------------------------------------------------

  static byte[] toPb8(Core c, Trainer tr, Options opt, List<String> notes) {
    HomeData.Personal p = HomeData.personal(HomeData.Game.BDSP, c.species, c.form);
    byte[] d = new byte[344];
    receive(c, tr, p, false);
    writeCore(d, c, LG8, c.species);
    int[][] mv = resetMoves(HomeData.Game.BDSP, c, p, notes);
    int[] moves = mv[0], pp = mv[1];

    writeSide(d, LG8, moves, pp, mv[2], mv[3], c.ball, local8b(c.metLocation), local8b(c.eggLocation), c.pokerus,
        abilityFor(p, c.abilityNumber), c.abilityNumber);
    resetPartyStats(d, c, LG8, p);
    refreshChecksum(d, 0x148);
    return d;
  }

  /** Brilliant Diamond/Shining Pearl location ids: 0 becomes 0xFFFF and 0x292 becomes 0. */
  static int local8b(int loc) {
    return loc == 0 ? 0xFFFF : (loc == 0x292 ? 0 : loc);
  }

  // ---------------------------------------------------------------------------------------------------
  //  Legends: Arceus
  // ---------------------------------------------------------------------------------------------------

  static byte[] toPa8(Core c, Trainer tr, Options opt, List<String> notes) {
    HomeData.Personal p = HomeData.personal(HomeData.Game.PLA, c.species, c.form);
    byte[] d = new byte[360];
    receive(c, tr, p, true); // friendship resets even for the same handler

    writeCore(d, c, LPA8, c.species);
    int[][] mv = resetMoves(HomeData.Game.PLA, c, p, notes);
    int[] moves = mv[0], pp = mv[1];

    writeSide(d, LPA8, moves, pp, new int[4], new int[4], c.ball, c.metLocation, c.eggLocation, c.pokerus,
        abilityFor(p, c.abilityNumber), c.abilityNumber);

    // Absolute height and weight from the species' base size and the scalars.
    d[0x52] = (byte) c.heightScalar;
    float hp = scalarPercent(c.heightScalar);
    float wp = scalarPercent(c.weightScalar);
    p32(d, 0xAC, Float.floatToRawIntBits(p.height() * hp));
    p32(d, 0xB0, Float.floatToRawIntBits(p.weight() * (hp * wp)));

    p16(d, LPA8.hpCur, 0);
    p32(d, LPA8.status, 0);
    if (c.species == 479) {
      p16(d, 0x7A, 0x54);
      d[0x82] = 0x1E;
    }
    refreshChecksum(d, 0x168);
    return d;
  }

  /** Scalar byte to size multiplier, 0.8 to 1.2. */
  static float scalarPercent(int scalar) {
    float percent = scalar / 255.0f;
    return percent * 0.40000004f + 0.8f;
  }

  // ---------------------------------------------------------------------------------------------------
  //  Scarlet/Violet
  // ---------------------------------------------------------------------------------------------------

  static byte[] toPk9(Core c, Trainer tr, Options opt, List<String> notes) {
    HomeData.Personal p = HomeData.personal(HomeData.Game.SV, c.species, c.form);
    byte[] d = new byte[344];
    receive(c, tr, p, false);

    writeCore(d, c, LPK9, ScarletVioletSaveReader.internalSpecies(c.species));
    int[][] mv = resetMoves(HomeData.Game.SV, c, p, notes);
    int[] moves = mv[0], pp = mv[1];
    // Resolute Keldeo needs Secret Sword to keep its form.
    if (c.species == 647 && c.form == 1) keldeoResolute(c, mv, notes);

    writeSide(d, LPK9, moves, pp, mv[2], mv[3], c.ball, c.metLocation, c.eggLocation, 0,
        abilityFor(p, c.abilityNumber), c.abilityNumber);

    d[0x4A] = (byte) c.heightScalar;
    int tera = p.type1() != 0 ? p.type1() : p.type2();
    d[0x94] = (byte) tera;
    d[0x95] = (byte) tera;
    d[0x11F] = (byte) levelIn(p, c.exp);

    resetPartyStats(d, c, LPK9, p);
    refreshChecksum(d, 0x148);
    return d;
  }

  // ---------------------------------------------------------------------------------------------------
  //  Legends: Z-A
  // ---------------------------------------------------------------------------------------------------

  static byte[] toPa9(Core c, Trainer tr, Options opt, List<String> notes) {
    HomeData.Personal p = HomeData.personal(HomeData.Game.ZA, c.species, c.form);
    byte[] d = new byte[344];
    receive(c, tr, p, false);

    writeCore(d, c, LPK9, ScarletVioletSaveReader.internalSpecies(c.species));
    int[][] mv = resetMoves(HomeData.Game.ZA, c, p, notes);
    int[] moves = mv[0], pp = mv[1];
    // No PP Ups and no relearn moves.
    writeSide(d, LPK9, moves, pp, new int[4], new int[4], c.ball, c.metLocation, c.eggLocation, 0,
        abilityFor(p, c.abilityNumber), c.abilityNumber);

    d[0x4A] = (byte) c.heightScalar;

    d[0x11F] = (byte) levelIn(p, c.exp);

    resetPartyStats(d, c, LPK9, p);
    refreshChecksum(d, 0x148);
    return d;
  }

  // ---------------------------------------------------------------------------------------------------
  //  Let's Go
  // ---------------------------------------------------------------------------------------------------

  static byte[] toPb7Base(Core c, Trainer tr, List<String> notes) {
    SwitchReturn.GgPersonal p = SwitchReturn.GgPersonal.of(c.species, c.form);
    byte[] d = new byte[260];
    receive(c, tr, p.baseFriendship(), false);

    p32(d, 0x00, c.ec);
    p16(d, 0x08, c.species);
    p16(d, 0x0C, c.tid);
    p16(d, 0x0E, c.sid);
    p32(d, 0x10, c.exp);
    // The ability in the numbered slot; slot 0 when out of range.
    int slot = c.abilityNumber >> 1;
    d[0x14] = (byte) p.ability(slot >= 3 ? 0 : slot);
    d[0x15] = (byte) (c.abilityNumber & 7);
    p16(d, 0x16, c.marking);
    p32(d, 0x18, c.pid);
    d[0x1C] = (byte) c.nature;
    d[0x1D] = (byte) ((c.fateful ? 1 : 0) | (c.gender << 1) | (c.form << 3));
    p32(d, 0x2C, Float.floatToRawIntBits(SwitchReturn.pb7Height(p.height(), c.heightScalar)));

    System.arraycopy(c.ribbons, 0, d, 0x30, 7);
    d[0x38] = (byte) c.ribbonContest;
    d[0x39] = (byte) c.ribbonBattle;
    d[0x3A] = (byte) c.heightScalar;
    d[0x3B] = (byte) c.weightScalar;
    p32(d, 0x3C, c.formArgument);

    System.arraycopy(c.nickTrash, 0, d, 0x40, 26);
    long iv32 = 0;
    for (int i = 0; i < 6; i++) iv32 |= ((long) c.ivs[i]) << (5 * i);
    if (c.nicknamed) iv32 |= 1L << 31;
    p32(d, 0x74, iv32);

    System.arraycopy(c.htTrash, 0, d, 0x78, 26);
    d[0x92] = (byte) c.htGender;
    d[0x93] = (byte) c.currentHandler;
    d[0xA2] = (byte) c.htFriendship;
    d[0xA4] = (byte) c.htMemI;
    d[0xA5] = (byte) c.htMem;
    d[0xA6] = (byte) c.htMemF;
    p16(d, 0xA8, c.htMemV);
    // Fullness and enjoyment start at 100.
    d[0xAC] = 100;
    d[0xAD] = 100;

    System.arraycopy(c.otTrash, 0, d, 0xB0, 26);
    d[0xCA] = (byte) c.otFriendship;
    for (int i = 0; i < 3; i++) {
      d[0xD1 + i] = (byte) c.eggDate[i];
      d[0xD4 + i] = (byte) c.metDate[i];
    }
    p16(d, 0xD8, c.eggLocation);
    p16(d, 0xDA, c.metLocation);
    d[0xDC] = (byte) c.ball;
    d[0xDD] = (byte) (c.metLevel | (c.otGender << 7));
    d[0xDE] = (byte) c.hyperTrain;
    d[0xDF] = (byte) c.version;
    d[0xE3] = (byte) c.language;
    p32(d, 0xE4, Float.floatToRawIntBits(SwitchReturn.pb7Weight(p.weight(), c.heightScalar, c.weightScalar)));

    notes.add(
        "Let's Go keeps no EVs, relearn moves or memories; its moves must all be ones Let's Go has");
    return d;
  }

  // ---------------------------------------------------------------------------------------------------
  //  Resolute Keldeo
  // ---------------------------------------------------------------------------------------------------

  /**
   * Keeps Resolute Keldeo's Secret Sword: the old moves stay when they include it and all work in
   * Scarlet/Violet, otherwise Secret Sword is added. Mutates the move and PP arrays in place.
   */
  private static void keldeoResolute(Core c, int[][] mv, List<String> notes) {
    boolean usable = true, hasSword = false;
    for (int m : c.moves) {
      if (m == 548) hasSword = true;
      if (m != 0 && (m > HomeData.Game.SV.maxMove || HomeData.isDummied(HomeData.Game.SV, m))) usable = false;
    }
    if (hasSword && usable) {
      for (int i = 0; i < 4; i++) {
        mv[0][i] = c.moves[i];
        mv[1][i] = HomeData.basePP(HomeData.Game.SV, c.moves[i]);
      }
      notes.add("Resolute Keldeo keeps its moves (Secret Sword holds the form)");
      return;
    }
    for (int m : mv[0]) if (m == 548) return; // already present, nothing to fix
    int slot = 3;
    for (int i = 0; i < 4; i++) if (mv[0][i] == 0) { slot = i; break; }
    mv[0][slot] = 548;
    mv[1][slot] = HomeData.basePP(HomeData.Game.SV, 548);
    notes.add("Secret Sword added so Keldeo stays in its Resolute form");
  }
}
