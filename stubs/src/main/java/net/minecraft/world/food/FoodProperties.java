// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.food;

/** What eating an item gives: its nutrition (hunger points). */
public class FoodProperties {
    private final int nutrition;

    FoodProperties(int nutrition) {
        this.nutrition = nutrition;
    }

    /** getNutrition */
    public int m_38744_() {
        return nutrition;
    }

    public static class Builder {
        private int nutrition;

        /** nutrition */
        public Builder m_38760_(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        /** build */
        public FoodProperties m_38767_() {
            return new FoodProperties(nutrition);
        }
    }
}
