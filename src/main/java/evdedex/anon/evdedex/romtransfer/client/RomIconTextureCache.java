package evdedex.anon.evdedex.romtransfer.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import evdedex.anon.evdedex.romtransfer.ExpansionBridge;
import evdedex.anon.evdedex.romtransfer.Gen2IconExtractor;
import evdedex.anon.evdedex.romtransfer.Gen3IconExtractor;
import evdedex.anon.evdedex.romtransfer.Gen5IconExtractor;
import evdedex.anon.evdedex.romtransfer.RomIconPaths;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.expansion.ExpansionRom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves the small frame-0 icon for a ROM-transfer row's species, caching the result per
 * ROM path, game and species index.
 *
 * <p>Misses are cached too and return null, so a row with no icon doesn't re-run the extractors
 * every frame.
 */
public final class RomIconTextureCache {
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    private static final Set<String> MISSING = new HashSet<>();
    private static int nextId = 0;

    private RomIconTextureCache() {
    }

    public static ResourceLocation get(Path canonicalRomPath, RomPokemonRecord.SourceGame sourceGame,
                                       int rawSpeciesIndex) {
        return get(canonicalRomPath, sourceGame, rawSpeciesIndex, -1);
    }

    /** Gen 2 icon looked up by National Dex number; null without a ROM or for a number below 1. */
    public static ResourceLocation getGen2(Path canonicalRomPath, int nationalDex) {
        if (canonicalRomPath == null || nationalDex < 1) return null;
        String cacheKey = "gen2:" + canonicalRomPath.toAbsolutePath().normalize() + ":" + nationalDex;
        ResourceLocation cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        if (MISSING.contains(cacheKey)) return null;
        int[] pixels = Gen2IconExtractor.extractArgb(canonicalRomPath, nationalDex);
        if (pixels == null) { MISSING.add(cacheKey); return null; }
        return upload(cacheKey, pixels);
    }

    /**
     * @param projectedNationalDex the National Dex number used for the GB legacy art and for the
     *                             National Dex atlas fallback
     */
    public static ResourceLocation get(Path canonicalRomPath, RomPokemonRecord.SourceGame sourceGame,
                                       int rawSpeciesIndex, int projectedNationalDex) {
        if (sourceGame != null && sourceGame.family == RomPokemonRecord.Family.GB_LEGACY) {
            // GB games: the legacy portrait for the National Dex number, else the National Dex atlas.
            ResourceLocation legacy = present(RomIconPaths.legacy(sourceGame, projectedNationalDex));
            return legacy != null ? legacy : present(RomIconPaths.nationalDex(sourceGame, projectedNationalDex));
        }
        // Bundled art, unless the ROM is trusted to carry its own icon for this slot.
        ResourceLocation builtIn = RomIconPaths.romOwnsIcon(sourceGame, canonicalRomPath, rawSpeciesIndex)
                ? null : builtInTexture(sourceGame, rawSpeciesIndex);
        if (builtIn != null) return builtIn;
        if (sourceGame != null && sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION
                && canonicalRomPath != null) {
            String cacheKey = "expansion:" + canonicalRomPath.toAbsolutePath().normalize()
                    + ":" + rawSpeciesIndex;
            ResourceLocation cached = CACHE.get(cacheKey);
            if (cached != null) return cached;
            if (!MISSING.contains(cacheKey)) {
                ExpansionRom expansion = ExpansionBridge.rom(canonicalRomPath);
                int[] pixels = expansion == null ? null : expansion.iconFrame0Argb(rawSpeciesIndex);
                if (pixels != null) return upload(cacheKey, pixels);
                MISSING.add(cacheKey);
            }
        }
        String cacheKey = (canonicalRomPath == null ? "no-rom"
                : canonicalRomPath.toAbsolutePath().normalize().toString())
                + ":" + sourceGame.name() + ":" + rawSpeciesIndex;
        ResourceLocation cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        if (MISSING.contains(cacheKey)) return null;

        int[] pixels = Gen3IconExtractor.extractFrame0Argb(canonicalRomPath, sourceGame, rawSpeciesIndex);
        if (pixels == null && Gen5IconExtractor.isSupported(sourceGame)) {
            pixels = Gen5IconExtractor.extractFrame0Argb(canonicalRomPath, sourceGame, rawSpeciesIndex);
        }
        if (pixels == null) {
            ResourceLocation fallback = stockArtForUnrelocatedHackSlot(
                    canonicalRomPath, sourceGame, rawSpeciesIndex);
            if (fallback == null) fallback = nationalDexAtlas(sourceGame, projectedNationalDex);
            if (fallback != null) {
                CACHE.put(cacheKey, fallback);
                return fallback;
            }
            MISSING.add(cacheKey);
            return null;
        }

        return upload(cacheKey, pixels);
    }

    private static ResourceLocation upload(String cacheKey, int[] pixels) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, 32, 32, false);
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                int argb = pixels[i * 32 + j];
                int alpha = (argb >>> 24) & 0xFF;
                int red = (argb >>> 16) & 0xFF;
                int green = (argb >>> 8) & 0xFF;
                int blue = argb & 0xFF;
                int abgr = (alpha << 24) | (blue << 16) | (green << 8) | red;
                image.setPixelRGBA(j, i, abgr);
            }
        }

        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "evdedex", "dynamic/rom_icon_" + (nextId++));
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
        CACHE.put(cacheKey, location);
        return location;
    }

    /** Bundled art for this game's slot, or null. */
    private static ResourceLocation builtInTexture(RomPokemonRecord.SourceGame sourceGame, int rawSpeciesIndex) {
        return present(RomIconPaths.builtIn(sourceGame, rawSpeciesIndex));
    }

    /** A bundled icon by mod-namespace path, or null if the resource isn't bundled. */
    public static ResourceLocation bundled(String relativePath) {
        return present(relativePath);
    }

    /** Returns the location only if the resource exists, so missing art yields null. */
    private static ResourceLocation present(String relativePath) {
        if (relativePath == null) {
            return null;
        }
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("evdedex", relativePath);
        return Minecraft.getInstance().getResourceManager().getResource(location).isPresent()
                ? location : null;
    }

    /** Whether the game's icons are two-frame strips. */
    public static boolean isTwoFrameStrip(RomPokemonRecord.SourceGame sourceGame) {
        return sourceGame == RomPokemonRecord.SourceGame.DIAMOND
                || sourceGame == RomPokemonRecord.SourceGame.PEARL
                || sourceGame == RomPokemonRecord.SourceGame.PLATINUM
                || sourceGame == RomPokemonRecord.SourceGame.RENEGADE_PLATINUM
                || sourceGame == RomPokemonRecord.SourceGame.HEARTGOLD
                || sourceGame == RomPokemonRecord.SourceGame.SOULSILVER;
    }

    /** Bundled stock art for a slot whose icon could not be extracted, or null. */
    private static ResourceLocation stockArtForUnrelocatedHackSlot(Path canonicalRomPath,
                                                                   RomPokemonRecord.SourceGame sourceGame,
                                                                   int rawSpeciesIndex) {
        return present(RomIconPaths.stockArt(canonicalRomPath, sourceGame, rawSpeciesIndex));
    }

    /** The bundled National Dex atlas icon for this number, or null. */
    private static ResourceLocation nationalDexAtlas(RomPokemonRecord.SourceGame sourceGame, int nationalDex) {
        return present(RomIconPaths.nationalDex(sourceGame, nationalDex));
    }

    public static void clear() {
        for (ResourceLocation location : CACHE.values()) {
            AbstractTexture abstractTexture = Minecraft.getInstance().getTextureManager().getTexture(location, null);
            if (abstractTexture != null) {
                Minecraft.getInstance().getTextureManager().release(location);
            }
        }
        CACHE.clear();
        MISSING.clear();
    }
}
