/*
 * Checks that RomImports.migrateLegacy never overwrites a file when it moves an instance's old ROM
 * folder into the shared rom_imports folder under the user's home. Both red.sav and red (from
 * inst).sav are already taken in the shared folder, so the old red.sav must stay where it was, the
 * occupied file must keep its byte, and the summary must count one failure.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screen's move of an instance's old ROM folder into the shared one. */
class RomImportsTest {
    @TempDir
    Path dir;

    @Test
    void migrationOverwritesNoFileInTheSharedFolder() throws Exception {
        String home = System.getProperty("user.home");
        // Pointing user.home into the temp folder makes the shared folder resolve under dir/home;
        // the finally block restores the old value so no later test sees the temp path.
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            Path shared = Files.createDirectories(dir.resolve("home/Documents/ROM Machine/rom_imports"));
            Path game = dir.resolve("inst/game"), old = Files.createDirectories(RomImports.legacy(game));
            Files.write(shared.resolve("red.sav"), new byte[] {1});
            // Fills the instance-tagged name as well; the test then expects this file to keep its
            // byte 2, the old red.sav to stay, and the summary to say 1 FAILED.
            Files.write(shared.resolve("red (from inst).sav"), new byte[] {2});
            Files.write(old.resolve("red.sav"), new byte[] {3});
            String summary = RomImports.migrateLegacy(game);
            assertArrayEquals(new byte[] {2}, Files.readAllBytes(shared.resolve("red (from inst).sav")), summary);
            assertTrue(Files.exists(old.resolve("red.sav")) && summary.contains("1 FAILED"), summary);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
