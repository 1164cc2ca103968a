package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.fml.common.Mod;

/**
 * 兵种系统核心 —— 征召、装备管理。
 */
@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    /** 维持吞噬夺得的装备：身穿槽位，以及手锁时的主手。 */
    private static void secureDevourGear(net.minecraft.server.level.ServerPlayer player, CompoundTag d) {
        // Entries are compounds of "Slot" plus "Item". Slot names with the "INV:" prefix are
        // loose-inventory entries and are never re-equipped.
        net.minecraft.nbt.ListTag take = d.m_128437_("changedarmy_devour_take", 10);
        if (take.isEmpty()) {
            return;
        }
        boolean dirty = false;
        for (int i = 0; i < take.size(); i++) {
            CompoundTag e = take.m_128728_(i);
            String slotName = e.m_128461_("Slot");
            if (slotName.startsWith("INV:")) {
                continue; // 背包窃取项无身穿/手持，不需维持
            }
            if ("MAINHAND".equals(slotName)) {
                // The main hand is only maintained while the hand-lock byte is exactly 1. Once
                // secureHand demotes the entry it clears the lock, so that entry is skipped from
                // then on.
                if (d.m_128445_("changedarmy_handlock") == 1) {
                    dirty |= secureHand(player, d, take, i, e);
                }
            } else {
                EquipmentSlot slot = slotOf(slotName);
                if (slot != null) {
                    dirty |= secureSlot(player, d, take, i, slotName, slot, e);
                }
            }
        }
        // The list is written back under its key so the stored data carries the updated "Item" and
        // "Slot" values.
        if (dirty) {
            d.m_128365_("changedarmy_devour_take", take);
        }
    }

    /** 维持一个装备槽：同类认回、槽被占时收回附近同款掉落物、空槽补回。 */
    private static boolean secureSlot(net.minecraft.server.level.ServerPlayer player, CompoundTag d,
                                      net.minecraft.nbt.ListTag take, int i, String slotName,
                                      EquipmentSlot slot, CompoundTag e) {
        ItemStack want = ItemStack.m_41712_(e.m_128469_("Item"));
        if (want.m_41619_()) {
            return false;
        }
        ItemStack cur = player.m_6844_(slot);
        // Same item with the same NBT needs nothing. Same item with changed NBT, such as worn
        // durability, is recorded so later refills copy the current state rather than the
        // original.
        if (!cur.m_41619_() && ItemStack.m_41656_(cur, want)) {
            if (!ItemStack.m_150942_(cur, want)) {
                e.m_128365_("Item", saveStack(cur)); // 同类但 NBT 有变 → 认回
                return true;
            }
            return false;
        }
        if (!cur.m_41619_()) {
            // 槽被他物占据：附近有同款（绑定诅咒）掉落物则收进背包，否则不动
            ItemStack stray = absorbNearby(player, want);
            if (stray == null) {
                return false;
            }
            // Inventory add shrinks rest by whatever fits. The entry then records only the part
            // that did not fit.
            ItemStack rest = stray.m_41777_();
            player.m_150109_().m_36054_(rest);
            if (!rest.m_41619_()) {
                e.m_128365_("Item", saveStack(rest));
            }
            return true;
        }
        // 槽位空：优先收回掉落物（绑定诅咒），其次背包同款，最次用本物补；补回次数过多则降为背包项。
        ItemStack found = absorbNearby(player, want);
        if (found == null) {
            found = takeFromInventory(player, want);
        }
        if (found == null) {
            // bumpHeal returns 1 on the first refill, so the 25th refill of this slot demotes the
            // entry instead. If the demote fails because the inventory is full, the slot stays
            // empty and the count keeps growing.
            if (bumpHeal(d, slotName) > 24) {
                return demoteEntry(player, take, i, slotName, want);
            }
            found = want.m_41777_();
        }
        player.m_8061_(slot, found);
        e.m_128365_("Item", saveStack(found));
        return true;
    }

    /** 主手（持械）维持：同款在选中格直接认回，否则找散落/背包同款收回，缺失补本物。 */
    private static boolean secureHand(net.minecraft.server.level.ServerPlayer player, CompoundTag d,
                                      net.minecraft.nbt.ListTag take, int i, CompoundTag e) {
        ItemStack want = ItemStack.m_41712_(e.m_128469_("Item"));
        if (want.m_41619_()) {
            return false;
        }
        net.minecraft.world.entity.player.Inventory inv = player.m_150109_();
        ItemStack cur = inv.m_8020_(inv.f_35977_);
        if (!cur.m_41619_() && ItemStack.m_41656_(cur, want)) {
            if (!ItemStack.m_150942_(cur, want)) {
                e.m_128365_("Item", saveStack(cur)); // 同类但 NBT 有变 → 认回
                return true;
            }
            return false;
        }
        // 选中格非本物：旧的挪进背包，找同款（散落优先）持于主手
        ItemStack found = absorbNearby(player, want);
        if (found != null) {
            // The dropped entity has already been removed by absorbNearby. Storing the stack in
            // the entry lets a later pass recreate it from the record.
            if (!putInSelected(player, found)) {
                e.m_128365_("Item", saveStack(found)); // 背包满放不下：记下此件，下轮再补
                return true;
            }
            e.m_128365_("Item", saveStack(inv.m_8020_(inv.f_35977_)));
            return true;
        }
        // Slots 0 to 35 are the main inventory including the hotbar. The selected slot cannot
        // match here, because a matching selected stack returned earlier.
        for (int s = 0; s < 36; s++) {
            ItemStack in = inv.m_8020_(s);
            if (!in.m_41619_() && ItemStack.m_41656_(in, want)) {
                // The old selected stack is copied into slot s before the found stack takes the
                // selected slot. The two items therefore swap places and nothing is lost.
                inv.m_6836_(s, cur.m_41777_());
                inv.m_6836_(inv.f_35977_, in);
                inv.m_6596_();
                e.m_128365_("Item", saveStack(in));
                return true;
            }
        }
        if (bumpHeal(d, "MAINHAND") > 24) {
            // 多次补回仍失 → 解除手锁，降为背包项
            d.m_128344_("changedarmy_handlock", (byte) 0);
            return demoteEntry(player, take, i, "MAINHAND", want);
        }
        // If no free slot is available for the displaced item, nothing changes and the refill
        // count still rises.
        if (!putInSelected(player, want.m_41777_())) {
            return false;
        }
        e.m_128365_("Item", saveStack(inv.m_8020_(inv.f_35977_)));
        return true;
    }

    // —— 授予装备维持：真人形态下把授予件卸进背包并移出清单；
    //    非真人时空槽补回（加绑定诅咒），同款但 NBT 有变则认回。
    private static void secureSuppliedGear(ServerPlayer player, CompoundTag d) {
        ListTag list = d.m_128437_("changedarmy_supplied", 10);
        if (list.isEmpty()) {
            d.m_128473_("changedarmy_supplied");
            return;
        }
        boolean human = ChangedIntegration.isHumanForm(player);
        boolean dirty = false;
        boolean releasedOne = false;
        // The loop runs backwards because entries are removed by index while iterating.
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag e = list.m_128728_(i);
            String slotName = e.m_128461_("Slot");
            EquipmentSlot slot = slotOf(slotName);
            ItemStack want = ItemStack.m_41712_(e.m_128469_("Item"));
            if (slot == null) {
                list.remove(i);
                dirty = true;
            } else {
                ItemStack cur = player.m_6844_(slot);
                if (human) {
                    if (!cur.m_41619_() && ItemStack.m_41656_(cur, want)) {
                        // The slot is emptied before the add. Any leftover that the inventory
                        // cannot take is worn again, and the entry is kept so a later pass
                        // retries.
                        player.m_8061_(slot, ItemStack.f_41583_);
                        ItemStack rest = cur.m_41777_();
                        try {
                            player.m_150109_().m_36054_(rest);
                        } catch (Throwable ignored) {
                        }
                        if (rest.m_41619_()) {
                            list.remove(i);
                            dirty = true;
                            releasedOne = true;
                        } else {
                            // 背包放不下：剩余的穿回原槽
                            player.m_8061_(slot, rest);
                        }
                    } else {
                        // In human form, an entry whose item is no longer in its slot is dropped
                        // without any action.
                        list.remove(i);
                        dirty = true;
                    }
                } else if (cur.m_41619_()) {
                    ItemStack found = absorbNearby(player, want);
                    if (found == null) {
                        found = takeFromInventory(player, want);
                    }
                    if (found == null) {
                        found = want.m_41777_();
                    }
                    // Refills get the binding curse. absorbNearby only reclaims cursed drops, so a
                    // dropped refill can be picked back up later.
                    bindCurse(found);
                    player.m_8061_(slot, found);
                    e.m_128365_("Item", saveStack(found));
                    dirty = true;
                } else if (ItemStack.m_41656_(cur, want) && !ItemStack.m_150942_(cur, want)) {
                    e.m_128365_("Item", saveStack(cur));
                    dirty = true;
                }
            }
        }
        if (releasedOne) {
            player.m_5661_(Component.m_237115_("changedarmy.msg.suppliedremoved").m_130940_(ChatFormatting.GREEN),
                    false);
        }
        if (dirty) {
            if (list.isEmpty()) {
                d.m_128473_("changedarmy_supplied");
            } else {
                d.m_128365_("changedarmy_supplied", list);
            }
        }
    }

    // —— 以真人形态了结吞噬：evac == 1 时自有件回身、夺得件还给夺取者（未还完则下次再试）；
    //    否则卸下身上的夺得件，收进背包或丢出。了结后清除全部吞噬标记。
    private static void resolveDevourAsHuman(ServerLevel level, ServerPlayer player, CompoundTag d, byte evac) {
        // When not everything could be returned, the method exits before the markers are cleared.
        // The devour state then persists and this runs again.
        if (evac == 1) {
            restoreOwnToBody(player, d);
            boolean done = returnTakeToTaker(level.m_7654_(), player, d);
            if (!done) {
                return;
            }
        } else {
            net.minecraft.nbt.ListTag take = d.m_128437_("changedarmy_devour_take", 10);
            for (int i = 0; i < take.size(); i++) {
                CompoundTag e = take.m_128728_(i);
                String slotName = e.m_128461_("Slot");
                if (slotName.startsWith("INV:")) {
                    continue; // 背包窃取项不在身上，跳过
                }
                ItemStack st = ItemStack.m_41712_(e.m_128469_("Item"));
                if (st.m_41619_()) continue;
                if ("MAINHAND".equals(slotName)) {
                    net.minecraft.world.entity.player.Inventory inv = player.m_150109_();
                    ItemStack cur = inv.m_8020_(inv.f_35977_);
                    if (!cur.m_41619_() && ItemStack.m_41656_(cur, st)) {
                        inv.m_6836_(inv.f_35977_, ItemStack.f_41583_);
                        inv.m_6596_();
                        stowOrDrop(level, player, cur);
                    }
                } else {
                    EquipmentSlot slot = slotOf(slotName);
                    if (slot == null) continue;
                    ItemStack cur = player.m_6844_(slot);
                    if (!cur.m_41619_() && ItemStack.m_41656_(cur, st)) {
                        player.m_8061_(slot, ItemStack.f_41583_);
                        stowOrDrop(level, player, cur);
                    }
                }
            }
            player.m_5661_(Component.m_237115_("changedarmy.msg.devourreleased").m_130940_(ChatFormatting.GRAY),
                    false);
        }
        // All devour and hand-lock markers are removed only once the devour is fully resolved.
        d.m_128473_("changedarmy_devour_pending");
        d.m_128473_("changedarmy_devour_own");
        d.m_128473_("changedarmy_devour_take");
        d.m_128473_("changedarmy_devour_taker");
        d.m_128473_("changedarmy_devour_heal");
        d.m_128473_("changedarmy_handlock");
        d.m_128473_("changedarmy_handlock_item");
    }

    /** 把暂存的自有装备尽量塞回背包，放不下的留在清单里。 */
    private static void giveBackOwn(ServerPlayer player, CompoundTag d) {
        if (!d.m_128441_("changedarmy_devour_own")) {
            return;
        }
        ListTag own = d.m_128437_("changedarmy_devour_own", 10);
        boolean dirty = false;
        // The loop runs backwards because giveEntry removes fully stowed entries by index.
        for (int i = own.size() - 1; i >= 0; i--) {
            if (giveEntry(player, own, i)) {
                dirty = true;
            }
        }
        if (dirty) {
            if (own.isEmpty()) {
                d.m_128473_("changedarmy_devour_own");
            } else {
                d.m_128365_("changedarmy_devour_own", own);
            }
        }
    }

    /**
     * True when the key is absent or its list holds no entries.
     */
    private static boolean giveOwnEmpty(CompoundTag d) {
        return !d.m_128441_("changedarmy_devour_own") || d.m_128437_("changedarmy_devour_own", 10).isEmpty();
    }

    /** 自有装备优先穿回原槽，槽被占则改进背包。 */
    private static void restoreOwnToBody(ServerPlayer player, CompoundTag d) {
        if (!d.m_128441_("changedarmy_devour_own")) {
            return;
        }
        ListTag own = d.m_128437_("changedarmy_devour_own", 10);
        // The loop runs backwards for index removal. Entries with an unknown slot or an empty item
        // are discarded.
        for (int i = own.size() - 1; i >= 0; i--) {
            CompoundTag e = own.m_128728_(i);
            EquipmentSlot slot = slotOf(e.m_128461_("Slot"));
            ItemStack st = ItemStack.m_41712_(e.m_128469_("Item"));
            if (slot != null && !st.m_41619_()) {
                if (player.m_6844_(slot).m_41619_()) {
                    player.m_8061_(slot, st);
                    own.remove(i);
                } else {
                    // giveEntry may keep the entry with a remainder when the inventory is full.
                    giveEntry(player, own, i);
                }
            } else {
                own.remove(i);
            }
        }
        if (own.isEmpty()) {
            d.m_128473_("changedarmy_devour_own");
        } else {
            d.m_128365_("changedarmy_devour_own", own);
        }
    }

    /** 夺得件还给仍存活的夺取者（穿回空槽），否则交给玩家背包；全部了结时返回 true。 */
    private static boolean returnTakeToTaker(MinecraftServer server, ServerPlayer player, CompoundTag d) {
        if (!d.m_128441_("changedarmy_devour_take")) {
            return true;
        }
        // A malformed UUID string, or a taker that is dead or not an army member, yields null.
        // Every entry then goes to the player's inventory.
        Mob taker = findTakerMob(server, d.m_128461_("changedarmy_devour_taker"));
        ListTag take = d.m_128437_("changedarmy_devour_take", 10);
        for (int i = take.size() - 1; i >= 0; i--) {
            CompoundTag e = take.m_128728_(i);
            String slotName = e.m_128461_("Slot");
            EquipmentSlot slot = slotOf(slotName);
            ItemStack st = ItemStack.m_41712_(e.m_128469_("Item"));
            if (slot != null && !st.m_41619_()) {
                if (taker != null && taker.m_6844_(slot).m_41619_()) {
                    taker.m_8061_(slot, st);
                    // A drop chance of 0 keeps the returned piece from dropping when the taker
                    // dies.
                    taker.m_21409_(slot, 0.0F);
                    take.remove(i);
                } else {
                    giveEntry(player, take, i);
                }
            } else {
                take.remove(i);
            }
        }
        // Returns false while any entry remains, and the remainder is kept for the next attempt.
        if (take.isEmpty()) {
            d.m_128473_("changedarmy_devour_take");
            return true;
        }
        d.m_128365_("changedarmy_devour_take", take);
        return false;
    }

    private static Mob findTakerMob(MinecraftServer server, String uuid) {
        try {
            UUID u = UUID.fromString(uuid);
            // Every loaded level is searched, because the taker may be in another dimension.
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_8791_(u) instanceof Mob m && m.m_6084_() && isArmyMember(m)) {
                    return m;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 把清单第 i 项放进背包；全部放下（或项为空）时移除该项并返回 true，否则记下剩余。 */
    private static boolean giveEntry(ServerPlayer player, ListTag list, int i) {
        // An empty item counts as delivered. If add throws, the entry is left untouched and false
        // is returned.
        CompoundTag e = list.m_128728_(i);
        ItemStack st = ItemStack.m_41712_(e.m_128469_("Item"));
        if (st.m_41619_()) {
            list.remove(i);
            return true;
        }
        ItemStack rest = st.m_41777_();
        try {
            player.m_150109_().m_36054_(rest);
        } catch (Throwable ignored) {
            return false;
        }
        if (rest.m_41619_()) {
            list.remove(i);
            return true;
        }
        e.m_128365_("Item", saveStack(rest));
        return false;
    }

    /** 把装备件放进背包并把该项槽名改成 "INV:" 前缀，不再按穿戴维持。 */
    private static boolean demoteEntry(ServerPlayer player, ListTag take, int i, String slotName, ItemStack piece) {
        // The entry is renamed only when the whole piece fits. Otherwise it keeps its slot name
        // and false is returned.
        ItemStack rest = piece.m_41777_();
        try {
            player.m_150109_().m_36054_(rest);
        } catch (Throwable ignored) {
            return false;
        }
        if (!rest.m_41619_()) {
            return false;
        }
        CompoundTag e = take.m_128728_(i);
        // The prefix is added once. "HEAD" becomes "INV:HEAD", and "INV:HEAD" stays "INV:HEAD".
        e.m_128359_("Slot", "INV:" + (slotName.startsWith("INV:") ? slotName.substring(4) : slotName));
        return true;
    }

    /** 放进选中格；选中格原有他物时先挪到空位，无空位则失败。 */
    private static boolean putInSelected(ServerPlayer player, ItemStack piece) {
        Inventory inv = player.m_150109_();
        ItemStack cur = inv.m_8020_(inv.f_35977_);
        // A same-item stack in the selected slot is simply overwritten. A different item needs a
        // free slot from 0 to 35, and -1 or anything outside that range fails.
        if (!cur.m_41619_() && !ItemStack.m_41656_(cur, piece)) {
            int free = inv.m_36062_();
            if (free < 0 || free >= 36) {
                return false;
            }
            inv.m_6836_(free, cur.m_41777_());
        }
        inv.m_6836_(inv.f_35977_, piece.m_41777_());
        inv.m_6596_();
        return true;
    }

    private static ItemStack takeFromInventory(ServerPlayer player, ItemStack want) {
        Inventory inv = player.m_150109_();
        // Only the first matching slot is used, and its whole count is taken. Null means nothing
        // was removed.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && ItemStack.m_41656_(s, want)) {
                ItemStack out = inv.m_7407_(i, s.m_41613_());
                inv.m_6596_();
                return out.m_41619_() ? null : out;
            }
        }
        return null;
    }

    /** 收回附近 3.5 格内带绑定诅咒的同款掉落物（移除实体，返回其副本）。 */
    private static ItemStack absorbNearby(ServerPlayer player, ItemStack want) {
        if (player.m_9236_() instanceof ServerLevel sl) {
            // The box is the player's bounding box grown 3.5 blocks on every side. Only live,
            // same-item drops carrying the binding curse qualify, and the first match is taken.
            List<ItemEntity> items = sl.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(3.5),
                    ie -> !ie.m_213877_() && ItemStack.m_41656_(ie.m_32055_(), want)
                    && hasBindingCurse(ie.m_32055_()));
            if (!items.isEmpty()) {
                ItemEntity it = items.get(0);
                ItemStack s = it.m_32055_().m_41777_();
                it.m_146870_();
                return s;
            }
            return null;
        }
        return null;
    }

    /** 该槽补回次数 +1 并返回新值。 */
    private static int bumpHeal(CompoundTag d, String slotName) {
        // A missing heal tag comes back as a fresh compound, so it is put back every time. The
        // count for a new slot starts at 1.
        CompoundTag h = d.m_128469_("changedarmy_devour_heal");
        int n = h.m_128451_(slotName) + 1;
        h.m_128405_(slotName, n);
        d.m_128365_("changedarmy_devour_heal", h);
        return n;
    }

    private static void bindCurse(ItemStack s) {
        try {
            if (!hasBindingCurse(s)) {
                // Level 1 is added only when absent, so repeated refills never stack the curse.
                s.m_41663_(Enchantments.f_44975_, 1);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasBindingCurse(ItemStack s) {
        try {
            return EnchantmentHelper.m_44843_(Enchantments.f_44975_, s) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean devourListHasSlot(ListTag list, String slotName) {
        for (int i = 0; i < list.size(); i++) {
            if (slotName.equals(list.m_128728_(i).m_128461_("Slot"))) {
                return true;
            }
        }
        return false;
    }

    private static CompoundTag entryOf(String slotName, ItemStack st) {
        CompoundTag e = new CompoundTag();
        e.m_128359_("Slot", slotName);
        e.m_128365_("Item", saveStack(st));
        return e;
    }

    /**
     * On failure an empty tag is returned. That loads as an empty stack, which callers treat as
     * nothing to maintain.
     */
    private static CompoundTag saveStack(ItemStack st) {
        CompoundTag c = new CompoundTag();
        try {
            st.m_41739_(c);
            return c;
        } catch (Throwable ignored) {
            return new CompoundTag();
        }
    }

    /**
     * Unknown names, including "INV:"-prefixed ones, map to null.
     */
    private static EquipmentSlot slotOf(String name) {
        EquipmentSlot slot;
        switch (name) {
            case "HEAD":
                slot = EquipmentSlot.HEAD;
                break;
            case "CHEST":
                slot = EquipmentSlot.CHEST;
                break;
            case "LEGS":
                slot = EquipmentSlot.LEGS;
                break;
            case "FEET":
                slot = EquipmentSlot.FEET;
                break;
            case "MAINHAND":
                slot = EquipmentSlot.MAINHAND;
                break;
            case "OFFHAND":
                slot = EquipmentSlot.OFFHAND;
                break;
            default:
                slot = null;
                break;
        }
        return slot;
    }

    /** 生物类型 id 在配置的征召名单中（不区分大小写）。 */
    private static boolean isConscriptable(Mob m) {
        // A null or empty id list makes no mob conscriptable.
        List<? extends String> ids = ArmyConfig.conscriptionIds.get();
        if (ids != null && !ids.isEmpty()) {
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(m.m_6095_());
            if (key == null) {
                return false;
            }
            String full = key.toString().toLowerCase(Locale.ROOT);
            for (String s : ids) {
                // Ids are compared as whole registry names after trimming and lowercasing. For
                // example, " Minecraft:Zombie " matches "minecraft:zombie".
                if (s != null && full.equals(s.trim().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** 把生物收编进招募者所在小队：继承小队与主人、清除仇恨、短暂再生并播放粒子。 */
    private static void conscript(Mob v, Mob recruiter) {
        try {
            CompoundTag rt = recruiter.getPersistentData();
            CompoundTag vt = v.getPersistentData();
            // Squad and owner are copied from the recruiter, so the new member follows the same
            // squad and owner.
            vt.m_128405_("changedarmy_squad", rt.m_128451_("changedarmy_squad"));
            vt.m_128359_("changedarmy_owner", rt.m_128461_("changedarmy_owner"));
            vt.m_128350_("changedarmy_satiation", 20.0F);
            vt.m_128344_("changedarmy_conscript", (byte) 1);
            v.m_21530_();
            // Clearing the target stops an ongoing attack on the former allies.
            v.m_6710_(null);
            // 200 ticks is 10 seconds at amplifier 1. The effect is ambient and has no particles.
            v.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 1, true, false));
            index(v);
            if (v.m_9236_() instanceof ServerLevel wsl) {
                // Ten particles are spread 0.4 by 0.6 by 0.4 around a point 1 block above the
                // mob's feet.
                wsl.m_8767_(ParticleTypes.f_123771_, v.m_20185_(), v.m_20186_() + 1.0, v.m_20189_(), 10, 0.4, 0.6, 0.4,
                        0.05);
            }
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] {} \u88ab\u540c\u5316\u6536\u7f16\u8fdb\u5c0f\u961f {}",
                    v.m_7755_().getString(), Integer.valueOf(vt.m_128451_("changedarmy_squad")));
        } catch (Throwable ignored) {
        }
    }
}
