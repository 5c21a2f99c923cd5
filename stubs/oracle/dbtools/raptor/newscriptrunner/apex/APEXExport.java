// Stand-in for the script-runner host's APEX exporter: plain, as APEX export needs the server's APEX.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public class APEXExport implements ApexExportInterface {
    private static final String USAGE = """
            APEX export options:
              -applicationid <id>         export this application
              -workspaceid <id>           export the applications of this workspace
              -instance                   export every application of the instance
              -expWorkspace | -expMinimal | -expFiles | -expFeedback | -expTeamdevdata
              -expFeedbackSince <yyyymmdd>
              -expSavedReports | -expPubReports | -expIRNotif | -expTranslations
              -expOriginalIds | -expNoSubscriptions | -expComments | -expACLAssignments | -expLocked
              -expSupportingObjects <Y|I|N>
              -expComponents <component> ...   (must be the last option)
              -deploymentSystem <name> | -changesSince <date> | -changesBy <user>
              -skipExportDate | -nochecksum | -split | -list | -dir <dir> | -debug
            """;

    private final LinkedHashMap<String, Clob> data = new LinkedHashMap<>();
    private Connection conn;
    private OutputStream out;
    private String cwd;
    private String[] args = new String[0];

    /** The flag is the caller's export mode; this stand-in has only one. */
    public APEXExport(boolean inMemory) {
    }

    public static void usage(OutputStream out) {
        if (out != null) {
            PrintStream print = new PrintStream(out, false, StandardCharsets.UTF_8);
            print.print(USAGE);
            print.flush();
        }
    }

    @Override
    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void setOutStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void setCWD(String cwd) {
        this.cwd = cwd;
    }

    @Override
    public void processArgs(String[] args) throws InvalidParameterException, DoNothingException {
        // This stub only copies the options and never throws either declared exception, unlike the
        // host's exporter, which reads them to choose what to export.
        this.args = args.clone();
    }

    @Override
    public void doCapture() throws SQLException {
        // Capture always fails here, so getClobData keeps returning an empty map.
        throw new SQLException("APEX export needs an APEX server; this host has none.");
    }

    @Override
    public LinkedHashMap<String, Clob> getClobData() {
        return data;
    }
}
