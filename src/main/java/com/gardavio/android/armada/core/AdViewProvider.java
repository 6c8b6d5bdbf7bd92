/*
 * Finds the parts of a native ad inside its inflated root view. Each getter takes that root and
 * returns one part; the brand logo and option icon getters return ImageView, the rest plain View.
 */
package com.gardavio.android.armada.core;

import android.view.View;
import android.widget.ImageView;

public interface AdViewProvider
{

	public View getIconView(View adView);
	public View getTitleView(View adView);
	public View getDescriptionView(View adView);
	public View getCTAView(View adView);
	public ImageView getFlurryBrandLogo(View adView);
	public View getAdChoiceView(View adView);
	public View getMediaView(View adView);
	public ImageView getOptIconView(View adView);
}
