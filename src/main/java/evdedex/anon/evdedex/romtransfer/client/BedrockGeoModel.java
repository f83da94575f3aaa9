/*
 * Turns a Bedrock geometry JSON into a baked vanilla ModelPart tree, with one part per bone nested
 * under its parent and each part indexed by bone name. load fetches the resource and hands the
 * JSON to parse. parse reads the bones, defines them parents-first in a MeshDefinition, converts
 * absolute pivots into parent-relative offsets, negates Y, bakes the tree, and then locates each
 * baked part by walking from the root. Any exception, and any cube that has a rotation, makes the
 * result null rather than a partial model.
 */
package evdedex.anon.evdedex.romtransfer.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Builds a vanilla model FROM a Bedrock {@code .geo.json}.
 *
 *  <p>The geo is a flat list of bones whose {@code pivot} values are absolute; the
 *  baked parts use a flipped Y axis, so each cube is drawn from {@code -(origin.y + size.y)}.
 *  Cubes with a {@code rotation} cannot be carried by plain cube parts - {@link #parse}
 *  then returns null. */
public final class BedrockGeoModel {

    /**
     * Bone name to baked part. A bone whose parent chain could not be rebuilt has no entry, so
     * bone() returns null for it.
     */
    private final Map<String, ModelPart> parts;
    private final ModelPart root;

    private BedrockGeoModel(ModelPart root, Map<String, ModelPart> parts) {
        this.root = root;
        this.parts = parts;
    }

    public ModelPart root() { return root; }

    /** By bone name; null when the geo does not name one. */
    public ModelPart bone(String name) { return parts.get(name); }

    /** Loads a geo and builds the model, or null if it is absent / malformed. */
    public static BedrockGeoModel load(ResourceLocation geo) {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(geo);
            if (resource.isEmpty()) return null;
            JsonObject json;
            try (InputStream in = resource.get().open()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            return parse(json);
        } catch (Exception malformed) {
            return null;
        }
    }

    /**
     * Only the first geometry in the array is used. A missing texture_width or texture_height
     * defaults to 64 or 32.
     */
    public static BedrockGeoModel parse(JsonObject json) {
        try {
            JsonArray geometries = json.getAsJsonArray("minecraft:geometry");
            if (geometries == null || geometries.isEmpty()) return null;
            JsonObject geometry = geometries.get(0).getAsJsonObject();

            JsonObject description = geometry.getAsJsonObject("description");
            int texW = description != null && description.has("texture_width") ? description.get("texture_width").getAsInt() : 64;
            int texH = description != null && description.has("texture_height") ? description.get("texture_height").getAsInt() : 32;

            JsonArray bones = geometry.getAsJsonArray("bones");
            if (bones == null) return null;

            // Pivots are stored absolute; a child's LOCAL offset is its pivot minus its parent's.
            List<Bone> order = new ArrayList<>();
            Map<String, JsonObject> byName = new HashMap<>();
            for (JsonElement e : bones) {
                JsonObject bone = e.getAsJsonObject();
                // Every bone must have a name. Without one, getAsString on null throws, the catch
                // below runs, and the method returns null.
                String name = bone.get("name").getAsString();
                String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
                float[] pivot = readVec(bone, "pivot");
                order.add(new Bone(name, parent, pivot[0], pivot[1], pivot[2]));
                byName.put(name, bone);
            }

            // Define parents before children, whatever order the file lists them in.
            MeshDefinition mesh = new MeshDefinition();
            Map<String, PartDefinition> defs = new HashMap<>();
            PartDefinition rootDef = mesh.getRoot();
            // The null key stands for the mesh root, so bones without a parent pass the parent
            // checks below.
            defs.put(null, rootDef);

            // Each pass defines every bone whose parent is already defined, and the loop stops
            // after a pass that adds nothing. If the file lists "head" (parent "body") before
            // "body", pass 1 defines body, pass 2 defines head, and pass 3 ends the loop. Bones
            // whose parent is never defined, including bones in a cycle, are left out without any
            // error.
            boolean progress = true;
            while (progress) {
                progress = false;
                for (Bone b : order) {
                    if (defs.containsKey(b.name)) continue;
                    if (b.parent != null && !defs.containsKey(b.parent)) continue;
                    PartDefinition parentDef = b.parent == null ? rootDef : defs.get(b.parent);
                    if (parentDef == null) continue;
                    Bone parentBone = b.parent == null ? null : find(order, b.parent);
                    // Converts the absolute pivot to one relative to the parent. With body at
                    // (0,24,0) and head at (0,28,-2), head gets (0,4,-2) and its pose below
                    // becomes (0,-4,-2).
                    float px = b.pivotX - (parentBone == null ? 0 : parentBone.pivotX);
                    float py = b.pivotY - (parentBone == null ? 0 : parentBone.pivotY);
                    float pz = b.pivotZ - (parentBone == null ? 0 : parentBone.pivotZ);

                    CubeListBuilder cubes = CubeListBuilder.create();
                    JsonObject bone = byName.get(b.name);
                    JsonArray boneCubes = bone.getAsJsonArray("cubes");
                    if (boneCubes != null) {
                        for (JsonElement ce : boneCubes) {
                            JsonObject cube = ce.getAsJsonObject();
                            // Per-cube rotations are not modelled here: fail closed.
                            if (cube.has("rotation")) return null;
                            float[] origin = readVec(cube, "origin");
                            float[] size = readVec(cube, "size");
                            // A per-face uv object is not an array, so it falls back to offset
                            // 0,0. Array values are cut to int in texOffs.
                            float[] uv = cube.has("uv") && cube.get("uv").isJsonArray() ? readVec(cube, "uv") : new float[]{0, 0, 0};
                            float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f;
                            // Boxes are placed relative to their own bone's pivot with Y flipped.
                            // A cube with origin y 24, size y 8 and pivot y 24 gets minY
                            // -(24+8)+24 = -8, so it spans -8 to 0 and stands above the pivot. In
                            // the same way, origin x -4 with pivot x 0 gives x -4.
                            cubes.texOffs((int) uv[0], (int) uv[1])
                                    .addBox(origin[0] - b.pivotX, -(origin[1] + size[1]) + b.pivotY, origin[2] - b.pivotZ,
                                            size[0], size[1], size[2], new CubeDeformation(inflate));
                        }
                    }
                    // Y is negated to match the flipped axis of the box coordinates.
                    PartPose pose = PartPose.offset(px, -py, pz);
                    // Added as a child of the parent's definition, so the baked tree mirrors the
                    // bone hierarchy that findPart walks later.
                    defs.put(b.name, parentDef.addOrReplaceChild(b.name, cubes, pose));
                    progress = true;
                }
            }

            LayerDefinition layer = LayerDefinition.create(mesh, texW, texH);
            ModelPart root = layer.bakeRoot();
            Map<String, ModelPart> parts = new HashMap<>();
            for (Bone b : order) {
                // The baked root only exposes direct children, so each bone is reached by walking
                // its whole chain.
                ModelPart p = findPart(root, order, b.name);
                if (p != null) parts.put(b.name, p);
            }
            return new BedrockGeoModel(root, parts);
        } catch (Exception malformed) {
            return null;
        }
    }

    /**
     * Linear scan that returns the first bone with the name. A null name returns null, which ends
     * the chain walk in findPart at a top-level bone.
     */
    private static Bone find(List<Bone> bones, String name) {
        if (name == null) return null;
        for (Bone b : bones) if (b.name.equals(name)) return b;
        return null;
    }

    /** Walks the parent chain from the root down to {@code name}. The bake's part
     *  API addresses direct children, so the chain is rebuilt the same way it was built. */
    private static ModelPart findPart(ModelPart root, List<Bone> bones, String name) {
        // push adds at the front, so after walking from the bone up to the top the deque iterates
        // from the top down. For head under body it yields body, then head.
        ArrayDeque<String> chain = new ArrayDeque<>();
        Bone b = find(bones, name);
        // The contains check stops the walk when parents form a cycle.
        while (b != null && !chain.contains(b.name)) {
            chain.push(b.name);
            b = find(bones, b.parent);
        }
        ModelPart current = root;
        for (String step : chain) {
            // Bones that were never defined are not children in the baked tree, so their lookup
            // ends here with null.
            if (!current.hasChild(step)) return null;
            current = current.getChild(step);
        }
        // The chain is empty only when the name is unknown. That leaves current at root, which is
        // reported as null.
        return current == root ? null : current;
    }

    private static float[] readVec(JsonObject object, String key) {
        // A missing or non-array value gives zeros. A shorter array is padded with zeros, and
        // entries past the third are ignored.
        if (!object.has(key) || !object.get(key).isJsonArray()) return new float[]{0, 0, 0};
        JsonArray array = object.getAsJsonArray(key);
        float[] out = new float[3];
        for (int i = 0; i < 3 && i < array.size(); i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    /**
     * The pivot is the absolute value from the file. parse subtracts the parent's pivot when it
     * builds the pose.
     */
    public record Bone(String name, String parent, float pivotX, float pivotY, float pivotZ) {}
}
