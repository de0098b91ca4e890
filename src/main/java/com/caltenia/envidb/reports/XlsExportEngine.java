package com.caltenia.envidb.reports;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Writes a report into a copy of an XLS template (parameter "xlstemplate"): the title in the
 * template's first cell, the column headings in its fourth row and the data rows under them.
 */
public class XlsExportEngine {

    /**
     * Zero-based row numbers: the title goes in row 0, the headings in row 3 (the fourth row), and
     * the data from row 4 on.
     */
    private static final Map<String, Integer> FIRST_ROWS = new HashMap<String, Integer>();

    static {
        FIRST_ROWS.put("TitleData", 0);
        FIRST_ROWS.put("HeaderData", 3);
        FIRST_ROWS.put("MainData", 4);
    }

    private File output;
    private File template;
    private Workbook workbook;

    public void init(File output, Map<String, String> params) {
        this.output = output;
        // Without an xlstemplate parameter, new File(null) throws NullPointerException here.
        this.template = new File(params.get("xlstemplate"));
    }

    /**
     * Starts the report from the template.
     */
    public void writeReportHeader() throws IOException {
        // The stream is closed once the template has been read; from then on the workbook lives in
        // memory until flushReport.
        try (InputStream in = new FileInputStream(template)) {
            workbook = WorkbookFactory.create(in);
        }
    }

    /**
     * Writes the rows of data of the kind (TitleData, HeaderData or MainData) to the sheet, from
     * the column given.
     */
    public void writeData(int sheetIndex, String[][] data, String kind, int firstColumn) {
        // An unknown kind fails before any sheet is touched. writeReportHeader must have run, or
        // workbook is null.
        Integer first = FIRST_ROWS.get(kind);
        if (first == null) {
            throw new IllegalArgumentException("Unknown kind of data " + kind);
        }
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        for (int i = 0; i < data.length; i++) {
            // Rows the template already has are reused; only the missing ones are created.
            Row row = sheet.getRow(first + i);
            if (row == null) {
                row = sheet.createRow(first + i);
            }
            for (int j = 0; j < data[i].length; j++) {
                row.createCell(firstColumn + j).setCellValue(data[i][j]);
            }
        }
    }

    /**
     * Writes the report to its file.
     */
    public void flushReport() throws IOException {
        // Before writeReportHeader, or after an earlier flush, there is nothing to write.
        if (workbook == null) {
            return;
        }
        if (output.getParentFile() != null) {
            // The result of mkdirs is not checked; if it fails, FileOutputStream reports the
            // error.
            output.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(output)) {
            workbook.write(out);
        } finally {
            // The workbook is closed and dropped even when writing fails, so a second flush does
            // nothing.
            workbook.close();
            workbook = null;
        }
    }
}
