/*
 * Stand-in for the platform's message queues: an in-process bounded queue per name, consumed by
 * the AbstractProcessor of that name. Posting never throws or blocks; a full queue drops.
 */
package com.torvaren.itone.core.msg;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MsgPubSubUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MsgPubSubUtils.class);
    private static final int CAPACITY = 10000;
    private static final Map<String, BlockingQueue<Object>> QUEUES = new ConcurrentHashMap<>();

    private MsgPubSubUtils() {
    }

    public static void regPublisher(String queueName, IPublisher publisher) {
        queue(queueName);
        LOGGER.info("publisher of queue {}: {}", queueName, publisher);
    }

    public static void post(String queueName, Object message) {
        try {
            if (!queue(queueName).offer(message)) {
                LOGGER.warn("queue {} is full, message dropped: {}", queueName, message);
            }
        } catch (Throwable t) {
            LOGGER.warn("message not posted to {}: {}", queueName, message, t);
        }
    }

    /** The queue of a name, made at first use. */
    public static BlockingQueue<Object> queue(String queueName) {
        return QUEUES.computeIfAbsent(queueName, name -> new LinkedBlockingQueue<>(CAPACITY));
    }
}
