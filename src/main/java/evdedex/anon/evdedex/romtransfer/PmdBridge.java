/*
 * Reads Mystery Dungeon save files into transfer records, and takes recruits out of those saves or
 * puts them back. readBoxes opens and checks a save, then makes a record for each storage entry
 * outside the active team, reserved and special-episode slots, marking hero, partner and
 * story-only recruits with a refusal. erase and put both run inside the write guard: each rereads
 * the file, checks the target slot, edits storage and passes the result to commit. commit
 * re-encodes the save, parses it again and compares every slot with the original before a
 * temporary file replaces the save. The gender, friendship and move lists derived from a record
 * are also worked out here, from a seed built from pid, species and nickname.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import evdedex.anon.evdedex.romtransfer.pmd.PmdPokemon;
import evdedex.anon.evdedex.romtransfer.pmd.PmdSave;
import evdedex.anon.evdedex.romtransfer.pmd.PmdStorage;

import net.minecraft.nbt.CompoundTag;

/**
 * Bridges Mystery Dungeon saves to {@link RomPokemonRecord}s. Every call reads and writes
 * the file fresh - this class holds nothing between calls.
 *
 * <p>A record's {@code boxNumber}/{@code slotNumber} pair carries the PMD storage box and
 * slot; {@link PmdStorage#indexOf} maps it to the codec's storage index.
 */
public final class PmdBridge {
    private PmdBridge() {
    }

    public static boolean handles(RomPokemonRecord.SourceGame game) {
        // A null game gives false rather than an exception.
        return game != null && game.family == RomPokemonRecord.Family.PMD;
    }

    static PmdSave.Game codecGame(RomPokemonRecord.SourceGame game) {
        // Only the Red Rescue Team value selects the Red codec; any other value, null included,
        // maps to Explorers of Sky, so callers are expected to have passed handles first.
        return game == RomPokemonRecord.SourceGame.PMD_RED_RESCUE_TEAM
                ? PmdSave.Game.RED_RESCUE_TEAM : PmdSave.Game.EXPLORERS_OF_SKY;
    }

    /** Which exact game this PMD save is, null for anything else. */
    public static RomPokemonRecord.SourceGame gameOf(byte[] file) {
        try {
            // detect may throw on bytes that are not a PMD save; that case, like any other
            // detected game, yields null.
            return switch (PmdSave.detect(file)) {
                case RED_RESCUE_TEAM -> RomPokemonRecord.SourceGame.PMD_RED_RESCUE_TEAM;
                case EXPLORERS_OF_SKY -> RomPokemonRecord.SourceGame.PMD_EXPLORERS_OF_SKY;
                default -> null;
            };
        } catch (RuntimeException notOne) {
            return null;
        }
    }

    /**
     * Parse failures are rethrown as IOException. A save from the other PMD game is rejected, and
     * both the primary and the backup checksums must validate before anything reads from or writes
     * to the save.
     */
    private static PmdSave open(byte[] bytes, RomPokemonRecord.SourceGame game) throws IOException {
        PmdSave s;
        try {
            s = PmdSave.parse(bytes);
        } catch (RuntimeException unreadable) {
            throw new IOException("Not a readable Mystery Dungeon save: " + unreadable.getMessage(), unreadable);
        }
        if (s.game() != codecGame(game)) {
            throw new IOException("This is a " + s.game().title + " save, not " + game + ".");
        }
        if (!s.primaryValid() || !s.backupValid()) {
            throw new IOException("This save's checksums don't validate - it is left alone.");
        }
        return s;
    }

    /**
     * The header name is used when present. If it is null or blank, the hero's name is used
     * instead, and an empty string when heroIndex is negative or the hero slot is empty.
     */
    private static String playerName(PmdSave s) {
        String name = s.headerPlayerName();
        if (name != null && !name.isBlank()) return name;
        var st = s.storage();
        PmdPokemon hero = st.heroIndex() >= 0 ? st.get(st.heroIndex()) : null;
        return hero == null ? "" : hero.name();
    }

    static List<RomPokemonRecord> readBoxes(Path save, RomPokemonRecord.SourceGame game) throws IOException {
        PmdSave s = open(Files.readAllBytes(save), game);
        var st = s.storage();
        String player = playerName(s);
        List<RomPokemonRecord> out = new ArrayList<>();
        for (PmdPokemon p : st.all()) {
            int i = p.index();
            // Team, reserved and special-episode members are left out of the list entirely, while
            // the hero and partner are listed but refused.
            if (st.isInActiveTeam(i) || st.isReserved(i) || st.specialEpisodeTeam().contains(i)) continue;
            RomPokemonRecord r = toRecord(p, game, player, PmdStorage.box(i), PmdStorage.slotInBox(i));
            // Refusals are checked in this order: hero, then partner, then species. A refused
            // record is still added, so it can be shown but not imported.
            if (st.isHero(i)) r.sourceRefusal = "This is your hero - it is you, so it stays in Mystery Dungeon.";
            else if (st.isPartner(i)) r.sourceRefusal = "This is your partner - it stays with you in Mystery Dungeon.";
            else {
                String why = speciesRefusal(p);
                if (why != null) r.sourceRefusal = why;
            }
            out.add(r);
        }
        return out;
    }

    static RomPokemonRecord toRecord(PmdPokemon p, RomPokemonRecord.SourceGame game, String player,
                                         int box, int slot) {
        // Only the first four moves are copied, and unused slots stay 0.
        int[] moves = new int[4];
        var list = p.moves();
        for (int k = 0; k < 4 && k < list.size(); k++) moves[k] = list.get(k).id();
        // The CRC32 of the raw record gives the record a number derived from its exact bytes. The
        // raw bytes themselves travel with the record so erase can later compare them byte for
        // byte.
        byte[] raw = p.rawBytes();
        CRC32 crc = new CRC32();
        crc.update(raw);
        // box and slot come from the storage index, so PmdStorage.indexOf can map them back when
        // the record is erased.
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL,
                p.nationalDex(), p.level(), p.exp(),
                p.heldItemId(), friendshipFromIq(p.iq()), -1, null,
                moves, null, null,
                p.name(), player, p.isShiny(), 0, crc.getValue(), 0L,
                box, slot, 0, p.metDungeon(), 0, 0, 0,
                new int[6], 0L, raw);
    }

    /** Seed for the stable derived values, from the record's pid, its species and its
     * nickname. */
    static long derivationSeed(RomPokemonRecord record, PmdPokemon p) {
        // The dex number fills the upper 32 bits. The nickname's int hash is sign-extended, so a
        // negative hash also flips those upper bits. A null nickname adds 0, and the same inputs
        // always give the same seed.
        return record.pid ^ ((long) p.nationalDex() << 32) ^ (record.nickname == null ? 0 : record.nickname.hashCode());
    }

    /**
     * The derived-gender lookup, by record; null when the raw record can't be read.
     */
    public static Gender genderFor(RomPokemonRecord record, Species species) {
        PmdPokemon p;
        try {
            // A raw record that cannot be decoded yields null instead of an exception.
            p = PmdPokemon.fromRaw(codecGame(record.sourceGame), record.rawRecord);
        } catch (RuntimeException unreadable) {
            return null;
        }
        return genderOf(p, record, species);
    }

    /** Genderless species first; a stored gender is kept, anything else is derived from
     * {@link #derivationSeed} and the species' male ratio. */
    static Gender genderOf(PmdPokemon p, RomPokemonRecord record, Species species) {
        // A negative male ratio makes the species genderless whatever gender is stored.
        if (species.getMaleRatio() < 0f) return Gender.GENDERLESS;
        return switch (p.gender()) {
            case MALE -> Gender.MALE;
            case FEMALE -> Gender.FEMALE;
            case GENDERLESS -> Gender.GENDERLESS;
            default -> {
                // XORing a fixed constant into the seed separates this draw from the converter's
                // draws on the plain seed. With a ratio of 0.875, any nextFloat below 0.875 gives
                // MALE.
                Random own = new Random(derivationSeed(record, p) ^ 0x6765_6e64_6572L /* "gender" */);
                yield own.nextFloat() < species.getMaleRatio() ? Gender.MALE : Gender.FEMALE;
            }
        };
    }

    /** The mainline ids of a PMD record's moves in slot order - moves with no mainline
     * counterpart are simply absent. In import and in the return diff. */
    static List<String> mainlineMoves(PmdPokemon p) {
        List<String> out = new ArrayList<>();
        for (PmdPokemon.Move m : p.moves()) {
            // Null ids and repeats are skipped, and first-appearance order is kept. returnRefusal
            // compares this list in order with the Cobblemon move names.
            if (m.mainlineId() != null && !out.contains(m.mainlineId())) out.add(m.mainlineId());
        }
        return out;
    }

    /** The Mystery-Dungeon-only moves of a record's moveset, by in-game name; empty when the
     * record can't be read. */
    public static List<String> dungeonOnlyMoves(RomPokemonRecord record) {
        List<String> out = new ArrayList<>();
        try {
            // If the record cannot be decoded, the exception is swallowed and the list stays
            // empty.
            for (PmdPokemon.Move m : PmdPokemon.fromRaw(codecGame(record.sourceGame), record.rawRecord).moves()) {
                if (m.pmdOnly() && m.name() != null && !m.name().isEmpty() && !out.contains(m.name())) {
                    out.add(m.name());
                }
            }
        } catch (RuntimeException ignored) {
        }
        return out;
    }

    /** Friendship is an invention (the dungeon never stored one): the 0-999 recruit IQ maps
     * linearly onto 0-255. */
    static int friendshipFromIq(int iq) {
        // Negative IQ clamps to 0. For example, IQ 500 gives 500*255/999 = 127.6, which rounds to
        // 128, and IQ 999 gives 255.
        return Math.max(0, Math.min(255, Math.round(Math.max(0, iq) * 255f / 999f)));
    }

    /** @return null for importable, otherwise the canned refusal. */
    static String speciesRefusal(PmdPokemon p) {
        String form = p.form();
        // form must be non-null here. A dex number of 0 or less is also treated as a story
        // character.
        if (p.nationalDex() <= 0 || form.equals("story") || form.equals("cutscene")
                || form.equals("decoy") || form.equals("statue")) {
            return "This is a Mystery Dungeon story character, not a Pokémon that can leave.";
        }
        if (form.equals("purple") || form.equals("primal")) {
            return "This " + p.speciesName() + " exists only in Mystery Dungeon.";
        }
        return null;
    }

    static void erase(Path save, RomPokemonRecord record) throws IOException {
        // The valid predicate is handed to the write guard, and checked turns codec
        // RuntimeExceptions into IOException.
        RomSaveWriteGuard.guardedWrite(save, PmdBridge::valid, () -> checked(() -> {
            // The file is read again inside the guard, so a save changed since readBoxes is judged
            // as it is now.
            byte[] before = Files.readAllBytes(save);
            PmdSave s = open(before, record.sourceGame);
            var st = s.storage();
            int index = PmdStorage.indexOf(record.boxNumber, record.slotNumber);
            PmdPokemon now = st.get(index);
            // An exact raw-byte match is required, so a slot whose content changed or moved after
            // listing is not erased.
            if (now == null || !Arrays.equals(now.rawBytes(), record.rawRecord)) {
                throw new IOException("That storage slot no longer holds this Pokémon - nothing was removed.");
            }
            String why = st.eraseRefusal(index);
            if (why != null) throw new IOException("Mystery Dungeon won't let it go: " + why + ".");
            st.erase(index);
            // Passing null as expected tells commit that this slot must be empty after
            // re-encoding.
            commit(save, s, record.sourceGame, before, index, null);
        }));
    }

    /**
     * Checks a return before the file is touched: null when the Cobblemon Pokémon could go
     * back, otherwise the canned reason it can't.
     */
    public static String returnRefusal(Pokemon pokemon, CompoundTag archived, RomPokemonRecord.SourceGame target) {
        if (archived == null) return "This Pokémon did not come from a Mystery Dungeon save.";
        String from = archived.getString("sourceGame");
        // The archived sourceGame string must equal the target enum name exactly.
        if (!target.name().equals(from)) {
            return "Only a recruit from this Mystery Dungeon game can go into it.";
        }
        byte[] raw = archived.getByteArray("rawRecord");
        PmdPokemon left;
        try {
            left = PmdPokemon.fromRaw(codecGame(target), raw);
        } catch (RuntimeException unreadable) {
            return "Its Mystery Dungeon record is missing or damaged.";
        }
        // Species, level, moves and nickname must all be as they were when the recruit left; the
        // first difference found is the reason returned.
        if (pokemon.getSpecies().getNationalPokedexNumber() != left.nationalDex()) {
            return "It changed species in Cobblemon; Mystery Dungeon can only take back a recruit "
                    + "as it left.";
        }
        if (pokemon.getLevel() != left.level()) {
            return "It is level " + pokemon.getLevel() + " now (it left at " + left.level()
                    + "). Mystery Dungeon keeps stats this machine can't recalculate yet, so only a "
                    + "recruit that hasn't levelled can go back.";
        }
        List<String> had = mainlineMoves(left);
        List<String> has = new ArrayList<>();
        // Template names are compared in slot order with mainlineMoves, so a reordered moveset is
        // refused too.
        for (Move m : pokemon.getMoveSet().getMoves()) {
            has.add(m.getTemplate().getName());
        }
        if (!had.equals(has)) {
            return "Its moves changed in Cobblemon; Mystery Dungeon can only take back a recruit "
                    + "as it left.";
        }
        String nameNow = pokemon.getNickname() == null ? "" : pokemon.getNickname().getString();
        // A record without a nickname counts as an empty name, so any Cobblemon nickname causes a
        // refusal.
        String nameThen = left.isNicknamed() ? left.name() : "";
        if (!nameNow.equals(nameThen)) {
            return "It was renamed in Cobblemon; Mystery Dungeon can only take back a recruit "
                    + "as it left.";
        }
        return null;
    }

    static boolean isSlotEmpty(Path save, RomPokemonRecord.SourceGame game, int box, int slot) throws IOException {
        PmdSave s = open(Files.readAllBytes(save), game);
        int index = PmdStorage.indexOf(box, slot);
        // The bounds are checked first, so an out-of-range box or slot gives false rather than a
        // lookup on a bad index.
        return index >= 0 && index < s.storage().capacity() && s.storage().isEmpty(index);
    }

    static int boxCount(RomPokemonRecord.SourceGame game) {
        // Red Rescue Team gets 14 boxes, and every other game 19.
        return game == RomPokemonRecord.SourceGame.PMD_RED_RESCUE_TEAM ? 14 : 19;
    }

    static void put(Path save, RomPokemonRecord.SourceGame game, int box, int slot, byte[] archivedRaw) throws IOException {
        RomSaveWriteGuard.guardedWrite(save, PmdBridge::valid, () -> checked(() -> {
            byte[] before = Files.readAllBytes(save);
            PmdSave s = open(before, game);
            var st = s.storage();
            int index = PmdStorage.indexOf(box, slot);
            // The archived bytes are decoded with the target game's codec; a decode failure
            // reaches the caller as IOException through checked.
            PmdPokemon back = PmdPokemon.fromRaw(codecGame(game), archivedRaw);
            String why = st.putRefusal(index, back);
            if (why != null) throw new IOException("Mystery Dungeon can't take it there: " + why + ".");
            st.put(index, back);
            // Here expected is the archived bytes, so the slot must re-decode to exactly those
            // bytes.
            commit(save, s, game, before, index, archivedRaw);
        }));
    }

    /** Re-encodes, verifies every checksum, confirms through a fresh decode that the edit
     * landed exactly where it was intended and nowhere else, then swaps the file in via
     * {@link SaveFileCommit}. */
    private static void commit(Path save, PmdSave s, RomPokemonRecord.SourceGame game,
                               byte[] before, int index, byte[] expected) throws IOException {
        byte[] file = s.encode();
        // The new bytes are parsed again rather than trusted, so a checksum failure stops the
        // write.
        PmdSave check = PmdSave.parse(file);
        if (!check.primaryValid() || !check.backupValid()) {
            throw new IOException("Re-encoded save failed its checksums - nothing was written.");
        }
        // The pre-edit bytes are parsed again for comparison, and the loop covers the new
        // storage's capacity.
        PmdStorage was = PmdSave.parse(before).storage();
        PmdStorage now = check.storage();
        for (int i = 0; i < now.capacity(); i++) {
            PmdPokemon a = was.get(i);
            PmdPokemon b = now.get(i);
            if (i == index) {
                // At the edited index, an erase must leave the slot empty and a put must leave
                // exactly the expected bytes.
                if (expected == null ? b != null : (b == null || !Arrays.equals(b.rawBytes(), expected))) {
                    throw new IOException("The slot doesn't hold what was intended after re-encoding - nothing was written.");
                }
            } else if (a == null ? b != null : (b == null || !Arrays.equals(a.rawBytes(), b.rawBytes()))) {
                throw new IOException("Re-encoding changed another recruit - nothing was written.");
            }
        }
        // Writing to a sibling temp file first leaves the save untouched until
        // SaveFileCommit.move.
        Path tmp = save.resolveSibling(save.getFileName() + ".tmp_write");
        Files.write(tmp, file);
        SaveFileCommit.move(tmp, save);
    }

    /**
     * This interface lets the lambdas throw IOException, which Runnable does not allow.
     */
    @FunctionalInterface
    private interface IoAction {
        void run() throws IOException;
    }

    private static void checked(IoAction a) throws IOException {
        try {
            a.run();
        } catch (RuntimeException codec) {
            throw new IOException("Mystery Dungeon save error: " + codec.getMessage(), codec);
        }
    }

    /**
     * This is the write guard's check: a save that will not parse, or that fails either checksum,
     * counts as invalid.
     */
    private static boolean valid(byte[] bytes) {
        try {
            PmdSave s = PmdSave.parse(bytes);
            return s.primaryValid() && s.backupValid();
        } catch (RuntimeException unreadable) {
            return false;
        }
    }
}
