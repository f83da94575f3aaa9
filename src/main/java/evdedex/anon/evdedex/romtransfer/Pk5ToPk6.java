/*
 * Builds a 232-byte Gen VI record from a 136-byte Gen V record, copying fields one by one into a
 * zeroed buffer rather than cloning. A missing receiver or a target outside Gen VI is refused
 * first. Validation then checks the checksum, species range, egg flag, a form rule, move ids and
 * the ball, and refuses with every failing reason together. The build adjusts the PID so the shiny
 * result stays the same, maps ribbons, picks an ability slot, re-encodes names and fills the
 * handler fields from ctx.receiver. Moves and PP are then repaired, destinationGate may still
 * refuse, and the checksum is written last.
 */
package evdedex.anon.evdedex.romtransfer;

import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.feeling;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.p16;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.p32;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.u16;
import static evdedex.anon.evdedex.romtransfer.UpwardTransfer.u32;

import java.util.ArrayList;
import java.util.List;

import evdedex.anon.evdedex.romtransfer.UpwardTransfer.Refusal;
import evdedex.anon.evdedex.romtransfer.UpwardTransfer.Trainer;

/**
 * Generation V {@code PK5} -> Generation VI {@code PK6}.
 *
 * <p>Requires a receiving {@link Trainer}, who becomes the current handler.</p>
 */
public final class Pk5ToPk6 {

    private Pk5ToPk6() {}

    /**
     * Ribbon bits copied from the {@code PK5} into the {@code PK6}.
     */
    static final int[][] RIBBON_MAP = {
        // {pk5 offset, bit, pk6 offset, bit}
        {0x3E, 4, 0x30, 1},
        {0x24, 0, 0x30, 2},
        {0x3F, 0, 0x30, 7},

        {0x24, 7, 0x31, 0},
        {0x25, 0, 0x31, 1},
        {0x25, 1, 0x31, 2},
        {0x25, 2, 0x31, 3},
        {0x25, 3, 0x31, 4},
        {0x25, 4, 0x31, 5},
        {0x25, 5, 0x31, 6},
        {0x25, 6, 0x31, 7},
        {0x25, 7, 0x32, 0},
        {0x26, 0, 0x32, 1},
        {0x3E, 7, 0x32, 2},
        {0x26, 1, 0x32, 3},
        {0x26, 2, 0x32, 4},
        {0x26, 4, 0x32, 5},
        {0x3F, 4, 0x32, 6},
        {0x3F, 5, 0x32, 7},
        {0x3F, 6, 0x33, 0},
        {0x3F, 7, 0x33, 1},
        {0x27, 2, 0x33, 2},
        {0x27, 3, 0x33, 3},
        {0x26, 3, 0x33, 4},
        {0x26, 6, 0x33, 5},
        {0x26, 7, 0x33, 6},
        {0x27, 0, 0x33, 7},
        {0x27, 1, 0x34, 0},
        {0x3F, 1, 0x34, 1},
        {0x3F, 2, 0x34, 2},
        {0x3F, 3, 0x34, 3},
        {0x26, 5, 0x34, 4},
    };

    /**
     * Only the length of pk5 is checked, not the source game; the result carries the new bytes or
     * the refusals, plus the held item id.
     */
    public static UpwardTransfer.Result convert(byte[] pk5, RomPokemonRecord.SourceGame target,
                                                UpwardTransfer.Context ctx) {
        List<UpwardTransfer.Refusal> no = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        if (pk5 == null || pk5.length != 136) {
            no.add(UpwardTransfer.Refusal.WRONG_SOURCE_FORMAT);
            return UpwardTransfer.Result.refused(no, notes);
        }
        // The receiver is checked before validation because the build reads its name, gender,
        // region and country.
        if (UpwardTransfer.gameGeneration(target) != 6 || ctx.receiver == null) {
            no.add(UpwardTransfer.Refusal.NOT_IN_TARGET_GAME);
            notes.add(ctx.receiver == null ? "no receiving trainer supplied"
                    : target + " is not a Generation VI game");
            return UpwardTransfer.Result.refused(no, notes);
        }

        int sum = 0;
        // This uses the same 16-bit wrapping sum as in Gen IV: 64 words from 0x08, compared with
        // the word at 0x06.
        for (int a = 0x08; a < 136; a += 2) sum = (sum + u16(pk5, a)) & 0xFFFF;
        if (sum != u16(pk5, 0x06)) no.add(Refusal.BAD_EGG);

        int species = u16(pk5, 0x08);
        int form = (pk5[0x40] & 0xFF) >>> 3;
        long iv32 = u32(pk5, 0x38);
        if (species < 1 || species > 649) no.add(Refusal.INVALID_SPECIES);
        if (((iv32 >>> 30) & 1) != 0) no.add(Refusal.EGG);
        if (species == 646 && form != 0) no.add(Refusal.FORM_NOT_TRANSFERABLE);
        for (int a = 0; a < 4; a++) {
            int m = u16(pk5, 0x28 + a * 2);
            if (m > 559) {
                if (!no.contains(Refusal.WRONG_SOURCE_FORMAT)) no.add(Refusal.WRONG_SOURCE_FORMAT);
                notes.add("move " + m);
            }
        }
        int ball = pk5[0x83] & 0xFF;
        if (ball < 1 || ball > 25) { no.add(Refusal.WRONG_SOURCE_FORMAT); notes.add("ball " + ball); }
        if (!no.isEmpty()) return UpwardTransfer.Result.refused(no, notes);

        Trainer tr = ctx.receiver;
        // Any field not written below stays zero.
        byte[] d = new byte[232];

        long pid = u32(pk5, 0x00);
        long id32 = u32(pk5, 0x0C);
        p32(d, 0x00, pid);
        p16(d, 0x08, species);
        // The held item is not carried over and is reported back.
        int returned = u16(pk5, 0x0A);
        // The held item id is never written into d, so offset 0x0A remains zero.
        if (returned != 0) notes.add("held item " + returned + " returned to the Gen V bag");
        p32(d, 0x0C, id32);
        p32(d, 0x10, u32(pk5, 0x10));           // EXP

        // A PID/ID XOR of 8..15 is not shiny in Gen V but would be in Gen VI.
        long tmp = pid ^ id32;
        // Folds the two halves of pid XOR id into 16 bits. With pid ^ id32 = 0x0000000A, xor is
        // 0x000A, and 0x000A & 0xFFF8 is 8, so the PID is changed. Flipping bit 31 changes the
        // high half by 0x8000 and moves xor out of 8..15. Offset 0x00 still holds the original
        // PID; only 0x18 gets newPid.
        long xor = (tmp ^ (tmp >>> 16)) & 0xFFFFL;
        boolean fix5to6 = (xor & 0xFFF8L) == 8L;
        long newPid = fix5to6 ? pid ^ 0x80000000L : pid;
        if (fix5to6) notes.add("PID bit 31 flipped so the Pokemon does not become shiny under the Gen VI rule");
        p32(d, 0x18, newPid);

        d[0x1C] = pk5[0x41];                    // nature
        d[0x1D] = pk5[0x40];                    // genderform

        // Each of the six bytes from 0x18 is capped at 252, so 255 becomes 252.
        for (int i = 0; i < 6; i++) d[0x1E + i] = (byte) Math.min(pk5[0x18 + i] & 0xFF, 252);
        System.arraycopy(pk5, 0x1E, d, 0x24, 6); // contest stats

        d[0x2A] = pk5[0x16];                    // markings
        d[0x2B] = pk5[0x82];                    // Pokerus

        for (int[] r : RIBBON_MAP) {
            if (((pk5[r[0]] >>> r[1]) & 1) != 0) d[r[2]] |= (byte) (1 << r[3]);
        }

        // Battle and contest ribbons are stored as counts in Gen VI.
        int battle = pk5[0x24] & 0x7E;
        battle |= (pk5[0x3E] & 0x60) << 2;
        d[0x39] = (byte) Integer.bitCount(battle);

        // Joins the low 20 bits of the word at 0x60, moved up 20 places, with the low 20 bits at
        // 0x3C; the stored count is at most 40.
        long ribbons64 = (u32(pk5, 0x60) & 0xFFFFFL) << 20 | (u32(pk5, 0x3C) & 0xFFFFFL);
        d[0x38] = (byte) Long.bitCount(ribbons64);

        // moves and PP Ups
        for (int i = 0; i < 4; i++) {
            p16(d, 0x5A + i * 2, u16(pk5, 0x28 + i * 2));
            d[0x66 + i] = pk5[0x34 + i];
        }
        // The whole IV word is copied, including the egg and nickname flag bits 30 and 31.
        p32(d, 0x74, iv32);

        // Ability slot: the hidden flag, else the matching Gen V slot, else a
        // slot reset from the PID.
        int ability5 = pk5[0x15] & 0xFF;
        UpwardData.Personal p5 =
                UpwardData.Personal.B2W2;
        // The hidden flag (bit 0 of 0x42) gives slot 2. Otherwise the slot is whichever B2W2 slot
        // matches the stored ability. Failing that, a PID bit is used: bit 16 when origin byte
        // 0x5F is 20 to 23, bit 0 otherwise. For origin 21 and PID 0x00010000 that gives slot 1.
        int index = (pk5[0x42] & 1) != 0 ? 2          // hidden flag
                : (ability5 == p5.abilityAt(species, form, 0)) ? 0
                : (ability5 == p5.abilityAt(species, form, 1)) ? 1
                : (int) (((pk5[0x5F] & 0xFF) >= 20 && (pk5[0x5F] & 0xFF) <= 23
                        ? (pid >>> 16) : pid) & 1);
        if ((pk5[0x42] & 1) == 0
                && ability5 != p5.abilityAt(species, form, 0)
                && ability5 != p5.abilityAt(species, form, 1))
            notes.add("ability " + ability5 + " matched no Gen V slot; reset from PID to slot " + index);
        // The ability comes from the AO table at the chosen slot, and 0x15 stores the slot as 1 <<
        // index, which is 1, 2 or 4.
        d[0x14] = (byte) UpwardData.Personal.AO.abilityAt(species, form, index);
        d[0x15] = (byte) (1 << index);

        // A language byte of 0 is treated as 1.
        int lang = Math.max(1, pk5[0x17] & 0xFF);
        boolean nicknamed = (iv32 >>> 31) != 0;
        String nick5 = UpwardText.decodeGen5(pk5, 0x48, 22);
        String name;
        if (nicknamed) {
            name = nick5;
        } else {
            // If the name is not a nickname, the language is the one whose species name matches
            // the stored text, falling back to the record's language. The name is then rebuilt
            // from the Gen VI table for that language.
            int cur = gen5NameLanguage(species, nick5);
            name = UpwardData.speciesNameGen6(species, cur > 0 ? cur : lang);
        }
        UpwardText.encodeGen6(d, 0x40, 26, name, 12);
        UpwardText.glyphs56InPlace(d, 0x40, 26);
        // The OT text moves from the 16-byte Gen V field at 0x68 to the 26-byte Gen VI field at
        // 0xB0.
        UpwardText.transferString56(pk5, 0x68, 16, d, 0xB0, 26);
        UpwardText.encodeGen6(d, 0x78, 26, tr.name, 12);

        // The receiver becomes the current handler, and 0x93 is set to 1.
        d[0x92] = (byte) tr.gender;
        d[0x93] = 1; d[0x94] = (byte) tr.region; d[0x95] = (byte) tr.country;
        // Both the handler friendship (0xA2) and the OT friendship (0xCA) start at the AO base
        // value; the Gen V friendship is not carried over.
        int baseF = UpwardData.Personal.AO.baseFriendship(species, form);
        d[0xA2] = (byte) baseF; // handler friendship
        // handler memory
        d[0xA4] = 1;
        d[0xA5] = 4;
        // The third memory byte comes from feeling with the context seed, the original PID and 10,
        // so the same seed and PID give the same value.
        d[0xA6] = (byte) feeling(ctx.feelingSeed, pid, 10);
        p16(d, 0xA8, 0);
        d[0xCA] = (byte) baseF; // OT friendship

        // The six bytes from 0x78, the egg date then the met date, land at 0xD1 to 0xD6.
        System.arraycopy(pk5, 0x78, d, 0xD1, 6); // egg and met dates
        p16(d, 0xD8, u16(pk5, 0x7E));           // egg location
        p16(d, 0xDA, u16(pk5, 0x80));           // met location
        d[0xDC] = (byte) ball;
        d[0xDD] = pk5[0x84];    // met level / OT gender
        d[0xDE] = pk5[0x85];    // encounter type
        d[0xDF] = pk5[0x5F];    // origin game
        // Country and region are written again here, in the opposite order to 0x94 and 0x95,
        // followed by the console region and the language.
        d[0xE0] = (byte) tr.country; d[0xE0 + 1] = (byte) tr.region;
        d[0xE2] = (byte) tr.consoleRegion; d[0xE3] = (byte) lang;

        UpwardTransfer.fixMoves(d, 0x5A, 0x62, 0x66);
        UpwardTransfer.healPP(d, 6, 0x5A, 0x62, 0x66);

        int[] mv = {u16(d, 0x5A), u16(d, 0x5C), u16(d, 0x5E), u16(d, 0x60)};
        // destinationGate sees the Gen VI ability just written to 0x14, not the Gen V one.
        if (!UpwardTransfer.destinationGate(target, species, form, 0, mv,
                d[0x14] & 0xFF, no, notes))
            return UpwardTransfer.Result.refused(no, notes);

        // Checksum last
        UpwardTransfer.setChecksum(d);
        return new UpwardTransfer.Result(d, no, notes, returned);
    }

    /** Returns the language whose species name equals {@code nick}, or -1. */
    static int gen5NameLanguage(int species, String nick) {
        for (int l : new int[] {1, 2, 3, 4, 5, 7, 8}) {
            String n = UpwardData.speciesName(species, l);
            if (species == 83 && (l == 2 || l == 4 || l == 7))
                n = "Farfetch'd";
            if (n.equals(nick))
                return l;
        }
        return -1;
    }
}
