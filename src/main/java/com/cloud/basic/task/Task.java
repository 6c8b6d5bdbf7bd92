package com.cloud.basic.task;

/** A unit of background work run by TaskManager. */
public abstract class Task implements Runnable {

    public abstract void execute();

    @Override
    public final void run() {
        execute();
    }
}
