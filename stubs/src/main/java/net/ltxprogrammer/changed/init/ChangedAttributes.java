// Stand-in for Changed's attributes: changed:entity_size (a size multiplier, 1 = normal); not the real class.
package net.ltxprogrammer.changed.init;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ChangedAttributes {
    public static final Attribute ENTITY_SIZE = Attributes.register("changed:entity_size", 1.0);

    private ChangedAttributes() {
    }
}
