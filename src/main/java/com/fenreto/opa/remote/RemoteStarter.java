package com.fenreto.opa.remote;

/** Starts the service's pull cycle once per process: the first pull respects the pull interval. */
final class RemoteStarter {

    private boolean started;

    private static class Holder {
        private static final RemoteStarter instance = new RemoteStarter();
    }

    static RemoteStarter getInstance() {
        return Holder.instance;
    }

    synchronized void start() {
        if (started) return;
        started = true;
        OpaManager.getInstance().requestDataUpdate();
    }
}
