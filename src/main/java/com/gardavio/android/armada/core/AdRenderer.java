package com.gardavio.android.armada.core;

import com.gardavio.android.armada.api.MaterialViewElement;
import com.gardavio.android.armada.cache2.AdCacheLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Renders ad materials through an AdCacheLoader, either one material or a whole list.
 * A material taken from a loader gets what the loader knows and the network may not have set:
 * its placement, its ad type and the views that may be clicked (the config's click_view list,
 * which renderAll records per loader).
 */
public final class AdRenderer
{
	private static final Map<AdCacheLoader, List<MaterialViewElement>> CLICKABLE =
			Collections.synchronizedMap( new WeakHashMap<AdCacheLoader, List<MaterialViewElement>>() );

	public final void render( AdCacheLoader cacheLoader, BaseAdMaterial material )
	{
		if ( material.getPlacementId() == null )
		{
			material.setPlacementId( cacheLoader.getPlacementId() );
		}
		if ( material.getAdType() == null )
		{
			material.setAdType( cacheLoader.getAdType() );
		}
		List<MaterialViewElement> views = CLICKABLE.get( cacheLoader );
		if ( views != null && material instanceof NativeMaterial )
		{
			( (NativeMaterial) material ).setMElements( new ArrayList<>( views ) );
		}
	}

	/**
	 * Sets the views of the loader's materials that may be clicked; removedFirst drops the earlier
	 * list, otherwise the items are added to it.
	 */
	public final void renderAll( AdCacheLoader cacheLoader, List<? extends MaterialViewElement> items, boolean removedFirst )
	{
		List<MaterialViewElement> views = new ArrayList<>();
		List<MaterialViewElement> old = CLICKABLE.get( cacheLoader );
		if ( !removedFirst && old != null )
		{
			views.addAll( old );
		}
		views.addAll( items );
		CLICKABLE.put( cacheLoader, views );
	}
}
