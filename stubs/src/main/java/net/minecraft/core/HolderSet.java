// Stand-in for Minecraft's HolderSet (the holders of one tag); not the real class.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> {
    final class Named<T> implements HolderSet<T> {
        private final List<Holder<T>> holders;

        public Named(List<Holder<T>> holders) {
            this.holders = holders;
        }

        public Stream<Holder<T>> m_203614_() {
            return holders.stream();
        }
    }
}
