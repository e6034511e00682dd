/*
 * Holds the item ID from an add-item result; setItemID returns this so calls can be chained.
 */
package com.esri.arcgis.discovery.admin.security.portal;

public class AddItemResponse {
    private String itemID = null;
    
    public AddItemResponse()
    {
        
    }
    
    public String getItemID() {
        return itemID;
    }

    public AddItemResponse setItemID(String id) {
        itemID = id;
        return this;
    }
}
