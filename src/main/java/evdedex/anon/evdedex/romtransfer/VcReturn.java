/*
 * Converts an archived Game Boy Virtual Console Pokémon into a Gen 7 record for Sun, Moon, Ultra
 * Sun or Ultra Moon. gameBoyOrigin finds the origin game from the tag's legacy label, and
 * previewRefusal gives a reason to stop or null. The Path overload reads the receiving trainer
 * from the target save and passes it to the trainer overload. That overload rebuilds a Gen 1/2
 * struct from the archived raw bytes, converts it with VcToPk7, checks it with
 * VanillaGen6SaveReader.toRecord, and returns a tag built by RomOriginData.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.pokemon.Species;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

/** Prepares a Virtual Console Game Boy Pokémon for a Gen 7 save, the way Pokémon Bank would. */
public final class VcReturn {
    private VcReturn() {
    }

    private static final RomPokemonRecord.SourceGame[] VC_GAMES = {
            RomPokemonRecord.SourceGame.RED, RomPokemonRecord.SourceGame.BLUE,
            RomPokemonRecord.SourceGame.YELLOW, RomPokemonRecord.SourceGame.GOLD,
            RomPokemonRecord.SourceGame.SILVER, RomPokemonRecord.SourceGame.CRYSTAL
    };

    /** The Game Boy game a Pokémon came from, or null if it is not a VC Pokémon. */
    public static RomPokemonRecord.SourceGame gameBoyOrigin(CompoundTag origin) {
        // A tag that already has sourceGame is not treated as a VC Pokémon; only labelled legacy
        // records qualify.
        if (origin == null || origin.contains("sourceGame") || !origin.contains("legacyGameLabel")) {
            return null;
        }
        String label = origin.getString("legacyGameLabel");
        for (RomPokemonRecord.SourceGame game : VC_GAMES) {
            // The six games are tried in order, and the first whose label equals the stored one
            // wins.
            if (LegacyVersionDetector.labelFor(game).equals(label)) {
                return game;
            }
        }
        return null;
    }

    private static CompoundTag raw(CompoundTag origin) {
        CompoundTag extras = origin.getCompound("extras");
        CompoundTag raw = extras.getCompound("raw");
        // A missing or shorter-than-32-byte record makes this null, which previewRefusal reports
        // as not archived.
        return raw.getByteArray("record").length >= 32 ? raw : null;
    }

    public static String previewRefusal(CompoundTag origin,
            RomPokemonRecord.SourceGame target) {
        // The order of checks decides which single message is shown when several apply.
        RomPokemonRecord.SourceGame from = gameBoyOrigin(origin);
        if (from == null) {
            return "This Pokémon didn't come from a Virtual Console game.";
        }
        if (UpwardReturn.generation(target) != 7) {
            return "Game Boy Pokémon go on only through Pokémon Bank, into Sun, Moon, Ultra Sun or Ultra Moon.";
        }
        if (raw(origin) == null) {
            // Without the archived raw record there is nothing to convert.
            return "Its original Game Boy record wasn't archived. Re-import it from its save with this build first.";
        }
        if (origin.getCompound("extras").getCompound("source").getBoolean("isEgg")) {
            return "Eggs can't be sent.";
        }
        return null;
    }

    public static UpwardReturn.Prepared prepare(CompoundTag origin,
            RomPokemonRecord.SourceGame target, Path targetSave) {
        // Refusals are checked before the target save is read.
        String why = previewRefusal(origin, target);
        if (why != null) {
            return new UpwardReturn.Prepared(null, why);
        }
        UpwardSaveInfo.TrainerInfo trainer;
        // Any failure while reading the file or parsing the trainer ends in the same "couldn't
        // read" message.
        try {
            trainer = UpwardSaveInfo.gen7Trainer(Files.readAllBytes(targetSave),
                    target == RomPokemonRecord.SourceGame.ULTRA_SUN
                            || target == RomPokemonRecord.SourceGame.ULTRA_MOON);
        } catch (Exception unreadable) {
            trainer = null;
        }
        if (trainer == null) {
            return new UpwardReturn.Prepared(null, "Couldn't read the trainer of the " + target + " save.");
        }
        return prepare(origin, target, new VcToPk7.TargetTrainer(
                trainer.name(), trainer.gender(), trainer.language(),
                trainer.consoleRegion(), trainer.country(), trainer.region()));
    }

    /** No file access: the receiving trainer is given directly. */
    public static UpwardReturn.Prepared prepare(CompoundTag origin,
            RomPokemonRecord.SourceGame target, VcToPk7.TargetTrainer receiver) {
        String why = previewRefusal(origin, target);
        if (why != null) {
            return new UpwardReturn.Prepared(null, why);
        }
        // Non-null here, because previewRefusal has already passed.
        RomPokemonRecord.SourceGame from = gameBoyOrigin(origin);
        CompoundTag extras = origin.getCompound("extras");
        CompoundTag raw = raw(origin);
        CompoundTag source = extras.getCompound("source");
        boolean japanese = source.getBoolean("japanese");

        // This needs a VcToPk7.Game constant with the same name as each game in VC_GAMES.
        VcToPk7.Game game = VcToPk7.Game.valueOf(from.name());
        VcToPk7.GbLanguage language = japanese
                ? VcToPk7.GbLanguage.JAPANESE : VcToPk7.GbLanguage.INTERNATIONAL;
        byte[] struct = raw.getByteArray("record");
        byte[] ot = raw.getByteArray("otName");
        byte[] nick = raw.getByteArray("nickname");
        // Eggs were refused by previewRefusal, so the isEgg flag given to fromGen2Struct is false
        // here.
        VcToPk7.Gen12Mon mon = game.generation() == 1
                ? VcToPk7.Gen12Mon.fromGen1Struct(struct, ot, nick, game, language)
                : VcToPk7.Gen12Mon.fromGen2Struct(struct, ot, nick, game, language,
                source.getBoolean("isEgg"));

        VcToPk7.Result result = VcToPk7.convert(mon, receiver);
        if (!result.ok()) {
            return new UpwardReturn.Prepared(null, "Pokémon Bank wouldn't accept it: " + result.refusal());
        }

        // Box 1, slot 1 only fills the record's position fields; the record is not placed in any
        // save here.
        RomPokemonRecord arrived = VanillaGen6SaveReader.toRecord(result.pk7(), target, 1, 1);
        if (arrived == null) {
            return new UpwardReturn.Prepared(null,
                    "The Bank record didn't decode as a " + target + " Pokémon.");
        }
        Species species = NationalDex.byNumber(mon.nationalDex());
        // An unknown national dex number gives an empty species id.
        CompoundTag synthetic = RomOriginData.tagFor(arrived,
                species == null ? "" : species.showdownId());
        // Records which Game Boy game the Pokémon was carried forward from.
        synthetic.putString("carriedForwardFrom", from.name());
        return new UpwardReturn.Prepared(synthetic, null);
    }
}
