package com.zalneto.terminal;

/**
 * Colours of the terminal cells. A cell's colour byte is an index into the xterm 256-colour palette:
 * 0-15 the ANSI colours (0, black, is the background), 16-231 the 6x6x6 cube, 232-255 the grey
 * ramp. A negative value is the complement (~index) that the view passes for inverse cells and the
 * cursor: it gives the inverted colour of that index.
 */
public class Colors {
    private static final int[] ANSI = {
            0x000000, 0xCD0000, 0x00CD00, 0xCDCD00, 0x0000EE, 0xCD00CD, 0x00CDCD, 0xE5E5E5,
            0x7F7F7F, 0xFF0000, 0x00FF00, 0xFFFF00, 0x5C5CFF, 0xFF00FF, 0x00FFFF, 0xFFFFFF};

    public static int getColor(int index) {
        if (index < 0)
            return 0xFF000000 | ~getColor(~index);
        index &= 0xFF;
        int rgb;
        if (index < 16) {
            rgb = ANSI[index];
        } else if (index < 232) {
            int c = index - 16;
            rgb = (cubeLevel(c / 36) << 16) | (cubeLevel(c / 6 % 6) << 8) | cubeLevel(c % 6);
        } else {
            int grey = 8 + (index - 232) * 10;
            rgb = (grey << 16) | (grey << 8) | grey;
        }
        return 0xFF000000 | rgb;
    }

    private static int cubeLevel(int level) {
        return level == 0 ? 0 : 55 + level * 40;
    }
}
