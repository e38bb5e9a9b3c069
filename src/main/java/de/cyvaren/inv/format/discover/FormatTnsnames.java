/*
 * Parses tnsnames.ora text into FormatAuthXml records, one per top-level entry that names a host,
 * a port and a service name or SID.
 */
package de.cyvaren.inv.format.discover;

import de.cyvaren.inv.format.FormatAuthXml;
import de.cyvaren.inv.tool.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatTnsnames {

	public static final String FILENAME = "tnsnames.ora";
	public static final String PATH = "network/admin";

	// entries are "ALIAS = (DESCRIPTION = ...)", over any number of lines; "#" starts a comment
	public static List fromString(String in) {
		List ret = new ArrayList();
		// Comments are cut first, so parentheses or = signs inside them do not shift depth.
		String text = in.replaceAll("#[^\r\n]*", "");
		int depth = 0, begin = 0, entryBegin = 0;
		String alias = null;
		int l = text.length();
		for(int i = 0; i < l; i++) {
			char c = text.charAt(i);
			// Only the first top-level = sets the alias; in 'A =
			// (DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1521))(CONNECT_DATA=(SID=X)))' it is Str.nil of
			// 'A ', and the entry ends at the ) that returns depth to 0.
			if(c == '=' && depth == 0 && alias == null) {
				alias = Str.nil(text.substring(begin, i));
				entryBegin = i + 1;
			} else if(c == '(') {
				depth++;
			} else if(c == ')' && --depth == 0 && alias != null) {
				FormatAuthXml rec = fromEntry(alias, text.substring(entryBegin, i + 1));
				if(rec != null) {
					ret.add(rec);
				}
				alias = null;
				begin = i + 1;
			}
		}
		return ret;
	}

	private static FormatAuthXml fromEntry(String alias, String entry) {
		String host = value(entry, "HOST");
		String port = value(entry, "PORT");
		String instance = value(entry, "SERVICE_NAME");
		// SERVICE_NAME wins over SID; an entry lacking host, port or both names gives null and is
		// left out.
		if(instance == null) {
			instance = value(entry, "SID");
		}
		if(host == null || port == null || instance == null) {
			return null;
		}
		FormatAuthXml rec = new FormatAuthXml(host, instance, null, port);
		rec.tnsnamesInstanceName = alias;
		return rec;
	}

	private static String value(String entry, String key) {
		Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^()\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(entry);
		return m.find() ? m.group(1) : null;
	}

}
