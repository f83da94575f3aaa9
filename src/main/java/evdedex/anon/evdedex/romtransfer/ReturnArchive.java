package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/**
 * Prepares an archived record for its return to a save: where box-format bytes can be
 * built for it, a copy of the archive carries those bytes as its raw record.
 */
public final class ReturnArchive {
    private ReturnArchive() {
    }

    /**
     * The archive to use for a return: a copy carrying box bytes, or the archive itself
     * when none are built. The passed archive is never modified.
     */
    public static CompoundTag forReturn(CompoundTag archived) {
        if (archived == null) return null;
        byte[] box = boxRecord(archived);
        if (box == null) return archived;
        // The copy keeps the caller's archive unchanged.
        CompoundTag copy = archived.copy();
        copy.putByteArray("rawRecord", box);
        copy.putBoolean("fromPartyRecord", true);
        return copy;
    }

    /** Box-format bytes for the archived record, or null when none are built. */
    static byte[] boxRecord(CompoundTag archived) {
        String game = archived.getString("sourceGame");
        RomPokemonRecord.SourceGame source;
        try {
            // A sourceGame that names no SourceGame means no box bytes are built.
            source = RomPokemonRecord.SourceGame.valueOf(game);
        } catch (IllegalArgumentException notAGame) {
            return null;
        }
        byte[] raw = archived.getByteArray("rawRecord");
        if (source.family == RomPokemonRecord.Family.GBA_RADICAL_RED && raw.length == 100) {
            return cfruPartyToBox(raw);
        }
        // A 100-byte GAIA record keeps only its first 80 bytes. An empty one is rebuilt from the
        // stored fields.
        if (source == RomPokemonRecord.SourceGame.GAIA && archived.getInt("originBoxNumber") == 0) {
            if (raw.length == 100) return Arrays.copyOf(raw, 80);
            if (raw.length == 0) return gaiaBoxFromFields(archived);
        }
        return null;
    }

    // Converts a 100-byte CFRU party record into the 58-byte box layout.
    static byte[] cfruPartyToBox(byte[] party) {
        byte[] box = new byte[58];
        System.arraycopy(party, 0, box, 0, 28);
        if (box[0x12] == 0) box[0x12] = 2;
        box[0x13] |= 2;
        // A nonzero value at party offset 28 takes precedence over the one at 32.
        int override = u16(party, 28);
        putU16(box, 28, override != 0 ? override : u16(party, 32));
        putU16(box, 30, u16(party, 34));
        System.arraycopy(party, 36, box, 32, 4);
        box[36] = party[40]; box[37] = party[41]; box[38] = party[42];
        // four 10-bit move ids packed into five bytes
        long moves = 0;
        // Each id keeps its low 10 bits, and the four fill 40 bits. For example, ids 1 and 2 give
        // 1 | 2<<10 = 0x801, written as bytes 01 08 00 00 00.
        for (int i = 0; i < 4; i++) moves |= (long) (u16(party, 44 + 2 * i) & 0x3FF) << (10 * i);
        for (int i = 0; i < 5; i++) box[39 + i] = (byte) (moves >>> (8 * i));
        System.arraycopy(party, 56, box, 44, 6);
        box[50] = party[68]; box[51] = party[69];
        System.arraycopy(party, 70, box, 52, 2);
        System.arraycopy(party, 72, box, 54, 4);
        return box;
    }

    /** Builds an 80-byte GAIA box record from the archived fields, or null when pid or species is missing. */
    static byte[] gaiaBoxFromFields(CompoundTag archived) {
        if (!archived.contains("pid") || !archived.contains("rawSpeciesIndex")) return null;
        byte[] box = new byte[80];
        // Only the low 32 bits of each stored long are written.
        putU32(box, 0x00, archived.getLong("pid"));
        putU32(box, 0x04, archived.getLong("otid"));
        System.arraycopy(RadicalRedSaveReader.encodeGen3Text(archived.getString("nickname"), 10), 0, box, 0x08, 10);
        box[0x12] = 2;
        box[0x13] = 2;
        System.arraycopy(RadicalRedSaveReader.encodeGen3Text(archived.getString("otName"), 7), 0, box, 0x14, 7);
        putU16(box, 0x20, archived.getInt("rawSpeciesIndex"));
        putU16(box, 0x22, Math.max(0, archived.getInt("heldItemIndex")));
        putU32(box, 0x24, Integer.toUnsignedLong(Math.max(0, archived.getInt("experience"))));
        // Byte-sized fields are clamped to 0..255 so out-of-range values can't wrap.
        box[0x29] = (byte) Math.max(0, Math.min(255, archived.getInt("friendship")));
        int[] moves = archived.getIntArray("moveIndices");
        // Extra moves are ignored, and a shorter array leaves the remaining slots zero.
        for (int i = 0; i < 4 && i < moves.length; i++) putU16(box, 0x2C + 2 * i, Math.max(0, moves[i]));
        int[] evs = archived.getIntArray("evs");
        for (int i = 0; i < 6 && i < evs.length; i++) box[0x38 + i] = (byte) Math.max(0, Math.min(255, evs[i]));
        int[] contest = archived.getIntArray("contestStats");
        for (int i = 0; i < 6 && i < contest.length; i++) box[0x3E + i] = (byte) Math.max(0, Math.min(255, contest[i]));
        // Only clamped below. A value over 255 keeps its low 8 bits, so 300 becomes 44.
        box[0x44] = (byte) Math.max(0, archived.getInt("pokerus"));
        box[0x45] = (byte) Math.max(0, archived.getInt("metLocationRaw"));
        // Bit layout: level 0-6, game 7-9, ball 10-14, gender 15. For example, level 5, game 3 and
        // ball 4 give 5 | 384 | 4096 = 0x1185.
        int origin = (Math.max(0, archived.getInt("levelMet")) & 0x7F)
                | ((Math.max(0, archived.getInt("gameOfOriginRaw")) & 7) << 7)
                | ((Math.max(0, archived.getInt("ballIndex")) & 0x1F) << 10)
                | ((archived.getInt("otGender") & 1) << 15);
        putU16(box, 0x46, origin);
        long iv = 0;
        int[] ivs = archived.getIntArray("ivs");
        // Six IVs of 5 bits fill bits 0-29, and the ability bit goes in bit 31. All IVs at 31 give
        // 0x3FFFFFFF.
        for (int i = 0; i < 6 && i < ivs.length; i++) iv |= (long) Math.max(0, Math.min(31, ivs[i])) << (5 * i);
        iv |= (long) (archived.getInt("abilityIndexOrId") & 1) << 31;
        putU32(box, 0x48, iv);
        putU32(box, 0x4C, archived.getLong("ribbonsRaw"));
        return box;
    }

    /**
     * Little-endian. Bytes 34 12 read as 0x1234.
     */
    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static void putU16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
    }

    private static void putU32(byte[] b, int o, long v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
        b[o + 2] = (byte) (v >>> 16);
        b[o + 3] = (byte) (v >>> 24);
    }
}
