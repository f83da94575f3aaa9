package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

/**
 * Carries an archived origin record forward to a later game, converting it one generation at a time
 * and grafting the archived origin data onto the arrived record.
 */
public final class UpwardReturn {
    private UpwardReturn() {}

    /**
     * Games without an interconnect group get generation 0, which allowed() refuses as an origin.
     */
    static int generation(RomPokemonRecord.SourceGame game) {
        RomPokemonRecord.InterconnectGroup group = game.interconnectGroup();
        if (group == null) return 0;
        // This switch has no default branch, so every interconnect group must be listed here.
        return switch (group) { case GBA_TRADEABLE -> 3; case DS_TRADEABLE -> 4; case BW_TRADEABLE -> 5;
            case XY_TRADEABLE -> 6; case SM_TRADEABLE -> 7; };
    }

    /** Whether {@code target} may receive {@code origin}'s Pokemon: origin Gen 3+, target a later generation. */
    public static boolean allowed(RomPokemonRecord.SourceGame origin, RomPokemonRecord.SourceGame target) {
        int from = generation(origin), to = generation(target);
        // Same-generation sends are refused as well as downward ones.
        return from >= 3 && to > from;
    }

    /**
     * Why the archived Pokemon can't be sent to {@code target}, or null if it can: the direction must be
     * allowed, the archived raw record must be complete, and the species must exist in the target.
     */
    public static String previewRefusal(CompoundTag archived, RomPokemonRecord.SourceGame origin, RomPokemonRecord.SourceGame target, int nationalDex) {
        if (!allowed(origin, target))
            return origin + " Pok\u00e9mon can't be sent to " + target + ".";
        // Minimum archived record length for the origin generation.
        int need = generation(origin) == 3 ? 80
                : generation(origin) <= 5 ? 136 : 232;
        if (archived.getByteArray("rawRecord").length < need)
            return "Its complete origin memory is missing. Re-import it from the original " + "save with this build first.";
        int max = switch (generation(target)) { case 4 -> 493; case 5 -> 649; case 6 -> 721;
            // Gen7 targets other than Ultra Sun and Ultra Moon cap at 802. A Gen3 target never
            // gets here, since allowed() rules it out.
            default -> target == RomPokemonRecord.SourceGame.ULTRA_SUN || target == RomPokemonRecord.SourceGame.ULTRA_MOON ? 807 : 802; };
        if (nationalDex < 1 || nationalDex > max) return "This species doesn't exist in " + target + ".";
        return null;
    }

    /**
     * Exactly one field is non-null: the new origin tag on success, or the player-facing reason
     * otherwise.
     */
    public record Prepared(CompoundTag archived, String refusal) {}

    /** Carries forward without live moves, taking the receiver from the target save. */
    public static Prepared prepare(CompoundTag archived, RomPokemonRecord.SourceGame origin,
            RomPokemonRecord.SourceGame target, java.nio.file.Path targetSave) {
        return prepare(archived, origin, target, targetSave, null);
    }

    /**
     * Overwrites a Gen 3/4 record's move slots with the live Pokemon's moves that the generation can
     * hold, then recomputes the record checksum (Gen3 at +0x1C, Gen4 at +0x06).
     */
    static void withLiveMoves(byte[] record, int gen, Pokemon live) {
        // Gen5+ records are left untouched.
        if (gen != 3 && gen != 4) return;
        int maxId = gen == 3 ? 354 : 467;
        int[] ids = new int[4]; int n = 0;
        for (Move move : live.getMoveSet().getMoves()) { // iteration order IS slot order
            if (move == null || n >= 4) continue;
            int id = Gen89IdTables.moveId(move.getName());
            // Null moves, unknown names, ids past the generation's last move and any moves after
            // four kept are skipped. Later moves shift up to fill the gaps.
            if (id > 0 && id <= maxId) ids[n++] = id; // moves the generation can't hold are skipped
        }
        int mov = gen == 3 ? 0x2C : 0x28, chk = gen == 3 ? 0x1C : 0x06;
        // Ids are stored little-endian. Unfilled slots are written as 0, clearing whatever the
        // record held there.
        for (int i = 0; i < 4; i++) { record[mov + 2 * i] = (byte) ids[i]; record[mov + 2 * i + 1] = (byte) (ids[i] >>> 8); }
        int lo = gen == 3 ? 0x20 : 0x08, hi = gen == 3 ? 0x50 : 0x88, sum = 0;
        // The checksum is a wrapping 16-bit sum of little-endian words: 0x20-0x4F (24 words) for
        // Gen3, 0x08-0x87 (64 words) for Gen4. It must run after the move write.
        for (int i = lo; i < hi; i += 2) sum = (sum + ((record[i] & 0xFF) | ((record[i + 1] & 0xFF) << 8))) & 0xFFFF;
        record[chk] = (byte) sum; record[chk + 1] = (byte) (sum >>> 8);
    }

    /** Carries forward without live moves for a known receiver and target language. */
    public static Prepared prepare(CompoundTag archived, RomPokemonRecord.SourceGame origin, RomPokemonRecord.SourceGame target,
            UpwardTransfer.Trainer receiver, int targetLanguage) {
        return prepare(archived, origin, target, receiver, targetLanguage, null);
    }

    /**
     * Reads the receiving trainer and language from the target save; if the save can't be read or
     * yields no trainer, carries forward without a receiver.
     */
    public static Prepared prepare(CompoundTag archived, RomPokemonRecord.SourceGame origin,
            RomPokemonRecord.SourceGame target, Path targetSave, Pokemon live) {
        // Language stays 0 when no trainer is found.
        UpwardTransfer.Trainer receiver = null; int language = 0;
        try {
            byte[] bytes = Files.readAllBytes(targetSave);
            var trainer = trainerOf(bytes, target);
            if (trainer != null) { language = trainer.language(); receiver = trainer.asReceiver(); }
        } catch (Exception ignored) {} // unreadable save: continue without a receiver
        return prepare(archived, origin, target, receiver, language, live);
    }

    /**
     * Converts the archived record through every generation up to {@code target}, decodes it as a
     * {@code target} Pokemon and rebuilds its origin tag. A null {@code receiver} leaves the context's
     * receiver and language unset.
     */
    public static Prepared prepare(CompoundTag archived, RomPokemonRecord.SourceGame origin,
            RomPokemonRecord.SourceGame target, UpwardTransfer.Trainer receiver, int targetLanguage,
            Pokemon live) {
        if (!allowed(origin, target))
            return new Prepared(null, origin + " Pok\u00e9mon can't be sent to " + target + ".");

        byte[] raw = archived.getByteArray("rawRecord");
        int gen = generation(origin);
        // Other generations are cloned, so the in-place edits below work on a separate array.
        byte[] record = gen == 3
                ? (raw.length >= 80 ? UpwardSaveInfo.decryptPk3(raw) : null)
                : raw.clone();
        if (record == null)
            return new Prepared(null, "This Pok\u00e9mon's original record wasn't archived, so it can't be carried forward.");

        // Anchor the record to the Pokemon's own live moves before converting (see withLiveMoves).
        if (live != null) withLiveMoves(record, gen, live);

        UpwardTransfer.Context ctx = new UpwardTransfer.Context();
        var today = java.time.LocalDate.now();
        // The year is passed as an offset from 2000.
        ctx.date(today.getYear() - 2000, today.getMonthValue(), today.getDayOfMonth());
        if (receiver != null) {
            ctx.targetGameLanguage = targetLanguage;
            ctx.receiver = receiver;
        }

        // One generation per hop: intermediate hops land in a representative game, the last one in the target.
        RomPokemonRecord.SourceGame from = origin;
        java.util.List<String> notes = new java.util.ArrayList<>();
        // One hop per generation. A Gen3 origin bound for a Gen6 target goes 3→4 in Platinum, 4→5
        // in Black 2, then 5→6 in the target.
        for (int g = gen; g < generation(target); g++) {
            var step = (g + 1) == generation(target) ? target : representative(g + 1);
            var result = switch (g) {
                case 3 -> Pk3ToPk4.convert(record, step, ctx);
                // Only the Gen4→5 converter takes the source game, which is why from follows each
                // hop.
                case 4 -> Pk4ToPk5.convert(record, from, step, ctx);
                case 5 -> Pk5ToPk6.convert(record, step, ctx);
                default -> Pk6ToPk7.convert(record, step, ctx);
            };
            // The first failing hop ends the transfer; its refusal texts come first, then its
            // notes joined into one entry.
            if (!result.ok()) {
                var why = new java.util.ArrayList<String>();
                for (var refusal : result.refusals) why.add(refusal.text);
                if (!result.notes.isEmpty()) why.add(String.join("; ", result.notes));
                return new Prepared(null, "Can't be carried from " + from + " to " + step + ": "
                        + String.join(" - ", why));
            }
            notes.addAll(result.notes);
            record = result.record;
            from = step;
        }

        // Decode the converted record as the target game's box data.
        var arrived = switch (generation(target)) {
            case 4, 5 -> VanillaGen4Gen5SaveReader.toRecord(record, target, 1, 1);
            default -> VanillaGen6SaveReader.toRecord(record, target, 1, 1);
        };
        if (arrived == null) return new Prepared(null, "The carried-forward record didn't decode as a " + target + " Pok\u00e9mon.");

        // Rebuild the origin tag from the arrived record, keeping the archived origin species and visible move slots.
        CompoundTag synthetic = RomOriginData.tagFor(arrived, archived.getString("originSpeciesId"));
        if (archived.contains("visibleMoveSlots"))
            synthetic.put("visibleMoveSlots", archived.get("visibleMoveSlots").copy());
        // Records the first origin game, not the last intermediate one.
        synthetic.putString("carriedForwardFrom", origin.name());
        return new Prepared(synthetic, null);
    }

    /** @return the game an intermediate hop into the given generation lands in. */
    private static RomPokemonRecord.SourceGame representative(int generation) {
        return switch (generation) {
            case 4 -> RomPokemonRecord.SourceGame.PLATINUM;
            case 5 -> RomPokemonRecord.SourceGame.BLACK2;
            case 6 -> RomPokemonRecord.SourceGame.OMEGA_RUBY;
            default -> RomPokemonRecord.SourceGame.ULTRA_SUN;
        };
    }

    /** @return the trainer info read from a target save, or null. */
    private static UpwardSaveInfo.TrainerInfo trainerOf(byte[] bytes, RomPokemonRecord.SourceGame target) {
        return switch (generation(target)) {
            case 4 -> UpwardSaveInfo.gen4Trainer(bytes, target);
            case 5 -> UpwardSaveInfo.gen5Trainer(bytes);
            case 6 -> UpwardSaveInfo.gen6Trainer(bytes);
            case 7 -> UpwardSaveInfo.gen7Trainer(bytes,
                    target == RomPokemonRecord.SourceGame.ULTRA_SUN || target == RomPokemonRecord.SourceGame.ULTRA_MOON);
            // Targets below Gen4 give no trainer, so prepare carries forward without a receiver.
            default -> null;
        };
    }
}
