/*
 * Rebuilds a PK4 for return by cloning the decoded archive and overwriting PID, species, item,
 * experience, friendship, ability, EVs, moves, IVs, nickname and ball from the live record. The
 * result is passed to Gen4RecordCodec.encodeDecoded. Both argument checks throw before any byte is
 * copied.
 */
package evdedex.anon.evdedex.romtransfer;

/** Copies the live record's editable state onto the archived decoded PK4 and
 *  re-encodes it; bytes the live record does not carry are kept from the archive. */
public final class Gen4ReturnRecordEncoder {
    private Gen4ReturnRecordEncoder() {}
    public static byte[] encode(RomPokemonRecord live, byte[] archivedDecoded) {
        if (archivedDecoded == null || archivedDecoded.length != 136) throw new IllegalArgumentException("Missing decoded PK4 origin archive");
        if (live.rawSpeciesIndex < 1 || live.rawSpeciesIndex > 493) throw new IllegalArgumentException("Species does not exist in Generation IV");
        byte[] d = archivedDecoded.clone();
        Gen4RecordCodec.putU32(d, 0x00, live.pid);
        Gen4RecordCodec.putU16(d, 0x08, live.rawSpeciesIndex);
        // Games outside the Gen IV list get a maximum of 0. An out-of-range live item falls back
        // to the archived item if that is in range, else to 0; e.g. Diamond with live 500 and
        // archived 10 writes 10.
        int maxItem = switch (live.sourceGame) { case DIAMOND, PEARL -> 464; case PLATINUM, RENEGADE_PLATINUM -> 467; case HEARTGOLD, SOULSILVER -> 536; default -> 0; };
        int currentItem = u16(d, 0x0a);
        int item = live.heldItemIndex >= 0 && live.heldItemIndex <= maxItem ? live.heldItemIndex
                : currentItem <= maxItem ? currentItem : 0;
        Gen4RecordCodec.putU16(d, 0x0a, item);
        Gen4RecordCodec.putU32(d, 0x10, Integer.toUnsignedLong(live.experience));
        d[0x14] = (byte)clamp(live.friendship, 0, 255);
        d[0x15] = (byte)live.abilityIndexOrId;
        for (int i = 0; i < 6; i++) d[0x18 + i] = (byte)clamp(live.evs[i], 0, 255);
        for (int i = 0; i < 4; i++) {
            int old = u16(d, 0x28 + i * 2);
            // Move IDs that are negative or above 467 keep the archived move; PpRefill.apply
            // receives both the old and the new ID for the slot.
            int next = live.moveIndices[i] >= 0 && live.moveIndices[i] <= 467 ? live.moveIndices[i] : old;
            Gen4RecordCodec.putU16(d, 0x28 + i * 2, next);
            PpRefill.apply(d, 0x30, 0x34, i, old, next, live);
        }
        long iv = u32(d, 0x38);
        // The top two bits of the IV word are kept and six 5-bit IVs are packed below them, so all
        // IVs at 31 fill bits 0–29.
        iv &= 0xC0000000L;
        for (int i = 0; i < 6; i++) iv |= (long)clamp(live.ivs[i], 0, 31) << (i * 5);
        Gen4RecordCodec.putU32(d, 0x38, iv);
        String oldNick = Gen4Text.decode(d, 0x48, 20);
        // The nickname is re-encoded only when it differs from both decodings and fits in 10
        // characters. Bit 31 of the IV word is then cleared for a default name and set otherwise.
        if (live.nickname != null && !live.nickname.equals(oldNick) && !live.nickname.equals(Gen4Text.legacyAsciiDecode(d, 0x48, 20)) && Gen4Text.canEncode(live.nickname, 10)) {
            Gen4Text.encode(d, 0x48, 22, live.nickname, d[0x17] & 0xff);
            Gen4RecordCodec.putU32(d, 0x38, live.nicknameIsDefault ? u32(d,0x38)&0x7fffffffL : u32(d,0x38)|0x80000000L);
        }
        // Ball bytes are only rewritten when the live ball differs from the archived one;
        // out-of-range values fall back to ball 4.
        int oldDefaultBall = d[0x83] & 0xff;
        int oldHgssBall = d[0x86] & 0xff;
        int ball = live.ballIndex;
        // The live ball is compared with the larger archived byte, so an unchanged ball leaves
        // both bytes alone. The second byte is filled only when it was already nonzero or byte
        // 0x5f is 7 or 8, and it accepts values up to 0x18.
        if (ball != Math.max(oldDefaultBall, oldHgssBall)) {
            d[0x83] = (byte)(ball >= 1 && ball <= 0x10 ? ball : 0x04);
            int versionIdentity = d[0x5f] & 0xff;
            boolean hgssBall = oldHgssBall != 0 || versionIdentity == 7 || versionIdentity == 8;
            d[0x86] = (byte)(hgssBall ? (ball >= 1 && ball <= 0x18 ? ball : 0x04) : 0);
        }
        return Gen4RecordCodec.encodeDecoded(d);
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Little-endian readers over the working copy.
     */
    private static long u32(byte[] b, int o) { return (b[o] & 0xFFL)|((b[o+1]&0xFFL)<<8)|((b[o+2]&0xFFL)<<16)|((b[o+3]&0xFFL)<<24); }
    private static int u16(byte[] b, int o) { return (b[o] & 0xFF)|((b[o+1]&0xFF)<<8); }
}
