// Stand-in for Tencent's TXCPlayerAdapter SDK (shipped only as a manually downloaded AAR, not on Maven).
// The assistors it hands out are the project's player.adapter.PlayerAssistor, whose URLs go through
// the app's local proxy (app.http.LocalProxyServer).
package com.tencent.txcplayeradapter;

import player.adapter.PlayerAssistor;
import player.adapter.TXCPlayerAdapter2;

public final class TXCPlayerAdapter {

    private TXCPlayerAdapter() {
    }

    public static void init(int appId) {
        TXCPlayerAdapter2.getInstance().init(appId);
    }

    public static ITXCPlayerAssistor createPlayerAssistor(String fileId, String psign) {
        return TXCPlayerAdapter2.getInstance().createPlayerAssistor(fileId, psign);
    }

    public static void destroyPlayerAssistor(ITXCPlayerAssistor assistor) {
        if (assistor instanceof PlayerAssistor) {
            TXCPlayerAdapter2.getInstance().destroyPlayerAssistor((PlayerAssistor) assistor);
        }
    }

    public static void destroy() {
        TXCPlayerAdapter2.getInstance().destroy();
    }
}
