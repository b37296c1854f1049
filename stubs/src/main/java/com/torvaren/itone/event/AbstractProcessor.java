/*
 * Stand-in for the platform's queue consumer: a Guava service that, once started, takes the
 * messages of its named queue on its own (daemon) thread and hands each to processEvent.
 */
package com.torvaren.itone.event;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.torvaren.itone.core.msg.MsgPubSubUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProcessor<T> extends AbstractExecutionThreadService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractProcessor.class);

    private final String queueName;

    protected AbstractProcessor(String queueName) {
        this.queueName = queueName;
    }

    public abstract void processEvent(T event);

    @Override
    @SuppressWarnings("unchecked")
    protected void run() throws Exception {
        BlockingQueue<Object> queue = MsgPubSubUtils.queue(queueName);
        while (isRunning()) {
            Object message = queue.poll(500, TimeUnit.MILLISECONDS);
            if (message == null) {
                continue;
            }
            try {
                processEvent((T) message);
            } catch (Throwable t) {
                LOGGER.warn("{} failed on {}", serviceName(), message, t);
            }
        }
    }

    @Override
    protected Executor executor() {
        return command -> {
            Thread thread = new Thread(command, serviceName());
            thread.setDaemon(true);
            thread.start();
        };
    }

    @Override
    protected String serviceName() {
        return getClass().getSimpleName() + "[" + queueName + "]";
    }
}
