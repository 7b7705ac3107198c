/*
 * Eagerly created singleton registry of data converters, filled in the constructor with the single
 * MzQuantMLToLFConverter instance. RTaskWithManifest searches it to pick a converter.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import java.util.HashSet;
import java.util.Set;

import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.converters.MzQuantMLToLFConverter;
import uk.ac.pelvovel.pgb.analytica.lib.wrappedr.converters.RDataConverter;

public final class RDataTransformations {

    private static final RDataTransformations INSTANCE = new RDataTransformations();

    private final Set<RDataConverter> conversions = new HashSet<>();

    private RDataTransformations() {
        this.conversions.add(MzQuantMLToLFConverter.getInstance());
    }

    public static RDataTransformations getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the shared set itself, so callers see every converter registered in it.
     */
    public Set<RDataConverter> getConverters() {
        return this.conversions;
    }

}
