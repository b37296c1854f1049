/*
 * Checks that layout/layout, called without a session, answers exactly the items whose item_group
 * is web.config and whose item_type is layout. Two matching items and two near misses are created,
 * and the sets of ids are compared.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.google.common.collect.Sets;
import com.torvaren.ione.v2.security.web.TestServer;

import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.FunctionControllerTest.ids;
import static org.junit.Assert.assertEquals;

public class LayoutTest {

    /**
     * Creates an item with the given item_group and item_type, and answers its id.
     */
    private static String config(String group, String type) {
        return TestServer.create("c9016f33-8456-4070-9f36-d1644e9efa51", "item_group", group, "item_type", type);
    }

    @Test
    public void layoutGivesTheLayoutItemsWithoutLogin() {
        String one = config("web.config", "layout");
        String two = config("web.config", "layout");
        config("web.config", "product");
        config("system.config", "layout");
        assertEquals(Sets.newHashSet(one, two), ids(TestServer.call(null, "layout/layout")));
    }
}
