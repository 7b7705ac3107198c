/*
 * Converts a protein-group mzQuantML file into a comma-separated text table in the format labelled
 * LF. convert reads the raw file groups, assays, study variables, proteins and protein groups
 * through one unmarshaller, turning each into an ID-keyed lookup map. It then picks one assay
 * quant layer, preferring a normalised one, and drops rows whose group holds the same protein set
 * as an earlier row. It writes a header of assay name and condition cells, then one line per kept
 * group with its protein accessions and abundance values. Failures come back as error results
 * rather than exceptions.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr.converters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import uk.ac.pelvovel.pgb.jmzqml.MzQuantMLElement;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.AssayList;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.IdOnly;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.InputFiles;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.ProteinGroupList;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.ProteinList;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.QuantLayer;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.RawFile;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.Row;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.StudyVariableList;
import uk.ac.pelvovel.pgb.jmzqml.xml.io.MzQuantMLUnmarshaller;

/**
 * Its fields are fixed at construction, so one shared instance is built in the static initializer
 * and handed out by getInstance.
 */
public final class MzQuantMLToLFConverter implements RDataConverter
{
    private static final RDataConverter INSTANCE;
    private final Set<String> supportedInputs;
    private final String supportedOutput;

    static {
        INSTANCE = new MzQuantMLToLFConverter();
    }

    private MzQuantMLToLFConverter()
    {
        supportedInputs = new HashSet<>();
        // The two upper-case labels this converter accepts as input.
        supportedInputs.add("MZQ");
        supportedInputs.add("MZQUANTML");

        // The class is final, so this call in the constructor always reaches the method below and
        // yields LF.
        supportedOutput = getSupportedOutput();
    }

    public static RDataConverter getInstance()
    {
        return INSTANCE;
    }

    @Override
    public Set<String> getSupportedInputs()
    {
        return supportedInputs;
    }

    @Override
    public String getSupportedOutput()
    {
        return "LF";
    }

    @Override
    public RDataConversionResult convert(final File in, final File out)
    {
        final BufferedWriter writer;
        try {
            // Opening the output first creates or truncates it before any input is read; text is
            // written as UTF-8.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8));
        }
        catch (FileNotFoundException ex) {
            return RDataConversionResult.error("Cannot create temporary file in R data format.", ex);
        }

        final MzQuantMLUnmarshaller unmarshaller;
        try {
            // Only IllegalStateException is turned into an error result here; the unmarshal calls
            // below run without a catch.
            unmarshaller = new MzQuantMLUnmarshaller(in);
        }
        catch (IllegalStateException ex) {
            return RDataConversionResult
                    .error("Cannot read mzQuantML file: illegal state.", ex);
        }

        final InputFiles inputFiles = (InputFiles) unmarshaller
                .unmarshal(MzQuantMLElement.InputFiles);
        // Maps each raw file group ID to a display name: the name of one of its raw files if
        // non-empty, else the last path segment of that file's location (/data/run1.mzML gives
        // run1.mzML), else the group ID. Collectors.toMap throws IllegalStateException if two
        // groups share an ID.
        final Map<String, String> rawFileGroupIDToFileName = inputFiles.getRawFilesGroup().stream()
                .collect(Collectors.toMap(
                        rawGroup -> rawGroup.getId(),
                        rawGroup -> {
                            final Optional<RawFile> rawFileOptional = rawGroup.getRawFile().stream().findAny();
                            if (!rawFileOptional.isPresent())
                                return rawGroup.getId();
                            final String name = rawFileOptional.get().getName();
                            if (name != null && !name.isEmpty())
                                return name;
                            final String location = rawFileOptional.get().getLocation();
                            if (location != null && !location.isEmpty()) {
                                return new File(location).getName();
                            }
                            return rawGroup.getId();
                        }
                ));

        final AssayList assayList = (AssayList) unmarshaller.unmarshal(MzQuantMLElement.AssayList);
        // Maps each assay ID to a column label: its name with .featureXML removed (run1.featureXML
        // gives run1), else its raw file group's display name with the same removal, else the
        // assay ID.
        final Map<String, String> assayIDToName = assayList.getAssay().stream()
                .collect(Collectors.toMap(
                        assay -> assay.getId(),
                        assay -> {
                            final String name = assay.getName();
                            if (name != null && !name.isEmpty()) {
                                return name.replace(".featureXML", "");
                            }

                            final String rfgRef = assay.getRawFilesGroupRef();
                            if (rfgRef != null && !rfgRef.isEmpty())
                                return rawFileGroupIDToFileName.get(rfgRef).replace(".featureXML", "");

                            return assay.getId();
                        }
                ));

        final StudyVariableList studyVarList = (StudyVariableList) unmarshaller
                .unmarshal(MzQuantMLElement.StudyVariableList);
        // Keyed by study variable name, not ID, with the assay IDs each variable refers to; the
        // header searches these lists to find an assay's condition.
        final Map<String, List<String>> studyVarToAssayID = studyVarList.getStudyVariable().stream()
                .collect(Collectors.toMap(
                        variable -> variable.getName(),
                        variable -> variable.getAssayRefs()
                ));

        final ProteinList proteinList = (ProteinList) unmarshaller.unmarshal(MzQuantMLElement.ProteinList);
        final Map<String, String> proteinIDToAccession = proteinList.getProtein().stream()
                .collect(Collectors.toMap(
                        protein -> protein.getId(),
                        protein -> protein.getAccession()
                ));

        final ProteinGroupList groupList = (ProteinGroupList) unmarshaller
                .unmarshal(MzQuantMLElement.ProteinGroupList);
        // Protein references are sorted so that groups listing the same proteins in a different
        // order yield equal lists, which the duplicate check relies on.
        final Map<String, List<String>> groupIDToProteinID = groupList.getProteinGroup().stream()
                .collect(Collectors.toMap(
                        group -> group.getId(),
                        group -> group.getProteinRef().stream()
                                .map(proteinRef -> proteinRef.getProteinRef())
                                .sorted()
                                .collect(Collectors.toList())
                ));

        final List<QuantLayer<IdOnly>> quantLayers = groupList.getAssayQuantLayer();
        // Takes the first quant layer whose data type name contains NORMALISE or NORMALIZE in any
        // letter case. Otherwise it takes any layer, and if there is none at all the conversion
        // fails with no exception attached.
        Optional<QuantLayer<IdOnly>> layerOptional = quantLayers.stream()
                .filter(quantLayer -> quantLayer.getDataType().getCvParam().getName().toUpperCase().contains("NORMALISE")
                    || quantLayer.getDataType().getCvParam().getName().toUpperCase().contains("NORMALIZE"))
                .findFirst();
        final QuantLayer<IdOnly> layer;
        if (layerOptional.isPresent())
            layer = layerOptional.get();
        else {
            layerOptional = quantLayers.stream().findAny();
            if (!layerOptional.isPresent())
                return RDataConversionResult.error("The mzQuantML file contains no protein group abundancy information.", null);
            layer = layerOptional.get();
        }
        final List<Row> groups = layer.getDataMatrix().getRow();
        final List<Row> filteredGroups = new ArrayList<>(groups.size());
        // Skip rows whose protein group holds the same proteins as an already kept row.
        for (final Row row : groups) {
            // Compares the protein lists element by element. Because both are sorted, groups with
            // refs P2,P1 and P1,P2 match, and only the row seen first is kept. Each check scans
            // all kept rows, so the work grows with the square of the row count.
            final boolean groupIsDuplicate = filteredGroups.parallelStream().anyMatch(kept -> {
                final List<String> thisProteins = groupIDToProteinID.get(kept.getObjectRef());
                final List<String> thatProteins = groupIDToProteinID.get(row.getObjectRef());
                if (thisProteins.size() != thatProteins.size())
                    return false;
                for (int i = 0; i < thisProteins.size(); ++i)
                    if (!thisProteins.get(i).equals(thatProteins.get(i)))
                        return false;
                return true;
            });
            if (!groupIsDuplicate)
                filteredGroups.add(row);
        }

        // The layer's column order; header cells are written in this order so that each value
        // lines up under its assay.
        final List<String> columns = layer.getColumnIndex();
        try {
            // The first cell heads the accession column. Each following cell reads like
            // name=run1&condition=treated, with the condition part left out when no study variable
            // lists the assay or its name is empty.
            writer.write("Groups,");
            final List<String> assayNamesToUse = columns.stream()
                    .map(assayID -> {
                        final StringBuilder builder = new StringBuilder();
                        builder.append("name=");
                        builder.append(assayIDToName.get(assayID));

                        // If several study variables list the assay, findAny may return any one of
                        // them.
                        final Optional<String> studyVariableOptional = studyVarToAssayID.entrySet().stream()
                                .filter(entry -> entry.getValue().contains(assayID))
                                .map(entry -> entry.getKey())
                                .findAny();
                        if (studyVariableOptional.isPresent())
                        {
                            final String studyVariable = studyVariableOptional.get();
                            if (studyVariable != null && !studyVariable.isEmpty())
                            {
                                builder.append("&condition=");
                                builder.append(studyVariable);
                            }
                        }

                        return builder.toString();
                    })
                    .collect(Collectors.toList());
            writer.write(String.join(",", assayNamesToUse));
            writer.newLine();
        }
        catch (IOException ex) {
            return RDataConversionResult.error("Cannot write header line in R data format.", ex);
        }

        // Each row is written as its group's protein accessions joined by semicolons, then its
        // values joined by comma and space, for example P1;P2, 3.5, 4.1. Write errors are
        // collected rather than thrown, so later rows are still attempted after one fails.
        final List<IOException> rowWriteExceptions = filteredGroups.stream().map(row -> {
            final String groupID = row.getObjectRef();
            final List<String> proteinIDs = groupIDToProteinID.get(groupID);
            final List<String> proteinAccessions = proteinIDs.stream()
                    .map(proteinID -> proteinIDToAccession.get(proteinID))
                    .collect(Collectors.toList());

            try {
                writer.write(String.join(";", proteinAccessions) + ", ");
                writer.write(String.join(", ", row.getValue()));
                writer.newLine();
                return null;
            }
            catch (IOException ex) {
                return ex;
            }
        }).collect(Collectors.toList());
        // A null entry marks a row written without error; only one collected exception is
        // reported.
        final Optional<IOException> exceptionOptional = rowWriteExceptions.stream().filter(e -> e != null).findAny();
        if (exceptionOptional.isPresent())
            return RDataConversionResult.error("Cannot write protein group row to temporary file in R data format.", exceptionOptional.get());

        try {
            // Closing flushes the buffered rows, so the output is complete only once this
            // succeeds.
            writer.close();
        }
        catch (IOException ex) {
            return RDataConversionResult.error("Cannot close temporary file in R data format after writing.", ex);
        }

        return RDataConversionResult.success("Converted protein group mzQuantML data to the LF format.");
    }
}
