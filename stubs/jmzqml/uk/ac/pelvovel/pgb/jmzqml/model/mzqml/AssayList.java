/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.model.mzqml;

import java.util.List;

public final class AssayList {

    private final List<Assay> assay;

    public AssayList(List<Assay> assay) {
        this.assay = assay;
    }

    public List<Assay> getAssay() {
        // Returns the constructor's list, even null; the library's JAXB getter makes an empty list
        // instead.
        return assay;
    }

    public static final class Assay {

        private final String id;
        private final String name;
        private final String rawFilesGroupRef;

        public Assay(String id, String name, String rawFilesGroupRef) {
            this.id = id;
            this.name = name;
            this.rawFilesGroupRef = rawFilesGroupRef;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getRawFilesGroupRef() {
            return rawFilesGroupRef;
        }
    }
}
