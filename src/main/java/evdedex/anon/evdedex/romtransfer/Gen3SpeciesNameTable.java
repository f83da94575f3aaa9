package evdedex.anon.evdedex.romtransfer;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Reads Gen III species names straight out of a .gba ROM.
 *
 * The base address of the name table is found by shape: a '?????'
 * placeholder entry followed by a run of entries that look like real
 * names. Without a usable ROM the embedded vanilla names are used.
 */
public final class Gen3SpeciesNameTable {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final int ENTRY_SIZE = 11;
	private static final int MAX_SPECIES_SCAN = 2048;
	/**
	 * Min run length of clean entries that has to line up right after
	 * a '?????' placeholder before we take it as the real table base.
	 */
	private static final int VALIDATION_RUN = 50;

	private static final Map<Path, Map<Integer, String>> CACHE = RomCaches.oldestOut(32);
	private static final Map<Integer, String> VANILLA_FALLBACK = buildVanillaFallback();

	private Gen3SpeciesNameTable() {}

	/* The vanilla Gen III names (index to name), no ROM needed. */
	public static Map<Integer, String> vanillaNames() {
		return VANILLA_FALLBACK;
	}

	/* Species names for one source. Gaia without a ROM image uses its
	 * own name table when one is available; everything else reads the
	 * ROM, or falls back to the vanilla names. */
	public static Map<Integer, String> namesFor(RomPokemonRecord.SourceGame game, Path romPath) {
		if (game == RomPokemonRecord.SourceGame.GAIA
				&& !isRomImage(romPath) && !GaiaTables.speciesNames().isEmpty()) {
			return GaiaTables.speciesNames();
		}
		return namesFor(romPath);
	}

/* Whether a (normalized) path is a ROM image, so the file is only
 * inspected once. */
private static final Map<Path, Boolean> ROM_IMAGE = new RomCaches.Bounded<>(64);

/* A Gen III ROM image: at least 1 MiB, with the fixed header byte
 * 0x96 at offset 0xB2. */
public static boolean isRomImage(Path path) {
	if (path == null) return false;
	// Results are cached both ways. A path once judged not a ROM stays false for as long as its
	// entry lives.
	return ROM_IMAGE.computeIfAbsent(path.toAbsolutePath().normalize(), p -> {
		try {
			if (!Files.isRegularFile(p) || Files.size(p) < 0x100000L) return false;
			try (InputStream in = Files.newInputStream(p)) {
				byte[] head = in.readNBytes(0xB3);
				// readNBytes can return fewer bytes than asked at end of stream, hence the length
				// check before indexing.
				return head.length == 0xB3 && (head[0xB2] & 0xFF) == 0x96;
			}
		} catch (IOException unreadable) {
			return false;
		}
	});
}

	public static Map<Integer, String> namesFor(Path romPath) {
		if (!isRomImage(romPath)) return VANILLA_FALLBACK;

		// This cache is keyed by the path as given, while ROM_IMAGE uses the normalised absolute
		// path. Two spellings of one file are therefore read and cached separately.
		Map<Integer, String> cached = CACHE.get(romPath);
		if (cached != null) return cached;

		Map<Integer, String> result = new HashMap<>();
		try {
			byte[] rom = Files.readAllBytes(romPath);
			int tableBase = findTableBase(rom);
			if (tableBase >= 0) {
				for (int idx = 0; idx < MAX_SPECIES_SCAN; idx++) {
					int off = tableBase + idx * ENTRY_SIZE;
					if (off + ENTRY_SIZE > rom.length) break;
					result.put(idx, RadicalRedSaveReader.decodeGen3Text(rom, off, ENTRY_SIZE));
				}
				/* The scan can run past the species names into the move
				 * table. Wherever POUND/KARATE CHOP sits, everything from
				 * the slot before it on is move data, not species. */
				int moveTableStart = findMoveTableStart(result, MAX_SPECIES_SCAN);
				if (moveTableStart > 0) {
					result.keySet().removeIf(idx -> idx >= moveTableStart);
					LOGGER.info("[transfershit] species names end at index {} in {} - the move table follows", moveTableStart - 1, romPath.getFileName());
				}
			}
		} catch (IOException e) {
			// Unreadable ROM: empty map, everything falls back to vanilla.
		}

		// An empty result, from no table found or an IOException, caches the vanilla map, so that
		// path is not read again while it stays cached.
		Map<Integer, String> resolved = result.isEmpty()
			? VANILLA_FALLBACK
			: Collections.unmodifiableMap(result);
		CACHE.put(romPath, resolved);
		return resolved;
	}

/* Index of the slot right before the first POUND entry followed by a
 * KARATE... entry, or -1 if there is none. */
private static int findMoveTableStart(Map<Integer, String> names, int scanned) {
	// Starting at 1 keeps i - 1 from going negative. A hit at i = 1 returns 0, and the caller
	// ignores that because it only trims when the start is greater than 0.
	for (int i = 1; i + 2 <= scanned; i++) {
		String pound = squash(names.get(i));
		String karate = squash(names.get(i + 1));
		// squash drops spaces and upper-cases, so "Karate Chop" and "KARATECHOP" both match.
		if (pound.equals("POUND") && karate.startsWith("KARATE")) {
			return i - 1;
		}
	}
	return -1;
}

private static String squash(String name) {
	return name == null ? "" : name.replace(" ", "").toUpperCase(Locale.ROOT);
}

	private static int findTableBase(byte[] rom) {
		/* Every placeholder followed by a clean run gets recorded, not
		 * just the first. A candidate that lies inside another
		 * candidate's table (on the same entry grid) is skipped; of the
		 * rest, the one with the most name-like entries wins. */
		List<int[]> candidates = new ArrayList<>();
		// The placeholder plus VALIDATION_RUN entries must fit, which is 11 * 51 = 561 bytes from
		// i.
		for (int i = 0; i + ENTRY_SIZE * (VALIDATION_RUN + 1) <= rom.length; i++) {
			if (!isPlaceholderEntry(rom, i)) continue;

			int consecutive = 0;
			while (consecutive < VALIDATION_RUN
				&& looksLikeNameEntry(rom, i + ENTRY_SIZE * (consecutive + 1))) {
				consecutive++;
			}
			if (consecutive >= VALIDATION_RUN) {
				int score = 0;
				// The score covers up to 2047 following slots. Slots past the end of the ROM score
				// nothing, because looksLikeNameEntry rejects them.
				for (int k = 1; k < MAX_SPECIES_SCAN; k++) {
					if (looksLikeNameEntry(rom, i + ENTRY_SIZE * k)) score++;
				}
				candidates.add(new int[] { i, score });
				// This jumps past the validated run. The loop's i++ then resumes one byte after
				// the last checked entry starts.
				i += ENTRY_SIZE * consecutive; // don't re-examine this run's own slots
			}
		}

		int best = -1;
		int bestScore = -1;
		for (int[] candidate : candidates) {
			boolean interior = false;
			for (int[] other : candidates) {
				int delta = candidate[0] - other[0];
				// A candidate that lies a whole number of entries after another, fewer than
				// MAX_SPECIES_SCAN entries on, is inside that table. For example, a base 5 * 11
				// bytes past another base is skipped.
				if (delta > 0 && delta % ENTRY_SIZE == 0 && delta / ENTRY_SIZE < MAX_SPECIES_SCAN) {
					interior = true;
					break;
				}
			}
			// The strict comparison means that on equal scores the earlier offset in the ROM wins.
			if (!interior && candidate[1] > bestScore) {
				bestScore = candidate[1];
				best = candidate[0];
			}
		}
		return best;
	}

	private static boolean looksLikeNameEntry(byte[] rom, int off) {
		if (off + ENTRY_SIZE > rom.length) return false;
		int letters = 0;
		for (int i = 0; i < ENTRY_SIZE; i++) {
			int c = rom[off + i] & 0xFF;
			// 0xFF ends the entry, so bytes after it are never checked.
			if (c == 0xFF) break;
			boolean printable = (c >= 0xBB && c <= 0xEE)
				|| (c == 0x00)
				|| (c >= 0xA1 && c <= 0xBA);
			if (!printable) return false;
			if (c >= 0xBB && c <= 0xEE) letters++;
		}
		// At least two bytes from the letter range are required, so entries made only of 0x00 or
		// 0xA1..0xBA bytes are rejected.
		return letters >= 2;
	}

	private static boolean isPlaceholderEntry(byte[] rom, int off) {
		if (off + ENTRY_SIZE > rom.length) return false;
		int questionMarks = 0;
		for (int i = 0; i < 10; i++) {
			if ((rom[off + i] & 0xFF) != 0xAC) break;
			questionMarks++;
		}
		// A placeholder is 1 to 10 bytes of 0xAC followed by 0xFF. With all 10 it checks byte 10,
		// which is still inside the 11-byte entry.
		return questionMarks >= 1 && (rom[off + questionMarks] & 0xFF) == 0xFF;
	}

	/* Vanilla Gen III species names in internal table index order,
	 * baked in as strings. Used whenever no ROM table is available. */
	private static Map<Integer, String> buildVanillaFallback() {
		String packed = ""
			+ "??????????|BULBASAUR|IVYSAUR|VENUSAUR|CHARMANDER|CHARMELEON|CHARIZARD|"
			+ "SQUIRTLE|WARTORTLE|BLASTOISE|CATERPIE|METAPOD|BUTTERFREE|WEEDLE|KAKUNA|"
			+ "BEEDRILL|PIDGEY|PIDGEOTTO|PIDGEOT|RATTATA|RATICATE|SPEAROW|FEAROW|EKANS|"
			+ "ARBOK|PIKACHU|RAICHU|SANDSHREW|SANDSLASH|NIDORAN-F|NIDORINA|NIDOQUEEN|"
			+ "NIDORAN-M|NIDORINO|NIDOKING|CLEFAIRY|CLEFABLE|VULPIX|NINETALES|JIGGLYPUFF|"
			+ "WIGGLYTUFF|ZUBAT|GOLBAT|ODDISH|GLOOM|VILEPLUME|PARAS|PARASECT|VENONAT|"
			+ "VENOMOTH|DIGLETT|DUGTRIO|MEOWTH|PERSIAN|PSYDUCK|GOLDUCK|MANKEY|PRIMEAPE|"
			+ "GROWLITHE|ARCANINE|POLIWAG|POLIWHIRL|POLIWRATH|ABRA|KADABRA|ALAKAZAM|"
			+ "MACHOP|MACHOKE|MACHAMP|BELLSPROUT|WEEPINBELL|VICTREEBEL|TENTACOOL|"
			+ "TENTACRUEL|GEODUDE|GRAVELER|GOLEM|PONYTA|RAPIDASH|SLOWPOKE|SLOWBRO|"
			+ "MAGNEMITE|MAGNETON|FARFETCHD|DODUO|DODRIO|SEEL|DEWGONG|GRIMER|MUK|"
			+ "SHELLDER|CLOYSTER|GASTLY|HAUNTER|GENGAR|ONIX|DROWZEE|HYPNO|KRABBY|"
			+ "KINGLER|VOLTORB|ELECTRODE|EXEGGCUTE|EXEGGUTOR|CUBONE|MAROWAK|HITMONLEE|"
			+ "HITMONCHAN|LICKITUNG|KOFFING|WEEZING|RHYHORN|RHYDON|CHANSEY|TANGELA|"
			+ "KANGASKHAN|HORSEA|SEADRA|GOLDEEN|SEAKING|STARYU|STARMIE|MR-MIME|SCYTHER|"
			+ "JYNX|ELECTABUZZ|MAGMAR|PINSIR|TAUROS|MAGIKARP|GYARADOS|LAPRAS|DITTO|EEVEE|"
			+ "VAPOREON|JOLTEON|FLAREON|PORYGON|OMANYTE|OMASTAR|KABUTO|KABUTOPS|"
			+ "AERODACTYL|SNORLAX|ARTICUNO|ZAPDOS|MOLTRES|DRATINI|DRAGONAIR|DRAGONITE|"
			+ "MEWTWO|MEW|CHIKORITA|BAYLEEF|MEGANIUM|CYNDAQUIL|QUILAVA|TYPHLOSION|"
			+ "TOTODILE|CROCONAW|FERALIGATR|SENTRET|FURRET|HOOTHOOT|NOCTOWL|LEDYBA|"
			+ "LEDIAN|SPINARAK|ARIADOS|CROBAT|CHINCHOU|LANTURN|PICHU|CLEFFA|IGGLYBUFF|"
			+ "TOGEPI|TOGETIC|NATU|XATU|MAREEP|FLAAFFY|AMPHAROS|BELLOSSOM|MARILL|"
			+ "AZUMARILL|SUDOWOODO|POLITOED|HOPPIP|SKIPLOOM|JUMPLUFF|AIPOM|SUNKERN|"
			+ "SUNFLORA|YANMA|WOOPER|QUAGSIRE|ESPEON|UMBREON|MURKROW|SLOWKING|MISDREAVUS|"
			+ "UNOWN|WOBBUFFET|GIRAFARIG|PINECO|FORRETRESS|DUNSPARCE|GLIGAR|STEELIX|"
			+ "SNUBBULL|GRANBULL|QWILFISH|SCIZOR|SHUCKLE|HERACROSS|SNEASEL|TEDDIURSA|"
			+ "URSARING|SLUGMA|MAGCARGO|SWINUB|PILOSWINE|CORSOLA|REMORAID|OCTILLERY|"
			+ "DELIBIRD|MANTINE|SKARMORY|HOUNDOUR|HOUNDOOM|KINGDRA|PHANPY|DONPHAN|"
			+ "PORYGON2|STANTLER|SMEARGLE|TYROGUE|HITMONTOP|SMOOCHUM|ELEKID|MAGBY|"
			+ "MILTANK|BLISSEY|RAIKOU|ENTEI|SUICUNE|LARVITAR|PUPITAR|TYRANITAR|LUGIA|"
			+ "HO-OH|CELEBI||||||||||||||||||||||||||TREECKO|GROVYLE|SCEPTILE|"
			+ "TORCHIC|COMBUSKEN|BLAZIKEN|MUDKIP|MARSHTOMP|SWAMPERT|POOCHYENA|MIGHTYENA|"
			+ "ZIGZAGOON|LINOONE|WURMPLE|SILCOON|BEAUTIFLY|CASCOON|DUSTOX|LOTAD|LOMBRE|"
			+ "LUDICOLO|SEEDOT|NUZLEAF|SHIFTRY|NINCADA|NINJASK|SHEDINJA|TAILLOW|SWELLOW|"
			+ "SHROOMISH|BRELOOM|SPINDA|WINGULL|PELIPPER|SURSKIT|MASQUERAIN|WAILMER|"
			+ "WAILORD|SKITTY|DELCATTY|KECLEON|BALTOY|CLAYDOL|NOSEPASS|TORKOAL|SABLEYE|"
			+ "BARBOACH|WHISCASH|LUVDISC|CORPHISH|CRAWDAUNT|FEEBAS|MILOTIC|CARVANHA|"
			+ "SHARPEDO|TRAPINCH|VIBRAVA|FLYGON|MAKUHITA|HARIYAMA|ELECTRIKE|MANECTRIC|"
			+ "NUMEL|CAMERUPT|SPHEAL|SEALEO|WALREIN|CACNEA|CACTURNE|SNORUNT|GLALIE|"
			+ "LUNATONE|SOLROCK|AZURILL|SPOINK|GRUMPIG|PLUSLE|MINUN|MAWILE|MEDITITE|"
			+ "MEDICHAM|SWABLU|ALTARIA|WYNAUT|DUSKULL|DUSCLOPS|ROSELIA|SLAKOTH|VIGOROTH|"
			+ "SLAKING|GULPIN|SWALOT|TROPIUS|WHISMUR|LOUDRED|EXPLOUD|CLAMPERL|HUNTAIL|"
			+ "GOREBYSS|ABSOL|SHUPPET|BANETTE|SEVIPER|ZANGOOSE|RELICANTH|ARON|LAIRON|"
			+ "AGGRON|CASTFORM|VOLBEAT|ILLUMISE|LILEEP|CRADILY|ANORITH|ARMALDO|RALTS|"
			+ "KIRLIA|GARDEVOIR|BAGON|SHELGON|SALAMENCE|BELDUM|METANG|METAGROSS|"
			+ "REGIROCK|REGICE|REGISTEEL|KYOGRE|GROUDON|RAYQUAZA|LATIAS|LATIOS|JIRACHI|"
			+ "DEOXYS|CHIMECHO";
		// The -1 limit keeps empty pieces, including trailing ones, so every later name keeps its
		// index. Empty slots get no key.
		String[] names = packed.split("\\|", -1);
		Map<Integer, String> result = new HashMap<>();
		for (int index = 0; index < names.length; index++) {
			if (!names[index].isEmpty()) result.put(index, names[index]);
		}
		// Alignment guard for the packed list. The empty run after CELEBI (251) pads the gap so
		// TREECKO lands at 277, and NUZLEAF at 299 follows from that. A name added or a pipe
		// dropped makes this throw during class initialisation, so the whole class fails to load.
		if ("NUZLEAF".equals(result.get(299)) && "CLAMPERL".equals(result.get(373)) && "SALAMENCE".equals(result.get(397))) {
			return Collections.unmodifiableMap(result);
		}
		throw new IllegalStateException("Embedded Gen III species table is misaligned.");
	}

	/* Whether a ROM's species names are the retail ones, per path. A ROM
	 * counts as retail when its names mostly agree with the vanilla
	 * table and no named species sits past the retail roster end. */
	private static final Map<Path, Boolean> VANILLA_ROM = RomCaches.oldestOut(64);
	/* How many names may differ from vanilla on a retail ROM. */
	private static final int VANILLA_DISAGREEMENT_ALLOWANCE = 10;
	/* Highest index a retail ROM has a species name at. */
	private static final int RETAIL_ROSTER_END = 420;

	private static String alphanumeric(String name) {
		return name == null ? "" : name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
	}

	/**
	 * synchronized guards this method's cache check and fill. namesFor itself is not synchronized.
	 */
	public static synchronized boolean looksLikeRetailRom(Path romPath) {
		if (romPath == null) return false;
		Boolean known = VANILLA_ROM.get(romPath);
		if (known != null) return known;

		boolean vanilla;
		try {
		// A path that is not a ROM image gets VANILLA_FALLBACK back, which agrees with itself, so
		// it counts as retail.
		Map<Integer, String> rom = namesFor(romPath);
			if (rom.isEmpty() || (rom == VANILLA_FALLBACK && isRomImage(romPath))) {
			vanilla = false;
		} else {
			int disagreements = 0;
			for (Map.Entry<Integer, String> entry : VANILLA_FALLBACK.entrySet()) {
				String expected = entry.getValue();
				if (expected == null || expected.isEmpty() || expected.startsWith("?")) continue;
				String actual = rom.get(entry.getKey());
				// Missing names are not counted as disagreements, so a short ROM table can still
				// count as retail.
				if (actual == null || actual.isEmpty()) continue; // truncated table
				if (!alphanumeric(actual).equals(alphanumeric(expected))) disagreements++;
			}
			int highest = 0;
			for (Map.Entry<Integer, String> entry : rom.entrySet()) {
				String name = entry.getValue();
				if (name == null || name.isEmpty() || name.startsWith("?")) continue;
				if (entry.getKey() > highest) highest = entry.getKey();
			}
			// Up to 10 mismatches are tolerated. Any named species at index 421 or above makes the
			// ROM non-retail.
			vanilla = disagreements <= VANILLA_DISAGREEMENT_ALLOWANCE
				&& highest <= RETAIL_ROSTER_END;
		}
	} catch (RuntimeException unreadable) {
		/* A ROM that breaks the reader counts as not retail. */
		vanilla = false;
	}
		VANILLA_ROM.put(romPath, vanilla);
		return vanilla;
	}
}
