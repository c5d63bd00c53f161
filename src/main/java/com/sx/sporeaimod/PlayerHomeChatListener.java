/*
 * Turns fixed chat phrases into home records in PlayerHomeSavedData, each answered with an italic
 * message from the mind. Delete phrases are tested first and remove the player's nearest home in
 * the current dimension. Declaration phrases store the player's block position under a name parsed
 * from the text. The chat message itself is never cancelled.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class PlayerHomeChatListener {

    /**
     * Captures up to 12 characters after the prefix and an optional possessive, leaving out a
     * trailing place-type suffix. For example,
     * "把这里记成仓库" yields "仓库".
     */
    private static final Pattern NAMED_HOME = Pattern.compile("(?:这里是|这是|把这里记成)(?:我的|我家的)?(.{0,12}?)(?:基地|家|家园|房子|住所)?$");

    private PlayerHomeChatListener() {
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Phrase matching uses a lower-cased copy, which only affects Latin letters; the name is
        // parsed from the trimmed original text.
        String text = event.getMessage().getString().trim();
        String lower = text.toLowerCase(Locale.ROOT);
        if (isDeleteRequest(lower)) {
            PlayerHomeSavedData data = PlayerHomeSavedData.get(player.m_284548_());
            // removeNearest looks only at homes in the player's current dimension, so a home
            // recorded elsewhere produces the no-home reply.
            if (data.removeNearest(player)) {
                player.m_213846_(Component.m_237113_("§8[心智] 好……我已经不再把这里当作你的家了。以后不会再让子体把这里当成禁区。").m_130940_(ChatFormatting.ITALIC));
            } else {
                player.m_213846_(Component.m_237113_("§8[心智] 这里附近没有我记录过的家。你是不是记错地方了？").m_130940_(ChatFormatting.ITALIC));
            }
            return;
        }
        if (!isHomeDeclaration(lower)) return;
        String name = parseHomeName(text);
        PlayerHomeSavedData data = PlayerHomeSavedData.get(player.m_284548_());
        // setHome may overwrite an existing home with the same name or one nearby, so the reply
        // uses the name of the returned record.
        PlayerHomeSavedData.Home home = data.setHome(player, name, player.m_20183_());
        player.m_213846_(Component.m_237113_("§d[心智] 记住了。这里是你的「" + home.name() + "」。以后我的子体在这里战斗，也不准乱拆你的家。").m_130940_(ChatFormatting.ITALIC));
    }

    private static boolean isHomeDeclaration(String text) {
        // Besides the exact phrases, any message starting with one of three prefixes counts, so
        // "这是我的剑" would also be stored as a home named "剑".
        return text.equals("这里是我家") || text.equals("这是我家") || text.equals("这里是我的家")
                || text.equals("这是我的家") || text.equals("这里就是我家") || text.equals("这里就是我的家")
                || text.equals("这里是我的基地") || text.equals("这是我的基地")
                || text.startsWith("这里是我的") || text.startsWith("这是我的") || text.startsWith("把这里记成");
    }

    private static String parseHomeName(String text) {
        // Generic phrasings get the default name without the pattern ever running; for example,
        // "这是我的家" contains "我的家".
        if (text.equals("这里是我家") || text.equals("这是我家") || text.contains("我的家") || text.contains("就是我家")) return "主基地";
        Matcher matcher = NAMED_HOME.matcher(text);
        if (matcher.find()) {
            String name = matcher.group(1).trim();
            // If the optional possessive group did not consume a possessive prefix, it is removed
            // here. A blank result falls back to the default; for example, "这里是我的基地" captures an
            // empty group because "基地" is taken as the suffix.
            name = name.replaceAll("^(我的|我家的)", "").trim();
            if (!name.isBlank()) return name;
        }
        return "主基地";
    }

    private static boolean isDeleteRequest(String text) {
        // Only these exact phrases delete, unlike declarations, which also match by prefix.
        return text.equals("忘掉这里") || text.equals("忘记这里") || text.equals("删除这里")
                || text.equals("别保护这里") || text.equals("别再保护这里")
                || text.equals("这里不用保护了") || text.equals("这里不是我家了");
    }
}
