package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.Family;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import evdedex.anon.evdedex.romtransfer.expansion.ExpansionRom;
import evdedex.anon.evdedex.romtransfer.pmd.PmdPokemon;

/**
 * Resolves the icon for an imported pokemon, in layers, each of which is
 * allowed to be incomplete.
 *
 * <ol>
 *   <li>{@link #builtIn} - built-in art keyed by {@code sourceGame} + the game's
 *       own species key.</li>
 *   <li>{@link #nationalDex} - fallback keyed by national dex, for the families
 *       it is gated to.</li>
 * </ol>
 */
public final class RomIconPaths {
	private RomIconPaths() {}

	/**
	 * Pads the number to at least three digits, so pack "gen5" and 7 give
	 * "textures/rom_icons/gen5/007.png", while 1000 stays "1000.png".
	 */
	private static String png(String pack, int dex) {
		return "textures/rom_icons/" + pack + "/" + String.format(Locale.ROOT, "%03d", dex) + ".png";
	}

	/**
	 * The built-in art for a species from a given ROM, or null when we hold none for
	 * it. {@code speciesKey} is interpreted per game.
	 */
	public static String builtIn(SourceGame game, int speciesKey) {
		// A negative key never maps to art; key 0 is passed through to the pack lookup.
		if (game == null || speciesKey < 0) {
			return null;
		}
		// Games with no case here fall to default and get no built-in art.
		String pack = switch (game) {
			case RUBY, SAPPHIRE -> "ruby";
			case EMERALD -> "emerald";
			case FIRERED, LEAFGREEN -> "firered";

			case DIAMOND, PEARL, PLATINUM, RENEGADE_PLATINUM, HEARTGOLD, SOULSILVER -> "soulsilver";
			case BLACK, WHITE, BLACK2, WHITE2, VOLT_WHITE_2_REDUX, BLAZE_BLACK_2_REDUX -> "gen5";
			case POKEMON_X, POKEMON_Y, OMEGA_RUBY, ALPHA_SAPPHIRE -> "gen6";
			case POKEMON_SUN, POKEMON_MOON, ULTRA_SUN, ULTRA_MOON -> "gen7";

			// GameCube games use the Emerald pack.
			case COLOSSEUM -> "emerald";
			case POKEMON_XD -> "emerald";

			case INSURGENCE -> "insurgence";

			case INFINITY -> "infinity";
			case XENOVERSE -> "xenoverse";
			default -> null;
		};
		return pack == null ? null : png(pack, speciesKey);
	}

	/**
	 * The bundled Gen 1/Gen 2 national-dex sprite, or null when the number is outside
	 * that generation's range.
	 */
	public static String legacy(SourceGame game, int nationalDex) {
		// Anything other than Red, Blue or Yellow, including a null game, takes the Gen 2 range 1
		// to 251.
		boolean gen1 = game == SourceGame.RED || game == SourceGame.BLUE
				|| game == SourceGame.YELLOW;
		int maximum = gen1 ? 151 : 251;
		return nationalDex < 1 || nationalDex > maximum
				? null : png(gen1 ? "gen1" : "gen2", nationalDex);
	}

	/**
	 * The fallback sprite by national dex, or null. Only the listed families get it.
	 */
	public static String nationalDex(SourceGame game, int nationalDex) {
		if (game == null || nationalDex <= 0) {
			return null;
		}
		// Families outside this list get no dex fallback.
		boolean safe = switch (game.family) {
			case GBA_RADICAL_RED, GBA_VANILLA, GBA_UNBOUND, GBA_EXPANSION, ESSENTIALS,
				 GB_LEGACY, PMD, SWITCH_SWSH, SWITCH_LGPE, SWITCH_BDSP, SWITCH_PLA,
				 SWITCH_SV, SWITCH_ZA -> true;
			default -> false;
		};
		if (!safe) {
			return null;
		}
		// Switch games start at the gen7 pack; the others pick the pack by dex range.
		boolean switchGame = game.family.name().startsWith("SWITCH_");
		// Switch games start at gen7: dex 700 gives "gen7/700.png" there but "gen6/700.png"
		// elsewhere. Above 1025 there is no pack, so the result is null.
		String pack = switchGame
				? nationalDex <= 809 ? "gen7"
					: nationalDex <= 905 ? "gen8" : nationalDex <= 1025 ? "gen9" : null
				: nationalDex <= 649 ? "gen5"
					: nationalDex <= 721 ? "gen6"
						: nationalDex <= 809 ? "gen7"
							: nationalDex <= 905 ? "gen8" : nationalDex <= 1025 ? "gen9" : null;
		return pack == null ? null : png(pack, nationalDex);
	}

	/** Vivillon pattern names by form index; null means the plain vivillon sheet. */
	private static final String[] VIVILLON = {
		"icy-snow", "polar", "tundra", "continental", "garden", "elegant", null,
		"modern", "marine", "archipelago", "high-plains", "sandstorm", "river",
		"monsoon", "savanna", "sun", "ocean", "jungle", "fancy", "poke-ball"
	};

	/** Species with an Alolan form sheet, by national dex. */
	private static final Map<Integer, String> ALOLAN = Map.ofEntries(
			Map.entry(19, "rattata"), Map.entry(20, "raticate"), Map.entry(26, "raichu"),
			Map.entry(27, "sandshrew"), Map.entry(28, "sandslash"), Map.entry(37, "vulpix"),
			Map.entry(38, "ninetales"), Map.entry(50, "diglett"), Map.entry(51, "dugtrio"),
			Map.entry(52, "meowth"), Map.entry(53, "persian"), Map.entry(74, "geodude"),
			Map.entry(75, "graveler"), Map.entry(76, "golem"), Map.entry(88, "grimer"),
			Map.entry(89, "muk"), Map.entry(103, "exeggutor"), Map.entry(105, "marowak"));

	/**
	 * The cosmetic-form sheet for this saved slot. A null return means "fall back to
	 * the base species sprite"; unreadable bytes never throw.
	 */
	public static String formIcon(RomPokemonRecord record, int dex) {
		if (record == null || record.sourceGame == null || record.rawRecord == null || dex <= 0) {
			return null;
		}
		byte[] raw = record.rawRecord;

		// GameCube records use their own sheets, with a separate shiny variant.
		if (GameCubeBridge.handles(record.sourceGame)) {
			// These sheets cover dex 1 to 386 only; higher numbers get null, not the base sprite.
			return dex <= 386
					? png(record.shiny ? "gcxd_shiny" : "gcxd", dex) : null;
		}

		// PMD sheets are keyed by the game's monster id.
		if (record.sourceGame.family == Family.PMD) {
			// Any runtime failure while decoding the record yields null, so a bad record falls
			// back to the base sprite.
			try {
				PmdPokemon pmd = PmdPokemon.fromRaw(PmdBridge.codecGame(record.sourceGame), raw);
				// Every PMD game other than Red Rescue Team uses the Sky sheet.
				String slice = record.sourceGame == SourceGame.PMD_RED_RESCUE_TEAM
						? "pmd_rrt" : "pmd_sky";
				return png(slice, pmd.monsterId());
			} catch (RuntimeException unreadableRaw) {
				return null;
			}
		}

		SourceGame source = record.sourceGame;
		String family = source.family.name();
		int form;
		// The form is only read from record layouts whose offset is known.
		if ((source.family == Family.GEN6_3DS && raw.length == 232)
				|| (source.family == Family.SWITCH_LGPE && raw.length > 29)) {
			// The form is the top five bits of byte 29, so 0x18 gives form 3. Gen 6 records are
			// read only at exactly 232 bytes.
			form = (raw[29] & 0xFF) >>> 3;
		} else if (family.startsWith("SWITCH_") && raw.length > 37) {
			// Little-endian 16-bit form at bytes 36 to 37, so 0x05 0x00 gives 5. An LGPE record of
			// 29 bytes or fewer cannot reach this branch and returns null.
			form = (raw[36] & 0xFF) | ((raw[37] & 0xFF) << 8);
		} else {
			return null;
		}
		if (dex == 666) {
			// Vivillon forms 0 to 19 map to a sheet: form 3 gives "vivillon-continental.png" and
			// form 6 the plain "vivillon.png". Any other form gives null.
			return form >= 0 && form < VIVILLON.length
					? "textures/rom_icons/forms32/vivillon"
						+ (VIVILLON[form] == null ? "" : "-" + VIVILLON[form]) + ".png" : null;
		}
		String alolan = ALOLAN.get(dex);
		// Only form 1 is treated as Alolan; other forms of these species give null.
		return alolan != null && form == 1
				? "textures/rom_icons/forms32/" + alolan + "-alola.png" : null;
	}

	/**
	 * Candidate form-sheet paths for a pokemon, most specific first. Unown in Gen 6
	 * and Switch games tries the {@code -g7} sheets before the plain ones.
	 */
	public static List<String> formIconCandidates(
			SourceGame game, int dex, String formLabel, Collection<String> speciesFacts) {
		List<String> base = formIconCandidates(dex, formLabel, speciesFacts);
		boolean modern = game != null
				&& (game.family == Family.GEN6_3DS || game.family.name().startsWith("SWITCH_"));
		if (!modern || dex != 201) {
			return base;
		}
		List<String> list = new ArrayList<>();
		for (String path : base) {
			// For "201-a.png" this gives "201-a-g7.png". All -g7 paths come before all plain ones.
			list.add(path.replace(".png", "-g7.png"));
		}
		list.addAll(base);
		return list;
	}

	public static List<String> formIconCandidates(
			int dex, String formLabel, Collection<String> speciesFacts) {
		LinkedHashSet<String> keys = new LinkedHashSet<>();
		// A label mentioning "bias" suppresses every candidate, not just itself.
		if (formLabel != null && formLabel.toLowerCase(Locale.ROOT).contains("bias")) {
			return List.of();
		}
		if (formLabel != null) {
			keys.add(formKey(formLabel));
		}
		if (speciesFacts != null) {
			for (String fact : speciesFacts) {
				// These facts describe colour or sex, not a form, so they add no key of their own.
				if (fact == null || fact.equals("shiny")
						|| fact.equals("male") || fact.equals("female")) {
					continue;
				}
				String whole = formKey(fact);
				keys.add(whole);
				int dash = whole.indexOf('-');
				// A fact such as "alolan-form" adds "alolan-form", "alolan" and "form". A leading
				// dash is not split.
				if (dash > 0) {
					keys.add(whole.substring(0, dash));
					keys.add(whole.substring(dash + 1));
				}
			}
		}
		if (formLabel != null && speciesFacts != null) {
			String base = formKey(formLabel);
			for (String fact : speciesFacts) {
				if (fact == null) {
					continue;
				}
				// Unlike the loop above, this one also combines shiny, male and female facts with
				// the label.
				String suffix = formKey(fact);
				int dash = suffix.indexOf('-');
				// Probe the form with the complete fact and with both halves of a dashed one.
				keys.add(base + "-" + suffix);
				if (dash > 0) {
					keys.add(base + "-" + suffix.substring(0, dash));
					keys.add(base + "-" + suffix.substring(dash + 1));
				}
			}
		}

		List<String> out = new ArrayList<>();
		for (String key : keys) {
			// Keys left empty by formKey are dropped, and so are keys that contain "bias" only
			// after normalisation.
			if (key.isEmpty() || key.contains("bias")) {
				continue;
			}
			// Regional adjectives become the sheet suffix. "bond" and "dusk" are renamed only for
			// dex 658 and 744.
			String regional = switch (key) {
				case "galarian" -> "galar";
				case "alolan" -> "alola";
				case "hisuian" -> "hisui";
				case "paldean" -> "paldea";
				case "pokeball" -> "poke-ball";
				case "bond" -> dex == 658 ? "battle-bond" : key;
				case "dusk" -> dex == 744 ? "own-tempo" : key;
				default -> key;
			};
			// Form sheets are named by national dex.
			out.add("textures/rom_icons/forms32/"
					+ String.format(Locale.ROOT, "%03d", dex) + "-" + regional + ".png");
		}
		return out;
	}

	/** Whether form sheets should be used for this game and icon key. */
	public static boolean usesFormIcons(SourceGame game, Path path, int iconKey) {
		if (game == null) {
			return false;
		}
		// These families never use form sheets, whatever the ROM holds.
		if (game.family == Family.GB_LEGACY || game.family == Family.ESSENTIALS
				|| game.family == Family.GBA_RADICAL_RED
				|| game.family == Family.GBA_UNBOUND
				|| game.family == Family.GBA_EXPANSION) {
			return false;
		}
		return switch (game) {
			case BLAZING_EMERALD, CLOVER, SNAKEWOOD, ULTRA_FIRE_RED_XD, GAIA ->
					false;
			// Form sheets would override art the ROM itself carries, so they are used only when
			// the ROM does not own the icon.
			default -> !romOwnsIcon(game, path, iconKey);
		};
	}

	// Normalizes a form label or aspect into a file-name key.
	private static String formKey(String label) {
		String key = label.trim().toLowerCase(Locale.ROOT);
		// "!" and "?" are spelled out before the final strip, which would otherwise delete them.
		// "!" gives "exclamation" and "a-!" gives "a-exclamation".
		if (key.equals("!") || key.endsWith("-!")) {
			return key.equals("!") ? "exclamation" : key.replace("!", "exclamation");
		}
		if (key.equals("?") || key.endsWith("-?")) {
			return key.equals("?") ? "question" : key.replace("?", "question");
		}
		// "Mr. Mime" becomes "mr-mime".
		return key.replace(' ', '-').replace('_', '-').replaceAll("[^a-z0-9-]", "");
	}

	/**
	 * The national dex to use for icons: the parser's value when positive, otherwise
	 * the raw species index for families that store a national dex (1 to 1025), or -1.
	 */
	public static int dexFor(SourceGame game, int rawSpeciesIndex, int parserDex) {
		if (parserDex > 0) {
			return parserDex;
		}
		if (game == null) {
			return -1;
		}
		// Only these families store a national dex in the species field. Raw values outside 1 to
		// 1025 give -1.
		boolean nationalField = game.family.name().startsWith("SWITCH_")
				|| game.family == Family.GEN4_5_NDS || game.family == Family.PMD
				|| game.family == Family.GEN6_3DS;
		return nationalField && rawSpeciesIndex > 0 && rawSpeciesIndex <= 1025
				? rawSpeciesIndex : -1;
	}

	/**
	 * FireRed art for a species whose name in this ROM matches the vanilla name at the
	 * same index, or null.
	 */
	public static String stockArt(Path path, SourceGame game, int speciesIndex) {
		if (path == null || game == null
				|| (game.family != Family.GBA_RADICAL_RED
					&& game.family != Family.GBA_VANILLA
					&& game.family != Family.GBA_UNBOUND)) {
			return null;
		}
		String vanilla = Gen3SpeciesNameTable.vanillaNames().get(speciesIndex);
		if (vanilla == null || vanilla.isEmpty()) {
			return null;
		}
		String actual = Gen3SpeciesNameTable.namesFor(path).get(speciesIndex);
		// Names are trimmed and compared ignoring case.
		return actual != null && actual.trim().equalsIgnoreCase(vanilla.trim())
				? png("firered", speciesIndex) : null;
	}

	/**
	 * Whether a Gen 3 ROM owns its icon for this species: any image that does not look
	 * like a retail ROM does, and a retail one does where its species name differs from
	 * the vanilla name at the same index.
	 */
	public static boolean romOwnsIcon(SourceGame game, Path path, int speciesIndex) {
		if (game == null || path == null || game.family != Family.GBA_VANILLA
				|| GameCubeBridge.handles(game)
				|| !Gen3IconExtractor.isSupported(game)
				|| !Gen3SpeciesNameTable.isRomImage(path)) {
			return false;
		}
		// An image that is not a retail ROM is taken to own every icon.
		if (!Gen3SpeciesNameTable.looksLikeRetailRom(path)) {
			return true;
		}
		String actual = Gen3SpeciesNameTable.namesFor(game, path).get(speciesIndex);
		String expected = Gen3SpeciesNameTable.vanillaNames().get(speciesIndex);
		// Only letters and digits are compared, so "Mr. Mime" equals "MR MIME". A missing name on
		// either side means not owned.
		return actual != null && expected != null
				&& !actual.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "").equals(
						expected.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", ""));
	}

	/**
	 * Resolves a pokemon's icon. Returns a resource path accepted by
	 * {@code resourceExists}, one of the {@code extract:expansion}, {@code extract:gen3}
	 * or {@code extract:gen5} sentinels, or null.
	 */
	public static String describe(Path rom, SourceGame game, int speciesKey, int contestDex,
								  Predicate<String> resourceExists) {
		// Gen 1/2 sprites are keyed by national dex.
		if (game != null && game.family == Family.GB_LEGACY) {
			// Legacy games try the bundled Gen 1/2 sprite and then the dex fallback, and never the
			// extractors.
			String legacy = legacy(game, contestDex);
			if (legacy != null && resourceExists.test(legacy)) {
				return legacy;
			}
			String fallback = nationalDex(game, contestDex);
			return fallback != null && resourceExists.test(fallback) ? fallback : null;
		}
		// When the ROM owns the icon, built-in art is skipped so it cannot hide the ROM's own
		// image.
		String builtIn = romOwnsIcon(game, rom, speciesKey) ? null
				: builtIn(game, speciesKey);
		if (builtIn != null && resourceExists.test(builtIn)) {
			return builtIn;
		}
		if (game != null && game.family == Family.GBA_EXPANSION && rom != null) {
			ExpansionRom expansion = ExpansionBridge.rom(rom);
			if (expansion != null && expansion.iconFrame0Argb(speciesKey) != null) {
				// Sentinels are returned without consulting resourceExists.
				return "extract:expansion";
			}
		}
		if (Gen3IconExtractor.extractFrame0Argb(rom, game, speciesKey) != null) {
			return "extract:gen3";
		}
		if (Gen5IconExtractor.isSupported(game)
				&& Gen5IconExtractor.extractFrame0Argb(rom, game, speciesKey) != null) {
			return "extract:gen5";
		}
		// Stock art comes after extraction, so an extracted icon always wins over it.
		String stock = stockArt(rom, game, speciesKey);
		if (stock != null && resourceExists.test(stock)) {
			return stock;
		}
		// The dex fallback uses contestDex; all earlier steps use speciesKey.
		String fallback = nationalDex(game, contestDex);
		if (fallback != null && resourceExists.test(fallback)) {
			return fallback;
		}
		return null;
	}
}
