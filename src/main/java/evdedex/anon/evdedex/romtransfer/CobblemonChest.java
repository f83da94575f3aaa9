package evdedex.anon.evdedex.romtransfer;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.slf4j.Logger;

/**
 * The Pokemon Chest - Pokemon storage that is NOT tied to any world.
 *
 * <p>ONE FILE PER POKEMON. {@code <chest>/pokemon/<uuid>.dat} is the whole Pokemon
 * compound, carrying its own chest address as two ints inside that same file. That
 * gives independent add/remove per mon and no row shifting. Every write is
 * temp-then-atomic-rename, so a crash leaves the old file or the new one. A small
 * {@code chest.index} caches the read fields, but the mon files are the truth.
 *
 * <p>A file that cannot produce a Pokemon is damaged and never silently dropped -
 * it is reported instead. Plain NBT, no Cobblemon classes.
 */
public final class CobblemonChest {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final int BOXES = 300;
    public static final int SLOTS_PER_BOX = 30;
    /**
     * 300 boxes of 30 slots each is 9000 slots.
     */
    public static final int CAPACITY = BOXES * SLOTS_PER_BOX;

    private static final String BOX_KEY = "ChestBox";
    private static final String SLOT_KEY = "ChestSlot";
    private static final String DEPOSITED_KEY = "ChestDepositedFrom";
    private static final String DEPOSITED_AT_KEY = "ChestDepositedAtMillis";

    private CobblemonChest() {}

    // === stored entries ====================================================

    /** A Pokemon stored in the chest, with its address and display fields. The full
     * compound is kept when it was read along the way; entries built from the index
     * read it on demand via {@link #mon}. */
    public static final class Stored {
        private final Path file;
        private final int box;
        private final int slot;
        private final String speciesId;
        private final String nickname;
        private final String formId;
        private final int level;
        /** The full compound, once read; cached after the first on-demand read. */
        private volatile CompoundTag mon;

        Stored(Path file, int box, int slot, CompoundTag mon) {
            // Display fields come straight from the compound; missing keys read as "" or 0.
            this(file, box, slot, mon.getString("Species"), mon.getString("Nickname"),
                    mon.getString("FormId"), mon.getInt("Level"));
            this.mon = mon;
        }

        Stored(Path file, int box, int slot,
               String speciesId, String nickname, String formId, int level) {
            this.file = file;
            this.box = box;
            this.slot = slot;
            // Nulls become "", so label() and saveIndex never see a null string.
            this.speciesId = speciesId == null ? "" : speciesId;
            this.nickname = nickname == null ? "" : nickname;
            this.formId = formId == null ? "" : formId;
            this.level = level;
        }

        public Path file() { return file; }
        public int box() { return box; }
        public int slot() { return slot; }

        /** The stored Pokemon's compound, read from disk on demand when not already
         * held. Null if the file cannot be read. */
        public net.minecraft.nbt.CompoundTag mon() {
            net.minecraft.nbt.CompoundTag loaded = mon;
            // The volatile field is read once into a local. Callers running at the same time may
            // each read the file, and the last one to finish sets the field.
            if (loaded != null) return loaded;
            try {
                loaded = net.minecraft.nbt.NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            } catch (Exception unreadable) {
                LOGGER.warn("[chest] could not read {} on demand", file, unreadable);
                return null;
            }
            mon = loaded;
            return loaded;
        }
        public String speciesId() { return speciesId; }

        /** Display label for the viewer - nickname if any, species otherwise, plus
         * level and form when non-default. */
        public String label() {
            // For example, no nickname, species "ns:eevee", level 5 and form "normal" give "Eevee
            // Lv.5".
            String base = nickname.isBlank() ? prettySpecies(speciesId) : nickname;
            return base + "  Lv." + level
                    + (formId.isBlank() || formId.equalsIgnoreCase("normal")
                            ? "" : " (" + formId + ")");
        }

        /** The mon's origin label, read off the compound. Null only if the mon cannot
         * be read at all. */
        public String originGame() {
            net.minecraft.nbt.CompoundTag full = mon();
            return full == null ? null : RomOriginMemory.describe(full);
        }
    }

    /** What the chest operations can come back with. */
    public enum Result {
        SUCCESS,
        /** No free slot was available, or the target slot is already taken. */
        FULL,
        /** No Pokemon at that address, or the target address is out of range. */
        NOT_FOUND,
        INCOMPATIBLE,
        /** A file could not be read or written. */
        IO_ERROR,
        /** No chest exists on disk. */
        NOT_CREATED,
        /** Recovery found no readable snapshot holding species data for the uuid.
         * Never fabricate a Pokemon from nothing. */
        NOT_RECOVERABLE
    }

    /** Test aim only; null in production leaves {@link #root} choosing the real location. */
    private static final ThreadLocal<Path> TEST_ROOT = new ThreadLocal<>();

    /** Aim the chest at {@code root} on this thread instead of the real location, or
     * pass null to return to it. */
    static void testRoot(Path root) {
        if (root == null) TEST_ROOT.remove();
        else TEST_ROOT.set(root);
    }

    /** The chest's location - {@code <Documents>/Cobblemon Chest}, or
     * {@code ~/Cobblemon Chest} where no Documents folder exists. */
    public static Path root() {
        Path test = TEST_ROOT.get();
        if (test != null) return test;
        String home = System.getProperty("user.home");
        // Without a user.home property, the chest goes under the working directory.
        Path base = home == null ? Path.of(".") : Path.of(home);
        Path documents = base.resolve("Documents");
        // Documents is used only when it exists as a directory; nothing here creates it.
        return (Files.isDirectory(documents) ? documents : base)
                .resolve("Cobblemon Chest");
    }

    /** True only when a chest folder exists on disk. */
    public static boolean exists() {
        // Only the root folder is checked; the subfolders are created when needed by create,
        // deposit, archive and the memory writes.
        return Files.isDirectory(root());
    }

    /** Create the chest folders. Idempotent.
     * @return true if the folders exist when this returns. */
    public static boolean create() {
        try {
            // On the first failure, folders already created stay in place.
            Files.createDirectories(pokemonDir());
            Files.createDirectories(memoryDir());
            Files.createDirectories(backupDir());
            LOGGER.info("[chest] created at {}", root());
            return true;
        } catch (IOException e) {
            LOGGER.error("[chest] could not create {}", root(), e);
            return false;
        }
    }

    public static Path pokemonDir() {
        return root().resolve("pokemon");
    }

    // === reading ===========================================================

    /** A Pokemon file that exists but cannot produce a Pokemon. Never dropped -
     * reported so the player can see it. */
    public record Damaged(Path file, String uuid, String reason) {
        /** Display label for the viewer. */
        public String label() {
            return (uuid == null ? file.getFileName().toString() : shortUuid(uuid))
                    + "  -  damaged (" + reason + ")";
        }
    }

    /** The chest in one pass over the folder: the live Pokemon AND anything damaged. */
    public record Scan(List<Stored> stored, List<Damaged> damaged) {}

    /** One pass over {@code <chest>/pokemon/}. Stored Pokemon sorted by (box, slot);
     * anything unreadable goes to {@code damaged}. Unchanged files are answered from
     * the cache instead of being re-read. */
    public static Scan scan() {
        List<Stored> out = new ArrayList<>();
        List<Damaged> damaged = new ArrayList<>();
        Path dir = pokemonDir();
        if (!Files.isDirectory(dir)) {
            // Drop the cache too - it must not count Pokemon of a chest that is gone.
            SCAN_CACHE.clear();
            return new Scan(out, damaged);
        }
        loadIndexOnce(dir);
        Set<Path> seen = new HashSet<>();
        try {
            // Only the top level is visited, and links are not followed; unreadable
            // entries are skipped instead of failing the whole scan.
            Files.walkFileTree(dir, EnumSet.noneOf(FileVisitOption.class),
                    1, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // The temp names from writeAtomically end in ".writing" and chest.index has no
                    // ".dat", so neither half-written files nor the index are ever taken for
                    // Pokemon.
                    if (attrs.isRegularFile() && file.getFileName().toString().endsWith(".dat")) {
                        seen.add(file);
                        CachedRead read = readCached(
                                file, attrs.lastModifiedTime().toMillis(), attrs.size());
                        if (read.stored() != null) out.add(read.stored());
                        else damaged.add(read.damaged());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOGGER.error("[chest] could not list {}", dir, e);
        }
        // Forget files that are gone, and persist the index if anything changed.
        if (SCAN_CACHE.keySet().retainAll(seen)) INDEX_DIRTY.set(true);
        // getAndSet clears the flag in the same step, so one batch of changes leads to one save.
        if (INDEX_DIRTY.getAndSet(false)) saveIndex(dir);
        // The sort is by box, then by slot. Two mons with the same address are both kept.
        out.sort((a, b) -> a.box() != b.box()
                ? Integer.compare(a.box(), b.box())
                : Integer.compare(a.slot(), b.slot()));
        return new Scan(out, damaged);
    }

    /** What scan remembers about one file between scans. While a file's
     * modification time AND size are unchanged, its last parse result stands and it
     * is not opened again. */
    private record CachedRead(long modified, long size,
                              Stored stored, Damaged damaged) {}

    /** Keyed by full path. */
    private static final Map<Path, CachedRead> SCAN_CACHE = new ConcurrentHashMap<>();

    /** The on-disk index - one small compressed file holding every mon's read fields,
     * next to the mon files. */
    private static final String INDEX_FILE = "chest.index";
    /**
     * Set on cache misses and when files disappear; cleared when the index is saved.
     */
    private static final AtomicBoolean INDEX_DIRTY = new AtomicBoolean();
    private static volatile Path indexLoadedFor = null;

    private static CachedRead readCached(Path file, long modified, long size) {
        CachedRead cached = SCAN_CACHE.get(file);
        // A cached result stands only while both the modification time and the size still match,
        // so an edited file is re-read even when its time alone is unchanged. A negative time
        // never hits the cache, because such results are never stored.
        if (cached != null && modified >= 0L && cached.modified() == modified && cached.size() == size) {
            return cached;
        }
        // Any fresh read of a cacheable file marks the index stale, so this scan ends by rewriting
        // it. Reads with a negative time are neither stored nor marked.
        if (modified >= 0L) INDEX_DIRTY.set(true);
        CachedRead fresh;
        try {
            CompoundTag mon = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // A file that parses but has no Species still counts as damaged, not as a Pokemon.
            fresh = mon.contains("Species")
                    ? new CachedRead(modified, size,
                            new Stored(file, mon.getInt(BOX_KEY), mon.getInt(SLOT_KEY), mon), null)
                    : new CachedRead(modified, size, null,
                            new Damaged(file, uuidFromFileName(file), "no species - not a Pokemon"));
        } catch (Exception unreadable) {
            LOGGER.warn("[chest] could not read {}", file, unreadable);
            fresh = new CachedRead(modified, size, null,
                    new Damaged(file, uuidFromFileName(file), unreadable.getClass().getSimpleName()));
        }
        if (modified >= 0L) SCAN_CACHE.put(file, fresh);
        return fresh;
    }

    /** Seed {@link #SCAN_CACHE} from the index ONCE per chest folder. An index entry
     * never replaces a file already in the cache. */
    private static void loadIndexOnce(Path dir) {
        // The folder is recorded before the index is opened. An unreadable index is therefore not
        // retried, and the index is read at most once per folder for the life of the process;
        // switching roots loads the new folder's index.
        if (dir.equals(indexLoadedFor)) return;
        indexLoadedFor = dir;
        Path index = dir.resolve(INDEX_FILE);
        if (!Files.isRegularFile(index)) return;
        try {
            net.minecraft.nbt.CompoundTag root =
                    net.minecraft.nbt.NbtIo.readCompressed(index, NbtAccounter.unlimitedHeap());
            // 10 is the NBT compound tag type; a list of any other type comes back empty.
            net.minecraft.nbt.ListTag entries = root.getList("entries", 10);
            for (int i = 0; i < entries.size(); i++) {
                net.minecraft.nbt.CompoundTag e = entries.getCompound(i);
                Path file = dir.resolve(e.getString("f"));
                // A result already read from the file itself outranks the index. Index entries
                // carry their own time and size, so a file changed since the index was written
                // fails the match in readCached and is re-read.
                if (!SCAN_CACHE.containsKey(file)) {
                    // Entries seeded from the index hold no compound, so Stored.mon() reads the
                    // file on first use.
                    Stored light = new Stored(file, e.getInt("b"), e.getInt("sl"),
                            e.getString("sp"), e.getString("n"), e.getString("fo"), e.getInt("l"));
                    SCAN_CACHE.put(file, new CachedRead(
                            e.getLong("m"), e.getLong("s"), light, null));
                }
            }
        } catch (Exception unreadable) {
            LOGGER.warn("[chest] index unreadable, rebuilding it from the files", unreadable);
        }
    }

    /** Rewrite the index from the cache. Best-effort: the index is a cache, the mon
     * files are the truth. */
    private static void saveIndex(Path dir) {
        net.minecraft.nbt.ListTag entries = new net.minecraft.nbt.ListTag();
        for (Map.Entry<Path, CachedRead> one : SCAN_CACHE.entrySet()) {
            Stored stored = one.getValue().stored();
            // The cache is keyed by full path and can hold files from another root, so only this
            // folder's files are written here. Damaged files are left out and are read again in
            // the next session.
            if (stored == null || !dir.equals(one.getKey().getParent())) continue;
            net.minecraft.nbt.CompoundTag e = new net.minecraft.nbt.CompoundTag();
            e.putString("f", one.getKey().getFileName().toString());
            e.putLong("m", one.getValue().modified());
            e.putLong("s", one.getValue().size());
            e.putInt("b", stored.box());
            e.putInt("sl", stored.slot());
            e.putString("sp", stored.speciesId);
            e.putString("n", stored.nickname);
            e.putString("fo", stored.formId);
            e.putInt("l", stored.level);
            entries.add(e);
        }
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.putInt("version", 1);
        root.put("entries", entries);
        try {
            writeAtomically(dir.resolve(INDEX_FILE), root);
        } catch (IOException e) {
            LOGGER.warn("[chest] could not write the index (harmless - the files are the truth)", e);
        }
    }

    /** How many Pokemon are stored in each box, for the box browser's labels. A
     * Pokemon with a box outside the grid counts against no box, so the per-box
     * numbers need not add up to {@code list().size()}.
     * Size: {@link #BOXES}. */
    public static int[] countsPerBox(List<Stored> stored) {
        int[] counts = new int[BOXES];
        for (Stored one : stored) {
            if (one.box() >= 0 && one.box() < BOXES) counts[one.box()]++;
        }
        return counts;
    }

    public static List<Stored> list() {
        return scan().stored();
    }

    /**
     * Recover one damaged file from the mon's memory copy and/or its newest readable
     * backup: write the whole mon back to its backed-up slot (or the first free
     * one), and move the damaged file to {@code backups/} rather than deleting it.
     */
    public static Result recover(Damaged damaged) {
        if (!exists()) return Result.NOT_CREATED;
        // A damaged entry without a uuid has no memory copy or backups to match against.
        if (damaged == null || damaged.uuid() == null) return Result.NOT_RECOVERABLE;
        // Every snapshot of this mon, gathered before anything is touched; when both
        // exist they are merged.
        CompoundTag remembered = recall(damaged.uuid());
        CompoundTag archived = newestReadableBackup(damaged.uuid());
        if (remembered == null && archived == null) return Result.NOT_RECOVERABLE;
        CompoundTag rebuilt;
        if (remembered != null && archived != null) {
            // Both snapshots were read fresh from disk, so they are merged here without touching
            // any cached compound.
            rebuilt = MemoryMerge.richer(archived, remembered);
        } else {
            // The single snapshot is copied before the address is stamped into it below.
            rebuilt = (remembered != null ? remembered : archived).copy();
        }
        // Even a merged result must name a species; a Pokemon is never written without one.
        if (!rebuilt.contains("Species")) return Result.NOT_RECOVERABLE;

        int box = -1;
        int slot = -1;
        // The address is taken only from the backup, because memory copies are stored with
        // ChestBox and ChestSlot removed.
        if (archived != null && archived.contains(BOX_KEY)) {
            box = archived.getInt(BOX_KEY);
            slot = archived.getInt(SLOT_KEY);
        }
        // The backed-up slot is reused only when it is in range and still empty. Otherwise the
        // first free slot of that box is used, then the first free slot anywhere.
        boolean slotUsable = box >= 0 && box < BOXES && slot >= 0 && slot < SLOTS_PER_BOX
                && at(box, slot) == null;
        if (!slotUsable) {
            // An out-of-range backed-up box becomes -1, which means no preferred box.
            int[] free = firstFreeSlot(box >= 0 && box < BOXES ? box : -1);
            if (free == null) return Result.FULL;
            box = free[0];
            slot = free[1];
        }
        rebuilt.putInt(BOX_KEY, box);
        rebuilt.putInt(SLOT_KEY, slot);
        // The damaged file is set aside, never deleted.
        if (!archive(damaged.file(), "corrupt")) return Result.IO_ERROR;
        try {
            Files.createDirectories(pokemonDir());
            Path target = pokemonDir().resolve(damaged.uuid() + ".dat");
            writeAtomically(target, rebuilt);
        } catch (IOException e) {
            LOGGER.error("[chest] could not write the recovered {}", damaged.uuid(), e);
            return Result.IO_ERROR;
        }
        // Box and slot are shown counted from 1 in the log.
        LOGGER.info("[chest] recovered {} into box {} slot {} (from {})",
                damaged.uuid(), box + 1, slot + 1,
                remembered != null && archived != null ? "memory + backup"
                        : remembered != null ? "memory" : "backup");
        return Result.SUCCESS;
    }

    /** True when {@link #recover} would find something to rebuild the mon from - a
     * memory copy or a backup holding species data. */
    public static boolean canRecover(String uuid) {
        return uuid != null && (recall(uuid) != null || newestReadableBackup(uuid) != null);
    }

    /** The newest backup of one mon that still READS and HOLDS species data; a
     * damaged snapshot is skipped, never preferred. */
    private static CompoundTag newestReadableBackup(String uuid) {
        Path dir = backupDir();
        if (!Files.isDirectory(dir) || uuid == null) return null;
        CompoundTag best = null;
        long bestTime = Long.MIN_VALUE;
        // The pattern "<uuid>.*.dat" matches every archive this class makes for the mon, whether
        // it was set aside as "corrupt" or as "withdrawn".
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, uuid + ".*.dat")) {
            for (Path file : files) {
                try {
                    CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    if (!tag.contains("Species")) continue;
                    long time = Files.getLastModifiedTime(file).toMillis();
                    // The newest file wins by its modification time, not by the millis in its
                    // name. On a tie, the first one listed is kept.
                    if (time > bestTime) {
                        bestTime = time;
                        best = tag;
                    }
                } catch (Exception ignored) {
                    // A damaged snapshot is skipped, never promoted.
                }
            }
        } catch (IOException e) {
            LOGGER.warn("[chest] could not read the backups folder", e);
        }
        return best;
    }

    /** The uuid a {@code <uuid>.dat} FILE NAME claims, lower-cased, or null for
     * anything that is not {@code <uuid>.dat}. */
    private static String uuidFromFileName(Path file) {
        String name = file.getFileName().toString();
        if (!name.endsWith(".dat")) return null;
        // Four characters are cut for ".dat", so "ABC.dat" gives "abc" and ".dat" alone gives
        // null.
        String stem = name.substring(0, name.length() - 4);
        return stem.isBlank() ? null : stem.toLowerCase(Locale.ROOT);
    }

    private static String shortUuid(String uuid) {
        // Labels show only the first 8 characters of a longer uuid.
        return uuid.length() <= 8 ? uuid : uuid.substring(0, 8);
    }

    // === slot math ==========================================================

    /** The stored Pokemon at an address, or null if that slot is empty. */
    public static Stored at(int box, int slot) {
        // Each call lists and scans the whole folder; the scan cache keeps repeated calls from
        // re-reading unchanged files.
        for (Stored stored : list()) {
            if (stored.box() == box && stored.slot() == slot) return stored;
        }
        return null;
    }

    // === deposit ============================================================

    /**
     * Deposit one Pokemon. Assigns the first free slot, stamps the chest keys, and
     * writes {@code pokemon/<uuid>.dat}. Refuses with {@link Result#FULL} if every
     * slot is taken.
     */
    public static Result deposit(CompoundTag mon, String worldName,
            PokemonShelf.Availability available) {
        return deposit(mon, worldName, available, -1);
    }

    /**
     * Deposit, preferring the first free slot of box {@code preferredBox} and
     * falling back to the first free slot anywhere only when that box is full.
     * {@code preferredBox} out of range means no preference.
     */
    public static Result deposit(CompoundTag mon, String worldName,
            PokemonShelf.Availability available, int preferredBox) {
        return deposit(mon, worldName, available, preferredBox, null);
    }

    /** Deposit with the chest HOME stamp explicit. */
    public static Result deposit(CompoundTag mon, String worldName,
            PokemonShelf.Availability available, int preferredBox, String homeWorldKey) {
        return deposit(mon, worldName, available, preferredBox, -1, homeWorldKey);
    }

    /** Deposit that prefers a SPECIFIC slot when {@code preferredSlot} is a free slot in box {@code preferredBox}.
     * If the exact slot is taken the fallback is the preferred-box-then-first-free rule, unchanged.
     * {@code preferredSlot} -1 means no slot preference. */
    public static Result deposit(CompoundTag mon, String worldName,
            PokemonShelf.Availability available, int preferredBox, int preferredSlot, String homeWorldKey) {
        if (!exists()) return Result.NOT_CREATED;

        List<Stored> all = list();
        // The preferred slot itself, when it is in range and free.
        boolean preferredFree = preferredBox >= 0 && preferredBox < BOXES
                && preferredSlot >= 0 && preferredSlot < SLOTS_PER_BOX;
        if (preferredFree) {
            for (Stored s : all) {
                if (s.box() == preferredBox && s.slot() == preferredSlot) { preferredFree = false; break; }
            }
        }
        // When the exact slot is unusable, the fallback still prefers preferredBox when that box
        // is in range.
        int[] free = preferredFree ? new int[]{preferredBox, preferredSlot} : firstFreeSlot(all, preferredBox);
        if (free == null) return Result.FULL;

        // The caller's compound is never changed; every stamp goes onto this copy.
        CompoundTag copy = mon.copy();
        PokemonShelf.shelve(copy, available);
        // Home-world stamp: the world the mon belongs to.
        WorldIdentity.stampHome(copy, homeWorldKey);
        copy.putInt(BOX_KEY, free[0]);
        copy.putInt(SLOT_KEY, free[1]);
        copy.putString(DEPOSITED_KEY, worldName == null ? "" : worldName);
        copy.putLong(DEPOSITED_AT_KEY, System.currentTimeMillis());

        // Without a UUID the file is named "unknown-<nanoTime>.dat" and no memory copy is kept.
        // With one, the name is the uuid, so depositing a uuid that is already in the chest
        // rewrites that same file.
        String uuid = copy.contains("UUID") ? uuidOf(copy) : null;
        Path file = pokemonDir().resolve(
                (uuid == null ? "unknown-" + System.nanoTime() : uuid) + ".dat");
        try {
            Files.createDirectories(pokemonDir());
            writeAtomically(file, copy);
            // This runs only after the chest file is written. rememberComplete logs its own
            // failures, so a failed memory copy still leaves the deposit at SUCCESS.
            rememberComplete(copy);
        } catch (IOException e) {
            LOGGER.error("[chest] could not write {}", file, e);
            return Result.IO_ERROR;
        }
        return Result.SUCCESS;
    }

    // === withdraw ===========================================================

    /**
     * Withdraw one Pokemon from the chest: a copy of the stored compound, unshelved
     * and re-shelved, with the chest keys removed. The file itself stays in place.
     *
     * <p>{@code hardBlockCheck}, given the species id, returns a reason string if the
     * species must not leave the chest, else null. A non-null reason refuses the
     * withdraw. Returns null when nothing is at that address, the file cannot be
     * read, or the withdraw is refused.
     */
    public static CompoundTag withdraw(int box, int slot,
            PokemonShelf.Availability available,
            Function<String, String> hardBlockCheck) {
        Stored stored = at(box, slot);
        if (stored == null) return null;
        CompoundTag mon = stored.mon();
        if (mon == null) return null;

        // The copy keeps the compound cached in Stored from picking up the changes below.
        mon = mon.copy();
        String blocker = hardBlockCheck == null
                ? null
                : hardBlockCheck.apply(mon.getString("Species"));
        // A refusal returns null, just like an empty slot or an unreadable file.
        if (blocker != null) return null; // leaves the mon in the chest

        PokemonShelf.unshelve(mon, available);
        // Re-apply the unlock so the identity is usable.
        PokemonShelf.shelve(mon, available);
        mon.remove(BOX_KEY);
        mon.remove(SLOT_KEY);
        mon.remove(DEPOSITED_KEY);
        mon.remove(DEPOSITED_AT_KEY);

        return mon;
    }

    /**
     * Remove a stored Pokemon without producing it. The file is archived, never
     * destroyed, so the removal stays reversible.
     */
    public static boolean release(int box, int slot) {
        Stored stored = at(box, slot);
        if (stored == null) return false;
        return archive(stored.file(), "withdrawn");
    }

    /** Move a file out of the live folder into {@code backups/}, stamped with the
     * reason and the time so two archives of the same file never collide. Never deletes. */
    public static boolean archive(Path file, String why) {
        try {
            Files.createDirectories(backupDir());
            Path target = backupDir().resolve(
                    file.getFileName().toString().replace(".dat", "")
                            + "." + why + "." + System.currentTimeMillis() + ".dat");
            Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("[chest] {} -> {}", file.getFileName(), target.getFileName());
            return true;
        } catch (IOException e) {
            LOGGER.error("[chest] could not archive {}", file, e);
            return false;
        }
    }

    public static Path backupDir() {
        return root().resolve("backups");
    }

    /** The live chest file for a uuid, {@code pokemon/<uuid>.dat}, or null for a null uuid. */
    public static Path fileFor(String uuid) {
        return uuid == null ? null : pokemonDir().resolve(uuid + ".dat");
    }

    /**
     * The first free slot, scanning box by box from the top. When {@code preferredBox}
     * is in range AND has a free slot, that box's first free slot is returned instead.
     * Returns {@code {box, slot}}, or null if every slot is occupied.
     */
    private static int[] firstFreeSlot(int preferredBox) {
        return firstFreeSlot(list(), preferredBox);
    }

    /** Same, against a caller-supplied listing, so the folder is not listed twice. */
    private static int[] firstFreeSlot(List<Stored> all, int preferredBox) {
        // Addresses outside the grid mark nothing. Two mons stamped with the same address mark
        // that slot once.
        boolean[][] taken = new boolean[BOXES][SLOTS_PER_BOX];
        for (Stored stored : all) {
            if (stored.box() >= 0 && stored.box() < BOXES
                    && stored.slot() >= 0 && stored.slot() < SLOTS_PER_BOX) {
                taken[stored.box()][stored.slot()] = true;
            }
        }
        // For example, if box 2 is preferred but full, the search starts over at box 0, slot 0.
        if (preferredBox >= 0 && preferredBox < BOXES) {
            for (int slot = 0; slot < SLOTS_PER_BOX; slot++) {
                if (!taken[preferredBox][slot]) return new int[]{preferredBox, slot};
            }
        }
        for (int box = 0; box < BOXES; box++) {
            for (int slot = 0; slot < SLOTS_PER_BOX; slot++) {
                if (!taken[box][slot]) return new int[]{box, slot};
            }
        }
        return null;
    }

    /**
     * Move one stored Pokemon to another slot in the chest - pure rearrangement,
     * nothing leaves the store. The move is a single in-place rewrite of the mon's
     * own file (its address is stamped inside it); the file name stays.
     */
    public static Result moveWithin(int fromBox, int fromSlot, int toBox, int toSlot) {
        Stored stored = at(fromBox, fromSlot);
        if (stored == null) return Result.NOT_FOUND;
        // An out-of-range target is NOT_FOUND, and an occupied target is FULL, as the Result docs
        // describe. The source needs no range check, since at() only matches stored addresses.
        if (toBox < 0 || toBox >= BOXES || toSlot < 0 || toSlot >= SLOTS_PER_BOX) return Result.NOT_FOUND;
        if (at(toBox, toSlot) != null) return Result.FULL;
        CompoundTag mon = stored.mon();
        if (mon == null) return Result.IO_ERROR;
        CompoundTag moved = mon.copy();
        moved.putInt(BOX_KEY, toBox);
        moved.putInt(SLOT_KEY, toSlot);
        try {
            // The mon's own file is rewritten, keeping its name; only the two address ints change.
            writeAtomically(stored.file(), moved);
            return Result.SUCCESS;
        } catch (IOException e) {
            LOGGER.error("[chest] could not move {} to box {} slot {}", stored.file(), toBox, toSlot, e);
            return Result.IO_ERROR;
        }
    }

    /** Plain compressed NBT write, but through a temp name and an atomic rename: a
     * crash mid-write leaves the old file or the new one, never a torn one. */
    private static void writeAtomically(Path file, CompoundTag tag) throws IOException {
        // For example, "abc.dat" is written as "abc.dat.writing" and then renamed over "abc.dat".
        Path temp = file.resolveSibling(file.getFileName() + ".writing");
        net.minecraft.nbt.NbtIo.writeCompressed(tag, temp);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicUnsupported) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // === memory copies ======================================================

    public static Path memoryDir() {
        return root().resolve("memory");
    }

    /** Keep a copy of the deposited mon under {@code memory/<uuid>.dat}, merged with
     * any readable earlier copy. Used by {@link #recover}. */
    private static void rememberComplete(CompoundTag mon) {
        String uuid = uuidOf(mon);
        if (uuid == null) return;
        try {
            Files.createDirectories(memoryDir());
            Path file = memoryDir().resolve(uuid + ".dat");
            CompoundTag record = mon.copy();
            // The address is removed so that a memory copy never claims a slot; recover takes the
            // address from a backup instead.
            record.remove(BOX_KEY);
            record.remove(SLOT_KEY);
            if (Files.isRegularFile(file)) {
                try {
                    CompoundTag existing = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    record = MemoryMerge.richer(existing, record);
                } catch (Exception unreadable) {
                    LOGGER.warn("[chest] memory for {} unreadable, replacing", uuid, unreadable);
                }
            }
            writeAtomically(file, record);
        } catch (IOException e) {
            LOGGER.error("[chest] could not write memory for {}", uuid, e);
        }
    }

    /** The memory copy of a mon, or null when there is none or it cannot be read. */
    public static CompoundTag recall(String uuid) {
        if (uuid == null) return null;
        Path file = memoryDir().resolve(uuid + ".dat");
        if (!Files.isRegularFile(file)) return null;
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (Exception unreadable) {
            LOGGER.warn("[chest] could not recall {}", uuid, unreadable);
            return null;
        }
    }

    /** The mon's uuid as a string - from an int-array UUID if present, else from a
     * string UUID (lower-cased) - or null when it has none. */
    static String uuidOf(CompoundTag mon) {
        try {
            // Any failure reading the int-array form falls through to the string form.
            if (mon.hasUUID("UUID")) return mon.getUUID("UUID").toString();
        } catch (Throwable ignored) {
            // Fall through to the string form.
        }
        String asString = mon.getString("UUID");
        return asString != null && !asString.isBlank() ? asString.toLowerCase(Locale.ROOT) : null;
    }

    /** Species id without its namespace, first letter capitalised; "?" when empty. */
    private static String prettySpecies(String speciesId) {
        String bare = speciesId == null ? "?" : speciesId;
        // Everything up to the first colon is removed, so "ns:eevee" becomes "Eevee".
        if (bare.contains(":")) bare = bare.substring(bare.indexOf(':') + 1);
        return bare.isEmpty() ? "?" : Character.toUpperCase(bare.charAt(0)) + bare.substring(1);
    }
}
