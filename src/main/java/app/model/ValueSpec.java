package app.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * A series that reads one column of a reading record, shown under the given name.
 */
public final class ValueSpec implements GraphGeometry {
    private final String name;
    private final int columnIndex;
    private final int extra;

    /**
     * The third value is kept as given; nothing reads it.
     */
    public ValueSpec(String name, int columnIndex, int extra) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.columnIndex = columnIndex;
        this.extra = extra;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the column index, not a reading; the series reads that column of each record.
     */
    @Override
    public int getValue() {
        return columnIndex;
    }
}
