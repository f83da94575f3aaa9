/*
 * Tests the network file helpers. It checks that a RomWire message survives a codec round trip,
 * that RomFiles.Chunks accepts pieces only in order and within its limit, and that
 * RomFiles.replaceIfUnchanged overwrites a save only on a hash match, keeping a backup.
 */
package remoteoutput.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteBridgeFilesTest {
    @TempDir
    Path dir;

    @Test
    void wireMessageRoundTripsAndConsumesExactlyItsBytes() {
        RomWire sent = new RomWire(6, "tx", "", 3, 9, new byte[] {1, 2, 3});
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        RomWire.CODEC.encode(buf, sent);
        // The decoder reads through a wrapper over the same buffer, so the check below sees what
        // the decoder left unread in buf.
        RomWire got = RomWire.CODEC.decode(new FriendlyByteBuf(buf));
        assertEquals(0, buf.readableBytes());
        assertEquals(sent.action(), got.action());
        assertEquals(sent.offset(), got.offset());
        assertArrayEquals(sent.bytes(), got.bytes());
    }

    @Test
    void chunksArriveOnlyInOrderAndComplete() {
        RomFiles.Chunks chunks = new RomFiles.Chunks(4, 16);
        // Nothing has arrived yet, so a piece starting at 1 is out of order.
        assertThrows(IllegalStateException.class, () -> chunks.append(1, 4, new byte[] {9}));
        chunks.append(0, 4, new byte[] {1, 2});
        assertThrows(IllegalStateException.class, chunks::complete);
        // Starts at 2, right after the bytes already held, so it completes all 4.
        chunks.append(2, 4, new byte[] {3, 4});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, chunks.complete());
        assertThrows(IllegalArgumentException.class, () -> new RomFiles.Chunks(17, 16));
    }

    @Test
    void replaceIfUnchangedKeepsABackupAndAcceptsAnAppliedSave() throws Exception {
        Path save = dir.resolve("game.sav");
        Path backup = dir.resolve("backup/game.sav");
        Files.write(save, new byte[] {1});
        // The file holds {1}, not {7}, so the hash check fails.
        assertFalse(RomFiles.replaceIfUnchanged(save, RomFiles.hash(new byte[] {7}), new byte[] {2}, backup));
        assertTrue(RomFiles.replaceIfUnchanged(save, RomFiles.hash(new byte[] {1}), new byte[] {2}, backup));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(backup));
        // Repeated once the file already holds {2}, the call still returns true: a save already
        // replaced counts as applied.
        assertTrue(RomFiles.replaceIfUnchanged(save, RomFiles.hash(new byte[] {1}), new byte[] {2}, backup));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(save));
    }
}
