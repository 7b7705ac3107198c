/*
 * Records a task run's outcome. The private constructor leaves the two factories as the only way
 * to build one, and there are no setters.
 */
package uk.ac.pelvovel.pgb.analytica.lib;

public final class TaskExecutionResult {

    private Exception ex = null;
    private String errorMessage = null;
    private String successMessage = null;

    private TaskExecutionResult() {
    }

    public static TaskExecutionResult success(String successMessage) {
        TaskExecutionResult result = new TaskExecutionResult();
        result.successMessage = successMessage;
        return result;
    }

    /**
     * Leaves successMessage null, so callers can tell the outcome by which message is set. The
     * exception may be null, as in RTaskWithManifest's format error.
     */
    public static TaskExecutionResult error(String errorMessage, Exception ex) {
        TaskExecutionResult result = new TaskExecutionResult();
        result.errorMessage = errorMessage;
        result.ex = ex;
        return result;
    }

    public Exception getException() {
        return this.ex;
    }

    public String getSuccessMessage() {
        return this.successMessage;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

}
