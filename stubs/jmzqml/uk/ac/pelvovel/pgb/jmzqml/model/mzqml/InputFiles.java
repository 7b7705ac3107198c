/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.model.mzqml;

import java.util.List;

public final class InputFiles {

    private final List<RawFilesGroup> rawFilesGroup;

    public InputFiles(List<RawFilesGroup> rawFilesGroup) {
        this.rawFilesGroup = rawFilesGroup;
    }

    public List<RawFilesGroup> getRawFilesGroup() {
        return rawFilesGroup;
    }

    public static final class RawFilesGroup {

        private final String id;
        private final List<RawFile> rawFile;

        public RawFilesGroup(String id, List<RawFile> rawFile) {
            this.id = id;
            this.rawFile = rawFile;
        }

        public String getId() {
            return id;
        }

        public List<RawFile> getRawFile() {
            return rawFile;
        }
    }
}
