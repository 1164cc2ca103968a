// Stand-in for Changed's ProcessTransfur: each player's form and transfur progress, kept per player UUID
// (so the server player and the client player see one state); not the real class.
package net.ltxprogrammer.changed.process;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ltxprogrammer.changed.entity.variant.TransfurVariant;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessTransfur {
    private static final Logger LOGGER = LoggerFactory.getLogger("changed");
    /** Progress runs from 0 to 1; reaching 1 turns the player into the form the progress was heading for. */
    private static final float THRESHOLD = 1.0F;
    private static final float EPSILON = 1.0E-4F;

    private static final Map<UUID, State> PLAYERS = new ConcurrentHashMap<>();

    private static final class State {
        TransfurVariant variant;   // current form; null = human
        float progress;            // progress toward `toward`
        TransfurVariant toward;
    }

    private ProcessTransfur() {
    }

    private static State state(Player player) {
        return PLAYERS.computeIfAbsent(player.m_20148_(), id -> new State());
    }

    /** The player's form; empty while human. */
    public static Optional<TransfurVariant> getPlayerTransfurVariantSafe(Player player) {
        if (player == null) return Optional.empty();
        State s = PLAYERS.get(player.m_20148_());
        if (s == null) return Optional.empty();
        synchronized (s) {
            return Optional.ofNullable(s.variant);
        }
    }

    /** The player's transfur progress, 0 to 1. */
    public static float getPlayerTransfurProgress(Player player) {
        if (player == null) return 0F;
        State s = PLAYERS.get(player.m_20148_());
        if (s == null) return 0F;
        synchronized (s) {
            return s.progress;
        }
    }

    /**
     * Adds progress toward a form; at the threshold the player takes that form and progress restarts at 0.
     * Only players are transfurred here; false for anything else or a dead player.
     */
    public static boolean progressTransfur(LivingEntity entity, float amount, TransfurVariant variant) {
        if (!(entity instanceof Player player) || variant == null || player.m_21224_()) return false;
        State s = state(player);
        boolean turned;
        synchronized (s) {
            if (s.variant == variant) return true; // already in that form
            s.toward = variant;
            s.progress = Math.max(0F, s.progress + amount);
            turned = s.progress >= THRESHOLD - EPSILON;
            if (turned) {
                s.variant = variant;
                s.progress = 0F;
                s.toward = null;
            }
        }
        if (turned) {
            LOGGER.info("{} was transfurred into {}", player.m_36316_().getName(), variant);
        }
        return true;
    }

    /** Sets the player's form at once (null: human). */
    public static void setPlayerTransfurVariant(Player player, TransfurVariant variant) {
        if (player == null) return;
        State s = state(player);
        synchronized (s) {
            s.variant = variant;
            s.progress = 0F;
            s.toward = null;
        }
        LOGGER.info("{} form set to {}", player.m_36316_().getName(), variant == null ? "human" : variant);
    }

    /** Returns the player to human form and clears the progress. */
    public static void revertTransfur(Player player) {
        if (player == null) return;
        State s = PLAYERS.remove(player.m_20148_());
        if (s != null && s.variant != null) {
            LOGGER.info("{} returned to human form", player.m_36316_().getName());
        }
    }
}
