// Stand-in for the script-runner host's help interface: only the members this extension implements.
package oracle.dbtools.raptor.newscriptrunner;

public interface IHelp {

    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}
