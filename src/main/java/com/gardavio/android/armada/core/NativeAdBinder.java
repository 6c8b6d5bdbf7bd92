/*
 * Adds the layout resource to inflate and the media box's aspect ratio to the view lookup. It
 * narrows the title, description and call-to-action getters to TextView and the icon to ImageView,
 * and adds a separate call-to-action text getter.
 */
package com.gardavio.android.armada.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface NativeAdBinder extends AdViewProvider
{

	public int getLayoutId();

	/** Width over height of the template's media box. */
	public float getAspectRatio();

	public TextView getTitleView(View adView);
	public TextView getDescriptionView(View adView);
	public TextView getCTAView(View adView);
	public TextView getCTATextView(View adView);
	public ImageView getIconView(View adView);
}
