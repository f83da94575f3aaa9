// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.storage.adapter.flatfile;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public interface FileStoreAdapter<S> {
    S serialize(PokemonStore<?> store, RegistryAccess registryAccess);

    void save(Class<? extends PokemonStore<?>> storeClass, UUID uuid, S serialized);

    /** Stand-in: fills the store from its saved file; false when there is none. */
    boolean load(PokemonStore<?> store, RegistryAccess registryAccess);

    /**
     * Gzip NBT files {@code <root>/<store class, lower case>/<first 2 uuid chars>/<uuid>.dat} under
     * PokemonStoreManager.getSaveRoot(); with no root set nothing is read or written.
     */
    final class NbtFiles implements FileStoreAdapter<CompoundTag> {
        private static Path file(Class<?> storeClass, UUID uuid) {
            Path root = PokemonStoreManager.getSaveRoot();
            String id = uuid.toString();
            return root == null ? null : root.resolve(storeClass.getSimpleName().toLowerCase(Locale.ROOT))
                    .resolve(id.substring(0, 2)).resolve(id + ".dat");
        }

        @Override
        public CompoundTag serialize(PokemonStore<?> store, RegistryAccess registryAccess) {
            return store.saveToNBT(new CompoundTag(), registryAccess);
        }

        @Override
        public void save(Class<? extends PokemonStore<?>> storeClass, UUID uuid, CompoundTag serialized) {
            Path target = file(storeClass, uuid);
            if (target == null) return;
            try {
                Files.createDirectories(target.getParent());
                Path temp = target.resolveSibling(target.getFileName() + ".tmp");
                NbtIo.writeCompressed(serialized, temp);
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public boolean load(PokemonStore<?> store, RegistryAccess registryAccess) {
            Path source = file(store.getClass(), store.getUuid());
            if (source == null || !Files.isRegularFile(source)) return false;
            try {
                store.loadFromNBT(NbtIo.readCompressed(source, NbtAccounter.unlimitedHeap()), registryAccess);
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
