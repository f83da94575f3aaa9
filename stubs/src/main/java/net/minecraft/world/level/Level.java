// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Blocks live in a map (air elsewhere); subclasses or a launcher set the other fields. */
public abstract class Level {
    private static final BlockState AIR = new Block(BlockBehaviour.Properties.of()).defaultBlockState();
    private final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    public boolean isClientSide;
    protected RegistryAccess registryAccess;
    protected long gameTime;

    public boolean isClientSide() {
        return isClientSide;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public long getGameTime() {
        return gameTime;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(key(pos), AIR);
    }

    /**
     * Flags are ignored, no updates run and the result is always true, whereas the game returns
     * false when nothing changes.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(key(pos), state);
        return true;
    }

    private static long key(BlockPos pos) {
        return ((long) pos.getX() & 0x3FFFFFF) << 38 | ((long) pos.getZ() & 0x3FFFFFF) << 12 | (pos.getY() & 0xFFF);
    }
}
