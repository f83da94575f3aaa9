/*
 * Carries the menu's save path, ROM path and source game across the network and turns the path
 * strings back into Path objects. The writer and reader must keep the same field order, since each
 * field is a boolean flag followed by its value only when true. Unparseable input decodes to null
 * rather than an error.
 */
package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Path;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * The menu's synced open data: the save path plus the ROM path and source
 * game.
 *
 * <p>Each field is independently nullable; a presence flag precedes it on the
 * wire.
 */
public record RomTransferOpenData(
        String sourceSavePath,
        String romPath,
        RomPokemonRecord.SourceGame sourceGame
) {
   public static final StreamCodec<RegistryFriendlyByteBuf, RomTransferOpenData> STREAM_CODEC =
           StreamCodec.of(RomTransferOpenData::write, RomTransferOpenData::read);

   /**
    * A null Path stays null, so it is sent as a false flag with no string.
    */
   public static RomTransferOpenData of(Path sourceSavePath, Path romPath,
                                        RomPokemonRecord.SourceGame sourceGame) {
   return new RomTransferOpenData(
    sourceSavePath == null ? null : sourceSavePath.toString(),
    romPath == null ? null : romPath.toString(),
    sourceGame
   );
   }

   public Path savePathOrNull() { return pathOrNull(this.sourceSavePath); }
   public Path romPathOrNull()  { return pathOrNull(this.romPath); }

   private static Path pathOrNull(String s) {
   if (s == null) {
  return null;
   }

   try {
  // Path.of throws InvalidPathException, a RuntimeException, for strings the platform cannot
  // parse, and that case yields null.
  return Path.of(s);
   } catch (RuntimeException ignored) {
  return null;
   }
   }

   private static void write(RegistryFriendlyByteBuf buffer, RomTransferOpenData data) {
   writeString(buffer, data.sourceSavePath());
   writeString(buffer, data.romPath());
   buffer.writeBoolean(data.sourceGame() != null);
   if (data.sourceGame() != null) {
  buffer.writeEnum(data.sourceGame());
   }
   }

   private static RomTransferOpenData read(RegistryFriendlyByteBuf buffer) {
   String save = buffer.readBoolean() ? buffer.readUtf() : null;
   String rom  = buffer.readBoolean() ? buffer.readUtf() : null;
   RomPokemonRecord.SourceGame game = null;
   if (buffer.readBoolean()) {
  int ord = buffer.readVarInt();
  RomPokemonRecord.SourceGame[] all = RomPokemonRecord.SourceGame.values();
  // writeEnum sends the ordinal as a VarInt, so an ordinal outside values(), such as 7 with three
  // constants, becomes null instead of throwing.
  game = (ord >= 0 && ord < all.length) ? all[ord] : null;
   }
   return new RomTransferOpenData(save, rom, game);
   }

   private static void writeString(RegistryFriendlyByteBuf buffer, String s) {
   buffer.writeBoolean(s != null);
   if (s != null) {
  buffer.writeUtf(s);
   }
   }
}
