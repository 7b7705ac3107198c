/*
 * Pairs an R source file with an optional parsed manifest; the scanner attaches a manifest only
 * when fillFromFile returned true, and hasManifest reports whether one is attached.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import java.io.File;

public final class RSourceFile {

    private File sourceFile;
    private RManifest manifest;

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    public RManifest getManifest() {
        return manifest;
    }

    public void setManifest(RManifest manifest) {
        this.manifest = manifest;
    }

    public boolean hasManifest() {
        return this.manifest != null;
    }
}
