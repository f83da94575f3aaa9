package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.feature.ChoiceSpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;

/**
 * Sets the {@code region_bias} choice feature on imported Pokemon whose game of origin
 * belongs to a region (Alola, Galar, Hisui), when the species has a matching bias form
 * or evolves into a regional form.
 *
 * Only applies while the Pokemon is in its species' standard form.
 */
public final class RegionBias {
    /**
     * Region for a game-of-origin value. Values outside the listed cases give null, and apply then
     * does nothing.
     */
    private RegionBias() {}

    /**
     * Game of origin to the region it belongs to, or null when it maps to none.
     */
    static String regionOf(int gameOfOrigin) {
        return switch (gameOfOrigin) {
            case 30, 31, 32, 33 -> "alola";
            case 44, 45 -> "galar";
            case 47 -> "hisui";
            default -> null;
        };
    }

    /** Game of origin read from the raw record, or -1 when it can't be read. */
    static int originVersion(RomPokemonRecord record) {
        byte[] raw = record.rawRecord;
        if (raw == null) return -1;
        // Only a 232-byte record from this family is read at 0xDF. Gen 6 records of any other
        // length go through the format lookup below.
        if (record.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS && raw.length == 232) {
            return Byte.toUnsignedInt(raw[0xDF]);
        }
        SwitchPokeCrypto.Format format = SwitchToPokemonConverter.formatOf(record.sourceGame.family);
        // A family with no Switch format has no readable origin.
        if (format == null) return -1;
        int at = switch (format) {
            case PK8, PB8 -> 0xDE;
            case PA8 -> 0xEE;
            case PK9, PA9 -> 0xCE;
            case PB7 -> 0xDF;
            default -> throw new MatchException(null, null);
        };
        // A record too short to hold the byte at the format's offset reads as -1 rather than
        // throwing.
        return raw.length > at ? Byte.toUnsignedInt(raw[at]) : -1;
    }

    /** Whether any direct evolution of the form has a form with the region's aspect. */
    static boolean evolvesIntoRegionalForm(FormData form, String region) {
        // Every region other than alola or galar maps to hisuian. This only holds while callers
        // pass regionOf results.
        String aspect = switch (region) {
            case "alola" -> "alolan";
            case "galar" -> "galarian";
            default -> "hisuian";
        };
        // Only direct evolutions are checked, not later stages.
        for (Evolution evolution : form.getEvolutions()) {
            String id = evolution.getResult().getSpecies();
            Species target = id == null ? null : PokemonSpecies.getByName(id);
            if (target == null) continue;
            for (FormData targetForm : target.getForms()) {
                if (targetForm.getAspects().contains(aspect)) return true;
            }
        }
        return false;
    }

    public static void apply(Pokemon pokemon, RomPokemonRecord record) {
        try {
            String region = regionOf(originVersion(record));
            if (region == null) return;
            // Forms other than the standard one are left alone.
            if (!pokemon.getForm().getName().equals(pokemon.getSpecies().getStandardForm().getName())) return;

            String aspect = "region-bias-" + region;
            boolean hasBiasForm = false;
            for (FormData form : pokemon.getSpecies().getForms()) {
                if (form.getAspects().contains(aspect)) hasBiasForm = true;
            }
            boolean hasFeature = false;
            // The species must offer a region_bias choice that lists this region. Setting an
            // unoffered choice is never attempted.
            for (SpeciesFeatureProvider<?> provider : SpeciesFeatures.getFeaturesFor(pokemon.getSpecies())) {
                if (provider instanceof ChoiceSpeciesFeatureProvider choice
                        && choice.getKeys().contains("region_bias")
                        && FeatureChoices.of(choice).contains(region)) hasFeature = true;
            }
            if (!hasFeature) return;
            // A bias is set only when the species has a form for it or evolves into a regional
            // form.
            if (!hasBiasForm && !evolvesIntoRegionalForm(pokemon.getSpecies().getStandardForm(), region)) return;

            SwitchToPokemonConverter.applyFeatures(pokemon, List.of(
                    new StringSpeciesFeature("region_bias", region)));
            // Aspects are refreshed before the form, so the form update can see the new feature.
            pokemon.updateAspects();
            pokemon.updateForm();
        } catch (Throwable ignored) {
        }
    }
}
