/*
 * Four consecutive int constants, each assigned once in the static initializer.
 */
package j1;

public final class a_2 {
    public static final int a;
    public static final int b;
    public static final int c;
    public static final int d;

    static {
        a = 2130837533;
        b = 2130837534;
        c = 2130837535;
        d = 2130837536;
    }
}
