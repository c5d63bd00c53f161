// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** One player's advancement progress, saved with the player's data (stand-in: not in a file of its own). */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.criteriaNames()));
    }

    /**
     * award: grants one criterion; when that completes the advancement, Forge's AdvancementEarnEvent
     * is posted and, for one with a display, every player is told in chat. False when nothing changed.
     */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress current = m_135996_(advancement);
        boolean wasDone = current.m_8193_();
        if (!current.m_8196_(criterion)) return false;
        if (!wasDone && current.m_8193_()) {
            MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
            if (advancement.m_138320_() != null) {
                player.f_8924_.m_6846_().m_240416_(Component.m_264642_("chat.type.advancement.task",
                        "%s has made the advancement [%s]", player.m_7755_(), advancement.m_138320_().m_14977_()), false);
            }
        }
        return true;
    }

    /** Stand-in: the granted criteria of each advancement, by its id. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        progress.forEach((advancement, current) -> {
            ListTag granted = new ListTag();
            for (String criterion : current.granted()) {
                granted.add(StringTag.m_129297_(criterion));
            }
            tag.m_128365_(advancement.m_138327_().toString(), granted);
        });
        return tag;
    }

    /** Stand-in: grants the saved criteria again, as loading them does, without posting any event. */
    public void load(CompoundTag tag) {
        for (String id : tag.m_128431_()) {
            Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
            ListTag granted = tag.m_128437_(id, 8);
            for (int i = 0; advancement != null && i < granted.size(); i++) {
                m_135996_(advancement).m_8196_(granted.m_128778_(i));
            }
        }
    }
}
