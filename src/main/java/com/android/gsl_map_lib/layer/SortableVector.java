/*
 * Vector layer base whose subclasses supply the feature ordering; the sort-on-add flag defaults to
 * false and has only a getter here.
 */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Feature;

import java.util.Comparator;

public abstract class SortableVector extends Vector
{
	boolean mAlwaysSortOnAdd = false;
	public boolean getAlwaysSortOnAdd()
	{
		return mAlwaysSortOnAdd;
	}
	
	public abstract Comparator<Feature> getComparator();
}
