package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evdedex.anon.evdedex.romtransfer.gamecube.GcBoxes;
import evdedex.anon.evdedex.romtransfer.gamecube.GcPokemon;
import evdedex.anon.evdedex.romtransfer.gamecube.GcSave;
import evdedex.anon.evdedex.romtransfer.gamecube.GcToPk3;
import evdedex.anon.evdedex.romtransfer.gamecube.Pk3ToGc;

import net.minecraft.nbt.CompoundTag;

/**
 * Bridges Colosseum and XD saves to the Gen-3 record path: a save is decoded
 * by {@link GcSave}, its records are converted to PK3 and read by
 * {@code VanillaGen3SaveReader}, and writes go back through a verified
 * re-encode and {@link SaveFileCommit}.
 */
public final class GameCubeBridge {
    private GameCubeBridge() {}

    /** Archive key for an XD/Colosseum Pokemon's original record bytes, kept
     *  under {@code evdedex_rom_origin}. */
    static final String GC_RECORD = "gcRecord";

    /** True for the sources this bridge handles. */
    public static boolean handles(RomPokemonRecord.SourceGame game) {
        return game == RomPokemonRecord.SourceGame.COLOSSEUM
            || game == RomPokemonRecord.SourceGame.POKEMON_XD;
    }

    /** What a save file holds, or null if it isn't a Colosseum/XD save at all. */
    public static RomPokemonRecord.SourceGame gameOf(byte[] file) {
        try {
            GcSave.Game g = GcSave.detect(file);
            // A null from detect means no recognised game; any result other than XD counts as
            // Colosseum.
            return g == null ? null : g == GcSave.Game.XD
                ? RomPokemonRecord.SourceGame.POKEMON_XD
                : RomPokemonRecord.SourceGame.COLOSSEUM;
        } catch (RuntimeException notOne) {
            return null;
        }
    }

    /** Decode a save file and check it matches the chosen source game. A wrong
     *  save type is a refusal, not a guess. */
    private static GcSave open(Path save, RomPokemonRecord.SourceGame game) throws IOException {
        GcSave s;
        try {
            s = GcSave.read(save);
        } catch (RuntimeException unreadable) {
            // The cause is kept, so the codec's own message and stack stay visible behind the
            // IOException.
            throw new IOException("Not a readable Colosseum/XD save: " + unreadable.getMessage(), unreadable);
        }
        // This uses the same mapping as gameOf: only XD maps to POKEMON_XD.
        RomPokemonRecord.SourceGame actual = s.game() == GcSave.Game.XD
            ? RomPokemonRecord.SourceGame.POKEMON_XD : RomPokemonRecord.SourceGame.COLOSSEUM;
        if (actual != game) {
            throw new IOException("This is a " + actual + " save, not " + game + ".");
        }
        // A corrupt save is left alone rather than rewritten.
        if (!s.checksumsValid()) {
            throw new IOException("This save's checksums don't validate - it is left alone.");
        }
        return s;
    }

    // ---- reading source boxes ----

    /** Read every occupied, non-egg slot of the save's boxes as decoded records,
     *  each carrying its raw GC record and its shadow flag. Records the Gen-3
     *  reader can't decode are skipped. */
    static List<RomPokemonRecord> readBoxes(Path save, RomPokemonRecord.SourceGame game) throws IOException {
        GcSave s = open(save, game);
        List<RomPokemonRecord> out = new ArrayList<>();
        for (GcBoxes.Entry e : s.boxes().list()) {
            GcPokemon p = e.pokemon();
            // Eggs are dropped before conversion, so they never reach the Gen-3 decoder.
            if (p.isEgg) continue;
            // Convert the GC record to a PK3 record and decode it like a Gen-3 one.
            byte[] pk3 = GcToPk3.convertRecord(p.raw(), p.format);
            RomPokemonRecord r = VanillaGen3SaveReader.decodeRecord(
                pk3, 0, e.box(), e.slot(), game, false);
            if (r == null) continue;               // undecodable - skipped like Gen 3
            // Kept so erase can compare the slot byte for byte, and so rememberOrigin can archive
            // it.
            r.sourceRecord = p.raw();              // the raw GC record, verbatim
            r.shadow = p.isShadow;
            out.add(r);
        }
        return out;
    }

    // ---- writing into the source save ----

    /** Remove the imported Pokemon from its source slot. Verify-then-erase: the
     *  slot must still hold the record that was read, or nothing is touched. */
    static void erase(Path save, RomPokemonRecord record) throws IOException {
        // The whole read, check and write runs inside the guard, with valid as its check. checked
        // turns codec RuntimeExceptions into IOException.
        RomSaveWriteGuard.guardedWrite(save, GameCubeBridge::valid, () -> checked(() -> {
            GcSave s = open(save, record.sourceGame);
            GcBoxes boxes = s.boxes();
            // A record with no sourceRecord has nothing to compare against, so the erase is
            // refused rather than done blind.
            if (boxes.isEmpty(record.boxNumber, record.slotNumber)
                    || record.sourceRecord == null
                    || !Arrays.equals(boxes.raw(record.boxNumber, record.slotNumber), record.sourceRecord)) {
                throw new IOException("Box " + record.boxNumber + " slot " + record.slotNumber
                    + " no longer holds that Pokémon - nothing was removed.");
            }
            // Snapshot taken before the slot changes. commit requires the new data to equal this
            // with only the slot and checksums differing.
            byte[] before = s.slot().clone();
            boxes.erase(record.boxNumber, record.slotNumber);
            // A null expected means the slot must read back empty.
            commit(save, s, record.sourceGame, before, record.boxNumber, record.slotNumber, null);
        }));
    }

    /** True when the slot is valid on this save and holds no Pokemon. */
    static boolean isSlotEmpty(Path save, RomPokemonRecord.SourceGame game, int box, int slot)
            throws IOException {
        GcSave s = open(save, game);
        // Boxes and slots are 1-based, with 30 slots per box. open runs first, so a wrong game or
        // bad checksums throws instead of returning false.
        return box >= 1 && box <= s.boxes().boxCount()
            && slot >= 1 && slot <= 30 && s.boxes().isEmpty(box, slot);
    }

    /** Number of PC boxes: Colosseum 3, XD 8. */
    static int boxCount(RomPokemonRecord.SourceGame game) {
        return game == RomPokemonRecord.SourceGame.POKEMON_XD ? 8 : 3;
    }

    /** Write one Pokemon into an empty source-save slot.
     *
     *  <p>{@code pk3Stored} is the PK3 record to store. {@code archived} is the
     *  Pokemon's archive tag; its {@link #GC_RECORD}, when present and of the
     *  right size, supplies the original GC bytes, otherwise the record is built
     *  from scratch.
     *
     *  <p>The write only happens after the built record reads back as the same
     *  PK3, the re-encoded save validates its checksums, nothing outside the
     *  chosen slot changed apart from the recomputed checksums, and the slot
     *  holds exactly the intended bytes. */
    static void put(Path save, RomPokemonRecord.SourceGame game, int box, int slot,
                    byte[] pk3Stored, CompoundTag archived) throws IOException {
        RomSaveWriteGuard.guardedWrite(save, GameCubeBridge::valid, () -> checked(() -> {
            GcSave s = open(save, game);            // verifies checksums first
            GcBoxes boxes = s.boxes();
            if (!boxes.isEmpty(box, slot)) {
                throw new IOException("Box " + box + " slot " + slot + " is not empty - refusing to overwrite it.");
            }
            // Save-specific bytes when we have them; a tag of the wrong size
            // falls back to a clean build.
            byte[] original = (archived != null && archived.contains(GC_RECORD))
                ? archived.getByteArray(GC_RECORD) : null;
            // A stored record of the wrong size is dropped, and the GC record is then built from
            // the PK3 alone.
            if (original != null && original.length != boxes.recordSize()) {
                original = null;
            }
            byte[] gc = Pk3ToGc.toGc(pk3Stored, original, s);
            // On an XD save, bytes 186-187 are cleared unless the record
            // originated from this save's own trainer.
            if (game == RomPokemonRecord.SourceGame.POKEMON_XD && !fromThisSave(archived, s)) {
                gc[186] = 0;
                gc[187] = 0;
            }
            // The record has to come back out of the codec as the same Pokemon.
            byte[] back = GcToPk3.convertRecord(gc, boxes.format());
            // Compare with name padding cleared on both sides.
            byte[] want = Pk3ToGc.withNamePaddingCleared(GcToPk3.decrypt(pk3Stored));
            byte[] got = Pk3ToGc.withNamePaddingCleared(GcToPk3.decrypt(back));
            if (!Arrays.equals(got, want)) {
                StringBuilder where = new StringBuilder();
                // Lists differing PK3 offsets as " 0xOF:want->got", for example " 0x1A:05->07". It
                // stops adding once the text reaches 120 characters.
                for (int i = 0; i < Math.min(got.length, want.length) && where.length() < 120; i++) {
                    if (got[i] != want[i]) {
                        where.append(String.format(" 0x%02X:%02X->%02X", i, want[i] & 0xFF, got[i] & 0xFF));
                    }
                }
                throw new IOException("The Colosseum/XD record built for this Pokémon doesn't read back as it - nothing was written."
                    + " (PK3 bytes" + where + ")");
            }
            byte[] before = s.slot().clone();
            boxes.put(box, slot, gc);
            commit(save, s, game, before, box, slot, gc);      // intended = gc
        }));
    }

    /** Re-encode, cross-check the result, and write it over the save via a
     *  temporary file. {@code expected} is the slot's intended record, or null
     *  when the slot must read back empty. */
    private static void commit(Path save, GcSave s, RomPokemonRecord.SourceGame game,
                               byte[] slotBefore, int box, int slot, byte[] expected) throws IOException {
        // Encode, then decode the produced bytes, so every check below runs on exactly what will
        // be written.
        byte[] file = s.encode();
        GcSave check = GcSave.read(file);
        if (!check.checksumsValid()) {
            throw new IOException("Re-encoded save failed its own checksum - nothing was written.");
        }
        // The re-encoded data must equal the previous data with only the slot
        // replaced and the checksums recomputed, and the slot must hold exactly
        // the intended bytes.
        GcBoxes checkBoxes = check.boxes();
        int offset = checkBoxes.offsetOf(box, slot);
        int size = checkBoxes.recordSize();
        byte[] after = check.slot();
        byte[] intended = slotBefore.clone();
        // intended is the old data with only the slot's bytes taken from the new data. After
        // recomputing checksums it must equal the new data in full.
        System.arraycopy(after, offset, intended, offset, size);
        if (!Arrays.equals(after, GcSave.withChecksums(s.game(), intended))) {
            throw new IOException("Re-encoding changed data outside the slot - nothing was written.");
        }
        // For an erase the slot must read empty; for a put it must hold exactly the built record.
        if (expected == null
                ? !checkBoxes.isEmpty(box, slot)
                : !Arrays.equals(checkBoxes.raw(box, slot), expected)) {
            throw new IOException("The slot doesn't hold what was intended after re-encoding - nothing was written.");
        }
        // The temp file sits beside the save, for example "save.bin" becoming
        // "save.bin.tmp_write". Files.write replaces any leftover from an earlier run.
        Path tmp = save.resolveSibling(save.getFileName() + ".tmp_write");
        Files.write(tmp, file);
        SaveFileCommit.move(tmp, save);
    }

    /** Wrap any codec failure as IOException so callers need only one net. */
    private static void checked(IoAction action) throws IOException {
        try {
            // Only RuntimeExceptions are wrapped; IOExceptions pass through unchanged.
            action.run();
        } catch (RuntimeException codec) {
            throw new IOException("Colosseum/XD save error: " + codec.getMessage(), codec);
        }
    }

    /** The validity check {@link RomSaveWriteGuard} runs over the save bytes. */
    private static boolean valid(byte[] bytes) {
        try {
            // Any decode failure counts as invalid rather than escaping the guard.
            return GcSave.read(bytes).checksumsValid();
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** Record a Pokemon's source for future round trips: the original GC record
     *  bytes and the trainer of the save it came from. */
    static void rememberOrigin(Pokemon pokemon, RomPokemonRecord record, Path save) {
        // Non-GC sources, and records without raw bytes, leave the Pokemon's data untouched.
        if (!handles(record.sourceGame) || record.sourceRecord == null) return;
        try {
            CompoundTag persistent = pokemon.getPersistentData();
            // getCompound yields an empty tag when the key is absent, which is why the tag is put
            // back at the end.
            CompoundTag origin = persistent.getCompound("evdedex_rom_origin");
            origin.putByteArray(GC_RECORD, record.sourceRecord);
            // Read straight from disk without open, so no game or checksum check applies here.
            GcSave s = GcSave.read(save);
            CompoundTag who = new CompoundTag();
            who.putString("name", s.trainerName());
            who.putInt("tid", s.trainerId());
            who.putInt("sid", s.secretId());
            origin.put("originSaveTrainer", who);
            persistent.put("evdedex_rom_origin", origin);
        } catch (RuntimeException | IOException ignored) {
            // Provenance bookkeeping never fails the caller; a missing archive
            // only means the record is rebuilt on a later return.
        }
    }

    /** Whether an archived record came from this save's trainer (TID, SID and
     *  name all match). */
    private static boolean fromThisSave(CompoundTag archived, GcSave target) {
        // Missing provenance counts as a different trainer.
        if (archived == null || !archived.contains("originSaveTrainer")) return false;
        CompoundTag who = archived.getCompound("originSaveTrainer");
        // TID, SID and name must all match; any one differing is a different trainer.
        return who.getInt("tid") == target.trainerId()
            && who.getInt("sid") == target.secretId()
            && who.getString("name").equals(target.trainerName());
    }

    /**
     * Lets the write lambdas throw IOException, which Runnable cannot.
     */
    private interface IoAction { void run() throws IOException; }
}
