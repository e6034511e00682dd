/*
 * Exercises the registry of data items: registration that needs a registered parent, lookups by
 * path and by filter type, the root items' JSON, an XML round trip and unregistering refused by
 * references. Each outcome comes back as an enum result rather than an exception.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter.FilterType;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataspaceTest {

    /**
     * Reduces items to their paths so the lists can be compared in order.
     */
    private static List<String> paths(Collection<DataItem> items) {
        return items.stream().map(DataItem::getPath).collect(Collectors.toList());
    }

    @Test
    void itemsAreRegisteredFoundUnregisteredAndKeptInXml(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        Dataspace space = Dataspace.newInstance();
        // A top-level container registers with nothing registered before it.
        assertEquals(DataItemRegisterResult.SUCCESS,
                space.registerItem(new DataItem.Builder("/fileShares", DataItemType.CONTAINER).build()));
        space.registerItem(new DataItem.Builder("/enterpriseDatabases", DataItemType.CONTAINER).build());
        // The trailing slash is dropped: the item is later listed as /fileShares/maps, and
        // registering that path again returns EXISTS.
        assertEquals(DataItemRegisterResult.SUCCESS,
                space.registerItem(new DataItem.Builder("/fileShares/maps/", DataItemType.FOLDER).id("m").build()));
        // Holds two references; /fileShares/maps and /fileShares above it are later refused with
        // HAS_REFERENCES.
        space.registerItem(new DataItem.Builder("/fileShares/maps/old", DataItemType.FOLDER).refCount(2).build());
        space.registerItem(new DataItem.Builder("/enterpriseDatabases/gis", DataItemType.EGDB).build());
        assertEquals(DataItemRegisterResult.EXISTS,
                space.registerItem(new DataItem.Builder("/fileShares/maps", DataItemType.FOLDER).build()));
        // /cloudStores was never registered, so its child is refused.
        assertEquals(DataItemRegisterResult.PARENT_NOT_REGISTERED,
                space.registerItem(new DataItem.Builder("/cloudStores/s3", DataItemType.CLOUD_STORE).build()));
        // Only the immediate parent counts: /fileShares is registered but /fileShares/x is not.
        assertEquals(DataItemRegisterResult.PARENT_NOT_REGISTERED,
                space.registerItem(new DataItem.Builder("/fileShares/x/y", DataItemType.FOLDER).build()));

        // A path without its leading slash still finds the item.
        assertEquals("/fileShares/maps/old", space.findItemByPath("fileShares/maps/old").getPath());
        assertEquals(List.of("/fileShares/maps", "/fileShares/maps/old"),
                paths(space.findItems(new DataItemFilter(FilterType.TYPES_ONLY, List.of(DataItemType.FOLDER), null, null))));
        // A PARENT filter with the empty path gives only the top-level containers.
        assertEquals(List.of("/enterpriseDatabases", "/fileShares"),
                paths(space.findItems(new DataItemFilter(FilterType.PARENT, List.of(), "", null))));
        // ANCESTOR gives every descendant, not only direct children: the grandchild old is
        // included.
        assertEquals(List.of("/fileShares/maps", "/fileShares/maps/old"),
                paths(space.findItems(new DataItemFilter(FilterType.ANCESTOR, List.of(), "/fileShares", null))));
        // The ID filter needs neither types nor a parent path; both are null here.
        assertEquals(List.of("/fileShares/maps"),
                paths(space.findItems(new DataItemFilter(FilterType.ID, null, null, "m"))));
        // the root items' JSON key is hidden ("")
        assertEquals("[\"/enterpriseDatabases\",\"/fileShares\"]", space.toRootItemsJson().get("").toString());

        // The round trip must keep every item and its ID: the text forms match and the ID lookup
        // still finds the folder.
        Dataspace copy = Dataspace.fromXml(space.toXml());
        assertEquals(space.toString(), copy.toString());
        assertEquals(List.of("/fileShares/maps"),
                paths(copy.findItems(new DataItemFilter(FilterType.ID, null, null, "m"))));

        assertEquals(DataItemUnregisterResult.HAS_REFERENCES, copy.unregisterItem("/fileShares"));
        assertEquals(DataItemUnregisterResult.HAS_REFERENCES, copy.unregisterItem("/fileShares/maps"));
        // The database item has no references, so it goes; a second try finds nothing.
        assertEquals(DataItemUnregisterResult.SUCCESS, copy.unregisterItem("/enterpriseDatabases/gis"));
        assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, copy.unregisterItem("/enterpriseDatabases/gis"));
        // With its child gone, the container can be removed.
        assertEquals(DataItemUnregisterResult.SUCCESS, copy.unregisterItem("/enterpriseDatabases"));
        assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, copy.unregisterItem("/cloudStores"));
        assertNull(copy.findItemByPath("/enterpriseDatabases/gis"));
        // Only /fileShares is left as a root item.
        assertEquals(List.of("/fileShares"), paths(copy.getRootItems()));
    }
}
