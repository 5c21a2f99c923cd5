// Stand-in for the script-runner host's context: only the members this extension calls, plus output and directory setters.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScriptRunnerContext {
    private final Map<String, Object> properties = new HashMap<>();
    private Map<String, Object> ddlOptions;
    private BufferedOutputStream out = new BufferedOutputStream(System.out);
    private String cwd;

    public static String getOutputEncoding() {
        return "UTF-8";
    }

    /** Writes the text to the output stream in UTF-8 and flushes it. */
    public void write(String text) {
        if (out == null || text == null) {
            return;
        }
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public BufferedOutputStream getOutputStream() {
        return out;
    }

    public void setOutputStream(OutputStream stream) {
        if (stream == null || stream instanceof BufferedOutputStream) {
            out = (BufferedOutputStream) stream;
        } else {
            out = new BufferedOutputStream(stream);
        }
    }

    /** The working directory; the process's own when none was set. */
    public String getCWD() {
        return cwd != null ? cwd : System.getProperty("user.dir");
    }

    public void setCWD(String dir) {
        cwd = dir;
    }

    public String prependCD(String file) {
        return getCWD() + File.separator + file;
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    // The stand-in ScriptExecutor expands no substitution variables and always stops at the
    // first error, so these three settings have nothing to change.
    public void setSubstitutionOn(boolean on) {
    }

    public void setScanOn(boolean on) {
    }

    public void setSqlError(int action) {
    }

    /** The DDL options set so far, or null when none was set. */
    public Map<String, Object> getDDLOptions() {
        return ddlOptions;
    }

    public void setDDLOptions(String key, String value) {
        if (ddlOptions == null) {
            ddlOptions = new HashMap<>();
        }
        ddlOptions.put(key, value);
    }
}
