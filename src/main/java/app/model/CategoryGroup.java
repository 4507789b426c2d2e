/*
 * Collects Categories under a caption in insertion order so callers can walk them by index; the
 * caption is null-checked and the list starts empty.
 */
package app.model;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class CategoryGroup {
    private final Bitmap bitmap;
    private final String caption;
    private final ArrayList<Categories> categories;

    public CategoryGroup(Bitmap bitmap, String caption) {
        Intrinsics.checkNotNullParameter(caption, "caption");
        this.bitmap = bitmap;
        this.caption = caption;
        this.categories = new ArrayList<>();
    }

    public final void addCategory(Categories cat) {
        Intrinsics.checkNotNullParameter(cat, "cat");
        categories.add(cat);
    }

    public final Categories getCategory(int cat) {
        // Valid indices are 0 to getCategoryCount() minus one; any other index throws
        // IndexOutOfBoundsException.
        return categories.get(cat);
    }

    public final int getCategoryCount() {
        return categories.size();
    }
}
