// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client;

/** Where the camera sits relative to the player. */
public enum CameraType {
    FIRST_PERSON(true),
    THIRD_PERSON_BACK(false),
    THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    /** Stand-in (the game's cycle; no caller names it): first person, third person back, front, first again. */
    public CameraType cycle() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** isFirstPerson */
    public boolean m_90612_() {
        return firstPerson;
    }
}
