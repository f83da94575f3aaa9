/*
 * Adds or removes single PK5 box records in Black/White and Black 2/White 2-style saves, keeping
 * their checksums in step. Both writers read the whole save into memory and check every box
 * checksum first. Each then edits one 136-byte slot and recomputes that box's CRC16 into both its
 * trailer and its mirror table. The mirror table sits inside a checksummed table, so that table's
 * checksum is refreshed too. Everything is validated again before the file is rewritten, so a
 * failed call leaves the file on disk unchanged.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class Gen5StorageWriter {
  private static final int RECORD_SIZE = 136, BOX_COUNT = 24, BOX_STRIDE = 0x1000,
      BOX_DATA_OFFSET = 0x400, BOX_CHECKSUM_LENGTH = 0x0FF0;

  private Gen5StorageWriter() {
  }

  /**
   * Only the six listed games pass. Every public writer checks this through requirePosition, so
   * other games fail before any I/O.
   */
  public static boolean supports(RomPokemonRecord.SourceGame game) {
    return switch (game) {
      case BLACK, WHITE, BLACK2, WHITE2, VOLT_WHITE_2_REDUX, BLAZE_BLACK_2_REDUX -> true;
      default -> false;
    };
  }

  public static void clearBoxRecord(Path save, RomPokemonRecord record) throws IOException {
    requirePosition(record.sourceGame, record.boxNumber, record.slotNumber);
    byte[] out = Files.readAllBytes(save);
    requireValidBoxes(out, record.sourceGame);
    int off = slotOffset(record.boxNumber, record.slotNumber);
    // The slot is decoded again and its PID (offset 0) and OTID (offset 12) are compared with the
    // scanned record. This stops a stale scan from wiping a different Pokémon.
    byte[] current = VanillaGen4Gen5SaveReader.tryDecode(out, off);
    if (current == null || VanillaGen4Gen5SaveReader.u32(current, 0) != record.pid
        || VanillaGen4Gen5SaveReader.u32(current, 12) != record.otid)
      throw new IOException("The selected Generation V slot changed after it was scanned");
    // An emptied slot is 136 zero bytes, which is what writeBoxRecord later treats as free because
    // the first u32 is 0.
    Arrays.fill(out, off, off + RECORD_SIZE, (byte) 0);
    updateBoxChecksum(out, record.sourceGame, record.boxNumber);
    requireValidBoxes(out, record.sourceGame);
    Files.write(save, out);
  }

  public static void writeBoxRecord(Path save, RomPokemonRecord.SourceGame game, int box, int slot,
      byte[] record) throws IOException {
    requirePosition(game, box, slot);
    if (record == null || record.length != RECORD_SIZE)
      throw new IOException("A boxed PK5 must be 136 bytes");
    byte[] out = Files.readAllBytes(save);
    requireValidBoxes(out, game);
    int off = slotOffset(box, slot);
    // A nonzero first u32 means occupied; duplicates are refused rather than overwritten.
    if (VanillaGen4Gen5SaveReader.u32(out, off) != 0)
      throw new IOException("The selected Generation V destination slot is occupied");
    System.arraycopy(record, 0, out, off, RECORD_SIZE);
    // Decoding straight after the copy checks the caller's encoding before any checksum is
    // touched.
    if (VanillaGen4Gen5SaveReader.tryDecode(out, off) == null)
      throw new IOException("Encoded PK5 failed its internal checksum");
    updateBoxChecksum(out, game, box);
    requireValidBoxes(out, game);
    Files.write(save, out);
  }

  /**
   * Throw-free form of requireValidBoxes for callers that only need a yes/no; unsupported games
   * are rejected before any offset is read.
   */
  public static boolean validate(byte[] save, RomPokemonRecord.SourceGame game) {
    if (!supports(game))
      return false;
    try {
      requireValidBoxes(save, game);
      return true;
    } catch (IOException ignored) {
      return false;
    }
  }

  private static void requirePosition(RomPokemonRecord.SourceGame game, int box, int slot)
      throws IOException {
    if (!supports(game) || box < 1 || box > BOX_COUNT || slot < 1 || slot > 30)
      throw new IOException("Unsupported Generation V storage position");
  }

  private static int slotOffset(int box, int slot) {
    // Example: box 2, slot 3 gives 0x400 + 0x1000 + 2*136 = 0x1510. Thirty slots of 136 bytes fill
    // exactly 0xFF0 bytes, the span covered by the box checksum.
    return BOX_DATA_OFFSET + ((box - 1) * BOX_STRIDE) + ((slot - 1) * RECORD_SIZE);
  }

  private static int mirrorBase(RomPokemonRecord.SourceGame game) {
    return game == RomPokemonRecord.SourceGame.BLACK || game == RomPokemonRecord.SourceGame.WHITE
        ? 0x23F02 : 0x25F02;
  }

  private static void updateBoxChecksum(byte[] out, RomPokemonRecord.SourceGame game, int box) {
    int off = BOX_DATA_OFFSET + ((box - 1) * BOX_STRIDE);
    int crc = crc16(out, off, BOX_CHECKSUM_LENGTH);
    putU16(out, off + BOX_CHECKSUM_LENGTH + 2, crc);
    // The mirror entry lies inside the table checked by refreshTableChecksum, so that checksum
    // must be recomputed after this write or the table would no longer match.
    putU16(out, mirrorBase(game) + ((box - 1) * 2), crc);
    refreshTableChecksum(out, game);
  }

  private static void refreshTableChecksum(byte[] out, RomPokemonRecord.SourceGame game) {
    boolean bw = game == RomPokemonRecord.SourceGame.BLACK
        || game == RomPokemonRecord.SourceGame.WHITE;
    // Black/White use a 0x8C-byte table at 0x23F00; the other supported games use 0x94 bytes at
    // 0x25F00.
    int off = bw ? 0x23F00 : 0x25F00, length = bw ? 0x8C : 0x94;
    int checksum = bw ? 0x23F9A : 0x25FA2;
    putU16(out, checksum, crc16(out, off, length));
  }

  /**
   * Returns true only when it actually changed the stored checksum.
   */
  public static boolean repairTableChecksum(byte[] save, RomPokemonRecord.SourceGame game) {
    if (tableChecksumValid(save, game))
      return false;
    refreshTableChecksum(save, game);
    return true;
  }

  public static boolean tableChecksumValid(byte[] save, RomPokemonRecord.SourceGame game) {
    boolean bw = game == RomPokemonRecord.SourceGame.BLACK
        || game == RomPokemonRecord.SourceGame.WHITE;
    int off = bw ? 0x23F00 : 0x25F00, length = bw ? 0x8C : 0x94;
    int checksum = bw ? 0x23F9A : 0x25FA2;
    return save.length >= checksum + 2 && VanillaGen4Gen5SaveReader.u16(save, checksum)
        == crc16(save, off, length);
  }

  private static void requireValidBoxes(byte[] save, RomPokemonRecord.SourceGame game)
      throws IOException {
    int mirror = mirrorBase(game);
    // This length check also covers all box data: box 24's checksum ends at 0x183F4, well below
    // either mirror base.
    if (save.length < mirror + BOX_COUNT * 2)
      throw new IOException("Generation V save is truncated");
    for (int box = 0; box < BOX_COUNT; box++) {
      int off = BOX_DATA_OFFSET + (box * BOX_STRIDE);
      int calculated = crc16(save, off, BOX_CHECKSUM_LENGTH);
      if (calculated != VanillaGen4Gen5SaveReader.u16(save, off + BOX_CHECKSUM_LENGTH + 2)
          || calculated != VanillaGen4Gen5SaveReader.u16(save, mirror + (box * 2)))
        throw new IOException("Generation V box checksum " + (box + 1) + " is invalid");
    }
  }

  /**
   * CRC-16/CCITT: initial value 0xFFFF, polynomial 0x1021, MSB first, no final XOR.
   */
  private static int crc16(byte[] data, int off, int length) {
    int crc = 0xFFFF;
    for (int i = off; i < off + length; i++) {
      crc ^= (data[i] & 0xFF) << 8;
      for (int bit = 0; bit < 8; bit++)
        crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
    }
    return crc;
  }

  private static void putU16(byte[] data, int off, int value) {
    // Little-endian: the low byte comes first.
    data[off] = (byte) value;
    data[off + 1] = (byte) (value >>> 8);
  }
}
