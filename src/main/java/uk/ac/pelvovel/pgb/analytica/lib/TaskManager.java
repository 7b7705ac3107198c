/*
 * Holds one process-wide registry of tasks, built once from the R source scanner's files when the
 * class loads, along with an optional graphics policy. Callers look a task up by name and run it
 * through executeTask. That method passes the registered policy, or a fresh default one when none
 * is registered.
 */
package uk.ac.pelvovel.pgb.analytica.lib;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.RSourceFile;
import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.RSourceScanner;

public final class TaskManager {

    private static final TaskManager INSTANCE = new TaskManager();

    /**
     * Field initialisers run before the constructor body, so this is already set when
     * registerRTasks uses it.
     */
    private final RSourceScanner rSources = RSourceScanner.getInstance();
    private final List<Task> registeredTasks = new LinkedList<>();
    private GraphicsPolicy graphicsPolicy = null;

    private TaskManager() {
        this.registerRTasks();
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public void registerGraphicsPolicy(GraphicsPolicy policy) {
        this.graphicsPolicy = policy;
    }

    /**
     * Finds a task that is registered under the given name. Works in a
     * case-insensitive manner.
     *
     * @param taskName
     * @return
     */
    public Task findTask(String taskName) {
        Optional<Task> taskOptional = this.registeredTasks.stream()
                .filter(task -> task.getName().equalsIgnoreCase(taskName))
                .findFirst();
        // Returns null when nothing matches; when names repeat, the first registered task wins.
        return (taskOptional.isPresent()) ? taskOptional.get() : null;
    }

    public TaskExecutionResult executeTask(Task task, File file) {
        return task.execute(file, (this.graphicsPolicy != null) ? this.graphicsPolicy : new GraphicsPolicy());
    }

    private void registerRTasks() {
        for (RSourceFile source : this.rSources.getScannedFiles()) {
            // Each file without a manifest adds its own RTaskWithoutManifest, and all of these are
            // named "heatmap".
            if (source.hasManifest()) {
                this.registeredTasks.add(new RTaskWithManifest(source));
            } else {
                this.registeredTasks.add(new RTaskWithoutManifest());
            }
        }
    }

}
