/*
 * Inserts and removes PK6 records in the single contiguous box block of X/Y and OR/AS saves. Save
 * size, box base and the index of the block's checksum entry all depend on whether the game is
 * X/Y. The checksum is one CRC16 over all 31 boxes, stored in the block table near the end of the
 * save. Each write checks that CRC, edits a slot, recomputes the CRC with update, checks it again
 * and only then rewrites the file.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Direct PK6 box storage writes for X/Y and OR/AS saves. */
public final class Gen6StorageWriter {
  /**
   * BOX_LENGTH is 31 * 30 * 232 = 215,760 bytes, and the CRC always covers all of it.
   */
  private static final int RECORD = 232, BOXES = 31, SLOTS = 30, BOX_LENGTH = BOXES * SLOTS * RECORD;

  private Gen6StorageWriter() {
  }

  public static boolean supports(RomPokemonRecord.SourceGame game) {
    return switch (game) {
      case POKEMON_X, POKEMON_Y, OMEGA_RUBY, ALPHA_SAPPHIRE -> true;
      default -> false;
    };
  }

  public static void clearBoxRecord(Path save, RomPokemonRecord record) throws IOException {
    require(record.sourceGame, record.boxNumber, record.slotNumber);
    byte[] out = Files.readAllBytes(save);
    if (!validate(out, record.sourceGame))
      throw new IOException("Generation VI box checksum is invalid");
    int off = slotOffset(record.sourceGame, record.boxNumber, record.slotNumber);
    byte[] current = VanillaGen6SaveReader.tryDecode(out, off);
    // The decoded PID (0x18) and OTID (0x0C) must still match the scan, or the removal is refused.
    if (current == null || VanillaGen6SaveReader.u32(current, 0x18) != record.pid
        || VanillaGen6SaveReader.u32(current, 0x0C) != record.otid)
      throw new IOException("The selected PK6 changed after scanning");
    Arrays.fill(out, off, off + RECORD, (byte) 0);
    update(out, record.sourceGame);
    if (!validate(out, record.sourceGame))
      throw new IOException("Generation VI checksum failed after removal");
    Files.write(save, out);
  }

  public static void writeBoxRecord(Path save, RomPokemonRecord.SourceGame game, int box, int slot,
      byte[] record) throws IOException {
    require(game, box, slot);
    if (record == null || record.length != RECORD)
      throw new IOException("A boxed PK6 must be 232 bytes");
    byte[] out = Files.readAllBytes(save);
    if (!validate(out, game))
      throw new IOException("Generation VI box checksum is invalid");
    int off = slotOffset(game, box, slot);
    // Any nonzero first four bytes count as an occupied slot.
    if (VanillaGen6SaveReader.u32(out, off) != 0)
      throw new IOException("The selected Generation VI slot is occupied");
    System.arraycopy(record, 0, out, off, RECORD);
    if (VanillaGen6SaveReader.tryDecode(out, off) == null)
      throw new IOException("Encoded PK6 failed its checksum");
    update(out, game);
    if (!validate(out, game))
      throw new IOException("Generation VI checksum failed after insertion");
    Files.write(save, out);
  }

  public static boolean validate(byte[] save, RomPokemonRecord.SourceGame game) {
    // Requires the exact save size, so a truncated or padded file is rejected rather than read out
    // of bounds.
    if (!supports(game) || save.length != saveSize(game))
      return false;
    // X/Y example: 0x65600 - 512 + 0x14 + 0x35*8 + 6 = 0x655C2. This must address the same bytes
    // that update writes, which uses 0x200 for the same 512.
    int u = u16(save, saveSize(game) - 512 + 0x14 + blockId(game) * 8 + 6);
    return u == crc16(save, boxBase(game), BOX_LENGTH);
  }

  private static void require(RomPokemonRecord.SourceGame game, int box, int slot) throws IOException {
    if (!supports(game) || box < 1 || box > BOXES || slot < 1 || slot > SLOTS)
      throw new IOException("Unsupported Generation VI storage position");
  }

  private static int boxBase(RomPokemonRecord.SourceGame game) {
    return game == RomPokemonRecord.SourceGame.POKEMON_X || game == RomPokemonRecord.SourceGame.POKEMON_Y
        ? 0x22600 : 0x33000;
  }

  private static int saveSize(RomPokemonRecord.SourceGame game) {
    return game == RomPokemonRecord.SourceGame.POKEMON_X || game == RomPokemonRecord.SourceGame.POKEMON_Y
        ? 0x65600 : 0x76000;
  }

  private static int blockId(RomPokemonRecord.SourceGame game) {
    return game == RomPokemonRecord.SourceGame.POKEMON_X || game == RomPokemonRecord.SourceGame.POKEMON_Y
        ? 0x35 : 0x38;
  }

  private static int slotOffset(RomPokemonRecord.SourceGame game, int box, int slot) {
    // Example: X/Y box 2, slot 1 gives 0x22600 + 30*232 = 0x24130.
    return boxBase(game) + (((box - 1) * SLOTS + slot - 1) * RECORD);
  }

  private static void update(byte[] save, RomPokemonRecord.SourceGame game) {
    int crc = crc16(save, boxBase(game), BOX_LENGTH), off = saveSize(game) - 0x200 + 0x14 + blockId(game) * 8 + 6;
    // The CRC is stored low byte first, matching the order u16 reads back.
    save[off] = (byte) crc;
    save[off + 1] = (byte) (crc >>> 8);
  }

  /**
   * Same CRC-16/CCITT as the gen 5 writer: initial value 0xFFFF, polynomial 0x1021, no final XOR.
   */
  private static int crc16(byte[] data, int off, int length) {
    int crc = 0xFFFF;
    for (int i = off; i < off + length; i++) {
      crc ^= (data[i] & 0xFF) << 8;
      for (int b = 0; b < 8; b++)
        crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
    }
    return crc;
  }

  private static int u16(byte[] data, int off) {
    return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8);
  }
}
