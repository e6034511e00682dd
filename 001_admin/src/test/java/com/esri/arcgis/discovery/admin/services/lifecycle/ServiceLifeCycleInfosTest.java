/*
 * Checks that a collection of service lifecycle records keeps one record per type and reports its
 * last-edited and last-modified times. It also checks what survives a JSON round trip of a single
 * record and of the whole collection.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceLifeCycleInfosTest {

    @Test
    void lifecycleInfosToAndFromJSON() {
        ServiceLifeCycleInfos infos = new ServiceLifeCycleInfos();
        infos.add(info(ServiceLifeCycleType.CREATED, 10));
        infos.add(info(ServiceLifeCycleType.EDITED, 20));
        // A second EDITED record replaces the first instead of being added. Three types remain,
        // and EDITED reports 30.
        infos.add(info(ServiceLifeCycleType.EDITED, 30));
        // UNKNOWN is kept as well. The last-edited time comes only from EDITED, while the
        // last-modified time is 40 from this record.
        infos.add(info(ServiceLifeCycleType.UNKNOWN, 40));
        assertEquals(3, infos.getInfos().size());
        assertEquals(30, infos.getInfo(ServiceLifeCycleType.EDITED).getTimestamp());
        assertEquals(30, infos.getLastEditedTimeStamp());
        assertEquals(40, infos.getLastModifiedTimeStamp());

        // The JSON keys are hidden (""): each put replaces the one before, so an info keeps only its
        // type, which reads back as its user too, and the set keeps only its last-modified time.
        ServiceLifeCycleInfo edited = infos.getInfo(ServiceLifeCycleType.EDITED);
        assertEquals(Map.of("", "edited"), edited.toJSON().toMap());
        ServiceLifeCycleInfo back = ServiceLifeCycleInfo.fromJSONString(edited.toJSON().toString());
        assertEquals(ServiceLifeCycleType.EDITED, back.getServiceLifeCycleType());
        assertEquals("edited", back.getUser());
        // The timestamp was not written, so it reads back as 0.
        assertEquals(0, back.getTimestamp());

        assertEquals(Map.of("", 40L), infos.toJSON().toMap());
        ServiceLifeCycleInfos infosBack = ServiceLifeCycleInfos.fromJSONString(infos.toJSON().toString());
        // No records were written, so none come back; only the last-modified time is restored.
        assertEquals(0, infosBack.getInfos().size());
        assertEquals(40, infosBack.getLastModifiedTimeStamp());
    }

    private static ServiceLifeCycleInfo info(ServiceLifeCycleType type, long timestamp) {
        ServiceLifeCycleInfo info = new ServiceLifeCycleInfo();
        info.setServiceLifeCycleType(type);
        info.setUser("bob");
        info.setTimestamp(timestamp);
        return info;
    }
}
