/*
 * Rewrites a Gen III-style save file by copying its newest complete 14-sector generation into the
 * 14 physical sectors it does not use, with the save index raised by one, patching chosen sections
 * on the way, and then replacing the file through a staged temp file. findGenerations scans the
 * footers of the first 28 sectors and groups them by save index; the newest group holding all 14
 * ids is the source, and the old slot stays intact in the image. There are two families of entry
 * points. One uses fixed checksum lengths and can skip checksum checks; the other hands
 * newest-generation selection, validation, checksums, signature and PC geometry to a
 * Gen3SaveLayout. PC writes address a logical buffer stitched from sections 5-13 and are rejected
 * if any byte outside the requested range would change.
 */
package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

final class Gen3SectorWriter {
    /**
     * Value a sector must carry at FOOTER_SIGNATURE to be counted by findGenerations; the
     * fixed-length builder writes it into every sector it commits.
     */
    private static final long SECTION_SIGNATURE = 0x08012025L;
    /**
     * The first 28 sectors of this size (two slots of 14) are scanned and rewritten, so a file
     * must be at least 0x1C000 bytes long.
     */
    private static final int SECTOR_SIZE = 0x1000;
    /**
     * Footer fields occupy a sector's last 12 bytes, all little-endian: a 16-bit id, a 16-bit
     * checksum, a 32-bit signature and a 32-bit save index.
     */
    private static final int FOOTER_ID = 0xFF4;
    private static final int FOOTER_CHECKSUM = 0xFF6;
    private static final int FOOTER_SIGNATURE = 0xFF8;
    private static final int FOOTER_SAVE_INDEX = 0xFFC;
    /**
     * Bytes summed by checksum() for each section id 0-13; callers drop ids outside 0-13 before
     * indexing it. The 0xF80 lengths of ids 5-12 and the 0x7D0 length of id 13 are also the PC
     * chunk sizes used below.
     */
    private static final int[] CHECKSUM_LEN = {
        0xF2C, 0xF80, 0xF80, 0xF80, 0xF80, 0xF80, 0xF80, 0xF80,
        0xF80, 0xF80, 0xF80, 0xF80, 0xF80, 0x7D0
    };

    /**
     * Edits one section's sector copy in place; sourceOffset is where that sector sits in the
     * original file. Any footer bytes it writes are overwritten afterward.
     */
    @FunctionalInterface
    interface SectorPatcher {
        void patch(byte[] sector, int sourceOffset);
    }

    /**
     * Called once for each id 0-13 in ascending order by the generation builders, so the
     * implementation itself picks which ids to change; it may throw to abort the commit.
     */
    @FunctionalInterface
    private interface GenerationPatcher {
        void patch(int sectionId, byte[] sector, int sourceOffset) throws java.io.IOException;
    }

    /**
     * Static helpers only; no instances.
     */
    private Gen3SectorWriter() {}

    static void writeNewGeneration(Path savePath, int sectionId,
                                   SectorPatcher patcher) throws java.io.IOException {
        // Defaults to accepting only source sectors whose footer checksum matches.
        writeNewGeneration(savePath, sectionId, patcher, true);
    }

    static void writeNewGeneration(Path savePath, int sectionId, SectorPatcher patcher,
                                   boolean requireChecksum) throws java.io.IOException {
        // Every other section is copied unchanged but still gets a fresh footer and the new save
        // index.
        writeNewGeneration(savePath, (id, sector, sourceOffset) -> {
            if (id == sectionId) patcher.patch(sector, sourceOffset);
        }, requireChecksum);
    }

    static void writePcBytesNewGeneration(Path savePath, int logicalOffset,
                                          byte[] replacement) throws java.io.IOException {
        writePcBytesNewGeneration(savePath, logicalOffset, replacement, true);
    }

    static void writePcBytesNewGeneration(Path savePath, int logicalOffset,
                                          byte[] replacement,
                                          boolean requireChecksum) throws java.io.IOException {
        // The PC buffer is 8 * 0xF80 + 0x7D0 = 33744 bytes. A write ending exactly at 33744 is
        // allowed; anything longer throws before the file is read.
        if (logicalOffset < 0|| logicalOffset + replacement.length > 8 * 0xF80 + 0x7D0) {
            throw new java.io.IOException("PC write is outside the Gen III PC buffer.");
        }
        writeNewGeneration(savePath, (id, sector, sourceOffset) -> {
            // Only sections 5-13 hold PC data. (id - 5) is the chunk index, so id 7 starts at
            // logical 2 * 0xF80 = 0x1F00.
            if (id < 5 || id > 13) return;
            int sectionLogicalStart = (id - 5) * 0xF80;
            int sectionLength = id == 13 ? 0x7D0 : 0xF80;
            // Clips the request to this section's logical window. For example, offset 0xF70 with
            // 0x20 bytes: section 5 gets replacement[0..0x10) at sector byte 0xF70, and section 6
            // gets replacement[0x10..0x20) at sector byte 0.
            int copyStart = Math.max(logicalOffset, sectionLogicalStart);
            int copyEnd = Math.min(logicalOffset + replacement.length,
                sectionLogicalStart + sectionLength);
            if (copyStart >= copyEnd) return;
            System.arraycopy(replacement, copyStart - logicalOffset, sector,
                copyStart - sectionLogicalStart, copyEnd - copyStart);
        }, logicalOffset, replacement.length, requireChecksum);
    }

    private static void writeNewGeneration(Path savePath,
                                           GenerationPatcher patcher,
                                           boolean requireChecksum) throws java.io.IOException {
        // An allowed offset of -1 turns off the PC-range verification.
        writeNewGeneration(savePath, patcher, -1, 0, requireChecksum);
    }

    private static void writeNewGeneration(Path savePath,
                                           GenerationPatcher patcher,
                                           int allowedPcOffset,
                                           int allowedPcLength,
                                           boolean requireChecksum) throws java.io.IOException {
        // Everything is built in memory; the file on disk changes only at the final move, so any
        // exception thrown before it leaves the save untouched.
        byte[] fileBytes = java.nio.file.Files.readAllBytes(savePath);
        if (fileBytes.length < 2 * 14 * SECTOR_SIZE) {
            throw new java.io.IOException("Gen III save is shorter than the two required 14-sector "
                + "save slots.");
        }

        // Only groups with all 14 ids count. The highest save index wins, compared as unsigned
        // 32-bit, so 0x80000000 beats 0x7FFFFFFF; the initial -1 is never compared because active
        // is still null at the first match.
        var generations = findGenerations(fileBytes, requireChecksum);
        long activeIndex = -1;
        Map<Integer, Integer> active = null;
        for (var entry : generations.entrySet()) {
            if (entry.getValue().size() != 14) continue;
            if (active == null || Long.compareUnsigned(entry.getKey(), activeIndex) > 0) {
                activeIndex = entry.getKey();
                active = entry.getValue();
            }
        }
        if (active == null) {
            throw new java.io.IOException("No complete 14-sector Gen III generation is available to clone"
                + " safely.");
        }

        // Marks the physical sectors used by the active generation; the rest become destinations,
        // so the active copy survives in the committed image.
        var activePhysical = new boolean[28];
        for (int offset : active.values()) {
            int physical = offset / SECTOR_SIZE;
            if (physical < 0|| physical >= activePhysical.length) {
                throw new java.io.IOException("Active Gen III generation is outside the normal two-slot"
                    + " save area.");
            }
            activePhysical[physical] = true;
        }
        int[] destinations = new int[14];
        int destinationCount = 0;
        // Free sectors are taken in ascending physical order and assigned to ids 0-13 in turn, so
        // id 0 lands in the lowest free sector.
        for (int physical = 0; physical < activePhysical.length; physical++) {
            if (!activePhysical[physical]) destinations[destinationCount++] = physical * SECTOR_SIZE;
        }
        // Fourteen distinct active sectors among 28 leave 14 free; any other count stops the
        // commit before anything is built.
        if (destinationCount != 14) {
            throw new java.io.IOException("Could not identify exactly 14 inactive Gen III sectors for an"
                + " atomic generation commit.");
        }

        // Starting from a full copy keeps the active slot, and any bytes past the 28 sectors,
        // unchanged.
        byte[] committed = fileBytes.clone();
        // The save index wraps within 32 bits, so 0xFFFFFFFF is followed by 0.
        long nextIndex = (activeIndex + 1) & 0xFFFFFFFFL;
        for (int id = 0; id < 14; id++) {
            int sourceOffset = active.get(id);
            int destinationOffset = destinations[id];
            byte[] sector = new byte[SECTOR_SIZE];
            System.arraycopy(fileBytes, sourceOffset, sector, 0, SECTOR_SIZE);
            // The footer is rewritten after patching, so the checksum covers the patched data and
            // no id, signature or index set by the patcher survives.
            patcher.patch(id, sector, sourceOffset);
            putU16(sector, FOOTER_ID, id);
            putU16(sector, FOOTER_CHECKSUM, checksum(sector, id));
            putU32(sector, FOOTER_SIGNATURE, SECTION_SIGNATURE);
            putU32(sector, FOOTER_SAVE_INDEX, nextIndex);
            System.arraycopy(sector, 0, committed, destinationOffset, SECTOR_SIZE);
        }

        // Only the PC entry point passes an offset of 0 or more.
        if (allowedPcOffset >= 0) {
            verifyOnlyRequestedPcBytesChanged(fileBytes, committed, allowedPcOffset,
                allowedPcLength, requireChecksum);
        }

        // The staged file is created in the save's own directory with the save's name as prefix,
        // so source and target of the move share a directory.
        Path parent = savePath.toAbsolutePath().getParent();
        Path staged = java.nio.file.Files.createTempFile(parent, savePath.getFileName().toString(),
            ".staged");
        try {
            java.nio.file.Files.write(staged, committed);
            try {
                // If the file system cannot move atomically, a plain replacing move is used
                // instead.
                SaveFileCommit.move(staged, savePath);
            }
            catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                java.nio.file.Files.move(staged, savePath,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally {
            // After a successful move the staged path is gone and this does nothing; after a
            // failure it removes the temp file.
            java.nio.file.Files.deleteIfExists(staged);
        }
    }

    private static void verifyOnlyRequestedPcBytesChanged(byte[] before, byte[] after,
                                                          int allowedOffset, int allowedLength,
                                                          boolean requireChecksum) throws java.io.IOException {
        // Rebuilds the whole logical PC buffer from the newest complete generation of each image
        // and compares them byte by byte, allowing differences only inside [allowedOffset,
        // allowedOffset + allowedLength).
        byte[] oldPc = extractPcBuffer(before, requireChecksum);
        byte[] newPc = extractPcBuffer(after, requireChecksum);
        // Missing a complete generation on either side aborts the commit instead of skipping the
        // check.
        if (oldPc == null || newPc == null) {
            throw new java.io.IOException("Could not verify the complete PC buffer before committing the"
                + " save.");
        }
        for (int i = 0; i < oldPc.length; i++) {
            boolean inAllowedRange = i >= allowedOffset &&
                i < allowedOffset + allowedLength;
            if (!inAllowedRange && oldPc[i] != newPc[i]) {
                throw new java.io.IOException("Safety check stopped a Gen III write because unrelated"
                    + " PC data changed at logical byte " + i + ".");
            }
        }
    }

    private static byte[] extractPcBuffer(byte[] data) {
        // Defaults to checksum-validated sectors.
        return extractPcBuffer(data, true);
    }

    /**
     * Concatenates sections 5-12 (0xF80 bytes each) and section 13 (0x7D0 bytes) of the newest
     * complete generation into 33744 bytes, so logical byte 0xF80 is section 6's first byte.
     * Returns null if no generation has all 14 ids.
     */
    private static byte[] extractPcBuffer(byte[] data, boolean requireChecksum) {
        var generations = findGenerations(data, requireChecksum);
        long newest = -1;
        Map<Integer, Integer> selected = null;
        for (var entry : generations.entrySet()) {
            if (entry.getValue().size() != 14) continue;
            if (selected == null || Long.compareUnsigned(entry.getKey(), newest) > 0) {
                newest = entry.getKey();
                selected = entry.getValue();
            }
        }
        if (selected == null) return null;
        byte[] pc = new byte[33744];
        int pos = 0;
        for (int id = 5; id <= 12; id++) {
            System.arraycopy(data, selected.get(id), pc, pos, 0xF80);
            pos += 0xF80;
        }
        System.arraycopy(data, selected.get(13), pc, pos, 0x7D0);
        return pc;
    }

    static boolean hasCompleteChecksummedGeneration(byte[] bytes) {
        return hasCompleteGeneration(bytes, true);
    }

    /**
     * True when any save index has all 14 ids, not only the newest one.
     */
    static boolean hasCompleteGeneration(byte[] bytes, boolean requireChecksum) {
        for (var generation : findGenerations(bytes, requireChecksum).values()) {
            if (generation.size() == 14) return true;
        }
        return false;
    }

    static boolean isPcRangeEmpty(Path savePath, int logicalOffset,
                                  int length) throws java.io.IOException {
        // An out-of-range request returns false without reading the file; a zero length inside the
        // range returns true. If no checksummed complete generation exists, it throws.
        if (logicalOffset < 0|| length < 0|| logicalOffset + length > 33744) return false;
        byte[] pc = extractPcBuffer(java.nio.file.Files.readAllBytes(savePath));
        if (pc == null) throw new java.io.IOException("Could not read the active Gen III PC buffer.");
        for (int i = logicalOffset; i < logicalOffset + length; i++) {
            if (pc[i] != 0) return false;
        }
        return true;
    }

    static Map<Integer, Integer> findActiveSections(byte[] bytes) {
        return findActiveSections(bytes, true);
    }

    /**
     * Maps section id to file offset for the newest complete generation. The caller gets a mutable
     * copy, or an immutable empty map if none is complete.
     */
    static Map<Integer, Integer> findActiveSections(byte[] bytes, boolean requireChecksum) {
        var generations = findGenerations(bytes, requireChecksum);
        long newest = -1;
        Map<Integer, Integer> selected = null;
        for (var entry : generations.entrySet()) {
            if (entry.getValue().size() != 14) continue;
            if (selected == null || Long.compareUnsigned(entry.getKey(), newest) > 0) {
                newest = entry.getKey();
                selected = entry.getValue();
            }
        }
        return selected == null ? Map.of() : new HashMap<>(selected);
    }

    private static Map<Long, Map<Integer, Integer>> findGenerations(byte[] bytes) {
        return findGenerations(bytes, true);
    }

    /**
     * Keeps sectors that have the signature, an id from 0 to 13 and, when requireChecksum is set,
     * a matching footer checksum. They are grouped by save index into id-to-offset maps;
     * incomplete groups are returned too, and callers filter them.
     */
    private static Map<Long, Map<Integer, Integer>> findGenerations(byte[] bytes,
                                                                    boolean requireChecksum) {
        var generations = new HashMap<Long, Map<Integer, Integer>>();
        // A short file is scanned only over its whole sectors; a trailing partial sector is
        // ignored.
        int sectorCount = Math.min(bytes.length / SECTOR_SIZE, 28);
        for (int physical = 0; physical < sectorCount; physical++) {
            int offset = physical * SECTOR_SIZE;
            if (u32(bytes, offset + FOOTER_SIGNATURE) != SECTION_SIGNATURE) continue;
            int id = u16(bytes, offset + FOOTER_ID);
            // Ids 14 and above are dropped before checksum() indexes CHECKSUM_LEN with them.
            if (id < 0|| id >= 14) continue;
            var sector = new byte[SECTOR_SIZE];
            // checksum() sums from index 0, so the sector is copied out to start at 0.
            System.arraycopy(bytes, offset, sector, 0, SECTOR_SIZE);
            if (requireChecksum && u16(sector, FOOTER_CHECKSUM) != checksum(sector, id)) continue;
            long saveIndex = u32(bytes, offset + FOOTER_SAVE_INDEX);
            var generation = generations.computeIfAbsent(saveIndex, x -> new HashMap<>());
            // Two sectors with the same id under one save index empty that group. It can reach 14
            // again only if all 14 ids reappear later in the scan.
            Integer duplicate = generation.put(id, offset);
            if (duplicate != null) generation.clear();
        }
        return generations;
    }

    /**
     * Clones the newest generation under the given layout, patching only the
     * given section.
     */
    static void writeNewGeneration(Path savePath, Gen3SaveLayout layout, int sectionId,
                                   SectorPatcher patcher) throws java.io.IOException {
        writeNewGeneration(savePath, layout, (id, sector, sourceOffset) -> {
            // An allowed offset of -1 skips both PC checks; any section can be patched.
            if (id == sectionId) patcher.patch(sector, sourceOffset);
        }, -1, 0);
    }

    /** Patch byte ranges in the given sections and commit one new generation. */
    static void writeSectionBytesNewGeneration(Path savePath, Gen3SaveLayout layout,
                                               int[] sectionIds, int[] offsets,
                                               byte[][] data) throws java.io.IOException {
        // Checks every range before the file is read: the id must be 0-13, and offset plus length
        // must fit within the layout's checksummed length for that id. The three arrays are
        // indexed together, so offsets and data must be at least as long as sectionIds.
        for (int i = 0; i < sectionIds.length; i++) {
            if (sectionIds[i] < 0 || sectionIds[i] > 13 || offsets[i] < 0 ||
                offsets[i] + data[i].length > layout.checksumLength(sectionIds[i])) {
                throw new java.io.IOException("Section write outside section " + sectionIds[i] +
                    "'s checksummed data under " + layout + ".");
            }
        }

        writeNewGeneration(savePath, layout, (id, sector, sourceOffset) -> {
            // Entries are applied in array order, so where two ranges overlap in one section the
            // later entry wins.
            for (int j = 0; j < sectionIds.length; j++) {
                if (sectionIds[j] == id) {
                    System.arraycopy(data[j], 0, sector, offsets[j], data[j].length);
                }
            }
        }, -1, 0);
    }

    static void writePcBytesNewGeneration(Path savePath, Gen3SaveLayout layout, int logicalOffset,
                                          byte[] replacement) throws java.io.IOException {
        // The PC size comes from the layout's chunk sizes; with chunks of 0xF80 and 0x7D0 it
        // equals the fixed path's 33744.
        int pcSize = 8 * layout.pcChunk + layout.pcLastChunk;
        if (logicalOffset < 0 || logicalOffset + replacement.length > pcSize) {
            throw new java.io.IOException("PC write is outside the " + layout + " PC buffer.");
        }
        writeNewGeneration(savePath, layout, (id, sector, sourceOffset) -> {
            if (id < 5 || id > 13) return;
            // Logical start and length for each section come from the layout; the clipping is the
            // same as in the fixed-length version.
            int sectionLogicalStart = layout.pcLogicalStart(id);
            int copyStart = Math.max(logicalOffset, sectionLogicalStart);
            int copyEnd = Math.min(logicalOffset + replacement.length,
                sectionLogicalStart + layout.pcSectionLength(id));
            if (copyStart >= copyEnd) return;
            System.arraycopy(replacement, copyStart - logicalOffset, sector,
                copyStart - sectionLogicalStart, copyEnd - copyStart);
        }, logicalOffset, replacement.length);
    }

    /** The newest validating complete generation's reconstructed PC buffer. */
    static byte[] activePcBuffer(byte[] bytes, Gen3SaveLayout layout) {
        Map<Integer, Integer> generation = layout.newestGeneration(bytes);
        return generation.size() == 14 ? layout.pcBuffer(bytes, generation) : null;
    }

    static boolean isPcRangeEmpty(Path savePath, Gen3SaveLayout layout, int logicalOffset,
                                  int length) throws java.io.IOException {
        // Unlike the fixed path, the file is read first, so a missing generation throws even for
        // an out-of-range request, and the bound is the length of the buffer actually built.
        byte[] pc = activePcBuffer(java.nio.file.Files.readAllBytes(savePath), layout);
        if (pc == null) throw new java.io.IOException("Could not read the active " + layout +
            " PC buffer.");
        if (logicalOffset < 0 || logicalOffset + length > pc.length) return false;
        for (int i = logicalOffset; i < logicalOffset + length; i++) {
            if (pc[i] != 0) return false;
        }
        return true;
    }

    /**
     * Every active source sector must verify before a new generation is built
     * from it. Under a non-vanilla layout, a sector that validates as vanilla is
     * also accepted; under CFRU Unbound, PC sections 5-12 are also accepted when
     * their checksum covers the full 0xFF4 data bytes.
     */
    private static boolean sourceSectorAcceptable(Gen3SaveLayout layout, byte[] bytes, int base) {
        // Each later test widens what is accepted. A sector that passes only a fallback test makes
        // the caller set repairing.
        if (layout.sectorValid(bytes, base)) return true;
        if (layout == Gen3SaveLayout.VANILLA) return false;
        if (Gen3SaveLayout.VANILLA.sectorValid(bytes, base)) return true;
        int id = u16(bytes, base + FOOTER_ID);
        return layout == Gen3SaveLayout.CFRU_UNBOUND &&
            id >= 5 && id <= 12 &&
            u16(bytes, base + FOOTER_CHECKSUM) == Gen3SaveLayout.checksum(bytes, base, 0xFF4);
    }

    private static void writeNewGeneration(Path savePath, Gen3SaveLayout layout,
                                           GenerationPatcher patcher, int allowedPcOffset,
                                           int allowedPcLength) throws java.io.IOException {
        // Layout-aware builder. Every source sector must pass sourceSectorAcceptable, PC patches
        // are checked sector by sector before footers are rewritten, and the finished image must
        // pass newestGenerationValid before it is staged.
        byte[] fileBytes = java.nio.file.Files.readAllBytes(savePath);
        if (fileBytes.length < 2 * 14 * SECTOR_SIZE) {
            throw new java.io.IOException("Gen III save is shorter than the two required 14-sector "
                + "save slots.");
        }
        Map<Integer, Integer> active = layout.newestGeneration(fileBytes);
        if (active.size() != 14) {
            throw new java.io.IOException("No complete 14-sector " + layout + " generation is available"
                + " to clone safely.");
        }
        // Becomes true when a source sector is accepted only by a fallback test, not by the
        // layout's own validity check.
        boolean repairing = false;
        for (var e : active.entrySet()) {
            if (!sourceSectorAcceptable(layout, fileBytes, e.getValue())) {
                throw new java.io.IOException("Section " + e.getKey() + " of the newest save generation"
                    + " fails its checksum under " + layout
                    + " - refusing to build a new generation on top of it.");
            }
            if (!layout.sectorValid(fileBytes, e.getValue())) repairing = true;
        }
        var activePhysical = new boolean[28];
        for (int offset : active.values()) {
            int physical = offset / SECTOR_SIZE;
            if (physical < 0 || physical >= activePhysical.length) {
                throw new java.io.IOException("Active Gen III generation is outside the normal two-slot"
                    + " save area.");
            }
            activePhysical[physical] = true;
        }
        int[] destinations = new int[14];
        int destinationCount = 0;
        for (int physical = 0; physical < activePhysical.length; physical++) {
            if (!activePhysical[physical]) destinations[destinationCount++] = physical * SECTOR_SIZE;
        }
        if (destinationCount != 14) {
            throw new java.io.IOException("Could not identify exactly 14 inactive Gen III sectors for an"
                + " atomic generation commit.");
        }
        // The current index is read from section 0's footer.
        long activeIndex = u32(fileBytes, active.get(0) + FOOTER_SAVE_INDEX);
        byte[] committed = fileBytes.clone();
        long nextIndex = (activeIndex + 1) & 0xFFFFFFFFL;
        for (int id = 0; id < 14; id++) {
            int sourceOffset = active.get(id);
            byte[] sector = new byte[SECTOR_SIZE];
            System.arraycopy(fileBytes, sourceOffset, sector, 0, SECTOR_SIZE);
            patcher.patch(id, sector, sourceOffset);
            if (allowedPcOffset >= 0) {
                // Runs on the patched sector before its footer is rewritten, comparing it against
                // the source bytes.
                verifyPhysicalPcPatch(layout, id, fileBytes, sourceOffset, sector,
                    allowedPcOffset, allowedPcLength);
            }
            putU16(sector, FOOTER_ID, id);
            // Checksum and signature come from the layout, so a sector accepted under the vanilla
            // test is rewritten in the layout's format.
            putU16(sector, FOOTER_CHECKSUM, layout.sectionChecksum(sector, 0, id));
            putU32(sector, FOOTER_SIGNATURE, layout.signature);
            putU32(sector, FOOTER_SAVE_INDEX, nextIndex);
            System.arraycopy(sector, 0, committed, destinations[id], SECTOR_SIZE);
        }
        if (repairing) {
            // Overwrite the old active slot with the repaired copy under a newer
            // save index, so both slots hold the same validated sections.
            long secondIndex = (nextIndex + 1) & 0xFFFFFFFFL;
            // Each repaired sector goes back to the physical position its id held in the old slot,
            // so both slots hold full generations, at nextIndex and nextIndex + 1.
            for (int id = 0; id < 14; id++) {
                byte[] sector = new byte[SECTOR_SIZE];
                System.arraycopy(committed, destinations[id], sector, 0, SECTOR_SIZE);
                putU32(sector, FOOTER_SAVE_INDEX, secondIndex);
                System.arraycopy(sector, 0, committed, active.get(id), SECTOR_SIZE);
            }
        }
        if (allowedPcOffset >= 0) {
            // oldPc is rebuilt from the source map itself, and newPc from whatever the layout
            // picks as newest in the committed image. Together with the per-sector check, this
            // covers both raw sector bytes and the reassembled buffer.
            byte[] oldPc = layout.pcBuffer(fileBytes, active);
            byte[] newPc = activePcBuffer(committed, layout);
            if (newPc == null) {
                throw new java.io.IOException("Could not verify the complete PC buffer before committing"
                    + " the save.");
            }
            for (int i = 0; i < oldPc.length; i++) {
                boolean inAllowedRange = i >= allowedPcOffset && i < allowedPcOffset + allowedPcLength;
                if (!inAllowedRange && oldPc[i] != newPc[i]) {
                    throw new java.io.IOException("Safety check stopped a Gen III write because unrelated"
                        + " PC data changed at logical byte " + i + ".");
                }
            }
        }
        // Defense in depth: a generation that would not validate its own
        // sections must never reach the disk, whatever the upstream checks say.
        if (!layout.newestGenerationValid(committed)) {
            throw new java.io.IOException("The new " + layout + " generation does not validate - nothing"
                + " was written.");
        }
        // Same staged replacement as in the fixed-length builder.
        Path parent = savePath.toAbsolutePath().getParent();
        Path staged = java.nio.file.Files.createTempFile(parent, savePath.getFileName().toString(),
            ".staged");
        try {
            java.nio.file.Files.write(staged, committed);
            try {
                SaveFileCommit.move(staged, savePath);
            } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                java.nio.file.Files.move(staged, savePath,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            java.nio.file.Files.deleteIfExists(staged);
        }
    }

    /**
     * A requested-PC patch must not change any byte outside the requested
     * logical range, including a sector's unused tail.
     */
    private static void verifyPhysicalPcPatch(Gen3SaveLayout layout, int id, byte[] source,
                                              int sourceOffset, byte[] patched,
                                              int allowedOffset, int allowedLength)
        throws java.io.IOException {
        // Only the 0xFF4 data bytes are compared. A changed byte passes only if it lies within a
        // PC section's length and maps into the requested logical range, so any change in sections
        // 0-4, or in a PC sector's tail past its length, throws.
        for (int i = 0; i < 0xFF4; i++) {
            if (patched[i] == source[sourceOffset + i]) continue;
            boolean inPc = id >= 5 && id <= 13 && i < layout.pcSectionLength(id);
            int logical = inPc ? layout.pcLogicalStart(id) + i : -1;
            if (inPc && logical >= allowedOffset && logical < allowedOffset + allowedLength) continue;
            throw new java.io.IOException("Safety check stopped a Gen III write: section " + id +
                " byte " + i + " would change outside the requested PC range.");
        }
    }

    /**
     * Sums little-endian 32-bit words over CHECKSUM_LEN[sectionId] bytes in a long, then adds bits
     * 16-31 to the low half and keeps 16 bits. Addition binds before the mask, and bits above 31
     * never reach the result. For example, a sum of 0x12345 gives 0x1 + 0x12345 = 0x12346, masked
     * to 0x2346.
     */
    private static int checksum(byte[] sector, int sectionId) {
        int len = CHECKSUM_LEN[sectionId];
        long sum = 0;
        for (int word = 0; word < len / Integer.BYTES; word++) {
            sum += u32(sector, word * Integer.BYTES);
        }
        return (int)((sum >>> 16) + sum & 0xFFFF);
    }

    private static int u16(byte[] b, int o) {
        // Little-endian 16-bit read, giving a value from 0 to 65535.
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int o) {
        // Little-endian unsigned 32-bit read. It returns a long so values of 0x80000000 and above
        // stay positive when compared with SECTION_SIGNATURE and save indices.
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8) |
            ((b[o + 2] & 0xFFL) << 16) | ((b[o + 3] & 0xFFL) << 24);
    }

    private static void putU16(byte[] b, int o, int v) {
        b[o] = (byte)(v & 0xFF);
        b[o + 1] = (byte)((v >>> 8) & 0xFF);
    }

    private static void putU32(byte[] b, int o, long v) {
        // Writes the low 32 bits of v little-endian; higher bits are dropped.
        b[o] = (byte)(v & 0xFF);
        b[o + 1] = (byte)((v >>> 8) & 0xFF);
        b[o + 2] = (byte)((v >>> 16) & 0xFF);
        b[o + 3] = (byte)((v >>> 24) & 0xFF);
    }
}
