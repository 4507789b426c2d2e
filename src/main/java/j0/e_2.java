package j0;

import androidx.lifecycle.o_2;

/**
 * Adds to o_2 a single accessor for a c_2.
 */
public interface e_2 extends o_2 {
    c_2 d();
}
