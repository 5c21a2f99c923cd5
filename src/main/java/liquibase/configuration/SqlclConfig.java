package liquibase.configuration;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.raptor.liquibase.exceptions.PropertyNotFoundException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Shared state of one run: the parsed lb parameters, the APEX export arguments, the errors
 * collected on the way, the runner context, the action log buffer and the action-table flag.
 */
public class SqlclConfig extends AbstractConfigurationContainer {

    /**
     * Every known parameter with its default: "" for names compared with "", "true" for options a
     * -noX flag turns off, "false" for other flags and null for values tested for null.
     */
    private static final HashMap<String, String> DEFAULTS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            for (String name : new String[] { "command", "type", "name" })
                put(name, "");
            for (String name : new String[] { "report", "enable", "privs" })
                put(name, "true");
            for (String name : new String[] { "help", "debug", "emit_schema", "silent", "synonyms", "grants", "log",
                    "fail", "replace", "runonchange", "runalways", "split", "isSqlCl" })
                put(name, "false");
            for (String name : new String[] { "changelog", "filter", "object", "label", "context", "count", "date",
                    "url", "user", "password", "filename" })
                put(name, null);
            // "." is the working directory, as genDbDocWork maps it
            put("dir", ".");
        }
    };

    private final HashMap<String, String> lbParms = new HashMap<String, String>();
    private final ArrayList<String> apexParms = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private ScriptRunnerContext context;
    private BufferedOutputStream outputBuffer;
    private boolean createActionTable = false;

    public SqlclConfig() {
        super("liquibase.sqlcl");
        resetAllParms();
    }

    public void resetAllParms() {
        lbParms.clear();
        lbParms.putAll(DEFAULTS);
        apexParms.clear();
        outputBuffer = null;
    }

    public HashMap<String, String> getLbParms() {
        return lbParms;
    }

    public String getLbParameter(String name) {
        return lbParms.get(name);
    }

    public void setLbParameter(String name, String value) throws PropertyNotFoundException {
        if (!DEFAULTS.containsKey(name))
            throw new PropertyNotFoundException("Unknown parameter " + name);
        lbParms.put(name, value);
    }

    public ArrayList<String> getApexParms() {
        return apexParms;
    }

    public void addApexParameter(String value) {
        apexParms.add(value);
    }

    public List<String> getAllErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void resetErrorList() {
        errors.clear();
    }

    public ScriptRunnerContext getContext() {
        return context;
    }

    public SqlclConfig setContext(ScriptRunnerContext ctx) {
        context = ctx;
        return this;
    }

    public BufferedOutputStream getOutputBuffer() {
        return outputBuffer;
    }

    public void setOutputBuffer(BufferedOutputStream out) {
        outputBuffer = out;
    }

    public boolean getCreateActionTable() {
        return createActionTable;
    }

    public void setCreateActionTable(boolean create) {
        createActionTable = create;
    }
}
