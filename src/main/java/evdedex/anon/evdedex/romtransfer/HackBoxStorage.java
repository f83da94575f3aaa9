package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * How a ROM hack's boxes become bytes for the CFRU-family saves (Gaia, Unbound, Radical Red).
 * Every write checks that the target slot holds what is expected before anything is committed,
 * and reads the save back afterwards to prove the new generation validates and that only the
 * target record changed.
 */
final class HackBoxStorage {

    private HackBoxStorage() {}

    /**
     * Where a save's PC boxes live and how its box records are stored.
     */
    record Format(RomPokemonRecord.SourceGame game, Gen3SaveLayout layout,
                  boolean layoutProven, int recordSize, int boxes, int stride) {

        /** Logical PC-buffer offset of 1-based (box, slot), or -1 when it is not a usable slot. */
        int offsetOf(int box, int slot) {
            // Slots run 1-30 and boxes 1-boxes. Anything else is reported as -1, never as an
            // offset.
            if (box < 1 || box > boxes || slot < 1 || slot > 30) {
                return -1;
            }
            // Checked before any offset is computed, because boxes 20-25 of Radical Red and
            // Unbound would otherwise map past the PC buffer.
            if (CfruExtraBoxes.holds(game, box)) {
                return -1; // its records live outside the PC buffer
            }
            // Box records start 4 bytes into the PC buffer.
            return stride == 0
                    ? 4 + ((box - 1) * 30 + (slot - 1)) * recordSize
                    : 4 + (box - 1) * stride + (slot - 1) * recordSize;
        }

        /** True when a record at this offset strands bytes in the neighbouring save section. */
        boolean straddles(int off) {
            // Sections are compared by the record's first and last byte, so a record ending
            // exactly on a boundary does not count as straddling.
            int first = off / layout.pcChunk;
            int last = (off + recordSize - 1) / layout.pcChunk;
            return first != last;
        }
    }

    /**
     * Gaia and Unbound use fixed formats. Radical Red is measured from the save itself.
     */
    static Format formatFor(RomPokemonRecord.SourceGame game, byte[] save) throws IOException {
        return switch (game) {
            // With 80-byte records a box is 30 * 80 = 2400 bytes, so stride 2400 gives the same
            // offsets as the contiguous case. For example, box 2 slot 1 is at 4 + 2400 = 2404.
            case GAIA -> new Format(game, Gen3SaveLayout.CFRU, true, 80, 14, 2400);
            case UNBOUND -> new Format(game, Gen3SaveLayout.CFRU_UNBOUND, true, 58, 25, 0);
            case RADICAL_RED -> {
                // The layout must be resolved before the PC buffer can be stitched and the record
                // size detected from it.
                Gen3SaveLayout layout = Gen3SaveLayout.forGame(game, save);
                byte[] pc = Gen3SectorWriter.activePcBuffer(save, layout);
                if (pc == null) {
                    throw new IOException("Could not find this save's current section layout.");
                }
                RadicalRedSaveReader.BoxLayout boxes = RadicalRedSaveReader.detectBoxLayout(pc, 25);
                if (boxes.recordSize() != 58) {
                    throw new IOException("This save's Radical Red box view is not 58-byte records - "
                            + "refusing to write (if it is a Pokemon Gaia save, transfer it as Gaia).");
                }
                // The layout counts as proven only when the detected layout is CFRU. Any other
                // layout leaves straddling slots refused in requireSlot.
                yield new Format(game, layout, layout == Gen3SaveLayout.CFRU, 58, 25, 0);
            }
            default -> throw new IOException(game + " is not stored in a CFRU-family PC.");
        };
    }

    /**
     * RR/Unbound boxes 20-25, which live outside the PC buffer: boxes 20-22 in flash sectors
     * from sector 30 on, boxes 23-24 across sections 1+, and box 25 in section 0.
     */
    static final class CfruExtraBoxes {
        static final int PC_BOXES = 19; // boxes 1-19 live in the PC buffer
        private static final int RECORD = 58;
        /**
         * 30 records of 58 bytes.
         */
        private static final int BOX_BYTES = 1740; // 30 records
        private static final int CHUNK = 4080; // usable bytes per section

        private CfruExtraBoxes() {}

        /** One stitch piece: a section (or, when negative, an absolute file offset) and its bytes. */
        record Piece(int section, int offset, int from, int length) {}

        /** Only the RR-family engines have extra boxes. */
        static boolean holds(RomPokemonRecord.SourceGame game, int box) {
            return (game == RomPokemonRecord.SourceGame.RADICAL_RED
                    || game == RomPokemonRecord.SourceGame.UNBOUND) && box > PC_BOXES && box <= 25;
        }

        /**
         * The slot is not range-checked here, so callers must reject slots outside 1-30 first or
         * the pieces fall into a neighbouring box.
         */
        static List<Piece> pieces(int box, int slot) {
            List<Piece> out = new ArrayList<>();
            int at = (slot - 1) * RECORD;
            if (box <= 22) {
                // Box 20 slot 22 gives pos 2828 + 21 * 58 = 4046. That is 34 bytes at flash offset
                // 30 * 4096 + 4046, then 24 bytes at 31 * 4096 + 0.
                split(out, 2828 + (box - 20) * BOX_BYTES + at, true);
            } else if (box <= 24) {
                // Box 23 slot 1 gives pos 7944, which is chunk 1 at offset 3864, so section 2 at
                // 3864.
                split(out, 7944 + (box - 23) * BOX_BYTES + at, false);
            } else {
                // 176 + 1740 = 1916 is below 4080, so no box-25 record crosses a section.
                out.add(new Piece(0, 176 + at, 0, RECORD)); // box 25: one contiguous piece
            }
            return out;
        }

        /**
         * Records crossing a 4080-byte boundary are cut into two pieces. Each piece's from field
         * says where it sits inside the record.
         */
        private static void split(List<Piece> out, int pos, boolean flash) {
            for (int done = 0; done < RECORD; ) {
                int p = pos + done;
                int chunk = p / CHUNK, off = p % CHUNK;
                // off is always below CHUNK, so n is at least 1 and the loop ends.
                int n = Math.min(RECORD - done, CHUNK - off);
                out.add(flash
                        ? new Piece(-1, (30 + chunk) * 4096 + off, done, n)
                        : new Piece(1 + chunk, off, done, n));
                done += n;
            }
        }

        /** Resolved file position of a piece under the given generation, -1 when a section is
         * missing. */
        static int fileOffset(Piece p, Map<Integer, Integer> sections) {
            // A negative section marks a flash piece whose offset is already absolute and does not
            // depend on the generation.
            if (p.section() < 0) {
                return p.offset();
            }
            Integer base = sections.get(p.section());
            return base == null ? -1 : base + p.offset();
        }

        /** Record bytes at (box, slot), or null when a piece falls outside this save. */
        static byte[] read(byte[] save, Map<Integer, Integer> sections, int box, int slot) {
            byte[] rec = new byte[RECORD];
            for (Piece p : pieces(box, slot)) {
                int at = fileOffset(p, sections);
                // A missing section or a piece past the end of the file yields null rather than a
                // partial record.
                if (at < 0 || at + p.length() > save.length) {
                    return null;
                }
                System.arraycopy(save, at, rec, p.from(), p.length());
            }
            return rec;
        }

        /**
         * Logical view of a generation: its 14 sections' first 4084 bytes in section-id order,
         * then the file's tail past 0x1C000.
         */
        static byte[] snapshot(byte[] save, Map<Integer, Integer> sections) {
            // For files no longer than 0x1C000 the tail is empty.
            int tail = Math.max(0, save.length - 0x1C000);
            byte[] out = new byte[14 * 4084 + tail];
            for (int id = 0; id < 14; id++) {
                // This expects all 14 section ids in the map. Callers check for size 14 first,
                // since a missing id fails on unboxing.
                System.arraycopy(save, sections.get(id), out, id * 4084, 4084);
            }
            System.arraycopy(save, 0x1C000, out, 14 * 4084, tail);
            return out;
        }

        /** Where a piece lands in {@link #snapshot}. */
        static int snapshotOffset(Piece p) {
            // Flash offsets start at 30 * 4096 = 0x1E000, past 0x1C000, so they land inside the
            // tail part.
            return p.section() < 0
                    ? 14 * 4084 + p.offset() - 0x1C000
                    : p.section() * 4084 + p.offset();
        }
    }

    /**
     * Erases a ROM hack box record in the save it was transferred from. If the slot holds
     * anything but the transferred record's bytes, the erase is refused.
     */
    static void eraseBox(Path savePath, RomPokemonRecord record) throws IOException {
        byte[] save = Files.readAllBytes(savePath);
        Format f = formatFor(record.sourceGame, save);
        if (CfruExtraBoxes.holds(record.sourceGame, record.boxNumber)) {
            byte[] current = requireExtra(save, f, record.boxNumber, record.slotNumber);
            // The whole stored record must equal the transferred bytes. A matching PID alone is
            // not enough.
            if (record.rawRecord == null || !Arrays.equals(current, record.rawRecord)) {
                throw new IOException("Refusing to erase box " + record.boxNumber + " slot "
                        + record.slotNumber + ": the bytes stored there are not the record being "
                        + "transferred (expected PID " + Long.toHexString(record.pid) + ", found "
                        + Long.toHexString(u32(current, 0)) + ").");
            }
            // Erasing writes zeros, the same state isSlotEmpty and writeBox treat as empty.
            commitExtra(savePath, f, save, record.boxNumber, record.slotNumber, new byte[f.recordSize()]);
            return;
        }
        byte[] pc = requirePc(save, f);
        int off = requireSlot(f, pc, record.boxNumber, record.slotNumber);
        byte[] current = Arrays.copyOfRange(pc, off, off + f.recordSize());
        if (record.rawRecord == null || !Arrays.equals(current, record.rawRecord)) {
            throw new IOException("Refusing to erase box " + record.boxNumber + " slot "
                    + record.slotNumber + ": the bytes stored there are not the record being "
                    + "transferred (expected PID " + Long.toHexString(record.pid) + ", found "
                    + Long.toHexString(u32(pc, off)) + ").");
        }
        commit(savePath, f, pc, off, new byte[f.recordSize()]);
    }

    /** True when a (box, slot) of this save is a proven slot and its record bytes are all zero. */
    static boolean isSlotEmpty(Path savePath, RomPokemonRecord.SourceGame game, int box, int slot)
            throws IOException {
        byte[] save = Files.readAllBytes(savePath);
        Format f = formatFor(game, save);
        if (CfruExtraBoxes.holds(game, box)) {
            // Checked here because pieces() does not bound the slot.
            if (slot < 1 || slot > 30) {
                return false;
            }
            byte[] current = requireExtra(save, f, box, slot);
            for (byte b : current) {
                if (b != 0) {
                    return false;
                }
            }
            return true;
        }
        byte[] pc = requirePc(save, f);
        int off = f.offsetOf(box, slot);
        // Like requireSlot, this applies the straddle check.
        if (off < 0 || off + f.recordSize() > usablePcLength(f, pc)
                || (!f.layoutProven() && f.straddles(off))) {
            return false;
        }
        for (int i = 0; i < f.recordSize(); i++) {
            if (pc[off + i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes one hack record into an empty PC slot. A slot that straddles a save section is
     * refused unless the save's layout is proven by its checksums.
     */
    static void writeBox(Path savePath, RomPokemonRecord.SourceGame game, int box, int slot, byte[] record)
            throws IOException {
        byte[] save = Files.readAllBytes(savePath);
        Format f = formatFor(game, save);
        // The length is checked before any slot is looked at, so a wrongly sized record never
        // reaches a commit.
        if (record == null || record.length != f.recordSize()) {
            throw new IOException(game + " box records are " + f.recordSize()
                    + " bytes on this save, not " + (record == null ? "null" : record.length) + ".");
        }
        if (CfruExtraBoxes.holds(game, box)) {
            // Checked here because pieces() does not bound the slot.
            if (slot < 1 || slot > 30) {
                throw new IOException("Box " + box + " slot " + slot + " is outside this save's PC - "
                        + "refusing to write.");
            }
            for (byte b : requireExtra(save, f, box, slot)) {
                if (b != 0) {
                    throw new IOException("Box " + box + " slot " + slot
                            + " is not empty - refusing to overwrite it.");
                }
            }
            commitExtra(savePath, f, save, box, slot, record);
            return;
        }
        byte[] pc = requirePc(save, f);
        int off = requireSlot(f, pc, box, slot);
        for (int i = 0; i < f.recordSize(); i++) {
            if (pc[off + i] != 0) {
                throw new IOException("Box " + box + " slot " + slot
                        + " is not empty - refusing to overwrite it.");
            }
        }
        commit(savePath, f, pc, off, record);
    }

    private static byte[] requirePc(byte[] save, Format f) throws IOException {
        byte[] pc = Gen3SectorWriter.activePcBuffer(save, f.layout());
        if (pc == null) {
            throw new IOException("Could not find a complete " + f.layout() + " save generation.");
        }
        return pc;
    }

    /** How much of the PC buffer may hold box records at this format. */
    private static int usablePcLength(Format f, byte[] pc) {
        return pc.length;
    }

    private static int requireSlot(Format f, byte[] pc, int box, int slot) throws IOException {
        int off = f.offsetOf(box, slot);
        // Bounds are checked first. The straddle check below assumes a real in-buffer offset.
        if (off < 0 || off + f.recordSize() > usablePcLength(f, pc)) {
            throw new IOException("Box " + box + " slot " + slot + " is outside this save's PC - "
                    + "refusing to write.");
        }
        if (!f.layoutProven() && f.straddles(off)) {
            throw new IOException("Box " + box + " slot " + slot + " straddles a save section and "
                    + "this save's stitching is not proven by its checksums - refusing, because "
                    + "that is exactly where a wrong stitching would overwrite a neighbouring Pokemon.");
        }
        return off;
    }

    private static void commit(Path savePath, Format f, byte[] pcBefore, int off, byte[] bytes)
            throws IOException {
        // pcBefore was read before this write and is the baseline for the comparison below.
        Gen3SectorWriter.writePcBytesNewGeneration(savePath, f.layout(), off, bytes);
        // Read back AND prove - a write the loader cannot see as a valid generation is a corrupt
        // save even if the bytes look right.
        byte[] after = Files.readAllBytes(savePath);
        byte[] pcAfter = Gen3SectorWriter.activePcBuffer(after, f.layout());
        if (pcAfter == null || !f.layout().newestGenerationValid(after)) {
            throw new IOException("Post-write check failed: the new generation does not validate "
                    + "under " + f.layout() + ".");
        }
        // Every byte outside the written range must equal the pre-write buffer, so a write that
        // shifted or stitched data wrongly is caught.
        for (int i = 0; i < pcAfter.length; i++) {
            byte expected = (i >= off && i < off + bytes.length) ? bytes[i - off] : pcBefore[i];
            if (pcAfter[i] != expected) {
                throw new IOException("Post-write check failed at logical PC byte " + i + ".");
            }
        }
    }

    private static byte[] requireExtra(byte[] save, Format f, int box, int slot) throws IOException {
        Map<Integer, Integer> generation = f.layout().newestGeneration(save);
        // A generation with fewer than 14 sections cannot place all pieces and is treated like a
        // missing slot.
        byte[] current = generation.size() == 14
                ? CfruExtraBoxes.read(save, generation, box, slot) : null;
        if (current == null) {
            throw new IOException("Box " + box + " slot " + slot
                    + " is outside this save - refusing to write.");
        }
        return current;
    }

    private static void commitExtra(Path savePath, Format f, byte[] before, int box, int slot,
                                    byte[] bytes) throws IOException {
        // Taken from the pre-write file and later used to build the expected snapshot.
        Map<Integer, Integer> g = f.layout().newestGeneration(before);
        List<CfruExtraBoxes.Piece> pieces = CfruExtraBoxes.pieces(box, slot);
        if (pieces.get(0).section() < 0) {
            // Flash-sector pieces sit at fixed file offsets: patch a copy of the whole file and
            // swap it in through a staged file.
            byte[] out = before.clone();
            for (CfruExtraBoxes.Piece p : pieces) {
                System.arraycopy(bytes, p.from(), out, p.offset(), p.length());
            }
            // The staged file is created in the save's own directory, so the move stays on one
            // filesystem.
            Path staged = Files.createTempFile(savePath.toAbsolutePath().getParent(),
                    savePath.getFileName().toString(), ".staged");
            try {
                Files.write(staged, out);
                try {
                    SaveFileCommit.move(staged, savePath);
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Still gated by the read-back below.
                    Files.move(staged, savePath, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move this finds nothing. After a failure it removes the
                // staged copy.
                Files.deleteIfExists(staged);
            }
            // This runs only when the pre-write generation did not validate. With an empty patch
            // it writes a fresh generation of the existing sections, which the read-back below
            // requires to be valid.
            if (!f.layout().newestGenerationValid(before)) {
                Gen3SectorWriter.writeNewGeneration(savePath, f.layout(), 0, (s, base) -> { });
            }
        } else {
            // These are parallel arrays: entry i of ids, offs and data describes the same piece.
            int[] ids = new int[pieces.size()];
            int[] offs = new int[pieces.size()];
            byte[][] data = new byte[pieces.size()][];
            for (int i = 0; i < pieces.size(); i++) {
                CfruExtraBoxes.Piece p = pieces.get(i);
                ids[i] = p.section();
                offs[i] = p.offset();
                data[i] = Arrays.copyOfRange(bytes, p.from(), p.from() + p.length());
            }
            Gen3SectorWriter.writeSectionBytesNewGeneration(savePath, f.layout(), ids, offs, data);
        }
        // Full read-back, byte for byte: a generation the loaders do not validate is a corrupt
        // save no matter how correct the target region looks.
        byte[] after = Files.readAllBytes(savePath);
        Map<Integer, Integer> afterGeneration = f.layout().newestGeneration(after);
        // A changed file length would shift the flash tail, so it fails the check as well.
        if (afterGeneration.size() != 14 || !f.layout().newestGenerationValid(after)
                || after.length != before.length) {
            throw new IOException("Post-write check failed: the newest generation does not "
                    + "validate under " + f.layout() + ".");
        }
        byte[] expected = CfruExtraBoxes.snapshot(before, g);
        for (CfruExtraBoxes.Piece p : pieces) {
            System.arraycopy(bytes, p.from(), expected, CfruExtraBoxes.snapshotOffset(p), p.length());
        }
        // Snapshots are laid out by section id, so the comparison holds even though the new
        // generation sits in different file sectors.
        byte[] actual = CfruExtraBoxes.snapshot(after, afterGeneration);
        for (int i = 0; i < actual.length; i++) {
            if (actual[i] != expected[i]) {
                throw new IOException("Post-write check failed at loaded byte " + i
                        + " (box " + box + " slot " + slot + ").");
            }
        }
    }

    /**
     * Little-endian, as used for the PID in the refusal messages.
     */
    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8)
                | ((b[o + 2] & 0xFFL) << 16) | ((b[o + 3] & 0xFFL) << 24);
    }
}
