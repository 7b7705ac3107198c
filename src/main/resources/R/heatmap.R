# Draws a clustered heatmap of protein group abundances. dataFile is an LF file: a header
# "Groups,name=...&condition=...,..." and one row per protein group, such as "P1;P2, 1.5, 2.0",
# whose first column names the row. Columns are labelled "assay&condition".
analyticaHeatmap <- function(dataFile) {
    data <- as.matrix(read.csv(dataFile, row.names = 1, check.names = FALSE, strip.white = TRUE))
    colnames(data) <- gsub("name=|condition=", "", colnames(data))
    heatmap(data, margins = c(10, 8), cexRow = 1, cexCol = 1)
}
