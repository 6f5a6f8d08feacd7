// Stand-in for Minecraft's Holder: a registry entry and the key it was registered under.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    final class Reference<T> implements Holder<T> {
        private ResourceKey<T> key;
        private final T value;

        public Reference(T value) { this.value = value; }

        public void bindKey(ResourceKey<T> key) { this.key = key; }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value: " + value);
            return key;
        }

    }
}
