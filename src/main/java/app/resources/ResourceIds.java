/*
 * Declares three non-consecutive int constants, which are also inlined at compile time wherever
 * they are referenced.
 */
package app.resources;

public final class ResourceIds {

    public static final int firstId = 2131492866;

    public static final int secondId = 2131492945;

    public static final int thirdId = 2131492957;
}
