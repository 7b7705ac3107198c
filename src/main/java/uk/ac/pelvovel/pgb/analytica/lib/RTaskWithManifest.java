/*
 * Turns an R source file that has a manifest into a Task, with the manifest giving the task name,
 * accepted formats, package dependencies and function name. Both compatibility and execution look
 * for a registered converter whose output format the manifest accepts and whose input suffix ends
 * the file name. Execution converts the input into a temporary CSV, loads the dependencies and
 * sources the R file. It then calls the function on that temp path while a file graphics device is
 * open, and closes the device afterwards.
 */
package uk.ac.pelvovel.pgb.analytica.lib;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.RDataTransformations;
import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.RRuntime;
import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.RSourceFile;
import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.converters.RDataConversionResult;
import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.converters.RDataConverter;

public final class RTaskWithManifest implements Task {

    private final RSourceFile source;

    public RTaskWithManifest(RSourceFile source) {
        this.source = source;
    }

    @Override
    public String getName() {
        return this.source.getManifest().getTaskName();
    }

    @Override
    public boolean compatibleWith(File file) {
        // True when any converter qualifies. The converter's output is compared with the manifest
        // formats case-insensitively. The file name is upper-cased but the input suffixes are not,
        // so only upper-case suffixes can match: "run.mzq" matches "MZQ" but not "mzq".
        return RDataTransformations.getInstance().getConverters()
                .stream()
                .anyMatch((RDataConverter conv) -> {
                    if (this.source.getManifest().getTaskSupportedFormats()
                            .stream()
                            .anyMatch((String rTaskFormat) -> conv.getSupportedOutput().equalsIgnoreCase(rTaskFormat))) {
                        return conv.getSupportedInputs()
                                .stream()
                                .anyMatch((String format) -> (file.getName().toUpperCase().endsWith(format)));
                    } else {
                        return false;
                    }
                });
    }

    @Override
    public TaskExecutionResult execute(File file, GraphicsPolicy policy) {
        final RRuntime runtime = RRuntime.getInstance();
        // Uses the same test as compatibleWith. The converters sit in a HashSet, so when several
        // qualify, which one findAny returns is not fixed.
        final Optional<RDataConverter> converter = RDataTransformations.getInstance().getConverters()
                .stream()
                .filter((RDataConverter conv) -> {
                    if (this.source.getManifest().getTaskSupportedFormats()
                            .stream()
                            .anyMatch((String rTaskFormat) -> conv.getSupportedOutput().equalsIgnoreCase(rTaskFormat))) {
                        return conv.getSupportedInputs()
                                .stream()
                                .anyMatch((String format) -> file.getName().toUpperCase().endsWith(format));
                    } else {
                        return false;
                    }
                })
                .findAny();
        if (!converter.isPresent()) {
            return TaskExecutionResult.error("The selected task requires a format that can not be produced by the supplied file.", null);
        }
        // The converted data goes to a new temporary file whose absolute path, as an R string
        // literal, is the sole argument to the R function. The file is deleted once it is used.
        final File tmpDataFile;
        try {
            tmpDataFile = File.createTempFile("analytics_", "_tmp_data.csv");
        } catch (IOException ex) {
            return TaskExecutionResult.error("Could not create the temporary data file.", ex);
        }
        // A non-null error message marks a failed conversion, and the temp file is removed before
        // the error is returned.
        final RDataConversionResult conversion = converter.get().convert(file, tmpDataFile);
        if (conversion.getErrorMessage() != null) {
            tmpDataFile.delete();
            return TaskExecutionResult.error(conversion.getErrorMessage(), conversion.getException());
        }

        // Dependencies load and the script is sourced before the call, so the named function
        // exists when executeFunction runs it.
        this.source.getManifest().getTaskDependencies()
                .forEach((String dependency) -> {
                    runtime.loadPackageDependency(dependency);
                });

        runtime.source(this.source.getSourceFile());

        if (policy.isToFileDevice()) {
            // The path is the input's folder, then the prefix, the task name, the file name with
            // its last extension cut, and "_.png". For example, /d/run1.mzq with task heatmap
            // gives /d/analytica_heatmap_run1_.png.
            StringBuilder outPathBuilder = new StringBuilder();
            outPathBuilder.append(file.getAbsoluteFile().getParentFile().getAbsolutePath());
            outPathBuilder.append(File.separator);
            String prefix = policy.getOutputFilePrefix();
            outPathBuilder.append(prefix != null ? prefix : "analytica_");
            outPathBuilder.append(this.getName()).append("_");
            outPathBuilder.append(file.getName().replaceAll("\\.[^\\.]+$", "")).append("_");
            outPathBuilder.append(".png");
            runtime.loadFileGraphicsDevice(new File(outPathBuilder.toString()));
            // Backslashes are doubled so that a Windows path stays valid inside the R string
            // literal: C:\t\x.csv becomes C:\\t\\x.csv.
            runtime.executeFunction(this.source.getManifest().getFunctionName(),
                    "\"" + tmpDataFile.getAbsolutePath().replace("\\", "\\\\") + "\"");
            // The device is closed only after the function returns, so the plotting in that call
            // goes to this file.
            runtime.closeGraphicsDevice();
            tmpDataFile.delete();
            return TaskExecutionResult.success("Executed R function: " + this.source.getManifest().getFunctionName());
        } else {
            throw new UnsupportedOperationException("Not yet implemented!");
        }
    }
}
