/*
 * Endpoint paths of the server API; getUrl joins the URL prefix from ArmadaManager.settings with a
 * constant's path.
 */
package com.gardavio.android.armada.http;

import android.text.TextUtils;

import com.gardavio.android.armada.sdk.ArmadaManager;

public enum CMD
{
	GG_STAT( "/ad/ad/sspstat" ),
	GG_STAT_V2( "/ad/ad/sspstat/v2" ),
	GG_CONF( "/b/advertise/conf/v5" ),
	FUN_CONF( "/b/func/conf/v4" ),
	SW_CONF( "/b/switch/conf/v4" ),
	PLC_CONF( "/b/risk/conf" ),
	STS_CONF( "/b/advertise/r_conf/v5" ),
	OD_CONF( "/func/order/v3" ),
	CR_CONF( "/icomoon/assets" ),
	CR_EV( "/icomoon/events" ),
	MEDIA_SOURCE( "/mobi/client_profile/collect" );
	private final String cmdName;

	CMD( String cmdName )
	{
		this.cmdName = cmdName;
	}

	public String getUrl()
	{
		return getUrl( ArmadaManager.settings == null ? null : ArmadaManager.settings.getUrlPrefix() );
	}

	/**
	 * When the argument is empty it falls back to the settings prefix. It returns null when no
	 * prefix is available, including when settings is null. Example: prefix P with PLC_CONF gives
	 * P followed by /b/risk/conf.
	 */
	private String getUrl( String urlPrf )
	{
		StringBuilder builder = new StringBuilder();
		if( TextUtils.isEmpty( urlPrf ) ) {
			urlPrf = ArmadaManager.settings == null ? null : ArmadaManager.settings.getUrlPrefix();
		}
		if( TextUtils.isEmpty( urlPrf ) ) {
			return null;
		}
		builder.append( urlPrf ).append( cmdName );
		return builder.toString();
	}
}
