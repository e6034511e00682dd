package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A service's item info: the JSON object that describes the service as an item (description,
 * summary, tags, ...), with the name of its thumbnail under {@value #THUMBNAIL}, and the
 * thumbnail's bytes.
 */
public class ServiceItemInfo {

    public static final String THUMBNAIL = "thumbnail";

    private final JSONObject info;
    private byte[] thumbnailData = null;

    public ServiceItemInfo(String json) {
        this.info = new JSONObject(json);
    }

    public void setThumbnailFilename(String fileName) {
        info.put(THUMBNAIL, fileName);
    }

    /** The thumbnail's bytes, or null. */
    public byte[] getThumbnailData() {
        return thumbnailData;
    }

    /** Reads the thumbnail to the stream's end; leaves the stream open. */
    public void setThumbnailData(InputStream in) throws IOException {
        thumbnailData = in.readAllBytes();
    }

    public String toJSONString() {
        return info.toString();
    }

    /** The item info's values by key; none when there is no item info. */
    public static Map<String, Object> toMap(ServiceItemInfo itemInfo) {
        return itemInfo == null ? new HashMap<String, Object>() : itemInfo.info.toMap();
    }
}
