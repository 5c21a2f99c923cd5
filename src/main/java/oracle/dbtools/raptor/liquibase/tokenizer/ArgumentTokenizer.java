package oracle.dbtools.raptor.liquibase.tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into arguments on white space; a run in single or double quotes stays one
 * argument, and its outer quotes are dropped unless keepQuotes is set.
 */
public class ArgumentTokenizer {

	public static List<String> tokenize(String line, boolean keepQuotes) {
		List<String> args = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		boolean inArg = false;
		char quote = 0;
		for (char c : line.toCharArray()) {
			if (quote == 0 && Character.isWhitespace(c)) {
				if (inArg) {
					args.add(arg.toString());
					arg.setLength(0);
					inArg = false;
				}
				continue;
			}
			// Set before the quote checks, so an empty pair such as "" still yields an empty
			// argument.
			inArg = true;
			// Outside quotes either quote character opens; inside, only the same character closes,
			// and the other is kept as text.
			if (quote == 0 && (c == '"' || c == '\'')) {
				quote = c;
			} else if (c == quote) {
				quote = 0;
			} else {
				arg.append(c);
				continue;
			}
			if (keepQuotes) {
				arg.append(c);
			}
		}
		// An unclosed quote is not an error; the rest of the line becomes the last argument.
		if (inArg) {
			args.add(arg.toString());
		}
		return args;
	}
}
