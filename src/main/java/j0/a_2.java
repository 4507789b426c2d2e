/*
 * One int constant, set once here; f_2 uses it as a view tag key.
 */
package j0;

public final class a_2 {
    public static final int a;

    static {
        a = 2131296881;
    }
}
