/*
 * Checks the task registry from lookup to a finished drawing. A task is found by name, judged
 * compatible with an input by its file name, and run on the packaged two-conditions.mzq. That run
 * is expected to leave a PNG beside the input, or to return an error message and the exception
 * behind it. The drawing test registers a GraphicsPolicy set to a file device before executing, as
 * the example caller does.
 */
package uk.ac.pelvovel.pgb.analytica.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the packaged heatmap task on real R under the Windows stand-in (stubs/windows).
 */
public class TaskManagerTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final TaskManager manager = TaskManager.getInstance();

    private Task heatmap() {
        return manager.findTask("heatmap");
    }

    @Test
    public void findsPackagedTasksIgnoringCase() {
        // Lookup is expected to ignore case, so the upper-case query still yields the lower-case
        // name. An unknown name gives null rather than an exception.
        assertEquals("heatmap", manager.findTask("HEATMAP").getName());
        assertNull(manager.findTask("no-such-task"));
    }

    @Test
    public void acceptsFilesThatConvertToASupportedFormat() {
        // The files are never created, so only the name can decide. Both .mzq and an upper-case
        // .MZQUANTML pass, while .csv does not.
        assertTrue(heatmap().compatibleWith(new File("a.mzq")));
        assertTrue(heatmap().compatibleWith(new File("b.MZQUANTML")));
        assertFalse(heatmap().compatibleWith(new File("c.csv")));
    }

    @Test
    public void drawsTheHeatmapBesideTheInput() throws Exception {
        final File input = new File(temporary.getRoot(), "two-conditions.mzq");
        // The resource is copied into the temporary folder so the PNG is written there and removed
        // with it.
        Files.copy(getClass().getResourceAsStream("/two-conditions.mzq"), input.toPath());
        final GraphicsPolicy policy = new GraphicsPolicy();
        policy.setToFileDevice(true);
        manager.registerGraphicsPolicy(policy);

        final TaskExecutionResult result = manager.executeTask(heatmap(), input);
        assertNull(result.getErrorMessage());
        // The name is the prefix "analytica_", the task name, "_", the input name without its last
        // extension, and "_.png". So two-conditions.mzq gives
        // analytica_heatmap_two-conditions_.png.
        assertTrue(new File(temporary.getRoot(), "analytica_heatmap_two-conditions_.png").length() > 0);

        // A bare name is a file in the working folder, and the PNG goes there.
        final File bare = new File("two-conditions.mzq");
        // REPLACE_EXISTING lets the copy overwrite a file of that name already in the working
        // folder.
        Files.copy(input.toPath(), bare.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            assertNull(manager.executeTask(heatmap(), bare).getErrorMessage());
            // delete() both proves the PNG landed in the working folder and removes it. The
            // finally block removes the copied input even when an assertion fails.
            assertTrue(new File("analytica_heatmap_two-conditions_.png").delete());
        } finally {
            bare.delete();
        }
    }

    @Test
    public void givesAnErrorForAFileOfAnotherFormatOrOneThatDoesNotConvert() throws Exception {
        // newFile creates an empty data.csv, which gets the format message. The .mzq below passes
        // that check and fails in conversion instead.
        final TaskExecutionResult wrongFormat = manager.executeTask(heatmap(), temporary.newFile("data.csv"));
        assertEquals("The selected task requires a format that can not be produced by the supplied file.",
                wrongFormat.getErrorMessage());

        final File broken = temporary.newFile("broken.mzq");
        Files.write(broken.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
        final TaskExecutionResult notConverted = manager.executeTask(heatmap(), broken);
        assertEquals("Cannot read mzQuantML file: illegal state.", notConverted.getErrorMessage());
        // The IllegalStateException raised while parsing "not xml" is handed back in the result,
        // with the converter's own fixed message.
        assertEquals(IllegalStateException.class, notConverted.getException().getClass());
    }
}
