package uk.ac.pelvovel.pgb.analytica.lib;

import java.io.File;

/**
 * Interface Task describes the main methods available to all of Analytica's Tasks.
 * 
 */
public interface Task {
    public String getName();
    /**
     * Whether this task can run on the given file, judged by the tasks here from its name.
     */
    public boolean compatibleWith(File file);
    public TaskExecutionResult execute(File file, GraphicsPolicy policy);
}
