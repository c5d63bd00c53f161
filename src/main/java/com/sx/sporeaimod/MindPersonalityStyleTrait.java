package com.sx.sporeaimod;

/**
 * A short custom style word with a strength of 0..100. MindPersonalityCustomizationRules decides
 * which names and how many traits are allowed.
 */
public record MindPersonalityStyleTrait(String name, int strength) {
}
