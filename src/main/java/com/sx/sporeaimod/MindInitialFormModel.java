/*
 * Loads a bone-and-cube geometry from a JSON resource, validates it, and draws it in place of the
 * inherited player parts. It still uses the inherited parts' computed angles to pose matching
 * bones, and can place held items and fit armor parts onto those bones. Bones are kept in file
 * order, and each bone's parent index is below its own, so recursive drawing and chain walks only
 * look one way. The setup override must run before drawing, item placement or armor fitting: it
 * refreshes the inherited angles and stores `age`, which the wing bones read.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MindInitialFormModel extends PlayerModel<HumanoidMindEntity> {
    public static final ResourceLocation TEXTURE = new ResourceLocation("spore_ai", "textures/entity/mind_initial_form.png");
    private static final ResourceLocation GEOMETRY = new ResourceLocation("spore_ai", "models/entity/mind_initial_form.json");
    /**
     * Converts degrees to radians; for example, 90 * DEG is about 1.5708.
     */
    private static final float DEG = (float) (Math.PI / 180.0);
    /**
     * File order is kept, and the constructor rejects any parent index that is not an earlier
     * bone, so parents always come before their children.
     */
    private final List<Bone> bones = new ArrayList<>();
    private final Map<String, Bone> named = new HashMap<>();
    private final float scale;
    /**
     * Holds the age from the most recent setup call; transformBone reads it for the two wing
     * bones.
     */
    private float age;

    private MindInitialFormModel(ModelPart p, JsonObject o) {
        super(p, true);
        // A missing key or wrong type throws here too, and load turns every such exception into a
        // null result.
        scale = o.get("scale").getAsFloat();
        if (!Float.isFinite(scale) || scale <= 0f || scale > 2f) {
            throw new IllegalArgumentException("Invalid model scale");
        }
        for (var e : o.getAsJsonArray("bones")) {
            JsonObject b = e.getAsJsonObject();
            int parentIndex = b.get("parent").getAsInt();
            // Only -1 or an already-added index passes, which rules out cycles; the first bone
            // must be a root because bones.size() is 0 at that point.
            if (parentIndex < -1 || parentIndex >= bones.size()) {
                throw new IllegalArgumentException("Invalid bone parent");
            }
            Bone bone = new Bone(b.get("name").getAsString(), parentIndex, vector(b, "origin"), vector(b, "rotation"));
            bones.add(bone);
            // A duplicate name replaces the earlier entry in `named`, but both bones stay in
            // `bones` and both are drawn.
            named.put(bone.name, bone);
        }
        for (var e : o.getAsJsonArray("cubes")) {
            JsonObject c = e.getAsJsonObject();
            // The bone index is not range-checked here; an out-of-range index throws, and load
            // catches it like any other failure.
            bones.get(c.get("bone").getAsInt()).cubes.add(new Cube(c));
        }
        // These bones are later looked up by name in transformBone, m_6002_ and m_102872_, so
        // geometry without them is rejected up front.
        for (String n : List.of(
                "Head", "body", "left hand", "Right hand", "left forearm",
                "right forearm", "left leg", "right leg", "Proto", "Proto2")) {
            if (!named.containsKey(n)) {
                throw new IllegalArgumentException("Missing bone " + n);
            }
        }
    }

    /**
     * Returns null when the texture is absent or any read, parse or validation step fails, so
     * callers must handle null; try-with-resources closes the reader on every path, including the
     * early return.
     */
    public static MindInitialFormModel load(EntityRendererProvider.Context context, ModelPart part) {
        try (var reader = context.m_174026_().m_215597_(GEOMETRY)) {
            if (context.m_174026_().m_213713_(TEXTURE).isEmpty()) {
                return null;
            }
            return new MindInitialFormModel(part, JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception e) {
            LogUtils.getLogger().warn("Could not load initial mind appearance; using stable appearance", e);
            return null;
        }
    }

    @Override
    public void m_6973_(
            HumanoidMindEntity entity, float limb, float amount, float age,
            float yaw, float pitch) {
        // These inherited fields are set before the super call so the base animation sees them.
        f_102817_ = entity.m_6047_();
        // Sitting can only turn f_102609_ on; it never clears a value that is already true.
        f_102609_ = f_102609_ || entity.isSitting();
        var pose = entity.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        var offPose = entity.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        boolean rightHanded = entity.m_5737_() == HumanoidArm.RIGHT;
        // For a right-handed entity the main-hand pose goes to f_102816_; otherwise it goes to
        // f_102815_. For example, a left-handed entity holding an item in its main hand gets ITEM
        // in f_102815_.
        f_102815_ = rightHanded ? offPose : pose;
        f_102816_ = rightHanded ? pose : offPose;
        super.m_6973_(entity, limb, amount, age, yaw, pitch);
        // Runs after the super call so it adjusts the angles the base pass just computed.
        MindCrankAnimation.apply(this, entity, age);
        this.age = age;
    }

    @Override
    public void m_7695_(
            PoseStack pose, VertexConsumer vertices, int light, int overlay,
            float r, float g, float b, float a) {
        // Packs the floats into one ARGB int; r=g=b=a=1 gives 0xFFFFFFFF.
        int color = ((int) (a * 255) << 24) | ((int) (r * 255) << 16)
                | ((int) (g * 255) << 8) | (int) (b * 255);
        pose.m_85836_();
        modelSpace(pose);
        // Only roots start a recursion; renderBone reaches every descendant from them.
        for (int i = 0; i < bones.size(); i++) {
            if (bones.get(i).parent == -1) {
                renderBone(i, pose, vertices, light, overlay, color);
            }
        }
        pose.m_85849_();
    }

    private void modelSpace(PoseStack p) {
        // Moves into the geometry's pixel space, flipping X and Y.
        p.m_252880_(0f, 1.5f + (f_102817_ ? 0.12f : 0f), 0f);
        // With scale 1, unit is 0.0625, so 16 pixels of geometry span one unit.
        float unit = scale / 16f;
        p.m_85841_(-unit, -unit, unit);
    }

    private void renderBone(
            int i, PoseStack pose, VertexConsumer vertices, int light, int overlay,
            int color) {
        Bone bone = bones.get(i);
        pose.m_85836_();
        transformBone(bone, pose);
        for (Cube cube : bone.cubes) {
            cube.render(pose, vertices, light, overlay, color, bone.origin);
        }
        // Children can only sit after their parent, so the scan starts at i + 1; each bone is
        // drawn once, inside its parent's transform.
        for (int j = i + 1; j < bones.size(); j++) {
            if (bones.get(j).parent == i) {
                renderBone(j, pose, vertices, light, overlay, color);
            }
        }
        pose.m_85849_();
    }

    private void transformBone(Bone bone, PoseStack pose) {
        // Roots translate from the zero point; other bones move by their offset from the parent
        // origin already on the stack. For example, parent (0,24,0) and child (5,22,0) give a move
        // of (5,-2,0).
        float[] parent = bone.parent < 0 ? new float[3] : bones.get(bone.parent).origin;
        pose.m_252880_(bone.origin[0] - parent[0], bone.origin[1] - parent[1], bone.origin[2] - parent[2]);
        float x = bone.rotation[0] * DEG;
        float y = bone.rotation[1] * DEG;
        float z = bone.rotation[2] * DEG;
        // Only these six bones follow inherited part angles; forearms and wings keep their stored
        // rotation here.
        ModelPart part = switch (bone.name) {
            case "Head" -> f_102808_;
            case "body" -> f_102810_;
            case "left hand" -> f_102812_;
            case "Right hand" -> f_102811_;
            case "left leg" -> f_102814_;
            case "right leg" -> f_102813_;
            default -> null;
        };
        if (part != null) {
            // Inherited angles are subtracted on X and Y but added on Z; for example, a stored 10°
            // X rotation with a part angle of 0.5 gives 0.1745 - 0.5 = -0.3255.
            x -= part.f_104203_;
            y -= part.f_104204_;
            z += part.f_104205_;
            // For every mapped part except the body, the body's X and Y angles are added back, so
            // the net change on those axes is the body angle minus the part angle.
            if (part != f_102810_) {
                x += f_102810_.f_104203_;
                y += f_102810_.f_104204_;
            }
        }
        // Only the two wing bones get the extra Z swing, driven by the stored age; Proto2 passes
        // true.
        if (bone.name.equals("Proto") || bone.name.equals("Proto2")) {
            z += MindBodyPresentation.wingAngle(age, bone.name.equals("Proto2"));
        }
        // Combines the angles in Z, Y, X order, the same order Cube uses for its stored rotation.
        pose.m_252781_(new Quaternionf().rotationZYX(z, y, x));
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack pose) {
        modelSpace(pose);
        // Uses the current bone angles, so the result reflects the most recent setup call.
        Bone bone = named.get(arm == HumanoidArm.LEFT ? "left forearm" : "right forearm");
        transformChain(bone, pose);
        float side = arm == HumanoidArm.LEFT ? -1f : 1f;
        var palm = MindInitialFormAttachments.palm(arm == HumanoidArm.LEFT);
        // The palm point is in absolute pixel space, while the chain leaves the pose at the
        // forearm origin, so that origin is subtracted.
        pose.m_252880_(palm.x() - bone.origin[0], palm.y() - bone.origin[1],
                palm.z() - bone.origin[2]);
        // Undo the model-space scale and flip before the held-item offset.
        float inverse = 16f / scale;
        // Multiplying -unit by -inverse gives 1 on each axis; with scale 1, inverse is 16, and
        // both the flip and the pixel scale are undone.
        pose.m_85841_(-inverse, -inverse, inverse);
        // side places the offset 1/16 toward the held arm: negative for the left, positive for the
        // right.
        pose.m_252880_(side / 16f, -0.625f, 0.125f);
    }

    private void transformChain(Bone bone, PoseStack pose) {
        // Pushing from the bone up to the root and then popping applies transforms root first; for
        // example, forearm, hand, body is pushed, and body, hand, forearm is popped.
        ArrayDeque<Bone> chain = new ArrayDeque<>();
        for (Bone current = bone; current != null; ) {
            chain.push(current);
            current = current.parent < 0 ? null : bones.get(current.parent);
        }
        while (!chain.isEmpty()) {
            transformBone(chain.pop(), pose);
        }
    }

    @Override
    public void m_102872_(HumanoidModel<HumanoidMindEntity> source) {
        super.m_102872_(source);
        // Fitting runs after the inherited call, so these values are what remain on the source
        // parts.
        fitArmor(source.f_102808_, "Head", 0, 1.42833f, -3.95789f, 1.25f, 1f, 1f);
        // Runs after the Head fit, so it works with the already-fitted f_102808_.
        source.f_102809_.m_104315_(source.f_102808_);
        fitArmor(source.f_102810_, "body", 0, -2.34292f, 3.30734f, 1.05f, 1.22f, 1.5f);
        fitArmor(source.f_102812_, "left hand", 0, 0, 0, 1f, 1.25f, 1.15f);
        fitArmor(source.f_102811_, "Right hand", 0, 0, 0, 1f, 1.25f, 1.15f);
        fitArmor(source.f_102814_, "left leg", 0, 0, 1.21f, 1.05f, 1.5f, 1.5f);
        fitArmor(source.f_102813_, "right leg", 0, 0, 1.21f, 1.05f, 1.5f, 1.5f);
    }

    private void fitArmor(
            ModelPart part, String bone, float x, float y, float z, float sx, float sy,
            float sz) {
        // A fresh stack keeps the result independent of any stack in use for drawing.
        PoseStack pose = new PoseStack();
        modelSpace(pose);
        transformChain(named.get(bone), pose);
        pose.m_252880_(x, y, z);
        // Reverses the X/Y flip but not the pixel scale; that is why the rotation is read as
        // unnormalized, and the translation is multiplied by 16 back into pixels.
        pose.m_85841_(-1f, -1f, 1f);
        var translation = pose.m_85850_().m_252922_().getTranslation(new Vector3f()).mul(16f);
        var rotation = pose.m_85850_().m_252922_().getUnnormalizedRotation(new Quaternionf())
                .getEulerAnglesZYX(new Vector3f());
        part.m_104227_(translation.x, translation.y, translation.z);
        part.m_171327_(rotation.x, rotation.y, rotation.z);
        // For example, scale 1 with the body's 1.5 depth factor gives 1.5.
        part.f_233553_ = scale * sx;
        part.f_233554_ = scale * sy;
        part.f_233555_ = scale * sz;
    }

    /**
     * Requires exactly three finite numbers; [1, NaN, 2] or a two-element array is rejected.
     */
    private static float[] vector(JsonObject o, String key) {
        var a = o.getAsJsonArray(key);
        if (a.size() != 3)
            throw new IllegalArgumentException("Invalid vector");
        float[] v = new float[3];
        for (int i = 0; i < 3; i++) {
            v[i] = a.get(i).getAsFloat();
            if (!Float.isFinite(v[i]))
                throw new IllegalArgumentException("Non-finite vector");
        }
        return v;
    }

    /**
     * Origins are absolute pixel positions; offsets to parents and cubes are taken at draw time.
     * The arrays are held as given and only read afterwards.
     */
    private static final class Bone {
        final String name;
        final int parent;
        final float[] origin;
        final float[] rotation;
        final List<Cube> cubes = new ArrayList<>();

        Bone(String name, int parent, float[] origin, float[] rotation) {
            this.name = name;
            this.parent = parent;
            this.origin = origin;
            this.rotation = rotation;
        }
    }

    private static final class Cube {
        final float[] origin;
        final Quaternionf rotation;
        final List<Face> faces = new ArrayList<>();

        Cube(JsonObject c) {
            origin = vector(c, "origin");
            float[] r = vector(c, "rotation");
            // The angles are passed Z, Y, X, matching transformBone's order.
            rotation = new Quaternionf().rotationZYX(
                    r[2] * DEG, r[1] * DEG, r[0] * DEG);
            float[] from = vector(c, "from");
            float[] to = vector(c, "to");
            // Grows the box by inflate on every side; from 0 and to 4 with inflate 0.5 become -0.5
            // and 4.5.
            float inflate = c.get("inflate").getAsFloat();
            for (int i = 0; i < 3; i++) {
                from[i] -= inflate;
                to[i] += inflate;
            }
            for (var e : c.getAsJsonArray("faces")) {
                faces.add(new Face(e.getAsJsonObject(), from, to));
            }
        }

        void render(
                PoseStack pose, VertexConsumer vertices, int light, int overlay, int color,
                float[] parent) {
            pose.m_85836_();
            // Moves relative to the bone origin already applied, so the rotation that follows
            // pivots about the cube origin.
            pose.m_252880_(origin[0] - parent[0], origin[1] - parent[1], origin[2] - parent[2]);
            pose.m_252781_(rotation);
            PoseStack.Pose last = pose.m_85850_();
            for (Face face : faces) {
                for (int i = 0; i < 4; i++) {
                    float[] p = face.vertices[i];
                    // Face corners are absolute, so the cube origin is subtracted to place them
                    // around the rotation pivot; the normal uses the pose's normal matrix.
                    vertices.m_252986_(last.m_252922_(), p[0] - origin[0], p[1] - origin[1],
                                    p[2] - origin[2])
                            .m_193479_(color)
                            .m_7421_(face.uv[i][0], face.uv[i][1])
                            .m_86008_(overlay)
                            .m_85969_(light)
                            .m_252939_(last.m_252943_(), face.normal[0], face.normal[1],
                                    face.normal[2])
                            .m_5752_();
                }
            }
            pose.m_85849_();
        }
    }

    private static final class Face {
        final float[][] vertices;
        final float[][] uv = new float[4][2];
        final float[] normal;

        Face(JsonObject f, float[] from, float[] to) {
            float virtualX0 = from[0];
            float virtualY0 = from[1];
            float virtualZ0 = from[2];
            float virtualX1 = to[0];
            float virtualY1 = to[1];
            float virtualZ1 = to[2];
            String side = f.get("side").getAsString();
            // Corners of each face in a consistent winding order.
            vertices = switch (side) {
                case "north" -> new float[][] {{virtualX1,virtualY1,virtualZ0},{virtualX1,virtualY0,virtualZ0},
                    {virtualX0,virtualY0,virtualZ0},{virtualX0,virtualY1,virtualZ0}};
                case "south" -> new float[][] {{virtualX0,virtualY1,virtualZ1},{virtualX0,virtualY0,virtualZ1},
                    {virtualX1,virtualY0,virtualZ1},{virtualX1,virtualY1,virtualZ1}};
                case "east" -> new float[][] {{virtualX1,virtualY1,virtualZ1},{virtualX1,virtualY0,virtualZ1},
                    {virtualX1,virtualY0,virtualZ0},{virtualX1,virtualY1,virtualZ0}};
                case "west" -> new float[][] {{virtualX0,virtualY1,virtualZ0},{virtualX0,virtualY0,virtualZ0},
                    {virtualX0,virtualY0,virtualZ1},{virtualX0,virtualY1,virtualZ1}};
                case "up" -> new float[][] {{virtualX0,virtualY1,virtualZ0},{virtualX0,virtualY1,virtualZ1},
                    {virtualX1,virtualY1,virtualZ1},{virtualX1,virtualY1,virtualZ0}};
                case "down" -> new float[][] {{virtualX0,virtualY0,virtualZ1},{virtualX0,virtualY0,virtualZ0},
                    {virtualX1,virtualY0,virtualZ0},{virtualX1,virtualY0,virtualZ1}};
                default -> throw new IllegalArgumentException("Unknown face " + side);
            };
            // Unknown sides already threw above, so the default is reached only for "down".
            normal = switch (side) {
                case "north" -> new float[] {0,0,-1};
                case "south" -> new float[] {0,0,1};
                case "east" -> new float[] {1,0,0};
                case "west" -> new float[] {-1,0,0};
                case "up" -> new float[] {0,1,0};
                default -> new float[] {0,-1,0};
            };
            JsonArray coords = f.getAsJsonArray("uv");
            float u0 = coords.get(0).getAsFloat();
            float v0 = coords.get(1).getAsFloat();
            float u1 = coords.get(2).getAsFloat();
            float v1 = coords.get(3).getAsFloat();
            // Corner order matches the vertex winding: vertex 0 gets (u0,v0), then (u0,v1),
            // (u1,v1), (u1,v0).
            float[][] base = {{u0,v0},{u0,v1},{u1,v1},{u1,v0}};
            // The rotation is taken in whole quarter turns: 270 gives 3, -90 gives 3 through
            // floorMod, and 45 gives 0. With shift 1, vertex 0 takes (u0,v1).
            int shift = Math.floorMod(f.get("rotation").getAsInt() / 90, 4);
            for (int i = 0; i < 4; i++) {
                uv[i] = base[(i + shift) % 4];
            }
        }
    }
}
