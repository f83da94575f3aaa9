/*
 * Finds the first boxed record in a Platinum save that has a nonzero first move. For each of three
 * test move numbers, it re-encodes that record with the test move in slot 0 and reads the 16-bit
 * value at byte offset 40 of the output. Each result is compared with the requested move, with the
 * value originally at that offset, and with 467, and the label is printed.
 */
package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Path;

/**
 * Encodes a boxed record with various moves taught into slot 0 and reports
 * whether each one is written, the archived move is kept, or it is clamped
 * to 467.
 */
public class ClampFixed {

    public static void main(String[] args) throws Exception {
        // args[0] is the save path. With no argument this line throws
        // ArrayIndexOutOfBoundsException.
        Path savePath = Path.of(args[0]);
        RomPokemonRecord.SourceGame game = RomPokemonRecord.SourceGame.PLATINUM;
        RomPokemonRecord src = null;
        for (RomPokemonRecord r : VanillaGen4Gen5SaveReader.readPartyAndBoxes(savePath, game)) {
            // The record must be in box 1 or later, have raw bytes long enough that offsets 40 and
            // 41 exist, and hold a move in slot 0. The loop stops at the first match.
            if (r.boxNumber >= 1 && r.rawRecord != null && r.rawRecord.length > 60 && r.moveIndices[0] != 0) {
                src = r;
                break;
            }
        }
        if (src == null) {
            System.out.println("   no suitable record");
            return;
        }
        int beforeMove0 = readU16(src.rawRecord, 40);
        System.out.printf("   subject: box %d slot %d, archived move slot 0 = %d (%s)%n",
                src.boxNumber,
                src.slotNumber,
                beforeMove0,
                Gen4IdTables.move(beforeMove0));
        for (int test : new int[] {512, 542, 403}) {
            // The array is cloned so the source record's own move array stays unchanged across the
            // three runs.
            int[] moves = src.moveIndices.clone();
            moves[0] = test;
            byte[] out = Gen4ReturnRecordEncoder.encode(live(src, moves), src.rawRecord);
            int after = readU16(out, 40);
            String outcome;
            // The checks run in order, so when a test move equals the original value the first
            // label wins.
            if (after == test) outcome = "written home (in range)";
            else if (after == beforeMove0) outcome = "KEPT the original - correct";
            else if (after == 467) outcome = "*** CLAMPED TO SHADOW FORCE - BUG ***";
            else outcome = "became " + after;
            System.out.printf("   taught %-4d (%-12s) -> slot 0 = %-4d %s%n", test, String.valueOf(Gen4IdTables.move(test)), after, outcome);
        }
    }

    /**
     * Copies every field of base into a new record except the move list, which is replaced by
     * moves. The same rawRecord array reference is handed to the constructor.
     */
    static RomPokemonRecord live(RomPokemonRecord base, int[] moves) {
        return new RomPokemonRecord(base.sourceGame, base.dataCompleteness,
                base.rawSpeciesIndex, base.level, base.experience, base.heldItemIndex, base.friendship,
                base.ballIndex, base.nature, moves, base.evs, base.ivs, base.nickname, base.otName,
                base.shiny, base.abilityIndexOrId, base.pid, base.otid, base.boxNumber, base.slotNumber,
                base.pokerus, base.metLocationRaw, base.levelMet, base.gameOfOriginRaw, base.otGender,
                base.contestStats, base.ribbonsRaw, base.rawRecord);
    }

    /**
     * Reads a little-endian unsigned value, so bytes 0xD3, 0x01 give 0xD3 | 0x0100 = 467. The &
     * 0xFF masks stop the signed byte 0xD3 (-45) from sign-extending.
     */
    static int readU16(byte[] d, int at) {
        return (d[at] & 0xFF) | ((d[at + 1] & 0xFF) << 8);
    }
}
