/*
 * Parses dotted IPv4 addresses and "address/prefix" network segments into ints and Segment
 * objects. Every public entry point wraps any parsing or validation failure into one
 * IllegalArgumentException that names the parameter and the raw value. toIp splits and normalises
 * an address and uses toByte to check each octet; contain combines toInt and from.
 */
package com.torvaren.ione.v2.security.web.util;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.torvaren.ione.v2.pojo.util.Strings2;

import java.util.List;

public class Segments {

    public static String check(String segment, String name) {
        return from(segment, name).toString();
    }

    public static int toInt(String ip) {
        return toInt(ip, "ip");
    }
    
    public static int toInt(String ip, String name) {
        try {
            // 检查ip字符串，并获取字节参数
            Preconditions.checkArgument(!Strings.isNullOrEmpty(ip));
            return Ints.fromByteArray(toIp(ip).bta);
        } catch (Exception e) {
            throw illegalArgument(name, ip);
        }
    }

    public static Segment from(String segment) {
        return from(segment, "segment");
    }

    public static Segment from(String segment, String name) {
        try {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(segment));

            // 切分 ip 和 offset
            List<String> list = Splitter.on('/').trimResults().omitEmptyStrings().splitToList(segment);

            // 检查是否恰好切分为 ip 和 offset 两部分
            Preconditions.checkArgument(list.size() == 2);

            // 检查偏移量，取值范围[8, 32]
            int prefixLength = Integer.parseInt(list.get(1));
            // A prefix of 32 gives an offset of 0, which means an exact address match; 8 compares
            // only the first octet.
            Preconditions.checkArgument(prefixLength >= 8 && prefixLength <= 32);

            Ip ip = toIp(list.get(0));

            return new Segment(ip.str + '/' + prefixLength, Ints.fromByteArray(ip.bta), prefixLength);
        } catch (Exception e) {
            throw illegalArgument(name, segment);
        }
    }

    public static boolean contain(String segment, String ip) {
        int intIp = toInt(ip);
        return from(segment).contain(intIp);
    }

    private static Ip toIp(String ip) {
        // 检查ip字符串，并获取字节参数
        Splitter splitter = Splitter.on('.').trimResults().omitEmptyStrings();
        List<String> list = splitter.splitToList(ip);
        Preconditions.checkArgument(list.size() == 4);
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = toByte(list.get(i));
        }
        ip = Joiner.on('.').join(list);
        return new Ip(ip, bytes);
    }

    private static byte toByte(String s) {
        // 检查byte字符串，并获取byte参数
        Preconditions.checkArgument(s.length() <= 3);
        int val = Integer.parseInt(s);
        // Rejects negatives such as "-1", which passes the length check. The cast then stores
        // 128–255 as negative bytes, which fromByteArray reassembles correctly.
        Preconditions.checkArgument(val >= 0 && val <= 255);
        return (byte) val;
    }

    private static IllegalArgumentException illegalArgument(String name, String val) {
        String msg = Strings2.format("{%s} 格式不正确！ val: %s", name, val);
        return new IllegalArgumentException(msg);
    }

    /**
     * Pairs the normalised dotted text with its four bytes, so a single parse feeds both the
     * Segment text and its int value.
     */
    private static class Ip {

        private final String str;
        private final byte[] bta;

        private Ip(String str, byte[] bta) {
            this.str = str;
            this.bta = bta;
        }
    }
}
