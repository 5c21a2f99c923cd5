// Stand-in for the script-runner host's query entry: the SQL text of one query of the XML file.
package oracle.dbtools.raptor.query;

public class Query {
    private final String sql;

    public Query(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
