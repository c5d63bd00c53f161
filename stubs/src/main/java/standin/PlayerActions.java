// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * What the server does with a player's own actions, as the game's packet handling and game mode do:
 * each posts the Forge events the game posts and calls what the game calls (the entity's, block's
 * or item's own interaction); nothing here touches the mod's state.
 */
public final class PlayerActions {
    private PlayerActions() {
    }

    /** Sneaking on or off: the shift key and the crouching pose, as the player's input sets them. */
    public static void sneak(ServerPlayer player, boolean down) {
        player.m_20260_(down);
        player.m_20124_(down ? Pose.CROUCHING : Pose.STANDING);
    }

    /**
     * The movement keys held from now on, as the client sends them each tick: forward (-1..1, back
     * negative), strafe (-1..1, left positive) and the jump key; 0 0 without jump lets go.
     */
    public static void move(ServerPlayer player, float forward, float strafe, boolean jump) {
        player.setInput(strafe, forward, jump);
    }

    /**
     * Right click on an entity, each hand in turn as the client does: interactOn
     * (PlayerInteractEvent.EntityInteract, then the entity's interact), then, when that passed, the
     * use of that hand's item; the first consumed (or failed) use ends the click.
     */
    public static InteractionResult interact(ServerPlayer player, Entity target) {
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            result = player.m_36157_(target, hand);
            if (ends(result) || ends(result = useItem(player, hand))) {
                break;
            }
        }
        return result;
    }

    /** Left click on an entity: the player's attack (AttackEntityEvent, then the damage). */
    public static void attack(ServerPlayer player, Entity target) {
        player.m_5706_(target);
    }

    /** Use of the held item in the air: each hand in turn until one use is consumed (or failed). */
    public static InteractionResult useItem(ServerPlayer player) {
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            if (ends(result = useItem(player, hand))) {
                break;
            }
        }
        return result;
    }

    /**
     * Use of one hand's item: PlayerInteractEvent.RightClickItem (when canceled, its cancellation
     * result), else the stack's use; the stack it returns goes into the hand. PASS for an empty hand.
     */
    private static InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> used = stack.m_41682_(player.m_9236_(), player, hand);
        if (used.m_19095_() != stack) {
            player.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, used.m_19095_());
        }
        return used.m_19089_();
    }

    /**
     * Right click on the top face of a block, each hand in turn: PlayerInteractEvent.RightClickBlock
     * (canceled: its cancellation result); the block's use unless the player sneaks holding something;
     * the held item's useOn; when none of these took it, the use of that hand's item in the air.
     */
    public static InteractionResult useOn(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos).m_82520_(0.0, 0.5, 0.0), Direction.UP, pos, false);
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            if (ends(result = useOn(player, level, pos, hand, hit)) || ends(result = useItem(player, hand))) {
                break;
            }
        }
        return result;
    }

    private static InteractionResult useOn(ServerPlayer player, ServerLevel level, BlockPos pos, InteractionHand hand,
                                           BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        if (!player.m_6144_() || !holding) {
            BlockState state = level.m_8055_(pos);
            InteractionResult used = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (ends(used)) {
                return used;
            }
        }
        ItemStack stack = player.m_21120_(hand);
        return stack.m_41619_() ? InteractionResult.PASS
                : stack.m_41720_().m_6225_(new UseOnContext(level, player, hand, stack, hit));
    }

    /**
     * A click on slot n of the open menu, as the client's slot click reaches the server: the menu's
     * clicked (left or right button: PICKUP; shift: QUICK_MOVE), then its changes go to the client.
     * False when the open menu has no such slot.
     */
    public static boolean clickSlot(ServerPlayer player, int slot, String how) {
        AbstractContainerMenu menu = player.f_36096_;
        if (slot < 0 || slot >= menu.f_38839_.size()) {
            return false;
        }
        menu.m_150399_(slot, how.equals("right") ? 1 : 0, how.equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, player);
        menu.m_38946_();
        return true;
    }

    /** A consumed or failed use ends the click; a pass lets the next step try. */
    private static boolean ends(InteractionResult result) {
        return result.m_19077_() || result == InteractionResult.FAIL;
    }

    /**
     * Breaking a block: PlayerInteractEvent.LeftClickBlock (START) and BlockEvent.BreakEvent, either
     * canceled keeps the block; else the block is removed and, out of creative, drops its item.
     * False when the block stays (or there was none).
     */
    public static boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START))) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            return false;
        }
        level.m_7471_(pos, false);
        if (!player.m_7500_()) {
            for (ItemStack drop : Block.m_49874_(state, level, pos, null, player, player.m_21205_())) {
                Block.m_49840_(level, pos, drop);
            }
        }
        return true;
    }

    /**
     * The entity a console line names: a selector (@e[type=...,sort=nearest,limit=1]), a UUID or a
     * player name as commands take them; an entity type id (spore:proto, or pig for minecraft:pig)
     * for the nearest entity of that type; nothing for the nearest entity. The player itself and its
     * vehicle are never the nearest. Null when none is found (with the reason in problem[0]).
     */
    public static Entity find(ServerPlayer player, String name, String[] problem) {
        CommandSourceStack source = new CommandSourceStack(player, player.m_20182_(), player.m_284548_(), 4,
                player.m_7755_().getString(), player.m_5446_(), player.f_8924_, player);
        ResourceLocation type = name.isEmpty() || name.startsWith("@") ? null : ResourceLocation.m_135820_(name);
        boolean byType = name.isEmpty() || type != null && BuiltInRegistries.f_256780_.m_7804_(type);
        try {
            List<Entity> found = new ArrayList<>(EntitySelector.parse(new StringReader(byType
                    ? "@e[" + (name.isEmpty() ? "" : "type=" + type + ",") + "sort=nearest]" : name)).findEntities(source));
            if (byType) {
                found.removeIf(entity -> entity == player || entity == player.m_20202_() || entity.m_9236_() != player.m_9236_());
            }
            if (found.isEmpty()) {
                problem[0] = "No entity was found for '" + name + "'.";
                return null;
            }
            if (found.size() > 1 && !byType) {
                problem[0] = "'" + name + "' names " + found.size() + " entities; name one.";
                return null;
            }
            return found.get(0);
        } catch (CommandSyntaxException e) {
            problem[0] = e.getMessage();
            return null;
        }
    }
}
