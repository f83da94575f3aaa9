/*
 * Reads the trainer's identity (name, IDs, gender, language and region fields) from raw save bytes
 * at fixed per-format offsets, and decrypts 80-byte PK3 records into a fixed block order. For Gen
 * 4 saves, gen4Trainer first picks one of two partitions 0x40000 bytes apart, using a CRC-16 check
 * and a save counter, before reading. TrainerInfo.asReceiver turns the result into an
 * UpwardTransfer.Trainer.
 */
package evdedex.anon.evdedex.romtransfer;

/** Trainer data readers for the supported save formats, plus PK3 decryption. */
public final class UpwardSaveInfo {
    private UpwardSaveInfo() {}

    /** PK3 substructure orders (blocks G, A, E, M); index = pid % 24. */
    private static final String[] ORDER = {
            "GAEM","GAME","GEAM","GEMA","GMAE","GMEA","AGEM","AGME","AEGM","AEMG","AMGE","AMEG",
            "EGAM","EGMA","EAGM","EAMG","EMGA","EMAG","MGAE","MGEA","MAGE","MAEG","MEGA","MEAG"};

    /** Decrypt and shuffle a 80-byte PK3: XOR decryption, block shuffle into GAEM order. */
    public static byte[] decryptPk3(byte[] p) {
        // The 32-byte header is copied unencrypted. The remaining 48 bytes are four 12-byte
        // blocks.
        byte[] out = new byte[80];
        System.arraycopy(p, 0, out, 0, 32);
        // The key is the word at 0 XOR the word at 4. It is applied to each of the twelve 32-bit
        // words.
        long key = UpwardTransfer.u32(p, 0) ^ UpwardTransfer.u32(p, 4);
        byte[] b = new byte[48];
        for (int i = 0; i < 12; i++) UpwardTransfer.p32(b, i * 4, UpwardTransfer.u32(p, 32 + i * 4) ^ key);
        // For example, a first word of 25 gives 25 % 24 = 1, which selects "GAME".
        String ord = ORDER[(int) (UpwardTransfer.u32(p, 0) % 24)];
        for (int blockPos = 0; blockPos < 4; blockPos++) {
            // lg is the block's slot in GAEM order. With "GAME", blockPos 2 holds 'M', so lg is 3
            // and bytes 24–35 of b land at out 68–79.
            int lg = "GAEM".indexOf(ord.charAt(blockPos));
            System.arraycopy(b, blockPos * 12, out, 32 + lg * 12, 12);
        }
        return out;
    }

    /** Trainer data read from a save. */
    public record TrainerInfo(String name, int tid, int sid, int gender, int language, int country, int region,
            int consoleRegion) {
        /** Receiver-side Trainer built from this info. */
        public UpwardTransfer.Trainer asReceiver() {
            return new UpwardTransfer.Trainer(name, gender, tid, sid, language, country, region, consoleRegion);
        }
    }

    /**
     * Any game not listed in the switch uses the default layout. Returns null when neither
     * partition fits the array and passes its CRC.
     */
    public static TrainerInfo gen4Trainer(byte[] sav, RomPokemonRecord.SourceGame game) {
        final int blockSize, footerSize, trainerOff;
        switch (game) {
            case PLATINUM: case RENEGADE_PLATINUM:
                blockSize = 53036; footerSize = 20; trainerOff = 104; break;
            case DIAMOND: case PEARL:
                blockSize = 49408; footerSize = 20; trainerOff = 100; break;
            default:
                blockSize = 63016; footerSize = 16; trainerOff = 100; break;
        }
        // Pick the partition with a valid CRC and the highest save count
        int bestBase = -1; long bestCount = -1;
        for (int idx = 0; idx < 2; idx++) {
            int base = idx * 0x40000;
            if (base + blockSize > sav.length) continue;
            // The CRC covers the block minus its footer and is compared with the block's last two
            // bytes.
            if (crc16(sav, base, blockSize - footerSize) != UpwardTransfer.u16(sav, base + blockSize - 2)) continue;
            // The save counter sits at the start of the footer.
            long sc = UpwardTransfer.u32(sav, base + blockSize - footerSize);
            // The counter is compared as unsigned. Because the test is a strict >, a tie keeps the
            // first partition.
            if (bestBase < 0 || Long.compareUnsigned(sc, bestCount) > 0) { bestBase = base; bestCount = sc; }
        }
        if (bestBase < 0) return null;
        int t = bestBase + trainerOff;
        // Gen 4 stores no country, region or console region, so these are 0.
        return new TrainerInfo(UpwardText.decodeGen4(sav, t, 16), UpwardTransfer.u16(sav, t + 16),
                UpwardTransfer.u16(sav, t + 18), sav[t + 24] & 0xFF, sav[t + 25] & 0xFF, 0, 0, 0);
    }

    public static TrainerInfo gen5Trainer(byte[] sav) {
        int t = 0x19400;
        return new TrainerInfo(UpwardText.decodeGen5(sav, t + 4, 16), UpwardTransfer.u16(sav, t + 20),
                UpwardTransfer.u16(sav, t + 22), sav[t + 33] & 0xFF, sav[t + 30] & 0xFF,
                sav[t + 28] & 0xFF, sav[t + 29] & 0xFF, 0);
    }

    public static TrainerInfo gen6Trainer(byte[] sav) {
        int t = 0x14000;
        return new TrainerInfo(UpwardText.decodeGen6(sav, t + 0x48, 26), UpwardTransfer.u16(sav, t),
                UpwardTransfer.u16(sav, t + 2), sav[t + 5] & 0xFF, sav[t + 0x2D] & 0xFF,
                sav[t + 0x27] & 0xFF, sav[t + 0x26] & 0xFF, sav[t + 0x2C] & 0xFF);
    }

    public static TrainerInfo gen7Trainer(byte[] sav, boolean ultra) {
        // The ultra flag moves the trainer block from 0x1200 to 0x1400.
        int t = ultra ? 0x1400 : 0x1200;
        return new TrainerInfo(UpwardText.decodeGen6(sav, t + 0x38, 26), UpwardTransfer.u16(sav, t),
                UpwardTransfer.u16(sav, t + 2), sav[t + 5] & 0xFF, sav[t + 0x35] & 0xFF, sav[t + 0x2F] & 0xFF,
                sav[t + 0x2E] & 0xFF, sav[t + 0x34] & 0xFF);
    }

    /**
     * MSB-first CRC-16 with polynomial 0x1021, start 0xFFFF and no final XOR. A zero length
     * returns 0xFFFF.
     */
    static int crc16(byte[] d, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (d[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }
}
