/*
 * Holds argument fields and writes a list of FormatAuthXml entries to an indented XML file named
 * by FormatAuthXml.FILE_NAME. The file has a body root, one Databases element, and one Database
 * element per entry. Each Database element's attributes are copied from the entry's fields, with
 * the password first passed through Encryption.encrypt. Parser and transformer failures are passed
 * to Throw.it.
 */
package de.cyvaren.inv.format;

import de.cyvaren.inv.encryption.Encryption;
import de.cyvaren.inv.tool.Throw;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FormatArgs {
	public String dbhost;
	public String sname;
	public String port;
	public String user;
	public String pass;
	public String path;
	public Boolean csv;
	public Boolean auth = Boolean.TRUE;
	public Boolean encryptquery = Boolean.FALSE;
	public String orahome;
	public String authPath;
	public Boolean silent = Boolean.FALSE;
	public String domain;
	public Boolean sysdba = Boolean.FALSE;

	/**
	 * Every list element must be a FormatAuthXml, or the cast throws ClassCastException; an empty
	 * list still writes the body and an empty Databases element.
	 */
	public static void toXml(List databases) throws IOException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;

		try {
			docBuilder = docFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			Throw.it(e);
		}

		Document doc = docBuilder.newDocument();
		Element bodyElement = doc.createElement("body");
		doc.appendChild(bodyElement);

		Element databasesElement = doc.createElement("Databases");
		bodyElement.appendChild(databasesElement);

		for (int i = 0, size = databases.size(); i < size; i++) {
			FormatAuthXml db = (FormatAuthXml) databases.get(i);
			Element e = doc.createElement("Database");
			e.setAttribute("HostName", db.server);
			e.setAttribute("Service", db.instance);
			// Concatenating with an empty string turns port into text whatever its type, since
			// setAttribute takes Strings.
			e.setAttribute("Port", "" + db.port);
			e.setAttribute("UserName", db.user);
			e.setAttribute("Password", Encryption.encrypt(db.pass));
			// String.valueOf writes true or false for a set flag and the text null for a null
			// value.
			e.setAttribute("AsSYSDBA", String.valueOf(db.sysdba));
			databasesElement.appendChild(e);
		}

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;

		try {
			transformer = transformerFactory.newTransformer();
		}
		catch (TransformerConfigurationException e) {
			Throw.it(e);
		}

		DOMSource source = new DOMSource(doc);
		// The path is relative, so the file is written in the working directory, replacing any
		// existing file there.
		StreamResult result = new StreamResult(new File(FormatAuthXml.FILE_NAME));
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		try {
			transformer.transform(source, result);
		}
		catch (TransformerException e) {
			Throw.it(e);
		}
	}

}
