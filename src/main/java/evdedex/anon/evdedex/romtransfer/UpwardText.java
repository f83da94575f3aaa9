package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

/** Player-name string encoding per generation and game language, plus gender-symbol
 *  handling. */
public final class UpwardText {
    private UpwardText() {}

    // Language codes as stored by the games
    public static final int LANG_JP = 1, LANG_EN = 2, LANG_FR = 3, LANG_IT = 4,
                            LANG_DE = 5, LANG_ES = 7, LANG_KO = 8;

    // Quote characters that Gen 3 glyphs 177 (opening) and 178 (closing) stand for, per language.
    private static int quote3(int lang, boolean opening) {
        // Japanese, Korean and any other language code fall through to the corner brackets.
        switch (lang) {
            case LANG_DE:         return opening ? 8222 : 8220; // „…“
            case LANG_FR:         return opening ? 171 : 187;   // «…»
            case LANG_EN: case LANG_IT: case LANG_ES:
                                  return opening ? 8220 : 8221; // “…”
            default:              return opening ? 12302 : 12303; // 『…』
        }
    }

    /** Game-specific gender glyphs: Gen 4/5 (♂, ♀) and Gen 6+ (♂, ♀). */
    static final char HGM4 = 0x246D, HGF4 = 0x246E, HGM6 = 0xE08E, HGF6 = 0xE08F;

    /** Placeholder for a Gen 4 code with no character. */
    static final char NO_GLYPH = 0xFFFF;

    /** Gen 3 character glyph → Unicode, including the context-dependent quote slots. */
    static int gen3Glyph(int b, int lang) {
        // Callers pass signed bytes, so masking turns -1 into 0xFF.
        b &= 0xFF;
        if (b == 0xB1) return quote3(lang, true);
        if (b == 0xB2) return quote3(lang, false);
        return UpwardData.gen3Char(b, lang == LANG_JP);
    }

    /** Decode a Gen 3 charset string (ends at 0xFF; unknown bytes end decoding). */
    public static String decodeGen3(byte[] b, int off, int len, int lang) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int c = gen3Glyph(b[off + i], lang);
            // An unmapped glyph (negative) and the 0xFF terminator both end the string.
            if (c < 0 || c == 0xFF) break;
            sb.append(normalizeGender((char) c));
        }
        return sb.toString();
    }

    private static final java.util.Map<Integer, java.util.Map<Character, Integer>> GEN3_REVERSE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Characters that cannot be carried over from Gen 4 to Gen 5. */
    static final String INVALID45 =
            "$_\u00aa\u00b0\u00ba\u00c2\u00c3\u00c5\u00c6\u00ca\u00cb\u00ce\u00cf\u00d0\u00d4\u00d5\u00d8\u00db" +
            "\u00dd\u00de\u00e3\u00e5\u00e6\u00f0\u00f5\u00f8\u00fd\u00fe\u00ff\u0152\u0153\u015e\u015f" +
            "\u2190\u2191\u2192\u2193\u2467\u2468\u2469\u246a\u246b\u2485\u2486\u2487\u2488\u2489\u248a\u248b" +
            "\u248c\u248d\u248e\u248f\u25ba\u2648\u2649\u264a\u264b\u264c\u264d\u264e\u264f\u5186\uff06\uff3f";

    /** Encode text into a Gen 3 charset field padded with 0xFF. Null if the text is null or
     *  any character has no glyph. */
    public static byte[] encodeGen3(String s, int fieldLen, int lang) {
        // The table is built once per key and shared across threads. French and German use their
        // own tables so their quote characters reverse-map; other non-Japanese languages use the
        // table built with LANG_EN.
        java.util.Map<Character, Integer> rev = GEN3_REVERSE.computeIfAbsent(
                lang == LANG_JP ? LANG_JP : (lang == LANG_FR || lang == LANG_DE) ? lang : LANG_EN, l -> {
                    java.util.Map<Character, Integer> m = new java.util.HashMap<>();
                    // Byte 0xFF is excluded, so no character ever encodes to the terminator.
                    for (int i = 0; i < 0xFF; i++) {
                        int c = gen3Glyph(i, l);
                        if (c >= 0 && c != 0xFF) {
                            m.putIfAbsent((char) c, i);            // first mapping wins
                            m.putIfAbsent(normalizeGender((char) c), i); // both gender forms accepted
                        }
                    }
                    return m;
                });
        if (s == null) return null;
        byte[] out = new byte[fieldLen];
        java.util.Arrays.fill(out, (byte) 0xFF);
        // Text longer than fieldLen is cut off without error. A completely filled field has no
        // 0xFF terminator.
        for (int i = 0, n = Math.min(s.length(), fieldLen); i < n; i++) {
            Integer code = rev.get(s.charAt(i));
            // A single unencodable character rejects the whole string.
            if (code == null) return null;
            out[i] = (byte) (int) code;
        }
        return out;
    }

    // Map the game-specific gender glyphs to plain ♂/♀.
    static char normalizeGender(char c) {
        switch (c) {
            case HGM4: case HGM6: return '♂';
            case HGF4: case HGF6: return '♀';
            default:              return c;
        }
    }

    /** Gen 3 glyphs that always decode with the Japanese table. */
    private static boolean isJapaneseGlyph3(int g) {
        return g >= 0x0001 && g <= 0x00A0 || g == 0x00B7;
    }

    /** Gen 3 charset bytes → Unicode chars (terminator byte excluded). If any glyph is
     *  unmapped, returns maxLength question marks instead (full-width for Japanese). */
    static char[] transferGlyphs34(byte[] b, int off, int len, int lang, int maxLength) {
        char[] buf = new char[len];
        int n = 0;
        for (int i = 0; i < len; i++) {
            int g = b[off + i] & 0xFF;
            if (g == 0xFF) break; // terminator
            // Japanese-range glyphs always use the Japanese table.
            int c = gen3Glyph(g, isJapaneseGlyph3(g) ? LANG_JP : lang);
            // One unmapped glyph replaces the whole name. The result then has maxLength
            // characters, which can be more than were read.
            if (c < 0) {
                char q = lang == LANG_JP ? '？' : '?';
                char[] r = new char[maxLength];
                java.util.Arrays.fill(r, q);
                return r;
            }
            buf[n++] = (char) c;
        }
        return java.util.Arrays.copyOf(buf, n);
    }

    /** Whether any of the first n chars lies outside U+0000–U+0FFF and U+E000–U+EFFF
     *  (♂ and ♀ excepted). */
    static boolean isFullWidth(char[] s, int n) {
        for (int i = 0; i < n; i++) {
            char c = s[i];
            // This tests the top 4 bits. 'A' (0x0041) gives 0 and 0xE08E gives 0xE, both
            // half-width; 'ア' (0x30A2) gives 3, which counts as full-width.
            if ((c >> 12) != 0x0 && (c >> 12) != 0xE
                    && c != '♂' && c != '♀') return true;
        }
        return false;
    }

    /** Write chars into a Gen 4 string field, with a 0xFFFF terminator if room remains.
     *  Gender signs become the half-width glyphs unless the text is full-width (Korean
     *  always counts as half-width); the field is zeroed first if clear is set. */
    static void encodeGen4(byte[] d, int off, int byteLen, char[] s, int maxLength, int lang, boolean clear) {
        int len = Math.min(s.length, maxLength);
        // Without clear, bytes after the terminator keep their previous contents.
        if (clear) Arrays.fill(d, off, off + byteLen, (byte) 0);
        char[] norm = new char[len];
        for (int i = 0; i < len; i++) norm[i] = normalizeGender(s[i]);
        // Width is judged on normalized text, so game gender glyphs count the same as ♂/♀.
        boolean half = (lang == LANG_KO) || !isFullWidth(norm, len);
        for (int i = 0; i < len; i++) {
            char c = norm[i];
            if (half) {
                if (c == '♂') c = HGM4; else if (c == '♀') c = HGF4;
            }
            int v = UpwardData.gen4Value(c);
            if (v < 0) v = (c == '’') ? 0x01B3 : 0x01AC; // fallback codes for unmapped chars
            Gen4RecordCodec.putU16(d, off + i * 2, v);
        }
        // A string that fills the field gets no terminator; decoders then stop at the field end.
        if (len * 2 < byteLen) Gen4RecordCodec.putU16(d, off + len * 2, 0xFFFF);
    }

    public static String decodeGen4(byte[] b, int off, int byteLen) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < byteLen; i += 2) {
            int code = (b[off + i] & 0xFF) | ((b[off + i + 1] & 0xFF) << 8);
            // Both 0xFFFF and 0 end the string. An odd final byte is ignored.
            if (code == 0xFFFF || code == 0) break;
            int c = UpwardData.gen4Char(code);
            // Unknown codes become NO_GLYPH so transfer45 can turn them into '?'.
            sb.append(c < 0 ? NO_GLYPH : normalizeGender((char) c));
        }
        return sb.toString();
    }

    /** Gen 4 string field → Gen 5 string field. Characters without a Gen 4 mapping or
     *  listed in INVALID45 become '?'. */
    static void transfer45(byte[] d, int off5, byte[] d4, int off4, int byteLen, int lang) {
        // This reads from d at off5 and writes to d4 at off4. Both fields are byteLen bytes long.
        String g = decodeGen4(d, off5, byteLen);
        char[] buf = g.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == NO_GLYPH || INVALID45.indexOf(buf[i]) >= 0) buf[i] = '?';
        }
        encodeGen5(d4, off4, byteLen, buf, buf.length, lang);
    }

    /** Encode a Gen 5 string field: zero-filled, half-width gender glyphs unless the text is
     *  full-width (Korean always counts as half-width), 0xFFFF terminator if room remains. */
    static void encodeGen5(byte[] d, int off, int byteLen, char[] s, int maxLength, int lang) {
        int len = Math.min(s.length, maxLength);
        Arrays.fill(d, off, off + byteLen, (byte) 0);
        boolean half = (lang == LANG_KO) || !isFullWidth(s, len);
        for (int i = 0; i < len; i++) {
            char c = s[i];
            if (half) {
                if (c == '♂') c = HGM4; else if (c == '♀') c = HGF4;
            }
            // Characters are stored as their raw UTF-16 values, with no table lookup.
            Gen4RecordCodec.putU16(d, off + i * 2, c);
        }
        if (len * 2 < byteLen) Gen4RecordCodec.putU16(d, off + len * 2, 0xFFFF);
    }

    public static String decodeGen5(byte[] b, int off, int byteLen) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < byteLen; i += 2) {
            int code = (b[off + i] & 0xFF) | ((b[off + i + 1] & 0xFF) << 8);
            if (code == 0xFFFF || code == 0) break;
            sb.append(normalizeGender((char) code));
        }
        return sb.toString();
    }

    /** Write a string into a zero-filled Gen 6+ field (no explicit terminator); gender signs
     *  become the Gen 6 glyphs unless the text is full-width. */
    static void encodeGen6(byte[] d, int off, int byteLen, String name, int maxLength) {
        char[] v = name.toCharArray();
        int n = Math.min(v.length, maxLength);
        Arrays.fill(d, off, off + byteLen, (byte) 0);
        boolean half = !isFullWidth(v, n);
        for (int i = 0; i < n; i++) {
            char c = v[i];
            if (!half) { Gen4RecordCodec.putU16(d, off + i * 2, c); continue; }
            if (c == '♂') c = HGM6; else if (c == '♀') c = HGF6;
            Gen4RecordCodec.putU16(d, off + i * 2, c);
        }
    }

    /** Convert a Gen 5 string field to Gen 6+ glyphs in place: U+2460–U+2487 move to the
     *  private-use range starting at U+E081, and ' becomes ’. */
    static void glyphs56InPlace(byte[] d, int off, int byteLen) {
        // The whole field is scanned, including bytes past a terminator. 0xFFFF and 0 lie outside
        // both ranges and stay unchanged. For example, 0x246D (HGM4) becomes 0x246D − 0x2460 +
        // 0xE081 = 0xE08E (HGM6).
        for (int i = 0; i + 1 < byteLen; i += 2) {
            int c = (d[off + i] & 0xFF) | ((d[off + i + 1] & 0xFF) << 8);
            if (c >= 0x2460 && c <= 0x2487)
                Gen4RecordCodec.putU16(d, off + i, c - 0x2460 + 0xE081);
            else if (c == 0x0027) Gen4RecordCodec.putU16(d, off + i, 0x2019);    //  ' → ’
        }
    }

    /** Gen 5 string field → zero-filled Gen 6+ string field, with the same glyph mapping as
     *  glyphs56InPlace; stops at a terminator or control code. */
    static void transferString56(byte[] d5, int off5, int byteLen5, byte[] d6, int off6, int byteLen6) {
        Arrays.fill(d6, off6, off6 + byteLen6, (byte) 0);
        // Copies up to the shorter of the two fields. When the text is shorter, the zero fill acts
        // as the terminator.
        for (int i = 0; i + 1 < byteLen5 && i + 1 < byteLen6; i += 2) {
            int c = (d5[off5 + i] & 0xFF) | ((d5[off5 + i + 1] & 0xFF) << 8);
            int o;
            if (c >= 0x2460 && c <= 0x2487) o = c - 0x2460 + 0xE081;
            else if (c == 0x0027) o = 0x2019;
            else if (c == 0xFFFF || c <= 0x001F) break; // terminator or control code
            else o = c;
            Gen4RecordCodec.putU16(d6, off6 + i, o);
        }
    }

    /** Decode a Gen 6+/7+ string field (UTF-16LE, single 0 terminator). */
    public static String decodeGen6(byte[] b, int off, int byteLen) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < byteLen; i += 2) {
            int code = (b[off + i] & 0xFF) | ((b[off + i + 1] & 0xFF) << 8);
            // Only 0 ends the string; 0xFFFF is decoded as an ordinary character.
            if (code == 0) break;
            sb.append(normalizeGender((char) code));
        }
        return sb.toString();
    }
}
