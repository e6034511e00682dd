package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * A registered data item: a path such as {@code /fileShares/maps}, a type, an optional id and the number
 * of references (services) to it. A root item (one path segment, such as {@code /fileShares}) holds the
 * items under it as a tree. Items compare by their root segment, so a root item matches any item under
 * it; that is how the data space finds the root an item belongs to.
 */
public class DataItem implements Comparable<DataItem> {

    private static final String SEPARATOR = "/";
    private static final String PATH = "path";
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String REF_COUNT = "refCount";

    private final String path;
    private final DataItemType type;
    private final String id;
    private final int refCount;
    private final SortedMap<String, DataItem> children = new TreeMap<String, DataItem>();

    public static class Builder {
        private final String path;
        private final DataItemType type;
        private String id;
        private int refCount;

        public Builder(String path, DataItemType type) {
            this.path = normalizePath(path);
            this.type = type;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder refCount(int refCount) {
            this.refCount = refCount;
            return this;
        }

        public DataItem build() {
            return new DataItem(this);
        }
    }

    private DataItem(Builder builder) {
        this.path = builder.path;
        this.type = builder.type;
        this.id = builder.id;
        this.refCount = builder.refCount;
    }

    public String getPath() {
        return path;
    }

    public DataItemType getType() {
        return type;
    }

    /** The path with surrounding blanks and trailing separators removed, starting with one separator. */
    public static String normalizePath(String path) {
        String p = path.trim();
        while (p.endsWith(SEPARATOR))
            p = p.substring(0, p.length() - 1);
        return p.startsWith(SEPARATOR) ? p : SEPARATOR + p;
    }

    public static boolean isRootItemPath(String path) {
        String p = normalizePath(path);
        return p.length() > 1 && p.lastIndexOf(SEPARATOR) == 0;
    }

    public boolean isRootItem() {
        return isRootItemPath(path);
    }

    /** The parent's path; "" for a root item. */
    public String getParentPath() {
        return path.substring(0, path.lastIndexOf(SEPARATOR));
    }

    private String rootSegment() {
        int end = path.indexOf(SEPARATOR, 1);
        return end < 0 ? path : path.substring(0, end);
    }

    @Override
    public int compareTo(DataItem other) {
        return rootSegment().compareTo(other.rootSegment());
    }

    private boolean isAncestorOf(String otherPath) {
        return otherPath.startsWith(path + SEPARATOR);
    }

    /** Adds the item under its parent, which must be this item or one under it. */
    public DataItemRegisterResult registerChild(DataItem item) {
        if (item.getParentPath().equals(path)) {
            return children.putIfAbsent(item.path, item) == null ? DataItemRegisterResult.SUCCESS
                    : DataItemRegisterResult.EXISTS;
        }
        DataItem parent = findByPath(item.getParentPath());
        return parent == null ? DataItemRegisterResult.PARENT_NOT_REGISTERED : parent.registerChild(item);
    }

    /** Removes a direct child. */
    public boolean removeChild(DataItem item) {
        return children.remove(item.path, item);
    }

    public Collection<DataItem> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /** This item's references and those of all the items under it. */
    public int computeTotalRefCount() {
        int total = refCount;
        for (DataItem child : children.values())
            total += child.computeTotalRefCount();
        return total;
    }

    /** This item or the item under it with the path, or null. */
    public DataItem findByPath(String itemPath) {
        if (path.equals(itemPath))
            return this;
        for (DataItem child : children.values()) {
            if (child.path.equals(itemPath) || child.isAncestorOf(itemPath))
                return child.findByPath(itemPath);
        }
        return null;
    }

    /** This item or the item under it with the id, or null. */
    public DataItem findById(String itemId) {
        if (itemId != null && itemId.equals(id))
            return this;
        for (DataItem child : children.values()) {
            DataItem found = child.findById(itemId);
            if (found != null)
                return found;
        }
        return null;
    }

    /** This item and the items under it whose type is one of the types (any type when there are none). */
    public Collection<DataItem> findItemsOfTypes(Collection<DataItemType> types) {
        List<DataItem> found = new ArrayList<DataItem>();
        if (types.isEmpty() || types.contains(type))
            found.add(this);
        for (DataItem child : children.values())
            found.addAll(child.findItemsOfTypes(types));
        return found;
    }

    /** Appends this item, with the items under it nested, to the parent element. */
    public void toXml(Element parent) {
        Element element = parent.getOwnerDocument().createElement(XmlNode.ITEM.getName());
        element.setAttribute(PATH, path);
        element.setAttribute(TYPE, type.name());
        if (id != null)
            element.setAttribute(ID, id);
        element.setAttribute(REF_COUNT, Integer.toString(refCount));
        parent.appendChild(element);
        for (DataItem child : children.values())
            child.toXml(element);
    }

    public static DataItem fromXml(Element element) {
        Builder builder = new Builder(element.getAttribute(PATH), DataItemType.valueOf(element.getAttribute(TYPE)));
        if (element.hasAttribute(ID))
            builder.id(element.getAttribute(ID));
        DataItem item = builder.refCount(Integer.parseInt(element.getAttribute(REF_COUNT))).build();
        for (Element child : XMLUtil.getChildElements(element, XmlNode.ITEM.getName()))
            item.registerChild(fromXml(child));
        return item;
    }

    @Override
    public String toString() {
        return path + " (" + type + ", " + refCount + ")";
    }

    /** This item and, indented below it, the items under it, one a line. */
    public String deepToString() {
        StringBuilder sb = new StringBuilder(toString());
        for (DataItem child : children.values())
            sb.append("\n  ").append(child.deepToString().replace("\n", "\n  "));
        return sb.toString();
    }
}
