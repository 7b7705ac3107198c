/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.model.mzqml;

import java.util.List;

public final class StudyVariableList {

    private final List<StudyVariable> studyVariable;

    public StudyVariableList(List<StudyVariable> studyVariable) {
        this.studyVariable = studyVariable;
    }

    public List<StudyVariable> getStudyVariable() {
        return studyVariable;
    }

    public static final class StudyVariable {

        private final String name;
        private final List<String> assayRefs;

        public StudyVariable(String name, List<String> assayRefs) {
            this.name = name;
            this.assayRefs = assayRefs;
        }

        public String getName() {
            return name;
        }

        public List<String> getAssayRefs() {
            return assayRefs;
        }
    }
}
