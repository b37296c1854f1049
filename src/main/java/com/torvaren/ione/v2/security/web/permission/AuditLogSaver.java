/*
 * Collects audit records posted on the global event bus and writes them to the database in batches
 * on a background schedule. The bus calls process, which only enqueues each record. Five seconds
 * after startup, and five seconds after each run ends, runOneIteration drains the queue in chunks
 * of up to 32 into one reused list and inserts each chunk through the mapper. Registration with
 * the bus happens in startUp, so records posted before the service starts are not received.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.torvaren.ione.v2.security.db.mapper.AuditLogMapper;
import com.torvaren.ione.v2.security.db.pojo.AuditLog;
import com.torvaren.itone.App;
import com.torvaren.itone.utils.GlobalEventBus;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogSaver extends AbstractScheduledService {
    final static Logger LOGGER = LoggerFactory.getLogger(AuditLogSaver.class);

    LinkedBlockingQueue<AuditLog> queue = new LinkedBlockingQueue<>();
    List<AuditLog> auditLogs = Lists.newArrayListWithCapacity(32);

    @Override
    protected void runOneIteration() throws Exception {
        while (!queue.isEmpty()) {
            queue.drainTo(auditLogs, 32);

            try {
                AuditLogMapper mapper = App.db.getMapper(AuditLogMapper.class);
                mapper.insertList(auditLogs);
            } catch (Throwable t) {
                LOGGER.warn("save fail, {}", auditLogs, t);
            }

            // The list is cleared even when the insert failed, so a failed batch is logged once
            // and then dropped rather than retried.
            auditLogs.clear();
        }
    }

    @Override
    protected void startUp() throws Exception {
        super.startUp();
        GlobalEventBus.INSTANCE.register(this);

        LOGGER.info("{} started", this);
    }

    @Override
    protected Scheduler scheduler() {
        return Scheduler.newFixedDelaySchedule(5, 5, TimeUnit.SECONDS);
    }

    @Subscribe
    public void process(AuditLog auditLog) {
        queue.add(auditLog);
    }
}
