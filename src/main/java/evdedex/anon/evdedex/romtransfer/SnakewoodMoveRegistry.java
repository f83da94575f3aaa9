package evdedex.anon.evdedex.romtransfer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/// Snakewood move codes: RomMoveIdTable plus Snakewood's own codes, which take precedence over the
/// table's names for the mapped slots.
public final class SnakewoodMoveRegistry
{
	private SnakewoodMoveRegistry() {}

	/**
	 * Map.ofEntries throws at class load if two entries share a code, so each code may appear only
	 * once.
	 */
	private static final Map<Integer, String> OVERRIDES = Map.ofEntries(
	// ── Snakewood codes whose move id differs from RomMoveIdTable ────────────
			Map.entry(15, "cut_snakewood"),
			Map.entry(23, "skullbreaker"),
			Map.entry(53, "firepump"),
			Map.entry(56, "stormsurge"),
			Map.entry(61, "boilingwater"),
			Map.entry(70, "strength_snakewood"),
			Map.entry(82, "dracofury"),
			Map.entry(87, "discharge_snakewood"),
			Map.entry(148, "flash_snakewood"),
			Map.entry(153, "explosion_snakewood"),
			Map.entry(196, "icebreath"),
			Map.entry(199, "datastream"),
			Map.entry(206, "shadowswipe"),
			Map.entry(231, "ironslam"),
			Map.entry(249, "rocksmash_snakewood"),
			Map.entry(294, "brightidea"),
			Map.entry(295, "crazybolt"),
			Map.entry(296, "afrobreak"),
			Map.entry(299, "frictionkick"),
			Map.entry(320, "grasswhistle_snakewood"),
			Map.entry(333, "crystalstorm"),
			Map.entry(342, "poisonslash"),
			Map.entry(344, "wildbolt"),
			Map.entry(349, "furydance"),
			Map.entry(353, "pulsar"),
			Map.entry(354, "curseclaw")
			);

	/**
	 * Must stay declared after OVERRIDES: static fields initialise in text order, and reverse()
	 * reads OVERRIDES.
	 */
	private static final Map<String, Integer> REVERSE = reverse();

	/// The move id for a Snakewood move code: the override where one exists, else the table's name.
	public static String idForRaw(int raw)
	{
		// getOrDefault evaluates its default first, so the table is consulted for every code,
		// overridden or not.
		return OVERRIDES.getOrDefault(raw, RomMoveIdTable.idFor(raw));
	}

	/// Snakewood code for a move id — the override slot for the custom moves, else the table's.
	public static Integer rawForId(String id)
	{
		// Only the override lookup is normalised; the table lookup gets the id as passed.
		Integer custom = REVERSE.get(norm(id));
		return custom != null ? custom : RomMoveIdTable.indexFor(id);
	}

	private static Map<String, Integer> reverse()
	{
		Map<String, Integer> out = new HashMap<>();
		// Override ids must stay distinct after norm; on a clash one code silently wins and the
		// other has no reverse lookup.
		OVERRIDES.forEach((raw, id) -> out.put(norm(id), raw));
		return Map.copyOf(out);
	}

	/// Lower-cases the id and keeps only letters, digits and underscores.
	private static String norm(String id)
	{
		return id == null ? null : id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
	}
}
