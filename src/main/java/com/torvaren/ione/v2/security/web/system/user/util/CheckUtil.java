/*
 * Checks one imported value against its CiAttr and reports the outcome as a Result with a pass
 * flag and a message. A null value is checked against the attribute's unique and nullable flags. A
 * non-null value is checked only when the data type is INET, where it must be a dotted four-part
 * address. Every other non-null value passes. Failure messages are built by buildMsg from the
 * attribute's display name plus a fixed suffix for the failure type.
 */
package com.torvaren.ione.v2.security.web.system.user.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.torvaren.ione.v2.cmdb.api.pojo.CiAttr;

import java.util.List;

public class CheckUtil {

    private enum Type {
        Null,

        Length,

        Format
    }

    /**
     * flag is true when the value passed; msg is null on success and holds the message built by
     * buildMsg on failure.
     */
    public static class Result {

        public final boolean flag;

        public final String msg;

        /**
         * One shared instance is returned for every passing check, so callers test flag rather
         * than creating or comparing Results.
         */
        private static final Result success = new Result();

        private Result() {
            this(true, null);
        }

        private Result(String msg) {
            this(false, msg);
        }

        private Result(boolean flag, String msg) {
            this.flag = flag;
            this.msg = msg;
        }
    }

    public static Result check(Object value, CiAttr attr) {
        Preconditions.checkNotNull(attr, "{attr} can't be null !");

        if (value == null) {
            // A unique attribute never accepts null, even when it is also marked nullable.
            boolean isNullable = !attr.getIsUnique() && attr.getIsNullable();
            return isNullable ? Result.success : new Result(buildMsg(attr, Type.Null));
        }

        // Only INET attributes get a format check; a non-String INET value, such as a number,
        // fails straight away.
        if ("INET".equals(attr.getDataType())) {
            if (value instanceof String) {
                return isIp((String) value) ? Result.success : new Result(buildMsg(attr, Type.Format));
            }
            return new Result(buildMsg(attr, Type.Format));
        }

        return Result.success;
    }

    private static boolean isIp(String value) {
        // Empty parts are kept, so "1..2.3.4" or ".1.2.3.4." fail.
        List<String> list = Splitter.on(".").splitToList(value);
        // Exactly four parts are required, so "1.2.3" or "1.2.3.4.5" fail before any parsing.
        if (list.size() != 4) {
            return false;
        }
        try {
            long count = list.stream()
                    .mapToInt(Integer::parseInt)
                    .filter(it -> it >= 0 && it <= 255)
                    .count();
            return count == 4;
        } catch (Exception e) {
            return false;
        }

    }

    private static String buildMsg(CiAttr attr, Type type) {
        StringBuilder sb = new StringBuilder();
        // The display name is wrapped in single quotes and followed by the suffix for the type;
        // the Length suffix also appends attr.getLength().
        sb.append("'")
                .append(attr.getDisplayName())
                .append("'");
        switch (type) {
            case Null:
                sb.append("不能为空");
                break;
            case Length:
                sb.append("长度不能大于").append(attr.getLength());
                break;
            case Format:
                sb.append("格式不正确");
                break;
            default:
                throw new IllegalArgumentException("Unsupported type:" + type);
        }
        return sb.toString();
    }
}
