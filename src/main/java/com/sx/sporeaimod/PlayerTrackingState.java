/*
 * Keeps a running estimate of where one player is and how sure that estimate is. It is fed by
 * periodic sample calls plus chat, advancement and hive-speech events. Each input updates a signal
 * field, a timestamp or the last known position. recalculate then rebuilds baseConfidence from
 * those signals together with stillness, distance from the hive origin, movement state and
 * unanswered hive speech. getConfidence adds an optional affection shift and clamps to 25–96, and
 * the tier, uncertainty radius and prompt text all derive from that number.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;

public final class PlayerTrackingState {
    private static final double MIN_CONFIDENCE = 25.0D;
    private static final double INITIAL_CONFIDENCE = 38.0D;
    private static final double CHAT_BASE_GAIN = 14.0D;
    /**
     * Also the ceiling: an explicit coordinate report puts the base at the highest value that
     * clampBase and getConfidence allow.
     */
    private static final double EXPLICIT_LOCATION_CONFIDENCE = 96.0D;
    private static final double MAX_ADVANCEMENT_SIGNAL = 20.0D;
    // Matches "x ... y ... z ..." coordinates written in chat, e.g. "x: 10 y=64 z -3.5".
    private static final Pattern COORDINATE_PATTERN = Pattern.compile(
            "(?i)x\\s*[:=]?\\s*(-?\\d+(?:\\.\\d+)?).*?" +
                    "y\\s*[:=]?\\s*(-?\\d+(?:\\.\\d+)?).*?" +
                    "z\\s*[:=]?\\s*(-?\\d+(?:\\.\\d+)?)"
    );

    /**
     * Set once from the first non-null origin. Used for the distance penalty and as the fallback
     * estimate before any position is known.
     */
    private Vec3 hiveOrigin;
    /**
     * Updated by chat, advancements, explicit coordinates, the first sample and stationary
     * samples. While the player moves it stays at the last such point, and getEstimatedPosition
     * extrapolates from it.
     */
    private Vec3 lastKnownPosition;
    private Vec3 previousSamplePosition;
    private Vec3 velocity = Vec3.f_82478_;

    private double baseConfidence = INITIAL_CONFIDENCE;
    private double affection = 50.0D;

    private int communicationCount = 0;
    private double communicationSignal = 0.0D;
    private double advancementSignal = 0.0D;
    private double sporeEffectSignal = 0.0D;

    private long lastAdvancementTime = -1L;
    private long lastCommunicationTime = -1L;
    private long lastSampleGameTime = -1L;
    private long lastExplicitLocationTime = -1L;
    private long stationarySince = -1L;
    private long lastHiveSpeechTime = -1L;
    /**
     * Starts true so that isIgnoringHive and the recalculate penalty stay off until the hive has
     * spoken; onHiveSpeech clears it and any chat sets it again.
     */
    private boolean respondedToHive = true;

    private MovementState movementState = MovementState.UNKNOWN;

    public void initializeOrigin(Vec3 origin) {
        // Later calls with a different origin are ignored.
        if (hiveOrigin == null && origin != null) {
            hiveOrigin = origin;
        }
    }

    public void updateAffection(HiveAffection affectionState) {
        // A missing affection state counts as the neutral 50.
        affection = affectionState == null ? 50.0D : affectionState.get();
    }

    public void sample(ServerPlayer player, long gameTime, Vec3 origin) {
        initializeOrigin(origin);

        Vec3 current = player.m_20182_();
        double sporeSignal = 0.0D;
        // Each effect whose registry namespace is spore, or whose path contains one of the listed
        // words, adds 6 times (m_19564_ value + 1). For example, two matching effects with values
        // 0 and 1 give 6 + 12 = 18.
        for (MobEffectInstance effectInstance : player.m_21220_()) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effectInstance.m_19544_());
            if (id != null) {
                String path = id.m_135815_().toLowerCase(Locale.ROOT);
                String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
                if (namespace.equals("spore") || path.contains("mycelium") || path.contains("marker")
                        || path.contains("uneasy") || path.contains("madness") || path.contains("gaze")
                        || path.contains("infection")) {
                    int amplifier = effectInstance.m_19564_() + 1;
                    sporeSignal += 6.0D * amplifier;
                }
            }
        }
        // Recomputed from scratch each sample and capped at 35, so it falls to zero on the first
        // sample after the matching effects end.
        sporeEffectSignal = Math.min(35.0D, sporeSignal);

        // On the first sample there is no previous position to diff against, so this branch only
        // seeds the position fields and starts the still period.
        if (lastSampleGameTime < 0L) {
            lastSampleGameTime = gameTime;
            previousSamplePosition = current;
            lastKnownPosition = current;
            stationarySince = gameTime;
            recalculate(gameTime);
            return;
        }

        // At least one tick, which avoids dividing by zero when two samples share a game tick.
        long deltaTicks = Math.max(1L, gameTime - lastSampleGameTime);
        Vec3 delta = current.m_82546_(previousSamplePosition);
        double blocksPerTick = delta.m_82553_() / deltaTicks;
        velocity = delta.m_82490_(1.0D / deltaTicks);
        previousSamplePosition = current;
        lastSampleGameTime = gameTime;

        // Either player flag checked here forces FLYING regardless of speed. Otherwise speed picks
        // the state: 3 blocks over 10 ticks is 0.3 blocks per tick, which is RUNNING.
        if (player.m_21255_() || player.m_150110_().f_35935_) {
            movementState = MovementState.FLYING;
        } else if (blocksPerTick >= 0.20D) {
            movementState = MovementState.RUNNING;
        } else if (blocksPerTick >= 0.045D) {
            movementState = MovementState.WALKING;
        } else {
            movementState = MovementState.STATIONARY;
        }

        // The still period resets to -1 on any moving sample, so getStationarySeconds counts only
        // unbroken stillness.
        if (movementState == MovementState.STATIONARY) {
            if (stationarySince < 0L) {
                stationarySince = gameTime;
            }
            lastKnownPosition = current;
        } else {
            stationarySince = -1L;
        }

        recalculate(gameTime);
    }

    public boolean onPlayerChat(ServerPlayer player, String message, long gameTime) {
        if (message == null || message.isBlank()) {
            return false;
        }

        // Blank messages returned above, so they neither count nor refresh the position. The count
        // rises before the gain uses it, so the first message adds 14/1.12 = 12.5 and the second
        // adds 14/1.24 ≈ 11.3.
        communicationCount++;
        lastCommunicationTime = gameTime;

        lastKnownPosition = player.m_20182_();
        previousSamplePosition = player.m_20182_();
        respondedToHive = true;

        // Each further message adds a little less signal.
        communicationSignal = Math.min(
                58.0D,
                communicationSignal + CHAT_BASE_GAIN / (1.0D + communicationCount * 0.12D)
        );

        boolean explicit = parseCoordinates(message, gameTime);
        // An explicit location raises the base to 96 and skips recalculate, so that value holds
        // until the next sample rebuilds the base from the signals.
        if (explicit) {
            baseConfidence = Math.max(baseConfidence, EXPLICIT_LOCATION_CONFIDENCE);
        } else {
            recalculate(gameTime);
        }
        return explicit;
    }

    /**
     * Takes the first x/y/z triple found anywhere in the message as the player's exact position.
     */
    private boolean parseCoordinates(String message, long gameTime) {
        Matcher matcher = COORDINATE_PATTERN.matcher(message);
        if (!matcher.find()) {
            return false;
        }

        try {
            double x = Double.parseDouble(matcher.group(1));
            double y = Double.parseDouble(matcher.group(2));
            double z = Double.parseDouble(matcher.group(3));

            lastKnownPosition = new Vec3(x, y, z);
            lastExplicitLocationTime = gameTime;
            baseConfidence = EXPLICIT_LOCATION_CONFIDENCE;
            clampBase();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The gain is importance × 1.7 kept within 4–20, so importance 5 gives 8.5 and importance 1
     * gives 4. The direct boost to baseConfidence lasts only until recalculate rebuilds the base;
     * advancementSignal carries it after that.
     */
    public void onAdvancement(ServerPlayer player, int importance, long gameTime) {
        lastKnownPosition = player.m_20182_();
        previousSamplePosition = player.m_20182_();
        lastAdvancementTime = gameTime;

        double gain = Math.min(MAX_ADVANCEMENT_SIGNAL, Math.max(4.0D, importance * 1.7D));
        advancementSignal = Math.min(35.0D, advancementSignal + gain);
        baseConfidence += gain;
        clampBase();
    }

    public void onHiveSpeech(long gameTime) {
        lastHiveSpeechTime = gameTime;
        respondedToHive = false;
    }

    /**
     * When the config flag is on, affection shifts the result by up to ±15. Affection 80 adds
     * (30/50)×15 = 9, and affection 0 subtracts 15.
     */
    public double getConfidence() {
        double result = baseConfidence;
        if (HiveConfig.AFFECTION_AFFECTS_TRACKING.get()) {
            result += ((affection - 50.0D) / 50.0D) * 15.0D;
        }
        return Math.max(MIN_CONFIDENCE, Math.min(96.0D, result));
    }

    public String getTrackingTier() {
        double c = getConfidence();
        if (c >= 90.0D) {
            return "LOCKED";
        }
        if (c >= 75.0D) {
            return "VERY_LIKELY";
        }
        if (c >= 60.0D) {
            return "LIKELY";
        }
        if (c >= 40.0D) {
            return "ROUGH";
        }
        return "WEAK";
    }

    /**
     * With no position known, this falls back to the hive origin and then to the Vec3 constant. At
     * confidence 80 or more, the last known position is returned without extrapolation.
     */
    public Vec3 getEstimatedPosition(long gameTime) {
        if (lastKnownPosition == null) {
            return hiveOrigin != null ? hiveOrigin : Vec3.f_82478_;
        }
        if (getConfidence() >= 80.0D) {
            return lastKnownPosition;
        }

        // Extrapolate along the last observed velocity, capped at 10 ticks ahead.
        long age = lastSampleGameTime < 0L
                ? 0L
                : Math.max(0L, gameTime - lastSampleGameTime);
        // 50 ticks since the last sample gives 6 ticks of velocity; the 10-tick cap is reached
        // after about 84 ticks.
        double predictionTicks = Math.min(10.0D, age * 0.12D);
        return lastKnownPosition.m_82549_(velocity.m_82490_(predictionTicks));
    }

    /**
     * Uses 45 and 30 cut-offs rather than the tier boundaries, so ROUGH spans radii 22 and 32, and
     * WEAK spans 32 and 42.
     */
    public double getUncertaintyRadius() {
        double c = getConfidence();
        if (c >= 90.0D) {
            return 4.0D;
        }
        if (c >= 75.0D) {
            return 8.0D;
        }
        if (c >= 60.0D) {
            return 14.0D;
        }
        if (c >= 45.0D) {
            return 22.0D;
        }
        if (c >= 30.0D) {
            return 32.0D;
        }
        return 42.0D;
    }

    public double getBaseConfidence() {
        return baseConfidence;
    }

    public double getAffection() {
        return affection;
    }

    public Vec3 getLastKnownPosition() {
        return lastKnownPosition;
    }

    public MovementState getMovementState() {
        return movementState;
    }

    public int getCommunicationCount() {
        return communicationCount;
    }

    public boolean hasExplicitLocation() {
        return lastExplicitLocationTime >= 0L;
    }

    public long getStationarySeconds(long gameTime) {
        if (stationarySince < 0L) {
            return 0L;
        }
        // Counts 20 ticks per second with integer division, so 170 still ticks give 8 seconds.
        return Math.max(0L, (gameTime - stationarySince) / 20L);
    }

    public boolean isIgnoringHive(long gameTime) {
        if (lastHiveSpeechTime < 0L || respondedToHive) {
            return false;
        }
        // True only when the hive has spoken, no chat has followed, and more than 300 ticks have
        // passed.
        return gameTime - lastHiveSpeechTime > 300L;
    }

    /**
     * Overwrites the base rather than adjusting it, so earlier direct changes such as advancement
     * boosts or the explicit 96 are lost.
     */
    private void recalculate(long gameTime) {
        double value = MIN_CONFIDENCE;
        value += communicationSignal;
        value += advancementSignal;
        value += sporeEffectSignal;

        long stationarySeconds = getStationarySeconds(gameTime);
        if (stationarySeconds > 0L) {
            // One point per 8 still seconds, reaching the cap of 22 at 176 seconds.
            value += Math.min(22.0D, stationarySeconds / 8.0D);
        }

        double originDistance = distanceFromOrigin();
        if (originDistance > 128.0D) {
            // Beyond 128 blocks, one point is lost per 35 blocks; 478 blocks costs 10.
            value -= Math.min(22.0D, (originDistance - 128.0D) / 35.0D);
        }

        if (movementState == MovementState.RUNNING) {
            value -= 6.0D;
        } else if (movementState == MovementState.FLYING) {
            value -= 9.0D;
        } else if (movementState == MovementState.WALKING) {
            value -= 2.0D;
        }

        if (lastHiveSpeechTime >= 0L && !respondedToHive) {
            long ignoredSeconds = (gameTime - lastHiveSpeechTime) / 20L;
            // One point per 10 unanswered seconds, reaching the cap of 15 at 150 seconds.
            value -= Math.min(15.0D, ignoredSeconds / 10.0D);
        }

        // Advancement signal fades as the last advancement grows older.
        if (lastAdvancementTime >= 0L) {
            // The decay comes after this call's value is summed, so it shows in the next
            // recalculate. It compounds on every call: at age 6000 ticks the factor is 0.5, so the
            // signal is multiplied by 0.775 each time.
            long age = gameTime - lastAdvancementTime;
            double factor = Math.min(1.0D, age / 12000.0D);
            advancementSignal *= 1.0D - factor * 0.45D;
        }
        // Fades per recalculate call rather than per elapsed tick.
        communicationSignal *= 0.999D;

        baseConfidence = value;
        clampBase();
    }

    /**
     * Format arguments match the placeholders one to one in order. Locale.ROOT keeps the decimal
     * point fixed, and the coordinates may be extrapolated.
     */
    public String trackingTacticalPrompt(long gameTime) {
        Vec3 p = getEstimatedPosition(gameTime);
        return String.format(
                Locale.ROOT,
                "【玩家定位】\n\n" +
                        "定位等级：%s\n" +
                        "置信度：%.0f/100\n\n" +
                        "推测坐标：\n" +
                        "X %.1f\n" +
                        "Y %.1f\n" +
                        "Z %.1f\n\n" +
                        "预计误差：±%.1f格\n" +
                        "距离初始蜂巢：%.1f格\n" +
                        "玩家运动：%s\n" +
                        "主动交流：%d次\n" +
                        "连续停留：%d秒\n" +
                        "明确透露过坐标：%s\n" +
                        "真菌共鸣状态（感染/凝视/疯狂等）：+%.1f强度\n\n" +
                        "战术含义：\n" +
                        "LOCKED = 可以精准投放到玩家附近。\n" +
                        "VERY_LIKELY = 可以较准确伏击。\n" +
                        "LIKELY = 可以在附近搜索。\n" +
                        "ROUGH = 只能进行大范围搜索或封锁。\n" +
                        "WEAK = 不要假装知道玩家准确位置。\n\n" +
                        "这不是实时GPS。\n",
                getTrackingTier(),
                getConfidence(),
                p.f_82479_,
                p.f_82480_,
                p.f_82481_,
                getUncertaintyRadius(),
                distanceFromOrigin(),
                movementState.name(),
                communicationCount,
                getStationarySeconds(gameTime),
                hasExplicitLocation() ? "是" : "否",
                sporeEffectSignal
        );
    }

    public String toPrompt(long gameTime) {
        return trackingTacticalPrompt(gameTime);
    }

    private double distanceFromOrigin() {
        if (hiveOrigin == null || lastKnownPosition == null) {
            return 0.0D;
        }
        // Zero when either point is unknown, which turns off the distance penalty.
        return hiveOrigin.m_82554_(lastKnownPosition);
    }

    private void clampBase() {
        baseConfidence = Math.max(MIN_CONFIDENCE, Math.min(96.0D, baseConfidence));
    }

    public enum MovementState {
        UNKNOWN,
        STATIONARY,
        WALKING,
        RUNNING,
        FLYING
    }
}
