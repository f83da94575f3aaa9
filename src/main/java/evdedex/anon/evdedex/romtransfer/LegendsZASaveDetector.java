package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

/**
 * Legends Z-A save detection: the box, party, save-revision, unlocked-boxes and MyStatus
 * blocks must all be present with the expected sizes, and the MyStatus version byte at
 * 0x04 must be 52.
 */
public final class LegendsZASaveDetector {

    private LegendsZASaveDetector() {
    }

    /** revision is the save-revision u64; nonzero marks a save with the Mega Dimension content. */
    public record Info(long revision, int boxesUnlocked, HomeTransfer.Trainer trainer) {
        public boolean megaDimension() {
            return revision != 0;
        }
    }

    public static boolean isLegendsZA(byte[] raw) {
        return inspect(raw) != null;
    }

    public static Info inspect(byte[] raw) {
        // Cheap rejects run before decrypt: null input, input under 64 KiB, or a failing hash all
        // return null.
        if (raw == null || raw.length < 65536 || !SwishCryptoWriter.isHashValid(raw)) {
            return null;
        }
        SwishCryptoWriter.Save save;
        try {
            save = SwishCryptoWriter.decrypt(raw);
        } catch (RuntimeException notAContainer) {
            return null;
        }
        return inspect(save);
    }

    /** Structural Z-A check on an already-decrypted save; null as soon as any rule fails. */
    public static Info inspect(SwishCryptoWriter.Save save) {
        if (save == null) return null;
        var box = save.find(LegendsZASaveLayout.BOX_KEY);
        // Box and party blocks must be type 4 with exact lengths, the revision exactly 8 bytes,
        // unlocked at least 1 byte, and MyStatus exactly 120 bytes.
        if (box == null || box.type != 4
                || box.data().length != LegendsZASaveLayout.BOX_BLOCK_LENGTH) return null;
        var party = save.find(LegendsZASaveLayout.PARTY_KEY);
        if (party == null || party.type != 4
                || party.data().length != LegendsZASaveLayout.PARTY_BLOCK_LENGTH) return null;
        var rev = save.find(LegendsZASaveLayout.SAVE_REVISION_KEY);
        if (rev == null || rev.data().length != 8) return null;
        var unlocked = save.find(LegendsZASaveLayout.BOXES_UNLOCKED_KEY);
        if (unlocked == null || unlocked.data().length < 1) return null;
        var my = save.find(LegendsZASaveLayout.MYSTATUS_KEY);
        if (my == null || my.data().length != LegendsZASaveLayout.MYSTATUS_LENGTH) return null;
        if ((my.data()[4] & 0xFF) != LegendsZASaveLayout.VERSION_ZA) return null;
        // Low word first, matching the U64 read in LegendsZAExtras.
        long revision = SwitchPokeCrypto.u32(rev.data(), 0)
                | (SwitchPokeCrypto.u32(rev.data(), 4) << 32);
        // Clamped to BOXES, e.g. a stored 255 yields 32.
        int boxes = Math.min(Byte.toUnsignedInt(unlocked.data()[0]),
                LegendsZASaveLayout.BOXES);
        return new Info(revision, boxes, trainer(my.data()));
    }

    public static HomeTransfer.Trainer trainer(byte[] myStatus) {
        // Needs at least 16 bytes; copyOfRange zero-pads a name area cut short. The 120-byte
        // MyStatus checked by inspect always fits.
        byte[] nb = Arrays.copyOfRange(myStatus, 0x10, 0x10 + 26);
        return new HomeTransfer.Trainer(HomeTransfer.getString(nb),
                myStatus[5] & 0xFF, myStatus[7] & 0xFF,
                SwitchPokeCrypto.u16(myStatus, 0), SwitchPokeCrypto.u16(myStatus, 2),
                myStatus[4] & 0xFF, nb);
    }

    /** Trainer straight from raw save bytes, or null when the bytes are not a Z-A save. */
    public static HomeTransfer.Trainer trainerOf(byte[] raw) {
        Info i = inspect(raw);
        return i == null ? null : i.trainer();
    }
}
