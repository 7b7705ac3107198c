/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.model.mzqml;

import java.util.List;

public final class ProteinList {

    private final List<Protein> protein;

    public ProteinList(List<Protein> protein) {
        this.protein = protein;
    }

    public List<Protein> getProtein() {
        return protein;
    }

    public static final class Protein {

        private final String id;
        private final String accession;

        public Protein(String id, String accession) {
            this.id = id;
            this.accession = accession;
        }

        public String getId() {
            return id;
        }

        public String getAccession() {
            return accession;
        }
    }
}
