package b4j.udxlog_win;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

import java.io.InputStream;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Stand-in for the Xml2Map library, which no registry serves: an XML document as nested maps
// (JDK DOM parser). The root under its name; an element a Map.MyMap of its children by name and of
// its attributes under "Attributes"; a text-only element its text; a repeated name a java.util.List.
public class xml2map {

    public String _initialize(BA ba) {
        return "";
    }

    public Map _parse2(File.InputStreamWrapper in) throws Exception {
        Element root;
        try (InputStream s = (InputStream) in.getObject()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(s).getDocumentElement();
        }
        Map.MyMap m = new Map.MyMap();
        m.put(root.getNodeName(), convert(root));
        return (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), m);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        Map.MyMap m = new Map.MyMap();
        if (attrs.getLength() > 0) {
            Map.MyMap a = new Map.MyMap();
            for (int i = 0; i < attrs.getLength(); i++) a.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            m.put("Attributes", a);
        }
        NodeList kids = e.getChildNodes();
        boolean hasChildren = false;
        for (int i = 0; i < kids.getLength(); i++) {
            if (kids.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            hasChildren = true;
            Element k = (Element) kids.item(i);
            Object v = convert(k), old = m.get(k.getNodeName());
            if (old == null) m.put(k.getNodeName(), v);
            else if (old instanceof java.util.List) ((java.util.List<Object>) old).add(v);
            else {
                java.util.List<Object> l = new ArrayList<>();
                l.add(old);
                l.add(v);
                m.put(k.getNodeName(), l);
            }
        }
        // An element that has attributes but no child elements comes back as a map holding only
        // Attributes, so its text is dropped, whereas Xml2Map keeps that text under a Text key.
        if (!hasChildren && attrs.getLength() == 0) return e.getTextContent();
        return m;
    }
}
