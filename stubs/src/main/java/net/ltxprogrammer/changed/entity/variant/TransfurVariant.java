// Stand-in for Changed's TransfurVariant (a form a creature or a transfurred player takes, tied to its latex
// entity type); not the real class.
package net.ltxprogrammer.changed.entity.variant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ltxprogrammer.changed.entity.ChangedEntity;
import net.ltxprogrammer.changed.process.ProcessTransfur;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class TransfurVariant {
    private static final Map<ResourceLocation, TransfurVariant> BY_ID = new LinkedHashMap<>();
    private static final Map<EntityType<?>, TransfurVariant> BY_TYPE = new HashMap<>();

    private final ResourceLocation formId;
    private final EntityType<? extends ChangedEntity> entityType;

    private TransfurVariant(ResourceLocation formId, EntityType<? extends ChangedEntity> entityType) {
        this.formId = formId;
        this.entityType = entityType;
    }

    /** Registers the form of a latex entity type (done by the Changed / addon bootstrap). */
    public static synchronized TransfurVariant register(ResourceLocation formId,
                                                        EntityType<? extends ChangedEntity> entityType) {
        TransfurVariant variant = new TransfurVariant(formId, entityType);
        BY_ID.put(formId, variant);
        BY_TYPE.put(entityType, variant);
        return variant;
    }

    public ResourceLocation getFormId() {
        return formId;
    }

    /** The latex entity type whose body this form uses. */
    public EntityType<? extends ChangedEntity> getEntityType() {
        return entityType;
    }

    /** The form of an entity: a latex creature's own form, or the form a transfurred player has (null if human). */
    public static TransfurVariant getEntityVariant(LivingEntity entity) {
        if (entity instanceof Player player) {
            return ProcessTransfur.getPlayerTransfurVariantSafe(player).orElse(null);
        }
        if (entity instanceof ChangedEntity) {
            synchronized (TransfurVariant.class) {
                return BY_TYPE.get(entity.m_6095_());
            }
        }
        return null;
    }

    /** Every registered form. */
    public static Stream<TransfurVariant> getPublicTransfurVariants() {
        List<TransfurVariant> all;
        synchronized (TransfurVariant.class) {
            all = new ArrayList<>(BY_ID.values());
        }
        return all.stream();
    }

    @Override
    public String toString() {
        return formId.toString();
    }
}
