// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.core;

import java.util.function.Predicate;

public enum Direction {
    ;
    public static enum Axis implements Predicate<Direction> {
        ;

        @Override
        public boolean test(Direction direction) {
            return false;
        }
    }
    public static enum AxisDirection {
        ;
    }
    public static enum Plane implements Iterable<Direction>, Predicate<Direction> {
        ;

        @Override
        public boolean test(Direction direction) {
            return false;
        }

        @Override
        public java.util.Iterator<Direction> iterator() {
            return java.util.Collections.emptyIterator();
        }
    }
}
