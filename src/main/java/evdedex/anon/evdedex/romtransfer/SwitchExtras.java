/*
 * Builds fixed field lists for each Switch record format with a fluent builder, then decodes a
 * record by reading every listed field into an insertion-ordered map and adding derived values.
 * The derived values are IVs, egg and nickname flags, markings, friendship, shininess and a 32-bit
 * trainer id. `layout` appends a party-only trailing block to each base list. `decode` reads a
 * field only when its start offset lies inside the data, so a shorter record skips fields that
 * begin past its end. PA9 records are handed to `LegendsZAExtras` before any checks, and PB7 has
 * no layout and is rejected. `toString` and `hex` render a decoded map as text.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Field offsets for decoding Switch-era Pokemon records into a flat, ordered map.
 *  Fields prefixed "cobblemon." are the ones mapped onto a Cobblemon Pokemon; "extra." holds the rest.
 *
 *  Strings are UTF-16 and decoded through {@link SwitchRecordCodec#name}.
 */
public final class SwitchExtras
{
	/**
	 * Static members only; no instances are created.
	 */
	private SwitchExtras()
	{
	}

	/**
	 * Selects how `read` interprets the bytes at a field's offset and how `describe` labels the
	 * field.
	 */
	private enum Kind
	{
		U8, S8, U16, U32, S32, U64, BIT, BITS, STR, BYTES, U8ARR, U16ARR, F32, DATE
	}

	/**
	 * `first` is the bit index for BIT, the shift for BITS, and the element or byte count for
	 * BYTES, U8ARR and U16ARR; `second` is used only as the mask for BITS and is 0 for every other
	 * kind.
	 */
	public record Field(String key, int offset, Kind kind, int first, int second)
	{
		/**
		 * Produces one aligned listing line: the key padded to 40 columns, the offset as three
		 * uppercase hex digits, then the kind label; the species field, for example, gives the
		 * key, then "0x008 u16".
		 */
		public String describe()
		{
			String t = switch (kind)
			{
				case U8 -> "u8";
				case S8 -> "s8";
				case U16 -> "u16";
				case U32 -> "u32";
				case S32 -> "s32";
				case U64 -> "u64";
				case BIT -> "bit " + first;
				// The gender field at 0x22 with shift 2 and mask 3, for example, is shown as "bits
				// >>2 &0x3".
				case BITS -> "bits >>" + first + " &0x" + Integer.toHexString(second);
				case STR -> "utf16[" + first + "]";
				case BYTES -> "u8[" + first + "] raw";
				case U8ARR -> "u8[" + first + "]";
				case U16ARR -> "u16[" + first + "]";
				case F32 -> "f32";
				case DATE -> "u8[3] y/m/d";
			};
			return String.format("%-40s 0x%03X %s", key, offset, t);
		}
	}

	/**
	 * Each builder method appends one `Field` and returns the builder, so call order becomes list
	 * order, and that is also the order in which `decode` inserts keys into its map.
	 */
	private static final class Layout
	{
		final List<Field> fields = new ArrayList<>();

		Layout u8(String key, int off)
		{
			fields.add(new Field(key, off, Kind.U8, 0, 0));
			return this;
		}

		Layout s8(String key, int off)
		{
			fields.add(new Field(key, off, Kind.S8, 0, 0));
			return this;
		}

		Layout u16(String key, int off)
		{
			fields.add(new Field(key, off, Kind.U16, 0, 0));
			return this;
		}

		Layout u32(String key, int off)
		{
			fields.add(new Field(key, off, Kind.U32, 0, 0));
			return this;
		}

		Layout s32(String key, int off)
		{
			fields.add(new Field(key, off, Kind.S32, 0, 0));
			return this;
		}

		Layout u64(String key, int off)
		{
			fields.add(new Field(key, off, Kind.U64, 0, 0));
			return this;
		}

		Layout f32(String key, int off)
		{
			fields.add(new Field(key, off, Kind.F32, 0, 0));
			return this;
		}

		Layout bit(String key, int off, int n)
		{
			fields.add(new Field(key, off, Kind.BIT, n, 0));
			return this;
		}

		Layout bits(String key, int off, int shift, int mask)
		{
			fields.add(new Field(key, off, Kind.BITS, shift, mask));
			return this;
		}

		Layout str(String key, int off)
		{
			fields.add(new Field(key, off, Kind.STR, 13, 0));
			return this;
		}

		Layout raw(String key, int off, int len)
		{
			fields.add(new Field(key, off, Kind.BYTES, len, 0));
			return this;
		}

		Layout u8s(String key, int off, int n)
		{
			fields.add(new Field(key, off, Kind.U8ARR, n, 0));
			return this;
		}

		Layout u16s(String key, int off, int n)
		{
			fields.add(new Field(key, off, Kind.U16ARR, n, 0));
			return this;
		}

		Layout date(String key, int off)
		{
			fields.add(new Field(key, off, Kind.DATE, 0, 0));
			return this;
		}

		List<Field> done()
		{
			// Returns a read-only view; `layout` copies it into a new list before adding the party
			// block.
			return Collections.unmodifiableList(fields);
		}
	}

	// ---- SWSH / BDSP ---------------------------------------------------------------------

	private static final List<Field> G8 = new Layout()
			.u16("cobblemon.species", 0x08).u16("cobblemon.heldItem", 0x0A)
			.u32("cobblemon.exp", 0x10)
			.u16("cobblemon.ability", 0x14).bits("cobblemon.abilityNumber", 0x16, 0, 7)
			.bit("cobblemon.canGigantamax", 0x16, 4)
			.u16("cobblemon.markingValue", 0x18)
			.u8("cobblemon.nature", 0x20).u8("cobblemon.statNature", 0x21)
			.bits("cobblemon.gender", 0x22, 2, 3).u8("cobblemon.form", 0x24)
			.u8s("cobblemon.evs", 0x26, 6)
			.str("cobblemon.nickname", 0x58)
			.u16s("cobblemon.moves", 0x72, 4).u8s("cobblemon.movePP", 0x7A, 4).u8s("cobblemon.movePPUps", 0x7E, 4)
			.u16("cobblemon.currentHP", 0x8A)
			.u32("cobblemon.iv32", 0x8C)
			.u8("cobblemon.dynamaxLevel", 0x90).s32("cobblemon.statusCondition", 0x94)
			.s8("cobblemon.affixedRibbon", 0xE8)
			.str("cobblemon.otName", 0xF8).u8("cobblemon.ball", 0x124)
			.u32("extra.encryptionConstant", 0x00).u16("extra.sanity", 0x04).u16("extra.checksum", 0x06)
			.u16("extra.tid16", 0x0C).u16("extra.sid16", 0x0E).u32("extra.pid", 0x1C)
			.bit("extra.isFavorite", 0x16, 3)
			.bit("extra.fatefulEncounter", 0x22, 0).bit("extra.flag2", 0x22, 1)
			.u8s("extra.contestStats", 0x2C, 6).u8("extra.pokerusState", 0x32)
			.raw("extra.ribbonBits0", 0x34, 8).u8("extra.ribbonCountMemoryContest", 0x3C)
			.u8("extra.ribbonCountMemoryBattle", 0x3D).raw("extra.ribbonBits1", 0x40, 8)
			.u32("extra.sociability", 0x48)
			.u8("extra.heightScalar", 0x50).u8("extra.weightScalar", 0x51)
			.u16s("extra.relearnMoves", 0x82, 4).s32("extra.palma", 0x98)
			.str("extra.htName", 0xA8)
			.u8("extra.htGender", 0xC2).u8("extra.htLanguage", 0xC3).u8("extra.currentHandler", 0xC4)
			.u16("extra.htTrainerId", 0xC6)
			.u8("extra.htFriendship", 0xC8).u8("extra.htMemoryIntensity", 0xC9).u8("extra.htMemory", 0xCA)
			.u8("extra.htMemoryFeeling", 0xCB).u16("extra.htMemoryVariable", 0xCC)
			.raw("extra.pokeJobFlags", 0xCE, 14)
			.u8("extra.fullness", 0xDC).u8("extra.enjoyment", 0xDD)
			.u8("extra.version", 0xDE).u8("extra.battleVersion", 0xDF)
			.u8("extra.language", 0xE2).u32("extra.formArgument", 0xE4)
			.u8("extra.otFriendship", 0x112).u8("extra.otMemoryIntensity", 0x113).u8("extra.otMemory", 0x114)
			.u16("extra.otMemoryVariable", 0x116).u8("extra.otMemoryFeeling", 0x118)
			.date("extra.eggDate", 0x119).date("extra.metDate", 0x11C)
			.u16("extra.eggLocation", 0x120).u16("extra.metLocation", 0x122)
			.bits("extra.metLevel", 0x125, 0, 0x7F).bits("extra.otGender", 0x125, 7, 1)
			.u8("extra.hyperTrainFlags", 0x126).raw("extra.trRecordFlags", 0x127, 14)
			.u64("extra.homeTracker", 0x135)
			.done();

	// party-only trailing block
	private static final List<Field> G8_PARTY = new Layout()
			.u8("extra.party.statLevel", 0x148)
			.u16s("extra.party.stats", 0x14A, 6)
			.u16("extra.party.dynamaxType", 0x156)
			.done();

	// ---- Legends Arceus ------------------------------------------------------------------

	private static final List<Field> PA8 = new Layout()
			.u16("cobblemon.species", 0x08).u16("cobblemon.heldItem", 0x0A)
			.u32("cobblemon.exp", 0x10)
			.u16("cobblemon.ability", 0x14).bits("cobblemon.abilityNumber", 0x16, 0, 7)
			.bit("cobblemon.canGigantamax", 0x16, 4)
			.u16("cobblemon.markingValue", 0x18)
			.u8("cobblemon.nature", 0x20).u8("cobblemon.statNature", 0x21)
			.bits("cobblemon.gender", 0x22, 2, 3).u8("cobblemon.form", 0x24)
			.u8s("cobblemon.evs", 0x26, 6)
			.u8("cobblemon.scale", 0x52).u16s("cobblemon.moves", 0x54, 4)
			.u8s("cobblemon.movePP", 0x5C, 4)
			.str("cobblemon.nickname", 0x60)
			.u8s("cobblemon.movePPUps", 0x86, 4)
			.u16("cobblemon.currentHP", 0x92).u32("cobblemon.iv32", 0x94)
			.u8("cobblemon.dynamaxLevel", 0x98).s32("cobblemon.statusCondition", 0x9C)
			.s8("cobblemon.affixedRibbon", 0xF8)
			.str("cobblemon.otName", 0x110).u8("cobblemon.ball", 0x137)
			.u32("extra.encryptionConstant", 0x00).u16("extra.sanity", 0x04).u16("extra.checksum", 0x06)
			.u16("extra.tid16", 0x0C).u16("extra.sid16", 0x0E).u32("extra.pid", 0x1C)
			.bit("extra.isFavorite", 0x16, 3).bit("extra.isAlpha", 0x16, 5).bit("extra.isNoble", 0x16, 6)
			.bit("extra.fatefulEncounter", 0x22, 0).bit("extra.flag2", 0x22, 1)
			.u8s("extra.contestStats", 0x2C, 6).u8("extra.pokerusState", 0x32)
			.raw("extra.ribbonBits0", 0x34, 8).u8("extra.ribbonCountMemoryContest", 0x3C)
			.u8("extra.ribbonCountMemoryBattle", 0x3D).u16("extra.alphaMove", 0x3E)
			.raw("extra.ribbonBits1", 0x40, 8)
			.u32("extra.sociability", 0x48)
			.u8("extra.heightScalar", 0x50).u8("extra.weightScalar", 0x51)
			.u16s("extra.relearnMoves", 0x8A, 4).s32("extra.unkA0", 0xA0)
			.u8s("extra.gvs", 0xA4, 6).f32("extra.heightAbsolute", 0xAC).f32("extra.weightAbsolute", 0xB0)
			.str("extra.htName", 0xB8)
			.u8("extra.htGender", 0xD2).u8("extra.htLanguage", 0xD3).u8("extra.currentHandler", 0xD4)
			.u16("extra.htTrainerId", 0xD6).u8("extra.htFriendship", 0xD8).u8("extra.htMemoryIntensity", 0xD9)
			.u8("extra.htMemory", 0xDA).u8("extra.htMemoryFeeling", 0xDB).u16("extra.htMemoryVariable", 0xDC)
			.u8("extra.fullness", 0xEC).u8("extra.enjoyment", 0xED)
			.u8("extra.version", 0xEE).u8("extra.battleVersion", 0xEF)
			.u8("extra.language", 0xF2).u8("extra.unkF3", 0xF3).u32("extra.formArgument", 0xF4)
			.u8("extra.otFriendship", 0x12A).u8("extra.otMemoryIntensity", 0x12B).u8("extra.otMemory", 0x12C)
			.u16("extra.otMemoryVariable", 0x12E).u8("extra.otMemoryFeeling", 0x130)
			.date("extra.eggDate", 0x131).date("extra.metDate", 0x134)
			.u16("extra.eggLocation", 0x138).u16("extra.metLocation", 0x13A)
			.bits("extra.metLevel", 0x13D, 0, 0x7F).bits("extra.otGender", 0x13D, 7, 1)
			.u8("extra.hyperTrainFlags", 0x13E).raw("extra.moveRecordFlags", 0x13F, 14)
			.u64("extra.homeTracker", 0x14D)
			.raw("extra.purchasedMoveFlags", 0x155, 8).raw("extra.masteredMoveFlags", 0x15D, 8)
			.done();

	/**
	 * The Legends Arceus party block starts later, at 0x168, because the PA8 body is longer, and
	 * it has no dynamax-type entry.
	 */
	private static final List<Field> PA8_PARTY = new Layout()
			.u8("extra.party.statLevel", 0x168)
			.u16s("extra.party.stats", 0x16A, 6)
			.done();

	// ---- Scarlet/Violet ------------------------------------------------------------------

	private static final List<Field> PK9 = new Layout()
			.u16("extra.speciesInternal", 0x08).u16("cobblemon.heldItem", 0x0A)
			.u32("cobblemon.exp", 0x10)
			.u16("cobblemon.ability", 0x14).bits("cobblemon.abilityNumber", 0x16, 0, 7)
			.u16("cobblemon.markingValue", 0x18)
			.u8("cobblemon.nature", 0x20).u8("cobblemon.statNature", 0x21)
			.bits("cobblemon.gender", 0x22, 1, 3).u8("cobblemon.form", 0x24)
			.u8s("cobblemon.evs", 0x26, 6)
			.u8("cobblemon.scale", 0x4A)
			.str("cobblemon.nickname", 0x58)
			.u16s("cobblemon.moves", 0x72, 4).u8s("cobblemon.movePP", 0x7A, 4).u8s("cobblemon.movePPUps", 0x7E, 4)
			.u16("cobblemon.currentHP", 0x8A).u32("cobblemon.iv32", 0x8C)
			.s32("cobblemon.statusCondition", 0x90)
			.u8("cobblemon.teraTypeOriginal", 0x94).u8("cobblemon.teraTypeOverride", 0x95)
			.s8("cobblemon.affixedRibbon", 0xD4)
			.str("cobblemon.otName", 0xF8).u8("cobblemon.ball", 0x124)
			.u32("extra.encryptionConstant", 0x00).u16("extra.sanity", 0x04).u16("extra.checksum", 0x06)
			.u16("extra.tid16", 0x0C).u16("extra.sid16", 0x0E).u32("extra.pid", 0x1C)
			.bit("extra.isFavorite", 0x16, 3)
			.bit("extra.fatefulEncounter", 0x22, 0)
			.u8s("extra.contestStats", 0x2C, 6).u8("extra.pokerusState", 0x32)
			.raw("extra.ribbonBits0", 0x34, 8).u8("extra.ribbonCountMemoryContest", 0x3C)
			.u8("extra.ribbonCountMemoryBattle", 0x3D).raw("extra.ribbonBits1", 0x40, 8)
			.u8("extra.heightScalar", 0x48).u8("extra.weightScalar", 0x49)
			.raw("extra.tmRecordFlagsDLC", 0x4B, 13)
			.u16s("extra.relearnMoves", 0x82, 4)
			.str("extra.htName", 0xA8)
			.u8("extra.htGender", 0xC2).u8("extra.htLanguage", 0xC3).u8("extra.currentHandler", 0xC4)
			.u16("extra.htTrainerId", 0xC6).u8("extra.htFriendship", 0xC8).u8("extra.htMemoryIntensity", 0xC9)
			.u8("extra.htMemory", 0xCA).u8("extra.htMemoryFeeling", 0xCB).u16("extra.htMemoryVariable", 0xCC)
			.u8("extra.version", 0xCE).u8("extra.battleVersion", 0xCF).u32("extra.formArgument", 0xD0)
			.u8("extra.language", 0xD5)
			.u8("extra.otFriendship", 0x112).u8("extra.otMemoryIntensity", 0x113).u8("extra.otMemory", 0x114)
			.u16("extra.otMemoryVariable", 0x116).u8("extra.otMemoryFeeling", 0x118)
			.date("extra.eggDate", 0x119).date("extra.metDate", 0x11C)
			.u8("extra.obedienceLevel", 0x11F).u16("extra.eggLocation", 0x120).u16("extra.metLocation", 0x122)
			.bits("extra.metLevel", 0x125, 0, 0x7F).bits("extra.otGender", 0x125, 7, 1)
			.u8("extra.hyperTrainFlags", 0x126).u64("extra.homeTracker", 0x127)
			.raw("extra.tmRecordFlagsBase", 0x12F, 25)
			.done();

	/**
	 * Uses the same offsets as the SWSH/BDSP party block but has no dynamax-type entry.
	 */
	private static final List<Field> PK9_PARTY = new Layout()
			.u8("extra.party.statLevel", 0x148)
			.u16s("extra.party.stats", 0x14A, 6)
			.done();

	/**
	 * Returns a new mutable list on each call, holding the base fields followed by the party
	 * block. PB7 and PA9 throw before any list is built, so the `default` branch below is reached
	 * only by PK9.
	 */
	public static List<Field> layout(SwitchPokeCrypto.Format f)
	{
		List<Field> base = switch (f)
		{
			case PK8, PB8 -> G8;
			case PA8 -> PA8;
			case PK9 -> PK9;
			case PB7 -> throw new IllegalArgumentException("PB7 is not decoded by SwitchExtras");
			case PA9 -> throw new IllegalArgumentException("PA9 is decoded by LegendsZAExtras");
		};
		// The base lists are unmodifiable, so `addAll` on them directly would throw; copying first
		// avoids that.
		var out = new ArrayList<>(base);
		out.addAll(switch (f)
		{
			case PK8, PB8 -> G8_PARTY;
			case PA8 -> PA8_PARTY;
			default -> PK9_PARTY;
		});
		return out;
	}

	/** Decode a Switch box or party slot into a flat, ordered map. */
	public static LinkedHashMap<String, Object> decode(byte[] data, SwitchPokeCrypto.Format f)
	{
		// PA9 is delegated before the length test, so its lengths are checked by
		// `LegendsZAExtras`, if at all.
		if (f == SwitchPokeCrypto.Format.PA9)
			return LegendsZAExtras.decode(data);
		// Only the stored and party lengths of the format are accepted. A PB7 record of valid
		// length passes this test but then fails in `layout`.
		if (data.length != f.stored && data.length != f.party)
			throw new IllegalArgumentException("length " + data.length + " for " + f);
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		out.put("format", f.name());
		// The checksum result is recorded but not enforced; decoding continues even when it is
		// false.
		out.put("checksumValid", SwitchPokeCrypto.checksumValid(data, f));

		// Only the first byte's position is tested, so a multi-byte field must lie wholly inside
		// whichever accepted length the data has, or `read` throws on the index.
		for (Field field : layout(f))
			if (field.offset < data.length)
				out.put(field.key, read(data, field));

		// derived values
		if (f == SwitchPokeCrypto.Format.PK9)
		{
			// The PK9 layout stores the species under an internal key and has no
			// `cobblemon.species` entry, so the national number is computed here and added under
			// that key.
			out.put("cobblemon.species", ScarletVioletSaveReader.nationalSpecies(
					(Integer)out.get("extra.speciesInternal")));
			// Both tera values are U8 reads and are always present for PK9, because their offsets
			// are far below either accepted length.
			int orig = (Integer)out.get("cobblemon.teraTypeOriginal");
			int over = (Integer)out.get("cobblemon.teraTypeOverride");
			out.put("cobblemon.teraTypeEffective", teraEffective(orig, over));
		}
		// A U32 read yields a `Long`. Bits 0–29 hold six 5-bit IVs, bit 30 the egg flag and bit 31
		// the nickname flag. For example, 0x7FFFFFFF gives six IVs of 31, `isEgg` true and
		// `isNicknamed` false.
		long iv32 = (Long)out.get("cobblemon.iv32");
		out.put("cobblemon.ivs", new int[] {
				(int)(iv32 & 0x1F), (int)((iv32 >>> 5) & 0x1F), (int)((iv32 >>> 10) & 0x1F),
				(int)((iv32 >>> 15) & 0x1F), (int)((iv32 >>> 20) & 0x1F), (int)((iv32 >>> 25) & 0x1F)});
		out.put("extra.isEgg", ((iv32 >>> 30) & 1) == 1);
		out.put("cobblemon.isNicknamed", ((iv32 >>> 31) & 1) == 1);
		// Holds six 2-bit markings starting from the low bits. For example, a value of 0x0006
		// gives [2, 1, 0, 0, 0, 0].
		int mv = (Integer)out.get("cobblemon.markingValue");
		out.put("cobblemon.markings", new int[] {
				mv & 3, (mv >> 2) & 3, (mv >> 4) & 3, (mv >> 6) & 3, (mv >> 8) & 3, (mv >> 10) & 3});
		// A handler of 0 selects the OT friendship; any other value selects the handler's
		// friendship.
		int handler = (Integer)out.get("extra.currentHandler");
		out.put("cobblemon.friendship", handler == 0
				? out.get("extra.otFriendship") : out.get("extra.htFriendship"));

		// shiny = ((pid >>> 16) ^ (pid & 0xFFFF) ^ tid ^ sid) < 16
		long pid = (Long)out.get("extra.pid");
		int tid = (Integer)out.get("extra.tid16"), sid = (Integer)out.get("extra.sid16");
		// The XOR is taken on 16-bit halves and masked to 16 bits. For example, pid 0x12345678
		// with tid 0x1234 and sid 0x5678 gives 0x1234^0x5678^0x1234^0x5678 = 0, which is below 16,
		// so the record is shiny.
		int xor = (int)(((pid >>> 16) ^ (pid & 0xFFFF) ^ tid ^ sid) & 0xFFFF);
		out.put("cobblemon.shiny", xor < 16);
		out.put("extra.shinyXor", xor);
		// The SID occupies the high 16 bits and the TID the low 16 bits. For example, sid 1 and
		// tid 2 give 65538.
		out.put("extra.id32", ((long)sid << 16) | tid);
		return out;
	}

	/** Overrides up to 17 and 99 are used as-is; 19 falls back to the original type (0 if that is
	 *  above 99); any other override gives 0. */
	public static int teraEffective(int original, int override)
	{
		// Examples: override 3 returns 3, override 19 with original 5 returns 5, override 19 with
		// original 120 returns 0, and override 18 returns 0. A negative override also satisfies
		// `<= 17` and is returned unchanged.
		if (override <= 17 || override == 99)
			return override;
		if (override == 19)
			return original <= 99 ? original : 0;
		return 0;
	}

	/**
	 * Returns a boxed value whose type depends on the kind: `Integer` for U8, S8, S32 and BITS,
	 * and `Long` for U32 and U64. It returns `Boolean` for BIT, `String` for F32 and STR, `byte[]`
	 * for BYTES and `int[]` for DATE and the array kinds. `decode` relies on these types in its
	 * casts.
	 */
	private static Object read(byte[] d, Field f)
	{
		int o = f.offset;
		return switch (f.kind)
		{
			// Masking gives 0 to 255, while S8 below keeps the sign and gives -128 to 127.
			case U8 -> d[o] & 0xFF;
			case S8 -> (int)d[o];
			case U16 -> SwitchPokeCrypto.u16(d, o);
			case U32 -> SwitchPokeCrypto.u32(d, o);
			// Narrowing the 32-bit value to `int` makes values of 0x80000000 and above negative.
			case S32 -> (int)SwitchPokeCrypto.u32(d, o);
			// The low word is at `o` and the high word at `o + 4`; the widening to `long` happens
			// before the shift, so the high word lands in bits 32–63.
			case U64 -> SwitchPokeCrypto.u32(d, o) | (SwitchPokeCrypto.u32(d, o + 4) << 32);
			// The float is returned as its decimal string rather than as a number.
			case F32 -> Float.toString(Float.intBitsToFloat((int)SwitchPokeCrypto.u32(d, o)));
			case BIT -> ((d[o] >> f.first) & 1) == 1;
			// The byte is masked to unsigned before shifting. For example, 0x8C read as metLevel
			// (shift 0, mask 0x7F) gives 12, and read as otGender (shift 7, mask 1) gives 1.
			case BITS -> ((d[o] & 0xFF) >> f.first) & f.second;
			// Always decodes a fixed 12 UTF-16 units starting at the offset, whatever count
			// `first` holds.
			case STR -> SwitchRecordCodec.name(d, o, 12);
			// Copies `first` bytes, so the result does not share the input array.
			case BYTES -> java.util.Arrays.copyOfRange(d, o, o + f.first);
			case DATE -> new int[] {d[o] & 0xFF, d[o + 1] & 0xFF, d[o + 2] & 0xFF};
			case U8ARR ->
			{
				int[] a = new int[f.first];
				for (int i = 0; i < a.length; i++)
					a[i] = d[o + i] & 0xFF;
				yield a;
			}
			// Elements are read at a stride of 2 bytes; 4 moves from 0x72, for example, occupy
			// 0x72 to 0x79.
			case U16ARR ->
			{
				int[] a = new int[f.first];
				for (int i = 0; i < a.length; i++)
					a[i] = SwitchPokeCrypto.u16(d, o + 2 * i);
				yield a;
			}
		};
	}

	/**
	 * Writes one `key=value` line per entry in the map's iteration order. `int[]` values are
	 * written as bracketed lists and `byte[]` values as hex. Everything else goes through
	 * `String.valueOf`, so a null value is written as "null".
	 */
	public static String toString(Map<String, Object> fields)
	{
		StringBuilder sb = new StringBuilder();
		for (var e : fields.entrySet())
		{
			Object v = e.getValue();
			String s = v instanceof int[] a ? java.util.Arrays.toString(a)
					: v instanceof byte[] b ? hex(b) : String.valueOf(v);
			sb.append(e.getKey()).append('=').append(s).append('\n');
		}
		return sb.toString();
	}

	/** Lowercase hex, used for raw byte fields. */
	static String hex(byte[] b)
	{
		// The `%02x` conversion on a `byte` prints it unsigned in two digits. For example, the
		// bytes {0x0A, (byte)0xFF} give "0aff".
		StringBuilder sb = new StringBuilder();
		for (byte v : b)
			sb.append(String.format("%02x", v));
		return sb.toString();
	}
}
