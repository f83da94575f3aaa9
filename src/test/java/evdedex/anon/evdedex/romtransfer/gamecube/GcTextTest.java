/*
 * Checks GcText converting Colosseum/XD name fields, held as 22 bytes of big-endian UTF-16, to and
 * from the Gen III bytes of GbaSaves.text, and remapping them between regions.
 */
package evdedex.anon.evdedex.romtransfer.gamecube;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;
import saves.GbaSaves;

/** Colosseum/XD UTF-16 names to and from Gen III text, by region and language. */
class GcTextTest {
    /**
     * Each char goes in as two big-endian bytes and the rest of the 22 bytes stay zero; the names
     * used here fit in 11 chars.
     */
    private static byte[] gc(String s) {
        byte[] b = new byte[22];
        for (int i = 0; i < s.length(); i++) {
            b[2 * i] = (byte) (s.charAt(i) >>> 8);
            b[2 * i + 1] = (byte) s.charAt(i);
        }
        return b;
    }

    @Test
    void namesConvertBothWays() {
        assertArrayEquals(GbaSaves.text("Bulba", 10), GcText.gcToGba(gc("Bulba"), 0, 22, 2, 2, 10, true));
        byte[] zeroPadded = Arrays.copyOf(GbaSaves.text("Bulba", 6), 10);
        // With the last argument false, only the first 6 bytes match text("Bulba", 6) and the
        // other 4 are zero; with true, all 10 bytes match the padded text.
        assertArrayEquals(zeroPadded, GcText.gcToGba(gc("Bulba"), 0, 22, 2, 2, 10, false));
        assertArrayEquals(GbaSaves.text("CHARMANDER", 10), GcText.gcToGba(gc("CHARMANDER"), 0, 22, 2, 2, 10, true));
        // A char with no Gen III form, here the euro sign, becomes '?'.
        assertArrayEquals(GbaSaves.text("A?", 10), GcText.gcToGba(gc("A\u20ac"), 0, 22, 2, 2, 10, true));

        byte[] back = new byte[22];
        GcText.gbaToGc(GbaSaves.text("CHARMANDER", 10), 0, 10, 2, 2, back, 0, 22);
        assertArrayEquals(gc("CHARMANDER"), back);
        assertEquals("CHARMANDER", GcText.decode(back, 0, 22));

        // A Japanese record in a Japanese-region save keeps full-width letters; elsewhere half-width.
        byte[] name = gc("WES");
        GcText.remapBetweenRegions(name, 0, 22, 2, 1, 1);
        assertEquals("\uFF37\uFF25\uFF33", GcText.decode(name, 0, 22));
        // Swapping the two region arguments turns the full-width WES back into the original
        // half-width bytes.
        GcText.remapBetweenRegions(name, 0, 22, 1, 2, 1);
        assertArrayEquals(gc("WES"), name);
        byte[] kana = gc("\u30D5\u30B7\u30AE");
        byte[] jp = new byte[22];
        // Katakana survive the round trip when both conversions pass 1 for the region and language
        // arguments.
        GcText.gbaToGc(GcText.gcToGba(kana, 0, 22, 1, 1, 10, true), 0, 10, 1, 1, jp, 0, 22);
        assertArrayEquals(kana, jp);
    }
}
