package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// The shared box walk for every Switch-save source: the formats differ only in box key, format and
/// slot layout (see SwitchSaveLayout), so the loop lives once here.
public final class SwitchBoxReader
{
	private SwitchBoxReader() {}

	/// One live Pokémon slot; {@code decrypted} is the slot's decrypted blob.
	public record Slot(int box, int slot, byte[] decrypted) {}

	/// Every live slot in (box, slot) order; empty when the box block is missing or has the wrong length.
	/// A slot counts when it is present, its checksum holds and its species is in range.
	public static List<Slot> slots(SwishCryptoWriter.Save save, SwitchSaveLayout layout)
	{
		List<Slot> out = new ArrayList<>();
		SwishCryptoWriter.Block block = save.find(layout.boxKey);
		// A block of any other length is treated as absent, not read in part.
		if (block == null || block.data().length != layout.boxBlockLength())
			return out;
		byte[] boxes = block.data();
		// Boxes and slots are numbered from 1, matching the Slot record.
		for (int box = 1; box <= 32; box++)
		{
			for (int slot = 1; slot <= 30; slot++)
			{
				int off = layout.slotOffset(box, slot);
				if (!SwitchPokeCrypto.isPresent(boxes, off))
					continue;
				byte[] raw = Arrays.copyOfRange(boxes, off, off + layout.slotSize);
				byte[] dec = SwitchPokeCrypto.decrypt(raw, layout.format);
				if (!SwitchPokeCrypto.checksumValid(dec, layout.format))
					continue;
				// For PK9 the stored species goes through nationalSpecies before the range check.
				int species = layout.format == SwitchPokeCrypto.Format.PK9
						? ScarletVioletSaveReader.nationalSpecies(SwitchPokeCrypto.u16(dec, 0x08))
						: SwitchPokeCrypto.u16(dec, 0x08);
				if (species <= 0 || species > layout.maxSpecies)
					continue;
				out.add(new Slot(box, slot, dec));
			}
		}
		return out;
	}

	/// The decoded stored Pokémon of a Switch save, or empty when its format has no layout or the file is
	/// not a valid container.
	public static List<RomPokemonRecord> read(Path saveBinFile, RomPokemonRecord.SourceGame game)
			throws IOException
	{
		List<RomPokemonRecord> out = new ArrayList<>();
		SwitchSaveLayout layout = SwitchSaveLayout.of(game);
		if (layout == null)
			return out; // no layout for this game
		byte[] raw = Files.readAllBytes(saveBinFile);
		// Files under 0x10000 bytes are rejected before hashing.
		if (raw.length < 0x10000 || !SwishCryptoWriter.isHashValid(raw))
			return out; // too small / not a Switch container
		SwishCryptoWriter.Save save;
		try
		{
			save = SwishCryptoWriter.decrypt(raw);
		}
		catch (IllegalArgumentException notAContainer)
		{
			return out;
		}
		for (Slot s : slots(save, layout))
		{
			// Cut or pad the decrypted slot to the format's stored length.
			byte[] stored = Arrays.copyOf(s.decrypted(), layout.format.stored);
			out.add(toRecord(stored, layout.format, game, s.box(), s.slot()));
		}
		return out;
	}

	/// Dispatch on the format to its reader, each given the decrypted bytes cut to that reader's length.
	public static RomPokemonRecord toRecord(byte[] d, SwitchPokeCrypto.Format f,
			RomPokemonRecord.SourceGame game, int box, int slot)
	{
		// A switch expression over the enum must cover every Format, so a new constant needs a
		// case here before it compiles.
		return switch (f)
		{
			case PK8, PB8 -> VanillaGen8SaveReader.toRecord(Arrays.copyOf(d, 0x148), game, box, slot);
			case PA8 -> LegendsArceusSaveReader.toRecord(Arrays.copyOf(d, 0x168), game, box, slot);
			case PK9 -> ScarletVioletSaveReader.toRecord(Arrays.copyOf(d, 0x148), game, box, slot);
			case PA9 -> LegendsZASaveReader.toRecord(Arrays.copyOf(d, 0x148), game, box, slot);
			case PB7 -> LetsGoSaveReader.toRecord(Arrays.copyOf(d, 0xE8), game, box, slot);
		};
	}

	/// The nature name from byte 0x21, falling back to byte 0x20 when that is out of range, and
	/// "Hardy" when neither holds a valid index.
	static String nature(byte[] d)
	{
		int natureIdx = d[0x21] & 0xFF;
		// Valid indexes are 0..24; e.g. 30 at 0x21 falls back to 0x20. A valid 0x21 wins even when
		// 0x20 differs.
		if (natureIdx > 24)
			natureIdx = d[0x20] & 0xFF;
		return natureIdx < 25 ? RadicalRedSaveReader.natureName(natureIdx) : "Hardy";
	}
}
