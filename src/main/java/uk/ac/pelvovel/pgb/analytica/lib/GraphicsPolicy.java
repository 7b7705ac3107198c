/*
 * Mutable settings for image output: a file-name prefix, and whether plots go to a file device,
 * which is off by default.
 */
package uk.ac.pelvovel.pgb.analytica.lib;

/**
 * Defines configuration for how images should be conveyed to the user.
 * 
 */
public final class GraphicsPolicy {
    private String outputFilePrefix = "analytica_";
    private boolean toFileDevice = false;

    public boolean isToFileDevice() {
        return toFileDevice;
    }

    public void setToFileDevice(boolean toFileDevice) {
        this.toFileDevice = toFileDevice;
    }

    public String getOutputFilePrefix() {
        return outputFilePrefix;
    }

    /**
     * Null is accepted here, and RTaskWithManifest then falls back to "analytica_".
     */
    public void setOutputFilePrefix(String prefix) {
        this.outputFilePrefix = prefix;
    }
}
