// Stand-in for the script-runner host's DDL recognizer: a small regex reading of object names and references.
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlRecognizer {
    private static final String NAME = "(?:\"[^\"]+\"|[A-Za-z][\\w$#]*)";
    private static final String DOTTED = NAME + "(?:\\s*\\.\\s*" + NAME + ")*";
    // Words that may stand between CREATE and the name, e.g. OR REPLACE FORCE EDITIONABLE VIEW.
    private static final String CREATE_WORDS = "OR|REPLACE|NO|FORCE|EDITIONABLE|NONEDITIONABLE|EDITIONING|PUBLIC"
            + "|GLOBAL|PRIVATE|TEMPORARY|SHARDED|DUPLICATED|UNIQUE|BITMAP|MATERIALIZED|VIEW|LOG|ON|TABLE|INDEX"
            + "|PACKAGE|BODY|TYPE|TRIGGER|FUNCTION|PROCEDURE|SEQUENCE|SYNONYM|DATABASE|LINK|DIRECTORY|ROLE|USER"
            + "|CONTEXT|LIBRARY|CLUSTER|DIMENSION|AND|COMPILE|RESOLVE|JAVA|SOURCE|CLASS|RESOURCE|NAMED";
    private static final Pattern OBJECT = Pattern.compile("\\b(?:CREATE\\s+(?:(?:" + CREATE_WORDS + ")\\s+)+"
            + "|ALTER\\s+TABLE\\s+|COMMENT\\s+ON\\s+(?:TABLE|(COLUMN)|MATERIALIZED\\s+VIEW)\\s+"
            + "|GRANT\\s+(?:(?!\\bTO\\b)[^;])*?\\bON\\s+)(" + DOTTED + ")", Pattern.CASE_INSENSITIVE);
    private static final Pattern REFERENCE = Pattern.compile("\\bREFERENCES\\s+(" + DOTTED + ")"
            + "|\\bCREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?(?:(?:UNIQUE|BITMAP)\\s+)?"
            + "(?:INDEX|TRIGGER)\\s+" + DOTTED + "\\s+(?:[\\s\\S]*?\\s)?ON\\s+(" + DOTTED + ")",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PART = Pattern.compile(NAME);

    private final String ddl;

    public SqlRecognizer(String ddl) {
        this.ddl = ddl == null ? "" : ddl;
    }

    /**
     * The object each statement creates, or the table an ALTER TABLE, COMMENT ON or GRANT ... ON
     * statement is about: the name without its schema, quotes kept as written.
     */
    public List<String> getObjectNames() {
        List<String> names = new ArrayList<>();
        Matcher m = OBJECT.matcher(ddl);
        while (m.find()) {
            List<String> parts = parts(m.group(2));
            // COMMENT ON COLUMN [schema.]table.column is about the table.
            int table = m.group(1) != null && parts.size() > 1 ? parts.size() - 2 : parts.size() - 1;
            names.add(parts.get(table));
        }
        return names;
    }

    /** The upper-cased names after REFERENCES and after ON in CREATE INDEX or TRIGGER, each once. */
    public List<String> getReferencedTypes() {
        List<String> refs = new ArrayList<>();
        Matcher m = REFERENCE.matcher(ddl);
        while (m.find()) {
            List<String> parts = parts(m.group(1) != null ? m.group(1) : m.group(2));
            String ref = parts.get(parts.size() - 1).toUpperCase();
            if (!refs.contains(ref)) {
                refs.add(ref);
            }
        }
        return refs;
    }

    private static List<String> parts(String dotted) {
        List<String> parts = new ArrayList<>();
        Matcher m = PART.matcher(dotted);
        while (m.find()) {
            parts.add(m.group());
        }
        return parts;
    }
}
