/*
 * Writes a manifest of KEY:{value} lines and checks what RManifest.fillFromFile keeps from each
 * kind of line, including repeated, empty, malformed and unknown entries.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RManifestTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void parsesKeyValueLines() throws Exception {
        final File file = temporary.newFile("task.mf");
        Files.write(file.toPath(), String.join("\n",
                "  TN:{first}",
                "TN:{a{b}}",
                "TD:{x, y}",
                "TPN:{}",
                "DP:{ ggplot2 , ,limma}",
                "DP:{limma}",
                "SF:{LF}",
                "SF:{ CSV }",
                "XX:{ignored}",
                "FN:no braces").getBytes(StandardCharsets.UTF_8));
        final RManifest manifest = new RManifest();
        manifest.fillFromFile(file);
        // A later TN replaces the earlier one, and the value runs to the last brace, giving
        // "a{b}". TD keeps only the text before the first comma. An empty TPN and an FN without
        // braces both give null.
        assertEquals("a{b}", manifest.getTaskName());
        assertEquals("x", manifest.getTaskDescription());
        assertNull(manifest.getTaskPrettyName());
        assertNull(manifest.getFunctionName());
        // List entries are trimmed and empty ones dropped, while repeats across lines are kept.
        // The unknown XX key adds nothing.
        assertEquals(Arrays.asList("ggplot2", "limma", "limma"), manifest.getTaskDependencies());
        assertEquals(Arrays.asList("LF", "CSV"), manifest.getTaskSupportedFormats());
    }
}
