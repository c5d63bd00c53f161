// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block type. Its states are built from the properties added in m_7926_ when it is constructed;
 * the first state is the default until m_49959_ sets another.
 */
public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_(Block::m_49966_, BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** updateEntityAfterFallOn: an entity that landed on the block stops falling. */
    public void m_5548_(BlockGetter level, Entity entity) {
        Vec3 motion = entity.m_20184_();
        entity.m_20334_(motion.f_82479_, 0.0D, motion.f_82481_);
    }

    /** A shape from pixel coordinates (0..16). */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }

    /** What breaking this state drops: the block's own item, if it has one (no loot tables here). */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity breaker, ItemStack tool) {
        return state.m_60734_().drops(state);
    }

    /** Spawns the stack as an item entity at a random point near the centre of pos. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.m_5776_() || stack.m_41619_()) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double x = pos.m_123341_() + 0.5D + random.nextDouble(-0.25D, 0.25D);
        double y = pos.m_123342_() + 0.5D + random.nextDouble(-0.25D, 0.25D) - 0.125D;
        double z = pos.m_123343_() + 0.5D + random.nextDouble(-0.25D, 0.25D);
        level.m_7967_(new ItemEntity(level, x, y, z, stack));
    }

    List<ItemStack> drops(BlockState state) {
        List<ItemStack> drops = new ArrayList<>();
        Item item = m_5456_();
        if (item != Items.f_41852_) {
            drops.add(new ItemStack(item));
        }
        return drops;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultBlockState = state;
    }

    /** Stand-in: every state of the block. */
    public StateDefinition<Block, BlockState> stateDefinition() {
        return f_49792_;
    }

    public final BlockState m_49966_() {
        return defaultBlockState;
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** Called after a placer put this block down with the stack. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    /** The translation key, "block.<namespace>.<path>" from the registry id. */
    public String m_7705_() {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(this);
        return "block." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    @Override
    public Item m_5456_() {
        Item air = Items.f_41852_;
        return Item.f_41373_.getOrDefault(this, air);
    }

    @Override
    protected Block m_7374_() {
        return this;
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + key + "}";
    }
}
