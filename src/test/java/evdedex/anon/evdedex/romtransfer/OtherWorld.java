package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Builds a world folder as Cobblemon saves one: level.dat and pokemon/pcstore/&lt;2 chars&gt;/&lt;player uuid&gt;.dat. */
public final class OtherWorld {
    /** The launcher's player, "Player" in offline mode. */
    public static final UUID PLAYER = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));

    private OtherWorld() {
    }

    /** A Pokemon compound with the keys Cobblemon reads first. */
    public static CompoundTag mon(String species, int level) {
        CompoundTag mon = new CompoundTag();
        mon.putUUID("UUID", UUID.randomUUID());
        mon.putString("Species", "cobblemon:" + species);
        mon.putString("FormId", "normal");
        mon.putInt("Level", level);
        return mon;
    }

    /** Writes world {@code dir} (level.dat named {@code name}) whose PC for {@code owner} holds {@code mons} in box 0, slot 0 on. */
    public static Path write(Path dir, String name, UUID owner, CompoundTag... mons) throws IOException {
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", name);
        data.putLong("RandomSeed", name.hashCode());
        CompoundTag level = new CompoundTag();
        level.put("Data", data);
        Files.createDirectories(dir);
        NbtIo.writeCompressed(level, dir.resolve("level.dat"));
        CompoundTag pc = new CompoundTag();
        pc.putInt("BoxCount", 30);
        for (int b = 0; b < 30; b++) pc.put("Box" + b, new CompoundTag());
        for (int i = 0; i < mons.length; i++) pc.getCompound("Box" + i / 30).put("Slot" + i % 30, mons[i]);
        Path store = storeFile(dir, owner);
        Files.createDirectories(store.getParent());
        NbtIo.writeCompressed(pc, store);
        return store;
    }

    public static Path storeFile(Path world, UUID owner) {
        return world.resolve("pokemon/pcstore/" + owner.toString().substring(0, 2) + "/" + owner + ".dat");
    }

    public static CompoundTag read(Path file) throws IOException {
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    }
}
