// Stand-in for the script-runner host's version value: dotted numbers compared part by part.
package oracle.dbtools.common.utils;

public class Version implements Comparable<Version> {
    private final long[] parts;

    /** Each dot-separated part counts by its leading digits; a part without any counts as 0. */
    public Version(String version) {
        String[] items = version.trim().split("\\.");
        parts = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            String digits = items[i].trim().replaceFirst("\\D.*", "");
            parts[i] = digits.isEmpty() ? 0 : Long.parseLong(digits);
        }
    }

    /** Missing parts count as 0, so 19.2 equals 19.2.0. */
    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int diff = Long.compare(part(i), other.part(i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private long part(int i) {
        return i < parts.length ? parts[i] : 0;
    }
}
