package remoteoutput.legacy;

import java.util.Arrays;
import java.util.random.RandomGenerator;

public final class Gen1Traits {
  private Gen1Traits() {}

  public static boolean shiny(int attack, int defense, int speed, int special) {
    return defense == 10 && speed == 10 && special == 10 && (attack & 2) != 0;
  }

  public static int hpDv(int attack, int defense, int speed, int special) {
    // Packs the low bit of each DV into a 4-bit value, attack highest: attack 5, defense 2, speed
    // 3, special 7 give bits 1,0,1,1, so 8+0+2+1 = 11.
    return ((attack & 1) << 3) | ((defense & 1) << 2) | ((speed & 1) << 1) | (special & 1);
  }

  public static int nature(int experience) {
    // floorMod keeps the index in 0..24 even for negative experience, for example -1 gives 24.
    return Math.floorMod(experience, 25);
  }

  // Five (Mew) or three distinct random stats get 31, the remaining ones a random value.
  public static int[] transferIvs(boolean mew, RandomGenerator random) {
    int[] ivs = new int[6];
    Arrays.fill(ivs, -1);
    int remaining = mew ? 5 : 3;
    while (remaining > 0) {
      int slot = random.nextInt(6);
      // Redraws until an unfilled slot comes up, so the loop ends with exactly the requested
      // number of distinct 31s.
      if (ivs[slot] == -1) {
        ivs[slot] = 31;
        remaining--;
      }
    }
    for (int i = 0; i < 6; i++) {
      if (ivs[i] == -1) ivs[i] = random.nextInt(32);
    }
    return ivs;
  }

  public static boolean firstAbility(int species) {
    return species == 92 || species == 93 || species == 94
        || species == 109 || species == 110 || species == 151;
  }
}
