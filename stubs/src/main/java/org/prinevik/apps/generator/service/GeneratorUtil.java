// Plain stand-in for the platform: app generator helpers (process package XPDL, activity
// mappings, new userview JSON, resource templates with ${{variable}} placeholders).
package org.prinevik.apps.generator.service;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.PackageActivityForm;
import org.prinevik.apps.app.model.PackageActivityPlugin;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GeneratorUtil {

    private static final String XPDL_NS = "http://www.wfmc.org/2002/XPDL1.0";

    public static void addFormMapping(AppDefinition appDef, PackageDefinition packageDef, String processDefId, String activityDefId, String formDefId) {
        PackageActivityForm form = new PackageActivityForm();
        form.setProcessDefId(processDefId);
        form.setActivityDefId(activityDefId);
        form.setFormId(formDefId);
        form.setType("SINGLE");
        packageDefinitionDao().addAppActivityForm(appDef.getAppId(), appDef.getVersion(), form);
    }

    public static void addToolMapping(AppDefinition appDef, PackageDefinition packageDef, String processDefId, String activityDefId, String pluginClassName, String propertiesJson) {
        PackageActivityPlugin plugin = new PackageActivityPlugin();
        plugin.setProcessDefId(processDefId);
        plugin.setActivityDefId(activityDefId);
        plugin.setPluginName(pluginClassName);
        plugin.setPluginProperties(propertiesJson);
        packageDefinitionDao().addAppActivityPlugin(appDef.getAppId(), appDef.getVersion(), plugin);
    }

    /** A package XPDL with no participants and no processes, its Id the app id. */
    public static String createProcessPackageXpdl(AppDefinition appDef) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElementNS(XPDL_NS, "Package");
            root.setAttribute("Id", appDef.getAppId());
            root.setAttribute("Name", appDef.getName());
            doc.appendChild(root);
            Element header = (Element) root.appendChild(doc.createElementNS(XPDL_NS, "PackageHeader"));
            header.appendChild(doc.createElementNS(XPDL_NS, "XPDLVersion")).setTextContent("1.0");
            for (String name : new String[]{"Participants", "WorkflowProcesses"}) {
                root.appendChild(doc.createElementNS(XPDL_NS, name));
            }
            return toXml(doc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the participants (a Participants element) the package lacks, by Id, and puts the
     * WorkflowProcess in place of the package's process with the same Id.
     */
    public static String addParticipantsAndProcessXmlToXpdl(String xmlParticipants, String xmlWorkflowProcess, String xpdl) {
        try {
            Document doc = parse(xpdl);
            Element root = doc.getDocumentElement();
            Element participants = child(root, "Participants", "WorkflowProcesses");
            Element list = first(fragment(xmlParticipants, root.getNamespaceURI()), "Participants");
            NodeList items = list != null ? list.getElementsByTagNameNS("*", "Participant") : null;
            for (int i = 0; items != null && i < items.getLength(); i++) {
                Element p = (Element) items.item(i);
                if (p.getParentNode() == list && byId(participants, "Participant", p.getAttribute("Id")) == null) {
                    participants.appendChild(doc.importNode(p, true));
                }
            }
            Element process = first(fragment(xmlWorkflowProcess, root.getNamespaceURI()), "WorkflowProcess");
            if (process != null) {
                Element processes = child(root, "WorkflowProcesses", "ExtendedAttributes");
                Element old = byId(processes, "WorkflowProcess", process.getAttribute("Id"));
                if (old != null) {
                    processes.removeChild(old);
                }
                processes.appendChild(doc.importNode(process, true));
            }
            return toXml(doc);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String createNewUserviewJson(String uid, String name, String desc) {
        JSONObject properties = new JSONObject().put("id", uid).put("name", name).put("description", desc)
                .put("welcomeMessage", "").put("logoutText", "Logout").put("footerMessage", "");
        JSONObject setting = new JSONObject().put("className", "org.prinevik.apps.userview.model.UserviewSetting")
                .put("properties", new JSONObject().put("theme", new JSONObject().put("className", "").put("properties", new JSONObject())));
        return new JSONObject().put("className", "org.prinevik.apps.userview.model.Userview").put("properties", properties)
                .put("setting", setting).put("categories", new JSONArray()).toString();
    }

    /** "v", or "v2", "v3"… when taken in the app. */
    public static String getFirstAvailableUserviewId(AppDefinition appDef) {
        UserviewDefinitionDao dao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
        String id = "v";
        for (int i = 2; dao.loadById(id, appDef) != null; i++) {
            id = "v" + i;
        }
        return id;
    }

    /**
     * The plugin's resource (with @@key@@ messages translated) where ${{name}} takes the
     * variable, else the plugin property, of that name (escaped in escapeFormat when given);
     * "[variable]" in a property value takes the raw variable.
     */
    public static String processResourceFile(Plugin plugin, String resourcePath, Object[] arguments, String messageBundle, Map<String, String> variables, String escapeFormat) {
        String content = AppUtil.readPluginResource(plugin.getClass().getName(), resourcePath, arguments, false, messageBundle);
        if (content == null) {
            return "";
        }
        for (Map.Entry<String, String> e : variables.entrySet()) {
            content = content.replace("${{" + e.getKey() + "}}", escape(e.getValue(), escapeFormat));
        }
        if (plugin instanceof PropertyEditable) {
            PropertyEditable editable = (PropertyEditable) plugin;
            for (String key : editable.getProperties().keySet()) {
                if (content.contains("${{" + key + "}}")) {
                    String value = editable.getPropertyString(key);
                    for (Map.Entry<String, String> e : variables.entrySet()) {
                        value = value.replace("[" + e.getKey() + "]", e.getValue());
                    }
                    content = content.replace("${{" + key + "}}", escape(value, escapeFormat));
                }
            }
        }
        return content;
    }

    private static String escape(String value, String escapeFormat) {
        return escapeFormat != null ? StringUtil.escapeString(value, escapeFormat) : value;
    }

    private static PackageDefinitionDao packageDefinitionDao() {
        return (PackageDefinitionDao) AppUtil.getApplicationContext().getBean("packageDefinitionDao");
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String toXml(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** A markup fragment, parsed inside a wrapper that declares the package namespace as default. */
    private static Element fragment(String xml, String ns) throws Exception {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        String body = xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
        return parse("<wrapper xmlns=\"" + (ns != null ? ns : "") + "\">" + body + "</wrapper>").getDocumentElement();
    }

    private static Element first(Element parent, String localName) {
        NodeList nodes = parent != null ? parent.getElementsByTagNameNS("*", localName) : null;
        return nodes != null && nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static Element byId(Element parent, String localName, String id) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName()) && id.equals(((Element) n).getAttribute("Id"))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The root's child element of that name, created (before the "before" element, if any) when absent. */
    private static Element child(Element root, String localName, String before) {
        Element found = null;
        Element next = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                found = (Element) n;
            } else if (n instanceof Element && before.equals(n.getLocalName()) && next == null) {
                next = (Element) n;
            }
        }
        if (found == null) {
            found = root.getOwnerDocument().createElementNS(root.getNamespaceURI(), localName);
            root.insertBefore(found, next);
        }
        return found;
    }
}
