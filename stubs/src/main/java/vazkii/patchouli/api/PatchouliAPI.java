// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package vazkii.patchouli.api;

public class PatchouliAPI {
    public static interface IPatchouliAPI {
    }
}
