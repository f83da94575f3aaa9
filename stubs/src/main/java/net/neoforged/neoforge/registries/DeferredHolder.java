// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

/** Creates its value from the registered supplier on the first get(). */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final String name;
    private Supplier<? extends T> factory;
    private T value;

    protected DeferredHolder(String name, Supplier<? extends T> factory) {
        this.name = name;
        this.factory = factory;
    }

    public String getName() {
        return name;
    }

    @Override
    public synchronized T get() {
        if (factory != null) {
            value = factory.get();
            factory = null;
        }
        return value;
    }
}
