/*
 * Turns a 232-byte Gen VI record into a Gen VII record by cloning it and editing fields in place.
 * A missing receiver or a non-Gen-VII target is refused first; then the checksum, species range,
 * egg flag, forms of species 25 and 646, and move ids are checked together. The build removes the
 * held item, widens the markings, clears several ranges, remaps the ability, writes a memory, and
 * decides whether the receiver is the OT or a new handler. Move repair, destinationGate and the
 * checksum follow in the same order as the other converters.
 */
package evdedex.anon.evdedex.romtransfer;

import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.p16;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.p32;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.u16;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.u32;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evdedex.anon.evdedex.romtransfer.UpwardTransfer.Refusal;

/**
 * Generation VI {@code PK6} (232 bytes) -> Generation VII {@code PK7}
 * (232 bytes). Requires a receiving trainer.
 */
public final class Pk6ToPk7 {

    private Pk6ToPk7() {}

    public static UpwardTransfer.Result convert(byte[] pk6, RomPokemonRecord.SourceGame target,
                                                UpwardTransfer.Context ctx) {
        List<UpwardTransfer.Refusal> no = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        if (pk6 == null || pk6.length != 232) {
            no.add(UpwardTransfer.Refusal.WRONG_SOURCE_FORMAT);
            return UpwardTransfer.Result.refused(no, notes);
        }
        if (UpwardTransfer.gameGeneration(target) != 7 || ctx.receiver == null) {
            no.add(UpwardTransfer.Refusal.NOT_IN_TARGET_GAME);
            notes.add(ctx.receiver == null ? "no receiving trainer supplied"
                    : target + " is not a Generation VII game");
            return UpwardTransfer.Result.refused(no, notes);
        }

        int sum = 0;
        // The checksum covers 112 words from 0x08 to 0xE7, wrapping to 16 bits.
        for (int a = 0x08; a < 232; a += 2) sum = (sum + u16(pk6, a)) & 0xFFFF;
        if (sum != u16(pk6, 0x06)) no.add(Refusal.BAD_EGG);

        int species = u16(pk6, 0x08);
        int form = (pk6[0x1D] & 0xFF) >>> 3;
        long iv32 = u32(pk6, 0x74);
        if (species < 1 || species > 721) no.add(Refusal.INVALID_SPECIES);
        if (((iv32 >>> 30) & 1) != 0) no.add(Refusal.EGG);
        if ((species == 25 && form != 0) || (species == 646 && form != 0))
            no.add(Refusal.FORM_NOT_TRANSFERABLE);
        for (int a = 0; a < 4; a++) {
            int m = u16(pk6, 0x5A + a * 2);
            if (m > 621) {
                if (!no.contains(Refusal.WRONG_SOURCE_FORMAT)) no.add(Refusal.WRONG_SOURCE_FORMAT);
                notes.add("move " + m);
            }
        }
        if (!no.isEmpty()) return UpwardTransfer.Result.refused(no, notes);

        byte[] d = pk6.clone();
        int returned = u16(d, 0x0A);
        p16(d, 0x0A, 0);
        if (returned != 0) notes.add("held item " + returned + " returned to the bag by Bank");

        // Markings: each of PK6's six one-bit markings becomes a two-bit PK7 marking.
        int oldMarks = pk6[0x2A] & 0xFF;
        int marks7 = 0;
        // Old bit i becomes new bit 2i; old marks 0b000101 give 0x0011 at 0x16.
        for (int i = 0; i < 6; i++) if (((oldMarks >>> i) & 1) != 0) marks7 |= 1 << (i * 2);
        p16(d, 0x16, marks7);

        // The old marking byte at 0x2A was already read from pk6, so clearing it in d loses
        // nothing.
        d[0x2A] = 0; d[0xDE] = 0;
        int faMax = pk6[0x3C] & 0xFF;
        // Byte 0x3C moves to bits 16 to 23 of the same word, and the other three bytes are zeroed;
        // 0x05 becomes 0x00050000.
        p32(d, 0x3C, (long) faMax << 16);

        // Ability number 1/2/4 is slot 0/1/2; a slot matching the AO table
        // takes the Gen VII ability of the same slot.
        int hex = pk6[0x15] & 0xFF;
        // hex >> 1 maps 1, 2, 4 to slots 0, 1, 2. Any other number, or an ability that differs
        // from the AO entry for that slot, leaves byte 0x14 unchanged.
        if (hex == 1 || hex == 2 || hex == 4) {
            int index = hex >> 1;
            if (UpwardData.Personal.AO.abilityAt(species, form, index)
                    == (pk6[0x14] & 0xFF))
                d[0x14] = (byte) personal7(target).abilityAt(species, form, index);
        }

        // Zeroes 0x94 to 0x9D, 0xAA to 0xAF and 0xE4 to 0xE7, then clears the low two bits of
        // 0x72.
        Arrays.fill(d, 0x94, 0x9E, (byte) 0);
        Arrays.fill(d, 0xAA, 0xB0, (byte) 0);
        Arrays.fill(d, 0xE4, 0xE8, (byte) 0);
        d[0x72] &= 0xFC;

        d[0xA4] = 1; d[0xA5] = 4;
        // The feeling is seeded by the PID at 0x00 and uses the same memory values as the Gen VI
        // conversion.
        d[0xA6] = (byte) UpwardTransfer.feeling(ctx.feelingSeed, u32(d, 0x00), 10);
        p16(d, 0xA8, 0);

        final UpwardTransfer.Trainer tr = ctx.receiver;
        String ot = UpwardText.decodeGen6(d, 0xB0, 26);
        // The receiver counts as the OT only if the OT name, TID at 0x0C, SID at 0x0E and OT
        // gender (bit 7 of 0xDD) all match.
        boolean isOt = ot.equals(tr.name) && u16(d, 0x0C) == tr.tid && u16(d, 0x0E) == tr.sid
                && ((d[0xDD] & 0xFF) >>> 7) == tr.gender;
        if (isOt) {
            d[0x93] = 0; // otherHT = false
        } else {
            String ht = UpwardText.decodeGen6(d, 0x78, 26);
            // A handler who already matches the receiver by name and gender keeps their
            // friendship; otherwise the handler fields are replaced and friendship restarts from
            // the Gen VII base. In both cases 0x93 becomes 1.
            if (!ht.equals(tr.name) || (d[0x92] & 0xFF) != tr.gender) {
                UpwardText.encodeGen6(d, 0x78, 26, tr.name, 12);
                d[0x92] = (byte) tr.gender;
                d[0xA2] = (byte) personal7(target).baseFriendship(species, form);
                d[0xA3] = 0;
            }
            d[0x93] = 1;
        }

        UpwardTransfer.fixMoves(d, 0x5A, 0x62, 0x66);
        UpwardTransfer.healPP(d, 7, 0x5A, 0x62, 0x66);

        int[] mv = {u16(d, 0x5A), u16(d, 0x5C), u16(d, 0x5E), u16(d, 0x60)};
        if (!UpwardTransfer.destinationGate(target, species, form, 0, mv, d[0x14] & 0xFF,
                no, notes))
            return UpwardTransfer.Result.refused(no, notes);
        UpwardTransfer.setChecksum(d);
        return new UpwardTransfer.Result(d, no, notes, returned);
    }

    /**
     * Ultra Sun and Ultra Moon use the USUM table; every other target uses SM.
     */
    static UpwardData.Personal personal7(RomPokemonRecord.SourceGame g) {
        return (g == RomPokemonRecord.SourceGame.ULTRA_SUN
                || g == RomPokemonRecord.SourceGame.ULTRA_MOON)
                ? UpwardData.Personal.USUM : UpwardData.Personal.SM;
    }
}
