/*
 * Reads a manifest text file into task metadata: package dependencies, task names and description,
 * supported formats, an R function name and mandatory arguments. fillFromFile is the only method
 * that fills these fields. It trims each line, matches it against KEY:{...}, splits the braced
 * text on commas and routes the parts by key. Calling fillFromFile again on the same object
 * appends to the lists and overwrites the single-valued fields.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RManifest {

    /**
     * Group 1 is a key of word characters and group 2 is everything from the first '{' to the last
     * '}', so "TN:{score}" gives key TN and value score; matches() requires the whole trimmed line
     * to fit.
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("(\\w+):\\{(.*)\\}");
    /**
     * An MA value must split into exactly three comma parts: name, pretty name and description.
     */
    private static final int ARGUMENT_PARAMETER_DATA_LENGTH = 3;

    private List<String> packageDependencies;
    private String taskName;
    private String taskPrettyName;
    private String taskDescription;
    private List<String> supportedFormats;
    private String functionName;

    private List<Argument> mandatoryArguments;

    /**
     * The lists start empty so fillFromFile can append to them; the single-valued fields stay null
     * until their key is read.
     */
    public RManifest() {
        this.packageDependencies = new LinkedList<>();
        this.supportedFormats = new LinkedList<>();
        this.mandatoryArguments = new LinkedList<>();
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskPrettyName() {
        return taskPrettyName;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    /**
     * The field itself is returned, so changes made by a caller show up in this manifest.
     */
    public List<String> getTaskSupportedFormats() {
        return supportedFormats;
    }

    public List<String> getTaskDependencies() {
        return packageDependencies;
    }

    public String getFunctionName() {
        return functionName;
    }

    //Parses lines of the form KEY:{value1,value2,...} and tells whether the whole file was read
    public boolean fillFromFile(File file) {
        String[] parameterData;
        String trimmedLine;
        String parameter;
        String data;
        Matcher matcher;

        try (BufferedReader reader = Files.newBufferedReader(Paths.get(file.getAbsolutePath()))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                trimmedLine = line.trim();
                matcher = KEY_VALUE_PATTERN.matcher(trimmedLine);
                // Lines that do not match, such as blank lines or text without braces, are skipped
                // silently.
                if (matcher.matches()) {
                    parameter = matcher.group(1);
                    data = matcher.group(2);
                    // Empty braces such as "TN:{}" are skipped, so they never clear a value set by
                    // an earlier line.
                    if (data != null && !data.isEmpty()) {
                        // String.split drops trailing empty parts, so "a, b,," gives ["a", " b"].
                        parameterData = data.split(",");
                        // Unknown keys match no case and are ignored; a repeated single-value key
                        // overwrites the earlier value, and a repeated list key appends.
                        switch (parameter) {
                            case "DP":
                                for (String datum : parameterData) {
                                    // Entries are trimmed and blank entries are dropped, so
                                    // "DP:{x, ,y}" adds x and y.
                                    String dependency = (datum != null) ? datum.trim() : "";
                                    if (!dependency.isEmpty()) {
                                        packageDependencies.add(dependency);
                                    }
                                }
                                break;
                            case "TN":
                                // Only the first comma part is kept, untrimmed, so "TD:{Runs a
                                // test, fast}" would keep only "Runs a test".
                                taskName = parameterData[0];
                                break;
                            case "TPN":
                                taskPrettyName = parameterData[0];
                                break;
                            case "TD":
                                taskDescription = parameterData[0];
                                break;
                            case "SF":
                                for (String datum : parameterData) {
                                    String format = (datum != null) ? datum.trim() : "";
                                    if (!format.isEmpty()) {
                                        supportedFormats.add(format);
                                    }
                                }
                                break;
                            case "FN":
                                functionName = parameterData[0];
                                break;
                            case "MA":
                                // A line with any other part count is dropped, for example a
                                // description that contains a comma gives four parts.
                                if (parameterData.length != ARGUMENT_PARAMETER_DATA_LENGTH) {
                                    break;
                                }
                                Argument argument = new Argument();
                                argument.setArgumentName(parameterData[0]);
                                argument.setArgumentPrettyName(parameterData[1]);
                                argument.setArgumentDescription(parameterData[2]);
                                mandatoryArguments.add(argument);
                                break;
                        }
                    }
                }
            }
            // True means the reader reached the end of the file, even if no line matched.
            return true;
        } catch (IOException ex) {
            // A read failure gives false. Fields filled before the failure keep their values.
            System.out.println("Error reading manifest: manifest will not be used.");
            return false;
        }
    }

    /**
     * Holds the three strings taken from one valid MA line.
     */
    private static class Argument {

        private String argumentName;
        private String argumentPrettyName;
        private String argumentDescription;

        public String getArgumentName() {
            return argumentName;
        }

        public void setArgumentName(String argumentName) {
            this.argumentName = argumentName;
        }

        public String getArgumentPrettyName() {
            return argumentPrettyName;
        }

        public void setArgumentPrettyName(String argumentPrettyName) {
            this.argumentPrettyName = argumentPrettyName;
        }

        public String getArgumentDescription() {
            return argumentDescription;
        }

        public void setArgumentDescription(String argumentDescription) {
            this.argumentDescription = argumentDescription;
        }

    }
}
