// Stand-in for the Readium SDK's Java binding (org.readium.sdk.android.Package), whose native core
// can't be had: one package (OPF) of an .epub, read with java.util.zip and the DOM parser. Gives its
// metadata, its spine in reading order, its cover image, and its navigation tables, from the EPUB 3
// navigation document when the manifest has one, else from the EPUB 2 NCX that the spine names.
// Hrefs are relative to the OPF's folder (getBasePath()).
package org.readium.sdk.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.readium.sdk.android.components.navigation.NavigationElement;
import org.readium.sdk.android.components.navigation.NavigationPoint;
import org.readium.sdk.android.components.navigation.NavigationTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Package {
	private static final String OPS = "http://www.idpf.org/2007/ops";
	private static final String OPF = "http://www.idpf.org/2007/opf";
	private static final String DC = "http://purl.org/dc/elements/1.1/";
	private final ZipFile zip;
	private final String basePath;
	private final Element metadata;
	private final String uniqueIdentifier;
	private final List<SpineItem> spineItems = new ArrayList<SpineItem>();
	private final Map<String, NavigationTable> tables = new HashMap<String, NavigationTable>();
	private String coverHref;

	Package(ZipFile zip, String opfPath) throws Exception {
		this.zip = zip;
		basePath = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
		Element opf = parse(zip, opfPath).getDocumentElement();
		uniqueIdentifier = opf.getAttribute("unique-identifier");
		metadata = all(opf, "metadata").get(0);
		Map<String, Element> manifest = new HashMap<String, Element>();
		String navHref = null;
		for (Element item : all(opf, "item")) {
			manifest.put(item.getAttribute("id"), item);
			List<String> properties = Arrays.asList(item.getAttribute("properties").split("\\s+"));
			if (properties.contains("nav")) {
				navHref = item.getAttribute("href");
			}
			if (properties.contains("cover-image")) {
				coverHref = item.getAttribute("href");
			}
		}
		for (Element meta : all(metadata, "meta")) {
			Element item = manifest.get(meta.getAttribute("content"));
			if (coverHref == null && meta.getAttribute("name").equals("cover") && item != null) {
				coverHref = item.getAttribute("href");
			}
		}
		Element spine = all(opf, "spine").get(0);
		for (Element itemref : all(spine, "itemref")) {
			Element item = manifest.get(itemref.getAttribute("idref"));
			spineItems.add(new SpineItem(itemref.getAttribute("idref"), item.getAttribute("href"),
					item.getAttribute("media-type")));
		}
		if (navHref != null) {
			readNav(navHref);
		} else if (manifest.containsKey(spine.getAttribute("toc"))) {
			readNcx(manifest.get(spine.getAttribute("toc")).getAttribute("href"));
		}
		nameSpineItems(getTableOfContents(), getTableOfContents().getSourceHref());
	}

	static Document parse(ZipFile zip, String entryName) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// DTDs named by the documents are not fetched.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		InputStream in = zip.getInputStream(zip.getEntry(entryName));
		try {
			return builder.parse(in);
		} finally {
			in.close();
		}
	}

	/** The path of a target relative to the document at sourceHref, without its fragment. */
	static String resolve(String sourceHref, String href) {
		return URI.create(sourceHref).resolve(href).getPath();
	}

	private static List<Element> all(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** Child elements; a null localName takes every child but the nested lists ("ol"). */
	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null ? !"ol".equals(n.getLocalName())
					: localName.equals(n.getLocalName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private void readNav(String href) throws Exception {
		for (Element nav : all(parse(zip, basePath + href).getDocumentElement(), "nav")) {
			List<Element> heading = children(nav, null);
			String type = nav.getAttributeNS(OPS, "type");
			NavigationTable table = new NavigationTable(type,
					heading.isEmpty() ? "" : heading.get(0).getTextContent().trim(), href);
			for (Element ol : children(nav, "ol")) {
				readNavList(ol, table);
			}
			tables.put(type, table);
		}
	}

	private static void readNavList(Element ol, NavigationElement parent) {
		for (Element li : children(ol, "li")) {
			Element label = children(li, null).get(0);
			String title = label.getTextContent().trim();
			NavigationElement entry = "a".equals(label.getLocalName())
					? new NavigationPoint(title, label.getAttribute("href")) : new NavigationElement(title);
			for (Element sub : children(li, "ol")) {
				readNavList(sub, entry);
			}
			parent.appendChild(entry);
		}
	}

	private void readNcx(String href) throws Exception {
		Element ncx = parse(zip, basePath + href).getDocumentElement();
		for (Element navMap : children(ncx, "navMap")) {
			readNcxList(navMap, "navPoint", ncxTable("toc", navMap, href));
		}
		for (Element pageList : children(ncx, "pageList")) {
			readNcxList(pageList, "pageTarget", ncxTable("page-list", pageList, href));
		}
		for (Element navList : children(ncx, "navList")) {
			// An NCX names its other lists only by class or label.
			String kind = (navList.getAttribute("class") + " " + ncxLabel(navList)).toLowerCase(Locale.ROOT);
			String type = kind.contains("figure") ? "lof" : kind.contains("illustration") ? "loi"
					: kind.contains("table") ? "lot" : kind;
			readNcxList(navList, "navTarget", ncxTable(type, navList, href));
		}
	}

	private NavigationTable ncxTable(String type, Element list, String href) {
		NavigationTable table = new NavigationTable(type, ncxLabel(list), href);
		tables.put(type, table);
		return table;
	}

	private static String ncxLabel(Element e) {
		List<Element> labels = children(e, "navLabel");
		return labels.isEmpty() ? "" : labels.get(0).getTextContent().trim();
	}

	private static void readNcxList(Element parent, String tag, NavigationElement into) {
		for (Element target : children(parent, tag)) {
			NavigationPoint point = new NavigationPoint(ncxLabel(target),
					children(target, "content").get(0).getAttribute("src"));
			readNcxList(target, tag, point);
			into.appendChild(point);
		}
	}

	private void nameSpineItems(NavigationElement parent, String sourceHref) {
		for (NavigationElement e : parent.getChildren()) {
			if (e instanceof NavigationPoint) {
				String href = resolve(sourceHref, ((NavigationPoint) e).getContent());
				for (SpineItem item : spineItems) {
					if (item.title == null && item.getHref().equals(href)) {
						item.title = e.getTitle();
					}
				}
			}
			nameSpineItems(e, sourceHref);
		}
	}

	private NavigationTable table(String type) {
		NavigationTable table = tables.get(type);
		return table != null ? table : new NavigationTable(type, "", "");
	}

	public List<SpineItem> getSpineItems() {
		return spineItems;
	}

	public SpineItem getSpineItem(String idref) {
		for (SpineItem item : spineItems) {
			if (item.getIdRef().equals(idref)) {
				return item;
			}
		}
		return null;
	}

	public NavigationTable getTableOfContents() {
		return table("toc");
	}

	public NavigationTable getListOfFigures() {
		return table("lof");
	}

	public NavigationTable getListOfIllustrations() {
		return table("loi");
	}

	public NavigationTable getListOfTables() {
		return table("lot");
	}

	public NavigationTable getPageList() {
		return table("page-list");
	}

	/** The OPF's folder inside the zip, with a trailing "/" (or "" at the root). */
	public String getBasePath() {
		return basePath;
	}

	/** The bytes of a resource by its href relative to the base path, or null when it is absent. */
	public byte[] getContent(String relativePath) {
		ZipEntry entry = zip.getEntry(basePath + relativePath);
		if (entry == null) {
			return null;
		}
		try {
			InputStream in = zip.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** The EPUB 3 cover-image item, else the item an EPUB 2 meta "cover" names, else null. */
	public byte[] getFileCover() {
		return coverHref == null ? null : getContent(coverHref);
	}

	private List<String> dc(String name) {
		List<String> list = new ArrayList<String>();
		NodeList nodes = metadata.getElementsByTagNameNS(DC, name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i).getTextContent().trim());
		}
		return list;
	}

	private String firstDc(String name) {
		List<String> list = dc(name);
		return list.isEmpty() ? "" : list.get(0);
	}

	/** The dc:title that an EPUB 3 meta refines with this title-type, or "". */
	private String refinedTitle(String titleType) {
		for (Element meta : all(metadata, "meta")) {
			if (meta.getAttribute("property").equals("title-type") && meta.getTextContent().trim().equals(titleType)) {
				for (Element title : all(metadata, "title")) {
					if (("#" + title.getAttribute("id")).equals(meta.getAttribute("refines"))) {
						return title.getTextContent().trim();
					}
				}
			}
		}
		return "";
	}

	public String getTitle() {
		return firstDc("title");
	}

	public String getSubtitle() {
		return refinedTitle("subtitle");
	}

	public String getFullTitle() {
		String expanded = refinedTitle("expanded");
		return expanded.length() > 0 ? expanded : getTitle();
	}

	public String getPackageID() {
		for (Element identifier : all(metadata, "identifier")) {
			if (identifier.getAttribute("id").equals(uniqueIdentifier)) {
				return identifier.getTextContent().trim();
			}
		}
		return "";
	}

	public String getIsbn() {
		for (Element identifier : all(metadata, "identifier")) {
			String value = identifier.getTextContent().trim();
			if (identifier.getAttributeNS(OPF, "scheme").equalsIgnoreCase("isbn")) {
				return value;
			}
			if (value.toLowerCase(Locale.ROOT).startsWith("urn:isbn:")) {
				return value.substring(9);
			}
		}
		return "";
	}

	public String getLanguage() {
		return firstDc("language");
	}

	public String getCopyrightOwner() {
		return firstDc("rights");
	}

	public String getSource() {
		return firstDc("source");
	}

	public String getModificationDate() {
		for (Element meta : all(metadata, "meta")) {
			if (meta.getAttribute("property").equals("dcterms:modified")) {
				return meta.getTextContent().trim();
			}
		}
		return firstDc("date");
	}

	public List<String> getSubjects() {
		return dc("subject");
	}

	public List<String> getAuthorList() {
		return dc("creator");
	}
}
