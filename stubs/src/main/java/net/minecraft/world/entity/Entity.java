// Stand-in for Minecraft's Entity: position, motion, persistent data, riding, name; no physics or rendering. Not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ID_SEQ = new AtomicInteger();
    private final EntityType<?> type;
    protected Level level;
    private final int id = ID_SEQ.incrementAndGet();
    /** Derived from the entity id, so a session replays the same way. */
    protected UUID uuid = UUID.nameUUIDFromBytes(("entity:" + id).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private double x;
    private double y;
    private double z;
    private Vec3 motion = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean noGravity;
    private CompoundTag persistentData = new CompoundTag();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    private boolean customNameVisible;
    private float widthScale = 1f;
    private float heightScale = 1f;
    private float fallDistance;
    /** Set when velocity changed and must be sent to clients. */
    public boolean f_19812_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    // ---- position and motion ----

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public Vec3 m_20184_() {
        return motion;
    }

    public void m_20334_(double dx, double dy, double dz) {
        motion = new Vec3(dx, dy, dz);
    }

    public void setDeltaMovement(Vec3 v) {
        motion = v;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 m_20154_() {
        double yaw = Math.toRadians(-yRot);
        double pitch = Math.toRadians(-xRot);
        double c = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * c, Math.sin(pitch), Math.cos(yaw) * c);
    }

    public boolean m_20096_() {
        // Computed on each call: true with no level, at or below ground height, or just above a
        // non-air block; Minecraft reads a flag set by movement.
        return level == null || y <= level.groundY() + 1e-6 || !level.m_8055_(BlockPos.m_274561_(x, y - 0.05, z)).m_60795_();
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void m_183634_() {
        fallDistance = 0;
    }

    public float fallDistance() {
        return fallDistance;
    }

    public float m_20205_() {
        return type.width() * widthScale;
    }

    public float m_20206_() {
        return type.height() * heightScale;
    }

    /** Scales the entity's size (host helper, e.g. for a size attribute). */
    public void setSizeScale(float scale) {
        widthScale = scale;
        heightScale = scale;
    }

    public AABB m_20191_() {
        double w = m_20205_() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }

    public void m_20011_(AABB box) {
        m_6034_((box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2);
    }

    /**
     * Empty: the size is not recomputed, unlike Minecraft.
     */
    public void m_6210_() {
    }

    public double m_20188_() {
        // Eye height is 0.85 of height for every type, so a 1.8-tall player gets 1.53, not
        // Minecraft's 1.62.
        return y + m_20206_() * 0.85;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public double m_20275_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 v) {
        return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // ---- life ----

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    public void m_146870_() {
        if (removed) return;
        removed = true;
        m_8127_();
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
        if (level != null) level.removeEntity(this);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean m_5833_() {
        return false;
    }

    /** One game tick: motion is applied and damped (no collision, no pathfinding). */
    public void tick() {
        if (vehicle != null) {
            m_6034_(vehicle.x, vehicle.y + vehicle.m_20206_() * 0.75, vehicle.z);
            return;
        }
        // Minecraft's base Entity.tick moves nothing; here motion (1, 0.5, 0) in the air moves the
        // entity by that much and becomes (0.6, 0.42, 0), with horizontal speed times 0.6 and
        // vertical speed minus 0.08.
        if (motion.m_82556_() > 1e-7) {
            double ny = y + motion.f_82480_;
            if (level != null && ny < level.groundY()) ny = level.groundY();
            m_6034_(x + motion.f_82479_, ny, z + motion.f_82481_);
            double dy = noGravity || m_20096_() ? motion.f_82480_ * 0.5 : motion.f_82480_ - 0.08;
            motion = new Vec3(motion.f_82479_ * 0.6, m_20096_() && dy < 0 ? 0 : dy, motion.f_82481_ * 0.6);
        }
    }

    // ---- riding ----

    public boolean m_7998_(Entity vehicle, boolean force) {
        // Refuses while already riding and ignores force; Minecraft dismounts first and then rides
        // the new vehicle.
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    // ---- names ----

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component m_5446_() {
        return m_7755_();
    }

    public Component m_7770_() {
        return customName;
    }

    public void m_6593_(Component name) {
        customName = name;
    }

    public boolean m_20151_() {
        return customName != null;
    }

    public void m_20340_(boolean visible) {
        customNameVisible = visible;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + type + "]";
    }
}
