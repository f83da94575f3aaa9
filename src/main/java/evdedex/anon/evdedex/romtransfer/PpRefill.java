package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Full-refill PP logic for imported real-game Pokémon.
 *
 * <p>When a slot ends up holding a different move, or a different max-up level
 * than the captured snapshot ({@link RomPokemonRecord#ppUps}), the per-slot PP
 * counter is set to that move's full PP at the chosen max-up level. Base PP
 * comes from the per-generation tables in {@link MovePpTables}, falling back
 * to the Cobblemon move registry.</p>
 */
final class PpRefill {

    private PpRefill() {}

    /** Mechanic generation of a source game (3 = GBA, 4/5 = DS, 6/7 = 3DS). */
    static int generation(RomPokemonRecord.SourceGame g) {
        // The family picks the hardware and the writer check splits it. DS games the gen-4 writer
        // supports count as 4 and other DS games as 5; 3DS games split into 7 and 6 the same way.
        // Every other family counts as 3.
        switch (g.family) {
            case GEN4_5_NDS: return Gen4StorageWriter.supports(g) ? 4 : 5;
            case GEN6_3DS: return Gen7StorageWriter.supports(g) ? 7 : 6;
            default: return 3;
        }
    }

    /** Base (max-up-0) PP for a detection-time engine move id. 0 = unknown. */
    static int basePp(RomPokemonRecord.SourceGame g, int move) {
        if (move <= 0) return 0;
        int gen = generation(g);
        String moveId;
        if (gen == 3) {
            // Gaia ids use Gaia's own PP table; other GBA ids use the retail
            // tables only when the source's move name agrees with the retail name.
            if (g == RomPokemonRecord.SourceGame.GAIA) {
                int gaia = GaiaTables.basePp(move);
                if (gaia > 0) return gaia;
            }
            String own = norm(RomMoveMappings.tableName(g, move));
            // Ids up to 354 are named through the gen-3 id table and priced from the gen-3 PP
            // table. Higher ids are named through the gen-4 names and priced from the gen-7 PP
            // table.
            String rse = norm(move <= 354 ? RomMoveIdTable.idFor(move) : Gen4IdTables.move(move));
            // An empty own name never counts as agreement, so an unnamed id skips the retail
            // tables.
            if (!own.isEmpty() && own.equals(rse)) {
                int rsePp = MovePpTables.basePp(move <= 354 ? 3 : 7, move);
                if (rsePp > 0) return rsePp;
            }
            moveId = PokemonToRomConverter.importedMoveId(g, move);
        } else {
            // DS ids are gen-4/5 vocabulary; 3DS ids are gen-6/7 vocabulary.
            int localPp = MovePpTables.basePp(gen, move);
            if (localPp > 0) return localPp;
            moveId = gen >= 6 ? Gen67IdTables.move(move) : Gen4IdTables.move(move);
        }
        // Any failure reaching the Cobblemon registry yields 0 (unknown) rather than an exception.
        try {
            MoveTemplate t = moveId == null ? null : Moves.getByName(moveId);
            return t == null ? 0 : t.getPp();
        } catch (Throwable noRegistry) {
            return 0;
        }
    }

    /** Captured max-up level for a slot, or -1 when unknown. */
    static int ups(RomPokemonRecord live, int slot) {
        return (live.ppUps != null && slot < live.ppUps.length) ? live.ppUps[slot] : -1;
    }

    /**
     * Base PP read from the ROM itself: Expansion ROMs through
     * {@link ExpansionBridge}, vanilla GBA ROMs through their battle-move
     * table. Falls back to {@link #basePp(RomPokemonRecord.SourceGame, int)}
     * when the ROM table is missing or its value is out of range.
     */
    static int basePp(RomPokemonRecord.SourceGame g, int move,
                      Path romPath) {
        if (g.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return move > 0 ? ExpansionBridge.basePp(romPath, move) : 0;
        }
        if (move > 0 && generation(g) == 3 && g.family == RomPokemonRecord.Family.GBA_VANILLA) {
            int[] romPp = GbaBattleMoves.pp(romPath);
            // Values outside 1..64 are treated as a misread table.
            if (romPp != null && move < romPp.length && romPp[move] > 0 && romPp[move] <= 64) {
                return romPp[move];
            }
        }
        return basePp(g, move);
    }

    static void apply(byte[] d, int ppOff, int upsOff, int i,
                      int oldMove, int newMove, RomPokemonRecord live) {
        // Same move with a matching (or unknown) max-up level: leave the slot
        // alone. Otherwise write the snapshot's max-up level (or keep/reset it
        // when unknown) and refill PP to the full value.
        int snapUps = ups(live, i);
        int curUps = d[upsOff + i] & 0xff;
        if (newMove == oldMove && (snapUps < 0 || snapUps == curUps)) return;
        if (newMove == 0) {
            // Empty slot: clear PP and max-ups.
            d[ppOff + i] = 0;
            d[upsOff + i] = 0;
            return;
        }
        int ups = snapUps >= 0 ? snapUps : (newMove == oldMove ? curUps : 0);
        int base = base(live, i, newMove);
        d[upsOff + i] = (byte) ups;
        // Clamped to 1..255 because the byte holds an unsigned count. A filled slot never ends up
        // with 0 PP, even when the computed value is 0.
        d[ppOff + i] = (byte) Math.max(1, Math.min(255, MovePpTables.fullPp(base, ups)));
    }

    /**
     * Gen-3 block patch: per-move max-up levels are the 2-bit fields of the
     * byte at {@code bonusOff} (slot {@code i} = bits {@code 2i..2i+1}),
     * PP counters are the bytes at {@code ppOff}.
     */
    static void applyGen3(byte[] d, int ppOff, int bonusOff, int i,
                          int oldMove, int newMove, RomPokemonRecord live) {
        int snapUps = ups(live, i);
        int bonuses = d[bonusOff] & 0xff;
        // The current level is read before the byte is rewritten below, so the early-return check
        // sees the slot as it was.
        int curUps = (bonuses >>> (2 * i)) & 0x3;
        if (newMove == oldMove && (snapUps < 0 || snapUps == curUps)) return;
        int ups = newMove == 0 ? 0 : (snapUps >= 0 ? snapUps
                : (newMove == oldMove ? curUps : 0));
        // ups must be 0..3 to stay inside this slot's field. For example, slot 2 with ups 3 clears
        // bits 4–5, then ORs in 0x30. The other slots' bits are kept.
        bonuses = (bonuses & ~(0x3 << (2 * i))) | (ups << (2 * i));
        d[bonusOff] = (byte) bonuses;
        d[ppOff + i] = newMove == 0 ? 0
                : (byte) Math.max(1, Math.min(255, MovePpTables.fullPp(base(live, i, newMove), ups)));
    }

    private static int base(RomPokemonRecord live, int i, int newMove) {
        // A captured base is used only while the slot still holds the move it was captured for.
        // After a move change it belonged to a different move.
        return (live.ppBase != null && i < live.ppBase.length && live.ppBase[i] > 0
                && live.moveIndices != null && i < live.moveIndices.length
                && live.moveIndices[i] == newMove)
                ? live.ppBase[i]
                // No captured base for this move: look it up in the static tables.
                : basePp(live.sourceGame, newMove);
    }

    private static String norm(String s) {
        // Lower-cases the name and drops everything but a–z and 0–9. Null becomes "", which the
        // caller never treats as a match.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
