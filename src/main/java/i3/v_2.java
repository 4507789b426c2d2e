package i3;

import h3.w_2;

public class v_2 {
    /**
     * Returns the same reference unchanged; a null passes through, anything else must report
     * exactly this arity or a ClassCastException is thrown.
     */
    public static Object a(Object instance, int arity) {
        if (instance != null && !c(instance, arity)) {
            f(instance, "kotlin.jvm.functions.Function" + arity);
        }

        return instance;
    }

    // Returns -1 when the object is none of the known function types
    public static int b(Object instance) {
        if (instance instanceof i_2) {
            return ((i_2) instance).e();
        } else if (instance instanceof h3.a_2) {
            return 0;
        } else if (instance instanceof h3.l_2) {
            return 1;
        } else if (instance instanceof h3.p_2) {
            return 2;
        } else if (instance instanceof h3.q_2) {
            return 3;
        } else if (instance instanceof h3.r_2) {
            return 4;
        } else if (instance instanceof h3.s_2) {
            return 5;
        } else if (instance instanceof h3.t_2) {
            return 6;
        } else if (instance instanceof h3.u_2) {
            return 7;
        } else if (instance instanceof h3.v_2) {
            return 8;
        } else if (instance instanceof w_2) {
            return 9;
        } else if (instance instanceof h3.b_2) {
            return 10;
        } else if (instance instanceof h3.c_2) {
            return 11;
        } else if (instance instanceof h3.d_2) {
            return 12;
        } else if (instance instanceof h3.e_2) {
            return 13;
        } else if (instance instanceof h3.f_2) {
            return 14;
        } else if (instance instanceof h3.g_2) {
            return 15;
        } else if (instance instanceof h3.h_2) {
            return 16;
        } else if (instance instanceof h3.i_2) {
            return 17;
        } else if (instance instanceof h3.j_2) {
            return 18;
        } else if (instance instanceof h3.k_2) {
            return 19;
        } else if (instance instanceof h3.m_2) {
            return 20;
        } else if (instance instanceof h3.n_2) {
            return 21;
        } else {
            // Covers arities 0 through 22; past that only i_2 instances can report a count.
            return instance instanceof h3.o_2 ? 22 : -1;
        }
    }

    /**
     * True only when the object is a w2.c_2 and its reported arity matches; null is never a match.
     */
    public static boolean c(Object instance, int arity) {
        return instance instanceof w2.c_2 && b(instance) == arity;
    }

    /**
     * Declared void but never returns normally.
     */
    public static void g(String message) {
        throw e(new ClassCastException(message));
    }

    /**
     * Hands the throwable to l_2.i together with this class's name before it is thrown.
     */
    private static <T extends Throwable> T d(T throwable) {
        return l_2.i(throwable, v_2.class.getName());
    }

    /**
     * Always throws, so the declared return value is never produced; callers may write "throw
     * e(...)" to satisfy flow analysis.
     */
    public static ClassCastException e(ClassCastException exception) {
        throw d(exception);
    }

    public static void f(Object instance, String errorMessage) {
        // Null is reported by the literal text "null" rather than failing on getClass().
        String sourceClass = instance == null ? "null" : instance.getClass().getName();
        g(sourceClass + " cannot be cast to " + errorMessage);
    }
}
