// Stand-in for Minecraft's Holder (a registered value and the tags it carries); not the real class.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    boolean m_203656_(TagKey<T> tag);

    T value();
}
