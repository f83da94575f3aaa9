/*
 * Resolves a ball item id to the texture named by its base variation JSON in the client's
 * resources, falling back to a plain ball texture on any failure. textureFor serves answers from a
 * per-id map and only calls lookUp on a miss. lookUp builds the variation JSON's path from the id,
 * reads the file and takes the texture of its first variation.
 */
package evdedex.anon.evdedex.romtransfer.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Ball item id to its texture, from the client's own resources.
 *  An unresolvable ball draws the plain Poke Ball, never a missing-texture square.
 */
public final class BallTextures {

    private static final ResourceLocation FALLBACK =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/poke_balls/poke_ball.png");

    /**
     * Holds every answer, fallbacks included, so an id that cannot be resolved is looked up once
     * and then served from here. Nothing is ever removed.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    private BallTextures() {}

    public static ResourceLocation textureFor(String ballId) {
        // Blank ids return before the map is touched, so they are never stored as keys.
        if (ballId == null || ballId.isEmpty()) return FALLBACK;
        ResourceLocation cached = CACHE.get(ballId);
        if (cached != null) return cached;
        // The result is stored even when it is FALLBACK, so a failing lookup is not repeated for
        // this id.
        ResourceLocation resolved = lookUp(ballId);
        CACHE.put(ballId, resolved);
        return resolved;
    }

    /** The ball's base variation JSON names the texture directly; the first
     *  variation's texture is used. */
    private static ResourceLocation lookUp(String ballId) {
        try {
            ResourceLocation ball = ResourceLocation.tryParse(ballId);
            if (ball == null) return FALLBACK;
            // For example, "mymod:great_ball" becomes
            // "mymod:bedrock/poke_balls/variations/0_great_ball_base.json": the id's namespace
            // with a fixed folder, prefix and suffix around its path.
            ResourceLocation model = ResourceLocation.fromNamespaceAndPath(
                    ball.getNamespace(), "bedrock/poke_balls/variations/0_" + ball.getPath() + "_base.json");
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(model);
            if (resource.isEmpty()) return FALLBACK;
            JsonObject json;
            try (InputStream in = resource.get().open()) {
                // getAsJsonObject throws if the top level is not an object; the catch below turns
                // that into FALLBACK.
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonArray variations = json.getAsJsonArray("variations");
            if (variations == null || variations.isEmpty()) return FALLBACK;
            JsonObject first = variations.get(0).getAsJsonObject();
            if (!first.has("texture")) return FALLBACK;
            // A texture string that is not a valid resource location parses to null and gives
            // FALLBACK.
            ResourceLocation texture = ResourceLocation.tryParse(first.get("texture").getAsString());
            return texture == null ? FALLBACK : texture;
        } catch (Exception unreadable) {
            return FALLBACK;
        }
    }
}
