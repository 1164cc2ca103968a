/*
 * Static helpers shared by the army's food logic. isEdible is the single edibility test, and
 * nearestFood uses it to filter dropped items inside a box around an entity. consume then eats
 * from the chosen drop and keeps the drop entity in sync. nutritionOf and meatOf give fixed
 * fallbacks (1 and air) instead of null, so callers need no null checks.
 */
package cn.ixvemex.changedarmy.army;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * 统一的"食物"判定/寻找/消耗工具。
 *
 * 食物判定只看 {@link ItemStack#m_41472_()}（是不是可食用物品），不解析具体营养。
 */
public final class FoodUtils {

    private FoodUtils() {}

    /** 堆叠是否为可食用物品。空栈返回 false，任何异常吞掉返回 false（当不可食）。 */
    public static boolean isEdible(ItemStack stack) {
        // The empty check comes first, so an empty stack never reaches the item lookup.
        if (stack.m_41619_()) {
            return false;
        }
        try {
            // Any Throwable from the item lookup counts as not edible, so one faulty item cannot
            // break a search.
            return stack.m_41720_().m_41472_();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 粗略营养值：取食物属性的营养值，下限为 1；无食物属性或出现异常时返回 1。
     */
    public static int nutritionOf(ItemStack stack, LivingEntity eater) {
        try {
            FoodProperties props = stack.getFoodProperties(eater);
            // Example: a food with nutrition 0 still yields 1, and a stack with no food properties
            // also yields 1, so the result is always at least 1.
            return props == null ? 1 : Math.max(1, props.m_38744_());
        } catch (Throwable t) {
            return 1;
        }
    }

    /** 动物对应的原版生肉物品；不在列表中的动物返回空气。 */
    public static Item meatOf(Animal animal) {
        if (animal instanceof Rabbit)  return Items.f_42697_;          // 兔肉
        if (animal instanceof Chicken) return Items.f_42581_;          // 生鸡肉
        if (animal instanceof Pig)     return Items.f_42485_;          // 生猪肉
        if (animal instanceof Cow)     return Items.f_42579_;          // 生牛肉
        if (animal instanceof Sheep)   return Items.f_42658_;          // 生羊肉
        // Air is the "no meat" sentinel, so callers should compare against it rather than null.
        return Items.f_41852_;                                         // 其余返回空气
    }

    /** 在 {@code range} 内找最近的掉落物食物；找不到返回 null。 */
    public static ItemEntity nearestFood(Level level, LivingEntity from, double range) {
        // The radius is raised to at least 4, and the vertical reach is capped at 8. Example:
        // range 20 gives a box 20 out horizontally and 8 vertically, while range 2 becomes 4 out
        // in all directions.
        double r = Math.max(4.0, range);
        AABB box = from.m_20191_().m_82377_(r, Math.min(r, 8.0), r);
        List<ItemEntity> items = level.m_6443_(ItemEntity.class, box,
                entity -> !entity.m_213877_() && isEdible(entity.m_32055_()));
        ItemEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = from.m_20280_(it);
            // d is squared distance, compared with r*r. Drops in the box corners that are farther
            // than r are rejected. On equal distances the first drop found is kept.
            if (d < bestDist && d <= r * r) {
                bestDist = d;
                best = it;
            }
        }
        return best;
    }

    /** 从掉落物中消耗 min(count, 栈上数量)，返回实际消耗数量（可能不足）。 */
    public static int consume(ItemEntity drop, int count) {
        ItemStack stack = drop.m_32055_();
        // Example: count 5 on a stack of 3 takes 3; a count of 0 or less takes nothing and returns
        // 0.
        int take = Math.min(count, stack.m_41613_());
        if (take <= 0) return 0;
        stack.m_41774_(take);
        // An emptied stack discards the drop entity. Otherwise the shrunken stack is written back
        // to the drop.
        if (stack.m_41619_()) {
            drop.m_146870_();
        } else {
            drop.m_32045_(stack);
        }
        return take;
    }

    /** 方块周围的搜索包围盒（水平 r、垂直 min(r,8)）。 */
    public static AABB around(BlockPos pos, double r) {
        // Same box shape as nearestFood, but with no minimum radius.
        return new AABB(pos).m_82377_(r, Math.min(r, 8.0), r);
    }
}
