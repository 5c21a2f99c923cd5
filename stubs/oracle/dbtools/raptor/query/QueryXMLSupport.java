// Stand-in for the script-runner host's XML query catalog: reads the project's plain <queries> file.
package oracle.dbtools.raptor.query;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.dbtools.common.utils.MetaResource;

public class QueryXMLSupport {
    private final Map<String, Query> queries = new HashMap<>();

    /** Reads every <query id="..."><sql>...</sql></query> of the resource. */
    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        QueryXMLSupport support = new QueryXMLSupport();
        try (InputStream in = resource.openStream()) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("query");
            for (int i = 0; i < list.getLength(); i++) {
                Element query = (Element) list.item(i);
                NodeList sql = query.getElementsByTagName("sql");
                if (sql.getLength() > 0) {
                    support.queries.put(query.getAttribute("id"), new Query(sql.item(0).getTextContent().trim()));
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new IllegalStateException("Cannot read the queries of " + resource, e);
        }
        return support;
    }

    /** The query with this id, or null; this stand-in has one text for every database. */
    public Query getQuery(String id, Connection conn) {
        return queries.get(id);
    }
}
