/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.model.mzqml;

import java.util.List;

/**
 * One row of a data matrix: the id of the object it quantifies and one value per column.
 */
public final class Row {

    private final String objectRef;
    private final List<String> value;

    public Row(String objectRef, List<String> value) {
        this.objectRef = objectRef;
        this.value = value;
    }

    public String getObjectRef() {
        return objectRef;
    }

    public List<String> getValue() {
        return value;
    }
}
