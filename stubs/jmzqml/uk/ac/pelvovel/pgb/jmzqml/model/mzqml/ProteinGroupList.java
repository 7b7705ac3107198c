/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.model.mzqml;

import java.util.List;

public final class ProteinGroupList {

    private final List<ProteinGroup> proteinGroup;
    private final List<QuantLayer<IdOnly>> assayQuantLayer;

    public ProteinGroupList(List<ProteinGroup> proteinGroup, List<QuantLayer<IdOnly>> assayQuantLayer) {
        this.proteinGroup = proteinGroup;
        this.assayQuantLayer = assayQuantLayer;
    }

    public List<ProteinGroup> getProteinGroup() {
        return proteinGroup;
    }

    public List<QuantLayer<IdOnly>> getAssayQuantLayer() {
        // Returns the constructor's list, even null, whereas the library's JAXB getter creates an
        // empty list on first call.
        return assayQuantLayer;
    }

    public static final class ProteinGroup {

        private final String id;
        private final List<ProteinRef> proteinRef;

        public ProteinGroup(String id, List<ProteinRef> proteinRef) {
            this.id = id;
            this.proteinRef = proteinRef;
        }

        public String getId() {
            return id;
        }

        public List<ProteinRef> getProteinRef() {
            return proteinRef;
        }
    }

    public static final class ProteinRef {

        private final String proteinRef;

        public ProteinRef(String proteinRef) {
            this.proteinRef = proteinRef;
        }

        public String getProteinRef() {
            return proteinRef;
        }
    }
}
