// Stand-in for the script-runner host's identifier helper: only the members this extension calls.
package oracle.dbtools.util;

public final class Service {

    private Service() {
    }

    public static String handleMixedCase(String name) {
        return handleMixedCase(name, false);
    }

    /**
     * Oracle's rule: a name wholly in double quotes keeps its case (with its quotes when
     * keepQuotes is true); any other name is upper-cased.
     */
    public static String handleMixedCase(String name, boolean keepQuotes) {
        if (name == null) {
            return null;
        }
        if (name.length() > 1 && name.startsWith("\"") && name.indexOf('"', 1) == name.length() - 1) {
            return keepQuotes ? name : name.substring(1, name.length() - 1);
        }
        return name.toUpperCase();
    }
}
