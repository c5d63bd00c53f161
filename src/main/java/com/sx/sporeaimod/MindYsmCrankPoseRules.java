package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The hand-crank pose of a mind drawn with a YSM model. A model made for minds carries two extra
 * animations, "crank_right" and "crank_left", turning the crank with the right or the left main
 * arm; the pose plays while the mind works a crank.
 */
public final class MindYsmCrankPoseRules {
    private static final String RIGHT = "crank_right";
    private static final String LEFT = "crank_left";
    /** How deep below the model folder animation files are looked for. */
    private static final int SEARCH_DEPTH = 3;

    private MindYsmCrankPoseRules() {
    }

    /**
     * True when the custom model folder ysmCustomDir/modelName holds both crank animations in its
     * "*.animation.json" files (Bedrock format, under "animations"). A name leading outside the
     * folder, a packed model, an unreadable or malformed file give false; nothing is thrown.
     */
    public static boolean installed(Path ysmCustomDir, String modelName) {
        try {
            Path root = ysmCustomDir.toAbsolutePath().normalize();
            Path model = root.resolve(modelName).normalize();
            if (!model.startsWith(root) || model.equals(root) || !Files.isDirectory(model)) return false;
            Set<String> animations = new HashSet<>();
            List<Path> files;
            try (Stream<Path> found = Files.walk(model, SEARCH_DEPTH)) {
                files = found.filter(file -> file.getFileName().toString().endsWith(".animation.json"))
                        .filter(Files::isRegularFile).toList();
            }
            for (Path file : files) {
                JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (parsed.isJsonObject() && parsed.getAsJsonObject().get("animations") instanceof JsonObject clips) {
                    animations.addAll(clips.keySet());
                }
            }
            return animations.contains(RIGHT) && animations.contains(LEFT);
        } catch (Exception unreadable) {
            return false;
        }
    }

    /**
     * The extra animation for this frame: the crank pose of the main arm while a living mind
     * works a crank (unless that pose already plays), "STOP" when a crank pose plays although the
     * mind no longer cranks (or died), and "" otherwise.
     */
    public static String next(boolean alive, boolean crankWorking, boolean rightHanded,
            boolean extraPlaying, String currentExtraName) {
        String pose = rightHanded ? RIGHT : LEFT;
        if (alive && crankWorking) {
            return extraPlaying && pose.equals(currentExtraName) ? "" : pose;
        }
        return extraPlaying && (RIGHT.equals(currentExtraName) || LEFT.equals(currentExtraName))
                ? "STOP" : "";
    }
}
