/*
 * Loads the query definitions for the inventory run from query.xml or query.xml.enc in the working
 * directory. fromXml picks which file to read and turns it into a DOM through Encryption. It then
 * walks the children of the document's first node: the version of a Script element is logged, and
 * each Query inside a Queries element becomes one FormatQuery record. The records are returned in
 * document order.
 */
package de.cyvaren.inv.format;

import de.cyvaren.inv.encryption.Encryption;
import de.cyvaren.inv.encryption.EncryptionException;
import de.cyvaren.inv.flow.Flow;
import de.cyvaren.inv.tool.IO;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormatQuery {

	public static String FILE_NAME =  "query.xml";
	public static String FILE_NAME_ENCRYPTED =  "query.xml.enc";
	public static String HOSTNAME_QUERY_NAME = "RVSORACLE_INSTNAME_HOSTNAME";
	public static String HOSTNAME_QUERY_HOSTNAME = "RVSORACLE_HOSTNAME";

	public String scriptVersion;
	public String name;
	public String runIf;
	public String maxVersion;
	public String minVersion;
	public String lms;
	public String query;

	/**
	 * When query.xml exists it is first tried as plain XML and, on EncryptionException, as
	 * encrypted XML; query.xml.enc on its own is only tried as encrypted XML. Having both files,
	 * neither file or an unparsable one leads to Flow.usage. Any path that still leaves doc null
	 * ends in the RuntimeException below.
	 */
	public static List fromXml() throws IOException {
		List queries = new ArrayList();
		Document doc = null;
		File f = new File(FILE_NAME);
		if(f.exists()) {
			File f2 = new File(FILE_NAME_ENCRYPTED);
			if(f2.exists()) {
				Flow.usage("File \"" + FILE_NAME_ENCRYPTED + "\" must not reside in the same directory as file \"" + FILE_NAME + "\".");
			}
			String text = IO.readString(f);
			try {
				doc = Encryption.ensureXmlNotEncrypted(text);
				Log.logSilent("Successfully read non-encrypted " + FILE_NAME);
			} catch(EncryptionException e0) {
				try {
					doc = Encryption.ensureXmlEncrypted(text);
					Log.logSilent("Successfully read encrypted " + FILE_NAME);
				} catch (EncryptionException e) {
					Flow.usage("File " + FILE_NAME_ENCRYPTED + " must be either encrypted or unencrypted, and have a proper format.");
				}
			}
		} else {
			f = new File(FILE_NAME_ENCRYPTED);
			if(f.exists()) {
				String text = IO.readString(f);
				try {
					doc = Encryption.ensureXmlEncrypted(text);
				} catch (EncryptionException e) {
					Flow.usage("File " + FILE_NAME_ENCRYPTED + " must be encrypted and have a proper format.");
				}
			} else {
				Flow.usage("Either "+ FILE_NAME + " or " + FILE_NAME_ENCRYPTED + " is needed in a current directory!");
			}
		}
		if(doc == null) {
			throw new RuntimeException("Unable to read query.xml or query.xml.enc");
		}
		// get first entry as proxy for the total document
		Node node = doc.getFirstChild();
		if(node == null) {
			throw new RuntimeException("No body");
		}
		// more records inside
		NodeList listBody = node.getChildNodes();
		int lenBody = listBody.getLength();
		// record part
		for(int i = 0; i < lenBody; i++) {
			Node itemBody = listBody.item(i);
			String val = null;
			String attrName = null;
			// Node names are compared exactly, so whitespace text nodes and other elements between
			// the children are passed over.
			if("Script".equals(itemBody.getNodeName())) {
				 NamedNodeMap attrMap = itemBody.getAttributes();
				 	attrName = "version";
				 	val = Str.getAttributeOpt(attrMap, attrName);
				 	FormatQuery rec = new FormatQuery();
				 	rec.scriptVersion = Str.nil(val);
				 	Log.log("Using script version: " + rec.scriptVersion);
			}
			if("Queries".equals(itemBody.getNodeName())) {
				// more records inside
				NodeList listQueries = itemBody.getChildNodes();
				int lenQueries = listQueries.getLength();
				// record part
				for(int j = 0; j < lenQueries; j++) {
					Node itemQuery = listQueries.item(j);
					if("Query".equals(itemQuery.getNodeName())) {
						 FormatQuery rec = new FormatQuery();
						 NamedNodeMap attrMap = itemQuery.getAttributes();
						 	attrName = "name";
						 	// name is read with Str.getAttribute and checked by
						 	// Flow.ensureNonEmpty, while RunIf, minVersion, maxVersion and LMS are
						 	// read with getAttributeOpt and passed through Str.nil.
						 	val = Str.getAttribute(attrMap, attrName);
						 	rec.name = Flow.ensureNonEmpty(val, attrName);
						 	attrName = "RunIf";
						 	val = Str.getAttributeOpt(attrMap, attrName);
						 	rec.runIf = Str.nil(val);
						 	attrName = "minVersion";
						 	val = Str.getAttributeOpt(attrMap, attrName);
						 	rec.minVersion = Str.nil(val);
						 	attrName = "maxVersion";
						 	val = Str.getAttributeOpt(attrMap, attrName);
						 	rec.maxVersion = Str.nil(val);
						 	attrName = "LMS";
						 	val = Str.getAttributeOpt(attrMap, attrName);
						 	rec.lms = Str.nil(val);
						 // The query text is the value of the Query element's first child, such as
						 // its text or CDATA node.
						 itemQuery = itemQuery.getFirstChild();
						 	rec.query = Str.nil(itemQuery.getNodeValue());
					 	queries.add(rec);
					}
				}
			}
		}
		return queries;
    }

}
