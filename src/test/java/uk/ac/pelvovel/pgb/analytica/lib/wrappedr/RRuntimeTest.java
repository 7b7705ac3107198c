/*
 * Drives the RRuntime singleton against a real R installation. Each test sends R code as text and
 * checks the effect through files R writes or through captured console text. All tests share one R
 * session, so a definition made in one test stays until it is removed.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the real R under the Windows stand-in (stubs/windows).
 */
public class RRuntimeTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private static String rString(File file) {
        // Quotes the absolute path so it can be pasted into R code as a string literal.
        return "\"" + file.getAbsolutePath() + "\"";
    }

    @Test
    public void startsRAndStoresItsHomeThroughSetx() throws Exception {
        final RRuntime runtime = RRuntime.getInstance();
        // The first getInstance is expected to leave the runtime READY and available.
        assertEquals(RRuntime.RRuntimeState.READY, runtime.getState());
        assertTrue(runtime.isAvailable());

        final File out = new File(temporary.getRoot(), "out.txt");
        runtime.execute("writeLines(as.character(6 * 7), " + rString(out) + ")");
        assertEquals("42", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim());

        // R's home is taken as the first entry that listFiles gives under C:\Program Files\R. The
        // runtime is expected to have stored it permanently as R_HOME through setx.
        final File rHome = new File("C:\\Program Files", "R").listFiles()[0];
        assertTrue(Files.readAllLines(new File("c:\\Windows\\System32", "setx.env").toPath())
                .contains("R_HOME=" + rHome.getAbsolutePath()));
    }

    @Test
    public void sourcesAndCallsAFunctionAndLoadsAPackage() throws Exception {
        final RRuntime runtime = RRuntime.getInstance();
        final File source = temporary.newFile("twice.R");
        Files.write(source.toPath(), "twice <- function(text, path) writeLines(c(text, text), path)\n".getBytes(StandardCharsets.UTF_8));
        final File out = new File(temporary.getRoot(), "twice.txt");
        runtime.source(source);
        // Arguments are R source text, so "\"a\"" is the string a. The null must be left out,
        // because twice takes only text and path.
        runtime.executeFunction("twice", "\"a\"", null, rString(out));
        assertEquals(java.util.Arrays.asList("a", "a"), Files.readAllLines(out.toPath()));

        // CRAN can't be reached here: the test's install.packages only records what it is asked.
        final File requested = new File(temporary.getRoot(), "requested.txt");
        // This global install.packages replaces the download: any install request
        // loadPackageDependency makes writes the package names to requested.txt.
        runtime.execute("install.packages <- function(pkgs, ...) writeLines(pkgs, " + rString(requested) + ")");
        final File attached = new File(temporary.getRoot(), "attached.txt");
        runtime.loadPackageDependency("splines");
        // Removing the override lets later code see the real install.packages again.
        runtime.execute("rm(install.packages)");
        assertEquals(java.util.Arrays.asList("splines"), Files.readAllLines(requested.toPath()));
        // search() lists the attached packages, so "package:splines" in it shows the dependency
        // was attached.
        runtime.execute("writeLines(as.character('package:splines' %in% search()), " + rString(attached) + ")");
        assertEquals("TRUE", new String(Files.readAllBytes(attached.toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void printsRConsoleOutputToTheCallersConsole() {
        final PrintStream console = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // R's console text is expected to go through the current System.out, so swapping the
        // stream captures it. The finally block restores the real stream even if execute throws.
        System.setOut(new PrintStream(captured, true));
        try {
            RRuntime.getInstance().execute("cat('hello from R\\n')");
        } finally {
            System.setOut(console);
        }
        assertTrue(captured.toString().contains("hello from R"));
    }
}
