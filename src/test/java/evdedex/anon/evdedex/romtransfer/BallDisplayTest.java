package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;

class BallDisplayTest {
    @TempDir
    Path dir;

    @Test
    void theSelectedBallIsShownOnTheMachineNearThePlayerAndClearedWithNoBall() throws Exception {
        String out = Host.run(dir.resolve("world"), List.of("-Dstubhost.dist=client"),
                "!use", "!send SelectedBallPayload cobblemon:great_ball", "!send SelectedBallPayload \"\"");
        String shown = "sent to players tracking chunk [0, 0]: ShowBallPayload[pos=BlockPos{x=1, y=64, z=0}, ballId=";
        assertTrue(out.contains(shown + "cobblemon:great_ball]"), out);
        assertTrue(out.contains(shown + "]"), out);
        // No machine within reach: nothing is shown.
        out = Host.run(dir.resolve("world2"), "!send SelectedBallPayload cobblemon:great_ball");
        assertFalse(out.contains("ShowBallPayload"), out);
    }
}
