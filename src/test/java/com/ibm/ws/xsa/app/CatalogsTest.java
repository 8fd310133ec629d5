/*
 * Checks the catalog server list from two sources. CatalogUtils reads the servers from the grid
 * admin endpoint into /storage/wxs/catalogServers, and a POST to /resources/catalogs writes its
 * list to that same path. A GET lists the servers written under /appliance/catalogServers. The
 * order of the steps matters, because the /appliance write reaches /storage only later, through a
 * notification.
 */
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

        // the POST stores its list at once; it comes before the /appliance write below, whose change
        // notification makes CatalogListener copy that list to /storage later
        assertEquals(201, call("POST", "/resources/catalogs", map("catalogServers", Arrays.asList(map("hostName", "catalog-two")))).status);
        assertEquals(Arrays.asList(map("hostName", "catalog-two")), GlobalContext.zget("/storage/wxs/catalogServers"));

        GlobalContext.zput("/appliance/catalogServers", Arrays.asList(map("hostName", "catalog-one")));
        // The listing already shows catalog-one from the /appliance write, not catalog-two from
        // the earlier POST.
        Map<String, Object> listed = json(call("GET", "/resources/catalogs", null));
        assertEquals(Arrays.asList(map("hostName", "catalog-one")), listed.get("catalogServers"));
    }
}
