package remoteoutput.block;

import evdedex.anon.evdedex.romtransfer.RomTransferMenuProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The machine: using it opens the transfer menu with no save chosen yet. */
public class RemoteOutputtingMachineBlock extends Block {
    public RemoteOutputtingMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new RomTransferMenuProvider(null, null, null));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
