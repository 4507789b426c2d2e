/*
 * Acts as a wrap-around cursor over the categories of a group: next and previous move
 * categoryIndex by one modulo the group's category count, and current reads the category at the
 * cursor.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class CategoryProvider {
    private int categoryIndex;
    private final ArrayList<CategoryGroup> groups = new ArrayList<>();
    /**
     * Starts at 0 and nothing in this class changes it, so only the first added group is read.
     */
    private int groupIndex;

    public final void addGroup(CategoryGroup grp) {
        Intrinsics.checkNotNullParameter(grp, "grp");
        groups.add(grp);
    }

    public final Categories current() {
        return groups.get(groupIndex).getCategory(categoryIndex);
    }

    public final Categories next() {
        categoryIndex = (categoryIndex + 1) % groups.get(groupIndex).getCategoryCount();
        return groups.get(groupIndex).getCategory(categoryIndex);
    }

    public final Categories previous() {
        // Adding the count before subtracting keeps the left operand non-negative, so from index 0
        // with 4 categories this gives (0 + 4 - 1) % 4 = 3, the last one. A group with no
        // categories throws ArithmeticException on the modulo.
        categoryIndex = ((categoryIndex + groups.get(groupIndex).getCategoryCount()) - 1) % groups.get(groupIndex).getCategoryCount();
        return groups.get(groupIndex).getCategory(categoryIndex);
    }
}
