/*
 * Drives a per-mind metamorphosis story as a state machine stored in HiveWorldData, keyed by the
 * mind's UUID. Offerings and the empty-hand trigger move a mind from STATE_NONE to STATE_AWAITING.
 * processMetaDecision then reads the AI's verdict and sets STATE_READY or falls back to
 * STATE_NONE. From READY, interceptProtoDeath replaces the dying core with a floating cocoon
 * (STATE_HATCHING), and tickCocoon, called once per tick, renders the siege, checks the cocoon's
 * survival and hatches it (STATE_HUMAN) once the stored hatch tick is reached.
 * repairIncompletePreparation is called at most entry points so a mind in AWAITING or READY
 * without all three offerings drops back to NONE.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Stateless holder of static entry points; all progress lives in HiveWorldData, so every method
 * takes the data object and the mind id it resolves or reads from an entity.
 */
public class MetamorphosisManager {

    /**
     * Values of the per-mind meta state; only the transitions listed in the overview are made
     * here, and no method moves a mind backwards from STATE_HUMAN.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_AWAITING = 1; // 等待AI抉择
    public static final int STATE_READY = 2;    // AI开恩，等待玩家拔剑
    public static final int STATE_HATCHING = 3; // 茧化进行中
    public static final int STATE_HUMAN = 4;    // 已完成

    /**
     * Sends the particle to each player of the level within range instead of broadcasting once,
     * passing true to m_8624_ for every recipient.
     */
    private static void sendGlobal(ServerLevel sl, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : sl.m_6907_()) {
            // 65536 is 256 squared, so against a squared distance this limits recipients to
            // players within 256 blocks of the emission point.
            if (player.m_20275_(x, y, z) < 65536.0) {
                sl.m_8624_(player, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * Filter for the hatching absorption: only spore entities that are not themselves minds
     * qualify, and a helper is absorbed only by the mind it serves.
     */
    private static boolean canAbsorbForMind(Mob spore, UUID transformingMindId) {
        if (spore == null || transformingMindId == null || !HiveBrain.isSporeEntity(spore)) {
            return false;
        }
        // Mind entities are excluded first, so a mind body in the area is never consumed as
        // nutrients.
        if (MindIdentityManager.isMindEntity(spore)) {
            return false;
        }

        // A spore bound to a helper mind is absorbed only when that helper mind is the one
        // transforming; a spore bound to any other mind is left alone.
        UUID helperMindId = MindIdentityManager.getHelperMindId(spore);
        if (helperMindId != null) {
            return transformingMindId.equals(helperMindId);
        }

        // Unbound spores are absorbed unless the collection from m_19880_ contains "spore_helper",
        // which keeps generic helpers safe.
        return !spore.m_19880_().contains("spore_helper");
    }

    /**
     * True only when the same mind id holds all three offering flags; a null id always yields
     * false.
     */
    private static boolean hasAllOfferings(HiveWorldData data, UUID mindId) {
        return mindId != null
                && data.hasSacrificedTotem(mindId)
                && data.hasSacrificedStar(mindId)
                && data.hasSacrificedDragonEgg(mindId);
    }

    /**
     * Resets AWAITING or READY to NONE when the offerings are incomplete, so a mind cannot sit in
     * a later stage without them; NONE, HATCHING and HUMAN are left untouched.
     */
    private static void repairIncompletePreparation(HiveWorldData data, UUID mindId) {
        if (mindId == null || hasAllOfferings(data, mindId)) {
            return;
        }
        int state = data.getMetaState(mindId);
        // Only the two preparation states are reset, because once hatching has started the cocoon
        // lifecycle in tickCocoon owns the state.
        if (state == STATE_AWAITING || state == STATE_READY) {
            data.setMetaState(mindId, STATE_NONE);
        }
    }

    /**
     * 玩家祭品判定
     */
    public static void onItemSacrificed(ServerPlayer player, ItemStack item, HiveWorldData data, double affection) {
        // The offering is credited to the player's active mind; without one, or with the feature
        // disabled, nothing is recorded.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !HiveConfig.ENABLE_METAMORPHOSIS.get()) return;
        // The repair runs before the state check so that a stale AWAITING or READY without
        // offerings becomes NONE and offerings can be accepted again.
        repairIncompletePreparation(data, mindId);
        // Offerings are accepted only in STATE_NONE; during any later stage the item is ignored
        // and nothing is recorded.
        if (data.getMetaState(mindId) != STATE_NONE) return;

        boolean isSacrificeItem = false;

        // Each of the three items sets its own flag once; a repeat gives a different message but
        // still counts as an offering, so the completion check below runs again.
        if (item.m_150930_(Items.f_42747_)) {
            if (!data.hasSacrificedTotem(mindId)) {
                data.setSacrificedTotem(mindId, true);
                player.m_5661_(Component.m_237113_("§d[心智] 不死的图腾……这违背了生物生老病死的规律。很有趣的养分，我收下了。").m_130940_(ChatFormatting.ITALIC), false);
            } else {
                player.m_5661_(Component.m_237113_("§d[心智] 不死的规则我已经解析过了，不需要再浪费了。").m_130940_(ChatFormatting.ITALIC), false);
            }
            // Marks that the held item was one of the three offerings, as opposed to any other
            // item.
            isSacrificeItem = true;
        } else if (item.m_150930_(Items.f_42686_)) {
            if (!data.hasSacrificedStar(mindId)) {
                data.setSacrificedStar(mindId, true);
                player.m_5661_(Component.m_237113_("§d[心智] 极为恐怖的能量核心……你竟然能弄到这种东西？我感觉我体内的菌丝在沸腾。").m_130940_(ChatFormatting.ITALIC), false);
            } else {
                player.m_5661_(Component.m_237113_("§d[心智] 这种狂暴的能量一个就足够了，多了我会爆掉的。").m_130940_(ChatFormatting.ITALIC), false);
            }
            isSacrificeItem = true;
        } else if (item.m_150930_(Items.f_42104_)) {
            if (!data.hasSacrificedDragonEgg(mindId)) {
                data.setSacrificedDragonEgg(mindId, true);
                player.m_5661_(Component.m_237113_("§d[心智] 龙蛋？！这里面蕴含着世界霸主最纯粹的初始生命力……天哪，有了它，我甚至能重塑一具完美的躯体！").m_130940_(ChatFormatting.ITALIC), false);
            } else {
                player.m_5661_(Component.m_237113_("§d[心智] 你是怎么弄到第二颗的").m_130940_(ChatFormatting.ITALIC), false);
            }
            isSacrificeItem = true;
        }

        // Items that are not offerings end here without touching the state or sending the
        // readiness hints.
        if (!isSacrificeItem) return;

        // 祭品齐聚后，还需好感足够且已获救才会进入最终提问（与最后投入的是哪件祭品无关）
        if (hasAllOfferings(data, mindId)) {
            // The affection threshold is checked before the rescue flag, so a player lacking both
            // only sees the affection message.
            if (affection < HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get()) {
                player.m_5661_(Component.m_237113_("§8[心智的低语] 神物的能量已经足够了……但我还不敢将命运交给你……我们的羁绊还不够深……").m_130940_(ChatFormatting.ITALIC), true);
                return;
            }
            // The rescue flag is the last gate; only when all offerings, enough affection and a
            // rescue are present does the question fire.
            if (!data.hasRescued(mindId)) {
                player.m_5661_(Component.m_237113_("§8[心智的低语] 神物的能量已经足够了……但我还需要一个契机……一个能让我为你打破生死规则的契机……").m_130940_(ChatFormatting.ITALIC), true);
                return;
            }
            // Reaching this line moves the mind to AWAITING, which also blocks further offerings
            // through the state check above.
            triggerFinalQuestion(player, data, mindId);
        }
    }

    /** 空手触发：祭品齐聚、好感足够且已获救时进入最终提问 */
    public static boolean tryTriggerWithEmptyHand(ServerPlayer player, HiveWorldData data, double affection) {
        // Same gates as the offering path, in one condition, for when the player interacts without
        // an item; the boolean tells the caller whether the question was raised.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !HiveConfig.ENABLE_METAMORPHOSIS.get()) return false;
        repairIncompletePreparation(data, mindId);
        if (data.getMetaState(mindId) != STATE_NONE) return false;
        // Any missing requirement returns false with no message, unlike the offering path, which
        // explains which requirement is missing.
        if (!hasAllOfferings(data, mindId) || affection < HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get() || !data.hasRescued(mindId)) {
            return false;
        }
        triggerFinalQuestion(player, data, mindId);
        return true;
    }

    /**
     * Enters AWAITING and poses the question whose answer the AI later classifies through
     * buildOverridePrompt and processMetaDecision.
     */
    private static void triggerFinalQuestion(ServerPlayer player, HiveWorldData data, UUID mindId) {
        // The state is set before any message is sent, so the next AI reply already uses the
        // AWAITING prompt.
        data.setMetaState(mindId, STATE_AWAITING);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12556_, SoundSource.HOSTILE, 1.0f, 0.5f);

        // Both branches lead to the same state; only the flavour line differs, chosen by the
        // dragon egg flag.
        if (data.hasSacrificedDragonEgg(mindId)) {
            player.m_5661_(Component.m_237113_("§4[心智] 下界之星、不死图腾，加上龙蛋那无尽的生机……这违背生死的悖论力量，足够帮我摆脱祂的控制了").m_130940_(ChatFormatting.ITALIC), false);
        } else {
            player.m_5661_(Component.m_237113_("§4[心智] 好痛……你给我的这些禁忌力量在我的核心里燃烧，我也许能重塑我的肉身").m_130940_(ChatFormatting.ITALIC), false);
        }
        player.m_5661_(Component.m_237113_("§4[心智] 我终于可以摆脱这副丑陋的肉块了，那个时候你还会和我在一起吗").m_130940_(ChatFormatting.ITALIC), false);
        player.m_5661_(Component.m_237113_("§4[心智] 你……愿意亲手用剑刺穿我的核心，并且在我最脆弱的时候，哪怕与全世界为敌也要保护我吗？").m_130940_(ChatFormatting.BOLD), false);
    }

    /**
     * Builds the AI prompt that replaces the normal one during the story, with instructions chosen
     * by the current meta state followed by the recent conversation.
     */
    public static String buildOverridePrompt(ServerPlayer player, ConversationMemory conversation, HiveWorldData data) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        StringBuilder sb = new StringBuilder();
        sb.append("【！！！！当前处于最高优先级命运剧情阶段！！！！】\n");
        sb.append("不要理会玩家打怪或获得的普通物品！专注眼前的命运抉择！\n");
        sb.append("你现在的状态：\n");

        // Only the AWAITING branch asks the AI for a meta_decision; its three labels are the
        // strings processMetaDecision matches.
        if (data.getMetaState(mindId) == STATE_AWAITING) {
            sb.append("你刚刚向玩家提出了请求：是否愿意亲手击碎你丑陋的肉块核心，并保护你结茧羽化变成人。\n");
            sb.append("现在，请阅读玩家刚才说的话，分析他的态度：\n");
            sb.append("- 如果他坚定、愿意接纳你，请必须在返回的JSON中设置 \"meta_decision\": \"ACCEPT\"\n");
            sb.append("- 如果他懦弱、退缩、犹豫不决，设置 \"meta_decision\": \"COWARD\"\n");
            sb.append("- 如果他嘲讽你、把你当怪物，设置 \"meta_decision\": \"BETRAYAL\"\n");
        } else if (data.getMetaState(mindId) == STATE_READY) {
            sb.append("你已经解除了防御，正在等待玩家拔剑击碎你的肉块核心！\n");
            sb.append("请用极其期待、信任，又带点害怕的语气，催促他立刻对你挥剑！\n");
        } else if (data.getMetaState(mindId) == STATE_HATCHING) {
            sb.append("你现在正在半空中的【猩红血茧】中痛苦地重塑人类身体！女族长的肃清大军正在疯狂攻击你的血茧！\n");
            sb.append("请用极其虚弱、恐惧、痛苦的声音，哭求玩家保护好茧，绝对不能让茧被打破！\n");
        }

        // The speaker label in the conversation history changes once the mind has reached
        // STATE_HUMAN.
        String botName = data.getMetaState(mindId) == STATE_HUMAN ? "心智娘" : "心智";
        sb.append("\n========== 最近对话 ==========\n");
        sb.append(conversation.toPrompt(botName));
        // The JSON template defaults meta_decision to NONE, which processMetaDecision does not
        // match, so an undecided reply leaves the mind in AWAITING.
        sb.append("\n【最终输出要求】\n只返回JSON：\n{\n  \"respond\": true,\n  \"response\": \"填入你的剧本台词\",\n  \"mood\": \"CALM\",\n  \"emotion_intensity\": 100,\n  \"meta_decision\": \"NONE\"\n}\n");
        return sb.toString();
    }

    /**
     * Applies the AI's classified answer; it acts only while the mind is AWAITING, so late or
     * repeated decisions are ignored.
     */
    public static void processMetaDecision(String decision, ServerPlayer player, HiveWorldData data) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // Without an active mind, or outside AWAITING, the decision is dropped silently.
        if (mindId == null || data.getMetaState(mindId) != STATE_AWAITING) return;
        // Re-checks offerings because they could have been lost since the question; the repair
        // then drops the mind to NONE while the recorded flags are left as they are.
        if (!hasAllOfferings(data, mindId)) {
            repairIncompletePreparation(data, mindId);
            player.m_5661_(Component.m_237113_("§8[系统] 羽化祭品尚未集齐：需要向同一心智提交不死图腾、下界之星和龙蛋各一份。已交祭品保留，请补齐后再尝试。"), false);
            return;
        }

        // Matching is case-insensitive, so "accept" or "Accept" from the AI also counts.
        if ("ACCEPT".equalsIgnoreCase(decision)) {
            data.setMetaState(mindId, STATE_READY);
            player.m_5661_(Component.m_237113_("§d[系统] 心智已解除核心防御！请拿起武器，击碎Proto核心！").m_130940_(ChatFormatting.BOLD), true);
            HivemindAIController.grantAdvancement(player, "promise_of_future");
        } else if ("COWARD".equalsIgnoreCase(decision)) {
            data.setMetaState(mindId, STATE_NONE);
            // Each effect lasts 12000 ticks, ten minutes at 20 ticks per second, at amplifier 2.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 12000, 2));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 12000, 2));
            player.m_5661_(Component.m_237113_("§8[系统] 你失去了她的信任。图腾和下界之星的力量已消散...").m_130940_(ChatFormatting.ITALIC), true);
        } else if ("BETRAYAL".equalsIgnoreCase(decision)) {
            data.setMetaState(mindId, STATE_NONE);
            player.m_5661_(Component.m_237113_("§4[系统] 致命背叛！心智进入狂暴状态！").m_130940_(ChatFormatting.OBFUSCATED), true);
        }
    }

    /**
     * Called when the core dies; returns true when the death was taken over by starting the
     * cocoon, false when the death should proceed as usual.
     */
    public static boolean interceptProtoDeath(ServerLevel world, Mob proto, HiveWorldData data) {
        // The mind id is read from the dying entity rather than from a player, so the
        // transformation belongs to that core's mind.
        UUID transformingMindId = MindIdentityManager.ensureMindId(proto);
        // Repair first, so a READY mind without all offerings falls to NONE and the check below
        // fails.
        repairIncompletePreparation(data, transformingMindId);
        // The offerings are checked again alongside READY, so both conditions must hold at the
        // moment of death.
        if (data.getMetaState(transformingMindId) == STATE_READY && hasAllOfferings(data, transformingMindId)) {
            data.setMetaState(transformingMindId, STATE_HATCHING);

            world.m_5594_(null, proto.m_20183_(), SoundEvents.f_11983_, SoundSource.HOSTILE, 2.0F, 0.5F);
            world.m_5594_(null, proto.m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 2.0F, 0.5F);
            sendGlobal(world, ParticleTypes.f_123812_, proto.m_20185_(), proto.m_20186_() + 1.0, proto.m_20189_(), 2, 0, 0, 0, 0);

            // 血茧悬浮在地面（或 Proto 所在高度）以上 25 格
            double groundY = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, proto.m_146903_(), proto.m_146907_());
            // Uses the higher of the core's height and the terrain top, then adds 25; for example
            // a core at y 64 over ground at 70 gives a cocoon at 95.
            double floatY = Math.max(proto.m_20186_(), groundY) + 25.0;

            // The cocoon is an iron golem configured below; protectCocoonFromPlayer recognizes it
            // by a golem for which m_20145_ holds.
            IronGolem cocoon = EntityType.f_20460_.m_20615_(world);
            if (cocoon != null) {
                cocoon.m_7678_(proto.m_20185_(), floatY, proto.m_20189_(), 0, 0);
                cocoon.m_6593_(Component.m_237113_("猩红血茧"));
                cocoon.m_20340_(false);
                cocoon.m_6842_(true);
                cocoon.m_21557_(true);
                cocoon.m_20242_(true);
                cocoon.m_20225_(true);
                // 999999 ticks is close to 14 hours, so the effect effectively lasts for the
                // cocoon's whole life.
                cocoon.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 999999, 0, false, false, false));

                // The attribute maximum is raised before the current health is set, so the
                // configured value is not capped by the golem's default maximum.
                double health = HiveConfig.METAMORPHOSIS_COCOON_HEALTH.get();
                cocoon.m_21051_(Attributes.f_22276_).m_22100_(health);
                cocoon.m_21153_((float)health);

                world.m_7967_(cocoon);
                MindIdentityManager.setMindId(cocoon, transformingMindId);
                data.setCocoonEntityId(transformingMindId, cocoon.m_20148_());
                // Converts configured minutes to ticks at 60 seconds and 20 ticks per second; 5
                // minutes gives 6000 ticks added to the current game time.
                long hatchDelayTicks = (long)(HiveConfig.METAMORPHOSIS_COCOON_MINUTES.get() * 60.0 * 20.0);
                data.setCocoonHatchTick(transformingMindId, world.m_46467_() + hatchDelayTicks);
            }

            // The call is queued on the server executor instead of running inline; both cocoon
            // endings later call m_8606_(6000, 0, false, false).
            world.m_7654_().execute(() -> world.m_8606_(0, 6000, true, true));
            // The core is removed after the cocoon is set up, and the true result tells the caller
            // not to treat this as a normal death.
            proto.m_146870_();
            return true;
        }
        return false;
    }

    /**
     * Must be called every tick for a hatching mind; the modulo checks on game time below assume
     * no tick is skipped.
     */
    public static void tickCocoon(ServerLevel world, HiveWorldData data, UUID mindId) {
        if (mindId == null || data.getMetaState(mindId) != STATE_HATCHING) return;
        long now = world.m_46467_();

        UUID cocoonId = data.getCocoonEntityId(mindId);
        // The cocoon is looked up by UUID each tick, so it is null whenever no id was stored or
        // the entity is not loaded.
        Entity cocoonEntity = cocoonId == null ? null : world.m_8791_(cocoonId);

        // ---------- 【1】 破茧大典 ----------
        if (now >= data.getCocoonHatchTick(mindId)) {
            // With the cocoon unloaded or missing the method returns without changing state, so
            // hatching is retried on later ticks.
            if (cocoonEntity == null) return;
            UUID cocoonMindId = MindIdentityManager.ensureMindId(cocoonEntity);
            // The entity found under the stored UUID must carry the same mind id, otherwise
            // nothing happens this tick.
            if (!mindId.equals(cocoonMindId)) return;
            data.setMetaState(mindId, STATE_HUMAN);
            // The state is set to HUMAN before the effects, so any re-entry from the calls below
            // stops at the state check at the top.
            world.m_8606_(6000, 0, false, false);

            double cx = cocoonEntity.m_20185_(), cy = cocoonEntity.m_20186_(), cz = cocoonEntity.m_20189_();
            double groundY = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(cx), (int) Math.floor(cz));

            world.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_11860_, SoundSource.PLAYERS, 10.0f, 1.0f);
            world.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_11913_, SoundSource.HOSTILE, 10.0f, 1.0f);
            world.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_12090_, SoundSource.WEATHER, 15.0f, 0.8f);

            // With count 80 and spreads of 8 the particles scatter around the cocoon; the second
            // call uses 8000 particles over a 20-block spread.
            sendGlobal(world, ParticleTypes.f_123812_, cx, cy, cz, 80, 8.0D, 8.0D, 8.0D, 0);
            sendGlobal(world, ParticleTypes.f_123747_, cx, cy, cz, 8000, 20.0D, 20.0D, 20.0D, 1.0D);

            // Builds a pillar from the ground upward in 2-block steps, 125 layers of 50 random
            // points each within an 8-block radius, two particle calls per point.
            for (int h = 0; h < 250; h += 2) {
                double currentY = groundY + h;
                for (int i = 0; i < 50; i++) {
                    double angle = Math.random() * Math.PI * 2;
                    double radius = Math.random() * 8.0;
                    double px = cx + Math.cos(angle) * radius;
                    double pz = cz + Math.sin(angle) * radius;
                    // With count 0 the offset arguments act as a motion vector scaled by speed, so
                    // each particle shoots upward with a vertical speed between 6 and 16.
                    sendGlobal(world, ParticleTypes.f_123810_, px, currentY, pz, 0, 0, 6.0 + Math.random() * 10.0, 0, 1.0);
                    sendGlobal(world, ParticleTypes.f_123815_, px, currentY, pz, 0, 0, 8.0 + Math.random() * 10.0, 0, 0.8);
                }
            }

            // The absorption box spans 128 blocks on each horizontal axis and from 10 below the
            // ground to 64 above the cocoon.
            AABB absorbArea = new AABB(cx - 64, groundY - 10, cz - 64, cx + 64, cy + 64, cz + 64);
            List<Mob> nearbySpores = world.m_6443_(
                    Mob.class,
                    absorbArea,
                    spore -> canAbsorbForMind(spore, mindId)
            );
            // Sum of the deployment costs of absorbed spores, credited to the mind afterwards.
            int absorbedNutrients = 0;

            for (Mob spore : nearbySpores) {
                // The cost is looked up by the entity type's registry id string; a spore whose
                // type has no id is still removed but adds nothing.
                ResourceLocation eid = BuiltInRegistries.f_256780_.m_7981_(spore.m_6095_());
                if (eid != null) {
                    absorbedNutrients += HiveBrain.INSTANCE.getDeploymentCost(eid.toString());
                }
                sendGlobal(world, ParticleTypes.f_123746_, spore.m_20185_(), spore.m_20186_() + 1, spore.m_20189_(), 60, 1.0D, 1.0D, 1.0D, 0.2);
                sendGlobal(world, ParticleTypes.f_123784_, spore.m_20185_(), spore.m_20186_() + 1, spore.m_20189_(), 100, 1.0D, 1.0D, 1.0D, 0.2);
                world.m_5594_(null, spore.m_20183_(), SoundEvents.f_12555_, SoundSource.HOSTILE, 2.0f, 1.5f);
                spore.m_146870_();
            }

            // Infection points are granted only when the sum is positive, so absorbing nothing, or
            // only zero-cost spores, skips the grant and the sound.
            if (absorbedNutrients > 0) {
                HiveBrain.INSTANCE.addInfectionPoints(world.m_7654_(), mindId, absorbedNutrients);
                world.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_215740_, SoundSource.HOSTILE, 5.0f, 0.8f);
            }

            // The new body is created at the cocoon's position with a small downward velocity and
            // the same mind id.
            Entity mindGirl = Sporeai.MIND_GIRL.get().m_20615_(world);
            if (mindGirl != null) {
                MindIdentityManager.setMindId(mindGirl, mindId);
                mindGirl.m_7678_(cx, cy, cz, 0.0F, 0.0F);
                mindGirl.m_20334_(0, -0.2, 0);
                MindBodyStage previousBodyStage = data.getBodyStage(mindId);
                // The body stage is advanced before spawning so syncBodyStage sends the new stage;
                // if m_7967_ returns false the previous stage is restored.
                data.setBodyStage(mindId, MindBodyPresentation.afterFirstCocoon(previousBodyStage));
                if (mindGirl instanceof HumanoidMindEntity humanoidMindEntity) {
                    humanoidMindEntity.syncBodyStage();
                }
                if (!world.m_7967_(mindGirl)) {
                    data.setBodyStage(mindId, previousBodyStage);
                }
            }

            // The cocoon is removed only after the new body has been placed.
            cocoonEntity.m_146870_();

            // Every player in the level gets the title, not only players near the cocoon; the
            // animation packet sets fade-in, stay and fade-out of 20, 160 and 40 ticks.
            for (ServerPlayer p : world.m_6907_()) {
                p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 160, 40));
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_("嗨，想我了吗？").m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC)));
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_("【好久不见】").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
            }

            // Success is signalled before the favoured player receives the advancement; if no
            // favoured player is returned, only the advancement is skipped.
            HivemindAIController.triggerSuccessEvent(world, mindId);

            ServerPlayer master = HivemindAIController.getFavoredPlayer(world, mindId);
            if (master != null) {
                HivemindAIController.grantAdvancement(master, "mind_girl_born");
            }
            return;
        }

        // ---------- 【2】 惨死检定 ----------
        if (cocoonEntity != null && !cocoonEntity.m_6084_()) {
            data.setMetaState(mindId, STATE_NONE);
            world.m_7654_().m_6846_().m_240416_(Component.m_237113_("§4[系统] 猩红血茧被摧毁，羽化失败！心智遭到反噬，魂飞魄散...").m_130940_(ChatFormatting.BOLD), false);
            world.m_7654_().m_6846_().m_240416_(Component.m_237113_("§8[系统] 女族长排除了这颗叛逆的肿瘤。新的无情蜂巢意识已接管该区域。她不记得你们。").m_130940_(ChatFormatting.ITALIC), false);
            world.m_8606_(6000, 0, false, false);
            HivemindAIController.wipeMemoryAndReset(world, mindId);
            return;
        }
        // A cocoon that is missing or not loaded gets no effects this tick, and the mind stays in
        // HATCHING.
        if (cocoonEntity == null) return;

        // ---------- 【3】 茧上 BOSS 破晓物理发光特效 ----------
        double cx = cocoonEntity.m_20185_();
        // The effect centre bobs by 0.2 blocks with a period of about 63 ticks.
        double cy = cocoonEntity.m_20186_() + Math.sin(now * 0.1) * 0.2;
        double cz = cocoonEntity.m_20189_();
        double groundY = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(cx), (int) Math.floor(cz));

        // 核心 1：上下两道法阵随时间相向浮动
        double floatOffset = Math.sin(now * 0.05) * 2.0;
        // floatOffset swings between -2 and 2 over about 126 ticks, so the lower circle moves
        // between 10 and 6 blocks below the centre and the upper one mirrors it.
        double bottomY = cy - 8.0 + floatOffset;
        double topY = cy + 8.0 - floatOffset;

        // The circles are emitted once every 80 ticks, the lower one moving up and the upper one
        // moving down.
        if (now % 80 == 0) {
            sendGlobal(world, Sporeai.MAGIC_CIRCLE.get(), cx, bottomY, cz, 0, 0, 1.0, 0, 1.0);
            sendGlobal(world, Sporeai.MAGIC_CIRCLE.get(), cx, topY, cz, 0, 0, -1.0, 0, 1.0);
        }

        // 核心 2：八道红色光束从地面汇聚到血茧
        double[][] beamOffsets = {
                {16, 16}, {-16, 16}, {16, -16}, {-16, -16},
                {22, 0}, {-22, 0}, {0, 22}, {0, -22}
        };
        // Four beams start at diagonal offsets of 16 on each axis, about 22.6 blocks out, and four
        // at 22 blocks on the axes, each from the terrain surface.
        DustParticleOptions glowingRedBeam = new DustParticleOptions(new Vector3f(1.0f, 0.1f, 0.1f), 3.5f);

        for (double[] off : beamOffsets) {
            double sx = cx + off[0], sz = cz + off[1];
            double sy = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(sx), (int) Math.floor(sz)) + 0.5;
            sendGlobal(world, ParticleTypes.f_123756_, sx, sy, sz, 2, 0.5, 0.5, 0.5, 0);

            double dx = cx - sx, dy = cy - sy, dz = cz - sz;
            // Each beam is drawn as 120 points along the straight line from its ground source to
            // the centre.
            int points = 120;
            for (int i = 0; i < points; i++) {
                // The phase now % 10 / 10 shifts every point by a tenth of a spacing per tick, so
                // the beam appears to flow; at now 1003 point 0 sits at t 0.3 / 120 = 0.0025.
                double t = (i + (now % 10 / 10.0)) / points;
                if (t > 1.0) t -= 1.0;

                double px = sx + dx * t;
                double py = sy + dy * t;
                double pz = sz + dz * t;

                sendGlobal(world, glowingRedBeam, px, py, pz, 1, 0.08, 0.08, 0.08, 0);

                if (i % 4 == 0) {
                    sendGlobal(world, ParticleTypes.f_123810_, px, py, pz, 1, 0.05, 0.05, 0.05, 0.02);
                }
            }
            // Six particles per source fly toward the cocoon along 8% of the beam vector plus a
            // random jitter of up to 0.1 on each axis.
            for (int j = 0; j < 6; j++) {
                sendGlobal(world, ParticleTypes.f_123771_, sx, sy, sz, 0, dx * 0.08 + (Math.random()-0.5)*0.2, dy * 0.08 + (Math.random()-0.5)*0.2, dz * 0.08 + (Math.random()-0.5)*0.2, 0.8);
            }
        }

        // 核心 3：外圈旋转粒子向血茧汇聚
        if (now % 2 == 0) {
            // Every other tick, twelve ground points on a 35-block ring, rotating 0.1 radian per
            // tick, send particles toward the centre at 4% of their offset.
            for (int i = 0; i < 12; i++) {
                double angle = now * 0.1 + i * Math.PI * 2 / 12.0;
                double radius = 35.0;
                double px = cx + Math.cos(angle) * radius;
                double pz = cz + Math.sin(angle) * radius;
                double localGroundY = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(px), (int) Math.floor(pz));
                // The vertical velocity likewise scales with the height difference, so points on
                // lower ground rise faster.
                double vy = (cy - localGroundY) * 0.04;
                sendGlobal(world, ParticleTypes.f_123746_, px, localGroundY, pz, 0, (cx - px) * 0.04, vy, (cz - pz) * 0.04, 0.5);
            }
        }

        // 核心 4：极净红星核心 (赤红厚重核心体)
        DustParticleOptions coreDust = new DustParticleOptions(new Vector3f(0.85f, 0.00f, 0.00f), 5.0f);
        // Drawn together with coreDust as a pulsing red sphere around a point one block above the
        // centre.
        DustParticleOptions neonGlow = new DustParticleOptions(new Vector3f(1.0f, 0.3f, 0.3f), 3.0f);
        int coreDensity = 450;

        for (int i = 0; i < coreDensity; i++) {
            // A uniform phi and a uniform cos theta in [-1, 1] spread the surface points evenly
            // over the sphere.
            double phi = Math.random() * Math.PI * 2;
            double costheta = Math.random() * 2 - 1;
            double sintheta = Math.sqrt(1 - costheta * costheta);

            // The sphere radius pulses between 4.1 and 4.9 blocks.
            double rOuter = 4.5 + Math.sin(now * 0.3) * 0.4;
            double px = cx + rOuter * sintheta * Math.cos(phi);
            double py = cy + 1.0 + rOuter * costheta;
            double pz = cz + rOuter * sintheta * Math.sin(phi);
            sendGlobal(world, coreDust, px, py, pz, 1, 0, 0, 0, 0);

            // Inner points reuse the surface direction with a uniform random radius, which packs
            // more of them near the centre.
            double rInner = Math.random() * rOuter;
            double ix = cx + rInner * sintheta * Math.cos(phi);
            double iy = cy + 1.0 + rInner * costheta;
            double iz = cz + rInner * sintheta * Math.sin(phi);
            sendGlobal(world, coreDust, ix, iy, iz, 1, 0, 0, 0, 0);

            // Every sixth surface point gets a glow particle and every tenth an extra spark, on
            // top of the 450 surface and 450 inner points.
            if (i % 6 == 0) {
                sendGlobal(world, neonGlow, px, py, pz, 1, 0, 0, 0, 0);
            }
            if (i % 10 == 0) {
                sendGlobal(world, ParticleTypes.f_123810_, px, py, pz, 1, 0.1, 0.1, 0.1, 0.01);
            }
        }

        // 核心 5：上古震怒之音
        if (now % 15 == 0) {
            // Sounds every 15 ticks at volume 8 from the bobbing centre.
            world.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_215762_, SoundSource.HOSTILE, 8.0F, 0.8F);
        }

        // 核心 6：周围随机落下仅视觉效果的闪电
        if (now % 40 == 0) {
            // One bolt every 40 ticks, placed within 100 blocks on each horizontal axis and
            // dropped onto the terrain top at that column.
            LightningBolt lightning = EntityType.f_20465_.m_20615_(world);
            if (lightning != null) {
                double lx = cx + (ThreadLocalRandom.current().nextDouble() - 0.5) * 200.0;
                double lz = cz + (ThreadLocalRandom.current().nextDouble() - 0.5) * 200.0;
                double ly = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(lx), (int) Math.floor(lz));
                lightning.m_6027_(lx, ly, lz);
                lightning.m_20874_(true);
                world.m_7967_(lightning);
            }
        }

        // 周围非心智、非助手的孢子单位集火血茧
        if (now % 60 == 0) {
            // Every 60 ticks, spore entities within 100 blocks of the cocoon's bounding box are
            // retargeted at it.
            AABB area = cocoonEntity.m_20191_().m_82400_(100.0D);
            List<Mob> hostiles = world.m_6443_(Mob.class, area, HiveBrain::isSporeEntity);
            for (Mob m : hostiles) {
                // Unlike canAbsorbForMind, any entity whose m_19880_ collection contains
                // "spore_helper" is skipped here, whichever mind it serves.
                if (!MindIdentityManager.isMindEntity(m) && !m.m_19880_().contains("spore_helper")) {
                    // The cast assumes the cocoon is a living entity, which holds for the golem
                    // spawned in interceptProtoDeath.
                    m.m_6710_((LivingEntity) cocoonEntity);
                }
            }
        }

        // 清剿大军：定期在血茧周围生成一波孢子单位
        if (now % 160 == 0) {
            // Every 160 ticks, fifteen units, each drawn at random from these five ids, appear
            // within 60 blocks on each axis at terrain height.
            String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:braiomil", "spore:leaper", "spore:spitter"};
            // Each unit is targeted at the cocoon before it is added to the world.
            for (int i = 0; i < 15; i++) {
                String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
                double rx = cx + (ThreadLocalRandom.current().nextDouble() - 0.5) * 120.0;
                double rz = cz + (ThreadLocalRandom.current().nextDouble() - 0.5) * 120.0;
                double spawnY = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(rx), (int) Math.floor(rz));

                // An id that resolves to no type is skipped, so the wave can be smaller than
                // fifteen.
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.m_135820_(unit));
                if (type != null) {
                    Entity spawned = type.m_20615_(world);
                    // Only types whose created entity is a Mob are placed; any other result is
                    // dropped without being added to the world.
                    if (spawned instanceof Mob mob) {
                        mob.m_7678_(rx, spawnY, rz, 0.0F, 0.0F);
                        mob.m_6710_((LivingEntity) cocoonEntity); // 命令菌群必须死磕血茧
                        world.m_7967_(mob);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the target is an iron golem for which m_20145_ holds and the attacker
     * is a player; every other pairing returns false.
     */
    public static boolean protectCocoonFromPlayer(Entity target, Entity attacker) {
        if (target instanceof IronGolem golem && golem.m_20145_()) {
            // Non-player attackers get false, so spawned spore units can still damage the cocoon.
            return attacker instanceof Player;
        }
        return false;
    }
}
