// Stand-in for the script-runner host's APEX export interface: only the members this extension calls.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.OutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public interface ApexExportInterface {

    void setConnection(Connection conn);

    void setOutStream(OutputStream out);

    void setCWD(String cwd);

    void processArgs(String[] args) throws InvalidParameterException, DoNothingException;

    void doCapture() throws SQLException;

    /** The captured export files, by file name. */
    LinkedHashMap<String, Clob> getClobData();
}
