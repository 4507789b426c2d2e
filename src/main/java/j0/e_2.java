package j0;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Adds to LifecycleOwner a single accessor for a SavedStateRegistry.
 */
public interface e_2 extends LifecycleOwner {
    SavedStateRegistry d();
}
