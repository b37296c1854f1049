package com.torvaren.ione.v2.security.web.util;

public class Segment {

    private final String content;
    private final int offset;
    private final int value;

    public boolean contain(int ip) {
        return value == (ip >>> offset);
    }

    @Override
    public String toString() {
        return content;
    }

    /**
     * prefixLength is kept in [8, 32] by Segments, so offset stays in 0..24. Java masks shift counts to 5
     * bits, so a shift of 32 would act as 0.
     */
    Segment(String content, int ip, int prefixLength) {
        this.content = content;
        this.offset = 32 - prefixLength;
        this.value = ip >>> offset;
    }
}
