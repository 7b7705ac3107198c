/*
 * Runs /bin/sh -c scripts through CommandExecutor, which takes the program when built and its
 * arguments on each execute call. Each test checks the returned success flag and the captured
 * output and error lines.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CommandExecutorTest {

    private final File shell = new File("/bin/sh");

    @Test
    public void givesTheOutputLines() throws Exception {
        final CommandExecutor executor = new CommandExecutor(shell);
        assertTrue(executor.execute(Arrays.asList("-c", "echo one; echo two")));
        assertEquals(Arrays.asList("one", "two"), executor.getOutput());
    }

    @Test
    public void givesFalseAndTheErrorLinesForAFailingCommand() throws Exception {
        final CommandExecutor executor = new CommandExecutor(shell);
        // Exit status 3 makes execute return false, and the stderr line is kept apart from the
        // output.
        assertFalse(executor.execute(Arrays.asList("-c", "echo broken >&2; exit 3")));
        assertEquals(Collections.singletonList("broken"), executor.getError());
    }

    @Test(timeout = 60000)
    public void readsMoreErrorLinesThanAPipeHolds() throws Exception {
        final CommandExecutor executor = new CommandExecutor(shell);
        // The 100000 error lines overflow a pipe's buffer. The test therefore finishes within its
        // 60-second timeout only if stderr is read while the process runs.
        assertTrue(executor.execute(Arrays.asList("-c", "yes error | head -n 100000 >&2; echo done")));
        assertEquals(Collections.singletonList("done"), executor.getOutput());
        assertEquals(100000, executor.getError().size());
    }
}
