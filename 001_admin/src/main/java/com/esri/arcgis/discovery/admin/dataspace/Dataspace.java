/*
 * Keeps the registry of data items as a sorted set of root items, each holding its own children,
 * and handles registration, removal and lookups by path, id, type or parent. Path lookups copy the
 * roots into an array, binary-search it with an IGNORE-typed probe built from the path, and then
 * hand the path to the matching root, which resolves deeper levels. Removal is refused for any
 * item whose total reference count is above zero. The registry is loaded from and saved to XML,
 * and JSON keys and the text header come from a strings table built at class load.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Dataspace {

  /**
   * Ordered by DataItem's compareTo; that ordering also drives every binary search below and the
   * order of every iteration.
   */
  private SortedSet<DataItem> items = new TreeSet<DataItem>();

  private static final String[] strings;

  /**
   * Instances come only from newInstance, which fromXml also uses.
   */
  private Dataspace() {}

  public Collection<DataItem> getRootItems() {
    // A read-only view that still reflects later registrations and removals.
    return Collections.unmodifiableCollection(this.items);
  }

  /**
   * Lists only root paths, in sorted order, under one key.
   */
  public JSONObject toRootItemsJson() {
    JSONArray jarray = new JSONArray();
    for (DataItem di : this.items) {
      jarray.put(di.getPath());
    }
    JSONObject jobj = new JSONObject();
    jobj.put(strings[2], jarray);
    return jobj;
  }

  public DataItemRegisterResult registerItem(DataItem item) {
    Args.checkForNull(new Object[] { item });

    // root container
    if (item.isRootItem()) {
      // add returns false when a root equal under compareTo is already present, which maps to
      // EXISTS.
      return this.items.add(item) ? DataItemRegisterResult.SUCCESS
          : DataItemRegisterResult.EXISTS;
    }
    // The array copy keeps TreeSet order, which Arrays.binarySearch requires; the probe must
    // compare equal to a registered root for the search to hit, and a negative index means none
    // does.
    DataItem[] ditems = this.items.toArray(new DataItem[0]);
    DataItem dummyItem = buildIgnoredItem(item.getPath());
    int ix = Arrays.binarySearch(ditems, dummyItem);
    if (ix < 0) {
      return DataItemRegisterResult.PARENT_NOT_REGISTERED;
    }
    // Placement below the root, and the result reported for it, are left to the root's
    // registerChild.
    return ditems[ix].registerChild(item);
  }

  public DataItemUnregisterResult unregisterItem(String deleteItemPath) {
    Args.checkForNull(new Object[] { deleteItemPath });

    DataItem itemToDelete = null;

    // root container
    if (DataItem.isRootItemPath(deleteItemPath)) {
      DataItem[] ditems = this.items.toArray(new DataItem[0]);
      DataItem dummyItem = buildIgnoredItem(deleteItemPath);
      int rix = Arrays.binarySearch(ditems, dummyItem);
      if (rix < 0) {
        return DataItemUnregisterResult.DOES_NOT_EXIST;
      }
      itemToDelete = ditems[rix];

      // Any positive total count blocks removal, so the set is left unchanged.
      if (itemToDelete.computeTotalRefCount() > 0) {
        return DataItemUnregisterResult.HAS_REFERENCES;
      }

      return this.items.remove(itemToDelete) ? DataItemUnregisterResult.SUCCESS
          : DataItemUnregisterResult.DOES_NOT_EXIST;
    }

    // Non-root items are located through their root and removed from their parent, not from the
    // root set.
    itemToDelete = findItemByPath(deleteItemPath);
    if (itemToDelete == null) {
      return DataItemUnregisterResult.DOES_NOT_EXIST;
    }

    if (itemToDelete.computeTotalRefCount() > 0) {
      return DataItemUnregisterResult.HAS_REFERENCES;
    }

    // Runs only after the reference check, so an item still counted as referenced is never
    // detached.
    DataItem parent = findItemByPath(itemToDelete.getParentPath());
    return parent.removeChild(itemToDelete) ? DataItemUnregisterResult.SUCCESS
        : DataItemUnregisterResult.DOES_NOT_EXIST;
  }

  public DataItem findItemByPath(String path) {
    Args.checkForNull(new Object[] { path });
    // The path is normalized before the probe is built, so the binary search and the root's
    // findByPath see the same form.
    path = DataItem.normalizePath(path);

    DataItem[] ditems = this.items.toArray(new DataItem[0]);
    DataItem dummyItem = buildIgnoredItem(path);
    int ix = Arrays.binarySearch(ditems, dummyItem);
    if (ix < 0) {
      return null;
    }
    return ditems[ix].findByPath(path);
  }

  /**
   * Dispatches on filter type; any type not listed gets an empty list.
   */
  public Collection<DataItem> findItems(DataItemFilter filter) {
    Args.checkForNull(new Object[] { filter });
    if (filter.getFilterType() == DataItemFilter.FilterType.TYPES_ONLY) {
      return findItemsByType(filter);
    } else if (filter.getFilterType() == DataItemFilter.FilterType.PARENT) {
      return findChildItems(filter);
    } else if (filter.getFilterType() == DataItemFilter.FilterType.ANCESTOR) {
      return findDescendantItems(filter);
    } else if (filter.getFilterType() == DataItemFilter.FilterType.ID) {
      return findItemsById(filter);
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Starts from the parent's direct children, so findItemsOfTypes is never called on the parent
   * itself; a missing parent gives an empty list.
   */
  private Collection<DataItem> findDescendantItems(DataItemFilter filter) {
    DataItem parent = findItemByPath(filter.getParentPath());
    if (parent == null) {
      return Collections.emptyList();
    }

    Collection<DataItemType> types = filter.getTypes();

    Collection<DataItem> directChildItems = parent.getChildren();
    List<DataItem> nestedItems = new LinkedList<DataItem>();

    for (DataItem item : directChildItems) {
      nestedItems.addAll(item.findItemsOfTypes(types));
    }
    return nestedItems;
  }

  /**
   * An empty parent path selects the roots; an empty types collection returns the chosen
   * collection itself, without copying or filtering.
   */
  private Collection<DataItem> findChildItems(DataItemFilter filter) {
    Collection<DataItemType> types = filter.getTypes();

    Collection<DataItem> partialItems = null;

    String parentPath = filter.getParentPath();

    if (parentPath.equals("")) {
      partialItems = this.items;
    } else {
      DataItem item = findItemByPath(parentPath);
      if (item == null) {
        return Collections.emptyList();
      }

      partialItems = item.getChildren();
    }
    if (types.isEmpty()) {
      return partialItems;
    }
    List<DataItem> filteredList = new LinkedList<DataItem>();

    for (DataItem item : partialItems) {
      if (types.contains(item.getType())) {
        filteredList.add(item);
      }
    }
    return filteredList;
  }

  /**
   * Concatenates each root's matches in root order.
   */
  private Collection<DataItem> findItemsByType(DataItemFilter filter) {
    List<DataItem> filteredList = new LinkedList<DataItem>();

    Collection<DataItemType> types = filter.getTypes();
    for (DataItem item : this.items) {
      filteredList.addAll(item.findItemsOfTypes(types));
    }
    return filteredList;
  }

  /**
   * Stops at the first root in sorted order that yields a match, so later roots are not searched;
   * the result holds zero or one item.
   */
  private Collection<DataItem> findItemsById(DataItemFilter filter) {
    DataItem item = null;
    String id = filter.getId();
    for (DataItem rootItem : this.items) {
      item = rootItem.findById(id);
      if (item != null) {
        break;
      }
    }
    return (item == null) ? Collections.<DataItem> emptyList()
        : Arrays.asList(new DataItem[] { item });
  }

  /**
   * The path is rewritten with a regex replacement from the table before the probe is built; the
   * probe exists only to be compared against registered roots.
   */
  private DataItem buildIgnoredItem(String path) {
    String unusedValue = strings[3];
    String realPath = path.replaceAll(strings[4], strings[5]);
    return new DataItem.Builder(realPath, DataItemType.IGNORE).build();
  }

  /**
   * Wraps a reference count in a one-key object.
   */
  public static JSONObject toComputeTotalRefCountJson(int refCount) {
    JSONObject jobj = new JSONObject();
    jobj.put(strings[1], refCount);
    return jobj;

  }

  /**
   * Items are registered in document order, so roots should come before the items under them; a
   * failed registration is logged as severe and skipped, not thrown.
   */
  public static Dataspace fromXml(Document doc) {
    Args.checkForNull(new Object[] { doc });

    Dataspace dataspace = newInstance();

    Element rootElement = doc.getDocumentElement();

    List<Element> items = XMLUtil.getChildElements(rootElement, XmlNode.ITEM.getName());
    for (Element item : items) {
      DataItem dataItem = DataItem.fromXml(item);
      if (dataspace.registerItem(dataItem) != DataItemRegisterResult.SUCCESS) {
        logger().log(Level.SEVERE, AgsadminLogCode.UNABLE_TO_REG_DATASPACE_ITEM.params(dataItem));
      }
    }
    return dataspace;
  }

  /**
   * Each root appends its own XML under the items element; any exception, checked or not, becomes
   * an AdminException carrying the conversion-error message.
   */
  public Document toXml() throws AdminException {
    try {
      Document doc = XMLUtil.createNewXMLDocument(XmlNode.ITEMS.getName());
      Element rootElement = doc.getDocumentElement();

      for (DataItem di : this.items) {
        di.toXml(rootElement);
      }
      return doc;
    } catch (Exception e) {
      throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR.message(), e);
    }
  }

  public static Dataspace newInstance() {
    return new Dataspace();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // A header with the root count, then one deepToString line per root in sorted order.
    sb.append(strings[0] + this.items.size() + "\n");
    for (DataItem item : this.items) {
      sb.append(item.deepToString() + "\n");
    }
    return sb.toString();
  }

  /**
   * Builds the admin logger on every call from the default log, etc and stats directories.
   */
  public static Logger logger() {
    return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
  }

  // decodes the XOR-encoded string table
  static {
    // Six entries, read at indexes 0 through 5 by the methods above; reordering them changes every
    // lookup.
    String[] encoded = { "", "", "", "", "", "" };
    String[] ss = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int l = 0;
      while (l < chars.length) {
        char key;
        // The same five-key cycle by position: position 8 gives 8 % 5 = 3 and key 'X'.
        switch (l % 5) {
        case 0:
          key = 'R';
          break;

        case 1:
          key = 'i';
          break;

        case 2:
          key = 'F';
          break;

        case 3:
          key = 'X';
          break;

        default:
          key = '7';
          break;
        }
        chars[l] = (char) (chars[l] ^ key);
        l++;
      }
      ss[n] = (new String(chars)).intern();
    }
    strings = ss;

  }
}
