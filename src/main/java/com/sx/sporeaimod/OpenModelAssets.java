/*
 * Turns one legacy model folder into an OpenMindModel and registers its texture. load reads the
 * geometry file and converts it through geometry and cube into the JSON shape OpenMindModel takes.
 * It converts the optional animation file through animations, keyframes and triple, and only then
 * uploads the texture. The helpers keep no state and share two axis conversions, position and
 * rotation, so bones and cubes follow the same convention.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads legacy model folders: the unpacked Bedrock layout of older YSM models, "main.json"
 * (geometry), "texture.png" and optionally "main.animation.json". The geometry is converted into
 * OpenMindModel's format: bones listed parents first with absolute pivots, x mirrored from
 * Bedrock's axis, rotations as the Bedrock animation channels are applied (x and y negated), and
 * face UVs divided by the texture size.
 */
public final class OpenModelAssets {
    private static final String GEOMETRY = "main.json";
    private static final String TEXTURE = "texture.png";
    private static final String ANIMATIONS = "main.animation.json";
    /**
     * The order of this list is the order in which faces are written, and the only sides read from
     * per-face UV objects.
     */
    private static final List<String> SIDES = List.of("north", "east", "south", "west", "up", "down");

    private OpenModelAssets() {
    }

    /** A UTF-8 JSON file that must hold an object; anything else throws. */
    public static JsonObject read(Path file) throws IOException {
        // Malformed JSON, or a top level that is an array or primitive, throws an unchecked Gson
        // exception rather than IOException.
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Builds the model of one folder and registers its texture under exactly the given location
     * (the caller releases it there). The model is built on the slim player layer, as the
     * renderer's own player model. Invalid or missing files throw, and then no texture is
     * registered.
     */
    public static OpenMindModel load(Path modelDir, EntityRendererProvider.Context context,
            ResourceLocation texture) throws Exception {
        JsonObject geometry = geometry(read(modelDir.resolve(GEOMETRY)));
        Path animationFile = modelDir.resolve(ANIMATIONS);
        // Without an animation file the model gets an empty clip map instead of failing.
        JsonObject animations = Files.isRegularFile(animationFile)
                ? animations(read(animationFile)) : new JsonObject();
        OpenMindModel model = new OpenMindModel(context.m_174023_(ModelLayers.f_171166_),
                geometry, texture, animations);
        // The texture comes last, so any geometry or animation error has already thrown before
        // anything is registered; the stream is closed even when decoding fails.
        try (InputStream in = Files.newInputStream(modelDir.resolve(TEXTURE))) {
            Minecraft.m_91087_().m_91097_().m_118495_(texture, new DynamicTexture(NativeImage.m_85058_(in)));
        }
        return model;
    }

    /** Converts the first geometry of a Bedrock file ("minecraft:geometry" or a legacy "geometry.*" key). */
    private static JsonObject geometry(JsonObject file) {
        JsonObject source = null;
        if (file.has("minecraft:geometry")) {
            // Only the first geometry in the array is used; an empty array throws.
            source = file.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        } else {
            // The first key in the file's entry order that starts with "geometry." wins.
            for (Map.Entry<String, JsonElement> entry : file.entrySet()) {
                if (entry.getKey().startsWith("geometry.")) {
                    source = entry.getValue().getAsJsonObject();
                    break;
                }
            }
        }
        if (source == null) throw new IllegalArgumentException("No geometry");
        // Newer files keep the texture size under "description", while legacy files keep it on the
        // geometry object itself.
        JsonObject description = source.has("description") ? source.getAsJsonObject("description") : source;
        float textureWidth = number(description, "texture_width", "texturewidth");
        float textureHeight = number(description, "texture_height", "textureheight");
        // The negated comparisons also reject NaN, since NaN > 0 is false; the UV division later
        // needs a positive size.
        if (!(textureWidth > 0) || !(textureHeight > 0)) throw new IllegalArgumentException("Invalid texture size");

        // Bones are put in an order where every parent comes before its children.
        List<JsonObject> pending = new ArrayList<>();
        for (JsonElement bone : source.getAsJsonArray("bones")) pending.add(bone.getAsJsonObject());
        // Maps each bone name to its position in ordered, which becomes the parent index written
        // out.
        Map<String, Integer> index = new HashMap<>();
        List<JsonObject> ordered = new ArrayList<>();
        // Each pass places every bone whose parent is already placed. With bones C (parent B), B
        // (parent A) and A in that order, pass one places A, pass two places B and pass three
        // places C.
        while (!pending.isEmpty()) {
            boolean placed = false;
            for (var it = pending.iterator(); it.hasNext(); ) {
                JsonObject bone = it.next();
                String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
                if (parent == null || index.containsKey(parent)) {
                    String name = bone.get("name").getAsString();
                    // putIfAbsent returns the earlier index for a repeated name, so a second bone
                    // with the same name throws.
                    if (index.putIfAbsent(name, ordered.size()) != null) {
                        throw new IllegalArgumentException("Duplicate bone " + name);
                    }
                    ordered.add(bone);
                    it.remove();
                    placed = true;
                }
            }
            // A pass that places nothing means the remaining parents are missing or form a loop;
            // without this check the while loop would never end.
            if (!placed) throw new IllegalArgumentException("Unknown or cyclic bone parent");
        }

        JsonArray bones = new JsonArray();
        JsonArray cubes = new JsonArray();
        for (int i = 0; i < ordered.size(); i++) {
            JsonObject bone = ordered.get(i);
            // A bone without a pivot gets the origin 0,0,0.
            JsonArray origin = position(vector(bone, "pivot"));
            JsonObject out = new JsonObject();
            out.addProperty("name", bone.get("name").getAsString());
            // Because parents come first, a parent's index is always smaller than its child's; -1
            // marks a root.
            out.addProperty("parent", bone.has("parent") ? index.get(bone.get("parent").getAsString()) : -1);
            out.add("origin", origin);
            out.add("rotation", rotation(vector(bone, "rotation")));
            bones.add(out);
            // A mirror flag on the bone is the default for its cubes that set none of their own.
            boolean mirrorBone = bone.has("mirror") && bone.get("mirror").getAsBoolean();
            // Bones without cubes stay in the bone list, so their children still have a parent to
            // attach to.
            if (!bone.has("cubes")) continue;
            for (JsonElement element : bone.getAsJsonArray("cubes")) {
                cubes.add(cube(element.getAsJsonObject(), i, origin, mirrorBone, textureWidth, textureHeight));
            }
        }
        JsonObject geometry = new JsonObject();
        geometry.addProperty("scale", 1.0F);
        geometry.add("bones", bones);
        geometry.add("cubes", cubes);
        return geometry;
    }

    private static JsonObject cube(JsonObject cube, int bone, JsonArray boneOrigin, boolean mirrorBone,
            float textureWidth, float textureHeight) {
        float[] origin = vector(cube, "origin");
        float[] size = vector(cube, "size");
        JsonObject out = new JsonObject();
        out.addProperty("bone", bone);
        // A cube turns about its own pivot when it has one, otherwise about its bone's converted
        // origin.
        out.add("origin", cube.has("pivot") ? position(vector(cube, "pivot")) : boneOrigin);
        out.add("rotation", rotation(vector(cube, "rotation")));
        // Mirroring x swaps the ends of the box: origin x 2 with size 4 spans 2..6 in Bedrock and
        // becomes -6..-2 here.
        out.add("from", array(-(origin[0] + size[0]), origin[1], origin[2]));
        out.add("to", array(-origin[0], origin[1] + size[1], origin[2] + size[2]));
        out.addProperty("inflate", cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0.0F);
        Map<String, float[]> rects = new HashMap<>();
        Map<String, Integer> turns = new HashMap<>();
        // An array "uv" means box UV and an object means per-face UV; any other value leaves rects
        // empty, so the cube gets no faces.
        if (cube.get("uv") instanceof JsonArray box) {
            // Box UV: the cube's faces unfolded from the corner (u, v), as Java models lay them out.
            float u = box.get(0).getAsFloat(), v = box.get(1).getAsFloat();
            // For a head cube with u=0, v=0 and w=h=d=8, north is 8,8..16,16, east 0,8..8,16,
            // south 24,8..32,16, up 8,0..16,8, and down 16,8..24,0, its v ends reversed.
            float w = size[0], h = size[1], d = size[2];
            rects.put("north", new float[] {u + d, v + d, u + d + w, v + d + h});
            rects.put("east", new float[] {u, v + d, u + d, v + d + h});
            rects.put("south", new float[] {u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h});
            rects.put("west", new float[] {u + d + w, v + d, u + 2 * d + w, v + d + h});
            rects.put("up", new float[] {u + d, v, u + d + w, v + d});
            rects.put("down", new float[] {u + d + w, v + d, u + d + 2 * w, v});
            boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() : mirrorBone;
            // Mirroring swaps the east and west rectangles and then swaps u0 and u1 on every face,
            // flipping each texture horizontally.
            if (mirror) {
                float[] east = rects.get("east");
                rects.put("east", rects.get("west"));
                rects.put("west", east);
                rects.replaceAll((side, rect) -> new float[] {rect[2], rect[1], rect[0], rect[3]});
            }
        } else if (cube.get("uv") instanceof JsonObject faces) {
            for (String side : SIDES) {
                if (!(faces.get(side) instanceof JsonObject face)) continue;
                float[] at = pair(face.getAsJsonArray("uv"));
                // Without uv_size the span is zero, which gives a face of no area at its corner.
                float[] span = face.has("uv_size") ? pair(face.getAsJsonArray("uv_size")) : new float[2];
                rects.put(side, new float[] {at[0], at[1], at[0] + span[0], at[1] + span[1]});
                if (face.has("uv_rotation")) turns.put(side, face.get("uv_rotation").getAsInt());
            }
        }
        JsonArray faces = new JsonArray();
        for (String side : SIDES) {
            float[] rect = rects.get(side);
            if (rect == null) continue;
            JsonObject face = new JsonObject();
            face.addProperty("side", side);
            JsonArray uv = new JsonArray();
            // Pixel corners become fractions of the texture; u=8 on a 64-wide texture gives 0.125.
            uv.add(rect[0] / textureWidth);
            uv.add(rect[1] / textureHeight);
            uv.add(rect[2] / textureWidth);
            uv.add(rect[3] / textureHeight);
            face.add("uv", uv);
            face.addProperty("rotation", turns.getOrDefault(side, 0));
            faces.add(face);
        }
        out.add("faces", faces);
        return out;
    }

    /**
     * The clips of a Bedrock animation file, named by the last part of their id ("animation.idle"
     * becomes "idle"), with their length, loop flag and bone rotations. A keyframe given as
     * {"pre", "post"} keeps its "post" value; a number stands for all three axes; an expression
     * that is not a number counts as 0.
     */
    private static JsonObject animations(JsonObject file) {
        // Accepts both a file that wraps the clips in "animations" and one that is the clip map
        // itself.
        JsonObject clips = file.has("animations") ? file.getAsJsonObject("animations") : file;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : clips.entrySet()) {
            // Entries that are not objects, such as a format version string, are skipped.
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject clip = entry.getValue().getAsJsonObject();
            JsonObject converted = new JsonObject();
            if (clip.has("loop")) converted.add("loop", clip.get("loop"));
            if (clip.has("animation_length")) converted.add("animation_length", clip.get("animation_length"));
            JsonObject bones = new JsonObject();
            if (clip.get("bones") instanceof JsonObject animated) {
                for (Map.Entry<String, JsonElement> bone : animated.entrySet()) {
                    // Only rotation channels are converted; position and scale channels are
                    // dropped.
                    if (!(bone.getValue() instanceof JsonObject channels) || !channels.has("rotation")) continue;
                    JsonObject rotation = new JsonObject();
                    rotation.add("rotation", keyframes(channels.get("rotation")));
                    bones.add(bone.getKey(), rotation);
                }
            }
            converted.add("bones", bones);
            String name = entry.getKey();
            // "animation.model.walk" becomes "walk", and a name without a dot is kept whole
            // because lastIndexOf gives -1. Two clips ending in the same part leave only the later
            // one.
            out.add(name.substring(name.lastIndexOf('.') + 1), converted);
        }
        return out;
    }

    private static JsonElement keyframes(JsonElement rotation) {
        // A rotation that is not a keyframe map is a constant: an array or a single value.
        if (!(rotation instanceof JsonObject frames)) return triple(rotation);
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> frame : frames.entrySet()) {
            // OpenMindModel reads keyframe times as numbers; a bad time fails here, at load.
            Float.parseFloat(frame.getKey());
            JsonElement value = frame.getValue();
            if (value instanceof JsonObject prePost) {
                // "pre" is used only when "post" is absent; with neither, value is null and triple
                // makes it 0,0,0.
                value = prePost.has("post") ? prePost.get("post") : prePost.get("pre");
            }
            out.add(frame.getKey(), triple(value));
        }
        return out;
    }

    private static JsonArray triple(JsonElement value) {
        if (value instanceof JsonArray values) {
            // The get calls sit outside scalar's catch, so an array shorter than three throws
            // instead of reading 0.
            return array(scalar(values.get(0)), scalar(values.get(1)), scalar(values.get(2)));
        }
        float all = scalar(value);
        return array(all, all, all);
    }

    private static float scalar(JsonElement value) {
        // A numeric string such as "12" still reads as 12; an expression string, null or nested
        // value throws a RuntimeException here and becomes 0.
        try {
            return value.getAsFloat();
        } catch (RuntimeException expression) {
            return 0.0F;
        }
    }

    private static float number(JsonObject object, String name, String legacyName) {
        JsonElement value = object.has(name) ? object.get(name) : object.get(legacyName);
        // When neither key is present the size defaults to 64.
        return value == null ? 64.0F : value.getAsFloat();
    }

    private static float[] vector(JsonObject object, String name) {
        // A missing vector reads as 0,0,0.
        return object.has(name) ? new float[] {
                object.getAsJsonArray(name).get(0).getAsFloat(),
                object.getAsJsonArray(name).get(1).getAsFloat(),
                object.getAsJsonArray(name).get(2).getAsFloat()} : new float[3];
    }

    private static float[] pair(JsonArray values) {
        return new float[] {values.get(0).getAsFloat(), values.get(1).getAsFloat()};
    }

    /**
     * Only x is negated: a pivot of 1,2,3 becomes -1,2,3.
     */
    private static JsonArray position(float[] bedrock) {
        return array(-bedrock[0], bedrock[1], bedrock[2]);
    }

    /**
     * A rotation of 10,20,30 becomes -10,-20,30.
     */
    private static JsonArray rotation(float[] bedrock) {
        return array(-bedrock[0], -bedrock[1], bedrock[2]);
    }

    private static JsonArray array(float x, float y, float z) {
        JsonArray array = new JsonArray();
        array.add(x);
        array.add(y);
        array.add(z);
        return array;
    }
}
