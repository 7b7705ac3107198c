/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.model.mzqml;

/**
 * Marks quant layers whose rows refer to objects by id alone.
 */
public final class IdOnly {
}
