/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml;

/**
 * The top-level mzQuantML elements that MzQuantMLUnmarshaller can read.
 */
public enum MzQuantMLElement {
    InputFiles, AssayList, StudyVariableList, ProteinList, ProteinGroupList;
}
