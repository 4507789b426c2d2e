/*
 * Stores a SavedStateRegistryOwner on a view under tag key a_2.a, rejecting a null view first.
 */
package j0;

import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.Intrinsics;

public final class f_2 {
    public static final void a(View view, SavedStateRegistryOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(a_2.a, owner);
    }
}
