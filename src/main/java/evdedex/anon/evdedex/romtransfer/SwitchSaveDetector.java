package evdedex.anon.evdedex.romtransfer;

import java.util.List;

/**
 * Which cartridge a Switch save is, from the file itself and nothing else.
 * <p>
 * The save is decrypted here (see {@link SwishCryptoWriter}) and identified by
 * its blocks:
 * <ul>
 *   <li>Legends Z-A - recognised by {@link LegendsZASaveDetector}.</li>
 *   <li>Legends Arceus - the PLA box block is present at its full length.</li>
 *   <li>SV - the box block has SV's length, the SV party block is present, and
 *       the {@code MyStatus} byte at offset 4 is 50 (Scarlet) or 51 (Violet).</li>
 *   <li>SWSH - the box block has SWSH's length, the SWSH party block is present,
 *       and the {@code MyStatus} byte at offset 164 is 44 (Sword) or 45 (Shield).</li>
 * </ul>
 * Anything else is refused rather than guessed at.
 */
public final class SwitchSaveDetector {

    private SwitchSaveDetector() {}

    /** MyStatus block keys. */
    private static final long MYSTATUS_KEY_9 = 0xE3E89BD1L;
    private static final long MYSTATUS_KEY_8 = 0xF25C070EL;

    /**
     * Returns the source games this save could be. Empty means "not a
     * recognised Switch save" - and the caller must refuse, not guess.
     */
    public static List<RomPokemonRecord.SourceGame> detect(byte[] raw) {
        // Null, short or hash-invalid input returns empty before any decryption is tried.
        if (raw == null || raw.length < 0x1000 || !SwishCryptoWriter.isHashValid(raw))
            return List.of();
        SwishCryptoWriter.Save s;
        try {
            s = SwishCryptoWriter.decrypt(raw);
        } catch (RuntimeException notAContainer) {
            return List.of();
        }
        if (s == null) return List.of();

        // Z-A is checked first, and a match ends detection.
        if (LegendsZASaveDetector.inspect(s) != null)
            return List.of(RomPokemonRecord.SourceGame.LEGENDS_ZA);

        // The presence of the PLA box key decides the PLA case outright. A wrong length returns
        // empty instead of falling through to the SWSH/SV checks.
        if (s.find(SwitchSaveLayout.PLA.boxKey) != null) {
            SwishCryptoWriter.Block box = s.find(SwitchSaveLayout.PLA.boxKey);
            return box.data().length == SwitchSaveLayout.PLA.boxBlockLength()
                    ? List.of(RomPokemonRecord.SourceGame.LEGENDS_ARCEUS) : List.of();
        }

        // SWSH and SV share this box key, so the block length and the party block are what tell
        // them apart.
        SwishCryptoWriter.Block box = s.find(SwitchSaveLayout.SWSH.boxKey);
        if (box == null) return List.of();
        int long_ = box.data().length;
        boolean hasSv = s.find(SwitchSaveLayout.SV.partyKey) != null;
        boolean hasSwsh = s.find(SwitchSaveLayout.SWSH.partyKey) != null;

        // SV box length is 960 * 0x158 + 0x2850 = 0x53250. SWSH has no tail, so its length is
        // 0x50A00.
        if (long_ == SwitchSaveLayout.SV.boxBlockLength() && hasSv) {
            int game = gameByte(s, MYSTATUS_KEY_9, 4);
            if (game == 50) return List.of(RomPokemonRecord.SourceGame.SCARLET);
            if (game == 51) return List.of(RomPokemonRecord.SourceGame.VIOLET);
            // Game byte unknown: offer both rather than guess.
            return List.of(RomPokemonRecord.SourceGame.SCARLET, RomPokemonRecord.SourceGame.VIOLET);
        }

        if (long_ == SwitchSaveLayout.SWSH.boxBlockLength() && hasSwsh) {
            int game = gameByte(s, MYSTATUS_KEY_8, 164);
            if (game == 44) return List.of(RomPokemonRecord.SourceGame.SWORD);
            if (game == 45) return List.of(RomPokemonRecord.SourceGame.SHIELD);
            return List.of(RomPokemonRecord.SourceGame.SWORD, RomPokemonRecord.SourceGame.SHIELD);
        }

        // Has a box block but neither a matching party block nor a recognisable
        // box size: a save we do not know.
        return List.of();
    }

    /**
     * Returns -1 when the block is absent, has no data or is too short. That matches neither game
     * value, so both games are offered. A present byte is masked to 0..255.
     */
    private static int gameByte(SwishCryptoWriter.Save s, long key, int offset) {
        SwishCryptoWriter.Block my = s.find(key);
        return (my == null || my.data() == null || my.data().length <= offset)
                ? -1 : my.data()[offset] & 0xFF;
    }
}
