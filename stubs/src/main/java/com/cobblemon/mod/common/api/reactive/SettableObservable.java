// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.reactive;

public class SettableObservable<T> {
    private volatile T value;

    public SettableObservable(T value) { this.value = value; }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
