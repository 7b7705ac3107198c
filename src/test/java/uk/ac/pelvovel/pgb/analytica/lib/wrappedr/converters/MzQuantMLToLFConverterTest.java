/*
 * Converts the packaged two-conditions.mzq with the MzQuantMLToLFConverter singleton and compares
 * the LF text it writes line by line. It also checks the error results for a file that is not XML
 * and for one whose AssayQuantLayer elements are removed.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MzQuantMLToLFConverterTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final RDataConverter converter = MzQuantMLToLFConverter.getInstance();

    private static File testFile() throws Exception {
        // new File(URI) takes only file: URIs, so the resource must sit in a folder on disk, not
        // inside a jar.
        return new File(MzQuantMLToLFConverterTest.class.getResource("/two-conditions.mzq").toURI());
    }

    @Test
    public void writesOneLFRowPerDistinctGroupOfTheNormalisedLayer() throws Exception {
        final File out = temporary.newFile("out.csv");
        // The expected layout is a "Groups" header with one column per assay, each labelled
        // name=...&condition=.... Each group row follows, with accessions joined by ";" and each
        // value after ", ".
        final RDataConversionResult result = converter.convert(testFile(), out);
        assertNull(result.getErrorMessage());
        // pg_3 holds pg_1's proteins in another order and is dropped; names come from the assay, its
        // raw file's name or its raw file's location.
        assertEquals(Arrays.asList(
                "Groups,name=ctrl_1&condition=Control,name=ctrl_run.raw&condition=Control,"
                        + "name=treated_run&condition=Treated,name=treated_2&condition=Treated",
                "Q11111;P22222, 10.5, 11.0, 20.1, 19.8",
                "P33333, 5.0, 5.5, 4.9, 5.1",
                "P44444, 1.0, 2.0, 3.0, 4.0"),
                Files.readAllLines(out.toPath()));
    }

    @Test
    public void givesAnErrorForAnUnreadableFileOrOneWithoutQuantLayer() throws Exception {
        final File notXml = temporary.newFile("broken.mzq");
        Files.write(notXml.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
        final RDataConversionResult unreadable = converter.convert(notXml, temporary.newFile("a.csv"));
        // The result carries a fixed message rather than the parser exception's own text, and it
        // still holds the exception.
        assertEquals("Cannot read mzQuantML file: illegal state.", unreadable.getErrorMessage());
        assertNotNull(unreadable.getException());

        final String text = new String(Files.readAllBytes(testFile().toPath()), StandardCharsets.UTF_8);
        final File noLayer = temporary.newFile("no-layer.mzq");
        // (?s) lets . match line breaks, and the greedy .* runs to the last closing tag. Every
        // AssayQuantLayer is therefore stripped, leaving protein groups without values.
        Files.write(noLayer.toPath(), text.replaceAll("(?s)<AssayQuantLayer.*</AssayQuantLayer>", "")
                .getBytes(StandardCharsets.UTF_8));
        final RDataConversionResult empty = converter.convert(noLayer, temporary.newFile("b.csv"));
        assertEquals("The mzQuantML file contains no protein group abundancy information.", empty.getErrorMessage());
    }
}
