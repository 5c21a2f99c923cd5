// Stand-in for the script-runner host's older APEX exporter (APEX 19.2 and before): plain, like APEXExport.
package oracle.dbtools.raptor.newscriptrunner.apex;

public class APEXExportV1 extends APEXExport {

    public APEXExportV1(boolean inMemory) {
        super(inMemory);
    }
}
