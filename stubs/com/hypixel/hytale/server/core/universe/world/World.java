// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A world: its entity store, and its own thread that runs queued tasks in order. */
public class World implements Executor {
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread thread;
    private final java.util.concurrent.atomic.AtomicInteger pending = new java.util.concurrent.atomic.AtomicInteger();
    private volatile boolean running = true;

    public World(String name) {
        this.name = name;
        this.thread = new Thread(this::loop, "world-" + name);
        this.thread.setDaemon(true);
        this.thread.start();
    }

    private void loop() {
        while (running) {
            try {
                Runnable task = queue.poll(50, TimeUnit.MILLISECONDS);
                if (task == null) continue;
                try {
                    task.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    pending.decrementAndGet();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public String getName() {
        return name;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    @Override
    public void execute(Runnable task) {
        pending.incrementAndGet();
        queue.add(task);
    }

    /** Waits until the queue is empty and no task is running. */
    public void drain() {
        long deadline = System.currentTimeMillis() + 30_000;
        while (pending.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void shutdown() {
        running = false;
        thread.interrupt();
    }
}
