package com.gardavio.android.armada.core;

import com.gardavio.android.armada.api.MtrVElm;
import com.gardavio.android.armada.cache2.AdCacheLoader;

import java.util.List;

/**
 * Renders ad materials through an AdCacheLoader, either one material or a whole list.
 */
public final class AdRenderer
{
	public final void render( AdCacheLoader cacheLoader, BaseAdMaterial material )
	{
		throw null;
	}

	public final void renderAll( AdCacheLoader cacheLoader, List<? extends MtrVElm> items, boolean removedFirst )
	{
		throw null;
	}
}
