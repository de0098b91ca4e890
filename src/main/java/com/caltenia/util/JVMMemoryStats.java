/*
 * Builds a text table of the peak memory each JVM memory pool has reached, with a last row summing
 * all pools. The private constructor reads each pool's peak usage once, formats its used and
 * committed bytes, adds them to running totals and records each column's widest entry. toString
 * then lays out one padded row per entry and keeps the text, and getPeakMemoryStats returns it in
 * one call.
 */
package com.caltenia.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

public final class JVMMemoryStats {

    private static final String TITLE = "JVM Peak Memory Stats";
    private static final String TOTAL_NAME = "Total (Upper Bound)";
    private final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
    /**
     * One row per pool plus the total row in the last slot; with three pools, size is 4 and the
     * total sits at index 3.
     */
    private final int size = pools.size() + 1;
    private final String[] names;
    private final String[] countsUsed;
    private final String[] countsReserved;
    private final StringBuilder output;
    private long totalUsedCount = 0;
    private long totalReservedCount = 0;
    private int maxNameLength = TOTAL_NAME.length();
    private int maxCountUsedLength = 0;
    private int maxCountReservedLength = 0;

    public static String getPeakMemoryStats(boolean humanReadableByteCounts) {
        return new JVMMemoryStats(humanReadableByteCounts).toString();
    }

    private JVMMemoryStats(boolean humanReadableByteCounts) {
        names = new String[size];
        names[size - 1] = TOTAL_NAME;
        countsUsed = new String[size];
        countsReserved = new String[size];
        output = new StringBuilder();
        int i = 0;

        for (MemoryPoolMXBean pool : pools) {
            MemoryUsage peak = pool.getPeakUsage();

            names[i] = new StringBuilder(String.valueOf(pool.getName())).append(" (").append(pool.getType()).append(")").toString();
            countsUsed[i] = byteCount(peak.getUsed(), humanReadableByteCounts);
            countsReserved[i] = byteCount(peak.getCommitted(), humanReadableByteCounts);
            // Adds up the peaks of different pools, which need not have happened at the same
            // moment, so the sum is an upper bound on any simultaneous use.
            totalUsedCount += peak.getUsed();
            totalReservedCount += peak.getCommitted();

            i++;
        }

        countsUsed[size - 1] = byteCount(totalUsedCount, humanReadableByteCounts);
        countsReserved[size - 1] = byteCount(totalReservedCount, humanReadableByteCounts);

        // Measures the formatted strings rather than the raw numbers, so widths match what is
        // printed in either format; the total row is included, so its longer counts widen the
        // count columns.
        for (int j = 0; j < size; j++) {
            if (names[j].length() > maxNameLength) {
                maxNameLength = names[j].length();
            }

            if (countsUsed[j].length() > maxCountUsedLength) {
                maxCountUsedLength = countsUsed[j].length();
            }

            if (countsReserved[j].length() > maxCountReservedLength) {
                maxCountReservedLength = countsReserved[j].length();
            }
        }
    }

    @Override
    public String toString() {
        // The text is built once and kept in output; a second call returns it unchanged instead of
        // appending the rows again.
        if (output.length() > 0) {
            return output.toString();
        }

        output.append(TITLE).append(":\n");

        for (int i = 0; i < size; i++) {
            append(names[i], countsUsed[i], countsReserved[i]);
        }

        return output.toString();
    }

    private void append(final String name, final String used, final String reserved) {
        output.append(name);
        // Pads every name to the widest name plus one space so each row's "used:" lines up; with a
        // widest name of 20 and a name of 15 characters, 6 spaces follow.
        output.append(filler(1 + maxNameLength - name.length()));
        output.append("used: ");
        output.append(filler(maxCountUsedLength - used.length()));
        output.append(used);
        output.append(" reserved: ");
        output.append(filler(maxCountReservedLength - reserved.length()));
        output.append(reserved);
        output.append(".\n");
    }

    private static String byteCount(final long count, final boolean humanReadable) {
        return humanReadable ? StringUtils.humanReadableByteCount(count, true) : String.valueOf(count);
    }

    private static String filler(final int length) {
        return org.apache.commons.lang.StringUtils.repeat(" ", length);
    }
}
