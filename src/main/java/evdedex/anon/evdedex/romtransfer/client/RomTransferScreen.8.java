package evdedex.anon.evdedex.romtransfer.client;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import evdedex.anon.evdedex.romtransfer.ChestTransferPayload;
import evdedex.anon.evdedex.romtransfer.Gen4StorageWriter;
import evdedex.anon.evdedex.romtransfer.Gen5StorageWriter;
import evdedex.anon.evdedex.romtransfer.HomeReturn;
import evdedex.anon.evdedex.romtransfer.MinecraftSaveScan;
import evdedex.anon.evdedex.romtransfer.PmdBridge;
import evdedex.anon.evdedex.romtransfer.ReturnArchive;
import evdedex.anon.evdedex.romtransfer.RomBallIdTable;
import evdedex.anon.evdedex.romtransfer.RomOriginData;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.SelectedBallPayload;
import evdedex.anon.evdedex.romtransfer.SwitchReturn;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

import remoteoutput.client.ClientRomBridge;

public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {
    private int heldSourceSlotIndex = -1;
    private int heldReturnSlotIndex = -1;
    private int sourceBoxIndex;
    private int destinationBoxIndex;
    private int leftGridX, leftGridY, rightGridX, rightGridY;
    /** Which Chest box is on the left side. */
    private int chestBox = 0;

    private enum LeftSource {
        ROM, CHEST, SAVE
    }

    /** Which save box is on the left side. */
    private int foreignBox = 0;
    /** {box, slot} of the held left-side Pokémon; null when nothing is held. */
    private int[] heldLeft = null;
    private int heldRight = -1;
    /** What a left-side slot holds. */
    private record LeftEntry(int box, int slot, CompoundTag tag, String label,
                             String blocker, String origin,
                             java.util.List<String> carrying,
                             MinecraftSaveScan.ForeignPokemon foreign) {}
    private final LeftEntry[] leftEntriesBySlot = new LeftEntry[30];
    private int boxPicker = 0;

    private String transientMessage = null;
    private long transientMessageExpireAtMs = 0L;

    private String describeReturnIneligibility(Pokemon pokemon) {
        CompoundTag origin = ReturnArchive.forReturn(RomOriginData.read(pokemon));
        RomPokemonRecord.SourceGame loadedGame = menu.sourceGame;
        if (origin == null) {
            return "This Pokémon did not originate from a supported ROM save.";
        }
        if (loadedGame == null) {
            return "No destination game is loaded.";
        }
        // Switch, HOME and PMD targets each give their own verdict and end the check. The generic
        // checks below apply only to other games.
        if (SwitchReturn.handles(origin, loadedGame)) {
            String back = SwitchReturn.previewRefusal(origin, loadedGame, pokemon);
            return back == null ? "It can go back into this game." : back;
        }
        if (HomeReturn.isHomeTarget(loadedGame)) {
            String home = HomeReturn.previewRefusal(origin, loadedGame, pokemon);
            return home == null ? "It can go in through Pokémon HOME." : home;
        }
        if (PmdBridge.handles(loadedGame)) {
            String why = PmdBridge.returnRefusal(pokemon, origin, loadedGame);
            return why == null ? "It can go back into this game." : why;
        }
        String sent = sendOnRefusal(origin, loadedGame, pokemon);
        // An empty string from sendOnRefusal counts as no refusal.
        if (sent != null && !sent.isEmpty()) return sent;
        if (!sameGameOrInterconnected(loadedGame, origin.getString("sourceGame"))) {
            return "This Pokémon belongs to " + origin.getString("sourceGame")
                + ", which doesn't interconnect with the loaded save.";
        }
        String hack = hackRefusal(origin, loadedGame);
        if (hack != null) return hack;
        if (loadedGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return menu.romPath == null
                ? loadedGame + " needs its ROM beside the save to take a Pokémon back."
                : loadedGame + " has no " + pokemon.getSpecies().getName()
                    + " in the form this one is in.";
        }
        // The Gen 4 and Gen 5 writers need the whole stored record, which must be exactly 136
        // bytes.
        if ((Gen4StorageWriter.supports(loadedGame) || Gen5StorageWriter.supports(loadedGame))
                && origin.getByteArray("rawRecord").length != 136) {
            return "Its complete origin memory is missing. Re-import it from the original save with this build before returning it.";
        }
        int dex = pokemon.getSpecies().getNationalPokedexNumber();
        // The limits are the last National Dex number of Generation 5 (649) and Generation 4
        // (493).
        if (dex > (Gen5StorageWriter.supports(loadedGame) ? 649 : 493)) {
            return "This species did not exist in the loaded origin generation.";
        }
        return "This species or form cannot be returned to the loaded game.";
    }

    /**
     * Non-ROM left sources (Chest or save) use heldLeft/heldRight and are handled first. A false
     * result from sideGridClick falls through to the ROM drag handling below.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && !inOverlay() && boxPicker == 0
                && leftSource() != LeftSource.ROM && (heldLeft != null || heldRight >= 0)
                && sideGridClick(mouseX, mouseY, true)) {
            return true;
        }
        if (button == 0 && heldReturnSlotIndex >= 0 && !inOverlay()) {
            int targetSlot = slotAt(leftGridX, leftGridY, mouseX, mouseY, 30);
            if (targetSlot >= 0) {
                // The held return slot is cleared before any check, so a refused drop still
                // releases the Pokémon.
                int returnSlot = heldReturnSlotIndex;
                heldReturnSlotIndex = -1;
                // The target must be an empty slot in the currently shown game box.
                if (sourceRecordIndexAt(targetSlot) >= 0) {
                    transientMessage = "That game box slot is occupied.";
                    transientMessageExpireAtMs = System.currentTimeMillis() + 3000L;
                    return true;
                }
                // The game box and slot are passed 1-based here, unlike the 0-based transfer id
                // below.
                sendMenuButton(RomTransferMenu.encodeReturnId(
                    destinationBoxIndex, returnSlot, sourceBoxIndex + 1,
                    targetSlot + 1));
                return true;
            }
        }
        if (button == 0 && heldSourceSlotIndex >= 0 && !inOverlay()) {
            int pcSlot = slotAt(rightGridX, rightGridY, mouseX, mouseY, 30);
            if (pcSlot >= 0) {
                // The hold is cleared before sending, so nothing stays held whether or not the
                // server accepts the move.
                int sourceSlot = heldSourceSlotIndex;
                heldSourceSlotIndex = -1;
                sendMenuButton(RomTransferMenu.encodeTransferId(
                    sourceBoxIndex, sourceSlot, destinationBoxIndex, pcSlot));
                return true;
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** Picks up and drops Pokémon between the left grid (Chest or save) and
     * the PC grid. Returns whether the press or release was consumed. */
    private boolean sideGridClick(double mouseX, double mouseY, boolean release) {
        LeftSource source = leftSource();
        int leftSlot = slotAt(leftGridX, leftGridY, mouseX, mouseY, 30);
        int rightSlot = slotAt(rightGridX, rightGridY, mouseX, mouseY, 30);
        if (heldLeft != null) {
            int[] from = heldLeft;
            // Releasing over the slot it was picked from keeps it held, so a plain click acts as a
            // pick-up.
            if (release && leftSlot == from[1] && from[0] == currentLeftBox()) return false;
            if (rightSlot >= 0) {
                // Each drop attempt clears the hold first, so a refused drop also lets go.
                heldLeft = null;
                if (pcSlotTaken(rightSlot)) {
                    setTransientMessage("That PC slot is taken - drop it on an empty one.");
                    return true;
                }
                LeftEntry entry = leftEntriesBySlot[from[1]];
                if (entry == null) return true;
                if (source == LeftSource.CHEST) {
                    withdrawFromChest(from[0], from[1], destinationBoxIndex, rightSlot);
                } else if (entry.foreign() != null) {
                    sendSaveTransfer(true, entry.foreign(), null,
                        destinationBoxIndex, rightSlot);
                }
                return true;
            }
            if (leftSlot >= 0 && source == LeftSource.CHEST) {
                heldLeft = null;
                if (leftEntriesBySlot[leftSlot] != null) {
                    setTransientMessage("That Chest slot is taken.");
                    return true;
                }
                moveWithinChest(from[0], from[1], chestBox, leftSlot);
                return true;
            }
            // On release elsewhere the hold is kept. On a press elsewhere it is dropped, and the
            // press is consumed only over a grid.
            if (release) return false;
            heldLeft = null;
            return leftSlot >= 0 || rightSlot >= 0;
        }
        if (heldRight >= 0) {
            int fromSlot = heldRight;
            // Releasing over the origin PC slot keeps the hold, which matches the left-side
            // behaviour.
            if (release && rightSlot == fromSlot) return false;
            if (leftSlot >= 0) {
                heldRight = -1;
                if (leftEntriesBySlot[leftSlot] != null) {
                    setTransientMessage("That slot is taken - drop it on an empty one.");
                    return true;
                }
                PCStore pc = clientPc();
                Pokemon pokemon = pc == null ? null
                    : pc.get(new PCPosition(destinationBoxIndex, fromSlot));
                // The PC slot may have emptied since pick-up. The drop is still consumed.
                if (pokemon == null) return true;
                if (source == LeftSource.CHEST) {
                    sendChest(ChestTransferPayload.deposit(pokemon.getUuid().toString(),
                        chestBox, leftSlot));
                } else if (foreignBox < 0) {
                    setTransientMessage("A save's party can't be sent to - drop it in one of its boxes.");
                } else {
                    sendSaveTransfer(false, null, pokemon.getUuid().toString(),
                        foreignBox, leftSlot);
                }
                return true;
            }
            if (release) return false;
            heldRight = -1;
            return rightSlot >= 0;
        }
        // With nothing held, only a press can pick up. Releases are never consumed here.
        if (release) return false;
        if (leftSlot >= 0) {
            LeftEntry entry = leftEntriesBySlot[leftSlot];
            // A press on an empty or blocked left slot is still consumed, so the click does not
            // reach the container underneath.
            if (entry == null) return true;
            if (entry.blocker() != null) {
                setTransientMessage("That Pokémon can't come out here: "
                    + entry.blocker());
                return true;
            }
            // The box is recorded with the slot, so a drop can tell whether the view has since
            // moved to another box.
            heldLeft = new int[] {currentLeftBox(), leftSlot};
            return true;
        }
        if (rightSlot >= 0) {
            // Only an occupied PC slot can be picked up.
            if (pcSlotTaken(rightSlot)) heldRight = rightSlot;
            return true;
        }
        return false;
    }

    private boolean pcSlotTaken(int slot) {
        PCStore pc = clientPc();
        // With no client PC, every slot counts as free.
        return pc != null && pc.get(new PCPosition(destinationBoxIndex, slot)) != null;
    }

    private void sendMenuButton(int id) {
        // The bridge gets the first chance to send the id. The vanilla path runs only when it
        // declines.
        if (ClientRomBridge.sendMenuButton(this, id)) {
            return;
        }
        if (id < 0) {
            // The id could not encode this box and slot.
            transientMessage = "That slot is outside the range this screen can address - please report it.";
            transientMessageExpireAtMs = System.currentTimeMillis() + 3000L;
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private int slotAt(int gridX, int gridY, double mouseX, double mouseY, int limit) {
        // The grid is 6 columns by 5 rows of 20-pixel cells. For example, an offset of (45, 25)
        // gives column 2, row 1, slot 8. Offsets past 118 or 98 are outside the grid.
        if (mouseX < gridX || mouseY < gridY
                || mouseX >= gridX + 118
                || mouseY >= gridY + 98) {
            return -1;
        }
        int column = (int) ((mouseX - gridX) / 20.0);
        int row = (int) ((mouseY - gridY) / 20.0);
        int slot = row * 6 + column;
        return slot < limit ? slot : -1;
    }

    private int sourceRecordIndexAt(int physicalSlot) {
        if (physicalSlot < 0) {
            return -1;
        }
        List<RomPokemonRecord> box = currentSourceBox();
        for (int index = 0; index < box.size(); index++) {
            // slotNumber is 1-based. The method returns the list index, which is not the slot
            // number.
            if (box.get(index).slotNumber - 1 == physicalSlot) {
                return index;
            }
        }
        return -1;
    }

    /** The ball we last told the server about. */
    private String lastReportedBall = "";
    private long lastBallReportAt;
    private int lastSubjectKey = Integer.MIN_VALUE;
    /** Minimum time between reports when the subject has changed. */
    private static final long MIN_BALL_REPORT_INTERVAL_MS = 250L;
    /** Time between repeated reports for an unchanged subject. */
    private static final long BALL_HEARTBEAT_MS = 1000L;

    /** Reports the ball of the held or hovered Pokémon to the server,
     * rate-limited. */
    private void syncBallDisplay(RomPokemonRecord hovered) {
        int subjectSlot = heldSourceSlotIndex >= 0 ? heldSourceSlotIndex
            : (hovered == null ? -1 : hovered.slotNumber);
        // For example, box 2 with subject slot 7 gives key 2007. With no subject the slot is -1,
        // so the same box gives 1999.
        int subjectKey = sourceBoxIndex * 1000 + subjectSlot;
        boolean changed = subjectKey != lastSubjectKey;
        // A new subject waits the short interval, an unchanged one the heartbeat.
        long sinceLastReport = System.currentTimeMillis() - lastBallReportAt;
        // lastSubjectKey is updated only after this gate, so a changed subject stays "changed"
        // until it is actually reported.
        if (sinceLastReport < (changed ? MIN_BALL_REPORT_INTERVAL_MS : BALL_HEARTBEAT_MS))
            return;
        RomPokemonRecord subject = hovered;
        List<RomPokemonRecord> box = currentSourceBox();
        // A held index beyond the box list falls back to the hovered record.
        if (heldSourceSlotIndex >= 0 && heldSourceSlotIndex < box.size()) {
            subject = box.get(heldSourceSlotIndex);
        }
        lastSubjectKey = subjectKey;
        sendBall(ballIdFor(subject));
    }

    /** Resolved ball ids, keyed by game and ball index. */
    private static final Map<String, String> BALL_ID_CACHE = new HashMap<>();
    private static boolean ballSendUnavailable;

    private static String ballIdFor(RomPokemonRecord record) {
        try {
            // A missing game or a ball index of zero or below reports no ball.
            if (record == null || record.sourceGame == null
                    || record.ballIndex <= 0) return "";
            String key = record.sourceGame.name() + ":" + record.ballIndex;
            String cached = BALL_ID_CACHE.get(key);
            if (cached != null) return cached;
            // Clover uses its own table. The NDS and 3DS families share the Gen 4 table, and every
            // other game uses the default table.
            PokeBall ball = record.sourceGame == RomPokemonRecord.SourceGame.CLOVER
                ? RomBallIdTable.resolveClover(record.ballIndex)
                : (record.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS
                || record.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS
                ? RomBallIdTable.resolveGen4(record.ballIndex)
                : RomBallIdTable.resolve(record.ballIndex));
            String id = ball == null || ball.getName() == null ? ""
                : ball.getName().toString();
            // An unresolved ball is cached as "", so it is not looked up again. A thrown failure
            // returns "" without caching.
            BALL_ID_CACHE.put(key, id);
            return id;
        } catch (Throwable cosmeticOnly) {
            return "";
        }
    }

    private void sendBall(String ballId) {
        if (ballSendUnavailable) return;
        try {
            // The time is stamped before sending, so a failed send still counts toward the rate
            // limit.
            lastReportedBall = ballId;
            lastBallReportAt = System.currentTimeMillis();
            PacketDistributor.sendToServer(new SelectedBallPayload(ballId));
        } catch (Throwable cosmeticOnly) {
            // The ball display is cosmetic; stop sending after the first failure.
            ballSendUnavailable = true;
        }
    }

    @Override
    public void onClose() {
        // Clear the reported ball before closing.
        lastSubjectKey = Integer.MIN_VALUE;
        lastBallReportAt = 0L;
        // An empty id tells the server to clear the shown ball.
        sendBall("");
        // The closing sound is skipped when there is no level or player to play it at.
        if (minecraft.level != null && minecraft.player != null) {
            SoundEvent pcOff = BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off")
            );
            if (pcOff != null) {
                minecraft.level.playLocalSound(
                    minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(),
                    pcOff, SoundSource.BLOCKS, 0.8f, 1.0f, false
                );
            }
        }
        super.onClose();
        // The icon cache is cleared only after the screen has finished closing.
        RomIconTextureCache.clear();
    }

    private static boolean isRetailGame(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            // Only these five are retail games. The hacks in GEN3_SAME_LAYOUT return false.
            case FIRERED, LEAFGREEN, RUBY, SAPPHIRE, EMERALD -> true;
            default -> false;
        };
    }

    /** Gen 3 games that share one storage layout. */
    private static final List<RomPokemonRecord.SourceGame> GEN3_SAME_LAYOUT =
        List.of(
            RomPokemonRecord.SourceGame.FIRERED,
            RomPokemonRecord.SourceGame.LEAFGREEN,
            RomPokemonRecord.SourceGame.RUBY, RomPokemonRecord.SourceGame.SAPPHIRE,
            RomPokemonRecord.SourceGame.EMERALD,
            RomPokemonRecord.SourceGame.SNAKEWOOD, RomPokemonRecord.SourceGame.CLOVER,
            RomPokemonRecord.SourceGame.BLAZING_EMERALD,
            RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD);

    private static String spacedName(String fileName) {
        // Runs of underscores or hyphens become one space, and repeated spaces collapse. For
        // example, "Light_Platinum--v2" gives "light platinum v2".
        return fileName.toLowerCase(Locale.ROOT)
            .replaceAll("[_\\-]+", " ").replaceAll(" +", " ");
    }

    /** The name of an unsupported hack recognised from the file name, or null. */
    private static String unsupportedHackNamed(String fileName) {
        String n = spacedName(fileName);
        // A name containing "mega light platinum" also passes the "light platinum" test in
        // retailReadHackNamed, so the result depends on which check is asked first.
        if (n.contains("mega light platinum")) return "Mega Light Platinum";
        return null;
    }

    /** The name of a hack recognised from the file name, or null when none
     * matches. */
    private static String retailReadHackNamed(String fileName) {
        String n = spacedName(fileName);
        if (n.contains("fire red omega") || n.contains("firered omega")) return "Fire Red Omega";
        if (n.contains("light platinum")) return "Light Platinum";
        if (n.contains("flora sky")) return "Flora Sky";
        if (n.contains("my ass")) return "My Ass";
        return null;
    }

    /** The 3DS game this save file is, from the version byte in the save.
     * Null when the size is unknown, the byte names no 3DS game, or the byte
     * doesn't match the file size. */
    private static RomPokemonRecord.SourceGame threeDsVersion(Path path) {
        try {
            long size = Files.size(path);
            // Offset of the version byte for each known save size.
            int base = size == 415232 || size == 483328 ? 0x14004
                : size == 441856 ? 0x1204
                    : size == 445440 ? 0x1404 : -1;
            if (base < 0) return null;
            int version;
            try (InputStream in = Files.newInputStream(path)) {
                // Exactly base + 1 bytes are read. A shorter file returns null instead of indexing
                // past its end.
                byte[] head = in.readNBytes(base + 1);
                if (head.length <= base) return null;
                version = head[base] & 0xff;
            }
            RomPokemonRecord.SourceGame game = switch (version) {
                case 24 -> RomPokemonRecord.SourceGame.POKEMON_X;
                case 25 -> RomPokemonRecord.SourceGame.POKEMON_Y;
                case 26 -> RomPokemonRecord.SourceGame.ALPHA_SAPPHIRE;
                case 27 -> RomPokemonRecord.SourceGame.OMEGA_RUBY;
                case 30 -> RomPokemonRecord.SourceGame.POKEMON_SUN;
                case 31 -> RomPokemonRecord.SourceGame.POKEMON_MOON;
                case 32 -> RomPokemonRecord.SourceGame.ULTRA_SUN;
                case 33 -> RomPokemonRecord.SourceGame.ULTRA_MOON;
                default -> null;
            };
            if (game == null) return null;
            // The version byte must agree with the file's size.
            boolean fits = switch (game) {
                case POKEMON_X, POKEMON_Y -> size == 415232;
                case OMEGA_RUBY, ALPHA_SAPPHIRE -> size == 483328;
                case POKEMON_SUN, POKEMON_MOON -> size == 441856;
                // Only Ultra Sun and Ultra Moon reach this default.
                default -> size == 445440;
            };
            return fits ? game : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Whether two games belong to the same 3DS version pair. */
    private static boolean sameThreeDsPair(RomPokemonRecord.SourceGame a, RomPokemonRecord.SourceGame b) {
        // Pair 0 marks a non-3DS game, so two non-3DS games never count as a pair.
        return threeDsPairOf(a) != 0 && threeDsPairOf(a) == threeDsPairOf(b);
    }

    private static int threeDsPairOf(RomPokemonRecord.SourceGame g) {
        return switch (g) {
            case POKEMON_X, POKEMON_Y -> 1;
            case OMEGA_RUBY, ALPHA_SAPPHIRE -> 2;
            case POKEMON_SUN, POKEMON_MOON -> 3;
            case ULTRA_SUN, ULTRA_MOON -> 4;
            default -> 0;
        };
    }

    /** The game of the pair that the file's version byte names, or both when
     * it names neither. */
    private static List<RomPokemonRecord.SourceGame> byVersionByte(
            Path path, RomPokemonRecord.SourceGame a, RomPokemonRecord.SourceGame b) {
        RomPokemonRecord.SourceGame own = threeDsVersion(path);
        // When the byte names neither game, or the file is unreadable, both games are offered as
        // candidates.
        if (own == a || own == b) return List.of(own);
        return List.of(a, b);
    }

}
