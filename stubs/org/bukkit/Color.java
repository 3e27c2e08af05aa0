// Stand-in for the Paper server API: a colour (the stand-in shows no colours).
package org.bukkit;

public final class Color {
    public static final Color AQUA = new Color();
    public static final Color LIME = new Color();
    public static final Color WHITE = new Color();

    private Color() {
    }
}
