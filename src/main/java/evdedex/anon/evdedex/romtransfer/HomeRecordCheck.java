package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Acceptance checks for a HOME record about to be received into a game.
 */
public final class HomeRecordCheck {
	private HomeRecordCheck() {
	}

	/** Returns the violated rules, empty when the record is acceptable. */
	public static List<String> problems(byte[] d, HomeTransfer.Target t) {
		List<String> p = new ArrayList<>();
		// Stop here, since every later check reads fixed offsets that require the exact record
		// length.
		if (d == null || d.length != t.recordLength) {
			p.add("record length " + (d == null ? "null" : d.length) + ", want " + t.recordLength);
			return p;
		}
		boolean pa8 = t == HomeTransfer.Target.PLA;
		boolean pk9 = t == HomeTransfer.Target.SV;
		SwitchPokeCrypto.Format f = t.format;
		HomeData.Game g = t.game;
		int stored = f.stored;
		if (!SwitchPokeCrypto.checksumValid(d, f)) p.add("checksum invalid");

		// The SV record stores species in the game's own numbering, converted to national dex
		// here.
		int species = pk9 ? ScarletVioletSaveReader.nationalSpecies(u16(d, 0x08)) : u16(d, 0x08);
		int form = d[0x24] & 0xFF;
		long exp = u32(d, 0x10);
		long iv32 = u32(d, pa8 ? 0x94 : 0x8c);

		// Bit 30 of the IV word is the egg flag; the six IVs use bits 0..29.
		if ((iv32 >>> 30 & 1) != 0) p.add("egg flag set");
		if (u16(d, 0x0a) != 0) p.add("holds an item");
		int evSum = 0;
		for (int i = 0; i < 6; i++) {
			int e = d[0x26 + i] & 0xFF;
			evSum += e;
			if (e > 252) p.add("EV " + i + " above 252");
		}
		if (evSum > 510) p.add("EV total " + evSum);
		if ((d[0x20] & 0xFF) > 24 || (d[0x21] & 0xFF) > 24) p.add("nature out of range");
		int lang = d[pa8 ? 0xf2 : pk9 ? 0xd5 : 0xe2] & 0xFF;
		if (lang < 1 || lang > 10 || lang == 6) p.add("language " + lang);
		if ((d[pa8 ? 0xee : pk9 ? 0xce : 0xde] & 0xFF) == 0) p.add("version 0");
		// -1 is the byte 0xFF, the only accepted value.
		if (d[pa8 ? 0xf8 : pk9 ? 0xd4 : 0xe8] != -1) p.add("affixed ribbon set");

		// Species/form must exist in this game.
		if (!HomeData.isPresentInGame(g, species, form))
			p.add("species " + species + " form " + form + " not in " + t.label);
		// The unique-tracker ID must be initialized (not 0).
		int tr = pa8 ? 0x14d : pk9 ? 0x127 : 0x135;
		// The tracker is 8 bytes, read as two u32 halves; only all zero is rejected.
		if (u32(d, tr) == 0 && u32(d, tr + 4) == 0) p.add("HOME tracker is 0");
		// Height and weight scalars: not both 0.
		int hs = d[pk9 ? 0x48 : 0x50] & 0xFF;
		int ws = d[pk9 ? 0x49 : 0x51] & 0xFF;
		if (hs == 0 && ws == 0) p.add("height and weight scalar both 0");
		// No form valid only in battle.
		if (GameContentLimits.isBattleOnlyForm(species, form)) p.add("battle-only form");
		// No fused forms.
		if ((species == 646 || species == 800 || species == 898) && form != 0)
			p.add("fused form");
		// No Totem forms.
		if (HomeTransfer.isTotemForm(species, form)) p.add("Totem form");
		// Spinda and Nincada are rejected by BD/SP.
		if (t == HomeTransfer.Target.BDSP && (species == 327 || species == 290))
			p.add("Spinda/Nincada in BD/SP");

		// Only 1, 2 and 4 are valid; ab >> 1 maps them to ability slots 0, 1 and 2.
		int ab = d[0x16] & 7;
		// Level is derived from experience using the resolved form's growth rate.
		int level = HomeData.levelFromExp(HomeData.personal(g, species, form).expGrowth(), exp);

		// Ability number 1/2/4 only, and the ability must be the form's ability
		// in that slot.
		if (ab != 1 && ab != 2 && ab != 4)
			p.add("ability number " + ab);
		else if (HomeData.personal(g, species, form).ability(ab >> 1) != u16(d, 0x14))
			p.add("ability " + u16(d, 0x14) + " is not slot " + (ab >> 1) + " ("
					+ HomeData.personal(g, species, form).ability(ab >> 1) + ")");

		// Moves: no empty-slot-with-PP, no gaps, no duplicates; outside SWSH,
		// level-up moves only.
		int mo = pa8 ? 0x54 : 0x72, ppo = pa8 ? 0x5c : 0x7a;
		int upo = pa8 ? 0x86 : 0x7e, ro = pa8 ? 0x8a : 0x82;
		int[] moves = new int[4];
		for (int i = 0; i < 4; i++) moves[i] = u16(d, mo + 2 * i);
		if (moves[0] == 0) p.add("no first move");
		boolean gap = false;
		HomeData.Learnset ls = HomeData.learnset(g, species, form);
		for (int i = 0; i < 4; i++) {
			int m = moves[i];
			if (m == 0) {
				gap = true;
				// An empty slot must also have zero PP and zero PP Ups.
				if ((d[ppo + i] & 0xFF) != 0 || (d[upo + i] & 0xFF) != 0)
					p.add("PP on empty move slot " + (i + 1));
				continue;
			}
			// Reported once for every filled slot after the first empty one.
			if (gap) p.add("empty move slot before move " + (i + 1));
			// Each later duplicate is reported separately, so three equal moves give three
			// entries.
			for (int j = i + 1; j < 4; j++) if (moves[j] == m) p.add("duplicate move " + m);
			// The move id must be in the game's move table.
			if (m > g.maxMove) p.add("move " + m + " above " + g.maxMove);
			// PP Up count: up to 3; PLA forbids any.
			int ups = d[upo + i] & 0xFF;
			if (ups > 3 || (pa8 && ups != 0)) p.add("PP Ups " + ups + " on move " + (i + 1));
			// The saved PP may not exceed the move's maximum with those PP Ups.
			if ((d[ppo + i] & 0xFF) > HomeData.maxPP(g, m, ups))
				p.add("PP of move " + m + " above max " + HomeData.maxPP(g, m, ups));
			// SWSH accepts dummied and non-level-up moves.
			if (t == HomeTransfer.Target.SWSH) continue;
			// Moves unobtainable in the game.
			if (HomeData.isDummied(g, m)) p.add("move " + m + " cannot be used in " + t.label);
			// Must be learnable by level-up at the current level.
			boolean learnable = false;
			for (int k = 0; k < ls.moves().length; k++)
				if (ls.moves()[k] == m && ls.levels()[k] <= level) learnable = true;
			// Species 647 form 1 is exempt from the level-up requirement.
			if (!learnable && !(species == 647 && form == 1))
				p.add("move " + m + " is not a level-up move at level " + level);
		}
		// Outside SWSH the relearn moves must be empty.
		if (t != HomeTransfer.Target.SWSH)
			for (int i = 0; i < 4; i++)
				if (u16(d, ro + 2 * i) != 0) p.add("relearn move set after a moveset reset");

		int hg = pa8 ? 0xd2 : 0xc2;
		// The byte after handler gender and language must be 1.
		if ((d[hg + 2] & 0xFF) != 1)
			p.add("current handler is not the receiving trainer");
		// Names must be non-empty.
		if (u16(d, pa8 ? 0xb8 : 0xa8) == 0) p.add("no handler name");
		if ((d[hg] & 0xFF) > 1) p.add("handler gender " + (d[hg] & 0xFF));
		int hl = d[hg + 1] & 0xFF;
		if (hl < 1 || hl > 10 || hl == 6) p.add("handler language " + hl);
		if (u16(d, pa8 ? 0x60 : 0x58) == 0) p.add("empty nickname");
		if (u16(d, pa8 ? 0x110 : 0xf8) == 0) p.add("empty OT name");

		// Only the low 7 bits hold the met level.
		int metLevel = d[pa8 ? 0x13d : 0x125] & 0x7F;
		if (metLevel > level) p.add("met level " + metLevel + " above level " + level);
		int ball = d[pa8 ? 0x137 : 0x124] & 0xFF;
		if (ball < 1 || ball > g.maxBall) p.add("ball " + ball);

		HomeData.Personal pi = HomeData.personal(g, species, form);
		if (pk9) {
			// Original Tera type is the first nonzero personal type.
			int tera = pi.type1() != 0 ? pi.type1() : pi.type2();
			if ((d[0x94] & 0xFF) != tera)
				p.add("tera original " + (d[0x94] & 0xFF) + ", import type is " + tera);
			// 19 is rejected as the override value.
			if ((d[0x95] & 0xFF) == 19) p.add("tera override is 'none'");
			int ob = d[0x11f] & 0xFF;
			// Obedience level must lie between met level and current level inclusive.
			if (ob < metLevel || ob > level)
				p.add("obedience level " + ob + " outside " + metLevel + ".." + level);
		}
		if (pa8) {
			if ((d[0x52] & 0xFF) != hs) p.add("scale != height scalar");
			float hp = HomeTransfer.scalarPercent(hs);
			float wp = HomeTransfer.scalarPercent(ws);
			// Compared by exact float equality, so the product must be formed the same way: height
			// * hp, and weight * (hp * wp).
			if (Float.intBitsToFloat((int) u32(d, 0xac)) != pi.height() * hp) p.add("absolute height");
			if (Float.intBitsToFloat((int) u32(d, 0xb0)) != pi.weight() * (hp * wp)) p.add("absolute weight");
			if ((d[0x16] & 0x60) != 0) p.add("alpha/noble flag");
			for (int i = 0; i < 6; i++)
				if (d[0xa4 + i] != 0) p.add("GV set");
		} else {
			// Party stats must match the stats computed from the record.
			int[] ivs = new int[6];
			// Five bits per IV, HP first: iv32 = 0x3FF gives HP 31 and Attack 31.
			for (int i = 0; i < 6; i++) ivs[i] = (int) (iv32 >>> 5 * i & 0x1F);
			int[] evs = new int[6];
			for (int i = 0; i < 6; i++) evs[i] = d[0x26 + i] & 0xFF;
			int[] st = HomeStats.mainline(pi.baseStats(), ivs, evs, d[0x126] & 0xFF, level, d[0x21] & 0xFF);
			if ((d[0x148] & 0xFF) != level) p.add("party level " + (d[0x148] & 0xFF) + " != " + level);
			for (int i = 0; i < 6; i++)
				if (u16(d, 0x14a + 2 * i) != st[i])
					p.add("party stat " + i + " " + u16(d, 0x14a + 2 * i) + " != " + st[i]);
			// Current HP must equal computed max HP, slot 0 of the stats.
			if (u16(d, 0x8a) != st[0]) p.add("current HP != max HP");
		}
		if (stored != (pa8 ? 0x168 : 0x148)) p.add("format");
		return p;
	}

	static int u16(byte[] d, int o) {
		return SwitchPokeCrypto.u16(d, o);
	}

	static long u32(byte[] d, int o) {
		return SwitchPokeCrypto.u32(d, o);
	}
}
