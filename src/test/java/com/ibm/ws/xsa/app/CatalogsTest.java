package com.ibm.ws.xsa.app;

import static com.ibm.ws.xsa.GridTestSupport.call;
import static com.ibm.ws.xsa.GridTestSupport.json;
import static com.ibm.ws.xsa.GridTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zero.core.context.GlobalContext;

/** Job 3: the catalog servers, from the grid admin endpoint and through /resources/catalogs. */
class CatalogsTest {

    @Test
    void catalogServersFromTheAdminEndpointAndTheResource() throws Exception {
        call("GET", "/resources/catalogs", null);
        CatalogUtils.getCatalogServersFromAdmin();
        List<?> fromAdmin = (List<?>) ((Map<?, ?>) GlobalContext.zget("/storage/wxs/catalogServers")).get("catalogServers");
        assertEquals("127.0.0.1", ((Map<?, ?>) fromAdmin.get(0)).get("hostName"));
        assertEquals(2809, ((Map<?, ?>) fromAdmin.get(0)).get("listenerPort"));

        GlobalContext.zput("/appliance/catalogServers", Arrays.asList(map("hostName", "catalog-one")));
        // CatalogListener copies the change to /storage when its notification arrives; wait for it, so
        // that it can't overwrite the POST's value below
        for (int i = 0; i < 100 && !Arrays.asList(map("hostName", "catalog-one")).equals(GlobalContext.zget("/storage/wxs/catalogServers")); i++) {
            Thread.sleep(50);
        }
        Map<String, Object> listed = json(call("GET", "/resources/catalogs", null));
        assertEquals(Arrays.asList(map("hostName", "catalog-one")), listed.get("catalogServers"));
        assertEquals(201, call("POST", "/resources/catalogs", map("catalogServers", Arrays.asList(map("hostName", "catalog-two")))).status);
        assertEquals(Arrays.asList(map("hostName", "catalog-two")), GlobalContext.zget("/storage/wxs/catalogServers"));
    }
}
