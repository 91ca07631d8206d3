/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit;

import java.util.Locale;

/** Item and block types (a small selection). */
public enum Material {
    AIR, WATER(64, false), STONE, DIRT, OAK_LOG, DIAMOND, EMERALD, GOLD_INGOT, GOLD_BLOCK, DIAMOND_SWORD(1),
    SHULKER_BOX(1), WHITE_SHULKER_BOX(1), RED_SHULKER_BOX(1), SHULKER_SHELL, CHEST, ENDER_CHEST, BARRIER,
    ARROW, SPECTRAL_ARROW, PAPER, BOOK, CLOCK, COMPASS, SUNFLOWER, NETHER_STAR, LIME_DYE, RED_DYE, GRAY_DYE,
    LIME_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, HOPPER, OAK_SIGN(16), LEGACY_STONE;

    private final int maxStack;
    private final boolean item;

    Material() { this(64, true); }

    Material(int maxStack) { this(maxStack, true); }

    Material(int maxStack, boolean item) { this.maxStack = maxStack; this.item = item; }

    /** Upper-cases the name, drops a {@code minecraft:} prefix and looks the exact name up; null when unknown. */
    public static Material matchMaterial(String name) {
        // Bukkit also turns spaces into underscores and drops other symbols, but here "gold ingot"
        // gives null.
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isLegacy() { return name().startsWith("LEGACY_"); }

    public boolean isItem() { return item; }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() { return maxStack; }
}
