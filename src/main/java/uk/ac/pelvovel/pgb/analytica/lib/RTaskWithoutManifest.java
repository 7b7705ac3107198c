/*
 * Task with the fixed name "heatmap" that accepts mzQuantML files by their suffix.
 */
package uk.ac.pelvovel.pgb.analytica.lib;

import java.io.File;

public final class RTaskWithoutManifest implements Task {

    @Override
    public String getName() {
        return "heatmap";
    }

    @Override
    public boolean compatibleWith(File file) {
        // Case-insensitive suffix test, so "run.MzQ" and "a.mzquantml" both pass.
        return file.getName().toUpperCase().endsWith("MZQUANTML")
                || file.getName().toUpperCase().endsWith("MZQ");
    }

    @Override
    public TaskExecutionResult execute(File file, GraphicsPolicy policy) {
        throw new UnsupportedOperationException("Not supported yet.");

    }

}
