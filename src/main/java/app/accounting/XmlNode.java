package app.accounting;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * Nodo de un documento XML leído (factura Facturae). Los caminos son nombres de elementos sin
 * prefijo de espacio de nombres, empezando por los hijos de este nodo: desde el documento,
 * ("Facturae","Invoices","Invoice").
 */
public class XmlNode {

	private final Node node;

	private XmlNode(Node node) {
		this.node = node;
	}

	/** Lee el fichero entero; un XML mal formado es un error con el nombre del fichero. */
	public XmlNode(File file) throws SQLException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Without namespace awareness getLocalName returns null and nameOf falls back to the
			// prefixed node name.
			f.setNamespaceAware(true);
			// A file with any DOCTYPE fails to parse and ends in the SQLException below. If the
			// parser lacks this feature, setFeature fails and every file is rejected the same way.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			node = f.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new SQLException("No se puede leer el fichero XML " + file.getName() + ": " + e.getMessage(), e);
		}
	}

	private static String nameOf(Node n) {
		// Example: "fe:Facturae" gives "Facturae", so any prefix matches. Namespace URIs are never
		// compared.
		String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		int colon = name.indexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}

	/** Todos los nodos al final del camino, en orden del documento. */
	public List<XmlNode> getNodes(String... path) {
		// An empty path returns this node itself. Each step keeps only direct element children, so
		// one missing name empties the result.
		List<Node> level = List.of(node);
		for (String name : path) {
			List<Node> next = new ArrayList<>();
			for (Node parent : level)
				for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
					if (c.getNodeType() == Node.ELEMENT_NODE && nameOf(c).equals(name))
						next.add(c);
			level = next;
		}
		List<XmlNode> result = new ArrayList<>(level.size());
		for (Node n : level)
			result.add(new XmlNode(n));
		return result;
	}

	/** El primer nodo al final del camino, o null si no lo hay. */
	public XmlNode getNode(String... path) {
		List<XmlNode> nodes = getNodes(path);
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	/** El texto del primer nodo del camino, sin espacios a los lados; null si no existe. */
	public String getValue(String... path) {
		XmlNode n = getNode(path);
		// Concatenates the text of all descendants.
		return n == null ? null : n.node.getTextContent().trim();
	}

	public XmlNode getChild(String... path) {
		return getNode(path);
	}

	public List<XmlNode> getChildren(String... path) {
		return getNodes(path);
	}

	public String getText(String... path) {
		return getValue(path);
	}

	/** Comprueba la firma XML del documento (InvoicePrinter la imprime). */
	public SignatureResult verifySignature() {
		return SignatureResult.verify(node);
	}
}
