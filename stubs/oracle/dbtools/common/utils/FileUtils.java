// Stand-in for the script-runner host's file utilities: only the members this extension calls.
package oracle.dbtools.common.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class FileUtils {

    private FileUtils() {
    }

    /** The context's working directory, or the process's when there is no context. */
    public static String getCWD(ScriptRunnerContext ctx) {
        return ctx != null ? ctx.getCWD() : System.getProperty("user.dir");
    }

    /** The name with its %XX escapes decoded; a name that does not decode is returned as is. */
    public static String decodeIfFile(String name) {
        if (name == null || name.indexOf('%') < 0) {
            return name;
        }
        try {
            return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return name;
        }
    }
}
