package evdedex.anon.evdedex.romtransfer.client;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import evdedex.anon.evdedex.romtransfer.ExpansionBridge;
import evdedex.anon.evdedex.romtransfer.Gen4FormResolver;
import evdedex.anon.evdedex.romtransfer.Gen4StorageWriter;
import evdedex.anon.evdedex.romtransfer.Gen5StorageWriter;
import evdedex.anon.evdedex.romtransfer.Gen6StorageWriter;
import evdedex.anon.evdedex.romtransfer.Gen7StorageWriter;
import evdedex.anon.evdedex.romtransfer.HackOrigin;
import evdedex.anon.evdedex.romtransfer.HomeReturn;
import evdedex.anon.evdedex.romtransfer.PmdBridge;
import evdedex.anon.evdedex.romtransfer.ReturnArchive;
import evdedex.anon.evdedex.romtransfer.RomOriginData;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomSpeciesResolver;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.SwitchReturn;
import evdedex.anon.evdedex.romtransfer.UpwardReturn;
import evdedex.anon.evdedex.romtransfer.VcReturn;
import evdedex.anon.evdedex.romtransfer.pcsync.RomPcSync;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/**
 * Two-sided transfer view. Left side is a read-only Pokemon list (the loaded ROM save,
 * a chest, or an imported save). Right side is the active Cobblemon PC box.
 */
public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private int destinationBoxIndex;
    private final List<ModelWidget> rightWidgets = new ArrayList<>();
    /**
     * Indexed by PC slot 0 to 29 of the six-by-five box grid; null where the slot is empty or no
     * widget was made.
     */
    private final ModelWidget[] rightWidgetsBySlot = new ModelWidget[30];
    private final boolean[] returnCompatibleSlots = new boolean[30];
    private int leftGridX;
    private int leftGridY;
    private int rightGridX;
    private int rightGridY;

    private enum LeftSource {
        ROM,
        CHEST,
        SAVE
    }

    /**
     * Checks run from most to least specific, so a longer title is caught before a shorter one it
     * contains: "ultra sun" before "pokemon sun", "omega ruby" before "ruby", "radical red" and
     * "ultra fire red xd" before "fire red", "renegade" before "platinum". Every test is lower
     * case, so the name must already be lower-cased. Returns null when nothing matches.
     */
    private static RomPokemonRecord.SourceGame gameFromFileName(String name) {
        if (name.contains("ultra") && name.contains("sun")) return RomPokemonRecord.SourceGame.ULTRA_SUN;
        if (name.contains("ultra") && name.contains("moon")) return RomPokemonRecord.SourceGame.ULTRA_MOON;
        if (name.contains("omega") && name.contains("ruby")) return RomPokemonRecord.SourceGame.OMEGA_RUBY;
        if (name.contains("alpha") && name.contains("sapphire")) return RomPokemonRecord.SourceGame.ALPHA_SAPPHIRE;
        if (name.contains("pokemon") && name.contains("sun")) return RomPokemonRecord.SourceGame.POKEMON_SUN;
        if (name.contains("pokemon") && name.contains("moon")) return RomPokemonRecord.SourceGame.POKEMON_MOON;
        // Matches a name that is just "x", or that ends in a separator, an optional "pokemon" with
        // spaces, underscores or dashes, then "x" and at most one extension. "pokemon_x.sav" and
        // "save-x.sav" match; "box.sav" does not.
        if (name.matches("(?:|.*[^a-z0-9])(?:pokemon[ _-]*)?x(?:\\.[^.]+)?")) return RomPokemonRecord.SourceGame.POKEMON_X;
        if (name.matches("(?:|.*[^a-z0-9])(?:pokemon[ _-]*)?y(?:\\.[^.]+)?")) return RomPokemonRecord.SourceGame.POKEMON_Y;
        if (name.contains("radical") && name.contains("red")) return RomPokemonRecord.SourceGame.RADICAL_RED;
        if (name.contains("gaia")) return RomPokemonRecord.SourceGame.GAIA;
        if (name.contains("ultra") && name.contains("fire") && name.contains("red") && name.contains("xd")) return RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD;
        if (name.contains("blaz") && name.contains("emerald")) return RomPokemonRecord.SourceGame.BLAZING_EMERALD;
        if (name.contains("unbound")) return RomPokemonRecord.SourceGame.UNBOUND;
        if (name.contains("infinite") && name.contains("fusion")) return RomPokemonRecord.SourceGame.INFINITE_FUSION;
        if (name.contains("insurgence")) return RomPokemonRecord.SourceGame.INSURGENCE;
        if (name.contains("xenoverse")) return RomPokemonRecord.SourceGame.XENOVERSE;
        if (name.contains("infinity")) return RomPokemonRecord.SourceGame.INFINITY;
        if (name.contains("renegade")) return RomPokemonRecord.SourceGame.RENEGADE_PLATINUM;
        if (name.contains("volt") && name.contains("white")) return RomPokemonRecord.SourceGame.VOLT_WHITE_2_REDUX;
        if (name.contains("blaze") && name.contains("black")) return RomPokemonRecord.SourceGame.BLAZE_BLACK_2_REDUX;
        if (name.contains("snakewood")) return RomPokemonRecord.SourceGame.SNAKEWOOD;
        if (name.contains("clover")) return RomPokemonRecord.SourceGame.CLOVER;
        if (name.contains("leaf") && name.contains("green")) return RomPokemonRecord.SourceGame.LEAFGREEN;
        if (name.contains("fire") && name.contains("red")) return RomPokemonRecord.SourceGame.FIRERED;
        // Localized spellings of Emerald count as Emerald too
        if (name.contains("emerald")) return RomPokemonRecord.SourceGame.EMERALD;
        if (name.contains("esmeralda") || name.contains("smeraldo")) return RomPokemonRecord.SourceGame.EMERALD;
        if (name.contains("sapphire")) return RomPokemonRecord.SourceGame.SAPPHIRE;
        if (name.contains("ruby")) return RomPokemonRecord.SourceGame.RUBY;
        if (name.contains("brilliant") && name.contains("diamond")) return RomPokemonRecord.SourceGame.BRILLIANT_DIAMOND;
        if (name.contains("shining") && name.contains("pearl")) return RomPokemonRecord.SourceGame.SHINING_PEARL;
        if (name.contains("lets") && name.contains("go") && name.contains("eevee")) return RomPokemonRecord.SourceGame.LETS_GO_EEVEE;
        if (name.contains("lets") && name.contains("go") && name.contains("pikachu")) return RomPokemonRecord.SourceGame.LETS_GO_PIKACHU;
        if (name.contains("platinum")) return RomPokemonRecord.SourceGame.PLATINUM;
        if (name.contains("soul") && name.contains("silver")) return RomPokemonRecord.SourceGame.SOULSILVER;
        if (name.contains("heart") && name.contains("gold")) return RomPokemonRecord.SourceGame.HEARTGOLD;
        if (name.contains("pearl")) return RomPokemonRecord.SourceGame.PEARL;
        // "_d_save" also counts as Diamond.
        if (name.contains("diamond") || name.contains("_d_save")) return RomPokemonRecord.SourceGame.DIAMOND;
        // Italian names: "nero 2" before "nero", "bianco 2" before "bianco"
        if (name.matches(".*(?:^|[^a-z])nero[ _-]*2.*")) return RomPokemonRecord.SourceGame.BLACK2;
        if (name.matches(".*(?:^|[^a-z])bianco[ _-]*2.*")) return RomPokemonRecord.SourceGame.WHITE2;
        if (name.matches(".*(?:^|[^a-z])nero(?:[^a-z].*|)")) return RomPokemonRecord.SourceGame.BLACK;
        if (name.matches(".*(?:^|[^a-z])bianco(?:[^a-z].*|)")) return RomPokemonRecord.SourceGame.WHITE;
        // Game codes with a region letter, as in dumped ROM file names
        Matcher code = Pattern.compile(
                        "(?:^|[^a-z0-9])(ada|apa|cpu|ipk|ipg|irb|ira|ire|ird|axv|axp|bpe|bpr|bpg)[ejpfdisk](?:0\\d)?(?:[^a-z0-9]|$)")
                .matcher(name);
        // Group 1 is the three-letter code. It must be followed by one region letter and
        // optionally a two-digit number starting with 0, with no letter or digit on either side.
        // The default arm is reached only by "bpg".
        if (code.find()) {
            return switch (code.group(1)) {
                case "ada" -> RomPokemonRecord.SourceGame.DIAMOND;
                case "apa" -> RomPokemonRecord.SourceGame.PEARL;
                case "cpu" -> RomPokemonRecord.SourceGame.PLATINUM;
                case "ipk" -> RomPokemonRecord.SourceGame.HEARTGOLD;
                case "ipg" -> RomPokemonRecord.SourceGame.SOULSILVER;
                case "irb" -> RomPokemonRecord.SourceGame.BLACK;
                case "ira" -> RomPokemonRecord.SourceGame.WHITE;
                case "ire" -> RomPokemonRecord.SourceGame.BLACK2;
                case "ird" -> RomPokemonRecord.SourceGame.WHITE2;
                case "axv" -> RomPokemonRecord.SourceGame.RUBY;
                case "axp" -> RomPokemonRecord.SourceGame.SAPPHIRE;
                case "bpe" -> RomPokemonRecord.SourceGame.EMERALD;
                case "bpr" -> RomPokemonRecord.SourceGame.FIRERED;
                default -> RomPokemonRecord.SourceGame.LEAFGREEN;
            };
        }
        // The "2" may be anywhere in the name, not only after "black" or "white". These run after
        // the game codes and Italian names.
        if (name.contains("black") && name.contains("2")) return RomPokemonRecord.SourceGame.BLACK2;
        if (name.contains("white") && name.contains("2")) return RomPokemonRecord.SourceGame.WHITE2;
        if (name.contains("black")) return RomPokemonRecord.SourceGame.BLACK;
        if (name.contains("white")) return RomPokemonRecord.SourceGame.WHITE;
        return null;
    }

    /**
     * The expansion .gba named after the save, or null when there is none, it does not
     * own the save, or another expansion ROM in the folder reads more Pokemon from it.
     */
    private static File expansionRomFor(File save) {
        File parent = save.getParentFile();
        if (parent == null) return null;
        File exact = siblingWithExtension(save, ".gba");
        if (exact == null) return null;
        Path savePath = save.toPath();
        Path romPath = exact.toPath();
        // All three must hold: the namesake is a known expansion ROM, the save looks like an
        // expansion save, and that ROM claims it.
        if (ExpansionBridge.gameFor(romPath) == null
                || !ExpansionBridge.looksLikeExpansionSave(savePath)
                || !ExpansionBridge.ownsSave(savePath, romPath)) return null;
        // Any other expansion ROM that reads more valid Pokemon from this save wins over the namesake
        int mine = ExpansionBridge.validMons(savePath, romPath);
        // The filter ignores case. listFiles gives null when the folder cannot be read, which
        // skips the comparison and keeps the namesake.
        File[] siblings = parent.listFiles((dir, fileName) -> fileName.toLowerCase(Locale.ROOT).endsWith(".gba"));
        if (siblings != null) for (File other : siblings) {
            if (other.equals(exact) || ExpansionBridge.gameFor(other.toPath()) == null) continue;
            int theirs = ExpansionBridge.validMons(savePath, other.toPath());
            if (theirs > mine) {
                LOGGER.info("[transfershit] {} reads {} Pokemon with {} but {} with its namesake {} - refusing",
                        save.getName(), theirs, other.getName(), mine, exact.getName());
                return null;
            }
        }
        return exact;
    }

    /**
     * Looks only at the name and whether the ROM is recognized, so this can be true where
     * expansionRomFor refuses the same save.
     */
    private static boolean namedAfterExpansionRom(File save) {
        File exact = siblingWithExtension(save, ".gba");
        return exact != null && ExpansionBridge.gameFor(exact.toPath()) != null;
    }

    private static File siblingWithExtension(File file, String extension) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        File parent = file.getParentFile();
        if (parent == null) return null;
        File exact = new File(parent, base + extension);
        if (exact.isFile()) return exact;
        // Otherwise take the candidate whose whole base name is the longest prefix
        // (at least 10 characters) of the file's base name
        File[] candidates = parent.listFiles((dir, fileName) ->
                fileName.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT)));
        if (candidates == null) return null;
        String wanted = base.toLowerCase(Locale.ROOT);
        File best = null;
        int bestOverlap = 0;
        for (File candidate : candidates) {
            String other = candidate.getName();
            int otherDot = other.lastIndexOf('.');
            String otherBase = (otherDot >= 0 ? other.substring(0, otherDot) : other)
                    .toLowerCase(Locale.ROOT);
            int overlap = 0;
            while (overlap < wanted.length() && overlap < otherBase.length()
                    && wanted.charAt(overlap) == otherBase.charAt(overlap)) overlap++;
            // Only a candidate whose whole base is a prefix qualifies. For "Pokemon Unbound v2.1
            // (1).sav", the base "pokemon unbound v2.1" of "Pokemon Unbound v2.1.gba" is a
            // 20-character prefix and is taken. A base running past the save's base never is. On
            // equal overlap the first one listed is kept.
            if (overlap == otherBase.length() && overlap > bestOverlap && overlap >= 10) {
                bestOverlap = overlap;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns null when no player or level is present, or when both the Cobblemon store and the
     * synced copy throw. Any Throwable from the first lookup falls through to the second.
     */
    private PCStore clientPc() {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return null;
        // Cobblemon's own store first, the synced copy if that fails
        try {
            return Cobblemon.INSTANCE.getStorage().getPC(minecraft.player.getUUID(),
                    minecraft.level.registryAccess());
        } catch (Throwable e) {
            try {
                return RomPcSync.get();
            } catch (Throwable alsoNo) {
                return null;
            }
        }
    }

    /**
     * All three per-slot arrays are cleared first, so empty slots keep no stale widget or
     * highlight; with no PC everything stays empty.
     */
    private void rebuildRightWidgets() {
        rightWidgets.clear();
        Arrays.fill(rightWidgetsBySlot, null);
        Arrays.fill(returnCompatibleSlots, false);
        PCStore pc = clientPc();
        if (pc == null) return;
        for (int slot = 0; slot < 30; slot++) {
            Pokemon p = pc.get(new PCPosition(destinationBoxIndex, slot));
            if (p == null) continue;
            int col = slot % 6;
            int row = slot / 6;
            // Six columns at a 20-pixel pitch: slot 13 is column 1, row 2, at rightGridX + 20,
            // rightGridY + 40. The model sits 2 pixels inside a 14-pixel square.
            int x = rightGridX + col * 20;
            int y = rightGridY + row * 20;
            // The highlight is recorded even when no widget could be made for the slot.
            returnCompatibleSlots[slot] = isReturnCompatible(p);
            ModelWidget widget = ModelWidgets.create(x + 2, y + 2, 14, 14,
                    p.asRenderablePokemon(), 0.7f, 35f, 0.0);
            if (widget != null) {
                rightWidgets.add(widget);
                rightWidgetsBySlot[slot] = widget;
            }
        }
    }

    /**
     * Order matters. The Switch and HOME routes answer before the supportsReturnToRom gate, so
     * they can pass for games that gate rejects; PMD comes after it. With no origin or no loaded
     * game, nothing past that point passes.
     */
    private boolean isReturnCompatible(Pokemon pokemon) {
        CompoundTag origin = ReturnArchive.forReturn(RomOriginData.read(pokemon));
        var loadedGame = menu.sourceGame;
        if (loadedGame != null && origin != null && SwitchReturn.handles(origin, loadedGame)) {
            return SwitchReturn.previewRefusal(origin, loadedGame, pokemon) == null;
        }
        if (loadedGame != null && origin != null && HomeReturn.isHomeTarget(loadedGame)) {
            return HomeReturn.previewRefusal(origin, loadedGame, pokemon) == null;
        }
        if (loadedGame != null && !loadedGame.supportsReturnToRom()) return false;
        if (loadedGame != null && origin != null && PmdBridge.handles(loadedGame)) {
            return PmdBridge.returnRefusal(pokemon, origin, loadedGame) == null;
        }
        if (origin == null || loadedGame == null) return false;
        // Send-on origins answer with their own refusal; null means the origin is not one
        String sent = sendOnRefusal(origin, loadedGame, pokemon);
        if (sent != null) return sent.isEmpty();
        if (!sameGameOrInterconnected(loadedGame, origin.getString("sourceGame"))) return false;
        if (hackRefusal(origin, loadedGame) != null) return false;
        int dex = pokemon.getSpecies().getNationalPokedexNumber();
        // Work on a copy so the form checks below can rewrite the bytes without changing the array
        // held by the origin tag.
        byte[] raw = origin.getByteArray("rawRecord").clone();
        if (loadedGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            if (menu.romPath == null) return false;
            // A missing rawSpeciesIndex is passed as 0; any id above 0 means the expansion ROM can
            // hold the species.
            return ExpansionBridge.speciesIdFor(menu.romPath, pokemon, origin.contains("rawSpeciesIndex") ? origin.getInt("rawSpeciesIndex") : 0) > 0;
        }
        // GBA games with an unchanged species only need a box or party sized record
        if ((loadedGame.family == RomPokemonRecord.Family.GBA_VANILLA ||
                loadedGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED ||
                loadedGame.family == RomPokemonRecord.Family.GBA_UNBOUND)
                && origin.contains("originSpeciesId")
                && origin.getString("originSpeciesId").equals(pokemon.getSpecies().showdownId())) {
            return raw.length == 58 || raw.length == 80;
        }
        if (Gen4StorageWriter.supports(loadedGame)) {
            // Gen 4 takes national dex 1 to 493 and a 136-byte record. Gen 5 below raises the cap
            // to 649, and Gen 6 and 7 use 232-byte records with caps of 721 and 807.
            if (!(dex >= 1 && dex <= 493) || raw.length != 136) return false;
            // The live form is applied only when the stored species index still equals the current
            // dex number; a form that cannot be written rejects the slot.
            if (origin.getInt("rawSpeciesIndex") == dex
                    && !Gen4FormResolver.applyLiveForm(raw, dex,
                    pokemon.getForm().getName(), pokemon.getAspects())) return false;
            return Gen4FormResolver.supportedByGame(loadedGame, dex, raw);
        }
        if (Gen5StorageWriter.supports(loadedGame)) {
            if (!(dex >= 1 && dex <= 649) || raw.length != 136) return false;
            if (origin.getInt("rawSpeciesIndex") == dex
                    && !Gen4FormResolver.applyLiveGen5Form(raw, dex, pokemon)) return false;
            return Gen4FormResolver.supportedByGame(loadedGame, dex, raw);
        }
        if (Gen6StorageWriter.supports(loadedGame)) {
            return dex >= 1 && dex <= 721 && raw.length == 232;
        }
        if (Gen7StorageWriter.supports(loadedGame)) {
            return dex >= 1 && dex <= 807 && raw.length == 232;
        }
        // Any other game falls back to asking whether the species maps back into it.
        return RomSpeciesResolver.reverseResolveForGame(pokemon.getSpecies(), menu.romPath, loadedGame) != null;
    }

    /** Empty string is a legitimate answer (selectable, no message); null means not ours */
    private static String sendOnRefusal(CompoundTag origin,
                                        RomPokemonRecord.SourceGame loadedGame,
                                        Pokemon pokemon) {
        // Game Boy origins always answer here, with "" when both VcReturn and the dex cap allow
        // the species.
        if (VcReturn.gameBoyOrigin(origin) != null) {
            String why = VcReturn.previewRefusal(origin, loadedGame);
            // National dex cap: 807 in Ultra Sun/Ultra Moon, 802 otherwise
            int dex = pokemon.getSpecies().getNationalPokedexNumber();
            // A dex number below 1 is refused too.
            if (why == null && (dex < 1 || dex > (loadedGame != RomPokemonRecord.SourceGame.ULTRA_SUN
                    && loadedGame != RomPokemonRecord.SourceGame.ULTRA_MOON ? 802 : 807))) {
                why = "This species doesn't exist in " + loadedGame + ".";
            }
            return why == null ? "" : why;
        }
        RomPokemonRecord.SourceGame originGame;
        try {
            originGame = RomPokemonRecord.SourceGame.valueOf(origin.getString("sourceGame"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        // Same game, same non-null interconnect group, or a pair without an upward route is not a
        // send-on case. Returning null hands it to the ordinary checks.
        if (originGame == loadedGame
                || (originGame.interconnectGroup() != null && originGame.interconnectGroup() == loadedGame.interconnectGroup())
                || !UpwardReturn.allowed(originGame, loadedGame)) return null;
        // Hack refusals come before the upward route's own refusal
        String hack = HackOrigin.refusal(origin, originGame, loadedGame, null);
        if (hack != null) return hack;
        String why = UpwardReturn.previewRefusal(origin, originGame, loadedGame,
                pokemon.getSpecies().getNationalPokedexNumber());
        return why == null ? "" : why;
    }

    /** Asks the loaded ROM about the origin. Null when it has nothing to say */
    private String hackRefusal(CompoundTag origin, RomPokemonRecord.SourceGame loadedGame) {
        try {
            // An origin game name missing from the enum gives null, the same as no refusal.
            RomPokemonRecord.SourceGame originGame = RomPokemonRecord.SourceGame.valueOf(origin.getString("sourceGame"));
            return HackOrigin.refusal(origin, originGame, loadedGame, menu.romPath);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static boolean sameGameOrInterconnected(RomPokemonRecord.SourceGame loadedGame, String originGameName) {
        // An exact name match needs no enum lookup. An unknown name fails, and a null interconnect
        // group never matches.
        if (loadedGame.name().equals(originGameName)) return true;
        RomPokemonRecord.SourceGame originGame;
        try {
            originGame = RomPokemonRecord.SourceGame.valueOf(originGameName);
        } catch (IllegalArgumentException unknown) {
            return false;
        }
        var group = originGame.interconnectGroup();
        return (group != null && group == loadedGame.interconnectGroup())
                || UpwardReturn.allowed(originGame, loadedGame);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.fill(leftPos, topPos, leftPos + this.imageWidth, topPos + this.imageHeight, 0xf01b6e3f);
        guiGraphics.fill(leftPos, topPos, leftPos + this.imageWidth, topPos + 13, 0xf02fa34d);
        // The overlay replaces both grids
        if (inOverlay()) return;
        // Backdrops span the grid plus a 2-pixel margin: 5 × 20 + 18 = 118 wide for six columns, 4
        // × 20 + 18 = 98 high for five rows.
        guiGraphics.fill(leftGridX - 2, leftGridY - 2, leftGridX + 118 + 2, leftGridY + 98 + 2, 0xe8ffffff);
        guiGraphics.fill(rightGridX - 2, rightGridY - 2, rightGridX + 118 + 2, rightGridY + 98 + 2, 0xe8ffffff);
        for (int i = 0; i < 30; i++) {
            int col = i % 6;
            int row = i / 6;
            guiGraphics.fill(leftGridX + col * 20, leftGridY + row * 20,
                    leftGridX + col * 20 + 18, leftGridY + row * 20 + 18, 0x50cdefcd);
            // Return highlights show only when the left side is the loaded ROM.
            int rightColor = returnCompatibleSlots[i] && leftSource() == LeftSource.ROM
                    ? 0x8055ff55 : 0x50cdefcd;
            guiGraphics.fill(rightGridX + col * 20, rightGridY + row * 20,
                    rightGridX + col * 20 + 18, rightGridY + row * 20 + 18, rightColor);
        }
    }

}
