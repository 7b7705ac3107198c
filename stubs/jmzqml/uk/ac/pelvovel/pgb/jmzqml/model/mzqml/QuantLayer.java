/*
 * Stand-in for the mzQuantML reader library, which is not used here: only what the library's
 * converter calls.
 */
package uk.ac.pelvovel.pgb.jmzqml.model.mzqml;

import java.util.List;

/**
 * A matrix of values: one column per id in the column index, one row per quantified object of type
 * T, and a data type that says what the values are.
 */
public final class QuantLayer<T> {

    private final DataType dataType;
    private final List<String> columnIndex;
    private final DataMatrix dataMatrix;

    public QuantLayer(DataType dataType, List<String> columnIndex, DataMatrix dataMatrix) {
        this.dataType = dataType;
        this.columnIndex = columnIndex;
        this.dataMatrix = dataMatrix;
    }

    public DataType getDataType() {
        return dataType;
    }

    public List<String> getColumnIndex() {
        return columnIndex;
    }

    public DataMatrix getDataMatrix() {
        return dataMatrix;
    }

    public static final class DataType {

        private final CvParam cvParam;

        public DataType(CvParam cvParam) {
            this.cvParam = cvParam;
        }

        public CvParam getCvParam() {
            return cvParam;
        }
    }

    public static final class CvParam {

        private final String name;

        public CvParam(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class DataMatrix {

        private final List<Row> row;

        public DataMatrix(List<Row> row) {
            this.row = row;
        }

        public List<Row> getRow() {
            return row;
        }
    }
}
