/*
 * Drives the lb listener with typed lines and checks its version, help and error output, that a
 * line not meant for it writes nothing, and how ArgumentTokenizer splits a line that has quotes.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import liquibase.util.LiquibaseUtil;
import oracle.dbtools.raptor.liquibase.tokenizer.ArgumentTokenizer;

public class CommandTest extends LbTestBase {

    @Test
    public void versionPrintsLiquibaseAndExtensionVersions() {
        String out = lb("lb version");
        // Label and value are separated by exactly three spaces, and the expected version is read
        // from the Liquibase library on the class path.
        assertTrue(out, out.contains("Liquibase version:   " + LiquibaseUtil.getBuildVersion()));
        assertTrue(out, out.contains("Extension Version:   " + Messages.getString("SQLclVersion.VERSION")));
    }

    @Test
    public void helpPrintsTheOverview() {
        assertTrue(lb("liquibase help").contains(Messages.getString("LB_HELP_OVERVIEW")));
    }

    @Test
    public void rejectedArgumentsAreReportedWithTheirCause() {
        assertTrue(lb("lb update -changelog -label x").contains("Bad Arguemnt value -label"));
        assertTrue(lb("lb frobnicate").contains("Unknown command supplied please check your arguments. - frobnicate"));
        assertTrue(lb("lb update -frob").contains("Unknown parameter or bad value supplied -frob"));
        // update without -changelog is reported as a count error, not as an unknown parameter.
        assertTrue(lb("lb update").contains("Invalid number or parameters supplied"));
    }

    @Test
    public void otherStatementsAreLeftToOtherListeners() {
        // lb() empties the buffer first, so an empty result means the listener wrote nothing for
        // this line.
        assertEquals("", lb("select 1 from dual"));
    }

    @Test
    public void tokenizerKeepsQuotedRunsWhole() {
        // A run of spaces splits once, and both quote kinds group a run; with false the quotes are
        // dropped.
        assertEquals(Arrays.asList("lb", "update", "-changelog", "my file.xml", "-label", "a b"),
                ArgumentTokenizer.tokenize("lb  update -changelog \"my file.xml\" -label 'a b'", false));
        // With true the quotes stay part of the token.
        assertEquals(Arrays.asList("-name", "\"Emp\""), ArgumentTokenizer.tokenize("-name \"Emp\"", true));
    }
}
