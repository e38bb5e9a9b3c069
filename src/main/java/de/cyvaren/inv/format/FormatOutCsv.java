/*
 * Writes rows of strings to a CSV file, either replacing it or appending to it, with CRLF between
 * rows and each non-empty field wrapped in quotes.
 */
package de.cyvaren.inv.format;

import de.cyvaren.inv.tool.sql.MetaInf;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class FormatOutCsv {

	private static final String RECORD_DELIMITER = "\r\n";
	private static final String FIELD_DELIMITER = ",";

	public static void toCsvAppend(String fileName, MetaInf metaInf, List data, boolean isAppend) throws IOException {
		FileWriter fw = new FileWriter(fileName, isAppend);
		try {
			int columns = metaInf.getColumnCount();
			// appended rows start on a line of their own
			boolean isFirstRow = !isAppend;
			for (Iterator it = data.iterator(); it.hasNext(); ) {
				List dataRow = (List) it.next();
				StringBuffer sb = new StringBuffer();

				if (isFirstRow) {
					isFirstRow = false;
				}
				else {
					sb.append(RECORD_DELIMITER);
				}

				// Only the first getColumnCount() values of each row are written, and each is
				// followed by a comma; with 2 columns, the row x, say "hi" becomes "x","say
				// ""hi""", and an empty or null field leaves just the comma.
				for (int i = 0; i < columns; i++) {
					String val = (String) dataRow.get(i);
					if (val != null && !val.isEmpty()) {
						sb.append("\"");
						sb.append(val.replace("\"", "\"\""));
						sb.append("\"");
					}
					sb.append(FIELD_DELIMITER);
				}
				fw.append(sb.toString());
			}
			fw.flush();
		}
		finally {
			if (fw != null) {
				fw.close();
			}
		}
	}

}
