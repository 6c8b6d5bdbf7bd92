package com.gardavio.android.armada.sdk;

import com.gardavio.android.armada.api.AdChoicesPlacement;
import com.gardavio.android.armada.api.AdSize;

public final class AdConfig {

    private AdChoicesPlacement placement;
    private AdSize strategy;
    private boolean enabled;
    private String name;
    /**
     * Defaults to one when no count is set.
     */
    private int count = 1;
    private int index;

    /**
     * Only the index is set here; enabled starts false and the object fields start null.
     */
    public AdConfig(int index) {
        this.index = index;
    }

    /** A space the host configures: its name, how many ads one fetch takes, ad size, choices corner. */
    public AdConfig(int index, String name, int count, AdSize strategy, AdChoicesPlacement placement) {
        this.index = index;
        this.name = name;
        this.count = count > 0 ? count : 1;
        this.strategy = strategy;
        this.placement = placement;
        this.enabled = true;
    }

    /** Active spaces (switched on by the config server) report through the error/realtime channel. */
    public boolean reportsAsError() {
        return ArmadaManager.getInstance().isActive(index);
    }

    public boolean isRealtimeReport() {
        return reportsAsError();
    }

    public AdChoicesPlacement getPlacement() {
        return placement;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public AdSize getStrategy() {
        return strategy;
    }
}
