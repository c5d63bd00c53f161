/*
 * A Create kinetic block that puts out rotation from a single face. The pillar AXIS plus the
 * OUTPUT_POSITIVE flag encode that face: getOutputDirection decodes it and withOutput encodes it.
 * Placement, rotation, mirroring and wrench rotation all work on the decoded direction and
 * re-encode it through withOutput. The shape, the shaft check and kinetic equivalence all use the
 * output face. An empty-handed use on the server opens the binding view through
 * MindDriveBindingPayloads for MindResonanceDriveBlockEntity.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.foundation.block.IBE;
import com.sx.sporeaimod.MindDriveBindingPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MindResonanceDriveBlock extends RotatedPillarKineticBlock implements IBE<MindResonanceDriveBlockEntity> {
    /**
     * True points the output along the positive direction of AXIS and false along the negative
     * one. For example, AXIS X with true outputs east.
     */
    public static final BooleanProperty OUTPUT_POSITIVE = BooleanProperty.m_61465_("output_positive");

    public MindResonanceDriveBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_().m_60978_(3.0F));
        // The default state outputs toward negative Z, which is north.
        m_49959_(m_49966_().m_61124_(AXIS, Direction.Axis.Z).m_61124_(OUTPUT_POSITIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Adds OUTPUT_POSITIVE beside the AXIS property that the superclass registers.
        builder.m_61104_(new Property[]{OUTPUT_POSITIVE});
    }

    public static Direction getOutputDirection(BlockState state) {
        return Direction.m_122387_(
                state.m_61143_(AXIS),
                state.m_61143_(OUTPUT_POSITIVE)
                        ? Direction.AxisDirection.POSITIVE
                        : Direction.AxisDirection.NEGATIVE);
    }

    private static BlockState withOutput(BlockState state, Direction direction) {
        return state
                .m_61124_(AXIS, direction.m_122434_())
                .m_61124_(OUTPUT_POSITIVE, direction.m_122421_() == Direction.AxisDirection.POSITIVE);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The output starts as the opposite of the context's face. On a Y-axis face without
        // sneaking, the context's other direction is used reversed instead. Sneaking flips the
        // final result, so a sneaking placement on an UP face gives DOWN and then UP.
        boolean sneaking = context.m_43723_() != null && context.m_43723_().m_6144_();
        Direction output = context.m_43719_().m_122424_();
        if (context.m_43719_().m_122434_() == Direction.Axis.Y && !sneaking) {
            output = context.m_8125_().m_122424_();
        }
        if (sneaking) {
            output = output.m_122424_();
        }
        return withOutput(m_49966_(), output);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation and mirroring act on the whole output direction rather than only the axis, so
        // OUTPUT_POSITIVE is recomputed along with AXIS.
        return withOutput(state, rotation.m_55954_(getOutputDirection(state)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return withOutput(state, mirror.m_54848_(getOutputDirection(state)));
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction targetedFace) {
        // A targeted face on the output's axis flips the output. Any other face passes the output
        // and that face's axis to m_175362_.
        Direction output = getOutputDirection(state);
        return withOutput(state, output.m_122434_() == targetedFace.m_122434_()
                ? output.m_122424_()
                : output.m_175362_(targetedFace.m_122434_()));
    }

    @Override
    protected boolean areStatesKineticallyEquivalent(BlockState first,
            BlockState second) {
        // States with the same axis but opposite outputs are not treated as equivalent.
        return super.areStatesKineticallyEquivalent(first, second)
                && getOutputDirection(first) == getOutputDirection(second);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return MindDriveShapes.get(getOutputDirection(state));
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the output face has a shaft; the opposite end on the same axis does not connect.
        return face == getOutputDirection(state);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.m_61143_(AXIS);
    }

    private static boolean canOpenUi(Player player) {
        // Both held-item checks must pass. Otherwise use returns PASS, leaving the interaction to
        // other handling.
        return player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (!canOpenUi(player)) {
            return InteractionResult.PASS;
        }
        // When f_46443_ is set, SUCCESS is returned without opening anything. Otherwise only a
        // ServerPlayer gets the binding view.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            MindDriveBindingPayloads.openFor(serverPlayer, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public Class<MindResonanceDriveBlockEntity> getBlockEntityClass() {
        return MindResonanceDriveBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends MindResonanceDriveBlockEntity> getBlockEntityType() {
        return (BlockEntityType) CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE_BE.get();
    }
}
