/*
 * Converts files in named input formats into one named R data output format.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr.converters;

import java.io.File;
import java.util.Set;

public interface RDataConverter
{
    Set<String> getSupportedInputs();
    String getSupportedOutput();
    RDataConversionResult convert(final File in, final File out);
}
