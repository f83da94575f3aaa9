/*
 * Starts a dev-test server through Host, with user.home in the temp folder, and runs
 * /openrommachine remotetest for the CHEST and MCSAVE routes on fixtures built here. Each test
 * expects transfer in and send back lines with no FAIL anywhere. It also expects a run folder
 * under saves/rom-selftest whose name starts with the route's prefix and whose report.txt has a
 * largest packet line.
 */
package evdedex.anon.evdedex.romtransfer;

import static evdedex.anon.evdedex.romtransfer.OtherWorld.PLAYER;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** /openrommachine remotetest CHEST and MCSAVE on a dedicated test server. */
class RouteSelfTestCommandTest {
    @TempDir
    Path dir;

    private String remotetest(String route, Path fixture) throws Exception {
        Path world = dir.resolve("saves/world");
        // Writes the server's own world with PLAYER before starting it; the fixture passed in
        // holds the route's Pokemon.
        OtherWorld.write(world, "World", PLAYER);
        return Host.run(world, List.of("-Dromtransfer.devtests=true", "-Duser.home=" + dir.resolve("home")),
                "/openrommachine remotetest " + route + " \"" + fixture + "\"");
    }

    private void assertPassedWithReport(String out, String prefix) throws Exception {
        assertTrue(out.contains("transfer in: "), out);
        assertTrue(out.contains("send back: "), out);
        assertFalse(out.contains("FAIL"), out);
        try (Stream<Path> runs = Files.list(dir.resolve("saves/rom-selftest"))) {
            // Takes the first run folder with the prefix; orElseThrow fails the test when no such
            // run was written.
            Path run = runs.filter(p -> p.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
            assertTrue(Files.readString(run.resolve("report.txt")).contains("largest packet: "), out);
        }
    }

    @Test
    void chestRouteTestRunsOnAChestFolderAndWritesItsReport() throws Exception {
        Path chest = dir.resolve("fixture/Cobblemon Chest/pokemon");
        Files.createDirectories(chest);
        String[] species = {"pikachu", "eevee"};
        for (int i = 0; i < species.length; i++) {
            CompoundTag mon = OtherWorld.mon(species[i], 10 + i);
            // Puts both records in chest box 0, slots 0 and 1, and names each file after the
            // record's UUID.
            mon.putInt("ChestBox", 0);
            mon.putInt("ChestSlot", i);
            NbtIo.writeCompressed(mon, chest.resolve(mon.getUUID("UUID") + ".dat"));
        }
        // Passes the Cobblemon Chest folder, the parent of pokemon/, not the folder that holds the
        // .dat files.
        String out = remotetest("CHEST", chest.getParent());
        assertTrue(out.contains("edited Chest file: "), out);
        assertPassedWithReport(out, "chest-");
    }

    @Test
    void minecraftSaveRouteTestRunsOnAnotherWorldAndWritesItsReport() throws Exception {
        Path other = dir.resolve("fixture/other");
        OtherWorld.write(other, "Other", PLAYER, OtherWorld.mon("pikachu", 12), OtherWorld.mon("eevee", 14));
        assertPassedWithReport(remotetest("MCSAVE", other), "mcsave-");
    }
}
