// Stand-in for the Hytale server API (stubs/): the server's shared scheduler.
package com.hypixel.hytale.server.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "HytaleServer-Scheduler");
        t.setDaemon(true);
        return t;
    });

    private HytaleServer() { }
}
