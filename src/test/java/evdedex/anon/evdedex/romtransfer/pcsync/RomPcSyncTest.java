/*
 * Checks both ends of the PC sync. A host run in client mode answers a RomPcRequestPayload with
 * the player's stored PC. On the client, RomPcSync keeps the last PC tag it accepts, but only once
 * a player and a level exist.
 */
package evdedex.anon.evdedex.romtransfer.pcsync;

import static evdedex.anon.evdedex.romtransfer.OtherWorld.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.mojang.authlib.GameProfile;
import evdedex.anon.evdedex.romtransfer.OtherWorld;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;

class RomPcSyncTest {
    @TempDir
    Path dir;

    @Test
    void theServerAnswersAPcRequestWithThePlayersPc() throws Exception {
        Path world = dir.resolve("world");
        OtherWorld.write(world, "World", PLAYER, OtherWorld.mon("bulbasaur", 5));
        String out = Host.run(world, List.of("-Dstubhost.dist=client"), "!send RomPcRequestPayload");
        // The answer carries the PC as NBT, with the level-5 Bulbasaur written above at Box0
        // Slot0.
        assertTrue(out.contains("sent to Player: RomPcDataPayload[pc={Box0:{Slot0:{"), out);
    }

    @Test
    void theClientKeepsTheLatestPcWhereTheScreenReadsIt() {
        CompoundTag pc = new CompoundTag();
        CompoundTag box = new CompoundTag();
        box.put("Slot4", OtherWorld.mon("eevee", 14));
        pc.put("Box1", box);
        Minecraft mc = Minecraft.getInstance();
        // RomPcSync is reached through static calls, so it is cleared before the test and again in
        // the finally block, keeping one test's snapshot out of another.
        RomPcSync.clear();
        try {
            // Before the client has a player and level, a snapshot is not taken.
            RomPcSync.accept(pc);
            assertNull(RomPcSync.get());
            mc.level = new ClientLevel(RegistryAccess.EMPTY);
            mc.player = new LocalPlayer(mc.level, new GameProfile(PLAYER, "Player"));
            RomPcSync.accept(pc);
            // The tag's Box1 Slot4 is looked up as PCPosition(1, 4), and the Eevee's level 14
            // comes back.
            assertEquals(14, RomPcSync.get().get(new PCPosition(1, 4)).getLevel());
        } finally {
            // The shared Minecraft instance is reset so later tests start with no player or level.
            mc.player = null;
            mc.level = null;
            RomPcSync.clear();
        }
    }
}
