package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

/**
 * Sends a Pokémon into a Pokémon HOME game's save: refuses what can't go,
 * carries it through a Gen VII record and writes it into the chosen box.
 *
 * <p>Routing: Game Boy origins go through VcReturn, Gen III–VI origins are
 * lifted upward by UpwardReturn before the pk7 writer, and Gen VII origins go
 * directly. Let's Go and Legends: Z-A use their own converters and save
 * writers.</p>
 */
public final class HomeReturn {

    private HomeReturn() {}

    /** True for the HOME targets, Legends: Z-A and Let's Go Pikachu/Eevee. */
    public static boolean isHomeTarget(RomPokemonRecord.SourceGame target) {
        return HomeTransfer.Target.of(target) != null || isZa(target) || isLgpe(target);
    }

    /** True for Let's Go Pikachu/Eevee. */
    public static boolean isLgpe(RomPokemonRecord.SourceGame target) {
        return target != null && target.family == RomPokemonRecord.Family.SWITCH_LGPE;
    }

    /** True for Legends: Z-A. */
    private static boolean isZa(RomPokemonRecord.SourceGame target) {
        return target != null && target.family == RomPokemonRecord.Family.SWITCH_ZA;
    }

    private static String label(RomPokemonRecord.SourceGame target) {
        HomeTransfer.Target t = HomeTransfer.Target.of(target);
        return t != null ? t.label
                : isZa(target) ? "Legends: Z-A"
                        : isLgpe(target) ? "Let's Go Pikachu/Eevee" : null;
    }

    /** Refuses species outside Let's Go's dex and names any known moves
     * Let's Go doesn't have. */
    private static String lgpeRefusal(Pokemon p) {
        int dex = p.getSpecies().getNationalPokedexNumber();
        // Species numbers below 1 or above 151 are refused, except national dex 808 and 809, which
        // pass this check.
        if (dex < 1 || (dex > 151 && dex != 808 && dex != 809)) {
            return p.getSpecies().getName() + " isn't in Let's Go Pikachu/Eevee.";
        }
        java.util.List<String> refused = new java.util.ArrayList<>();
        for (Move m : p.getMoveSet().getMoves()) {
            // Empty move slots are skipped. Each move is looked up by name in the Gen VIII/IX id
            // table and tested against Let's Go's move list.
            if (m != null && !SwitchReturn.lgpeMove(Gen89IdTables
                    .moveId(m.getName()))) {
                refused.add(m.getDisplayName().getString());
            }
        }
        // Returns null only when no move was refused. Otherwise every refused move is named in one
        // message, with "it" or "them" matching the count.
        return refused.isEmpty() ? null
                : p.getSpecies().getName() + " knows " + String.join(", ", refused)
                + ", which Let's Go doesn't have. Forget " + (refused.size() == 1 ? "it" : "them")
                + " first.";
    }

    /** The reason the Pokémon can't go into the target, or null when it can.
     * Targets SwitchReturn handles are answered there. */
    public static String previewRefusal(CompoundTag origin,
            RomPokemonRecord.SourceGame target, Pokemon p) {
        // SwitchReturn is asked before anything else, so its targets never reach the HOME checks
        // below.
        if (SwitchReturn.handles(origin, target)) {
            return SwitchReturn.previewRefusal(origin, target, p);
        }
        String label = label(target);
        if (label == null || origin == null) {
            return "This isn't a Pokémon HOME game.";
        }
        if (p.getHeldItem$common() != null
                && !p.getHeldItem$common().isEmpty()) {
            return "Pokémon HOME doesn't carry held items. Take its item off first.";
        }
        if (isZa(target)) {
            if (!inZa(p.getSpecies().getNationalPokedexNumber())) {
                return p.getSpecies().getName()
                        + " isn't in Legends: Z-A.";
            }
        }
        if (isLgpe(target)) {
            String why = lgpeRefusal(p);
            if (why != null) {
                return why;
            }
        }
        // Game Boy origins are recognised before sourceGame is parsed, so they are never refused
        // by the main-series name check.
        if (VcReturn.gameBoyOrigin(origin) != null) {
            // Game Boy origins are carried up to Gen VII by VcReturn's leg.
            return VcReturn.previewRefusal(origin,
                    RomPokemonRecord.SourceGame.ULTRA_SUN);
        }
        RomPokemonRecord.SourceGame source;
        try {
            // An unknown sourceGame name makes valueOf throw, which is reported as a
            // non-main-series origin.
            source = RomPokemonRecord.SourceGame.valueOf(origin.getString("sourceGame"));
        } catch (IllegalArgumentException notGame) {
            return "Only Pokémon from the main-series games can go into " + label + ".";
        }
        String hackWhy = HackOrigin.refusal(origin, source, target, null);
        if (hackWhy != null) {
            return hackWhy;
        }
        int generation = UpwardReturn.generation(source);
        // Only generations 3 through 7 can be carried, whether lifted or sent directly.
        if (generation < 3 || generation > 7) {
            return "Only Pokémon from the main-series games can go into " + label + ".";
        }
        if (generation < 7) {
            // Gen III-VI are lifted to Gen VII the same way the send does it.
            return UpwardReturn.previewRefusal(origin, source,
                            RomPokemonRecord.SourceGame.ULTRA_SUN,
                            p.getSpecies().getNationalPokedexNumber());
        }
        // Gen VII origins go directly, provided the full 232-byte origin
        // record was kept.
        return origin.getByteArray("rawRecord").length == 232 ? null
                : "Its complete origin memory is missing. Re-import it from the original save with this build first.";
    }

    /** Maps a Z-A writer outcome onto the HOME writer's by status name;
     * statuses without a match become INTEGRITY_INVALID. */
    private static HomeSaveWriter.Outcome asHomeOutcome(LegendsZASaveWriter.Outcome zo) {
        HomeSaveWriter.Status mapped;
        try {
            // Statuses are matched by enum constant name, so renaming a status in either writer
            // changes this mapping.
            mapped = HomeSaveWriter.Status.valueOf(zo.status().name());
        } catch (IllegalArgumentException notASharedStatus) {
            mapped = HomeSaveWriter.Status.INTEGRITY_INVALID;
        }
        return new HomeSaveWriter.Outcome(mapped, zo.detail(),
                zo.box(), zo.slot(), zo.backup());
    }

    /** Result of a send — {@code refusal} is non-null when nothing was
     * written. */
    public record Sent(HomeSaveWriter.Outcome outcome, String refusal,
            java.util.List<String> notes) {
        public boolean ok() {
            // A send counts as done only when nothing was refused and the writer itself reports
            // success.
            return refusal == null && outcome != null && outcome.ok();
        }
    }

    /**
     * Writes the Pokémon into the given box and slot of the save at
     * {@code save}, after the same checks as {@link #previewRefusal}.
     */
    public static Sent send(Pokemon p, CompoundTag archived,
            RomPokemonRecord.SourceGame target, Path save, int box, int slot) {
        java.util.List<String> notes = new java.util.ArrayList<>();
        // The preview checks run again, so a refused Pokémon never causes the save to be read or
        // written.
        String why = previewRefusal(archived, target, p);
        if (why != null) {
            return new Sent(null, why, notes);
        }
        HomeTransfer.Target homeTarget = HomeTransfer.Target.of(target);
        boolean zaTarget = isZa(target);
        boolean lgpeTarget = isLgpe(target);
        String label = label(target);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(save);
        } catch (Exception e) {
            return new Sent(null, "Couldn't read that save.", notes);
        }
        // Let's Go and Z-A saves are not checked by HomeSaveWriter.detect. They are only judged by
        // whether their own reader finds a trainer.
        if (!lgpeTarget && !zaTarget) {
            if (HomeSaveWriter.detect(bytes) != homeTarget) {
                return new Sent(null, "That file isn't a " + label + " save.", notes);
            }
        }
        // The save's player becomes the trainer the record is built for.
        HomeTransfer.Trainer trainer = lgpeTarget ? LetsGoSaveReader.trainerOf(bytes)
                : zaTarget ? LegendsZASaveDetector.trainerOf(bytes)
                : HomeSaveWriter.trainerOf(bytes, homeTarget);
        // For Let's Go and Z-A, a missing trainer means the file isn't such a save. For the other
        // targets, detect already matched, so the player couldn't be read.
        if (trainer == null) {
            return new Sent(null, lgpeTarget || zaTarget
                    ? "That file isn't a " + label + " save." : (HomeSaveWriter.detect(bytes) == homeTarget
                    ? "Couldn't read the player of that " + label + " save."
                    : "That file isn't a " + label + " save."), notes);
        }
        // Every origin is carried through an Ultra Sun record, whatever the final target.
        RomPokemonRecord.SourceGame legsTarget = RomPokemonRecord.SourceGame.ULTRA_SUN;
        // The array order is {console region, country, region}. VcToPk7 takes it in that order,
        // while UpwardTransfer.Trainer takes country, region, console region, hence the index
        // order [1], [2], [0].
        int[] canonicalHome = canonicalRegion(trainer.language());
        CompoundTag toPk7Tag;
        if (VcReturn.gameBoyOrigin(archived) != null) {
            // Game Boy origins: carried to Gen VII by VcReturn's leg.
            UpwardReturn.Prepared prepared = VcReturn.prepare(archived, legsTarget,
                    new VcToPk7.TargetTrainer(trainer.name(), trainer.gender(),
                    trainer.language(), canonicalHome[0], canonicalHome[1], canonicalHome[2]));
            if (prepared.refusal() != null) {
                return new Sent(null, prepared.refusal(), notes);
            }
            toPk7Tag = prepared.archived();
        } else {
        // This can't throw here, because previewRefusal already refused any unknown sourceGame
        // name.
        RomPokemonRecord.SourceGame sourceGame = RomPokemonRecord.SourceGame.valueOf(
                archived.getString("sourceGame"));
        if (UpwardReturn.generation(sourceGame) < 7) {
            UpwardReturn.Prepared prepared = UpwardReturn.prepare(archived, sourceGame,
                    legsTarget, new UpwardTransfer.Trainer(trainer.name(), trainer.gender(),
                    trainer.tid16(), trainer.sid16(), trainer.language(),
                    canonicalHome[1], canonicalHome[2], canonicalHome[0]),
                    trainer.language(), p);
            if (prepared.refusal() != null) {
                return new Sent(null, prepared.refusal(), notes);
            }
            toPk7Tag = prepared.archived();
        } else {
            toPk7Tag = archived;
        }
        }
        byte[] pk7;
        try {
            RomPokemonRecord record = PokemonToRomConverter.buildReturnRecord(p, toPk7Tag, null, legsTarget);
            // A null record carries its reason through takeLastRefusal. A generic message is used
            // only when none was left.
            if (record == null) {
                String cause = PokemonToRomConverter.takeLastRefusal();
                return new Sent(null, cause != null ? cause
                        : "It can't be carried through Gen VII.", notes);
            }
            byte[] plaintext = Gen67ReturnRecordEncoder.encode(record, record.rawRecord);
            pk7 = HomeTransfer.decryptPk7(plaintext);
        } catch (Exception e) {
            return new Sent(null, "It can't be carried through Gen VII: " + e.getMessage(), notes);
        }
        // Let's Go and Z-A have their own conversions from the pk7.
        UpwardTransfer.Result result = lgpeTarget
                ? HomeTransfer.fromPk7ToLgpe(pk7, trainer, null)
                : zaTarget ? HomeTransfer.fromPk7ToZa(pk7, trainer, null)
                        : HomeTransfer.fromPk7(pk7, homeTarget, trainer, null);
        // Conversion notes are kept on failure too, and are also folded into the refusal text.
        notes.addAll(result.notes);
        if (!result.ok()) {
            java.util.List<String> reasons = new java.util.ArrayList<>();
            for (UpwardTransfer.Refusal refusal : result.refusals) {
                reasons.add(refusal.text);
            }
            // With notes, the text reads "notes (reasons)". Without notes, it is just the refusal
            // texts joined by "; ".
            return new Sent(null, "Pokémon HOME won't move it into " + label + ": "
                    + (result.notes.isEmpty() ? String.join("; ", reasons)
                            : String.join("; ", result.notes) + " (" + String.join("; ", reasons) + ")"),
                    notes);
        }
        if (lgpeTarget) {
            // Let's Go takes a pb7 appended to its own save; the writer's
            // index is turned back into a 1-based box and slot.
            byte[] pb7;
            try {
                pb7 = SwitchReturn.buildPb7Home(p, result.record, target, notes);
            } catch (SwitchReturn.Refusal refusal) {
                return new Sent(null, refusal.getMessage(), notes);
            }
            LetsGoSaveWriter.Result out = LetsGoSaveWriter.append(save, pb7);
            HomeSaveWriter.Status mapped;
            try {
                // A bad position is reported as no empty slot. Any other status with no HOME
                // counterpart becomes INTEGRITY_INVALID.
                mapped = out.status() == LetsGoSaveWriter.Status.BAD_POSITION
                        ? HomeSaveWriter.Status.NO_EMPTY_SLOT
                        : HomeSaveWriter.Status.valueOf(out.status().name());
            } catch (IllegalArgumentException unmapped) {
                mapped = HomeSaveWriter.Status.INTEGRITY_INVALID;
            }
            // A negative index keeps the requested box and slot. Otherwise boxes hold 30: index 45
            // gives box 2, slot 16.
            int homeIndex = out.index();
            HomeSaveWriter.Outcome lgpeOutcome = new HomeSaveWriter.Outcome(mapped,
                    out.detail(), homeIndex < 0 ? box : homeIndex / 30 + 1,
                    homeIndex < 0 ? slot : homeIndex % 30 + 1, out.backup());
            return new Sent(lgpeOutcome, lgpeOutcome.ok() ? null : lgpeOutcome.toString(), notes);
        }
        // Hands the mint, Dynamax level, Gigantamax factor and Tera type on
        // to the HOME record (Stellar is 99, other types their 0-17 index).
        try {
            // -1 marks "no mint" to applyCobblemonValues. A nature name that natureIndex can't
            // resolve falls into the best-effort catch below.
            int solidified = p.getMintedNature() == null ? -1
                    : RadicalRedSaveReader.natureIndex(p.getMintedNature().getName().getPath());
            int teraIndex = -1;
            if (p.getTeraType() != null) {
                String typeName = p.getTeraType().getId().getPath();
                if ("stellar".equals(typeName)) {
                    teraIndex = 99;
                } else {
                    // Only the first matching index is kept. Table entries may be null, and their
                    // "cobblemon:" prefix is stripped to compare with the bare id path.
                    for (int i = 0; i <= 17; i++) {
                        if (teraIndex < 0 && typeName.equals(
                                Gen89IdTables.teraType(i) == null ? null
                                : Gen89IdTables.teraType(i).replace("cobblemon:", ""))) {
                            teraIndex = i;
                        }
                    }
                }
            }
            HomeTransfer.applyCobblemonValues(result.record, homeTarget,
                    solidified, p.getDmaxLevel(), p.getGmaxFactor(), teraIndex);
            // The mint note is added only after the values were applied, so a failure above leaves
            // no note.
            if (solidified >= 0) {
                notes.add("its mint (" + p.getMintedNature().getName().getPath() + ") goes with it");
            }
        } catch (RuntimeException e) {
            // these extras are best-effort
        }
        // Z-A has its own box layout, so its writer does the deposit.
        HomeSaveWriter.Outcome outcome = zaTarget
                ? asHomeOutcome(LegendsZASaveWriter.deposit(save, result.record, box, slot))
                : HomeSaveWriter.deposit(save, homeTarget, result.record, box, slot);
        return new Sent(outcome, outcome.ok() ? null : outcome.toString(), notes);
    }

    private static boolean inZa(int species) {
        // Species outside 1 to the Z-A maximum are absent without consulting HomeData.
        if (species < 1 || species > HomeData.Game.ZA.maxSpecies) {
            return false;
        }
        // Present if any of its first 32 forms is in Z-A.
        for (int mode = 0; mode < 32; mode++) {
            try {
                if (HomeData.isPresentInGame(HomeData.Game.ZA, species, mode)) {
                    return true;
                }
            } catch (RuntimeException unresolved) {
                return false;
            }
        }
        return false;
    }

    /** Gen VII console region, country and region ids standing in for a
     * save's language. */
    private static int[] canonicalRegion(int language) {
        // English and every unlisted language code fall back to the US values.
        return switch (language) {
            case 1 -> new int[]{0, 1, 0};    // Japanese / Japan
            case 3 -> new int[]{2, 77, 0};   // French  / France
            case 4 -> new int[]{2, 83, 0};   // Italian / Italy
            case 5 -> new int[]{2, 78, 0};   // German  / Germany
            case 7 -> new int[]{2, 105, 0};  // Spanish / Spain
            default -> new int[]{1, 49, 0};  // USA
        };
    }
}
