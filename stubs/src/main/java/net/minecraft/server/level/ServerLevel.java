// Stand-in for Minecraft's ServerLevel: the server's flat level; its tick advances time and ticks
// every entity, posting Forge's living and player tick events. Not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    /**
     * Sends nothing; it returns count, not the number of players reached as Minecraft does.
     */
    public int m_8767_(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy,
                       double dz, double speed) {
        return count;
    }

    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        // Uses a fixed 64-block range and sends no volume, pitch or source; Minecraft's range
        // grows with volume.
        for (ServerPlayer p : m_6907_()) {
            if (p != except && p.m_20275_(x, y, z) < 64 * 64) {
                p.f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_7981_(sound), x, y, z));
            }
        }
    }

    /** One game tick of this level. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : allEntities()) {
            if (e.m_213877_()) continue;
            // These events are posted here, not inside the entity's own tick as in Forge;
            // canceling the living event skips e.tick().
            if (e instanceof Player p) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            boolean canceled = e instanceof LivingEntity le
                    && MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(le));
            if (!canceled) e.tick();
            if (e instanceof Player p) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
    }
}
