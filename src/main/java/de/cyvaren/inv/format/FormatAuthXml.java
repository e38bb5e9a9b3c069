/*
 * Models one database login entry from an XML auth file and writes status changes back to that
 * same file. fromXml parses the file, keeps the DOM and its path in static fields, and turns each
 * Database element into an entry with a decrypted password. toXml works only after a successful
 * fromXml: it matches cached elements to entries by server, instance, user and port and rewrites
 * the file with updated Status attributes. equals and hashCode use just those four fields, which
 * lets toXml find entries through List.contains and indexOf.
 */
package de.cyvaren.inv.format;

import de.cyvaren.inv.encryption.Encryption;
import de.cyvaren.inv.encryption.EncryptionException;
import de.cyvaren.inv.flow.Flow;
import de.cyvaren.inv.sql.Oracle;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.Throw;
import de.cyvaren.inv.tool.exception.RtException;
import de.cyvaren.inv.tool.flow.Handle;
import de.cyvaren.inv.tool.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FormatAuthXml {

    /**
     * Default path for fromXml(); being relative, java.io.File resolves it against the working
     * directory, and as a non-final field it can be reassigned.
     */
    public static String FILE_NAME = "auth.xml";
    public String server;
    public String instance;
    public String user;

    public FormatAuthXml() {

    }

    public FormatAuthXml(String server, String instance, String user, String port) {
        this.server = server;
        this.instance = instance;
        this.user = user;
        this.port = port;
    }

    /**
     * Fixed set of field identifiers compared by identity; the private constructor limits the set
     * to the four constants in allFields.
     */
    public static class Field {

        private final String name;
        public static final Field SERVER = new Field("server");
        public static final Field INSTANCE = new Field("instance");
        public static final Field PORT = new Field("port");
        public static final Field USER = new Field("user");

        private static final Field[] allFields = {SERVER, INSTANCE, PORT, USER};

        private Field(String name) {
            this.name = name;
        }

        /**
         * Identity check against allFields, so only the four constants count as known and null
         * returns true.
         */
        public static boolean isUnknownField(Field field) {
            for (int i = 0; i < allFields.length; i++) {
                if (allFields[i] == field) {
                    return false;
                }
            }

            return true;
        }

        public String toString() {
            return name;
        }
    }
    /**
     * Holds -1 until a constructor sets it or fromXml reads the Port attribute.
     */
    public String port = "-1";
    public String pass;
    public boolean sysdba = false;
    public String oratabId;
    public String tnsnamesInstanceName;
    public String status;

    public boolean canEqual(Object o) {
        return (o != null) && getClass().equals(o.getClass());
    }

    /**
     * Ignores pass, sysdba, oratabId, tnsnamesInstanceName and status; canEqual demands the exact
     * same class. Ports are compared after concatenation with an empty string, so a null port
     * compares as the text null.
     */
    public boolean equals(Object o) {
        if ((o != null) && ((o instanceof FormatAuthXml)) && canEqual(o)) {
            FormatAuthXml node = (FormatAuthXml) o;
            return (Str.eq(server, node.server)) && (Str.eq(instance, node.instance)) && (Str.eq(user, node.user)) && (Str.eq("" + port, "" + node.port));
        } else {
            return false;
        }
    }

    /**
     * Combines the same four fields as equals, and throws NullPointerException if any is null, as
     * with a no-arg instance whose fields are not yet set.
     */
    public int hashCode() {
        return 27 * (23 * (27 * (23 * server.hashCode() + 37) + instance.hashCode()) + user.hashCode()) + port.hashCode();
    }


    public String toString() {
        return "{server:" + server + ",instance:" + instance + ",port:" + port + ",user:" + user + "}";
    }

    public static List fromXml() {
        return fromXml(FILE_NAME);
    }

    private static Document parsedAuthXml;
    private static String parsedAuthPath;

    /**
     * A missing file logs a warning and returns an empty list without changing the cached
     * document. Parse errors go to Handle.exit; if that returns, doc stays null and a
     * RuntimeException follows.
     */
    public static List fromXml(String authPath) {
        List databases = new ArrayList();
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // no DOCTYPE, so no external entities can be pulled in
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (final ParserConfigurationException e) {
            // parser lacks the feature; keep its defaults
        }
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (final ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

        Document doc = null;
        try {
            File f = new File(authPath);
            if (!f.exists()) {
                Log.warn(authPath + " does not exists!");
                return new ArrayList();
            }
            doc = builder.parse(f);
        } catch (SAXException e) {
            Handle.exit(e);
        } catch (IOException e) {
            Handle.exit(e);
        }

        if (doc == null) {
            throw new RuntimeException("Unable to parse " + authPath);
        }

        // The document's first child node is taken as the container whose Databases children are
        // scanned.
        final Node node = doc.getFirstChild();
        if (node == null) {
            throw new RuntimeException("No body");
        }

        // Cached only after a parse that produced a first child; toXml later writes to this path.
        parsedAuthXml = doc;
        parsedAuthPath = authPath;

        final NodeList listBody = node.getChildNodes();
        for (int i = 0, lenBody = listBody.getLength(); i < lenBody; i++) {
            Node itemBody = listBody.item(i);

            if (!"Databases".equals(itemBody.getNodeName())) {
                continue;
            }

            NodeList listDatabases = itemBody.getChildNodes();
            for (int j = 0, lenDatabases = listDatabases.getLength(); j < lenDatabases; j++) {
                Node itemDatabases = listDatabases.item(j);
                if (!"Database".equals(itemDatabases.getNodeName())) {
                    continue;
                }
                FormatAuthXml n = new FormatAuthXml();

                NamedNodeMap attrMap = itemDatabases.getAttributes();
                // HostName, Service, Port, UserName and Password are required through
                // Flow.ensureNonEmpty, while AsSYSDBA and Status are optional.
                String attrName = "HostName";
                String val = Str.getAttribute(attrMap, attrName);
                n.server = Flow.ensureNonEmpty(val, attrName);
                attrName = "Service";
                val = Str.getAttribute(attrMap, attrName);
                n.instance = Flow.ensureNonEmpty(val, attrName);
                attrName = "Port";
                val = Str.getAttribute(attrMap, attrName);
                n.port = Flow.ensureNonEmpty(val, attrName);

                attrName = "UserName";
                val = Str.getAttribute(attrMap, attrName);
                n.user = Flow.ensureNonEmpty(val, attrName);
                attrName = "Password";
                val = Str.getAttribute(attrMap, attrName);
                n.pass = Flow.ensureNonEmpty(val, attrName);
                // If decryption fails with EncryptionException, the stored text is kept as the
                // password and a warning names the connection.
                try {
                    n.pass = Encryption.decrypt(n.pass);
                } catch (EncryptionException e) {
                    Log.warn("Password was stored in unencrypted form for: " + Oracle.getUri(n));
                } catch (UnsupportedEncodingException e) {
                    throw new RtException(e);
                }
                attrName = "AsSYSDBA";
                val = Str.getAttributeOpt(attrMap, attrName);
                // Case-insensitive: TRUE or True gives true, any other present value such as yes
                // gives false, and an absent attribute keeps the default false.
                n.sysdba = val != null ? Boolean.valueOf(val.toLowerCase()).booleanValue() : n.sysdba;
                n.status = Str.getAttributeOpt(attrMap, "Status");
                databases.add(n);
            }
        }
        if (databases.size() == 0) {
            Log.warn("No any databases specified in " + authPath);
        }
        return databases;
    }

    /**
     * Returns without writing when no document is cached or it has no Database elements;
     * getElementsByTagName searches the whole document, not only Databases children.
     */
    public static void toXml(List authXmlDatabases) {

        if (parsedAuthXml == null) {
            return;
        }

        NodeList databaseItems = parsedAuthXml.getElementsByTagName("Database");
        int databaseItemsLength = databaseItems.getLength();
        if (databaseItemsLength == 0) {
            return;
        }

        for (int k = 0; k < databaseItemsLength; k++) {
            Node itemDatabase = databaseItems.item(k);
            NamedNodeMap attrMap = itemDatabase.getAttributes();

            // The constructor takes server, instance, user, port, so UserName is passed before
            // Port; the lookup key carries no password or status.
            FormatAuthXml temp = new FormatAuthXml(
                    Str.getAttribute(attrMap, "HostName"),
                    Str.getAttribute(attrMap, "Service"),
                    Str.getAttribute(attrMap, "UserName"),
                    Str.getAttribute(attrMap, "Port")
            );

            // Matching uses equals on the four key fields; with duplicates, indexOf picks the
            // first equal entry, and a null status leaves the element's existing attribute as it
            // is.
            if (authXmlDatabases.contains(temp)) {


                FormatAuthXml authXmlDatabase = (FormatAuthXml) authXmlDatabases.get(authXmlDatabases.indexOf(temp));

                if (authXmlDatabase.status != null) {
                    Log.log("Updating status for database " + authXmlDatabase + " in " + parsedAuthPath);
                    Attr statusAttribute = parsedAuthXml.createAttribute("Status");
                    statusAttribute.setValue(authXmlDatabase.status);
                    attrMap.setNamedItem(statusAttribute);

                }

            }

        }

        // The whole cached document is rewritten with indentation whenever a Database element
        // exists, even if no status changed; failures are passed to Throw.it.
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(parsedAuthXml);
            StreamResult result = new StreamResult(new File(parsedAuthPath));
            transformer.transform(source, result);
        } catch (Exception e) {
            Throw.it(e);
        }
    }

}
