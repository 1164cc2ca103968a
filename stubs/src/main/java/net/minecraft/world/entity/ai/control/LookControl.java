// Stand-in for Minecraft's LookControl: records where the mob looks; not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.phys.Vec3;

public class LookControl {
    private Vec3 lookAt;

    public void m_24946_(double x, double y, double z) {
        lookAt = new Vec3(x, y, z);
    }

    public void m_24964_(Vec3 v) {
        lookAt = v;
    }

    public Vec3 lookAt() {
        return lookAt;
    }
}
