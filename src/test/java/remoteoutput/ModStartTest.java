/*
 * Runs the mod in the Host launcher on a fresh temporary world and checks the printed output. The
 * first test sends "!use" and expects the mod to be constructed, its block, item and creative tab
 * to be registered, 12 payload types to be counted and the menu to open. The second expects the
 * command's own refusal for an unknown game name.
 */
package remoteoutput;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    /**
     * JUnit gives each test its own empty directory, so every run starts from a new world.
     */
    @TempDir
    Path dir;

    @Test
    void modLoadsRegistersAndTheMachineOpensTheMenu() throws Exception {
        String out = Host.run(dir.resolve("world"), "!use");
        assertTrue(out.contains("constructed mod remote_outputting_machine"), out);
        assertTrue(out.contains("registered remote_outputting_machine:remote_outputting_machine: block"), out);
        assertTrue(out.contains("registered remote_outputting_machine:remote_outputting_machine: item (BlockItem)"), out);
        assertTrue(out.contains("registered remote_outputting_machine:remote_outputting_machine: creative tab, icon "
                + "remote_outputting_machine:remote_outputting_machine, items [remote_outputting_machine:remote_outputting_machine]"), out);
        assertTrue(out.contains("12 payload types registered"), out);
        assertTrue(out.contains("open menu: RomTransferMenu"), out);
    }

    @Test
    void unknownGameGetsTheCommandsOwnRefusal() throws Exception {
        String out = Host.run(dir.resolve("world"), "/openrommachine read NOSUCHGAME \"/tmp/a.sav\" b");
        assertTrue(out.contains("Unknown game \"NOSUCHGAME\" - expected one of ["), out);
    }
}
