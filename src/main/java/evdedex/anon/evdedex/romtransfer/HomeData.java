package evdedex.anon.evdedex.romtransfer;

import java.util.EnumMap;
import java.util.Map;

/**
 * The HOME format records' own game data: PersonalInfo (base stats, growth rate,
 * abilities, alternate forms), level-up learn sets, base PP and the dummied-move
 * tables, plus HOME's Chinese species names.
 */
public final class HomeData {
	private HomeData() {
	}

	/** The games a HOME record can be received into, with their table files and limits. */
	public enum Game {
		//           entry  personal         learnset         pp            dummied         maxSpecies maxMove maxBall
		SWSH(176, "personal_swsh.bin", "lvlmove_swsh.pkl", "pp_gen8.bin",   "dummied_gen8.bin",  898, 826, 26),
		BDSP( 68, "personal_bdsp.bin", "lvlmove_bdsp.pkl", "pp_gen8.bin",   "dummied_gen8b.bin", 493, 826, 37),
		PLA (176, "personal_la.bin",   "lvlmove_la.pkl",   "pp_gen8a.bin",  "dummied_gen8a.bin", 905, 850, 37),
		SV  ( 80, "personal_sv.bin",   "lvlmove_sv.pkl",   "pp_gen9.bin",   "dummied_gen9.bin", 1025, 919, 26),
		ZA  ( 80, "personal_za.bin",   "lvlmove_za.pkl",   "pp_gen9a.bin",  "dummied_gen9a.bin", 1000, 920, 37);

		public final int entrySize;
		final String personalFile, learnFile, ppFile, dummiedFile;
		/** National-dex ceiling of the game's species table. */
		public final int maxSpecies;
		/** Highest valid move id. */
		public final int maxMove;
		/** Highest valid ball id. */
		public final int maxBall;

		Game(int entrySize, String personal, String learn, String pp, String dummied,
				int maxSpecies, int maxMove, int maxBall) {
			this.entrySize = entrySize;
			personalFile = personal;
			learnFile = learn;
			ppFile = pp;
			dummiedFile = dummied;
			this.maxSpecies = maxSpecies;
			this.maxMove = maxMove;
			this.maxBall = maxBall;
		}
	}

	/** A HOME game data file. Read from {@code romtransfer.home.data} when that names a directory holding it, else bundled. */
	static byte[] bytes(String name) {
		try {
			String p = System.getProperty("romtransfer.home.data");
			// The directory is checked per file, so files missing from it still come from the
			// bundled copies.
			if (p != null && java.nio.file.Files.exists(java.nio.file.Path.of(p).resolve(name)))
				return java.nio.file.Files.readAllBytes(java.nio.file.Path.of(p).resolve(name));
			try (var in = HomeData.class.getResourceAsStream("/data/romtransfer/home/" + name)) {
				// getResourceAsStream returns null for a missing resource.
				if (in == null) throw new java.io.IOException("missing HOME data file " + name);
				return in.readAllBytes();
			}
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	// Loaded on first use of any table.
	private static final class H {
		static final Map<Game, byte[]> PERSONAL = new EnumMap<>(Game.class);
		static final Map<Game, byte[]> LEARN = new EnumMap<>(Game.class);
		static final Map<Game, byte[]> PP = new EnumMap<>(Game.class);
		static final Map<Game, byte[]> DUMMIED = new EnumMap<>(Game.class);
		static final byte[] MASTERY_LA = bytes("mastery_la.pkl");
		static final String[] ZH_HANS = lines("species_zh_hans.txt"), ZH_HANT = lines("species_zh_hant.txt");
		static {
			for (Game g : Game.values()) {
				PERSONAL.put(g, bytes(g.personalFile));
				LEARN.put(g, bytes(g.learnFile));
				PP.put(g, bytes(g.ppFile));
				DUMMIED.put(g, bytes(g.dummiedFile));
				if (PERSONAL.get(g).length % g.entrySize != 0)
					throw new IllegalStateException(g + " personal size");
				// The learn-set file's header count at offset 2 must equal the number of personal
				// rows, because both tables are indexed by the same resolved form index.
				int count = u16(LEARN.get(g), 2);
				if (count != PERSONAL.get(g).length / g.entrySize)
					throw new IllegalStateException(g + " learnset count " + count);
			}
		}
		static String[] lines(String name) {
			String s = new String(bytes(name), java.nio.charset.StandardCharsets.UTF_8);
			// Drop a leading byte-order mark so that entry 0 is not polluted.
			if (!s.isEmpty() && s.charAt(0) == '\uFEFF') s = s.substring(1);
			// A limit of -1 keeps trailing empty lines, so the array index stays equal to the
			// species number.
			String[] l = s.split("\n", -1);
			// Accept CRLF files by trimming the trailing carriage return.
			for (int i = 0; i < l.length; i++) if (l[i].endsWith("\r")) l[i] = l[i].substring(0, l[i].length() - 1);
			return l;
		}
	}

	// Little-endian unsigned 16-bit read.
	static int u16(byte[] d, int o) {
		// Little-endian: bytes 0x34, 0x12 at o and o+1 give 0x1234. Reads o and o+1, so o must be
		// at most d.length - 2.
		return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8;
	}

	/** One personal-table row. */
	public static final class Personal {
		public final Game game;
		private final byte[] t;
		private final int o;
		public final int index;

		/** {@code index} is the resolved entry index (see {@link HomeData#formIndex}). */
		Personal(Game game, int index) {
			this.game = game;
			this.t = H.PERSONAL.get(game);
			this.index = index;
			// The row offset is not range-checked here. index must be below entryCount(game).
			this.o = index * game.entrySize;
		}

		private int b(int off) {
			return t[o + off] & 0xFF;
		}

		private boolean sv() {
			return game == Game.SV || game == Game.ZA;
		}

		public int[] baseStats() {
			return new int[] {b(0), b(1), b(2), b(3), b(4), b(5)};
		}

		public int type1() {
			return b(6);
		}

		public int type2() {
			return b(7);
		}

		public int genderRatio() {
			return b(sv() ? 12 : 18);
		}

		public int baseFriendship() {
			return b(sv() ? 14 : 20);
		}

		public int expGrowth() {
			return b(sv() ? 15 : 21);
		}

		public int ability(int slot) {
			int base = sv() ? 18 : 24;
			// slot is 0..2, two bytes each.
			return u16(t, o + base + 2 * slot);
		}

		/** Index of the first alternate-form entry; form n lives at formStatsIndex + n - 1. */
		public int formStatsIndex() {
			return u16(t, o + (sv() ? 24 : 30));
		}

		public int formCount() {
			return b(sv() ? 26 : 32);
		}

		public int height() {
			return u16(t, o + (sv() ? 32 : 36));
		}

		public int weight() {
			return u16(t, o + (sv() ? 34 : 38));
		}

		/** SWSH/PLA: bit 6 of byte 33. BDSP has no such field and is always present. SV/ZA: byte 28 nonzero. */
		public boolean presentFlag() {
			return switch (game) {
				case SWSH, PLA -> (b(33) >> 6 & 1) == 1;
				case BDSP -> true;
				case SV, ZA -> b(28) != 0;
			};
		}

		/** A non-base form exists iff formStatsIndex is set and the form is below formCount. */
		public boolean hasForm(int form) {
			// Form 0 is never an alternate form.
			return form != 0 && formStatsIndex() > 0 && form < formCount();
		}
	}

	public static int entryCount(Game g) {
		return H.PERSONAL.get(g).length / g.entrySize;
	}

	// ---- form resolution ----

	/**
	 * Personal-table index for a species+form pair. Alternate forms sit at
	 * {@code formStatsIndex + (form-1)}; a form the table does not have falls
	 * back to the base entry. A species outside the table gives 0.
	 */
	public static int formIndex(Game g, int species, int form) {
		// Out-of-range species resolve to row 0.
		if (species < 0 || species > g.maxSpecies) return 0;
		Personal p = new Personal(g, species);
		if (!p.hasForm(form)) return species;
		// Example: formStatsIndex 1000 and form 2 give row 1001.
		return p.formStatsIndex() + form - 1;
	}

	public static Personal personal(Game g, int species, int form) {
		return new Personal(g, formIndex(g, species, form));
	}

	// ---- PersonalInfo.IsPresentInGame, per format ----

	/**
	 * Whether species+form exists in the game. BDSP has no present flag, so any
	 * base form or form the table knows counts; other games read the flag of the
	 * form's own entry.
	 */
	public static boolean isPresentInGame(Game g, int species, int form) {
		// Species 0 is never present.
		if (species <= 0 || species > g.maxSpecies) return false; // dex limit
		Personal base = new Personal(g, species);
		if (g == Game.BDSP) {
			// Table presence = base form, or a form the table knows about.
			return form == 0 || base.hasForm(form);
		}
		if (form == 0) return base.presentFlag();
		if (!base.hasForm(form)) return false;
		// The alternate form's own row carries its presence flag, not the base row.
		return personal(g, species, form).presentFlag();
	}

	// ---- level-up learn sets ----

	public record Learnset(int[] moves, int[] levels) {
	}

	private static Learnset learnset(byte[] pkl, int index) {
		int count = u16(pkl, 2);
		// A missing index gives an empty learn set rather than an exception.
		if (index < 0 || index >= count) return new Learnset(new int[0], new int[0]);
		// The offset table starts at 4 and needs count + 1 entries, since entry index ends where
		// index + 1 begins.
		int s = u16(pkl, 4 + index * 2), e = u16(pkl, 4 + index * 2 + 2);
		// Each entry holds n u16 moves followed by n level bytes, 3 bytes per move. For example, e
		// - s = 12 gives n = 4: moves at s..s+7 and levels at s+8..s+11.
		int n = (e - s) / 3;
		int[] m = new int[n], l = new int[n];
		for (int i = 0; i < n; i++) {
			m[i] = u16(pkl, s + i * 2);
			l[i] = pkl[s + n * 2 + i] & 0xFF;
		}
		return new Learnset(m, l);
	}

	public static Learnset learnset(Game g, int species, int form) {
		return learnset(H.LEARN.get(g), formIndex(g, species, form));
	}

	/** PLA mastery move table, in the learn-set layout. */
	public static Learnset masteryLA(int species, int form) {
		return learnset(H.MASTERY_LA, formIndex(Game.PLA, species, form));
	}

	// ---- moves at a level ----

	/**
	 * The last (up to) four moves learned by level-up at the given level, in the
	 * game's learn-set sort order, deduplicated and rotated into slot order.
	 */
	public static int[] encounterMoves(Game g, int species, int form, int level) {
		Learnset ls = learnset(g, species, form);
		int n = ls.moves.length;
		// Sort positions rather than moves, so that ties can be ordered by table position.
		Integer[] idx = new Integer[n];
		for (int i = 0; i < n; i++) idx[i] = i;
		java.util.Arrays.sort(idx, (x, y) -> {
			int lx = ls.levels[x], ly = ls.levels[y];
			if (lx != ly) return Integer.compare(lx, ly);
			return switch (g) {
				case PLA -> Integer.compare(y, x); // reverse table order
				// SV base-level moves (level <= 1) sort by move id ascending.
				case SV -> lx <= 1 ? Integer.compare(ls.moves[x], ls.moves[y]) : Integer.compare(x, y);
				default -> Integer.compare(x, y); // table order
			};
		});
		int[] moves = new int[4];
		int ctr = 0;
		for (int k = 0; k < n; k++) {
			int i = idx[k];
			// The break is valid only because idx is sorted by ascending level.
			if (ls.levels[i] > level) break;
			int m = ls.moves[i];
			// Move id 0 is an empty entry and never takes a slot.
			if (m == 0) continue;
			boolean has = false;
			for (int x : moves) if (x == m) { has = true; break; }
			// The four slots form a ring: the fifth distinct move overwrites slot 0. The duplicate
			// check only sees the four moves currently held.
			if (!has) moves[ctr++ & 3] = m;
		}
		// Rotate left by ctr & 3 so the oldest kept move ends in slot 0. For six moves A..F the
		// ring is [E,F,C,D]; two rotations give [C,D,E,F].
		if (ctr > 4) {
			int r = ctr & 3;
			for (int i = 0; i < r; i++) { // rotate left
				int f = moves[0];
				System.arraycopy(moves, 1, moves, 0, 3);
				moves[3] = f;
			}
		}
		return moves;
	}

	/**
	 * Last four moves in table order whose level requirement is met, skipping
	 * requirement-0 entries.
	 */
	public static int[] encounterMovesPkhex(Game g, int species, int form, int level) {
		Learnset ls = learnset(g, species, form);
		int[] moves = new int[4];
		int ctr = 0;
		for (int i = 0; i < ls.moves.length; i++) {
			int req = ls.levels[i];
			// Level 0 entries are skipped without ending the scan. The break below assumes the
			// table is ascending by level.
			if (req < 1) continue;
			if (req > level) break;
			int m = ls.moves[i];
			boolean has = false;
			for (int v : moves) if (v == m) { has = true; break; }
			if (!has) moves[ctr++ & 3] = m;
		}
		if (ctr > 4) {
			int r = ctr & 3;
			for (int i = 0; i < r; i++) {
				int f = moves[0];
				System.arraycopy(moves, 1, moves, 0, 3);
				moves[3] = f;
			}
		}
		return moves;
	}

	// ---- PP tables ----

	public static int basePP(Game g, int move) {
		byte[] t = H.PP.get(g);
		// Ids outside the table have base PP 0.
		return move >= 0 && move < t.length ? t[move] & 0xFF : 0;
	}

	/** Max PP with the given number of PP Ups. */
	public static int maxPP(Game g, int move, int ppUps) {
		// Integer math, each PP Up adds a fifth: base 35 with 3 ups gives 35 * 8 / 5 = 56. Base 5
		// with 1 up gives 6.
		return basePP(g, move) * (5 + ppUps) / 5;
	}

	/** A move id the game cannot actually use even though it is in the move table. */
	public static boolean isDummied(Game g, int move) {
		byte[] t = H.DUMMIED.get(g);
		int off = move >> 3;
		// One bit per move id, least significant bit first: move 13 is bit 5 of byte 1. Ids past
		// the end of the table are not dummied.
		return off < t.length && (t[off] & (1 << (move & 7))) != 0;
	}

	// ---- species name import ----

	public static String speciesNameImportHome(int species, int language) {
		// Simplified/traditional Chinese names come from HOME's own lists.
		if (language == 9 || language == 10) {
			String[] n = language == 9 ? H.ZH_HANS : H.ZH_HANT;
			// Species outside the list give an empty name.
			return species >= 0 && species < n.length ? n[species] : "";
		}
		return UpwardData.speciesName(species, language);
	}

	// ---- level from experience (shared with the mainline files via UpwardData) ----

	public static int levelFromExp(int growth, long exp) {
		return UpwardData.levelFromExp(growth, exp);
	}
}
