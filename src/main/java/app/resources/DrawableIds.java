/*
 * Declares four consecutive int constants, which Java inlines as compile-time constants into any
 * code that references them.
 */
package app.resources;

public final class DrawableIds {

    public static final int firstIcon = 2130837555;

    public static final int secondIcon = 2130837556;

    public static final int thirdIcon = 2130837557;

    public static final int fourthIcon = 2130837558;
}
