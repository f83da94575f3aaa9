package remoteoutput.legacy;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import evdedex.anon.evdedex.romtransfer.Gen1SaveReader;
import evdedex.anon.evdedex.romtransfer.LegacyTransferService;
import evdedex.anon.evdedex.romtransfer.LegacyVersionDetector;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;

import net.minecraft.nbt.CompoundTag;

public final class Gen1TransferFix {
  /**
   * Order matters: the index is experience mod 25, so experience 1000 gives 0 and "hardy".
   */
  private static final String[] NATURES = {
    "hardy", "lonely", "brave", "adamant", "naughty", "bold", "docile", "relaxed", "impish",
    "lax", "timid", "hasty", "serious", "jolly", "naive", "modest", "mild", "quiet", "bashful",
    "rash", "calm", "gentle", "sassy", "careful", "quirky"
  };
  /**
   * Slot order matches the six values from transferIvs, so slot 0 is always HP.
   */
  private static final Stats[] STATS = {
    Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE
  };

  private Gen1TransferFix() {}

  /**
   * Builds a new record identical to r except that shiny is derived from ivs[1..4], read as
   * attack, defense, speed and special DVs.
   */
  public static RomPokemonRecord record(RomPokemonRecord r) {
    boolean shiny = Gen1Traits.shiny(r.ivs[1], r.ivs[2], r.ivs[3], r.ivs[4]);
    return new RomPokemonRecord(r.sourceGame, r.dataCompleteness, r.rawSpeciesIndex,
        r.level, r.experience, r.heldItemIndex, r.friendship, r.ballIndex, r.nature,
        r.moveIndices, r.evs, r.ivs, r.nickname, r.otName, shiny, r.abilityIndexOrId,
        r.pid, r.otid, r.boxNumber, r.slotNumber, r.pokerus, r.metLocationRaw,
        r.levelMet, r.gameOfOriginRaw, r.otGender, r.contestStats, r.ribbonsRaw, r.rawRecord);
  }

  /**
   * A null Pokemon passes through. Stat experience is packed as hp, attack, defense, speed,
   * special.
   */
  public static Pokemon direct(Pokemon p, Gen1SaveReader.Gen1Record r) {
    if (p == null) return null;
    return apply(p, r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial, r.experience,
        new int[] {r.statExpHp, r.statExpAttack, r.statExpDefense, r.statExpSpeed, r.statExpSpecial},
        r.moves);
  }

  public static Pokemon legacy(Pokemon p, RomPokemonRecord r) {
    if (p == null || LegacyVersionDetector.generationOf(r.sourceGame) != LegacyTransferService.Generation.GEN1) {
      return p;
    }
    return apply(p, r.ivs[1], r.ivs[2], r.ivs[3], r.ivs[4], r.experience, r.evs, r.moveIndices);
  }

  private static Pokemon apply(
      Pokemon p, int attack, int defense, int speed, int special, int experience,
      int[] statExp, int[] moves) {
    boolean shiny = Gen1Traits.shiny(attack, defense, speed, special);
    p.setShiny(shiny);
    p.setNature(Natures.getNature(NATURES[Gen1Traits.nature(experience)]));
    int dex = p.getSpecies().getNationalPokedexNumber();
    // National dex 151 gets five guaranteed 31s; every other species gets three.
    int[] ivs = Gen1Traits.transferIvs(dex == 151, ThreadLocalRandom.current());
    for (int i = 0; i < 6; i++) {
      p.getIvs().set(STATS[i], ivs[i]);
      // EVs are zeroed, so the old stat experience survives only in the origin tag.
      p.getEvs().set(STATS[i], 0);
    }

    // Pick the first non-hidden ability, or the hidden one for the listed species.
    boolean first = Gen1Traits.firstAbility(dex);
    // Entries are visited in the mapping's iteration order and the first entry holding a matching
    // candidate wins. If no entry matches, the ability is left as it was.
    for (Map.Entry<Priority, List<PotentialAbility>> entry :
        p.getSpecies().getAbilities().getMapping().entrySet()) {
      PotentialAbility selected = null;
      for (PotentialAbility candidate : entry.getValue()) {
        if (candidate instanceof HiddenAbility != first) {
          selected = candidate;
          break;
        }
      }
      if (selected != null) {
        p.setAbility$common(selected.getTemplate().create(false, entry.getKey()));
        break;
      }
    }
    // Experience is reset to the amount for the current level, discarding the source value except
    // in the origin tag.
    p.setExperience$common(p.getExperienceGroup().getExperience(p.getLevel()));

    p.getMoveSet().clear();
    // At most four slots are read. Ids of zero or below leave that slot empty while keeping the
    // later moves in their original slot indexes.
    for (int i = 0; i < Math.min(4, moves.length); i++) {
      if (moves[i] <= 0) continue;
      MoveTemplate move = Moves.getByNumericalId(moves[i]);
      // The throw happens after shininess, nature, IVs, ability and earlier moves were already set
      // on p.
      if (move == null) throw new IllegalStateException("Unknown Gen I move: " + moves[i]);
      p.getMoveSet().setMove(i, move.create());
    }

    // getCompound returns an empty tag when the key is absent. The put at the end attaches such a
    // new tag, while keys already in an existing tag are kept.
    CompoundTag origin = p.getPersistentData().getCompound("evdedex_rom_origin");
    origin.putBoolean("shiny", shiny);
    origin.putIntArray("originalDvs", new int[] {attack, defense, speed, special});
    origin.putInt("originalHpDv", Gen1Traits.hpDv(attack, defense, speed, special));
    origin.putIntArray("originalStatExp", statExp);
    origin.putInt("experience", experience);
    origin.putString("conversionPolicy", "gen1-vc-bank-traits-v1");
    p.getPersistentData().put("evdedex_rom_origin", origin);
    return p;
  }
}
