/*
 * Stand-in for the platform's tk.mybatis Example factory. The entity's table mapping is made
 * here when no mapper of it was registered yet (Example needs it), with App.db's mapper settings.
 */
package com.torvaren.batis;

import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

public final class Examples {
    private static final Config CONFIG = new Config();

    static {
        // the settings App.db gives its MapperHelper
        CONFIG.setIDENTITY("POSTGRESQL");
    }

    private Examples() {
    }

    public static Example newExample(Class<?> entityClass) {
        EntityHelper.initEntityNameMap(entityClass, CONFIG);
        return new Example(entityClass);
    }
}
