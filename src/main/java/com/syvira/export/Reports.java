/*
 * Writes a list of documents as a sales report in CSV or XLSX. Both formats use the same header
 * and the same eight columns in the same order. exportCsv builds the whole text in memory through
 * appendCsvRow and writes it in one call, while exportExcel fills one sheet cell by cell. Null
 * text values become empty strings in both formats.
 */
package com.syvira.export;

import com.syvira.model.InvoiceDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Sales reports of the archive tab: one row per document with number, type, date, due date, the
 * document's own net, tax and gross totals and its status, under a header row.
 */
public final class Reports {
    /**
     * The order of these names must match the field order in both export methods.
     */
    private static final String[] HEADER = {"Number", "Type", "Date", "Due date", "Net", "Tax", "Gross", "Status"};
    private static final char SEPARATOR = ';';

    private Reports() {}

    /** UTF-8 text; a field holding the separator, a quote or a line break is quoted. */
    public static void exportCsv(List<InvoiceDocument> documents, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        StringBuilder csv = new StringBuilder();
        appendCsvRow(csv, HEADER);
        for (InvoiceDocument doc : documents) {
            // toPlainString keeps amounts out of exponent notation, so a value held as 1E+3 is
            // written as 1000.
            appendCsvRow(csv, new String[]{doc.number, doc.type, doc.date, doc.dueDate,
                    doc.totalNet().toPlainString(), doc.totalTax().toPlainString(),
                    doc.totalGross().toPlainString(), doc.workflowStatus});
        }
        // Files.writeString with no options creates the file or overwrites an existing one.
        Files.writeString(file, csv, StandardCharsets.UTF_8);
    }

    /** The same rows as one XLSX sheet; amounts are numeric cells and columns are auto-sized. */
    public static void exportExcel(List<InvoiceDocument> documents, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // The workbook is written into the stream before both are closed at the end of the try.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet("Sales");
            Row header = sheet.createRow(0);
            for (int i = 0; i < HEADER.length; i++) header.createCell(i).setCellValue(HEADER[i]);
            // Data rows start at 1 because row 0 holds the header.
            int r = 1;
            for (InvoiceDocument doc : documents) {
                Row row = sheet.createRow(r++);
                row.createCell(0).setCellValue(nz(doc.number));
                row.createCell(1).setCellValue(nz(doc.type));
                row.createCell(2).setCellValue(nz(doc.date));
                row.createCell(3).setCellValue(nz(doc.dueDate));
                // Amounts become doubles so the spreadsheet stores them as numbers it can
                // calculate with.
                row.createCell(4).setCellValue(doc.totalNet().doubleValue());
                row.createCell(5).setCellValue(doc.totalTax().doubleValue());
                row.createCell(6).setCellValue(doc.totalGross().doubleValue());
                row.createCell(7).setCellValue(nz(doc.workflowStatus));
            }
            // Sizing runs after all rows exist, so each width fits the longest value in its
            // column.
            for (int i = 0; i < HEADER.length; i++) sheet.autoSizeColumn(i);
            workbook.write(out);
        }
    }

    /**
     * Joins the fields with the separator and ends the row with CRLF. A field is quoted when
     * needed and its inner quotes are doubled, e.g. the text a;"b" becomes "a;""b""".
     */
    private static void appendCsvRow(StringBuilder csv, String[] fields) {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) csv.append(SEPARATOR);
            String field = nz(fields[i]);
            boolean quote = field.indexOf(SEPARATOR) >= 0 || field.contains("\"") || field.contains("\n") || field.contains("\r");
            csv.append(quote ? '"' + field.replace("\"", "\"\"") + '"' : field);
        }
        csv.append("\r\n");
    }

    /**
     * Turns null into empty text, so every field and cell gets a value.
     */
    private static String nz(String value) { return value == null ? "" : value; }
}
