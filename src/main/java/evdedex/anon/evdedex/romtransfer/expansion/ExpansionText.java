package evdedex.anon.evdedex.romtransfer.expansion;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gen III character encoding for expansion ROM text, plus name normalization helpers
 * for Showdown ids and name-vs-constant validation.
 */
public final class ExpansionText {
    /**
     * 0xFF ends a string in a text field.
     */
    public static final int EOS = 255;

    private ExpansionText() {}

    private static final String[] DEC = new String[256];
    private static final Map<Character, Integer> ENC = new HashMap<>();

    static {
        // 0xA1-0xF6 : digits, punctuation, letters, ▶ : and umlauts
        String hi = "0123456789!?.-·…“”‘'♂♀¥,×/ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz▶:ÄÖÜäöü";
        // Each character's position in this string fixes its byte. For example, '0' is 0xA1, '?'
        // is 0xAC, '\'' is 0xB4 and 'A' is 0xBB. Reordering or inserting characters shifts every
        // later byte.
        for (int i = 0; i < hi.length(); i++) DEC[0xA1 + i] = String.valueOf(hi.charAt(i));
        DEC[0x00] = " ";
        String lo = "ÀÁÂÇÈÉÊËÌ"; // 0x01-0x09
        for (int i = 0; i < lo.length(); i++) DEC[0x01 + i] = String.valueOf(lo.charAt(i));
        put(0x0B, "Î"); put(0x0C, "Ï"); put(0x0D, "Ò"); put(0x0E, "Ó"); put(0x0F, "Ô");
        put(0x10, "Œ"); put(0x11, "Ù"); put(0x12, "Ú"); put(0x13, "Û"); put(0x14, "Ñ");
        put(0x15, "ß"); put(0x16, "à"); put(0x17, "á"); put(0x19, "ç"); put(0x1A, "è");
        put(0x1B, "é"); put(0x1C, "ê"); put(0x1D, "ë"); put(0x1E, "ì"); put(0x20, "î");
        put(0x21, "ï"); put(0x22, "ò"); put(0x23, "ó"); put(0x24, "ô"); put(0x25, "œ");
        put(0x26, "ù"); put(0x27, "ú"); put(0x28, "û"); put(0x29, "ñ"); put(0x2A, "º");
        put(0x2B, "ª"); put(0x2D, "&"); put(0x2E, "+");
        // Multi-character glyphs such as "Lv", "PK" and "MN" decode only. The reverse map takes
        // single characters, so they cannot be encoded.
        put(0x34, "Lv"); put(0x35, "="); put(0x36, ";");
        put(0x51, "¿"); put(0x52, "¡"); put(0x53, "PK"); put(0x54, "MN");
        put(0x5A, "Í"); put(0x5B, "%"); put(0x5C, "("); put(0x5D, ")");
        put(0x68, "â");
        put(0x6F, "í");
        put(0x85, "<"); put(0x86, ">");
        // Reverse map: character -> byte. The lowest byte wins for duplicate glyphs.
        for (int b = 0; b < 256; b++) {
            String s = DEC[b];
            // The first byte found for a glyph is kept, so later duplicates only decode.
            if (s != null && s.length() == 1 && !ENC.containsKey(s.charAt(0))) ENC.put(s.charAt(0), b);
        }
        // These extra mappings are one-way. '_' is written as '-' and '"' as '”', so decoding does
        // not return the original character.
        ENC.put('\u2019', 0xB4); // right single quote -> apostrophe
        ENC.put('_', 0xAE);
        ENC.put('"', 0xB2);
    }

    private static void put(int b, String s) { DEC[b] = s; }

    /** Decode up to {@code max} bytes from {@code off}, stopping at 0xFF; unknown bytes appear as {XX}. */
    public static String decode(byte[] b, int off, int max) {
        StringBuilder sb = new StringBuilder();
        // A max beyond the array end stops at the end instead of throwing.
        for (int i = 0; i < max && off + i < b.length; i++) {
            // Masking gives the unsigned byte value 0 to 255.
            int c = b[off + i] & 0xFF;
            if (c == EOS) break;
            // For example, byte 0x0A has no glyph and appears as "{0A}".
            sb.append(DEC[c] != null ? DEC[c] : String.format("{%02X}", c));
        }
        return sb.toString();
    }

    public static String decode(byte[] b) { return decode(b, 0, b.length); }

    /** Whether every character of {@code s} has an encoding (for validating edits before saving). */
    public static boolean canEncode(String s) {
        for (int i = 0; i < s.length(); i++) {
            // An empty string counts as encodable.
            if (!ENC.containsKey(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Encode {@code s} into a fixed-length field padded with 0xFF. In strict mode a
     * character with no Gen III encoding or a text longer than the field throws;
     * otherwise such characters become '?' and the text is truncated to the field.
     */
    public static byte[] encode(String s, int fieldLength, boolean strict) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            Integer v = ENC.get(s.charAt(i));
            if (v == null) {
                if (strict) throw new IllegalArgumentException("character '" + s.charAt(i)
                        + "' has no Gen III encoding in \"" + s + "\"");
                // In lenient mode, unencodable characters become '?'.
                v = 0xAC; // '?'
            }
            o.write(v);
        }
        byte[] b = o.toByteArray();
        // Text that exactly fills the field gets no 0xFF terminator.
        if (b.length > fieldLength) {
            if (strict) throw new IllegalArgumentException("\"" + s + "\" is longer than "
                    + fieldLength + " characters");
            b = Arrays.copyOf(b, fieldLength);
        }
        // Example: "AB" in a field of 5 becomes BB BC FF FF FF.
        byte[] out = new byte[fieldLength];
        Arrays.fill(out, (byte) EOS);
        System.arraycopy(b, 0, out, 0, b.length);
        return out;
    }

    /**
     * Normalize a name to a Showdown id key.
     * Female/male become f/m ("NIDORAN♀" -> "nidoranf").
     */
    public static String showdownId(String name) {
        if (name == null) return "";
        // Gender symbols are replaced before the non-alphanumeric strip, which would otherwise
        // drop them.
        String n = name.replace("♀", "f").replace("♂", "m");
        // NFD splits accented letters into a base letter and marks, and the marks are then
        // removed. For example, "Flabébé" becomes "flabebe".
        n = Normalizer.normalize(n, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * The tolerant id used for name-vs-constant validation: like {@link #showdownId}
     * but with the gender symbols dropped, and accents stripped so that ASCII
     * constants match accented names ("FLABEBE" vs "FLABÉBÉ").
     */
    static String looseId(String name) {
        if (name == null) return "";
        // Dropping the symbols lets "NIDORAN♀" reduce to "nidoran", a prefix of constants carrying
        // a gender suffix.
        String n = name.replace("♀", "").replace("♂", "");
        n = Normalizer.normalize(n, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
