package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Finds byte offsets of Gen&nbsp;3 party and PC box slots in a save file, using the
 * save's current section layout. Only offsets are returned; nothing is written.
 */
final class VanillaGen3RecordLocator {

    private VanillaGen3RecordLocator() {}

    /** Translates a record's box/slot coordinates into a byte offset in the save file.
     *  Box 0 is the party. Throws when the save's section layout is not recognised or the
     *  slot lies outside it. */
    static int locate(Path savePath, RomPokemonRecord record) throws IOException {
        byte[] bytes = Files.readAllBytes(savePath);
        // Section positions are read from this save rather than assumed.
        Map<Integer, Integer> current = RadicalRedSaveReader.findSections(bytes);
        // Both section 1 (party) and every PC section must be present before any offset is
        // computed.
        boolean currentOk = current.containsKey(1)
                && RadicalRedSaveReader.hasAllPcSections(current);
        if (!currentOk) {
            throw new IOException("Could not find this save's current section layout - "
                + "real file, but not the format this locator expects.");
        }

        if (record.boxNumber == 0) {
            int sec1 = current.get(1);
            int partyBase = VanillaGen3SaveReader.partyOffsetFor(record.sourceGame);
            // Slots are 1-based and party slots are 100 bytes apart, so slot 1 sits exactly at
            // partyBase.
            return sec1 + partyBase + (record.slotNumber - 1) * 100;
        }
        // PC is contiguous from section 5 byte 4 across sections 5..13, 3968 payload bytes each.
        int logical = 4
            + ((record.boxNumber - 1) * 30 + (record.slotNumber - 1))
            * 80;
        int sectionId = 5
            + logical / 3968;
        int local     = logical % 3968;
        Integer section = current.get(sectionId);
        if (section == null || sectionId > 13) {
            throw new IOException("PC slot is outside the current Gen III section layout.");
        }
        return section + local;
    }

    /**
     * Finds the first empty Box&nbsp;1 slot (an empty slot has PID==0 &amp;&amp; OTID==0).
     * Returns -1 if section 5 is missing or all 30 slots are occupied.
     */
    static int findEmptyBox1SlotOffset(Path savePath) throws IOException {
        byte[] bytes = Files.readAllBytes(savePath);
        Map<Integer, Integer> current = RadicalRedSaveReader.findSections(bytes);
        if (!current.containsKey(5)) return -1;
        int sec5 = current.get(5);
        for (int slot = 0; slot < 30; slot++) {
            // Box 1 fits entirely in section 5 (4 + 30*80 = 2404 < 3968), so only that section is
            // scanned.
            int off = sec5 + 4
                + slot * 80;
            long pid  = u32(bytes, off);
            long otid = u32(bytes, off + 4);
            // The returned value is an absolute offset into the file, not an offset within the
            // section.
            if (pid == 0L && otid == 0L) return off;
        }
        return -1;  // box 1 full
    }

    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL)
            | ((b[o + 1] & 0xFFL) << 8)
            | ((b[o + 2] & 0xFFL) << 16)
            | ((b[o + 3] & 0xFFL) << 24);
    }
}
