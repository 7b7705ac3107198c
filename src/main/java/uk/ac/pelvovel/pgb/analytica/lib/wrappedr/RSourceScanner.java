/*
 * Copies R scripts packed as classpath resources into a temporary folder and records them. The
 * constructor does all the work: it reads R/index.txt, and for each non-blank stub it copies
 * stub.R and stub.mf out of the R/ resources. It then builds an RSourceFile for the copied source
 * and attaches a parsed RManifest when one is available. Failures are printed and the entry is
 * skipped rather than thrown, and the copied files are deleted when the JVM exits.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

public final class RSourceScanner {

    /**
     * The scan runs once, at class initialisation, before getInstance can return.
     */
    private static final RSourceScanner INSTANCE = new RSourceScanner();
    private final List<RSourceFile> scannedFiles;

    public static RSourceScanner getInstance() {
        return INSTANCE;
    }

    /**
     * The field itself is returned, so callers see, and can change, the scanner's own list.
     */
    public List<RSourceFile> getScannedFiles() {
        return scannedFiles;
    }

    private RSourceScanner() {
        this.scannedFiles = new LinkedList<>();
        scanPackedResources();
    }

    private void scanLiveSources() {
    }

    private void scanPackedResources() {
        //Scans the R sources packed as resources
        InputStream indexStream = getClass().getClassLoader().getResourceAsStream("R/index.txt");
        // Without an index, nothing is scanned and the list stays empty.
        if (indexStream == null) {
            System.out.println("Index of R source files not found in resource folder.");
            return;
        }
        File temporaryDir;
        try {
            temporaryDir = Files.createTempDirectory("wrapperR-sources").toFile();
        } catch (IOException io) {
            System.out.println("Error creating the temporary folder: embedded R source code will be unaccessible.");
            return;
        }
        //Registered before its files so that it is deleted after them on exit
        temporaryDir.deleteOnExit();
        List<String> indexContent = readStream(indexStream);
        // Entries are added in index order, so scannedFiles follows the order of lines in
        // index.txt.
        indexContent.stream().forEach((String fileStub) -> {
            String sourceFile = fileStub.trim() + ".R";
            String manifestFile = fileStub.trim() + ".mf";
            // Blank index lines are skipped before any resource is looked up.
            if (fileStub.trim().isEmpty()) {
                return;
            }
            File scannedSource = scanResource(sourceFile, temporaryDir);
            File scannedManifest = scanResource(manifestFile, temporaryDir);
            // A missing or unwritable source drops the entry even if its manifest was copied; a
            // missing manifest only leaves the entry without one.
            if (scannedSource == null || (!scannedSource.exists())) {
                return;
            }
            RSourceFile sourceObject = new RSourceFile();
            sourceObject.setSourceFile(scannedSource);
            if (scannedManifest != null && scannedManifest.exists()) {
                RManifest manifest = new RManifest();
                // A manifest that fails to read is not attached, but its source is still listed.
                if (manifest.fillFromFile(scannedManifest)) {
                    sourceObject.setManifest(manifest);
                }
            }
            scannedFiles.add(sourceObject);
        });
    }

    private File scanResource(String resourceName, File tmpDir) {
        InputStream stream = getClass().getClassLoader().getResourceAsStream("R/" + resourceName);
        if (stream == null) {
            System.out.println("R source file or manifest file not found in resource folder: " + resourceName);
            return null;
        }
        List<String> lines = readStream(stream);
        File tmpFile = null;

        try {
            // Files.createFile fails if the file already exists, so a stub listed twice fails on
            // its second copy and that entry is dropped.
            tmpFile = Files.createFile(Paths.get(tmpDir.getAbsolutePath(), resourceName)).toFile();
        } catch (IOException io) {
            System.out.println("Error creating the temporary file: embedded R source code or manifest for this file will be inaccessible.");
            return null;
        }
        tmpFile.deleteOnExit();
        // Lines are written back with the platform line separator, so the copy's line endings can
        // differ from the resource's.
        try (BufferedWriter writer = Files.newBufferedWriter(tmpFile.toPath())) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
            //Return the file
            return tmpFile;
        } catch (IOException io) {
            System.out.println("Error writing temporary R source file.");
            return null;
        }
    }

    private List<String> readStream(InputStream stream) {
        List<String> lines = new LinkedList<>();
        // Resources are decoded as UTF-8; on a read error, the lines read so far are still
        // returned.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ex) {
            System.out.println("Could not read stream!");
        }
        return lines;
    }
}
