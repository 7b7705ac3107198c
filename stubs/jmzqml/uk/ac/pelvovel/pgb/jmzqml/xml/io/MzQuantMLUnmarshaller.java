/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.xml.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import uk.ac.pelvovel.pgb.jmzqml.MzQuantMLElement;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.AssayList;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.InputFiles;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.ProteinGroupList;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.ProteinList;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.QuantLayer;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.RawFile;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.Row;
import uk.ac.pelvovel.pgb.jmzqml.model.mzqml.StudyVariableList;

/**
 * Reads an mzQuantML 1.0.1 file with the JDK's XML parser. Elements are matched by local name, so
 * the namespace does not matter.
 */
public final class MzQuantMLUnmarshaller {

    private final Element root;

    /**
     * @throws IllegalStateException when the file cannot be read or is not XML
     */
    public MzQuantMLUnmarshaller(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new IllegalStateException("Cannot read mzQuantML file " + file, ex);
        }
    }

    /**
     * Reads the element of that name under the document root; null when the file has none.
     */
    public Object unmarshal(MzQuantMLElement element) {
        List<Element> found = children(root, element.name());
        if (found.isEmpty()) {
            return null;
        }
        Element list = found.get(0);
        switch (element) {
            case InputFiles:
                // A missing attribute comes back here as an empty string from DOM getAttribute,
                // where the library's JAXB model leaves that field null.
                return new InputFiles(map(children(list, "RawFilesGroup"),
                        group -> new InputFiles.RawFilesGroup(group.getAttribute("id"),
                                map(children(group, "RawFile"),
                                        raw -> new RawFile(raw.getAttribute("name"), raw.getAttribute("location"))))));
            case AssayList:
                return new AssayList(map(children(list, "Assay"),
                        assay -> new AssayList.Assay(assay.getAttribute("id"), assay.getAttribute("name"),
                                assay.getAttribute("rawFilesGroup_ref"))));
            case StudyVariableList:
                return new StudyVariableList(map(children(list, "StudyVariable"),
                        variable -> new StudyVariableList.StudyVariable(variable.getAttribute("name"),
                                words(variable, "Assay_refs"))));
            case ProteinList:
                return new ProteinList(map(children(list, "Protein"),
                        protein -> new ProteinList.Protein(protein.getAttribute("id"), protein.getAttribute("accession"))));
            default:
                return new ProteinGroupList(
                        map(children(list, "ProteinGroup"),
                                group -> new ProteinGroupList.ProteinGroup(group.getAttribute("id"),
                                        map(children(group, "ProteinRef"),
                                                ref -> new ProteinGroupList.ProteinRef(ref.getAttribute("protein_ref"))))),
                        map(children(list, "AssayQuantLayer"), MzQuantMLUnmarshaller::quantLayer));
        }
    }

    private static <T> QuantLayer<T> quantLayer(Element layer) {
        String dataTypeName = null;
        for (Element dataType : children(layer, "DataType")) {
            for (Element cvParam : children(dataType, "cvParam")) {
                dataTypeName = cvParam.getAttribute("name");
            }
        }
        List<Row> rows = new ArrayList<>();
        for (Element matrix : children(layer, "DataMatrix")) {
            rows.addAll(map(children(matrix, "Row"), row -> new Row(row.getAttribute("object_ref"), words(row))));
        }
        return new QuantLayer<>(new QuantLayer.DataType(new QuantLayer.CvParam(dataTypeName)),
                words(layer, "ColumnIndex"), new QuantLayer.DataMatrix(rows));
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                found.add((Element) node);
            }
        }
        return found;
    }

    /**
     * The whitespace-separated words of the first child of that name; empty when there is none.
     */
    private static List<String> words(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? Collections.emptyList() : words(found.get(0));
    }

    private static List<String> words(Element element) {
        String text = element.getTextContent().trim();
        // Gives a fixed-size list from Arrays.asList, or an immutable empty one, whereas the
        // library's JAXB lists accept add and remove.
        return text.isEmpty() ? Collections.emptyList() : Arrays.asList(text.split("\\s+"));
    }

    private static <T> List<T> map(List<Element> elements, Function<Element, T> reader) {
        return elements.stream().map(reader).collect(Collectors.toList());
    }
}
