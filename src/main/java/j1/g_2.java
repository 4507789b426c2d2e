/*
 * Three int constants, each assigned once in the static initializer.
 */
package j1;

public final class g_2 {
    public static final int a;
    public static final int b;
    public static final int c;

    static {
        a = 2131361794;
        b = 2131361831;
        c = 2131361843;
    }
}
