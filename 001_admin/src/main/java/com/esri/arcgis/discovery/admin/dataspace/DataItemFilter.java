package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Collection;

/**
 * What to look for in a data space: items of some types anywhere (TYPES_ONLY), a parent's children
 * (PARENT; the parent path "" means the root items), the items below an ancestor (ANCESTOR), or the
 * item with an id (ID). An empty type list matches every type.
 */
public class DataItemFilter {

    public enum FilterType {
        TYPES_ONLY,
        PARENT,
        ANCESTOR,
        ID
    }

    private final FilterType filterType;
    private final Collection<DataItemType> types;
    private final String parentPath;
    private final String id;

    public DataItemFilter(FilterType filterType, Collection<DataItemType> types, String parentPath, String id) {
        this.filterType = filterType;
        this.types = types;
        this.parentPath = parentPath;
        this.id = id;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public Collection<DataItemType> getTypes() {
        return types;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getId() {
        return id;
    }
}
