package evdedex.anon.evdedex.romtransfer.gamecube;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Pokémon Colosseum / Pokémon XD save read directly from its {@code .gci}
 * (GameCube Memory Card file).
 *
 * <p>The file is a 64-byte GCI header, 0x6000 bytes of leading data, then the
 * save slots (three for Colosseum, two for XD), each encrypted and checksummed
 * on its own. The active slot is the one with the highest save counter whose
 * header and body checksums both verify.</p>
 *
 * <ul>
 *   <li><b>Colosseum</b> encrypts with chained SHA-1 blocks and stores a SHA-1
 *       of the decrypted slot at its end, plus a 32-bit header checksum at
 *       slot offset 0x0C.</li>
 *   <li><b>XD</b> encrypts with four rolling 16-bit keys, keeps a 16-entry
 *       sub-data directory (lengths at slot+0x20, offsets at slot+0x40), a
 *       32-bit header checksum inside the config block and a body checksum in
 *       slot bytes 0x10..0x1F.</li>
 * </ul>
 */
public final class GcSave {

    /** Size of the GCI header in front of the save data. */
    public static final int GCI_HEADER_SIZE = 0x40;
    static final int SLOTS_START = 0x6000;
    static final int COLO_SLOT_SIZE = 0x1E000;
    static final int COLO_SLOT_COUNT = 3;
    static final int COLO_PAYLOAD = 0x60000;
    private static final int SHA1 = 0x14;
    static final int XD_SLOT_SIZE = 0x28000;
    static final int XD_SLOT_COUNT = 2;
    static final int XD_PAYLOAD = 0x56000;
    private static final int XD_CRYPT_START = 0x10;
    private static final int XD_CRYPT_END = 0x27FD8;

    /** The file's bytes, untouched, for {@link #encode()} splicing. */
    private final byte[] original;
    private final Game game;
    private final String gameCode; //GameCube id game code, e.g. GC6E01

    private final int slotIndex;

    //highest of the valid slots
    private final int saveCounter;

    /** The decrypted active slot with verified checksums. */
    private final byte[] slot;
    private final List<String> slotReport;

    /** The 16-entry XD sub-data directory (slot+0x20 lengths, slot+0x40 offsets), per {@link #slot}. */
    private final int[] xdSubLength = new int[0x10];
    private final int[] xdSubOffset = new int[0x10];

    private GcSave(byte[] original,
                Game game,
                String gameCode,
                int slotIndex,
                int saveCounter,
                byte[] slot,
                List<String> slotReport) {
        this.original = original;
        this.game = game;
        this.gameCode = gameCode;
        this.slotIndex = slotIndex;
        this.saveCounter = saveCounter;
        this.slot = slot;
        this.slotReport = slotReport;
        // For Colosseum both directory arrays stay all zero.
        if (game == Game.XD) readXdDirectory(slot, xdSubLength, xdSubOffset);
    }

    /**
     * The game a {@code .gci} belongs to, each with its own slot layout after
     * the 0x40-byte header and 0x6000 leading bytes:
     *
     * <ul>
     *   <li>COLOSSEUM - 3 slots - 0x1E000 bytes each</li>
     *   <li>XD - 2 slots - 0x28000 bytes each</li>
     * </ul>
     */
    public enum Game { COLOSSEUM, XD }

    public static GcSave read(Path path) throws IOException {
        return read(Files.readAllBytes(path));
    }

    public static GcSave read(byte[] gci) {
        Game game = detect(gci);
        if (game == null) throw new IllegalArgumentException(
                "Not a Pokemon Colosseum/XD .gci (game code " + ( gci.length >= 6 ? gameCodeOf(gci) : "?") + ", " + gci.length + " bytes)");

        int slotSize = (game == Game.COLOSSEUM) ? COLO_SLOT_SIZE : XD_SLOT_SIZE;
        int slotCount = (game == Game.COLOSSEUM) ? COLO_SLOT_COUNT : XD_SLOT_COUNT;

        //Sort slots by save counter (with high being the active slot)
        List<int[]> order = new ArrayList<>();
        for (int i = 0; i < slotCount; i++) {
            int base = GCI_HEADER_SIZE + SLOTS_START + i * slotSize;
            // The counter at slot offset 4 comes before both encrypted ranges, so it can be read
            // before decryption.
            order.add(new int[]{i, s32(gci, base + 4)});
        }
        // Descending order, so the first slot that verifies is the one with the highest counter.
        order.sort((a, b) -> Integer.compare(b[1], a[1]));

        List<String> report = new ArrayList<>();
        GcSave chosen = null;

        for (int[] c : order) {
            int base = GCI_HEADER_SIZE + SLOTS_START + c[0] * slotSize;
            byte[] s = new byte[slotSize];
            System.arraycopy(gci, base, s, 0, slotSize);
            boolean[] ok;
            try {
                if (game == Game.COLOSSEUM) {
                    coloDecrypt(s);
                    ok = coloChecksumsValid(s);
                } else {
                    xdCrypt(s, false);
                    ok = xdChecksumsValid(s);
                }
            } catch (RuntimeException e) {
                // Errors from a malformed slot, such as an out-of-range XD offset, mark the slot
                // bad instead of stopping the scan.
                ok = new boolean[]{false, false};
            }

            report.add("slot " + c[0] + " counter " + c[1]
                    + " header " + (ok[0] ? "ok" : "BAD")
                    + " body " + (ok[1] ? "ok" : "BAD"));
            // Negative counters are never chosen. Later slots are still checked and added to the
            // same report list.
            if (chosen == null && c[1] >= 0 && ok[0] && ok[1])
                chosen = new GcSave(gci.clone(), game, gameCodeOf(gci),
                        c[0], c[1], s, report);
        }
        if (chosen == null) throw new IllegalStateException(
                "No save slot with valid checksums: " + report);

        return chosen;
    }

    public static Game detect(byte[] gci) {
        if (gci == null || gci.length < GCI_HEADER_SIZE) return null;
        String code = gameCodeOf(gci);
        // Only exact file sizes match: 0x60040 bytes for Colosseum and 0x56040 for XD.
        if (code.startsWith("GC6") && gci.length == GCI_HEADER_SIZE + SLOTS_START + COLO_SLOT_SIZE * COLO_SLOT_COUNT)
            return Game.COLOSSEUM;
        if (code.startsWith("GXX") && gci.length == GCI_HEADER_SIZE + SLOTS_START + XD_SLOT_SIZE * XD_SLOT_COUNT)
            return Game.XD;
        return null;
    }

    private static String gameCodeOf(byte[] gci) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int c = gci[i] & 0xFF;
            // Non-printable bytes show as '?', so the code is always six characters.
            sb.append(c >= 0x20 && c < 0x7F ? (char) c : '?');
        }
        return sb.toString();
    }

    public Game game() { return game; }

    /** The 6-byte GameCube id from the GCI, e.g. {@code GC6E01}. */
    public String gameCode() { return gameCode; }

    // ---- Identity -------------------------------------------------------

    /** Region letter from the GCI game code: 'E' = US, 'P' = EUR, 'J' = JPN. */
    public char regionLetter() { return gameCode.length() > 3 ? gameCode.charAt(3) : '?'; }

    /** Japanese disc variant. */
    public boolean japanese() { return regionLetter() == 'J'; }

    /** Which slot won the counter scan. */
    public int slotIndex() { return slotIndex; }
    public int saveCounter() { return saveCounter; }
    public List<String> slotReport() { return List.copyOf(slotReport); }

    /** The decrypted active slot as raw bytes (checksums verified, not re-encrypted). */
    public byte[] slot() { return slot; }

    /** File offset of the active slot, for writing back in place. */
    public int slotFileOffset() {
        return GCI_HEADER_SIZE + SLOTS_START
                + slotIndex * (game == Game.COLOSSEUM ? COLO_SLOT_SIZE : XD_SLOT_SIZE);
    }

    /** The file's untouched bytes, for {@link #encode()} splicing. */
    public byte[] originalFile() { return original.clone(); }

    /** Slot-relative offset of the config block. */
    public int configOffset() { return game == Game.COLOSSEUM ? 0x08 : xdSubOffset[0] + 0xA8; }

    /** Byte 1 of the config block: the current region. */
    public int currentRegion() { return slot[configOffset() + 1] & 0xFF; }

    /** Byte 2 of the config block: the original region. */
    public int originalRegion() { return slot[configOffset() + 2] & 0xFF; }

    /** Byte 3 of the config block: the game's language. */
    public int languageGc() { return slot[configOffset() + 3] & 0xFF; }

    /** Slot-relative offset of the trainer block ({@code 0x78} Colosseum / sub 1 + 0xA8 XD). */
    private int trainerOffset() { return game == Game.COLOSSEUM ? 0x78 : xdSubOffset[1] + 0xA8; }

    public String trainerName() { return GcText.decode(slot, trainerOffset(), 20); }
    public int trainerId() { return u16(slot, trainerOffset() + 0x2E); }
    public int secretId() { return u16(slot, trainerOffset() + 0x2C); }

    /** Slot-relative offset of the box area: 0xB90 (Colosseum) / sub 2 + 0xA8 (XD). */
    int boxAreaOffset() { return game == Game.COLOSSEUM ? 0xB90 : xdSubOffset[2] + 0xA8; }

    /** XD directory accessors for {@link GcBoxes}; 0 for Colosseum. */
    int xdSubOffset(int i) { return xdSubOffset[i]; }
    int xdSubLength(int i) { return xdSubLength[i]; }

    // ---- XD Shadow Pokémon records (sub 7) ------------------------------

    /** Slot-relative offset of the shadow-entry array (sub-data 7). */
    public int xdShadowTableOffset() { requireXd(); return xdSubOffset[7] + 0xA8; }

    /** Entry stride in bytes: 60 when sub 7 is 0x1E00 bytes long, otherwise 72. */
    public int xdShadowEntrySize() { requireXd(); return xdSubLength[7] == 0x1E00 ? 0x3C : 0x48; }

    /**
     * 0x1E00 / 0x3C = 128 entries in the Japanese layout.
     */
    public int xdShadowEntryCount() { requireXd(); return xdSubLength[7] / xdShadowEntrySize(); }

    /** The shadow entry for a shadow id, or {@code null} if the id is not positive or out of range. */
    public XdShadowEntry xdShadowEntry(int shadowId) {
        requireXd();
        if (shadowId <= 0) return null;
        // The shadow id is used directly as the array index, so index 0 cannot be reached through
        // this method.
        return xdShadowEntryAt(shadowId);
    }

    /** The shadow entry at array index {@code index} (0-based), or {@code null} out of range. */
    public XdShadowEntry xdShadowEntryAt(int index) {
        requireXd();
        if (index < 0 || index >= xdShadowEntryCount()) return null;
        int o = xdShadowTableOffset() + index * xdShadowEntrySize();

        int flags = slot[o] & 0xFF;
        // The top 20 bits are kept. A stored 0x00064000 gives 0x64 = 100.
        long exp = u32(slot, o + 4) >>> 12;
        int[] ivs = new int[6];
        ivs[0] = slot[o+ 0xB] & 0xFF; //HP
        ivs[1] = slot[o+ 0xC] & 0xFF; //ATK
        ivs[2] = slot[o+ 0xD] & 0xFF; //DEF
        ivs[4] = slot[o+ 0xE] & 0xFF; //SPA
        ivs[5] = slot[o+ 0xF] & 0xFF; //SPD
        // The array follows HP, ATK, DEF, SPE, SPA, SPD order, so speed, stored last, goes to
        // index 3.
        ivs[3] = slot[o+0x10] & 0xFF; //SPE
        int raw = u16(slot, o+0x1A);
        int indexByte = slot[o+ (xdShadowEntrySize() == 0x3C ? 0x35 : 0x3F)] & 0xFF;
        return new XdShadowEntry(index, indexByte,
                (flags >> 7) == 1, (flags >> 6) != 0,
                s32(slot, o+0x24), raw,
                GcGen3Data.nationalFromInternal(raw),
                u32(slot, o+0x1C), exp, ivs);
    }

    /**
     * One shadow-data entry. {@code speciesInternal} is the game's internal
     * species id; {@code species} is its national number.
     */
    public record XdShadowEntry(
            int index,
            /** Value of the byte at +0x35 (60-byte entries) or +0x3F (72-byte entries). */
            int indexByte,
            boolean purified,
            boolean snagged,
            /** Signed 32-bit value at +0x24. */
            int heartGauge,
            int speciesInternal,
            int species,
            long pid,
            /** Experience (the stored field's top 20 bits). */
            long storedExp,
            int[] ivs) {}

    private void requireXd() { if (game != Game.XD) throw new IllegalStateException("XD only"); }

    public GcBoxes boxes() { return new GcBoxes(this); }

    /** Whether both checksums (slot header and slot body) verify. */
    public boolean checksumsValid() {
        // Colosseum verification briefly rewrites offset 0x0C of the live slot, then restores it.
        boolean[] ok = (game == Game.COLOSSEUM) ? coloChecksumsValid(slot) : xdChecksumsValid(slot);
        return ok[0] && ok[1];
    }

    /** A copy of a decrypted slot image with its checksum fields rewritten. */
    public static byte[] withChecksums(Game game, byte[] decryptedSlot) {
        // The result is checksummed but not encrypted.
        byte[] s = decryptedSlot.clone();
        if (game == Game.COLOSSEUM) coloSetChecksums(s);
        else xdSetChecksums(s);
        return s;
    }

    /**
     * The edited save as a ready-to-write {@code .gci}: this slot's image gets
     * fresh checksums and is encrypted again, then spliced over the active slot
     * in a copy of the original file; everything else is carried over as is.
     */
    public byte[] encode() {
        // Works on a copy, so the decrypted image stays usable after encoding.
        byte[] s = slot.clone();
        // Checksums go in before encryption: Colosseum keys come from the trailing hash, and XD
        // checksums cover the plaintext.
        if (game == Game.COLOSSEUM) { coloSetChecksums(s); coloEncrypt(s); }
        else { xdSetChecksums(s); xdCrypt(s, true); }
        byte[] out = original.clone();
        // Only the active slot is replaced; the GCI header, leading data and other slots are
        // copied over as they are.
        System.arraycopy(s, 0, out, slotFileOffset(), s.length);
        return out;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Crypto ---------------------------------------------------------
    //
    // Chained SHA-1 over 20-byte blocks from 0x18 up to the trailing 20-byte
    // hash; the first key is that trailing hash inverted. Each block is XORed
    // with the key, and the next key is the SHA-1 of the encrypted block.

    /** Decrypt a full Colosseum slot (everything from 0x18 up to the trailing hash). */
    static void coloDecrypt(byte[] s) {
        MessageDigest md = sha1();
        byte[] key = new byte[SHA1];
        for (int i = 0; i < SHA1; i++) key[i] = (byte) ~s[s.length - SHA1 + i];
        int end = s.length - SHA1;
        // The first key is the inverted trailing hash, which lies outside the decrypted range, so
        // it reads the same before and after decryption.
        for (int o = 0x18; end - o >= SHA1; o += SHA1) {
            // The next key is the SHA-1 of the still-encrypted block, so it is digested before the
            // XOR; moving the XOR first breaks every block after the first.
            md.update(s, o, SHA1);
            byte[] next = md.digest();
            for (int j = 0; j < SHA1; j++) s[o + j] ^= key[j];
            key = next;
        }
    }

    static void coloEncrypt(byte[] s) {
        MessageDigest md = sha1();
        byte[] key = new byte[SHA1];
        for (int i = 0; i < SHA1; i++) key[i] = (byte) ~s[s.length - SHA1 + i];
        int end = s.length - SHA1;
        for (int o = 0x18; end - o >= SHA1; o += SHA1) {
            // Mirror of coloDecrypt: the XOR comes first, so the next key hashes the encrypted
            // block.
            for (int j = 0; j < SHA1; j++) s[o + j] ^= key[j];
            md.update(s, o, SHA1);
            key = md.digest();
        }
    }

    /**
     * Header checksum: the negated 32-bit sum of the first six ints, minus
     * {@code int@0x18 ^ ~hash[0..3]} and {@code int@0x1C ^ ~hash[4..7]},
     * all in wrapping signed 32-bit arithmetic.
     */
    private static int coloHeaderChecksum(byte[] s, byte[] hash) {
        int result = 0;
        // Offset 0x0C is zero whenever this runs, so the stored checksum never counts toward
        // itself.
        for (int i = 0; i < 0x18; i += 4) result -= s32(s, i);
        result -= s32(s, 0x18) ^ ~s32(hash, 0);
        result -= s32(s, 0x1C) ^ ~s32(hash, 4);
        return result;
    }

    /**
     * Verify both Colosseum checksums in place, restoring the stored header
     * checksum afterwards. Returns {@code [slotHeader, slotBody]}.
     */
    static boolean[] coloChecksumsValid(byte[] s) {
        int oldHc = s32(s, 0x0C);

        // The header checksum was computed with this field zero, so it is zeroed for the hash and
        // restored after, leaving the slot unchanged.
        putS32(s, 0x0C, 0);
        MessageDigest md = sha1();
        // The hash covers all but the last 0x28 bytes: the trailing hash and the 20 bytes before
        // it.
        md.update(s, 0, s.length - 2 * SHA1);
        byte[] hash = md.digest();

        int newHc = coloHeaderChecksum(s, hash);
        putS32(s, 0x0C, oldHc);

        boolean body = true;
        for (int i = 0; i < SHA1; i++) if (s[s.length - SHA1 + i] != hash[i]) { body = false; break; }
        return new boolean[]{newHc == oldHc, body};
    }

    /** Write both Colosseum checksums: the SHA-1 body hash, then the header checksum. */
    static void coloSetChecksums(byte[] s) {
        putS32(s, 0x0C, 0);
        MessageDigest md = sha1();
        md.update(s, 0, s.length - 2 * SHA1);
        byte[] hash = md.digest();
        System.arraycopy(hash, 0, s, s.length - SHA1, SHA1);
        putS32(s, 0x0C, coloHeaderChecksum(s, hash));
    }

    /**
     * XD's rolling 16-bit decrypt/encrypt. {@code xdCrypt(s, false)} decrypts,
     * {@code xdCrypt(s, true)} encrypts.
     */
    static void xdCrypt(byte[] s, boolean encrypt) {
        int[] k = new int[4];
        // Keys come from bytes 0x08..0x0F, below XD_CRYPT_START, so they stay plaintext and
        // encrypt and decrypt start from the same keys.
        for (int i = 0; i < 4; i++) k[i] = u16(s, 0x08 + i * 2);

        // (0x27FD8 - 0x10) / 2 = 0x13FE4 words, exactly 0x4FF9 groups of four, so every key set is
        // used in full.
        int words = (XD_CRYPT_END - XD_CRYPT_START) / 2;
        int w = 0;

        while (w < words) {
            for (int j = 0; j < 4 && w < words; j++, w++) {
                int o = XD_CRYPT_START + w * 2;
                int v = u16(s, o);
                v = encrypt ? v + k[j] : v - k[j];
                // Sums above 0xFFFF and differences below zero wrap modulo 65536 when written, so
                // decrypt undoes encrypt exactly.
                putU16(s, o, v);
            }
            advanceKeys(k);
        }
    }

    /**
     * Advances the four keys after every 4 words: each is bumped by a
     * constant, then their nybbles are interleaved into the new keys.
     */
    private static void advanceKeys(int[] keys) {
        int k3 = keys[3] + 0x13;
        int k2 = keys[2] + 0x17;
        int k1 = keys[1] + 0x29;
        int k0 = keys[0] + 0x43;

        // Only masked nybbles are kept, so a carry past 0xFFFF from the bump drops out. From
        // all-zero keys the bumped values are 0x43, 0x29, 0x17, 0x13, giving keys[0] = 0x3793 and
        // keys[1] = 0x1124.
        keys[3] = ((k0 >> 12) & 0xF) | ((k1 >> 8) & 0xF0) | ((k2 >> 4) & 0xF00) | (k3 & 0xF000);
        keys[2] = ((k0 >> 8) & 0xF) | ((k1 >> 4) & 0xF0) | (k2 & 0xF00) | ((k3 << 4) & 0xF000);
        keys[1] = ((k0 >> 4) & 0xF) | (k1 & 0xF0) | ((k2 << 4) & 0xF00) | ((k3 << 8) & 0xF000);
        keys[0] = (k0 & 0xF) | ((k1 << 4) & 0xF0) | ((k2 << 8) & 0xF00) | ((k3 << 12) & 0xF000);
    }

    // ---- XD checksums

    private static void readXdDirectory(byte[] s, int[] len, int[] ofs) {
        for (int i = 0; i < 16; i++) {
            len[i] = u16(s, 0x20 + 2 * i);                                 //16-bit length
            // The low 16-bit half comes first and the high half second, each big-endian. Bytes 00
            // 10 00 00 give 0x10.
            ofs[i] = u16(s, 0x40 + 4*i) | (u16(s, 0x40 + 4*i + 2) << 16); //32-bit offset, stored as two 16-bit halves
        }
    }

    /**
     * Offset of the header checksum: sub-data 0 offset + 0xA8, then +0x38, or
     * +0x34 when sub-data 7 is 0x1E00 bytes long (Japanese layout).
     * Throws if the offset falls outside the slot.
     */
    private static int xdHeaderChecksumOffset(byte[] s) {
        int sub0 = u16(s, 0x40) | (u16(s, 0x42) << 16);
        // Bytes 0x2E..0x2F are the length of sub-data 7 (0x20 + 2 * 7), the same test that picks
        // the shadow-entry size.
        boolean jp = u16(s, 0x2E) == 0x1E00;
        int o = 0xA8 + sub0 + (jp ? 0x34 : 0x38);

        // sub0 turns negative when its high half is 0x8000 or more. read catches this throw and
        // marks the slot bad.
        if (sub0 < 0 || o < 0 || o + 4 > s.length)
            throw new IllegalStateException("XD config offset out of range: " + sub0);

        return o;
    }

    static boolean[] xdChecksumsValid(byte[] s) {
        //Recomputing the checksums writes into the slot,
        //so work on a copy and keep the verification side effect-free.
        byte[] copy = s.clone();
        xdSetChecksums(copy);

        int hc = xdHeaderChecksumOffset(s);
        boolean header = (s32(s, hc) == s32(copy, hc));

        boolean body = true;
        // Only bytes 0x10..0x1F, the body checksum field, are compared.
        for (int i = XD_CRYPT_START; i < 32; i++) if (s[i] != copy[i]) { body = false; break; }
        return new boolean[]{header, body};
    }

    /**
     * Write both XD checksums: the header checksum (byte sum of slot bytes
     * 0x00-0x07), then the body checksum in slot bytes 0x10-0x1F. The body
     * checksum is four 32-bit sums of 16-bit words over consecutive
     * 0x9FF4-byte ranges starting at 0x08 (with 0x10-0x1F zeroed first),
     * split into 16-bit halves and stored in reverse order.
     */
    static void xdSetChecksums(byte[] s) {
        //header checksum: byte sum of the first 8 bytes.
        int newHc = 0;
        // At most 8 * 255 = 2040. Bytes 4..7 are the save counter, so it is part of this sum.
        for (int i = 0; i < 8; i++) newHc += (s[i] & 0xFF);
        // The header checksum is written before the body sums, whose range from 0x08 covers it;
        // reversing the order leaves a stale body checksum.
        putS32(s, xdHeaderChecksumOffset(s), newHc);

        //body checksum: the checksum field itself is summed as zero.
        for (int i = 0x10; i < 0x20; i++) s[i] = 0;

        long[] checksum = new long[0x04];
        int dt = 8;
        for (int i = 0; i < 0x04; i++) {
            long val = 0;
            // Four ranges of 0x9FF4 bytes run from 0x08 to 0x27FD8, the end of the encrypted
            // range.
            int end = dt + 0x9ff4;
            for (int j = dt; j < end; j += 2) val += u16(s, j);
            dt = end;
            // Each range holds 0x4FFA words, so even all-0xFFFF words stay under 2^32.
            checksum[i] = val & 0xFFFFFFFFL;
        }

        int[] newchks = new int[0x08];
        for (int i = 0; i < 0x04; i++) {
            newchks[i * 2] = (int)(checksum[i] >>> 0x10) & 0xFFFF;
            newchks[i * 2 + 1] = (int)(checksum[i]) & 0xFFFF;
        }

        // Reverse order: bytes 0x10..0x13 take sum 3 (low half, then high half), and bytes
        // 0x1C..0x1F take sum 0.
        for (int i = 0; i < 0x08; i++) putU16(s, 0x10 + 2 * i, newchks[(0x07 - i)]);
    }

    /**
     * All multi-byte values are big-endian.
     */
    static int u16(byte[] b, int o) { return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF); }
    static int  s32(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16)
                | ((b[o + 2] & 0xFF) << 8) |  (b[o + 3] & 0xFF);
    }
    static long u32(byte[] b, int o) { return s32(b, o) & 0xFFFFFFFFL; }
    static void putU16(byte[] b, int o, int v) { b[o] = (byte) (v >>> 8); b[o + 1] = (byte) v; }
    static void putS32(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24); b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8); b[o + 3] = (byte) v;
    }
}
