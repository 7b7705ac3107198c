import java.io.File;

import uk.ac.pelvovel.pgb.analytica.lib.GraphicsPolicy;
import uk.ac.pelvovel.pgb.analytica.lib.Task;
import uk.ac.pelvovel.pgb.analytica.lib.TaskExecutionResult;
import uk.ac.pelvovel.pgb.analytica.lib.TaskManager;

/**
 * Example caller: draws the packaged heatmap of an mzQuantML file as a PNG beside it. The one
 * argument is the file's absolute path.
 */
public final class HeatmapExample {

    public static void main(String[] args) {
        // R's engine thread keeps the JVM alive, so the example ends it once it has run.
        run(new File(args[0]));
        System.exit(0);
    }

    private static void run(File input) {
        final GraphicsPolicy policy = new GraphicsPolicy();
        policy.setToFileDevice(true);
        final TaskManager manager = TaskManager.getInstance();
        manager.registerGraphicsPolicy(policy);

        final Task heatmap = manager.findTask("heatmap");
        if (!heatmap.compatibleWith(input)) {
            System.out.println("The heatmap task does not take " + input);
            return;
        }
        final TaskExecutionResult result = manager.executeTask(heatmap, input);
        if (result.getErrorMessage() != null) {
            System.out.println(result.getErrorMessage());
            return;
        }
        System.out.println(result.getSuccessMessage());
        System.out.println(new File(input.getParentFile(), policy.getOutputFilePrefix() + heatmap.getName() + "_"
                + input.getName().replaceAll("\\.[^\\.]+$", "") + "_.png"));
    }
}
