/*
 * Hosts the map and keeps its measured size equal to the map's container size. When the size
 * changes after the first layout, it resizes the map. It then waits for the next global layout of
 * the visible map view and posts a "mapcontainerresized" event 150 ms later. With no map set,
 * through setMap or after removeMap, it acts as a plain RelativeLayout.
 */
package com.android.gsl_map_lib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

public class MapLayout extends RelativeLayout {
	private Map _map = null;

	public MapLayout(Context context) {
		super(context, null);
	}

	public MapLayout(Context context, Map map) {
		this(context);
		this.setMap(map);
	}

	public MapLayout(Context context, AttributeSet attrs, Map map) {
		this(context, attrs);
		this.setMap(map);
	}

	public MapLayout(Context context, AttributeSet attrs, int defStyle, Map map) {
		this(context, attrs, defStyle);
		this.setMap(map);
	}

	public MapLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setMap(Map map) {
		this._map = map;
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

		// A zero old size marks the first sizing pass; that pass neither resizes the map nor fires
		// the event.
		if (oldWidth != 0 && oldHeight != 0 && this._map != null) {
			this._map.resize(newWidth, newHeight);

			View container;

			// The listener goes on whichever map view is in use, so the event waits for that
			// view's layout.
			if (this._map.googleMapsViewVisible()) {
				container = this._map.getGoogleView();
			} else {
				container = this._map.getMainView();
			}

			final View root = container;

			// Notify the resize once the new layout has been applied
			ViewTreeObserver observer = container.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi") @Override public void onGlobalLayout() {
					MapLayout.this.postDelayed(new Runnable() {
						@Override public void run() {
							MapLayout.this._map.getEvents().trigger(new Event("mapcontainerresized"));
						}
					}, 150);

					// The listener removes itself, so each resize fires the event once; the
					// removal method was renamed at API 16.
					if (Build.VERSION.SDK_INT >= 16) {
						root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize;
		int heightSize;

		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (this._map != null) {
			// The parent's spec is replaced. If the parent offers 1080x1920 and the map container
			// is 1000x800, the layout measures at exactly 1000x800.
			if (widthSize != this._map.getContainerWidth() || heightSize != this._map.getContainerHeight()) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(this._map.getContainerWidth(), MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(
						this._map.getContainerHeight(), MeasureSpec.EXACTLY
				);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void removeMap() {
		this._map = null;
	}
}
