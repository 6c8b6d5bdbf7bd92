/*
 * Strategy for ads shown as a view. Subclasses return that view and attach it into the given
 * parent layouts at an index, returning a boolean.
 */
package com.gardavio.android.armada.impl;

import android.view.View;
import android.view.ViewGroup;

import com.gardavio.android.armada.api.AdApiConstants;

public abstract class ViewAdHandler extends AdStrategy
{
	public ViewAdHandler()
	{
	}
	public abstract View getAdView();
	public abstract boolean attach( ViewGroup viewParent, ViewGroup lytParent, int index, AdApiConstants constants );
}
