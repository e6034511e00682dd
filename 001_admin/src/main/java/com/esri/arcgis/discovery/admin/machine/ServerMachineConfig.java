/*
 * Holds a machine's name, platform, port range and named ports, and converts them to and from a
 * ServerMachine XML element. toXML writes one child element for each scalar field, plus a Ports
 * element with one Port per map entry: the entry's key goes in the name attribute and its number
 * in the text. xmlToServerMachineConfig reads that same layout back, so the two methods must
 * change together. The name and port bounds are fixed at construction, while the platform and the
 * port map can be replaced afterwards.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This machine's own configuration as a member of a site: its name, platform, the range its network
 * ports are taken from and the ports assigned to it by name. It is kept as XML in the etc folder.
 */
public class ServerMachineConfig {

    /**
     * These element and attribute names are shared by writer and reader; renaming one changes the
     * layout both sides expect, so XML written under the old name would no longer be found.
     */
    static final String SERVER_MACHINE = "ServerMachine";
    static final String MACHINE_NAME = "MachineName";
    static final String PLATFORM = "Platform";
    static final String PORT_RANGE_LOWER_BOUND = "PortRangeLowerBound";
    static final String PORT_RANGE_UPPER_BOUND = "PortRangeUpperBound";
    static final String PORTS = "Ports";
    static final String PORT = "Port";
    static final String NAME = "name";

    private final String machineName;
    private String platform;
    private final int portRangeLowerBound;
    private final int portRangeUpperBound;
    /**
     * Keyed by port name; as a HashMap it gives no fixed order, so the Port elements written by
     * toXML come out in no set sequence.
     */
    private Map<String, Integer> ports = new HashMap<String, Integer>();

    public ServerMachineConfig(String machineName, int portRangeLowerBound, int portRangeUpperBound) {
        this.machineName = machineName;
        this.portRangeLowerBound = portRangeLowerBound;
        this.portRangeUpperBound = portRangeUpperBound;
    }

    /** The names of the ports a machine needs: those of the site's app server. */
    public static Set<String> getAllPortNames() throws Exception {
        return AppServer.getInstance().getAllPortNames();
    }

    public String getMachineName() {
        return machineName;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getPortRangeLowerBound() {
        return portRangeLowerBound;
    }

    public int getPortRangeUpperBound() {
        return portRangeUpperBound;
    }

    /**
     * Returns the live map, not a copy: a caller's changes show up in this config and in the next
     * toXML.
     */
    public Map<String, Integer> getAllPorts() {
        return ports;
    }

    /**
     * Keeps the given map itself; later changes the caller makes to it are seen here too.
     */
    public void setAllPorts(Map<String, Integer> ports) {
        this.ports = ports;
    }

    public static Element toXML(ServerMachineConfig config, Document doc) {
        Element root = doc.createElement(SERVER_MACHINE);
        root.appendChild(XMLUtil.createElement(doc, MACHINE_NAME, config.machineName));
        root.appendChild(XMLUtil.createElement(doc, PLATFORM, config.platform));
        root.appendChild(XMLUtil.createElement(doc, PORT_RANGE_LOWER_BOUND, String.valueOf(config.portRangeLowerBound)));
        root.appendChild(XMLUtil.createElement(doc, PORT_RANGE_UPPER_BOUND, String.valueOf(config.portRangeUpperBound)));
        Element ports = doc.createElement(PORTS);
        for (Map.Entry<String, Integer> port : config.ports.entrySet()) {
            Element element = XMLUtil.createElement(doc, PORT, String.valueOf(port.getValue()));
            element.setAttribute(NAME, port.getKey());
            ports.appendChild(element);
        }
        root.appendChild(ports);
        return root;
    }

    /**
     * MachineName, both port bounds, Platform and Ports must all be present, because text and the
     * Ports lookup take the first match with get(0). The bounds go through Integer.parseInt, which
     * does not trim: text "8080" gives 8080, but " 8080 " from indented XML throws
     * NumberFormatException.
     */
    public static ServerMachineConfig xmlToServerMachineConfig(Element root) {
        ServerMachineConfig config = new ServerMachineConfig(text(root, MACHINE_NAME),
                Integer.parseInt(text(root, PORT_RANGE_LOWER_BOUND)), Integer.parseInt(text(root, PORT_RANGE_UPPER_BOUND)));
        config.platform = text(root, PLATFORM);
        // Only the first Ports element is read. Each Port inside it maps its name attribute to its
        // text parsed as an integer, and a repeated name keeps the last value.
        for (Element port : XMLUtil.getChildElements(XMLUtil.getChildElements(root, PORTS).get(0), PORT)) {
            config.ports.put(port.getAttribute(NAME), Integer.valueOf(port.getTextContent()));
        }
        return config;
    }

    /**
     * Text of the first child element with that name; any later elements with the same name are
     * ignored.
     */
    private static String text(Element parent, String name) {
        return XMLUtil.getChildElements(parent, name).get(0).getTextContent();
    }
}
