/*
 * Parses oratab text into a list of the second colon-separated field of each line, and holds a
 * fixed map from keys to directory paths.
 */
package de.cyvaren.inv.format.discover;

import de.cyvaren.inv.tool.Arr;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.fun.Eval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormatOratab {

	public static final String FILENAME = "oratab";
	/**
	 * The map is read-only: put or remove on it throws UnsupportedOperationException.
	 */
	public static final Map PATHS = Collections.unmodifiableMap(new HashMap() {
		private static final long serialVersionUID = 1L;
		{
			put("oratab-etc",    "/etc");
			put("oratab-oracle", "/var/opt/oracle");
			put("oratab-local",  ".");
		}
	});

	// lines are colon-separated; the second field of each line that has one is collected
	public static List fromString(String in) {
		List ret = new ArrayList();
			String[] lines = in.split("\r?\n|\r");
			int l = lines.length;
			for(int i = 0; i < l; i++) {
				// Example: "ORCL:/u01/app/oracle:Y" splits into three pieces, and the second,
				// "/u01/app/oracle" after Str.nil, is the one collected.
				List elements = Arr.map(lines[i].split(":"), new Eval() {
					public Object eval(Object in) { return Str.nil(in); }
				});
				if (elements.size() > 1) {
					ret.add(elements.get(1));
				}
			}
		return ret;
	}

}
