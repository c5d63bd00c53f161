package com.sx.sporeaimod.ai;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Routes a message locally, without asking the model: a wish or command gets the ACTION route and
 * its capabilities, the metamorphosis storyline gets META, a mind speaking on its own gets EVENT,
 * and everything else is plain DIALOGUE. Null and blank input are safe.
 */
public final class PromptRouter {
    private static final String[] CEASEFIRE_WORDS = {
            "停战", "停手", "休战", "停火", "别打了", "不要打了", "别再打了", "不打了", "和解", "讲和", "议和",
            "stop fighting", "ceasefire", "cease fire", "truce", "stand down", "make peace"};
    private static final String[] CALAMITY_WORDS = {
            "灾厄", "灾难级", "calamity", "sieger", "攻城者", "howitzer", "榴弹", "hindenburg", "兴登堡",
            "verfall", "朽翼", "kraken", "克拉肯", "leviathan", "利维坦", "hohlfresser", "掘地", "stahl", "gazen"};
    private static final String[] ACTION_WORDS = {
            "召唤", "派兵", "派些", "派几", "叫来", "支援", "增援", "帮我", "帮帮我", "保护我", "护卫", "守护我", "救我", "救命",
            "攻击", "进攻", "打他", "打它", "杀", "干掉", "消灭", "围攻", "侦察", "侦查", "跟踪", "盯着", "监视",
            "summon", "send", "help me", "protect me", "save me", "attack", "kill", "destroy", "scout",
            "reinforce", "backup", "guard me"};
    private static final String[] AFFIRMATIONS = {
            "好", "好的", "好啊", "可以", "行", "来吧", "快", "快点", "去吧", "去", "就这样", "嗯", "对",
            "yes", "ok", "okay", "do it", "go", "sure", "please"};
    private static final String[] PROVOCATIONS = {
            "傻逼", "煞笔", "白痴", "弱智", "去死", "滚蛋", "滚开", "丑八怪", "杂种", "你算什么",
            "弄死你", "杀了你", "打爆你", "烧了你", "毁了你",
            "stupid", "idiot", "shut up", "i hate you", "go die", "kill you", "you are useless", "ugly freak"};
    /** Words that are only an insult when aimed at the listener ("你真蠢", "你这个怪物"). */
    private static final Pattern AIMED_INSULT = Pattern.compile("你.{0,4}(蠢|笨|废物|垃圾|恶心|怪物|丑)");

    private PromptRouter() {
    }

    /**
     * What the router knows about one message. metamorphosisPending: the mind addressed is in the
     * metamorphosis storyline; hasActiveMind: the speaker has a mind to act through;
     * proactiveEvent: the request is the mind speaking on its own about an event; history: the
     * player's recent lines, oldest first, so a short "yes" can continue an earlier wish.
     */
    public record RouteInput(boolean metamorphosisPending, boolean hasActiveMind, boolean proactiveEvent,
                             String message, List<String> history) {
        public RouteInput {
            message = message == null ? "" : message;
            history = history == null ? List.of() : List.copyOf(history);
        }
    }

    public static PromptRouteDecision route(RouteInput input) {
        if (input == null || !input.hasActiveMind()) {
            return PromptRouteDecision.dialogue();
        }
        if (input.metamorphosisPending()) {
            return new PromptRouteDecision(AIRequestRoute.META, Set.of(AIActionCapability.META_DECISION));
        }
        Set<AIActionCapability> capabilities = capabilities(input.message());
        // A bare agreement continues the most recent wish the player made.
        if (capabilities.isEmpty() && isAffirmation(input.message())) {
            for (int i = input.history().size() - 1; i >= 0 && capabilities.isEmpty(); i--) {
                capabilities = capabilities(input.history().get(i));
            }
        }
        if (!capabilities.isEmpty()) {
            return new PromptRouteDecision(AIRequestRoute.ACTION, capabilities);
        }
        if (input.proactiveEvent() && input.message().isBlank()) {
            return new PromptRouteDecision(AIRequestRoute.EVENT,
                    Set.of(AIActionCapability.HIVE_ACTION, AIActionCapability.WISH_CALAMITY));
        }
        return PromptRouteDecision.dialogue();
    }

    /** A local keyword check for insults or threats aimed at the mind. */
    public static boolean isProvocation(String message) {
        String text = normalize(message);
        return containsAny(text, PROVOCATIONS) || AIMED_INSULT.matcher(text).find();
    }

    private static Set<AIActionCapability> capabilities(String message) {
        String text = normalize(message);
        Set<AIActionCapability> result = EnumSet.noneOf(AIActionCapability.class);
        if (text.isEmpty()) return result;
        if (containsAny(text, CEASEFIRE_WORDS)) {
            // Standing down is a request about another mind, not a wish for units.
            result.add(AIActionCapability.CEASEFIRE);
            return result;
        }
        if (containsAny(text, CALAMITY_WORDS)) {
            result.add(AIActionCapability.WISH_CALAMITY);
            result.add(AIActionCapability.HIVE_ACTION);
        } else if (containsAny(text, ACTION_WORDS)) {
            result.add(AIActionCapability.HIVE_ACTION);
        }
        return result;
    }

    private static boolean isAffirmation(String message) {
        String text = normalize(message).replaceAll("[\\p{Punct}，。！？、～~\\s]+", "");
        if (text.isEmpty() || text.length() > 8) return false;
        for (String word : AFFIRMATIONS) {
            if (text.equals(word.replace(" ", ""))) return true;
        }
        return false;
    }

    /** English words must stand alone ("kill" is not found in "skill"); Chinese ones match anywhere. */
    private static boolean containsAny(String text, String[] words) {
        if (text.isEmpty()) return false;
        for (String word : words) {
            if (!word.chars().allMatch(c -> c < 128)) {
                if (text.contains(word)) return true;
            } else if (Pattern.compile("(?<![a-z])" + Pattern.quote(word) + "(?![a-z])").matcher(text).find()) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String message) {
        return message == null ? "" : message.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}
