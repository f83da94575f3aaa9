/*
 * Checks how Cobblemon move between the running world and another world's PC store file through
 * the SaveTransferPayload command, and checks the scan that finds those other worlds. Worlds are
 * built on disk with OtherWorld, and the host runs as the client distribution. A pull moves a mon
 * out of the other store into a chosen PC slot and deletes it there. A push moves a PC mon, picked
 * by UUID, into a chosen slot of the other store. Each test checks the chat output, the in-world
 * PC and the other store file afterwards.
 */
package evdedex.anon.evdedex.romtransfer;

import static evdedex.anon.evdedex.romtransfer.OtherWorld.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;

/** Other worlds' Cobblemon PCs, moved to and from as the singleplayer owner (SaveTransferPayload). */
class OtherWorldRouteTest {
    @TempDir
    Path dir;

    /**
     * The path is relative, so each test resolves it inside its own temp folder; sibling folders
     * under saves/ act as the other worlds.
     */
    private final Path world = Path.of("saves/world");

    /**
     * Runs the host with -Dstubhost.dist=client; without that option the request gets only the
     * update prompt seen in the refusal test.
     */
    private String host(String... lines) throws Exception {
        return Host.run(dir.resolve(world), List.of("-Dstubhost.dist=client"), lines);
    }

    /**
     * Builds one payload line: the pull flag, the quoted store path, a fixed false, the source box
     * and slot, the quoted UUID (empty for a pull), then the destination box and slot, which are
     * -1 in the refusal tests.
     */
    private static String send(boolean pull, Path store, int box, int slot, String uuid, int destBox, int destSlot) {
        return "!send SaveTransferPayload " + pull + " \"" + store + "\" false " + box + " " + slot + " \"" + uuid + "\" "
                + destBox + " " + destSlot;
    }

    @Test
    void pullMovesAPokemonFromTheOtherWorldIntoTheAskedPcSlot() throws Exception {
        OtherWorld.write(dir.resolve(world), "World", PLAYER);
        Path store = OtherWorld.write(dir.resolve("saves/other"), "Other", PLAYER,
                OtherWorld.mon("pikachu", 12), OtherWorld.mon("eevee", 14));
        // Pulls the Eevee in the other store's box 0 slot 1 into PC box 2 slot 3.
        String out = host(send(true, store, 0, 1, "", 2, 3), "!pc");
        assertTrue(out.contains("[Player] Pokemon brought over."), out);
        assertTrue(out.contains("2/3: Eevee, level 14"), out);
        // The other store loses Slot1, while Slot0 keeps its Pikachu.
        CompoundTag box = OtherWorld.read(store).getCompound("Box0");
        assertFalse(box.contains("Slot1"));
        assertEquals("cobblemon:pikachu", box.getCompound("Slot0").getString("Species"));
        // The store folder also gains a file whose name contains .presavetransfer.;
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(store.getParent())) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().contains(".presavetransfer.")));
        }
    }

    @Test
    void pushWritesThePokemonStampedWithThisWorldIntoTheOtherWorld() throws Exception {
        CompoundTag mon = OtherWorld.mon("squirtle", 9);
        OtherWorld.write(dir.resolve(world), "World", PLAYER, mon);
        Path store = OtherWorld.write(dir.resolve("saves/other"), "Other", PLAYER, OtherWorld.mon("pikachu", 12));
        // Pushes the Squirtle by its UUID into slot 7 of the other world's box 0, which is free
        // there because only Pikachu sits in slot 0.
        String out = host(send(false, store, 0, 0, mon.getUUID("UUID").toString(), 0, 7), "!pc");
        assertTrue(out.contains("[Player] Pokemon sent across."), out);
        assertTrue(out.contains("The PC is empty."), out);
        CompoundTag landed = OtherWorld.read(store).getCompound("Box0").getCompound("Slot7");
        assertEquals(mon.getUUID("UUID"), landed.getUUID("UUID"));
        // The landed compound keeps its UUID and is stamped with this world's identity as its
        // home.
        assertEquals(WorldIdentity.of(dir.resolve(world)), WorldIdentity.homeOf(landed));
    }

    @Test
    void storesThatMayNotBeTouchedAreRefused() throws Exception {
        OtherWorld.write(dir.resolve(world), "World", PLAYER, OtherWorld.mon("bulbasaur", 5));
        Files.createDirectories(dir.resolve("saves/vanilla"));
        Path noStore = OtherWorld.storeFile(dir.resolve("saves/vanilla"), PLAYER);
        Path someoneElse = OtherWorld.write(dir.resolve("saves/other"), "Other", UUID.randomUUID(), OtherWorld.mon("eevee", 3));
        // Three pulls are sent: from a world with no store file, from a store owned by a random
        // UUID, and from the running world's own store. Each is refused, and the PC keeps its one
        // Bulbasaur.
        String out = host(send(true, noStore, 0, 0, "", -1, -1), send(true, someoneElse, 0, 0, "", -1, -1),
                send(true, OtherWorld.storeFile(dir.resolve(world), PLAYER), 0, 0, "", -1, -1), "!pc");
        assertTrue(out.contains("[Player] Could not read or write that save - nothing was moved."), out);
        assertTrue(out.contains("[Player] That storage file belongs to a different player."), out);
        assertTrue(out.contains("[Player] That save is the world you are in right now"), out);
        assertTrue(out.contains("1 Pokemon in the PC."), out);
        // On a dedicated server the files are the client's, so the server does not open them.
        out = Host.run(dir.resolve(world), send(true, someoneElse, 0, 0, "", -1, -1));
        assertTrue(out.contains("[Player] Update the Remote Outputting Machine"), out);
    }

    @Test
    void theScanListsTheOtherSavesWithTheirPokemonAndSkipsTheRunningWorld() throws Exception {
        Path saves = dir.resolve("saves");
        OtherWorld.write(saves.resolve("world"), "World", PLAYER, OtherWorld.mon("bulbasaur", 5));
        Path store = OtherWorld.write(saves.resolve("other"), "Other", PLAYER, OtherWorld.mon("pikachu", 12),
                OtherWorld.mon("eevee", 14));
        // A second store in the same world belongs to another owner; the scan reads only PLAYER's
        // store, so Mew is not listed.
        OtherWorld.write(saves.resolve("other"), "Other", UUID.randomUUID(), OtherWorld.mon("mew", 50));
        Files.createDirectories(saves.resolve("vanilla"));
        // Scanning with the running world's name skips that world and lists other, then vanilla;
        // vanilla stays in the list with a problem text even though it has no store.
        List<MinecraftSaveScan.ForeignSave> found = MinecraftSaveScan.scan(saves, "world", PLAYER);
        assertEquals(List.of("other", "vanilla"), found.stream().map(MinecraftSaveScan.ForeignSave::worldName).toList());
        MinecraftSaveScan.ForeignSave other = found.get(0);
        assertEquals(store, other.pcStoreFile());
        // Labels put two spaces between the species name and "Lv.".
        assertEquals(List.of("Pikachu  Lv.12", "Eevee  Lv.14"),
                other.pokemon().stream().map(MinecraftSaveScan.ForeignPokemon::label).toList());
        assertEquals(2, other.transferableCount());
        assertEquals("No Cobblemon storage in this save.", found.get(1).problem());
    }
}
