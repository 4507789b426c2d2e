/*
 * Checks at run time that an object is a Kotlin function of a given arity, and throws a
 * ClassCastException with a trimmed stack trace when it is not. a is the entry point: it asks c,
 * which combines a kotlin.Function test with the arity b reports. On a mismatch f builds the
 * message, g creates the exception, and e passes it through d before throwing it.
 */
package i3;

import kotlin.Function;
import kotlin.jvm.functions.*;
import kotlin.jvm.internal.FunctionBase;

import java.util.Arrays;

public class v_2 {
    public static Object a(Object instance, int arity) {
        // Null passes through unchecked, as does any object whose arity matches; a mismatch never
        // returns because f always throws.
        if (instance != null && !c(instance, arity)) {
            f(instance, "kotlin.jvm.functions.Function" + arity);
        }

        return instance;
    }

    // Returns -1 when the object is none of the known function types
    public static int b(Object instance) {
        // FunctionBase is tested first, so its own getArity count wins over any FunctionN
        // interface it also implements.
        if (instance instanceof FunctionBase) {
            return ((FunctionBase<?>) instance).getArity();
        } else if (instance instanceof Function0) {
            return 0;
        } else if (instance instanceof Function1) {
            return 1;
        } else if (instance instanceof Function2) {
            return 2;
        } else if (instance instanceof Function3) {
            return 3;
        } else if (instance instanceof Function4) {
            return 4;
        } else if (instance instanceof Function5) {
            return 5;
        } else if (instance instanceof Function6) {
            return 6;
        } else if (instance instanceof Function7) {
            return 7;
        } else if (instance instanceof Function8) {
            return 8;
        } else if (instance instanceof Function9) {
            return 9;
        } else if (instance instanceof Function10) {
            return 10;
        } else if (instance instanceof Function11) {
            return 11;
        } else if (instance instanceof Function12) {
            return 12;
        } else if (instance instanceof Function13) {
            return 13;
        } else if (instance instanceof Function14) {
            return 14;
        } else if (instance instanceof Function15) {
            return 15;
        } else if (instance instanceof Function16) {
            return 16;
        } else if (instance instanceof Function17) {
            return 17;
        } else if (instance instanceof Function18) {
            return 18;
        } else if (instance instanceof Function19) {
            return 19;
        } else if (instance instanceof Function20) {
            return 20;
        } else if (instance instanceof Function21) {
            return 21;
        } else {
            // Covers arities 0 through 22; past that only FunctionBase instances can report a count.
            return instance instanceof Function22 ? 22 : -1;
        }
    }

    /**
     * True only when the object is a kotlin.Function and its reported arity matches; null is never a match.
     */
    public static boolean c(Object instance, int arity) {
        return instance instanceof Function<?> && b(instance) == arity;
    }

    public static void g(String message) {
        throw e(new ClassCastException(message));
    }

    /**
     * Drops the stack frames up to the last one of this class before it is thrown, as Kotlin's
     * package-private Intrinsics.sanitizeStackTrace(throwable, name) does.
     */
    private static <T extends Throwable> T d(T throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // The exception is built inside g, so its frames begin g, f, a, caller; last becomes 2 and
        // only the caller's frames are kept. With no frame from this class, last stays -1 and the
        // whole trace is kept.
        int last = -1;
        for (int i = 0; i < stackTrace.length; i++) {
            if (v_2.class.getName().equals(stackTrace[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, last + 1, stackTrace.length));
        return throwable;
    }

    public static ClassCastException e(ClassCastException exception) {
        // d returns the exception and e throws it, so e never returns normally; the
        // ClassCastException return type only lets callers write throw e(...).
        throw d(exception);
    }

    public static void f(Object instance, String errorMessage) {
        // For a String checked against arity 1 the message reads "java.lang.String cannot be cast
        // to kotlin.jvm.functions.Function1".
        String sourceClass = instance == null ? "null" : instance.getClass().getName();
        g(sourceClass + " cannot be cast to " + errorMessage);
    }
}
