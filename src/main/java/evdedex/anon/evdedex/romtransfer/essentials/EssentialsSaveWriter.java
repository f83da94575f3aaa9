package evdedex.anon.evdedex.romtransfer.essentials;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import evdedex.anon.evdedex.romtransfer.SaveFileCommit;

/**
 * Byte-preserving edits on Essentials saves. Builds the whole after-image in
 * memory via {@link MarshalDoc}, re-parses and verifies it, snapshots the
 * original to a stable {@code .pretransfer.bak}, then stages and moves it
 * over the live file. Only the named Pokemon slot changes; every unrelated
 * byte is untouched.
 */
public final class EssentialsSaveWriter {

    public enum Result {
        SUCCESS,
        /** The slot already holds nil. */
        SLOT_EMPTY,
        /** The slot's {@code @personalID} differs from the expected Pokemon. */
        IDENTITY_MISMATCH,
        /** The box/slot coordinates do not exist in this save. */
        BOX_NOT_FOUND,
        /** The re-parse or verification of the after-image failed, or the save was malformed. */
        VERIFICATION_FAILED,
        IO_ERROR
    }

    private EssentialsSaveWriter() {
    }

    /**
     * Replaces PC slot {@code slotNumber} (1-based) of {@code boxNumber}
     * (1-based) with {@code nil}, gated on the slot's {@code @personalID}
     * equalling {@code expectedPersonalId}.
     */
    public static Result removeBoxSlot(Path savePath, int boxNumber, int slotNumber, long expectedPersonalId) {
        // Box 0 is the party, so party slots cannot be cleared here.
        if (boxNumber <= 0) {
            return Result.BOX_NOT_FOUND; // box numbers are 1-based
        }
        // Runtime failures while parsing or emitting become VERIFICATION_FAILED, and I/O failures
        // become IO_ERROR. Backups and the save are written only after verification passes.
        try {
            byte[] before = Files.readAllBytes(savePath);
            List<MarshalDoc.Node> docs = MarshalDoc.parseAll(before);
            MarshalDoc.Arr slots = boxSlots(docs, boxNumber);
            if (slots == null) {
                return Result.BOX_NOT_FOUND;
            }
            int index = slotNumber - 1;
            if (index < 0 || index >= slots.items.size()) {
                return Result.BOX_NOT_FOUND;
            }
            MarshalDoc.Node slot = slots.items.get(index);
            if (slot instanceof MarshalDoc.Nil) {
                return Result.SLOT_EMPTY;
            }
            // The slot's own @personalID is checked before anything is written, so a stale
            // box/slot pair cannot clear a different Pokemon.
            if (!hasPersonalId(slot, expectedPersonalId)) {
                return Result.IDENTITY_MISMATCH;
            }

            // Write-time digest (before must equal after except for this slot).
            EssentialsSaveReader.EssentialsSave beforeView = EssentialsSaveReader.read(savePath);

            slots.items.set(index, new MarshalDoc.Nil());
            byte[] after = MarshalDoc.emitAll(docs);
            if (!verify(after, beforeView, boxNumber, slotNumber)) {
                return Result.VERIFICATION_FAILED;
            }

            // Stable pre-transfer snapshot.
            Path backup = savePath.resolveSibling(savePath.getFileName() + ".pretransfer.bak");
            // REPLACE_EXISTING means the .bak always holds the state before the latest transfer.
            // Earlier states survive only in the timestamped copies.
            Files.copy(savePath, backup, StandardCopyOption.REPLACE_EXISTING);
            try {
                Path stamped = savePath.resolveSibling(
                        savePath.getFileName() + ".pretransfer." + System.currentTimeMillis() + ".bak");
                // An existing file with the stamped name is left as it is rather than overwritten.
                if (!Files.exists(stamped)) {
                    Files.copy(savePath, stamped);
                }
            } catch (IOException ignored) {
                // Audit copy is convenience; the canonical .bak above is mandatory.
            }

            Path parent = savePath.toAbsolutePath().getParent();
            // The staging file is created in the save's own directory so the move stays on one
            // filesystem.
            Path tmp = Files.createTempFile(parent, savePath.getFileName().toString(), ".staged");
            try {
                Files.write(tmp, after);
                try {
                    SaveFileCommit.move(tmp, savePath);
                } catch (AtomicMoveNotSupportedException noAtomic) {
                    // When an atomic commit is not supported, this falls back to a plain replacing
                    // move.
                    Files.move(tmp, savePath, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move, tmp no longer exists and this does nothing. On failure
                // it removes the staged copy.
                Files.deleteIfExists(tmp);
            }
            return Result.SUCCESS;
        } catch (IOException e) {
            return Result.IO_ERROR;
        } catch (RuntimeException malformed) {
            return Result.VERIFICATION_FAILED;
        }
    }

    /** Reparse the after-image byte-exact and prove only {@code (box, slot)} changed. */
    private static boolean verify(byte[] after, EssentialsSaveReader.EssentialsSave before,
                                  int boxNumber, int slotNumber) throws IOException {
        List<MarshalDoc.Node> reparsed = MarshalDoc.parseAll(after);
        // Emitting the re-parsed nodes must reproduce identical bytes, which proves the parse/emit
        // round trip is lossless for this after-image.
        if (!Arrays.equals(after, MarshalDoc.emitAll(reparsed))) {
            return false;
        }
        // An after-image that no longer reads as an Essentials save throws IOException here, which
        // removeBoxSlot reports as IO_ERROR.
        EssentialsSaveReader.EssentialsSave afterSave = EssentialsSaveReader.readBytes(after);
        if (!Objects.equals(before.trainerName(), afterSave.trainerName())) {
            return false;
        }
        if (before.trainerId() != afterSave.trainerId()) {
            return false;
        }
        if (!Objects.equals(before.boxNames(), afterSave.boxNames())) {
            return false;
        }
        for (EssentialsSaveReader.EssentialsPokemon p : afterSave.pokemon()) {
            if (p.boxNumber() == boxNumber && p.slotNumber() == slotNumber) {
                return false; // the replaced slot must be gone
            }
        }
        List<EssentialsSaveReader.EssentialsPokemon> expected = new ArrayList<>();
        for (EssentialsSaveReader.EssentialsPokemon p : before.pokemon()) {
            if (p.boxNumber() == boxNumber && p.slotNumber() == slotNumber) {
                continue;
            }
            expected.add(p);
        }
        // This relies on record equality, which compares every field, including moves, IVs and
        // EVs, by value. The party and every other slot must decode identically and in the same
        // order.
        return expected.equals(afterSave.pokemon());
    }

    private static boolean hasPersonalId(MarshalDoc.Node node, long personalId) {
        if (!(node instanceof MarshalDoc.Obj object)) {
            return false;
        }
        for (MarshalDoc.Node[] pair : object.ivars) {
            // The first @personalID ivar decides. A nil or non-integer value never matches.
            if (pair[0] instanceof MarshalDoc.Sym sym && sym.name.equals("@personalID")) {
                Long value = asLong(pair[1]);
                return value != null && value == personalId;
            }
        }
        return false;
    }

    private static Long asLong(MarshalDoc.Node node) {
        if (node instanceof MarshalDoc.Fix fix) {
            return fix.value();
        }
        if (node instanceof MarshalDoc.BigNum big) {
            // Little-endian bytes; only the low 8 bytes are kept.
            long value = 0;
            // The bytes are little-endian, so the loop starts from the most significant byte. For
            // example, bytes 78 56 34 12 (hex) give 0x12345678. A '-' sign negates the magnitude.
            for (int i = big.words().length - 1; i >= 0; i--) {
                value = (value << 8) | (big.words()[i] & 0xFFL);
            }
            return big.sign() == '-' ? -value : value;
        }
        return null;
    }

    /** Walks the root docs to the storage object's {@code @boxes[boxNumber-1].@pokemon}. */
    private static MarshalDoc.Arr boxSlots(List<MarshalDoc.Node> docs, int boxNumber) {
        for (MarshalDoc.Node root : docs) {
            // The storage object may be nested; find it structurally rather than by exact key path.
            MarshalDoc.Obj storage = findStorage(root, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
            if (storage == null) {
                continue;
            }
            for (MarshalDoc.Node[] pair : storage.ivars) {
                if (!(pair[0] instanceof MarshalDoc.Sym sym) || !sym.name.equals("@boxes")
                        || !(pair[1] instanceof MarshalDoc.Arr boxes)) {
                    continue;
                }
                // A box index past the end, or a box that is not an object, means the box does not
                // exist.
                if (boxNumber - 1 >= boxes.items.size()) {
                    return null;
                }
                MarshalDoc.Node box = boxes.items.get(boxNumber - 1);
                if (!(box instanceof MarshalDoc.Obj boxObj)) {
                    return null;
                }
                for (MarshalDoc.Node[] boxPair : boxObj.ivars) {
                    if (boxPair[0] instanceof MarshalDoc.Sym boxSym && boxSym.name.equals("@pokemon")
                            && boxPair[1] instanceof MarshalDoc.Arr slots) {
                        return slots;
                    }
                }
            }
        }
        return null;
    }

    /** Structural hunt for the {@code PokemonStorage} object. */
    private static MarshalDoc.Obj findStorage(MarshalDoc.Node node, Set<Object> visited, int depth) {
        // The depth cap of 30 and the identity set bound the search. The first PokemonStorage
        // found depth-first wins.
        if (node == null || depth > 30 || !visited.add(node)) {
            return null;
        }
        if (node instanceof MarshalDoc.Obj obj) {
            if (obj.className instanceof MarshalDoc.Sym sym && sym.name.equals("PokemonStorage")) {
                return obj;
            }
            // Only ivar values and hash values are searched, never keys.
            for (MarshalDoc.Node[] pair : obj.ivars) {
                MarshalDoc.Obj found = findStorage(pair[1], visited, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof MarshalDoc.Arr arr) {
            for (MarshalDoc.Node item : arr.items) {
                MarshalDoc.Obj found = findStorage(item, visited, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof MarshalDoc.Hsh hsh) {
            for (MarshalDoc.Node[] pair : hsh.pairs) {
                MarshalDoc.Obj found = findStorage(pair[1], visited, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof MarshalDoc.Ivars ivars) {
            // Ivars, UserClass and Extended wrappers are looked through to their inner node.
            return findStorage(ivars.inner, visited, depth + 1);
        } else if (node instanceof MarshalDoc.UserClass userClass) {
            return findStorage(userClass.inner, visited, depth + 1);
        } else if (node instanceof MarshalDoc.Extended extended) {
            return findStorage(extended.inner, visited, depth + 1);
        }
        return null;
    }

}
