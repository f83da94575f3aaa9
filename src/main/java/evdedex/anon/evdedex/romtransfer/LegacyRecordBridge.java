/*
 * Reads a Gen 1 or Gen 2 save into RomPokemonRecord objects, party first and then PC boxes,
 * choosing the reader by the generation LegacyVersionDetector reports for the game; any generation
 * other than GEN1 goes to the Gen 2 reader. Each reader record is copied into a FULL record, with
 * NO_VALUE and zeros filling fields the old formats do not carry. Only Gen 1 records pass through
 * Gen1TransferFix.record before being returned, and read failures propagate as IOException.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import remoteoutput.legacy.Gen1TransferFix;

public final class LegacyRecordBridge {

    /**
     * Placeholder -1 for numeric record fields that these generations have no value for.
     */
    private static final int NO_VALUE = -1;

    private LegacyRecordBridge() {}

    /** Party first, then the PC boxes. */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path savePath, RomPokemonRecord.SourceGame game)
            throws IOException {
        LegacyTransferService.Generation generation =
                LegacyVersionDetector.generationOf(game);

        List<RomPokemonRecord> out = new ArrayList<>();
        if (generation == LegacyTransferService.Generation.GEN1) {
            for (Gen1SaveReader.Gen1Record r : Gen1SaveReader.readParty(savePath)) {
                out.add(fromGen1(r, game));
            }
            for (Gen1SaveReader.Gen1Record r : Gen1SaveReader.readBoxes(savePath)) {
                out.add(fromGen1(r, game));
            }
        } else {
            for (Gen2SaveReader.Gen2Record r : Gen2SaveReader.readParty(savePath)) {
                out.add(fromGen2(r, game));
            }
            for (Gen2SaveReader.Gen2Record r : Gen2SaveReader.readBoxes(savePath)) {
                out.add(fromGen2(r, game));
            }
        }
        return out;
    }

    private static RomPokemonRecord fromGen1(Gen1SaveReader.Gen1Record r,
                                             RomPokemonRecord.SourceGame game) {
        // The HP DV is not stored; it is built from the low bits of the other DVs.
        int hpDv = ((r.ivAttack & 1) << 3)
                | ((r.ivDefense & 1) << 2)
                | ((r.ivSpeed & 1) << 1)
                | (r.ivSpecial & 1);

        // Attack 15, Defense 10, Speed 11 and Special 10 give an HP DV of 8 | 0 | 2 | 0 = 10; the
        // Special DV fills both special slots.
        int[] dvs = {hpDv, r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial, r.ivSpecial};
        // Special stat experience likewise fills both special slots, matching the single Special
        // DV.
        return Gen1TransferFix.record(new RomPokemonRecord(
                game, RomPokemonRecord.Completeness.FULL,
                r.rawSpeciesIndex, r.level, r.experience,
                // Gen 1 has no held items and no friendship.
                0, 0,
                NO_VALUE, null,
                r.moves,
                new int[] {r.statExpHp, r.statExpAttack, r.statExpDefense,
                        r.statExpSpeed, r.statExpSpecial, r.statExpSpecial},
                dvs, r.nickname, r.otName,
                false,   // Gen 1 has no shininess
                0, 0L,
                r.otId, r.boxNumber, r.slotNumber,
                0, NO_VALUE, NO_VALUE, NO_VALUE, 0,
                new int[] {0, 0, 0, 0, 0, 0}, 0L));
    }

    private static RomPokemonRecord fromGen2(Gen2SaveReader.Gen2Record r,
                                             RomPokemonRecord.SourceGame game) {
        // Same HP DV derivation as Gen 1, from the low bits of Attack, Defense, Speed and Special
        // in that bit order.
        int hpDv = ((r.ivAttack & 1) << 3)
                | ((r.ivDefense & 1) << 2)
                | ((r.ivSpeed & 1) << 1)
                | (r.ivSpecial & 1);

        int[] dvs = {hpDv, r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial, r.ivSpecial};

        // Shiny when Defense, Speed and Special are all 10 and Attack is one of the eight listed
        // values; Attack 2 with the other three at 10 is shiny, Attack 4 is not.
        boolean shiny = r.ivSpeed == 10 && r.ivDefense == 10 && r.ivSpecial == 10
                && (r.ivAttack == 2 || r.ivAttack == 3 || r.ivAttack == 6
                || r.ivAttack == 7 || r.ivAttack == 10 || r.ivAttack == 11
                || r.ivAttack == 14 || r.ivAttack == 15);

        // Unlike Gen 1, the held item index, friendship and shiny flag come from the save, and the
        // record is returned without Gen1TransferFix.
        return new RomPokemonRecord(
                game, RomPokemonRecord.Completeness.FULL,
                r.rawSpeciesIndex, r.level, r.experience,
                r.heldItemIndex, r.friendship,
                NO_VALUE, null,
                r.moves,
                new int[] {r.statExp[0], r.statExp[1], r.statExp[2], r.statExp[3], r.statExp[4], r.statExp[4]},
                dvs, r.nickname, r.otName,
                shiny, 0, 0L,
                r.otId, r.boxNumber, r.slotNumber,
                0, NO_VALUE, NO_VALUE, NO_VALUE, 0,
                new int[] {0, 0, 0, 0, 0, 0}, 0L);
    }
}
