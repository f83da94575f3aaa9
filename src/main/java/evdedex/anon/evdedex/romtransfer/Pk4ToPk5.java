/*
 * Converts a 136-byte Gen IV record into a Gen V record in one static call. Every validation rule
 * is checked first, and all failing rules are returned together as a refused Result. If none fail,
 * a clone of the input is edited in place: the held item is removed, form bytes adjusted, the
 * nature derived, met data and text rewritten, and the level recomputed. Moves and PP are then
 * repaired with UpwardTransfer helpers, and UpwardTransfer.destinationGate can still refuse. The
 * checksum is written last, after every byte change.
 */
package evdedex.anon.evdedex.romtransfer;

import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.p16;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.p32;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.u16;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.u32;

import java.util.ArrayList;
import java.util.List;

import evdedex.anon.evdedex.romtransfer.UpwardTransfer.Refusal;

/**
 * Generation IV {@code PK4} (136 bytes) -> Generation V {@code PK5}
 * (136 bytes, same block format). The layout is almost unchanged, so the
 * work is the validation rules, the met data, the ball byte and the text
 * re-encoding.
 */
public final class Pk4ToPk5 {

    private Pk4ToPk5() {}

    /** Met location written for a Pokemon arriving by Poke Transfer. */
    public static final int MET_POKE_TRANSFER = 30001;
    /** Met location for a fateful-encounter Entei, Raikou or Suicune. */
    public static final int MET_CROWN_BEAST = 30012;
    /** Met location for a fateful-encounter Celebi. */
    public static final int MET_CELEBI = 30010;

    /**
     * The result is either refused, carrying the refusal list and notes, or holds the new bytes
     * plus the id of the removed held item; pk4 itself is not written because the build edits a
     * clone.
     */
    public static UpwardTransfer.Result convert(byte[] pk4, RomPokemonRecord.SourceGame from,
                                                RomPokemonRecord.SourceGame target,
                                                UpwardTransfer.Context ctx) {
        List<UpwardTransfer.Refusal> no = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        // The length check comes first because every later offset, up to 0x87, assumes exactly 136
        // bytes.
        if (pk4 == null || pk4.length != 136) {
            no.add(UpwardTransfer.Refusal.WRONG_SOURCE_FORMAT);
            return UpwardTransfer.Result.refused(no, notes);
        }
        if (UpwardTransfer.gameGeneration(from) != 4
                || UpwardTransfer.gameGeneration(target) != 5) {
            no.add(UpwardTransfer.Refusal.NOT_IN_TARGET_GAME);
            notes.add("route " + from + " -> " + target + " is not Gen IV -> Gen V");
            return UpwardTransfer.Result.refused(no, notes);
        }

        // ---- 1. validate ------------------------------------------------
        int sum = 0;
        // Sums the 64 16-bit words from 0x08 to the end, wrapping to 16 bits after each add; words
        // totalling 0x10005 give 0x0005, which must equal the stored word at 0x06.
        for (int a = 0x08; a < 136; a += 2) sum = (sum + u16(pk4, a)) & 0xFFFF;
        if (sum != u16(pk4, 0x06)) no.add(Refusal.BAD_EGG);

        int species = u16(pk4, 0x08);
        // The form is the top five bits of byte 0x40; for example 0x0B >>> 3 is 1.
        int form = (pk4[0x40] & 0xFF) >>> 3;
        long iv32 = u32(pk4, 0x38);
        if (species < 1 || species > 493) no.add(Refusal.INVALID_SPECIES);
        // Bit 30 of the IV word at 0x38 marks an egg, which is refused.
        if (((iv32 >>> 30) & 1) != 0) no.add(Refusal.EGG);
        if (species == 172 && form == 1) no.add(Refusal.SPIKY_EARED_PICHU);
        boolean hgss = (from == RomPokemonRecord.SourceGame.HEARTGOLD
                || from == RomPokemonRecord.SourceGame.SOULSILVER);
        int[] hms = hgss ? UpwardTransfer.HM_HGSS : UpwardTransfer.HM_DPPT;
        // An HM of the source game blocks the transfer; ids above 467 are not Gen IV moves.
        for (int a = 0; a < 4; a++) {
            int m = u16(pk4, 0x28 + a * 2);
            if (UpwardTransfer.contains(hms, m)) {
                // HM_MOVE is listed once even if several slots hold HMs, but each such move gets
                // its own note.
                if (!no.contains(Refusal.HM_MOVE)) no.add(Refusal.HM_MOVE);
                notes.add("HM move " + m + " (" + (hgss ? "HG/SS" : "D/P/Pt") + " HM list)");
            }
            if (m > 467) {
                if (!no.contains(Refusal.WRONG_SOURCE_FORMAT)) no.add(Refusal.WRONG_SOURCE_FORMAT);
                notes.add("move id " + m + " is not a Gen IV move");
            }
        }
        // The ball is the larger of bytes 0x83 and 0x86, so a nonzero value in either is used; the
        // build later writes it to 0x83 and zeroes 0x86.
        int ball = Math.max(pk4[0x83] & 0xFF, pk4[0x86] & 0xFF);
        if (ball < 1 || ball > 24) {
            no.add(Refusal.WRONG_SOURCE_FORMAT);
            notes.add("ball " + ball);
        }
        // The language rule only applies when enforcement is on and both languages are known,
        // meaning nonzero.
        if (ctx.enforceLanguage && ctx.sourceGameLanguage != 0 && ctx.targetGameLanguage != 0
                && ctx.sourceGameLanguage != ctx.targetGameLanguage) {
            no.add(Refusal.LANGUAGE_MISMATCH);
        }
        if (!no.isEmpty()) return UpwardTransfer.Result.refused(no, notes);

        // ---- 2. build PK5 -----------------------------------------------
        byte[] d = pk4.clone();
        int lang = d[0x17] & 0xFF;

        d[0x14] = 70;

        long pid = u32(pk4, 0x00);

        // The held item is cleared and reported back.
        int returned = u16(d, 0x0A);
        p16(d, 0x0A, 0);
        if (returned != 0) notes.add("held item " + returned + " returned to the Gen IV bag");

        // Arceus keeps only the low bits of the form byte.
        if (species == 0x1ED) d[0x40] &= 0x07;

        // For species 292, bits 1 and 2 are cleared and bit 2 is set; 0x0B becomes 0x09 | 0x04 =
        // 0x0D.
        if (species == 292) d[0x40] = (byte) ((d[0x40] & ~0x06) | 0x04);

        // The PID read from the source sets the nature as pid mod 25; a PID of 100 gives 0 and 101
        // gives 1.
        d[0x41] = (byte) (pid % 25); // nature from the PID
        d[0x42] = 0; d[0x43] = 0;
        p32(d, 0x44, 0L);

        int version = d[0x5F] & 0xFF;
        // Only version bytes 7, 8, 10, 11 and 12 count as Gen IV origin for the special met
        // locations.
        boolean gen4Origin = version == 7 || version == 8
                || version == 10 || version == 11 || version == 12;
        boolean fateful = (d[0x40] & 1) != 0;
        int met = MET_POKE_TRANSFER;
        // The fateful flag is bit 0 of 0x40, read after the form edits above, which leave that bit
        // alone. Without both the flag and a Gen IV origin, the met location stays
        // MET_POKE_TRANSFER.
        if (fateful && gen4Origin) {
            if (species == 243 || species == 244 || species == 245) met = MET_CROWN_BEAST;
            else if (species == 251) met = MET_CELEBI;
        }
        p16(d, 0x80, met);

        d[0x83] = (byte) ball;
        d[0x86] = 0; d[0x87] = 0;

        byte[] nick = new byte[22];
        // The text is read from pk4 into a separate buffer and then copied over d, so the source
        // bytes are never read after being overwritten.
        UpwardText.transfer45(pk4, 0x48, nick, 0, 22, lang);
        System.arraycopy(nick, 0, d, 0x48, 22);
        byte[] ot = new byte[16];
        UpwardText.transfer45(pk4, 0x68, ot, 0, 16, lang);
        System.arraycopy(ot, 0, d, 0x68, 16);

        // Each date part is stored as a single byte, so only the low 8 bits of each context value
        // are kept.
        d[0x7B] = (byte) ctx.year;
        d[0x7C] = (byte) ctx.month;
        d[0x7D] = (byte) ctx.day;
        int growth = UpwardData.Personal.B2W2.growth(species, 0);
        // The level is recomputed from the EXP at 0x10 using the B2W2 growth rate for form 0. It
        // is stored in the low 7 bits of 0x84, and bit 7 is kept.
        int level = UpwardData.levelFromExp(growth, u32(d, 0x10));
        d[0x84] = (byte) ((d[0x84] & 0x80) | (level & 0x7F));

        // Moves are repaired before PP is healed, so the PP values match the final move list.
        UpwardTransfer.fixMoves(d, 0x28, 0x30, 0x34);
        UpwardTransfer.healPP(d, 5, 0x28, 0x30, 0x34);

        int[] mv = {u16(d, 0x28), u16(d, 0x2A), u16(d, 0x2C), u16(d, 0x2E)};
        if (!UpwardTransfer.destinationGate(target, species, (d[0x40] & 0xFF) >>> 3, 0, mv,
                d[0x15] & 0xFF, no, notes))
            return UpwardTransfer.Result.refused(no, notes);
        // The checksum comes last because every earlier write changes the summed words.
        UpwardTransfer.setChecksum(d);
        return new UpwardTransfer.Result(d, no, notes, returned);
    }
}
