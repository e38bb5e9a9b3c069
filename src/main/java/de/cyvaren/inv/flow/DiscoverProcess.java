/*
 * Collects databases from the tnsnames.ora files under every ORACLE_HOME that the oratab files
 * name, plus one home given in the arguments. init maps oratab ids to home lists, then parses each
 * home's tnsnames.ora. It drops entries already listed plainly and fills the credentials of the
 * rest from the first matching wildcard entry. done writes what missedTnsnamesDatabaseFound
 * collected to the path set by init, so init must run first.
 */
package de.cyvaren.inv.flow;

import de.cyvaren.inv.format.FormatArgs;
import de.cyvaren.inv.format.FormatAuthXml;
import de.cyvaren.inv.format.discover.FormatCredentialsMissed;
import de.cyvaren.inv.format.discover.FormatOratab;
import de.cyvaren.inv.format.discover.FormatTnsnames;
import de.cyvaren.inv.tool.IO;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.flow.Handle;
import de.cyvaren.inv.tool.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds databases in the tnsnames.ora files of the ORACLE_HOMEs that the oratab files list,
 * and collects those left without credentials.
 */
public class DiscoverProcess {

	/**
	 * Map key for the argsObj.orahome home; it replaces an oratab of the same id.
	 */
	public static final String ORAHOME_ID = "orahome";

	private final FormatCredentialsMissed credentialsMissed = new FormatCredentialsMissed();

	private String path;

	public List init(List plainDatabases, List patternDatabases, FormatArgs argsObj) {
		path = argsObj.path;

		// ORACLE_HOMEs by oratab id
		Map homes = new TreeMap();
		for (Iterator it = FormatOratab.PATHS.keySet().iterator(); it.hasNext();) {
			String oratabId = (String) it.next();
			File oratab = new File((String) FormatOratab.PATHS.get(oratabId), FormatOratab.FILENAME);
			if (oratab.exists()) {
				Log.log("Reading " + oratab.getPath());
				StringBuffer lines = new StringBuffer();
				String[] all = read(oratab).split(Str.LN_PAT);
				for (int i = 0; i < all.length; i++) {
					String line = Str.nil(all[i]);
					// Comment lines starting with # and lines that Str.nil turns into null are
					// dropped before parsing; an oratab with no lines left maps to an empty list.
					if (line != null && !line.startsWith("#")) {
						lines.append(line).append('\n');
					}
				}
				homes.put(oratabId, lines.length() > 0 ? FormatOratab.fromString(lines.toString()) : new ArrayList());
			}
		}
		if (Str.nil(argsObj.orahome) != null) {
			homes.put(ORAHOME_ID, Collections.singletonList(argsObj.orahome));
		}

		List found = new ArrayList();
		// The TreeMap gives the homes in sorted order of oratab id, so found keeps that order.
		for (Iterator it = homes.keySet().iterator(); it.hasNext();) {
			String oratabId = (String) it.next();
			List oracleHomes = (List) homes.get(oratabId);
			for (int i = 0, size = oracleHomes.size(); i < size; i++) {
				File tnsnames = new File(new File((String) oracleHomes.get(i), FormatTnsnames.PATH), FormatTnsnames.FILENAME);
				if (!tnsnames.exists()) {
					continue;
				}
				Log.log("Reading " + tnsnames.getPath());
				List databases = FormatTnsnames.fromString(read(tnsnames));
				for (int j = 0, count = databases.size(); j < count; j++) {
					FormatAuthXml db = (FormatAuthXml) databases.get(j);
					db.oratabId = oratabId;
					// There is no check against found itself, so one database listed in two
					// tnsnames files is added twice.
					if (!isListed(db, plainDatabases)) {
						credentials(db, patternDatabases);
						found.add(db);
					}
				}
			}
		}
		return found;
	}

	// a plain entry of auth.xml for the same server, instance and port
	private static boolean isListed(FormatAuthXml db, List plainDatabases) {
		for (int i = 0, size = plainDatabases.size(); i < size; i++) {
			FormatAuthXml plain = (FormatAuthXml) plainDatabases.get(i);
			if (Str.eq(plain.server, db.server) && Str.eq(plain.instance, db.instance) && Str.eq(plain.port, db.port)) {
				return true;
			}
		}
		return false;
	}

	// the credentials of the first wildcard entry that matches
	private static void credentials(FormatAuthXml db, List patternDatabases) {
		for (int i = 0, size = patternDatabases.size(); i < size; i++) {
			FormatAuthXml pattern = (FormatAuthXml) patternDatabases.get(i);
			// A pattern matches when iterateWildcards keeps the single database handed to it;
			// later patterns are not tried, and with no match the credential fields stay as
			// parsed.
			if (new WildcardsProcess().iterateWildcards(pattern, Collections.singletonList(db)).size() == 1) {
				db.user = pattern.user;
				db.pass = pattern.pass;
				db.sysdba = pattern.sysdba;
				return;
			}
		}
	}

	/**
	 * On a read error the exception goes to Handle.cont and an empty text is returned, which gives
	 * no tnsnames entries.
	 */
	private static String read(File f) {
		try {
			return IO.readString(f);
		} catch (IOException e) {
			Handle.cont(e);
			return "";
		}
	}

	public void missedTnsnamesDatabaseFound(FormatAuthXml db) {
		credentialsMissed.toXmlLazy(db);
	}

	public void done() {
		credentialsMissed.toXmlDo(path);
	}

}
