/*
 * Gathers auth records for database instances whose credentials were missed and writes them as
 * Discovery XML files, one for each oratab ID. toXmlLazy may be called from several threads; each
 * call appends a record under a private lock. toXmlDo later copies the collected records, groups
 * them by oratab ID and then by instance name, and hands each group to toXml. toXml builds a
 * Discovery document with one Device per instance and writes it under path. Records are never
 * removed, so every call to toXmlDo writes all records gathered so far.
 */
package de.cyvaren.inv.format.discover;

import de.cyvaren.inv.format.FormatAuthXml;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.Throw;
import de.cyvaren.inv.tool.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class FormatCredentialsMissed {

	/**
	 * Only stores the record; nothing is written until toXmlDo runs.
	 */
	public void toXmlLazy(FormatAuthXml missed) {
		synchronized(this.lock) {
			this.allMissed.add(missed);
		}
	}

	public void toXmlDo(String path) {
		// snapshot of the collected records
		FormatAuthXml[] allMissed;
		// Copying under the lock lets grouping and file writing run without holding it, so
		// toXmlLazy callers are not blocked meanwhile.
		synchronized(this.lock) {
			allMissed = new FormatAuthXml[this.allMissed.size()];
			int l = allMissed.length;
			for(int i = 0; i < l; i++) {
				allMissed[i] = (FormatAuthXml) this.allMissed.get(i);
			}
		}
		// With no records, no file is written and nothing is logged.
		if(allMissed.length == 0) { return; }
		// Map by oratab ID
		Map byOratabId = new HashMap();
		int l = allMissed.length;
		for(int i = 0; i < l; i++) {
			FormatAuthXml rec = allMissed[i];
			String oratabId = rec.oratabId;
			if(!byOratabId.containsKey(oratabId)) {
				byOratabId.put(oratabId, new ArrayList());
			}
			List records = (List) byOratabId.get(oratabId);
			records.add(rec);
		}
		// Map by instance name
		Map byOratabIdByInstance = new HashMap();
		for (Iterator it = byOratabId.keySet().iterator(); it.hasNext();) {
			String oratabId = (String) it.next();
			List authRecords = (List) byOratabId.get(oratabId);
			Map byInstance = new HashMap();
			int l1 = authRecords.size();
			for(int i = 0; i < l1; i++) {
				FormatAuthXml authRec = (FormatAuthXml) authRecords.get(i);
				// A later record with the same instance name replaces the earlier one, so each
				// instance appears once per file.
				byInstance.put(authRec.instance, authRec);
			}
			byOratabIdByInstance.put(oratabId, byInstance);
		}
		// Create XML file per oratab ID
		for (Iterator it = byOratabIdByInstance.keySet().iterator(); it.hasNext();) {
			String oratabId = (String) it.next();
			Log.log("Some credentials missed in auth.xml, will generate file " + fileName(path, oratabId));
			toXml(path, oratabId, (Map)byOratabIdByInstance.get(oratabId));
		}
	}

	/**
	 * content maps each instance name to its auth record, and each entry becomes a Device whose
	 * name and host come from server. For example, port "1521" gives a listener service named
	 * "listener_on_1521". That service holds PORT, HOST and PROTOCOL properties and a nested
	 * database service named by tnsnamesInstanceName.
	 */
	private void toXml(String path, String oratabId, Map content) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Throw.it(e);
		}
		Document doc = docBuilder.newDocument();
		Element discoveryEl = doc.createElement("Discovery");
		discoveryEl.setAttribute("ServerUID", "CoreDS");
		discoveryEl.setAttribute("Version", "10.0");
		discoveryEl.setAttribute("Oracle", "true");
		doc.appendChild(discoveryEl);
		Element administractionAccountsEl = doc.createElement("AdministractionAccounts");
		discoveryEl.appendChild(administractionAccountsEl);
		Element administractionAccountsRecord = doc.createElement("AdministractionAccount");
		administractionAccountsRecord.setAttribute("LogicalAccountName", "Distribution Scheduled Task User");
		administractionAccountsEl.appendChild(administractionAccountsRecord);
		Element devicesEl = doc.createElement("Devices");
		discoveryEl.appendChild(devicesEl);
		for (Iterator it = content.keySet().iterator(); it.hasNext();) {
			String instanceName = (String) it.next();
			FormatAuthXml authRec = (FormatAuthXml)content.get(instanceName);
				Element deviceEl = doc.createElement("Device");
				deviceEl.setAttribute("DeviceName", authRec.server);
				deviceEl.setAttribute("DNSFullName", authRec.server);
				deviceEl.setAttribute("NTDomainName", "oracle_database");
				deviceEl.setAttribute("IPAddress", "");
				deviceEl.setAttribute("LastDataSourceName", "CoreDS");
				deviceEl.setAttribute("CanAdminister", "true");
				deviceEl.setAttribute("LastDataSourceType", "ManageSoft Discovery Agent");
				deviceEl.setAttribute("DeviceRole", "1");
				devicesEl.appendChild(deviceEl);
					Element knownServiceEl = doc.createElement("KnownService");
					knownServiceEl.setAttribute("Vendor", "Oracle");
					knownServiceEl.setAttribute("Type", "Oracle Listener");
					knownServiceEl.setAttribute("Version", "");
					knownServiceEl.setAttribute("Name", new StringBuffer().append("listener_on_").append(authRec.port).toString());
					deviceEl.appendChild(knownServiceEl);
						Element addressEl = doc.createElement("Address");
						addressEl.setAttribute("Name", "TCP");
						knownServiceEl.appendChild(addressEl);
							Element propertyEl = doc.createElement("Property");
							propertyEl.setAttribute("Name", "PORT");
							propertyEl.setAttribute("Value", authRec.port);
							addressEl.appendChild(propertyEl);
							propertyEl = doc.createElement("Property");
							propertyEl.setAttribute("Name", "HOST");
							propertyEl.setAttribute("Value", authRec.server);
							addressEl.appendChild(propertyEl);
							propertyEl = doc.createElement("Property");
							propertyEl.setAttribute("Name", "PROTOCOL");
							propertyEl.setAttribute("Value", "TCP");
							addressEl.appendChild(propertyEl);
						Element knownServiceInnerEl = doc.createElement("KnownService");
						knownServiceInnerEl.setAttribute("Vendor", "Oracle");
						knownServiceInnerEl.setAttribute("Type", "Oracle Database");
						knownServiceInnerEl.setAttribute("Version", "");
						knownServiceInnerEl.setAttribute("Name", authRec.tnsnamesInstanceName);
						knownServiceEl.appendChild(knownServiceInnerEl);
		}
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			Throw.it(e);
		}
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(fileName(path, oratabId)));
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			Throw.it(e);
		}
	}

	/**
	 * A null path puts the file in the working directory as the oratab ID plus ".xml", e.g.
	 * "ora1.xml"; otherwise path first goes through Str.withTail with "/". A null oratabId yields
	 * "null.xml", because StringBuffer appends a null String as "null".
	 */
	private static String fileName(String path, String oratabId) {
		return new StringBuffer()
			.append(path != null ? Str.withTail(path, "/") : "")
			.append(oratabId)
			.append(".xml")
			.toString();
	}

	/**
	 * Guards allMissed, which is shared by threads calling toXmlLazy and toXmlDo.
	 */
	private final Object lock = new Object();
	private List allMissed = new ArrayList();

}
