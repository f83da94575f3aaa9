package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

/** Reads single Switch-era Pokemon records from loose files, encrypted or decrypted,
 *  in either stored or party length.
 */
public final class SwitchLooseFileReader
{
	private SwitchLooseFileReader()
	{
	}

	public record LooseFile(Path path, SwitchPokeCrypto.Format format, boolean wasEncrypted,
			byte[] decrypted, RomPokemonRecord record)
	{
	}

	/** Map a file extension to its record layout, or null if the name isn't one of ours. */
	public static SwitchPokeCrypto.Format formatFor(Path path)
	{
		// Locale.ROOT keeps matching case-insensitive without depending on the default locale. The
		// p* and e* forms map to the same format because read() detects encryption from the
		// content.
		String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
		if (name.endsWith(".pk8") || name.endsWith(".ek8"))
			return SwitchPokeCrypto.Format.PK8;
		if (name.endsWith(".pb8") || name.endsWith(".eb8"))
			return SwitchPokeCrypto.Format.PB8;
		if (name.endsWith(".pa8") || name.endsWith(".ea8"))
			return SwitchPokeCrypto.Format.PA8;
		if (name.endsWith(".pk9") || name.endsWith(".ek9"))
			return SwitchPokeCrypto.Format.PK9;
		if (name.endsWith(".pb7") || name.endsWith(".eb7"))
			return SwitchPokeCrypto.Format.PB7;
		if (name.endsWith(".pa9") || name.endsWith(".ea9"))
			return SwitchPokeCrypto.Format.PA9;
		return null;
	}

	/** Read one record. The record is built from the stored-length prefix of the data.
	 *  Returns null for an unknown extension, a wrong length, or data that is not plausible
	 *  either as-is or after decryption.
	 */
	public static LooseFile read(Path path) throws IOException
	{
		SwitchPokeCrypto.Format fmt = formatFor(path);
		if (fmt == null)
			return null;
		byte[] raw = Files.readAllBytes(path);
		// Any length other than stored or party returns null rather than throwing.
		if (raw.length != fmt.stored && raw.length != fmt.party)
			return null;
		byte[] plain = raw;
		boolean encrypted = false;
		// The bytes are tried as-is first. wasEncrypted becomes true only when the as-is bytes
		// fail and the decrypted copy passes.
		if (!plausible(plain, fmt))
		{
			plain = SwitchPokeCrypto.decrypt(raw, fmt);
			if (!plausible(plain, fmt))
				return null;
			encrypted = true;
		}

		// Any version other than the one named in each case falls to the other game. For example,
		// a PK8 with a version other than 45 is SWORD.
		int verOff = versionOffset(fmt);
		int version = plain[verOff] & 0xFF;
		RomPokemonRecord.SourceGame game = switch (fmt)
		{
			case PK8 -> version == 45 ? RomPokemonRecord.SourceGame.SHIELD
					: RomPokemonRecord.SourceGame.SWORD;
			case PB8 -> version == 49 ? RomPokemonRecord.SourceGame.SHINING_PEARL
					: RomPokemonRecord.SourceGame.BRILLIANT_DIAMOND;
			case PK9 -> version == 51 ? RomPokemonRecord.SourceGame.VIOLET
					: RomPokemonRecord.SourceGame.SCARLET;
			case PB7 -> version == 43 ? RomPokemonRecord.SourceGame.LETS_GO_EEVEE
					: RomPokemonRecord.SourceGame.LETS_GO_PIKACHU;
			case PA8 -> RomPokemonRecord.SourceGame.LEGENDS_ARCEUS;
			case PA9 -> RomPokemonRecord.SourceGame.LEGENDS_ZA;
		};

		// Only the first stored bytes build the record, so any party trailer is dropped here.
		// decrypted still keeps the full length.
		RomPokemonRecord rec = SwitchBoxReader.toRecord(
				Arrays.copyOf(plain, fmt.stored), fmt, game, 0, 0);
		return new LooseFile(path, fmt, encrypted, plain, rec);
	}

	private static boolean plausible(byte[] d, SwitchPokeCrypto.Format fmt)
	{
		// A zero word at 0x08, where the layouts put species, is rejected even when the checksum
		// matches.
		return SwitchPokeCrypto.checksumValid(d, fmt) && SwitchPokeCrypto.u16(d, 8) != 0;
	}

	/**
	 * These agree with the extra.version offsets in the SwitchExtras layouts for PK8, PB8, PK9 and
	 * PA8.
	 */
	public static int versionOffset(SwitchPokeCrypto.Format fmt)
	{
		return switch (fmt)
		{
			case PK8, PB8 -> 0xDE;
			case PK9, PA9 -> 0xCE;
			case PB7 -> 0xDF;
			case PA8 -> 0xEE;
		};
	}
}
