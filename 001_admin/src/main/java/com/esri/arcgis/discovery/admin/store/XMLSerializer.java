/*
 * Builds Folder and Service objects from DOM elements by reading their named child elements. A
 * service is first created from the type info its provider registers for the type, or from a bare
 * type info when none is registered. After that, text fields are set from their elements even when
 * an element is absent, in which case the field is set to null. The numeric limits and the
 * configured state change only when their element is present, and the lists only add what they
 * find.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads folders and services from their XML form, child elements named after their fields:
 * <pre>
 * &lt;Folder&gt;&lt;FolderName/&gt;&lt;Description/&gt;&lt;/Folder&gt;
 * &lt;Service&gt;&lt;ServiceName/&gt;&lt;Type/&gt;&lt;Provider/&gt;&lt;Description/&gt;&lt;ClusterName/&gt;&lt;ConfiguredState/&gt;
 *   &lt;MinInstancesPerNode/&gt;&lt;MaxInstancesPerNode/&gt;&lt;MaxWaitTime/&gt;&lt;MaxIdleTime/&gt;&lt;MaxUsageTime/&gt;
 *   &lt;Properties&gt;&lt;<i>name</i>&gt;value&lt;/<i>name</i>&gt;...&lt;/Properties&gt;
 *   &lt;ManagedServices&gt;&lt;ServiceName/&gt;...&lt;/ManagedServices&gt;
 *   &lt;ItemInfo&gt;&lt;Description/&gt;&lt;Summary/&gt;&lt;Tags&gt;&lt;Tag/&gt;...&lt;/Tags&gt;&lt;AccessInformation/&gt;&lt;Thumbnail/&gt;&lt;/ItemInfo&gt;
 * &lt;/Service&gt;
 * </pre>
 * A service of a type registered for its provider starts with the type's default properties.
 * Absent elements leave the defaults.
 */
public class XMLSerializer {

    public static Folder xmlToFolder(Element element) {
        // An absent FolderName or Description element sets that field to null.
        Folder folder = new Folder(text(element, "FolderName"));
        folder.setDescription(text(element, "Description"));
        return folder;
    }

    public static Service xmlToService(Element element) {
        String type = text(element, "Type");
        String provider = text(element, "Provider");
        // The provider's text selects the type manager. When the type is not registered there, the
        // service starts from a bare ServiceTypeInfo built from the type name alone.
        ServiceTypeInfo typeInfo = TypeManager.getTypeManager(provider).getServiceTypeInfo(type);
        Service service = new Service(typeInfo == null ? new ServiceTypeInfo(type) : typeInfo);
        // Name, provider, description and cluster name are all set unconditionally, so an absent
        // element sets the field to null.
        service.setName(text(element, "ServiceName"));
        service.setProvider(provider);
        service.setDescription(text(element, "Description"));
        service.setClusterName(text(element, "ClusterName"));
        // This check comes before valueOf because enum valueOf throws on null. A present value
        // must match a State constant name exactly, case included, or IllegalArgumentException
        // escapes.
        if (text(element, "ConfiguredState") != null)
            service.setConfiguredState(State.valueOf(text(element, "ConfiguredState")));
        // Each limit falls back to the service's current value, so an absent element keeps
        // whatever the type gave it. A present element is trimmed and then parsed, so " 4 " gives
        // 4, while "four" throws NumberFormatException.
        service.setMinInstancesPerNode(number(element, "MinInstancesPerNode", service.getMinInstancesPerNode()));
        service.setMaxInstancesPerNode(number(element, "MaxInstancesPerNode", service.getMaxInstancesPerNode()));
        service.setMaxWaitTime(number(element, "MaxWaitTime", service.getMaxWaitTime()));
        service.setMaxIdleTime(number(element, "MaxIdleTime", service.getMaxIdleTime()));
        service.setMaxUsageTime(number(element, "MaxUsageTime", service.getMaxUsageTime()));
        // Each element child of Properties becomes a property named by its tag, with its text as
        // the value. A repeated tag is passed to setServiceProperty again, in document order.
        for (Element property : children(element, "Properties", null)) {
            service.setServiceProperty(property.getNodeName(), property.getTextContent());
        }
        // Only ServiceName children of ManagedServices are added; other elements inside it are
        // skipped.
        for (Element managed : children(element, "ManagedServices", "ServiceName")) {
            service.getManagedServices().put(managed.getTextContent());
        }
        // The setters run once for each ItemInfo element, in document order. With no ItemInfo
        // element, the item info fields are not touched.
        for (Element itemInfo : XMLUtil.getChildElements(element, "ItemInfo")) {
            service.setItemInfoDescription(text(itemInfo, "Description"));
            service.setItemInfoSummary(text(itemInfo, "Summary"));
            // Each ItemInfo gets a fresh tag list. An absent Tags element gives an empty list, not
            // null.
            List<String> tags = new ArrayList<String>();
            for (Element tag : children(itemInfo, "Tags", "Tag")) {
                tags.add(tag.getTextContent());
            }
            service.setItemInfoTags(tags);
            service.setItemInfoAccessInformation(text(itemInfo, "AccessInformation"));
            service.setItemInfoThumbnailFile(text(itemInfo, "Thumbnail"));
        }
        return service;
    }

    /** The text of the element's first child element of that name, or null. */
    private static String text(Element parent, String name) {
        List<Element> children = XMLUtil.getChildElements(parent, name);
        return children.isEmpty() ? null : children.get(0).getTextContent();
    }

    private static int number(Element parent, String name, int otherwise) {
        String text = text(parent, name);
        // The trim applies only to text that is present. Blank text still trims to "", which fails
        // to parse.
        return text == null ? otherwise : Integer.parseInt(text.trim());
    }

    /** The child elements (those of the name, or all) of the parent's child element of the list's name. */
    private static List<Element> children(Element parent, String list, String name) {
        List<Element> children = new ArrayList<Element>();
        // Several list elements of the same name are merged in document order. Text, comment and
        // other non-element nodes are skipped, and a null name accepts every element child.
        for (Element container : XMLUtil.getChildElements(parent, list)) {
            for (Node node = container.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || node.getNodeName().equals(name)))
                    children.add((Element) node);
            }
        }
        return children;
    }
}
