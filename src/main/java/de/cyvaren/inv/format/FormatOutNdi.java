/*
 * Builds an Inventory XML document that describes an Oracle host and its query results, then
 * writes it to a file. Callers start with toXmlBegin, which creates the document and its single
 * Inventory root. toXmlAppend then adds one Hardware element per result column under that root.
 * toXmlEnd serialises the document with an Inventory doctype, but only when at least one Hardware
 * element was appended. Both later steps find the root through findInventoryNode, so they need a
 * document made by toXmlBegin.
 */
package de.cyvaren.inv.format;

import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.Throw;
import de.cyvaren.inv.tool.sql.MetaInf;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormatOutNdi {

	public static Document toXmlBegin(FormatAuthXml auth, String oracleHost, String domain) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
		  docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Throw.it(e);
		}
		Document doc = docBuilder.newDocument();

        String IPV4_REGEX =
        "^(" +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
         ")$";
        Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEX);
        // a plain IPv4 address must not be split into host and domain parts
        if(IPV4_PATTERN.matcher(oracleHost).matches()) {
        	oracleHost = oracleHost.replace(".", "-");
        }
		// prepare other extracted properties
		String[] fqdn = oracleHost.split("\\.");
		// machineName is the first dot-separated label; the else branch is reached only when split
		// returns no pieces, as for a host made only of dots.
		String machineName = null;
		if(fqdn.length > 0) {
			machineName = fqdn[0];
		} else {
			machineName = oracleHost;
		}
		// Both values get the instance as a prefix; instance "ORCL" with host "db1.corp.local"
		// gives MachineName "ORCL-db1" and Scope "ORCL-db1.corp.local".
		machineName = auth.instance.concat("-").concat(machineName);
		oracleHost = auth.instance.concat("-").concat(oracleHost);
		// "Root" Node
		Element inventoryElement = doc.createElement("Inventory");
			inventoryElement.setAttribute("Tracker", "10.4");
			inventoryElement.setAttribute("Audience", "Machine");
			inventoryElement.setAttribute("Scope", oracleHost);
			inventoryElement.setAttribute("MachineName", machineName);
			inventoryElement.setAttribute("UserName", auth.instance);
			// A non-empty domain argument is used as given; otherwise the labels after the first
			// are rejoined, so "db1.corp.local" yields "corp.local", and a single-label host
			// leaves no Domain attribute.
			if(Str.isEmpty(domain)) {
				if(fqdn.length > 1) {
					domain = fqdn[1];
					int l = fqdn.length;
					for(int i = 2; i < l; i++) {
						domain = new StringBuffer().append(domain).append('.').append(fqdn[i]).toString();
					}
				}
			}
			if(!Str.isEmpty(domain)) {
				inventoryElement.setAttribute("Domain", domain);
			}
			// The timestamp uses the JVM's default time zone: four-digit year, month and day, a
			// literal T, then 24-hour hours, minutes and seconds with no separators.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			inventoryElement.setAttribute("DateTime", sdf.format(new Date()));
			inventoryElement.setAttribute("Type", "Full");
		doc.appendChild(inventoryElement);

		return doc;
	}

	public static String toXmlEnd(Document doc, String fileName) {
		// When no Hardware child exists, nothing is written and null is returned. The document
		// must come from toXmlBegin, because findHardwareNode reads the children of the Inventory
		// root.
		if(findHardwareNode(doc) == null) { return null; }
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			Throw.it(e);
		}
		DOMSource source = new DOMSource(doc);
		// Relative names resolve against the working directory; the returned name tells the caller
		// which file was produced.
		StreamResult result = new StreamResult(new File(fileName));

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// With these properties the output carries a DOCTYPE declaration with public id
		// "Inventory" and system id "inventory.dtd".
		transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "Inventory");
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "inventory.dtd");

		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			Throw.it(e);
		}
		return fileName;
	}

	/**
	 * data is a list of rows, each a List of cell values indexed by column, and every row after
	 * row 0 needs at least getColumnCount() cells. Column names, types and lengths come from
	 * metaInf by the same index j, and queryName becomes the Class attribute of every Hardware
	 * element added.
	 */
	public static Document toXmlAppend(Document doc, List data, MetaInf metaInf, String queryName) throws IOException {
		Node inventoryElement = findInventoryNode(doc);
		int col = metaInf.getColumnCount();
		// "Hardware" Node per column
		for(int j = 0; j < col; j++) {
			Element hardwareElement = doc.createElement("Hardware");
				hardwareElement.setAttribute("Class", queryName);
				hardwareElement.setAttribute("Name",  (String)metaInf.getColumnNames().get(j));
				inventoryElement.appendChild(hardwareElement);
				Element propertyTypeElement = doc.createElement("Property");
					propertyTypeElement.setAttribute("Name", "TYPE");
					propertyTypeElement.setAttribute("Value", (String)metaInf.getColumnTypes().get(j));
					hardwareElement.appendChild(propertyTypeElement);
				Element propertyLengthElement = doc.createElement("Property");
					propertyLengthElement.setAttribute("Name", "Length");
					propertyLengthElement.setAttribute("Value", metaInf.getColumnLengths().get(j).toString());
					hardwareElement.appendChild(propertyLengthElement);
				// populate columns with values, skipping the first row
				int l = data.size();
				// Example: data holding a header row and two value rows gives each column value
				// Properties named "1" and "2"; String.valueOf writes a null cell as "null".
				for(int k = 1; k < l; k++) {
					Element propertyValueElement = doc.createElement("Property");
					propertyValueElement.setAttribute("Name", String.valueOf(k));
					propertyValueElement.setAttribute("Value", String.valueOf(((List)data.get(k)).get(j)));
					hardwareElement.appendChild(propertyValueElement);
				}
		}

		return doc;
	}

	/**
	 * Scans only the document's direct children, where the root element sits; returns null when no
	 * Inventory root exists.
	 */
	private static Node findInventoryNode(Document doc) {
		Node inventoryElement = null;
		// root of the XML document
		NodeList childNodes = doc.getChildNodes();
		int l = childNodes.getLength();
		for(int i = 0; i < l; i++) {
			Node el = childNodes.item(i);
			if(Inventory.equals(el.getNodeName())) {
				inventoryElement = el;
				break;
			}
		}
		return inventoryElement;
	}

	/**
	 * Returns the first Hardware child of the Inventory root, or null when none has been appended
	 * yet.
	 */
	private static Node findHardwareNode(Document doc) {
		Node inventoryElement = findInventoryNode(doc);
		Node hardwareElement = null;
		NodeList childNodes = inventoryElement.getChildNodes();
		int l = childNodes.getLength();
		for(int i = 0; i < l; i++) {
			Node el = childNodes.item(i);
			if(Hardware.equals(el.getNodeName())) {
				hardwareElement = el;
				break;
			}
		}
		return hardwareElement;
	}

	/**
	 * These names are matched by the lookup helpers and must equal the names passed to
	 * createElement above.
	 */
	private final static String Inventory = "Inventory";
	private final static String Hardware = "Hardware";
}
