/*
 * Stand-in for the platform's CSV helper (not part of this module): the licence as CSV lines (one
 * line of licence fields, then one line per restriction) and writing lines to a UTF-8 file.
 */
package com.torvaren.itone.utils;

import com.google.common.base.Preconditions;
import com.torvaren.itone.license.pojo.License;
import com.torvaren.itone.license.pojo.Restriction;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CsvUtils {
    private CsvUtils() {
    }

    /**
     * Line 1: customer, product, version, issue date, expiry date (yyyy-MM-dd), signature. Then per
     * restriction: module, name, description, max, enable.
     */
    public static List<String> licenseToCsv(License license, List<Restriction> restrictions) {
        Preconditions.checkNotNull(license, "license can't be null");
        List<String> lines = new ArrayList<>();
        lines.add(line(license.getCustomer(), license.getProduct(), license.getVersion(), date(license.getIssueDate()),
                date(license.getExpiryDate()), license.getSignature()));
        if (restrictions != null) {
            for (Restriction r : restrictions) {
                lines.add(line(r.getModule(), r.getName(), r.getDescription(), r.getMax(), r.isEnable()));
            }
        }
        return lines;
    }

    /**
     * Writes the lines to the file in UTF-8, replacing it.
     */
    public static void exportCsv(File file, List<String> lines) {
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("CSV文件写入失败：" + file, e);
        }
    }

    private static String date(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static String line(Object... values) {
        List<String> fields = new ArrayList<>();
        for (Object value : values) {
            fields.add(field(value));
        }
        return String.join(",", fields);
    }

    private static String field(Object value) {
        String s = value == null ? "" : String.valueOf(value);
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return '"' + s.replace("\"", "\"\"") + '"';
        }
        return s;
    }
}
