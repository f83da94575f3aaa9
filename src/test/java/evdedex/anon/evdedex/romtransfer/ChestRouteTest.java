package evdedex.anon.evdedex.romtransfer;

import static evdedex.anon.evdedex.romtransfer.OtherWorld.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;

/** The Cobblemon Chest, run as the singleplayer owner whose client shares the process. */
class ChestRouteTest {
    @TempDir
    Path dir;

    private Path chest() {
        return dir.resolve("home/Cobblemon Chest");
    }

    private String host(Path world, String... lines) throws Exception {
        return Host.run(world, List.of("-Dstubhost.dist=client", "-Duser.home=" + dir.resolve("home")), lines);
    }

    /** A chest file as a deposit leaves it, at box/slot. */
    private Path stored(CompoundTag mon, int box, int slot) throws Exception {
        CompoundTag copy = mon.copy();
        copy.putInt("ChestBox", box);
        copy.putInt("ChestSlot", slot);
        Path file = chest().resolve("pokemon/" + mon.getUUID("UUID") + ".dat");
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(copy, file);
        return file;
    }

    private String deposit(CompoundTag mon) throws Exception {
        Path world = dir.resolve("saves/world");
        OtherWorld.write(world, "World", PLAYER, mon);
        Files.createDirectories(chest());
        return host(world, "!use", "!send ChestTransferPayload 0 0 0 2 5 " + mon.getUUID("UUID"), "!pc");
    }

    @Test
    void depositWritesTheChestFileAndTakesThePokemonOutOfThePc() throws Exception {
        CompoundTag mon = OtherWorld.mon("bulbasaur", 5);
        String out = deposit(mon);
        assertTrue(out.contains("[Player] Stored in your Cobblemon Chest"), out);
        assertTrue(out.contains("The PC is empty."), out);
        CompoundTag file = OtherWorld.read(chest().resolve("pokemon/" + mon.getUUID("UUID") + ".dat"));
        assertEquals("cobblemon:bulbasaur", file.getString("Species"));
        assertEquals(2, file.getInt("ChestBox"));
        assertEquals(5, file.getInt("ChestSlot"));
        assertEquals(WorldIdentity.of(dir.resolve("saves/world")), WorldIdentity.homeOf(file));
        assertTrue(Files.isRegularFile(chest().resolve("memory/" + mon.getUUID("UUID") + ".dat")));
    }

    @Test
    void withdrawPutsItInTheAskedPcSlotAndMovesTheFileToBackups() throws Exception {
        CompoundTag mon = OtherWorld.mon("eevee", 14);
        Path file = stored(mon, 1, 3);
        Path world = dir.resolve("saves/world");
        OtherWorld.write(world, "World", PLAYER);
        String out = host(world, "!use", "!send ChestResultPayload 1 \"\" 1 3 \"" + file + "\" 0 4", "!pc");
        assertTrue(out.contains("[Player] Taken out of the Cobblemon Chest."), out);
        assertTrue(out.contains("0/4: Eevee, level 14"), out);
        assertFalse(Files.exists(file));
        try (Stream<Path> backups = Files.list(chest().resolve("backups"))) {
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().startsWith(mon.getUUID("UUID") + ".withdrawn.")));
        }
    }

    @Test
    void withdrawIntoAFullPcIsRefusedAndTheChestKeepsIt() throws Exception {
        CompoundTag[] full = new CompoundTag[30 * 30];
        for (int i = 0; i < full.length; i++) full[i] = OtherWorld.mon("rattata", 2);
        Path world = dir.resolve("saves/world");
        OtherWorld.write(world, "World", PLAYER, full);
        Path file = stored(OtherWorld.mon("eevee", 14), 0, 0);
        String out = host(world, "!use", "!send ChestResultPayload 1 \"\" 0 0 \"" + file + "\" -1 -1", "!pc");
        assertTrue(out.contains("[Player] Your PC is full - nothing was moved."), out);
        assertTrue(out.contains("900 Pokemon in the PC."), out);
        assertTrue(Files.exists(file));
    }

    @Test
    void aDamagedChestFileIsRestoredFromTheCopyTheDepositKept() throws Exception {
        CompoundTag mon = OtherWorld.mon("bulbasaur", 5);
        deposit(mon);
        Path file = chest().resolve("pokemon/" + mon.getUUID("UUID") + ".dat");
        Files.write(file, new byte[] {1, 2, 3});
        CobblemonChest.testRoot(chest());
        try {
            CobblemonChest.Scan scan = CobblemonChest.scan();
            assertEquals(List.of(), scan.stored());
            assertEquals(CobblemonChest.Result.SUCCESS, CobblemonChest.recover(scan.damaged().get(0)));
            CompoundTag back = OtherWorld.read(file);
            assertEquals(mon.getUUID("UUID"), back.getUUID("UUID"));
            assertEquals("cobblemon:bulbasaur", back.getString("Species"));
            assertEquals(1, CobblemonChest.list().size());
            // Nothing left to rebuild a file from: it stays damaged.
            Path stray = chest().resolve("pokemon/0f0f0f0f-0000-0000-0000-000000000000.dat");
            Files.write(stray, new byte[] {9});
            CobblemonChest.Damaged damaged = CobblemonChest.scan().damaged().get(0);
            assertEquals(CobblemonChest.Result.NOT_RECOVERABLE, CobblemonChest.recover(damaged));
            assertTrue(Files.exists(stray));
        } finally {
            CobblemonChest.testRoot(null);
        }
    }

    @Test
    void deliveriesAreWrittenOnceAndARollbackMovesTheFileAside() throws Exception {
        CompoundTag mon = OtherWorld.mon("pikachu", 12);
        String uuid = mon.getUUID("UUID").toString();
        ChestClientPayload payload = ChestClientPayload.deliver(uuid.toUpperCase(), 4, 29, "World", "1:World", mon);
        CobblemonChest.testRoot(chest());
        try {
            ChestDeliveries deliveries = new ChestDeliveries();
            assertEquals(ChestDeliveries.Outcome.NOT_CREATED, deliveries.deliver(payload));
            Files.createDirectories(chest());
            stored(OtherWorld.mon("rattata", 2), 4, 29);
            assertEquals(ChestDeliveries.Outcome.WRITTEN, deliveries.deliver(payload));
            // The asked slot was taken: the first free one of the same box.
            assertEquals(uuid, CobblemonChest.uuidOf(CobblemonChest.at(4, 0).mon()));
            assertEquals(ChestDeliveries.Outcome.ALREADY_IN_CHEST, deliveries.deliver(payload));
            assertTrue(deliveries.rollback(uuid));
            assertFalse(deliveries.rollback(uuid));
            assertNull(CobblemonChest.at(4, 0));
            try (Stream<Path> backups = Files.list(chest().resolve("backups"))) {
                assertTrue(backups.anyMatch(p -> p.getFileName().toString().startsWith(uuid + ".rolled-back.")));
            }
        } finally {
            CobblemonChest.testRoot(null);
        }
    }
}
