/*
 * Holds bit flags for text effects packed into one int, with a test for each flag; fxNormal is 0,
 * meaning no effect is set. For example, effects 17 (fxBold | fxInverse) makes isBold and
 * isInverse true and the rest false.
 */
package com.zalneto.terminal;

public class Styles {
    public static final int fxNormal = 0;
    public static final int fxBold = 1;
    public static final int fxItalic = 1 << 1;
    public static final int fxUnderline = 1 << 2;
    public static final int fxBlink = 1 << 3;
    public static final int fxInverse = 1 << 4;
    public static final int fxInvisible = 1 << 5;

    public static boolean isBold(int effects) { return (effects & fxBold) != 0; }
    public static boolean isItalic(int effects) { return (effects & fxItalic) != 0; }
    public static boolean isUnderline(int effects) { return (effects & fxUnderline) != 0; }
    public static boolean isBlink(int effects) { return (effects & fxBlink) != 0; }
    public static boolean isInverse(int effects) { return (effects & fxInverse) != 0; }
    public static boolean isInvisible(int effects) { return (effects & fxInvisible) != 0; }
}
