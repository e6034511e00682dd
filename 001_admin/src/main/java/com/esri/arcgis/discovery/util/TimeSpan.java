package com.esri.arcgis.discovery.util;

/**
 * A span of time, from its start to its end, in milliseconds since the epoch.
 */
public class TimeSpan {

    private final long start;
    private final long end;

    public TimeSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long startTime() {
        return start;
    }

    public long endTime() {
        return end;
    }

    /** Its length in milliseconds. */
    public long size() {
        return end - start;
    }

    /** Whether the two spans share a moment; spans that only touch at an end do. */
    public boolean overlaps(TimeSpan other) {
        return start <= other.end && other.start <= end;
    }

    /** The span cut into consecutive spans of that many minutes, from its start; the last ends at its end. */
    public TimeSpan[] splitByMinutes(int minutes) {
        long step = minutes * 60000L;
        int count = (int) Math.max(1, (size() + step - 1) / step);
        TimeSpan[] spans = new TimeSpan[count];
        for (int i = 0; i < count; i++) {
            spans[i] = new TimeSpan(start + i * step, Math.min(end, start + (i + 1) * step));
        }
        return spans;
    }
}
