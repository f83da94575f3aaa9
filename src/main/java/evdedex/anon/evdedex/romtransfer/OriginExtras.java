package evdedex.anon.evdedex.romtransfer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dispatcher for the per-format {@code origin_extras} map
 * ({@link ClassicExtras} for the GBA/NDS/3DS families, {@link SwitchExtras} SWSH/PLA/SV,
 * {@link LegendsZAExtras} ZA, {@link BdspLgpeExtras} BDSP/LGPE), decoded from the record's raw
 * bytes. A decoder failure is reported in the map rather than thrown.
 */
public final class OriginExtras {

    private OriginExtras() {}

    /** Decode the per-format extras for one record; an empty map when the record has no source or raw data. */
    public static Map<String, Object> forRecord(RomPokemonRecord rec) {
        Map<String, Object> out = new LinkedHashMap<>();
        // With no source or raw data, not even extrasFormat is added.
        if (rec == null || rec.sourceGame == null || rec.rawRecord == null) return out;
        try {
            switch (rec.sourceGame.family) {
                // SWSH, PLA and SV share one decoder and differ only in the format passed.
                case SWITCH_SWSH -> out.putAll(SwitchExtras.decode(rec.rawRecord, SwitchPokeCrypto.Format.PK8));
                case SWITCH_PLA -> out.putAll(SwitchExtras.decode(rec.rawRecord, SwitchPokeCrypto.Format.PA8));
                case SWITCH_SV -> out.putAll(SwitchExtras.decode(rec.rawRecord, SwitchPokeCrypto.Format.PK9));
                case SWITCH_ZA -> out.putAll(LegendsZAExtras.decode(rec.rawRecord));
                case SWITCH_BDSP -> out.putAll(BdspLgpeExtras.decodePb8(rec.rawRecord));
                case SWITCH_LGPE -> out.putAll(BdspLgpeExtras.decodePb7(rec.rawRecord));
                case GBA_VANILLA, GBA_RADICAL_RED, GBA_UNBOUND, GEN4_5_NDS, GEN6_3DS ->
                        out.putAll(ClassicExtras.decode(rec.sourceGame.name(), rec.rawRecord));
                default -> { /* no extras for this family */ }
            }
        } catch (Throwable t) {
            out.put("extrasDecodeError", String.valueOf(t));
        }
        // Written last, so it is present after a decode error and for families with no extras. The
        // LinkedHashMap keeps it after the decoder's keys.
        out.put("extrasFormat", rec.sourceGame.family.name());
        return out;
    }
}
