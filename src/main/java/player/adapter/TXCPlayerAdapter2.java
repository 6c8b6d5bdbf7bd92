package player.adapter;

import app.player.proxy.adapter.PlayerAdapter;

/**
 * State of the video adapter: the VOD app id given to init (-1 until then) and the assistors made
 * for it, which are served by the local proxy.
 */
public final class TXCPlayerAdapter2 {

    private static final TXCPlayerAdapter2 INSTANCE = new TXCPlayerAdapter2();

    public int appId = -1;

    private TXCPlayerAdapter2() {
    }

    public static TXCPlayerAdapter2 getInstance() {
        return INSTANCE;
    }

    public void init(int appId) {
        this.appId = appId;
    }

    public PlayerAssistor createPlayerAssistor(String fileId, String psign) {
        PlayerAssistor assistor = new PlayerAssistor(fileId, psign);
        PlayerAdapter.getInstance().addAssistor(assistor);
        return assistor;
    }

    public void destroyPlayerAssistor(PlayerAssistor assistor) {
        PlayerAdapter.getInstance().removeAssistor(assistor);
    }

    public void destroy() {
        appId = -1;
        PlayerAdapter.getInstance().release();
    }
}
