/*
 * Narrows a list of FormatAuthXml database entries by a pattern entry whose server, instance, port
 * or user may contain wildcard symbols. isWildcard decides per field whether a value has pattern
 * symbols and converts through Str.toPattern. iterateWildcards then recurses through the fields in
 * a fixed order (server, instance, port, user), filtering once for each wildcard field and leaving
 * the list untouched for plain fields.
 */
package de.cyvaren.inv.flow;

import de.cyvaren.inv.format.FormatAuthXml;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.exception.NoopException;

import java.util.ArrayList;
import java.util.List;

public class WildcardsProcess {

    public static boolean isWildcard(FormatAuthXml formatAuthXml) {

	return isWildcard(FormatAuthXml.Field.SERVER, formatAuthXml.server) ||
	       isWildcard(FormatAuthXml.Field.INSTANCE, formatAuthXml.instance) ||
	       isWildcard(FormatAuthXml.Field.PORT, formatAuthXml.port) ||
	       isWildcard(FormatAuthXml.Field.USER, formatAuthXml.user);

    }

    /**
     * Rejects any Field other than the four known constants; a value counts as a wildcard only
     * when it has pattern symbols and Str.toPattern returns non-null.
     */
    private static boolean isWildcard(FormatAuthXml.Field field, String val) {

	if (FormatAuthXml.Field.isUnknownField(field)) {
	    throw new NoopException("No such field in " + Str.shortName(field.getClass()) + " :" + field);
	}

	return Str.hasPatternSymbols(val) && Str.toPattern(val) != null;

    }

    /**
     * Starts the recursion at step 0; if no field is a wildcard the same list object comes back,
     * otherwise a newly built list.
     */
    public List iterateWildcards(FormatAuthXml pattern, List plainDatabases) {

	return iterateWildcards(pattern, plainDatabases, 0);
    }

    /**
     * caseCounter selects the field, 0 server, 1 instance, 2 port, 3 user, and 4 returns the
     * result; any other value throws NoopException. Entries must be FormatAuthXml, and a null
     * value in a filtered field throws NullPointerException.
     */
    private static List iterateWildcards(FormatAuthXml pattern, List plainDatabases, int caseCounter) {

	switch (caseCounter) {

	    case 0:
		if (isWildcard(FormatAuthXml.Field.SERVER, pattern.server)) {

		    List matchedDatabases = new ArrayList();

		    for (int i = 0, size = plainDatabases.size(); i < size; i++) {

			FormatAuthXml db = (FormatAuthXml) plainDatabases.get(i);

			// The raw pattern text is used as a Java regex, and an entry stays only when removing
			// its first match leaves nothing: with pattern db.*, server db01 stays, while xdb01
			// leaves x and is dropped.
			if (db.server.replaceFirst(pattern.server, "").length() == 0) {
			    matchedDatabases.add(db);
			}

		    }

		    plainDatabases = matchedDatabases;

		}

		return iterateWildcards(pattern, plainDatabases, ++caseCounter);
	    case 1:
		if (isWildcard(FormatAuthXml.Field.INSTANCE, pattern.instance)) {

		    List matchedDatabases = new ArrayList();

		    for (int i = 0, size = plainDatabases.size(); i < size; i++) {

			FormatAuthXml db = (FormatAuthXml) plainDatabases.get(i);

			if (db.instance.replaceFirst(pattern.instance, "").length() == 0) {
			    matchedDatabases.add(db);
			}

		    }

		    plainDatabases = matchedDatabases;

		}

		return iterateWildcards(pattern, plainDatabases, ++caseCounter);
	    case 2:
		if (isWildcard(FormatAuthXml.Field.PORT, pattern.port)) {

		    List matchedDatabases = new ArrayList();

		    for (int i = 0, size = plainDatabases.size(); i < size; i++) {

			FormatAuthXml db = (FormatAuthXml) plainDatabases.get(i);

			if (db.port.replaceFirst(pattern.port, "").length() == 0) {
			    matchedDatabases.add(db);
			}

		    }

		    plainDatabases = matchedDatabases;

		}

		return iterateWildcards(pattern, plainDatabases, ++caseCounter);
	    case 3:
		if (isWildcard(FormatAuthXml.Field.USER, pattern.user)) {

		    List matchedDatabases = new ArrayList();

		    for (int i = 0, size = plainDatabases.size(); i < size; i++) {

			FormatAuthXml db = (FormatAuthXml) plainDatabases.get(i);

			if (db.user.replaceFirst(pattern.user, "").length() == 0) {
			    matchedDatabases.add(db);
			}

		    }

		    plainDatabases = matchedDatabases;

		}

		return iterateWildcards(pattern, plainDatabases, ++caseCounter);
	    case 4:
		return plainDatabases;

	    default:
		throw new NoopException();

	}

    }

}
