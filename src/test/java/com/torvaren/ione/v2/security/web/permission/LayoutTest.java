package com.torvaren.ione.v2.security.web.permission;

import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.utils.Mappers;

import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.FunctionControllerTest.ids;
import static org.junit.Assert.assertEquals;

public class LayoutTest {

    private static String config(String group, String type) {
        Ci ci = new Ci();
        ci.setType("c9016f33-8456-4070-9f36-d1644e9efa51");
        ci.put("item_group", group);
        ci.put("item_type", type);
        return Mappers.getService(ICiService.class).create(ci);
    }

    @Test
    public void layoutGivesTheLayoutItemsWithoutLogin() {
        TestServer.start();
        String one = config("web.config", "layout");
        String two = config("web.config", "layout");
        config("web.config", "product");
        config("system.config", "layout");
        assertEquals(com.google.common.collect.Sets.newHashSet(one, two), ids(TestServer.call(null, "layout/layout")));
    }
}
