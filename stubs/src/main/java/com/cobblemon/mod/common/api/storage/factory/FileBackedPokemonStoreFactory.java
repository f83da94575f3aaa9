// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.storage.factory;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.adapter.flatfile.FileStoreAdapter;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.core.RegistryAccess;

/** Caches one PC and one party per player, loaded through the adapter on first use. */
public class FileBackedPokemonStoreFactory<S> {
    private final FileStoreAdapter<S> adapter;
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Cobblemon store saver");
        t.setDaemon(true);
        return t;
    });
    private final Map<UUID, PCStore> pcs = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();

    public FileBackedPokemonStoreFactory(FileStoreAdapter<S> adapter) { this.adapter = adapter; }

    public PCStore getPC(UUID uuid, RegistryAccess registryAccess) {
        return pcs.computeIfAbsent(uuid, u -> loaded(new PCStore(u), registryAccess));
    }

    public PlayerPartyStore getParty(UUID uuid, RegistryAccess registryAccess) {
        return parties.computeIfAbsent(uuid, u -> loaded(new PlayerPartyStore(u), registryAccess));
    }

    private <T extends PokemonStore<?>> T loaded(T store, RegistryAccess registryAccess) {
        adapter.load(store, registryAccess);
        return store;
    }

    public boolean isCached(PokemonStore<?> store) {
        return pcs.get(store.getUuid()) == store || parties.get(store.getUuid()) == store;
    }

    /** Stand-in: writes every cached store now. */
    @SuppressWarnings("unchecked")
    public void saveAll(RegistryAccess registryAccess) {
        List<PokemonStore<?>> all = new ArrayList<>(pcs.values());
        all.addAll(parties.values());
        for (PokemonStore<?> store : all) {
            adapter.save((Class<? extends PokemonStore<?>>) store.getClass(), store.getUuid(), adapter.serialize(store, registryAccess));
        }
    }

    /** Stand-in: forgets the cached stores (the next get loads from the files again). */
    public void clear() {
        pcs.clear();
        parties.clear();
    }
}
