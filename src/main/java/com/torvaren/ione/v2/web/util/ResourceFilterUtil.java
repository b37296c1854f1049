package com.torvaren.ione.v2.web.util;

import com.google.common.base.Preconditions;
import com.torvaren.itone.App;

/**
 * 资源请求过滤的配置。
 */
public final class ResourceFilterUtil {

    static final String TIME_SCOPE = "timestamp.scope.ms";

    /**
     * 请求时间戳的有效范围：客户端时间戳与当前时间之差须小于此值。
     * Read from the setting "timestamp.scope.ms" on every call, so a -D override applies at once.
     *
     * @return 毫秒数
     */
    public static long getTimeScopeInMilliseconds() {
        String scope = App.setting(TIME_SCOPE);
        Preconditions.checkState(scope != null, "{%s} is not set !", TIME_SCOPE);
        return Long.parseLong(scope.trim());
    }

    private ResourceFilterUtil() {
    }
}
