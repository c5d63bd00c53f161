/*
 * Builds the two chat command trees the mod exposes and registers them with Brigadier when Forge
 * raises its command registration event. /sporeai holds debug and recovery actions, each gated at
 * permission level 2, plus a subtree supplied by ManualDispatchCommands. /sporemind lets players
 * view, bind and rename minds, and gives level-2 sources control over per-mind AI routing and AI
 * profile edit permissions. Most executors first resolve the caller's active mind through
 * MindIdentityManager. They then read or write HiveWorldData, MultiMindWorldData or
 * MindAIAccessWorldData, always fetched from the overworld, so every dimension works on one shared
 * store. Handlers report through sendSuccess or sendFailure, and most return 1 when the action
 * happened and 0 when it was refused.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public class SporeCommands {

    /**
     * Runs whenever the server builds its command dispatcher. Both roots are registered here in
     * one pass, so any new subcommand must be chained into one of these two builders to exist at
     * all.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both register calls below use this one dispatcher; registering a literal that already
        // exists merges children into it rather than replacing it.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The /sporeai root itself has no requires clause; each debug literal carries its own
        // level-2 check, so a lower-level player can reach only what the ManualDispatchCommands
        // subtree allows.
        dispatcher.register(Commands.literal("sporeai")
                .then(ManualDispatchCommands.build())

                // ==========================================
                // 终极调试快捷指令 (OP 2级权限)
                // ==========================================

                // [强制修改心智好感度]
                .then(Commands.literal("affection")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(-100.0, 200.0))
                                .executes(ctx -> {
                                    // getPlayerOrException throws CommandSyntaxException for
                                    // non-player sources such as the console, and Brigadier
                                    // reports that as a command error, so these debug commands
                                    // work only when a player runs them.
                                    net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // The argument node already limits input to the range -100 to
                                    // 200, so val needs no further bounds check before it is
                                    // written.
                                    double val = DoubleArgumentType.getDouble(ctx, "value");
                                    // All reflective steps sit in one try: a missing method or
                                    // field, a mind object of the wrong shape, or a null mind all
                                    // end in the catch, which reports the exception message as a
                                    // failure.
                                    try {
                                        // 反射获取 HivemindAIController 中的私有方法 getMind
                                        java.lang.reflect.Method getMindMethod = HivemindAIController.class.getDeclaredMethod("getMind", net.minecraft.server.level.ServerPlayer.class);
                                        // setAccessible lets the private getMind be invoked;
                                        // passing null as the receiver below works only while
                                        // getMind is static, otherwise invoke throws and the catch
                                        // reports it.
                                        getMindMethod.setAccessible(true);
                                        Object mindObj = getMindMethod.invoke(null, player);

                                        // 反射获取心智对象中的 affection 字段并调用 set 方法
                                        java.lang.reflect.Field affectionField = mindObj.getClass().getDeclaredField("affection");
                                        affectionField.setAccessible(true);
                                        Object affectionObj = affectionField.get(mindObj);
                                        // getMethod, unlike getDeclaredField, finds public methods
                                        // including inherited ones, so set(double) may come from a
                                        // parent type of the affection holder.
                                        java.lang.reflect.Method setMethod = affectionObj.getClass().getMethod("set", double.class);
                                        setMethod.invoke(affectionObj, val);

                                        // After the live mind object is updated, the same value is
                                        // written to HiveWorldData keyed by the active mind and
                                        // the player's UUID, so both copies hold the value.
                                        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                                        UUID mindId = MindIdentityManager.resolveActiveMind(player);
                                        data.setStoredAffection(mindId, player.getUUID(), val);

                                        // Passing true broadcasts the feedback to other operators
                                        // as well as the caller, so forced debug changes are
                                        // visible to admins.
                                        ctx.getSource().sendSuccess(() -> Component.literal("§a[调试] 成功将你的心智好感度设为: " + val), true);
                                    } catch (Exception e) {
                                        ctx.getSource().sendFailure(Component.literal("§c[调试错误] 好感度修改失败: " + e.getMessage()));
                                    }
                                    return 1;
                                })))

                // [强制修改个人储备养分]
                .then(Commands.literal("nutrients")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1000000))
                                .executes(ctx -> {
                                    net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // The argument node limits the amount to 0 through 1,000,000,
                                    // so a negative balance cannot be set from here.
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());

                                    // setPlayerPoints overwrites the stored value rather than
                                    // adding, so running the command twice with 500 leaves 500,
                                    // not 1000.
                                    data.setPlayerPoints(player.getUUID(), amount); // 直接覆盖

                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[调试] 你的个人储备养分已被设为: " + amount), true);
                                    return 1;
                                })))

                // [强制设置蜂巢全局可用养分]
                .then(Commands.literal("hivepts")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1000000))
                                .executes(ctx -> {
                                    net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");

                                    // 先扣除当前全部点数，再加上目标值
                                    HiveBrain.INSTANCE.deductInfectionPoints(player, HiveBrain.INSTANCE.infectionPoints(player), true);
                                    HiveBrain.INSTANCE.addInfectionPoints(player, amount);

                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[调试] 蜂巢全局可用养分已被设为: " + amount), true);
                                    return 1;
                                })))

                .then(Commands.literal("reset")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> {
                            net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Without an active mind there is nothing to reset, so the command
                            // fails with 0 before touching any state.
                            UUID mindId = MindIdentityManager.resolveActiveMind(player);
                            if (mindId == null) {
                                ctx.getSource().sendFailure(Component.literal("§c[系统] 当前没有可连接的心智。"));
                                return 0;
                            }
                            // The reset is scoped to the one resolved mind ID; other minds on the
                            // server are not passed in.
                            HivemindAIController.wipeMemoryAndReset(player.serverLevel(), mindId);
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[调试] 当前心智及其护卫状态已独立清零重置！"), true);
                            return 1;
                        }))

                // [强制生成初始心智实体] /sporeai summon_initial_mind
                // 便捷别名：/sporeai summon_proto（行为完全一致）
                .then(Commands.literal("summon_initial_mind")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> summonInitialMind(ctx.getSource())))
                .then(Commands.literal("summon_proto")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> summonInitialMind(ctx.getSource())))

                .then(Commands.literal("recover")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("mind", StringArgumentType.greedyString()).executes(ctx -> MindEmergencyRecoveryService.recover(ctx.getSource(), StringArgumentType.getString(ctx, "mind")))))

                // [紧急救援后门] 心智实体缺失时，返还休眠的心智核心
                .then(Commands.literal("recover_totem")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> {
                            net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // World data is always taken from the overworld, whatever dimension
                            // the player is in.
                            HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                            UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
                            if (activeMindId == null) {
                                ctx.getSource().sendFailure(Component.literal("§c[系统] 当前没有可连接的心智。"));
                                return 0;
                            }

                            // A totem can only be issued for a mind whose metamorphosis state is
                            // STATE_HUMAN; every other state falls to the else branch and is
                            // refused.
                            if (data.getMetaState(activeMindId) == MetamorphosisManager.STATE_HUMAN) {
                                // 如果该心智的人形实体仍存活于世界上且未休眠，拒绝操作
                                boolean found = false;
                                // Scans every entity of every loaded level for a
                                // HumanoidMindEntity whose mind ID matches. The inner break leaves
                                // only the entity loop, so the found check after it is what stops
                                // the level loop. Entities in unloaded chunks are not seen and
                                // count as not found.
                                for (net.minecraft.server.level.ServerLevel lvl : player.server.getAllLevels()) {
                                    for (net.minecraft.world.entity.Entity e : lvl.getAllEntities()) {
                                        // ensureMindId is called on each humanoid entity met
                                        // during the scan, not only on the one that matches.
                                        if (e instanceof HumanoidMindEntity && activeMindId.equals(MindIdentityManager.ensureMindId(e))) {
                                            found = true; break;
                                        }
                                    }
                                    if (found) break;
                                }

                                // The refusal needs both conditions: a matching humanoid exists
                                // and it is not marked dormant. If no humanoid is found, or the
                                // found one is already dormant, a totem is issued.
                                if (found && !data.isMindGirlDormant(activeMindId)) {
                                    ctx.getSource().sendFailure(Component.literal("§c[系统] 拒绝操作！心智娘正好好地活在世界的某个角落，并没有战死！"));
                                    return 1;
                                }

                                // The dormant flag is written to world data before the item
                                // exists, so the stored state and the item agree once the totem is
                                // handed out.
                                data.setMindGirlDormant(activeMindId, true);

                                // The totem carries mind_girl_dormant and the mind's UUID as a
                                // string in its tag; that tag, not the display name, is what links
                                // the item to its mind.
                                ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
                                CompoundTag tag = new CompoundTag();
                                tag.putBoolean("mind_girl_dormant", true);
                                tag.putString("mind_id", activeMindId.toString());
                                totem.setTag(tag);
                                totem.setHoverName(Component.literal("§c休眠的心智核心").withStyle(net.minecraft.ChatFormatting.ITALIC));

                                // Inventory.add returns false when the stack does not fit, and in
                                // that case the totem is dropped into the world instead of being
                                // lost.
                                if (!player.getInventory().add(totem)) player.drop(totem, false);
                                ctx.getSource().sendSuccess(() -> Component.literal("§a[系统] 实体判定缺失，已强行凝聚休眠的心智核心并发放到背包。"), true);
                            } else {
                                ctx.getSource().sendFailure(Component.literal("§c[系统] 拒绝操作！心智尚未羽化为人形，不存在图腾状态！"));
                            }
                            return 1;
                        }))
                .then(Commands.literal("summon_sacrificer")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> {
                            net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
                            net.minecraft.server.level.ServerLevel level = player.serverLevel();

                            // 从注册表获取实体类型
                            net.minecraft.world.entity.EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(new net.minecraft.resources.ResourceLocation("spore:delusioner"));

                            if (type != null) {
                                // create can return null, and the instanceof check below rejects
                                // both null and a non-Mob result; in those cases nothing spawns
                                // and no message is sent.
                                net.minecraft.world.entity.Entity spawned = type.create(level);

                                if (spawned instanceof net.minecraft.world.entity.Mob sacrificer) {
                                    // 通过完整 NBT 读写将变种设为 0
                                   net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                                    // The variant is changed through a full NBT round trip: save
                                    // the current state without the id, overwrite the Variant int,
                                    // then load it back, so every other saved field keeps its
                                    // value. Entity.load also reads position, which is why moveTo
                                    // comes after it.
                                    sacrificer.saveWithoutId(tag);
                                    tag.putInt("Variant", 0);
                                    sacrificer.load(tag);

                                    net.minecraft.world.phys.Vec3 lookVec = player.getLookAngle();
                                    // The spawn point lies two blocks ahead along the horizontal
                                    // part of the look vector, at the player's own height. Looking
                                    // level along +Z gives a vector of (0, 0, 1), so the entity
                                    // appears at the player's position plus (0, 0, 2); looking
                                    // steeply down shrinks x and z, so it lands closer.
                                    net.minecraft.world.phys.Vec3 spawnPos = player.position().add(lookVec.x * 2.0D, 0.0D, lookVec.z * 2.0D);
                                    // The yaw is the player's yaw plus 180 degrees, so the entity
                                    // starts out facing the player; pitch is set to 0.
                                    sacrificer.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);

                                    // The helper mark and the two tags are applied before the
                                    // entity enters the world, so they are already present when it
                                    // first ticks.
                                    MindIdentityManager.markHelper(sacrificer, player);
                                    sacrificer.addTag("spore_sacrificer");
                                    sacrificer.addTag("spore_peaceful_helper");
                                    // Attack damage and movement speed are set to 0 and knockback
                                    // resistance to 1.0. Each attribute lookup can return null for
                                    // an entity type that lacks it, hence the checks.
                                    net.minecraft.world.entity.ai.attributes.AttributeInstance damageAttr = sacrificer.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
                                    if (damageAttr != null) damageAttr.setBaseValue(0.0D);
                                    net.minecraft.world.entity.ai.attributes.AttributeInstance speedAttr = sacrificer.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
                                    if (speedAttr != null) speedAttr.setBaseValue(0.0D);
                                    net.minecraft.world.entity.ai.attributes.AttributeInstance kbResistAttr = sacrificer.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
                                    if (kbResistAttr != null) kbResistAttr.setBaseValue(1.0D);
                                    // The 360-degree turn limits let the look control turn to the
                                    // player without a per-tick rotation cap.
                                    sacrificer.getLookControl().setLookAt(player, 360.0F, 360.0F);

                                    // addFreshEntity comes last so the entity joins the level with
                                    // its variant, position, tags and attributes already in place.
                                    level.addFreshEntity(sacrificer);
                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[调试] 已在前方强制召唤祭祀体。"), true);
                                }
                            }
                            return 1;
                        }))
        );

        // ==========================================
        // 玩家常用指令
        // ==========================================
        dispatcher.register(Commands.literal("sporemind")
                .then(Commands.literal("current")
                        .executes(ctx -> showCurrentMind(ctx.getSource())))
                .then(Commands.literal("list")
                        .executes(ctx -> listMinds(ctx.getSource())))
                .then(Commands.literal("bind")
                        .then(Commands.literal("nearest")
                                .executes(ctx -> bindNearestMind(ctx.getSource())))
                        .then(Commands.argument("mind", StringArgumentType.greedyString())
                                .executes(ctx -> bindMind(ctx.getSource(), StringArgumentType.getString(ctx, "mind")))))
                .then(Commands.literal("rename")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> renameMind(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("unit")
                        .then(Commands.literal("inspect")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .executes(ctx -> inspectUnitAffiliation(
                                                ctx.getSource(), EntityArgument.getEntity(ctx, "entity"))))))
                .then(MindConflictCommands.build())
                .then(Commands.literal("ai")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("current")
                                .executes(ctx -> showMindAIRouting(ctx.getSource())))
                        .then(Commands.literal("profiles")
                                .executes(ctx -> listMindAIProfiles(ctx.getSource())))
                        .then(Commands.literal("set")
                                .then(Commands.argument("providerProfile", StringArgumentType.string())
                                        .then(Commands.argument("requestProfile", StringArgumentType.string())
                                                .executes(ctx -> setMindAIRouting(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "providerProfile"),
                                                        StringArgumentType.getString(ctx, "requestProfile"))))))
                        .then(Commands.literal("clear")
                                .executes(ctx -> clearMindAIRouting(ctx.getSource())))
                        .then(Commands.literal("reload")
                                .executes(ctx -> reloadMindAIProfiles(ctx.getSource())))
                        .then(Commands.literal("permission")
                                .then(Commands.literal("mode")
                                        .then(Commands.literal("op_only")
                                                .executes(ctx -> setMindAIPermissionMode(
                                                        ctx.getSource(), MindAIProfilePermissionMode.OP_ONLY)))
                                        .then(Commands.literal("global_allowlist")
                                                .executes(ctx -> setMindAIPermissionMode(
                                                        ctx.getSource(), MindAIProfilePermissionMode.GLOBAL_ALLOWLIST)))
                                        .then(Commands.literal("per_mind_allowlist")
                                                .executes(ctx -> setMindAIPermissionMode(
                                                        ctx.getSource(), MindAIProfilePermissionMode.PER_MIND_ALLOWLIST)))
                                        .then(Commands.literal("hybrid")
                                                .executes(ctx -> setMindAIPermissionMode(
                                                        ctx.getSource(), MindAIProfilePermissionMode.HYBRID))))
                                .then(Commands.literal("global")
                                        .then(Commands.literal("grant")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(ctx -> setGlobalMindAIEditor(
                                                                ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), true))))
                                        .then(Commands.literal("revoke")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(ctx -> setGlobalMindAIEditor(
                                                                ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), false)))))
                                .then(Commands.literal("mind")
                                        .then(Commands.literal("grant")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .then(Commands.argument("mindId", StringArgumentType.string())
                                                                .executes(ctx -> setPerMindAIEditor(
                                                                        ctx.getSource(),
                                                                        EntityArgument.getPlayer(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "mindId"), true)))))
                                        .then(Commands.literal("revoke")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .then(Commands.argument("mindId", StringArgumentType.string())
                                                                .executes(ctx -> setPerMindAIEditor(
                                                                        ctx.getSource(),
                                                                        EntityArgument.getPlayer(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "mindId"), false)))))
                                        .then(Commands.literal("list")
                                                .executes(ctx -> listMindAIPermissions(ctx.getSource())))
                                        .then(Commands.literal("check")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .then(Commands.argument("mindId", StringArgumentType.string())
                                                                .executes(ctx -> checkMindAIPermission(
                                                                        ctx.getSource(),
                                                                        EntityArgument.getPlayer(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "mindId"))))))))));
    }

    /**
     * getPlayer returns null for non-player sources, so the description is built with a
     * possibly-null viewer; any source with level 2 can run it, and it always returns 1.
     */
    private static int inspectUnitAffiliation(CommandSourceStack source, Entity entity) {
        // MindAffiliationInspection composes the whole reply; this method only forwards it
        // unbroadcast.
        Component description = MindAffiliationInspection.describe(
                source.getServer(), source.getPlayer(), entity);
        source.sendSuccess(() -> description, false);
        return 1;
    }

    private static int showMindAIRouting(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        java.util.UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // The failure returns 0 before any world data is read.
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 路由] 当前没有已连接的心智。"));
            return 0;
        }
        HiveWorldData data = HiveWorldData.get(source.getServer().overworld());
        MindAIRoutingSelection selection = data.getMindAIRoutingSelection(mindId);
        // A missing selection, or a blank provider or request ID, is shown as global, meaning the
        // mind inherits the server-wide setting. A selection with provider fast and a blank
        // request prints provider=fast, request=global.
        String provider = selection == null || selection.providerProfileId().isBlank() ? "global" : selection.providerProfileId();
        String request = selection == null || selection.requestProfileId().isBlank() ? "global" : selection.requestProfileId();
        String mindName = data.getMindName(mindId);
        source.sendSuccess(() -> Component.literal(
                "§d[AI 路由] " + mindName + "（#" + MindIdentityManager.shortId(mindId)
                        + "） provider=" + provider + ", request=" + request), false);
        return 1;
    }

    private static int listMindAIProfiles(CommandSourceStack source) {
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        // Only the keys of the catalog's two profile maps are shown; an empty map prints a
        // placeholder saying only global can be used.
        String providers = catalog.providerProfiles().keySet().isEmpty()
                ? "(无，仅可使用 global)" : String.join(", ", catalog.providerProfiles().keySet());
        String requests = catalog.requestProfiles().keySet().isEmpty()
                ? "(无，仅可使用 global)" : String.join(", ", catalog.requestProfiles().keySet());
        source.sendSuccess(() -> Component.literal("§d[AI 路由] Provider profiles: §f" + providers), false);
        source.sendSuccess(() -> Component.literal("§d[AI 路由] Request profiles: §f" + requests), false);
        // The hint lists the spellings that normalizeAIProfileArgument turns into the empty
        // inherit value.
        source.sendSuccess(() -> Component.literal(
                "§8使用 global / inherit / - / 默认 表示继承全局配置。"), false);
        return 1;
    }

    private static int setMindAIRouting(CommandSourceStack source, String providerProfile, String requestProfile)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        java.util.UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 路由] 当前没有已连接的心智。"));
            return 0;
        }
        // Both arguments are normalized first, so global, inherit, - and 默认 all reach the service
        // as an empty string.
        String providerId = normalizeAIProfileArgument(providerProfile);
        String requestId = normalizeAIProfileArgument(requestProfile);
        HiveWorldData data = HiveWorldData.get(source.getServer().overworld());
        // The revision is read just before the mutation and passed as the expected revision. A
        // STALE_REVISION result means the stored revision no longer matched when the service
        // checked it, and the user is told to run the command again.
        long expectedRevision = data.getMindAIRoutingRevision(mindId);
        MindAIProfileMutationResult result = MindAIProfileSelectionService.mutateSelection(
                player, mindId, providerId, requestId, expectedRevision);
        // Every failure reason is turned into a message by one shared helper, which also supplies
        // the 0 return.
        if (!result.success()) return sendMindAIRoutingMutationFailure(source, result);
        // An empty ID is displayed as global, matching how showMindAIRouting prints an inherited
        // selection.
        String providerDisplay = providerId.isBlank() ? "global" : providerId;
        String requestDisplay = requestId.isBlank() ? "global" : requestId;
        source.sendSuccess(() -> Component.literal(
                "§a[AI 路由] 已更新当前心智：provider=" + providerDisplay + ", request=" + requestDisplay), true);
        return 1;
    }

    private static int clearMindAIRouting(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        java.util.UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 路由] 当前没有已连接的心智。"));
            return 0;
        }
        HiveWorldData data = HiveWorldData.get(source.getServer().overworld());
        long expectedRevision = data.getMindAIRoutingRevision(mindId);
        // Clearing is the same mutation with two empty IDs, which has the same effect as set
        // global global, and it goes through the same revision check.
        MindAIProfileMutationResult result = MindAIProfileSelectionService.mutateSelection(
                player, mindId, "", "", expectedRevision);
        if (!result.success()) return sendMindAIRoutingMutationFailure(source, result);
        source.sendSuccess(() -> Component.literal("§a[AI 路由] 当前心智已恢复继承全局 AI 配置。"), true);
        return 1;
    }

    private static int sendMindAIRoutingMutationFailure(CommandSourceStack source, MindAIProfileMutationResult result) {
        // The switch has no default, so these seven cases must cover every constant of the reason
        // enum; adding a constant will stop this from compiling until it gets a message. OK maps
        // to a generic line for an unsuccessful result that still carries OK.
        String message = switch (result.reason()) {
            case PROFILE_NOT_FOUND -> "§c[AI 路由] Profile 不存在。请使用 /sporemind ai profiles 查看可用 ID。";
            case STALE_REVISION -> "§e[AI 路由] 配置刚被其他管理员修改，请重新执行命令。";
            case ARCHIVED_MIND -> "§c[AI 路由] 归档心智为只读状态，不能修改 AI 配置。";
            case NO_PERMISSION -> "§c[AI 路由] 你没有修改这个心智 AI 配置的权限。";
            case MIND_NOT_FOUND -> "§c[AI 路由] 找不到这个心智。";
            case INVALID_REQUEST -> "§c[AI 路由] Profile ID 无效，只允许 1–64 位字母、数字、点、下划线或短横线。";
            case OK -> "§c[AI 路由] 未知修改失败。";
        };
        source.sendFailure(Component.literal(message));
        return 0;
    }

    private static int reloadMindAIProfiles(CommandSourceStack source) {
        // reloadGlobalProfiles returns the catalog it just loaded, so the counts reported describe
        // the new profile set, not the previous one.
        MindAIRoutingProfileCatalog catalog = MindAIRoutingRuntime.reloadGlobalProfiles();
        int providerCount = catalog.providerProfiles().size();
        int requestCount = catalog.requestProfiles().size();
        source.sendSuccess(() -> Component.literal(
                "§a[AI 路由] 已重新加载服务器 profile 配置："
                        + providerCount + " 个 Provider，" + requestCount + " 个 Request profile。"), true);
        return 1;
    }

    private static String normalizeAIProfileArgument(String value) {
        // Service normalization runs first; only if its output equals global or inherit (any
        // case), a single hyphen, or 默认 does the value become the empty inherit marker. GLOBAL
        // becomes empty, while a profile ID such as fast passes through unchanged.
        String clean = MindAIProfileSelectionService.normalizeProfileId(value);
        if (clean.equalsIgnoreCase("global") || clean.equalsIgnoreCase("inherit")
                || clean.equals("-") || clean.equals("默认")) return "";
        return clean;
    }

    private static int setMindAIPermissionMode(CommandSourceStack source, MindAIProfilePermissionMode mode) {
        // The new mode is set in memory and then saved, so it also lands in the config file. The
        // only gate is the level-2 requirement on the ai node.
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(mode);
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.save();
        source.sendSuccess(() -> Component.literal(
                "§a[AI 权限] 权限模式已切换为 " + mode.name() + "。"), true);
        return 1;
    }

    private static int setGlobalMindAIEditor(CommandSourceStack source, ServerPlayer target, boolean grant)
            throws CommandSyntaxException {
        // The acting player is passed along with the target's UUID, so the console cannot run
        // grant or revoke: getPlayerOrException fails first.
        ServerPlayer actor = source.getPlayerOrException();
        boolean changed = grant
                ? MindAIProfilePermissionService.grantGlobalEditor(actor, target.getUUID())
                : MindAIProfilePermissionService.revokeGlobalEditor(actor, target.getUUID());
        // A false result from the permission service is reported as no change, for example
        // granting someone who already holds the grant, and returns 0.
        if (!changed) {
            source.sendFailure(Component.literal("§e[AI 权限] 没有发生变化；该玩家可能已经处于目标授权状态。"));
            return 0;
        }
        String action = grant ? "授予" : "撤销";
        source.sendSuccess(() -> Component.literal(
                "§a[AI 权限] 已" + action + "玩家 " + target.getGameProfile().getName() + " 的全局 AI Profile 编辑权限。"), true);
        return 1;
    }

    private static int setPerMindAIEditor(CommandSourceStack source, ServerPlayer target, String mindQuery, boolean grant)
            throws CommandSyntaxException {
        ServerPlayer actor = source.getPlayerOrException();
        // The mind query is resolved against known and archived minds before any permission call,
        // so a typo fails here without touching access data.
        java.util.UUID mindId = resolveKnownMindId(source, mindQuery);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 权限] 找不到心智“" + mindQuery + "”。可使用完整 UUID、短 ID 或心智名称。"));
            return 0;
        }
        boolean changed = grant
                ? MindAIProfilePermissionService.grantMindEditor(actor, mindId, target.getUUID())
                : MindAIProfilePermissionService.revokeMindEditor(actor, mindId, target.getUUID());
        if (!changed) {
            source.sendFailure(Component.literal("§e[AI 权限] 没有发生变化；玩家可能已经处于目标授权状态。"));
            return 0;
        }
        // HiveWorldData is fetched only after the change succeeds, and only to print the mind's
        // name.
        HiveWorldData hive = HiveWorldData.get(source.getServer().overworld());
        String action = grant ? "授予" : "撤销";
        source.sendSuccess(() -> Component.literal(
                "§a[AI 权限] 已" + action + "玩家 " + target.getGameProfile().getName() + " 对 "
                        + hive.getMindName(mindId) + "（#" + MindIdentityManager.shortId(mindId) + "）的编辑权限。"), true);
        return 1;
    }

    private static int listMindAIPermissions(CommandSourceStack source) {
        ServerLevel overworld = source.getServer().overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        MindAIAccessWorldData access = MindAIAccessWorldData.get(overworld);
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        // Global editors are copied and sorted by UUID string, so the printed list has the same
        // order on every run.
        List<java.util.UUID> globalEditors = new ArrayList<>(access.getGlobalEditors());
        globalEditors.sort(Comparator.comparing(java.util.UUID::toString));
        source.sendSuccess(() -> Component.literal("§d[AI 权限] 模式：§f" + mode.name()), false);
        source.sendSuccess(() -> Component.literal("§d[AI 权限] 全局授权 UUID：§f"
                + (globalEditors.isEmpty() ? "(无)" : globalEditors.toString())), false);

        // Known and archived minds are merged into one set, so archived minds with editors are
        // listed too. Editor entries for a mind in neither set are not printed.
        Set<java.util.UUID> known = new HashSet<>(hive.getKnownMindIds());
        known.addAll(multi.getArchivedMindIds());
        List<java.util.UUID> sorted = new ArrayList<>(known);
        // Minds sort by name ignoring case, and ties are broken by UUID string, so two minds
        // sharing a name still appear in a fixed order.
        sorted.sort(Comparator.comparing((java.util.UUID id) -> hive.getMindName(id), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(java.util.UUID::toString));
        int listed = 0;
        for (java.util.UUID mindId : sorted) {
            List<java.util.UUID> editors = new ArrayList<>(access.getMindEditors(mindId));
            // Minds with no per-mind editors are skipped; the listed counter then decides whether
            // the placeholder line is printed.
            if (editors.isEmpty()) continue;
            editors.sort(Comparator.comparing(java.util.UUID::toString));
            String line = "§7- " + hive.getMindName(mindId) + " §8#" + MindIdentityManager.shortId(mindId)
                    + " §7=> §f" + editors;
            source.sendSuccess(() -> Component.literal(line), false);
            listed++;
        }
        if (listed == 0) source.sendSuccess(() -> Component.literal("§8[AI 权限] 没有单心智授权。"), false);
        return 1;
    }

    private static int checkMindAIPermission(CommandSourceStack source, ServerPlayer target, String mindQuery) {
        java.util.UUID mindId = resolveKnownMindId(source, mindQuery);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 权限] 找不到心智“" + mindQuery + "”。"));
            return 0;
        }
        ServerLevel overworld = source.getServer().overworld();
        MindAIAccessWorldData access = MindAIAccessWorldData.get(overworld);
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        // The OP, global and per-mind flags are shown side by side for diagnosis. The final
        // verdict comes from canEdit rather than being combined here, so this output always
        // matches what the service decides.
        boolean op = MindAIProfilePermissionService.canManagePermissions(target);
        boolean global = access.isGlobalEditor(target.getUUID());
        boolean perMind = access.isMindEditor(mindId, target.getUUID());
        boolean allowed = MindAIProfilePermissionService.canEdit(target, mindId);
        String line = "§d[AI 权限] " + target.getGameProfile().getName() + " -> #"
                + MindIdentityManager.shortId(mindId) + "：mode=" + mode.name()
                + ", OP=" + op + ", global=" + global + ", perMind=" + perMind + ", final=" + allowed;
        source.sendSuccess(() -> Component.literal(line), false);
        // The return value is 1 only when editing is allowed, so the command's result itself
        // reports the decision.
        return allowed ? 1 : 0;
    }

    private static java.util.UUID resolveKnownMindId(CommandSourceStack source, String query) {
        // A null source, null query or blank query returns null at once, before any world data is
        // loaded.
        if (source == null || query == null || query.isBlank()) return null;
        HiveWorldData hive = HiveWorldData.get(source.getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(source.getServer().overworld());
        Set<java.util.UUID> known = new HashSet<>(hive.getKnownMindIds());
        known.addAll(multi.getArchivedMindIds());
        String wanted = query.trim();
        // A query that parses as a full UUID is only checked for membership and never falls
        // through to short ID or name matching. Any other text throws IllegalArgumentException,
        // which sends it down the looser path.
        try {
            java.util.UUID exact = java.util.UUID.fromString(wanted);
            return known.contains(exact) ? exact : null;
        } catch (IllegalArgumentException ignored) {
        }
        // One leading # is stripped, so #x and x match the same short ID. Matching ignores case
        // and stops at the first hit in HashSet order, so which of several same-named minds is
        // returned is not fixed.
        if (wanted.startsWith("#")) wanted = wanted.substring(1);
        for (java.util.UUID mindId : known) {
            if (MindIdentityManager.shortId(mindId).equalsIgnoreCase(wanted)
                    || hive.getMindName(mindId).equalsIgnoreCase(wanted)) {
                return mindId;
            }
        }
        return null;
    }

    private static int showCurrentMind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        java.util.UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[系统] 当前没有可连接的心智。"));
            return 0;
        }
        // getDisplayName takes the server rather than the stored-name lookup used elsewhere, so
        // the name shown here is computed by MindIdentityManager.
        String name = MindIdentityManager.getDisplayName(source.getServer(), mindId);
        source.sendSuccess(() -> Component.literal(
                "§d[系统] 当前心智：" + name + "（#" + MindIdentityManager.shortId(mindId) + "）"), false);
        return 1;
    }

    private static int listMinds(CommandSourceStack source) {
        int count = 0;
        HiveWorldData data = HiveWorldData.get(source.getServer().overworld());
        source.sendSuccess(() -> Component.literal("§d[系统] 当前已加载的心智："), false);
        // Only loaded entities in loaded levels are seen; a mind whose entity sits in an unloaded
        // chunk is not listed.
        for (net.minecraft.server.level.ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!MindIdentityManager.isMindEntity(entity)) continue;
                // ensureMindId is called for each mind entity found, so every listed line has an
                // ID to print.
                java.util.UUID mindId = MindIdentityManager.ensureMindId(entity);
                String line = "§7- " + data.getMindName(mindId)
                        + " §8#" + MindIdentityManager.shortId(mindId)
                        + " §7[" + level.dimension().location() + " " + entity.blockPosition().toShortString() + "]";
                source.sendSuccess(() -> Component.literal(line), false);
                count++;
            }
        }
        if (count == 0) source.sendFailure(Component.literal("§8[系统] 没有已加载的心智实体。"));
        // The return value is the number of mind entities found, so a server with three loaded
        // minds makes the command return 3 and an empty scan returns 0.
        return count;
    }

    private static int bindNearestMind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Selecting and storing the nearest mind is done entirely inside bindNearest; null means
        // nothing was bound.
        java.util.UUID mindId = MindIdentityManager.bindNearest(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[系统] 当前维度没有已加载的心智。"));
            return 0;
        }
        return announceBinding(source, mindId);
    }

    private static int bindMind(CommandSourceStack source, String query) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        java.util.UUID mindId = MindIdentityManager.findMindByQuery(source.getServer(), query);
        // An unknown query and a refused bind give the same message, so the user cannot tell them
        // apart from the reply.
        if (mindId == null || !MindIdentityManager.bind(player, mindId)) {
            source.sendFailure(Component.literal("§c[系统] 找不到心智“" + query + "”。请先使用 /sporemind list。"));
            return 0;
        }
        return announceBinding(source, mindId);
    }

    /**
     * Both bind paths share this confirmation. It is not broadcast, since binding concerns only
     * the caller.
     */
    private static int announceBinding(CommandSourceStack source, java.util.UUID mindId) {
        String name = MindIdentityManager.getDisplayName(source.getServer(), mindId);
        source.sendSuccess(() -> Component.literal("§a[系统] 已连接到 " + name + "（#"
                + MindIdentityManager.shortId(mindId) + "）。后续对话和愿望都由它处理。"), false);
        return 1;
    }

    private static int renameMind(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The name is trimmed before the length check, so "  Aster  " is stored as Aster with
        // length 5, and an all-space name counts as blank.
        String clean = name == null ? "" : name.trim();
        // The length rule is checked before the mind is resolved, so an invalid name fails even
        // when no mind is connected.
        if (clean.isBlank() || clean.length() > 32) {
            source.sendFailure(Component.literal("§c[系统] 心智名称长度必须为 1–32 个字符。"));
            return 0;
        }
        java.util.UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[系统] 当前没有可连接的心智。"));
            return 0;
        }
        // The new name is written straight to HiveWorldData without a uniqueness check, so two
        // minds can share a name.
        HiveWorldData.get(source.getServer().overworld()).setMindName(mindId, clean);
        source.sendSuccess(() -> Component.literal("§a[系统] 当前心智已命名为“" + clean + "”。"), true);
        return 1;
    }

    /**
     * 在调用位置附近强制召唤一个初始心智（Spore Proto）。
     * 受 HiveConfig.MAX_MIND_COUNT 上限限制；调用者为玩家时会自动与新心智连接。
     */
    private static int summonInitialMind(CommandSourceStack source) {
        // 上限检查
        int current = HiveBrain.INSTANCE.countMindEntities(source.getServer());
        // The cap check refuses when the current count already equals or exceeds the maximum. With
        // a maximum of 3, a world with 3 minds is refused, while one with 2 proceeds and reports
        // 3/3 afterwards.
        int maximum = HiveConfig.MAX_MIND_COUNT.get();
        if (current >= maximum) {
            source.sendFailure(Component.literal(
                    "§c[系统] 无法召唤初始心智：当前世界已有 " + current + " 个心智，已达到配置上限 " + maximum + "。"));
            return 0;
        }

        ServerLevel level = source.getLevel();
        // BlockPos.containing floors each coordinate of the source position, so (10.7, 64.0, -3.2)
        // becomes (10, 64, -4); it is only a preferred spot passed to HiveBrain.
        BlockPos preferred = BlockPos.containing(source.getPosition());

        // Placement and entity creation happen inside HiveBrain, and a null result is the only
        // failure signal checked here.
        Mob proto = HiveBrain.INSTANCE.summonInitialMind(level, preferred);
        if (proto == null) {
            source.sendFailure(Component.literal("§c[系统] 初始心智召唤失败：附近没有安全生成位置，或 Spore Proto 实体不可用。"));
            return 0;
        }

        // ensureMindId gives the new entity an identity before any binding, so the ID printed
        // below is the same one the caller gets bound to.
        java.util.UUID mindId = MindIdentityManager.ensureMindId(proto);
        // Only a player source is bound to the new mind; console and command block sources just
        // summon it.
        if (source.getEntity() instanceof ServerPlayer player) {
            MindIdentityManager.bind(player, mindId);
        }

        // The count is taken again after spawning rather than computed as current plus one, so the
        // message shows what countMindEntities sees now.
        int updatedCount = HiveBrain.INSTANCE.countMindEntities(source.getServer());
        source.sendSuccess(() -> Component.literal(
                "§a[系统] 初始心智已在 X:" + proto.blockPosition().getX()
                        + " Y:" + proto.blockPosition().getY()
                        + " Z:" + proto.blockPosition().getZ()
                        + " 生成（当前 " + updatedCount + "/" + maximum + "，身份 #" + MindIdentityManager.shortId(mindId) + "）。"),
                true);
        return 1;
    }

}
