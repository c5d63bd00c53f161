// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Whether an entity's name tag is drawn: ALLOW forces it, DENY hides it, DEFAULT leaves it to the
 * renderer (Forge event bus).
 */
@Event.HasResult
public class RenderNameTagEvent extends EntityEvent {
    private final Component content;

    public RenderNameTagEvent(Entity entity, Component content) {
        super(entity);
        this.content = content;
    }

    public Component getContent() {
        return content;
    }
}
