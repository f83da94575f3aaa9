/*
 * Answers whether a Snakewood species code is cosmetic by matching it against a fixed list of
 * codes in one switch.
 */
package evdedex.anon.evdedex.romtransfer;

/// Snakewood species codes that are cosmetic variants.
public final class SnakewoodVariantRegistry
{
	private SnakewoodVariantRegistry() {}

	public static boolean isCosmetic(int raw)
	{
		return switch (raw)
		{
			case 1, 2, 3, 4, 5, 6, 7, 8, 9
				, 56, 60, 61, 62
				, 88, 89
				, 123, 124, 125, 126
				, 143
				, 150, 151
				, 183, 184
				, 198
				, 212
				, 228, 229 -> true;
			// Any code not listed, including zero and negative values, is not cosmetic.
			default -> false;
		};
	}
}
