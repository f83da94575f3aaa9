package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Reading and writing a Cobblemon storage file other than the running world's.
 *
 * Every write keeps a timestamped backup, writes to a temp file, reads that temp
 * file back as a check and then replaces the original.
 */
public final class ForeignStoreFiles {

    /** Slots per PC box, and in the party. */
    public static final int BOX_SLOTS = 30;
    public static final int PARTY_SLOTS = 6;

    private ForeignStoreFiles() {
    }

    /** The whole save as its NBT root. */
    public static CompoundTag read(Path storeFile) throws IOException {
        return NbtIo.readCompressed(storeFile, NbtAccounter.unlimitedHeap());
    }

    /** What is at a slot, or null. With {@code party} the slot is read from the root itself. */
    public static CompoundTag slot(CompoundTag root, boolean party, int box, int slot) {
        CompoundTag container = party ? root : (root.contains("Box" + box) ? root.getCompound("Box" + box) : null);
        if (container == null || !container.contains("Slot" + slot)) {
            return null;
        }
        CompoundTag mon = container.getCompound("Slot" + slot);
        return mon.isEmpty() ? null : mon;
    }

    /** The mon's UUID as stored under "UUID", either as UUID tag or as text; null if absent or unreadable. */
    public static UUID uuidOf(CompoundTag mon) {
        try {
            if (mon != null && mon.hasUUID("UUID")) {
                return mon.getUUID("UUID");
            }
            String text = mon == null ? "" : mon.getString("UUID");
            return text.isBlank() ? null : UUID.fromString(text);
        } catch (Throwable unparseable) {
            return null;
        }
    }

    /**
     * Remove whatever sits at the stated address if its UUID still matches, and
     * return it; null when the slot no longer holds that Pokemon.
     */
    public static CompoundTag removeIfStill(Path storeFile, boolean party, int box, int slot, UUID expected)
            throws IOException {
        CompoundTag root = ForeignStoreFiles.read(storeFile);
        CompoundTag mon = slot(root, party, box, slot);
        if (mon == null || expected == null || !expected.equals(uuidOf(mon))) {
            return null; // Gone or replaced since the offer was read: refuse, file untouched.
        }
        CompoundTag container = party ? root : root.getCompound("Box" + box);
        container.remove("Slot" + slot);
        if (!party) {
            root.put("Box" + box, container);  // Put the edited box back into the root.
        }
        write(storeFile, root);
        return mon;
    }

    /**
     * Put a Pokemon into the file's PC: at the wanted box/slot if that is free,
     * otherwise in the first free slot. Returns {box, slot}, or null when the PC
     * is full.
     *
     * @throws AlreadyInStore when the file already holds a Pokemon with this UUID
     */
    public static int[] place(Path storeFile, CompoundTag mon, int wantBox, int wantSlot) throws IOException {
        CompoundTag root = ForeignStoreFiles.read(storeFile);
        // One UUID means one Pokemon: never seat a second copy.
        int[] already = find(root, uuidOf(mon));
        if (already != null) {
            throw new AlreadyInStore(storeFile, already);
        }
        int[] target = null;
        if (wantBox >= 0 && wantSlot >= 0 && wantSlot < BOX_SLOTS && root.contains("Box" + wantBox)
                && !root.getCompound("Box" + wantBox).contains("Slot" + wantSlot)) {
            target = new int[]{wantBox, wantSlot};
        }
        for (int box = 0; target == null && box < MinecraftSaveTransfer.boxCount(root); box++) {
            if (root.contains("Box" + box)) {
                CompoundTag boxTag = root.getCompound("Box" + box);
                for (int slot = 0; slot < BOX_SLOTS; slot++) {
                    if (!boxTag.contains("Slot" + slot)) {
                        target = new int[]{box, slot};
                        break;
                    }
                }
            }
        }
        if (target == null) {
            return null; // PC full: nothing written.
        }
        CompoundTag boxTag = root.getCompound("Box" + target[0]);
        boxTag.put("Slot" + target[1], mon.copy());
        root.put("Box" + target[0], boxTag);
        write(storeFile, root);
        return target;
    }

    /** Where in the file's PC a Pokemon with this UUID sits, as {box, slot}, or null. */
    public static int[] find(Path storeFile, UUID uuid) throws IOException {
        if (uuid == null) {
            return null;
        }
        return find(ForeignStoreFiles.read(storeFile), uuid);
    }

    /** The target file already holds a Pokemon with the same UUID, at {@link #at}. */
    public static final class AlreadyInStore extends IOException {

	public final int[] at;

	AlreadyInStore(Path storeFile, int[] at) {
	    super("that save already holds this Pokemon (box " + at[0] + " slot " + at[1] + " of "
		    + storeFile.getFileName() + ")");
	    this.at = at;
	}
    }

    private static int[] find(CompoundTag root, UUID uuid) {
	if (uuid == null) {
	    return null;
	}
	for (int box = 0; box < MinecraftSaveTransfer.boxCount(root); box++) {
	    if (root.contains("Box" + box)) {
		CompoundTag boxTag = root.getCompound("Box" + box);
		for (int slot = 0; slot < BOX_SLOTS; slot++) {
		    if (boxTag.contains("Slot" + slot)
			    && uuid.equals(uuidOf(boxTag.getCompound("Slot" + slot)))) {
			return new int[]{box, slot};
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Copy the original to a timestamped backup, write the new root to a temp
     * file, read that temp file back as a check, then move it over the original
     * (atomically where the file system allows).
     */
    public static void write(Path storeFile, CompoundTag root) throws IOException {
	Path backup = storeFile.resolveSibling(
		storeFile.getFileName() + ".presavetransfer." + System.currentTimeMillis() + ".bak");
	int n = 1;
	while (Files.exists(backup)) {
	    backup = storeFile.resolveSibling(storeFile.getFileName() + ".presavetransfer."
		    + System.currentTimeMillis() + "-" + n + ".bak");
	    n++;
	}
	Files.copy(storeFile, backup);
	Path temp = storeFile.resolveSibling(storeFile.getFileName() + ".writing");
	NbtIo.writeCompressed(root, temp);
	read(temp);
	try {
	    Files.move(temp, storeFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	} catch (IOException atomicUnsupported) {
	    Files.move(temp, storeFile, StandardCopyOption.REPLACE_EXISTING);
	}
    }
}
