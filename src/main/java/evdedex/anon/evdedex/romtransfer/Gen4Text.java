package evdedex.anon.evdedex.romtransfer;

/** Gen 4 string fields; the table-driven work is UpwardText's. */
public final class Gen4Text {
    private Gen4Text() {}

    public static String decode(byte[] d, int off, int byteLen) {
        return UpwardText.decodeGen4(d, off, byteLen);
    }

    /**
     * The older ASCII-only reading of a Gen 4 field (digits, letters, space and a few marks; any
     * other code reads as '?'). Kept frozen: ledger keys and earlier nickname comparisons use it.
     */
    public static String legacyAsciiDecode(byte[] d, int off, int byteLen) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < byteLen; i += 2) {
            int c = (d[off + i] & 0xFF) | (d[off + i + 1] & 0xFF) << 8;
            if (c == 0xFFFF || c == 0) break;
            sb.append(c >= 0x121 && c <= 0x12A ? (char) ('0' + c - 0x121)
                    : c >= 0x12B && c <= 0x144 ? (char) ('A' + c - 0x12B)
                    : c >= 0x145 && c <= 0x15E ? (char) ('a' + c - 0x145)
                    : switch (c) {
                        case 0x1DE -> ' '; case 0x1AB -> '!'; case 0x1AC -> '?'; case 0x1AD -> ',';
                        case 0x1AE -> '.'; case 0x1B3 -> '\''; case 0x1BE -> '-'; default -> '?';
                    });
        }
        return sb.toString();
    }

    /** True when s fits in maxChars and every character has a Gen 4 code. */
    public static boolean canEncode(String s, int maxChars) {
        if (s == null || s.length() > maxChars) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = UpwardText.normalizeGender(s.charAt(i));
            if (c != '♂' && c != '♀' && UpwardData.gen4Value(c) < 0) return false;
        }
        return true;
    }

    /** Writes s (at most byteLen / 2 - 1 characters, then 0xFFFF) into a zeroed field. */
    public static void encode(byte[] d, int off, int byteLen, String s, int language) {
        UpwardText.encodeGen4(d, off, byteLen, s.toCharArray(), byteLen / 2 - 1, language, true);
    }
}
