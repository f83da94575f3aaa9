// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PokemonStoreManager storage = new PokemonStoreManager();

    private Cobblemon() {}

    public PokemonStoreManager getStorage() { return storage; }
}
