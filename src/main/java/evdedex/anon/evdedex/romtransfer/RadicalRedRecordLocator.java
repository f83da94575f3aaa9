/*
 * Finds where a Radical Red or Gaia party slot sits in a save file, and confirms that the save
 * still holds the exact bytes read earlier. It takes the newest copy of section 1 from
 * Gen3SaveLayout, checks the slot against that section's party count, and computes the slot's
 * offset from fixed constants. The record is compared byte for byte before the offset is returned,
 * and any mismatch throws instead.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** File offset of a Radical Red or Gaia party record, in the newest generation under the
 *  layout Gen3SectorWriter clones, so {@code offset - local} lands inside section 1. */
final class RadicalRedRecordLocator {
    private RadicalRedRecordLocator() {}

    /**
     * PARTY_COUNT and PARTY are offsets inside section 1, and each party slot takes PARTY_RECORD
     * bytes.
     */
    private static final int PARTY_COUNT = 0x34, PARTY = 0x38, PARTY_RECORD = 100;

    static int locate(Path savePath, RomPokemonRecord record) throws IOException {
        if (record.boxNumber != 0) throw new IOException("Only party records are located here.");
        byte[] bytes = Files.readAllBytes(savePath);
        Map<Integer, Integer> generation = Gen3SaveLayout.forGame(record.sourceGame, bytes).newestGeneration(bytes);
        Integer sec1 = generation.get(1);
        if (sec1 == null) throw new IOException("This save has no current section 1.");
        int count = bytes[sec1 + PARTY_COUNT] & 0xFF;
        // A count byte above 6 still allows only slots 1 to 6.
        if (record.slotNumber < 1 || record.slotNumber > Math.min(6, count)) {
            throw new IOException("Party slot " + record.slotNumber + " is not in a party of " + count + ".");
        }
        // For example, slot 3 lands at sec1 + 0x38 + 2 * 100, which is sec1 + 0x100.
        int offset = sec1 + PARTY + (record.slotNumber - 1) * PARTY_RECORD;
        byte[] was = record.rawRecord;
        // A record longer than one slot, or one that would run past the file's end, cannot be
        // compared.
        if (was == null || was.length > PARTY_RECORD || offset + was.length > bytes.length) {
            throw new IOException("The party record cannot be compared with the save.");
        }
        for (int i = 0; i < was.length; i++) {
            if (bytes[offset + i] != was[i]) throw new IOException("The save changed since it was read - nothing was removed.");
        }
        return offset;
    }
}
