package evdedex.anon.evdedex.romtransfer.gamecube;

import evdedex.anon.evdedex.romtransfer.UpwardText;

import java.util.Arrays;

/** Colosseum/XD text: big-endian UTF-16, 0x0000-terminated and zero-padded. Converted to and
 *  from Gen III GBA text through {@link UpwardText} (Japanese table for language 1). Text held
 *  by a Japanese-region (region 1) record keeps Japanese-language names full-width; every
 *  other record stores half-width Latin characters. */
public final class GcText {
    private GcText() {}

    private static final int JAPANESE = 1;

    public static String decode(byte[] data, int offset, int byteLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < byteLength && offset + i + 1 < data.length; i += 2) {
            char c = (char) (((data[offset + i] & 0xFF) << 8) | (data[offset + i + 1] & 0xFF));
            if (c == 0) break;
            sb.append(c);
        }
        return sb.toString();
    }

    /** GC text as a Gen III field of exactly {@code gbaLength} bytes: 0xFF-terminated, padded
     *  with 0xFF ({@code padFF}) or 0x00. Characters without a Gen III glyph become '?'. */
    public static byte[] gcToGba(byte[] src, int offset, int byteLength, int region, int language,
                                 int gbaLength, boolean padFF) {
        boolean jp = language == JAPANESE;
        String s = jp ? fullWidth(decode(src, offset, byteLength)) : halfWidth(decode(src, offset, byteLength));
        byte[] out = new byte[gbaLength];
        Arrays.fill(out, padFF ? (byte) 0xFF : 0);
        int n = Math.min(s.length(), gbaLength);
        for (int i = 0; i < n; i++) out[i] = glyph(s.charAt(i), jp);
        if (n < gbaLength) out[n] = (byte) 0xFF;
        return out;
    }

    /** Gen III text into a GC field of {@code dstByteLength} bytes, for a record of the given region. */
    public static void gbaToGc(byte[] gba, int gbaOffset, int gbaLength, int region, int language,
                               byte[] dst, int dstOffset, int dstByteLength) {
        int n = 0;
        while (n < gbaLength && (gba[gbaOffset + n] & 0xFF) != 0xFF) n++;
        String s = UpwardText.decodeGen3(gba, gbaOffset, n, language == JAPANESE ? JAPANESE : UpwardText.LANG_EN);
        write(forRegion(s, region, language), dst, dstOffset, dstByteLength);
    }

    /** Rewrites a stored name for a record that moves from one region to another. */
    public static void remapBetweenRegions(byte[] buf, int offset, int byteLength, int fromRegion, int toRegion,
                                           int language) {
        if (fromRegion == toRegion) return;
        write(forRegion(decode(buf, offset, byteLength), toRegion, language), buf, offset, byteLength);
    }

    private static String forRegion(String s, int region, int language) {
        return region == JAPANESE && language == JAPANESE ? fullWidth(s) : halfWidth(s);
    }

    private static void write(String s, byte[] dst, int off, int byteLength) {
        Arrays.fill(dst, off, off + byteLength, (byte) 0);
        int n = Math.min(s.length(), byteLength / 2 - 1);
        for (int i = 0; i < n; i++) {
            dst[off + 2 * i] = (byte) (s.charAt(i) >>> 8);
            dst[off + 2 * i + 1] = (byte) s.charAt(i);
        }
    }

    private static byte glyph(char c, boolean jp) {
        int lang = jp ? JAPANESE : UpwardText.LANG_EN;
        byte[] b = UpwardText.encodeGen3(String.valueOf(c), 1, lang);
        if (b == null) b = UpwardText.encodeGen3(jp ? "\uFF1F" : "?", 1, lang);
        return b == null ? (byte) 0xFF : b[0];
    }

    static String fullWidth(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append(c == ' ' ? '\u3000' : c > ' ' && c < 0x7F ? (char) (c + 0xFEE0) : c);
        }
        return sb.toString();
    }

    static String halfWidth(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append(c == '\u3000' ? ' ' : c >= '\uFF01' && c <= '\uFF5E' ? (char) (c - 0xFEE0) : c);
        }
        return sb.toString();
    }
}
