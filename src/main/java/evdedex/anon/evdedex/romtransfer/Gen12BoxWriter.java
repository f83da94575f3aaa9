package evdedex.anon.evdedex.romtransfer;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Box editor for Gen I and Gen II saves. Removes one box slot in place (count byte,
 * species list, data records, OT and nickname arrays: the tail is shifted down and the
 * list re-terminated with 0xFF), keeps the open box's live copy or a found mirror in sync
 * with the bank slot, recomputes the generation checksums and verifies the result by
 * re-parsing before the file is replaced.
 *
 * <p>Gen II saves whose checksum layout is not recognised are refused whenever the
 * edited box has a second copy that would otherwise be left inconsistent.
 */
public final class Gen12BoxWriter {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Gen12BoxWriter() {
        // utility class
    }

    public enum Result { SUCCESS, SLOT_EMPTY, UNSUPPORTED_SAVE, VERIFY_FAILED, IO_ERROR }

    // Gen I layout offsets
    private static final int GEN1_CHECKSUM_START = 0x2598;  // 9624
    private static final int GEN1_CHECKSUM_OFS_INT = 0x3523; // 13603
    private static final int GEN1_CHECKSUM_OFS_JPN = 0x3594; // 13716
    private static final int GEN1_CURRENT_BOX_INDEX_INT = 0x284C; // 10316
    private static final int GEN1_CURRENT_BOX_INDEX_JPN = 0x2842; // 10306
    // Offset of the current-box record (the open box's live copy)
    private static final int GEN1_CURRENT_BOX_INT = 0x30C0; // 12480
    private static final int GEN1_CURRENT_BOX_JPN = 0x302D; // 12333

    // Gen II layout
    private static final int GEN2_CHECKSUM_START = 0x2009;  // 8201
    // Known Gen II checksum layouts: {sliceEnd, storedA, storedB}. The byte sum of
    // GEN2_CHECKSUM_START..sliceEnd must match the little-endian words at both stored offsets.
    private static final int[][] GEN2_CHECKSUM_VARIANTS = {
            {11624, 11625, 32365},
            {11138, 11533, 7949},
            {11403, 11533, 32525},
            {10978, 11533, 32525},
            {11690, 11691, 32363},
    };

    public static Result removeBoxSlot(Path savePath, LegacyTransferService.Generation gen, int boxNumber, int slotNumber) {
        if (boxNumber <= 0) {
            return Result.UNSUPPORTED_SAVE;
        }

        try {
            byte[] original = Files.readAllBytes(savePath);
            byte[] edited = original.clone();
            Layout layout = layoutFor(gen, edited);
            if (layout == null) {
                return Result.UNSUPPORTED_SAVE;
            }
            if (boxNumber > layout.boxCount) {
                return Result.UNSUPPORTED_SAVE;
            }
            int base = layout.boxOffset(boxNumber - 1);
            if (base < 0 || base + layout.sizeBoxList > edited.length) {
                return Result.UNSUPPORTED_SAVE;
            }
            // If the edited box is the open one, its live copy sits outside the bank slot:
            // edit that copy and copy the result back into the bank slot.
            GbCurrentBox.Open open = gen == LegacyTransferService.Generation.GEN1
                    ? GbCurrentBox.gen1(original) : GbCurrentBox.gen2(original);
            boolean openBox = open != null && open.index() == boxNumber - 1
                    && GbCurrentBox.validList(original, open.offset(), layout.capacity, layout.recordSize,
                            gen == LegacyTransferService.Generation.GEN1 ? 0x03 : 0x1F);
            int source = openBox ? open.offset() : base;
            int countBefore = edited[source] & 0xFF;
            if (countBefore == 0 || countBefore > layout.capacity || slotNumber > countBefore) {
                return Result.SLOT_EMPTY;
            }
            int removedSpecies = edited[source + 1 + (slotNumber - 1)] & 0xFF;

            if (openBox) {
                // Without a known checksum layout the edited Gen II save could not be re-validated.
                if (gen == LegacyTransferService.Generation.GEN2 && !layout.gen2ChecksumKnown()) {
                    LOGGER.warn("[transfershit] refusing Gen II box edit: unknown checksum layout and box {} is the open box", boxNumber);
                    return Result.UNSUPPORTED_SAVE;
                }
                // Prism: only edit when the open box is the working copy and it still matches its bank slot.
                if (layout.prism && (source != PRISM_WORKING_BOX || !Arrays.equals(
                        original, source, source + layout.sizeBoxList,
                        original, base, base + layout.sizeBoxList))) {
                    LOGGER.warn("[transfershit] refusing Prism box edit: box {}'s working copy differs from its bank slot",
                            boxNumber);
                    return Result.UNSUPPORTED_SAVE;
                }
                removeSlotInPlace(edited, source, layout, slotNumber);
                System.arraycopy(edited, source, edited, base, layout.sizeBoxList); // keep the bank slot in sync
                applyChecksum(gen, edited, layout);
                if (verify(edited, gen, boxNumber, slotNumber, countBefore, removedSpecies)
                        && prismOnlyBoxesChanged(layout, original, edited, source, base)) {
                    return commit(savePath, edited, boxNumber, slotNumber, countBefore);
                }
                LOGGER.error("[transfershit] Gen I/II open-box edit failed verification - {} left untouched", savePath);
                return Result.VERIFY_FAILED;
            }

            int mirror = findMirror(original, base, layout.sizeBoxList);
            // A Gen II box with a mirror copy is refused when the checksum layout is unknown.
            if (gen == LegacyTransferService.Generation.GEN2 && !layout.gen2ChecksumKnown() && mirror >= 0) {
                LOGGER.warn("[transfershit] refusing Gen II box edit: unknown checksum layout and box {} is the open box", boxNumber);
                return Result.UNSUPPORTED_SAVE;
            }

            removeSlotInPlace(edited, base, layout, slotNumber);
            if (mirror >= 0) {
                System.arraycopy(edited, base, edited, mirror, layout.sizeBoxList);
            }
            applyChecksum(gen, edited, layout);
            if (!verify(edited, gen, boxNumber, slotNumber, countBefore, removedSpecies)
                    || !prismOnlyBoxesChanged(layout, original, edited, mirror >= 0 ? mirror : base, base)) {
                LOGGER.error("[transfershit] Gen I/II box edit failed verification - {} left untouched", savePath);
                return Result.VERIFY_FAILED;
            }
            return commit(savePath, edited, boxNumber, slotNumber, countBefore);
        } catch (IOException e) {
            LOGGER.error("[transfershit] Gen I/II box edit IO failure for {}", savePath, e);
            return Result.IO_ERROR;
        }
    }

    private static Result commit(Path savePath, byte[] edited, int boxNumber, int slotNumber, int countBefore) {
        try {
            // One-time backup of the original save; never overwritten.
            Path backup = savePath.resolveSibling(savePath.getFileName() + ".pretransfer.bak");
            if (!Files.exists(backup)) Files.copy(savePath, backup, StandardCopyOption.COPY_ATTRIBUTES);

            // Per-edit timestamped backup (best-effort).
            try {
                Path dated = savePath.resolveSibling(savePath.getFileName() + ".pretransfer." + System.currentTimeMillis() + ".bak");
                if (!Files.exists(dated)) Files.copy(savePath, dated);
            } catch (IOException ignored) { /* a failed extra backup must not block the edit */ }

            Path tmp = savePath.resolveSibling(savePath.getFileName() + ".tmp_write");
            Files.write(tmp, edited);
            SaveFileCommit.move(tmp, savePath);
            LOGGER.info("[transfershit] removed Gen I/II box {} slot {} from {} (count {} -> {})",
                    boxNumber, slotNumber, savePath, countBefore, countBefore - 1);
            return Result.SUCCESS;
        } catch (IOException e) {
            LOGGER.error("[transfershit] Gen I/II box edit IO failure for {}", savePath, e);
            return Result.IO_ERROR;
        }
    }

    // Looks in the first 16 KB for a byte-identical copy of the box list; -1 if none or the box is empty.
    private static int findMirror(byte[] data, int boxBase, int sizeBoxList) {
        int limit = Math.min(0x4000, data.length) - sizeBoxList;
        if ((data[boxBase] & 0xFF) == 0) {
            return -1;
        }
        for (int off = 0; off <= limit; off++) {
            if (data[off] != data[boxBase]) continue;
            int i = 0;
            while (i < sizeBoxList && data[off + i] == data[boxBase + i]) {
                i++;
            }
            if (i >= sizeBoxList) {
                return off;
            }
        }
        return -1;
    }

    // ---- Layout for the generation ----

    private static final class Layout {
        int boxCount;       // total boxes (8 or 12 for Gen I, 14 for Gen II)
        int capacity;       // slots per box (30 / 20)
        int recordSize;     // bytes per data record (33 / 32)
        int nameLen;        // bytes per OT/nickname entry (6 / 11)
        int sizeBoxList;    // full box-list bytes, incl. count byte and terminators
        int splitAt;        // index of the first box stored in the second bank
        int boxStride;      // byte stride between consecutive boxes in the save file
        int currentBoxIndex; // which box is open (0-based); -1 for Gen II
        /** Gen I offset of the current-box record; -1 for Gen II. */
        int currentBoxMirror;
        /** Gen I only: offset of the stored main-checksum byte. */
        int gen1ChecksumOfs;
        /** Gen II only: the matching entry of {@link #GEN2_CHECKSUM_VARIANTS},
         *  or null for an unknown layout. */
        int[] gen2Variant;
        /** Prism save, detected by its header bytes and four valid checksum slices. */
        boolean prism;

        boolean gen2ChecksumKnown() {
            return gen2Variant != null || prism;
        }

        int boxOffset(int zeroBasedBox) {
            return zeroBasedBox < splitAt
                    ? 0x4000 + zeroBasedBox * boxStride
                    : 0x6000 + (zeroBasedBox - splitAt) * boxStride;
        }
    }

    private static Layout layoutFor(LegacyTransferService.Generation g, byte[] data) {
        Layout ly = new Layout();
        if (g == LegacyTransferService.Generation.GEN1) {
            Boolean jpn = Gen1SaveReader.isJapanese(data);
            if (jpn == null) return null;
            ly.boxCount = jpn ? 8 : 12;
            ly.capacity = jpn ? 30 : 20;
            ly.nameLen = jpn ? 6 : 11;
            ly.recordSize = 33;
            ly.splitAt = ly.boxCount / 2;
            ly.gen1ChecksumOfs = jpn ? GEN1_CHECKSUM_OFS_JPN : GEN1_CHECKSUM_OFS_INT;
            int cidx = data[jpn ? GEN1_CURRENT_BOX_INDEX_JPN : GEN1_CURRENT_BOX_INDEX_INT] & 0x7F;
            ly.currentBoxIndex = cidx;
            ly.currentBoxMirror = jpn ? GEN1_CURRENT_BOX_JPN : GEN1_CURRENT_BOX_INT;
        } else {
            ly.boxCount = 14;
            ly.capacity = 20;
            ly.nameLen = 11;
            ly.recordSize = 32;
            ly.splitAt = ly.boxCount / 2; // 14 => 7/7
            ly.currentBoxIndex = -1;
            ly.currentBoxMirror = -1;
        }
        // count byte + species list (capacity + 1) + records + OT names + nicknames
        ly.sizeBoxList = (ly.nameLen * 2 + ly.recordSize + 1) * ly.capacity + 2;
        ly.boxStride = g == LegacyTransferService.Generation.GEN1 ? ly.sizeBoxList : ly.sizeBoxList + 2;

        // Gen II checksum flavor: Prism, otherwise the first variant whose stored words both match.
        if (g == LegacyTransferService.Generation.GEN2 && prismChecksumsHold(data)) {
            ly.prism = true;
        } else if (g == LegacyTransferService.Generation.GEN2) {
            for (int[] v : GEN2_CHECKSUM_VARIANTS) {
                if (v[0] + 1 >= data.length || v[1] + 1 >= data.length || v[2] + 1 >= data.length) {
                    continue;
                }
                int sum = 0;
                for (int i = GEN2_CHECKSUM_START; i <= v[0]; i++) {
                    sum += data[i] & 0xFF;
                }
                sum &= 0xFFFF;
                if (sum == readU16(data, v[1]) && sum == readU16(data, v[2])) {
                    ly.gen2Variant = v;
                    break;
                }
            }
        }
        return ly;
    }

    // Remove a slot from the species list and the record/OT/nickname arrays in place: shift the
    // following entries down, terminate the list with 0xFF and zero the vacated entries.
    private static void removeSlotInPlace(byte[] data, int base, Layout layout, int slot) {
        int count = data[base] & 0xFF;
        int idx = slot - 1;
        int capacity = layout.capacity;
        int listStart = base + 1;        // species list (capacity+1 bytes: slots + terminator)
        int dataStart = listStart + capacity + 1;
        int otStart = dataStart + capacity * layout.recordSize;
        int nickStart = otStart + capacity * layout.nameLen;

        // shift list: [idx..count-2] <- [idx+1..count-1]
        for (int j = idx; j < count - 1; j++) {
            data[listStart + j] = data[listStart + j + 1];
        }
        data[listStart + count - 1] = (byte) 0xFF; // list terminator

        shiftBlock(data, dataStart, layout.recordSize, idx, count, capacity);
        shiftBlock(data, otStart, layout.nameLen, idx, count, capacity);
        shiftBlock(data, nickStart, layout.nameLen, idx, count, capacity);

        data[base] = (byte) (count - 1);
    }

    private static void shiftBlock(byte[] data, int blockStart, int entrySize, int idx, int count, int capacity) {
        for (int j = idx; j < count - 1; j++) {
            System.arraycopy(data, blockStart + (j + 1) * entrySize, data, blockStart + j * entrySize, entrySize);
        }
        int tail = blockStart + (count - 1) * entrySize;
        if (count - 1 < capacity) Arrays.fill(data, tail, tail + entrySize, (byte) 0);
    }

    // re-parse the edited Gen I/II box and confirm count-1 + list/record consistency
    private static boolean verify(byte[] edited, LegacyTransferService.Generation g, int boxNumber, int slot, int countBefore, int removedSpecies) {
        Layout layout = layoutFor(g, edited);
        if (layout == null) return false;
        int base = layout.boxOffset(boxNumber - 1);
        int newCount = edited[base] & 0xFF;
        if (newCount != countBefore - 1) return false;
        int listStart = base + 1;
        int dataStart = listStart + layout.capacity + 1;
        for (int k = 0; k < newCount; k++) {
            int s = edited[listStart + k] & 0xFF;
            int dSpecies = edited[dataStart + k * layout.recordSize] & 0xFF;
            // Gen II lists mark eggs with 0xFD, which differs from the species in the data record
            boolean origIsEgg = g == LegacyTransferService.Generation.GEN2 && s == 0xFD;
            if ((s != dSpecies && !origIsEgg) || s == 0x00 || s == 0xFF) return false;
        }
        return (edited[listStart + newCount] & 0xFF) == 0xFF;
    }

    private static void applyChecksum(LegacyTransferService.Generation g, byte[] data, Layout ly) {
        if (g == LegacyTransferService.Generation.GEN1) {
            // Gen I: inverted byte sum from GEN1_CHECKSUM_START up to the checksum byte
            int sum = 0;
            for (int i = GEN1_CHECKSUM_START; i < ly.gen1ChecksumOfs; i++) {
                sum += data[i] & 0xFF;
            }
            data[ly.gen1ChecksumOfs] = (byte) (~sum & 0xFF);
            return;
        }
        if (ly.prism) {
            for (int[] slice : PRISM_CHECKSUMS) {
                writeU16(data, slice[2], byteSum(data, slice[0], slice[1]));
            }
            return;
        }
        if (ly.gen2Variant == null) {
            return;
        }
        // Gen II: sum 8201..var[0], stored at var[1] and var[2] (little-endian word)
        int sum = 0;
        for (int i = GEN2_CHECKSUM_START; i <= ly.gen2Variant[0]; i++) {
            sum += data[i] & 0xFF;
        }
        sum &= 0xFFFF;
        writeU16(data, ly.gen2Variant[1], sum);
        writeU16(data, ly.gen2Variant[2], sum);
    }

    private static void writeU16(byte[] data, int off, int v) {
        if (off < 0 || off + 1 >= data.length) return;
        data[off] = (byte) (v & 0xFF);
        data[off + 1] = (byte) ((v >>> 8) & 0xFF);
    }

    private static int readU16(byte[] data, int off) {
        return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8);
    }

    // Prism checksum slices: {from, toInclusive, storedAt}, each a 16-bit byte sum.
    private static final int[][] PRISM_CHECKSUMS = {
            {8201, 11125, 11533},
            {11126, 11525, 11526},
            {4617, 7541, 7949},
            {7542, 7941, 7942},
    };
    // Offset of the Prism working box (the open box's live copy).
    private static final int PRISM_WORKING_BOX = 0x2D10;

    private static int byteSum(byte[] data, int from, int toInclusive) {
        int sum = 0;
        for (int i = from; i <= toInclusive; i++) sum += data[i] & 0xFF;
        return sum & 0xFFFF;
    }

    /** True when the Prism marker bytes are present and all four checksum slices hold. */
    private static boolean prismChecksumsHold(byte[] data) {
        if (data.length < 0x8000) return false;
        if ((data[0x2008] & 0xFF) != 0x63 || (data[0x2D0F] & 0xFF) != 0x7F
                || (data[0x1208] & 0xFF) != 0x63 || (data[0x1F0F] & 0xFF) != 0x7F) return false;
        for (int[] s : PRISM_CHECKSUMS) {
            if (byteSum(data, s[0], s[1]) != readU16(data, s[2])) return false;
        }
        return true;
    }

    /** Prism gate: all checksum slices must hold after the edit, and every changed byte must
        lie inside one of the two given box copies. Always true for non-Prism saves. */
    private static boolean prismOnlyBoxesChanged(Layout layout, byte[] original, byte[] edited,
                                                 int copyA, int copyB) {
        if (!layout.prism) return true;
        if (!prismChecksumsHold(edited)) return false;
        for (int i = 0; i < original.length; i++) {
            if (original[i] != edited[i]) {
                boolean inA = i >= copyA && i < copyA + layout.sizeBoxList;
                boolean inB = i >= copyB && i < copyB + layout.sizeBoxList;
                if (!inA && !inB) return false;
            }
        }
        return true;
    }
}
