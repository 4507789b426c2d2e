package j0;

import android.view.View;

import app.intrinsics.l_2;

public final class f_2 {
    /**
     * Stores the owner on the view under a_2.a, replacing any earlier owner with that key.
     */
    public static final void a(View view, e_2 owner) {
        l_2.e(view, "<this>");
        view.setTag(a_2.a, owner);
    }
}
