/*
 * Contract for values that supply their display name as a translated Component.
 */
package com.sx.sporeaimod.forge;

import net.minecraft.network.chat.Component;

public interface TranslatableEnum {
    Component getTranslatedName();
}
