package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.tool.KeyListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Panel that sits on top of the map view. It detects taps, passes touch
 * events on to its registered touch listeners and key events on to its
 * key listeners.
 */
public class OverlayPanel extends LinearLayout implements View.OnKeyListener {

    protected int posX = 0;
    protected int posY = 0;
    /** Map this panel is attached to */
    protected Map _map;
    /** Key listeners notified by onKey() */
    protected ArrayList<KeyListener> _keyListeners = new ArrayList<KeyListener>();
    protected int _displacementX = 0;
    protected int _displacementY = 0;
    /** Touch listeners, run from last to first */
    protected ArrayList<View.OnTouchListener> _touchListeners = new ArrayList<View.OnTouchListener>();
    protected boolean _drawingDisabled = false;
    protected boolean _clicked = false;
    protected boolean _ignoreTouch = false;
    protected boolean _triggerMapClick = false;
    protected boolean _consumeTouchEvent = false;
    /** Time of the last touch down on the panel */
    protected Date touchDownTime = null;
    /** Keeps track of panel was clicked so and onTouch Event can have access */
    protected boolean singleTapped = false;
    /** Keeps track of panel was double clicked so and onTouch Event can have access */
    protected boolean doubleTapped = false;
    /** true if a single tap was confirmed */
    protected boolean singleTapConfirmed = false;
    /** true if the panel was clicked/tapped on */
    protected boolean panelClicked = false;
    /** true if a feature was clicked since the last touch up */
    protected boolean featureClicked = false;
    protected boolean backgroundTiled = false;
    protected boolean doubleTappedProcessed = false;
    /** Copy of the last matrix given to setUpdateMatrix() */
    protected Matrix updateMatrix = new Matrix();
    protected boolean _destroyed = false;
    protected int leftViewMargin = 0;
    protected int topViewMargin = 0;
    ;

    protected Integer backgroundResourceId = null;

    /**
     * Lock guarding changes to the list of touch listeners
     */
    static final Object mListenerUpdaterToken = new Object();

    /**
     * Touch listener registered for the GestureControl class. It is kept at the end
     * of the list of touch listeners, so it runs first.
     */
    View.OnTouchListener mGestureListener;
    /**
     * Touch listener registered for the DragPan class. It is kept at the end
     * of the list of touch listeners, so it runs first.
     */
    View.OnTouchListener mDragPanListener;
    /**
     * Detects single and double taps on the panel.
     */
    protected GestureListenerExtended gestureListener = null;
    protected GestureDetector gestureDetector = null;

    protected float _scaleFactor = 0;

    /**
     * Detects taps and passes the touch on to the registered touch listeners.
     */
    protected View.OnTouchListener _onTouchHandler = new View.OnTouchListener() {
        // Runs before onTouchEvent(). The detector is fed first so the tap flags describe this
        // same event. The panel's tap flags are cleared again before returning, so they hold only
        // while the listeners are running.
        public boolean onTouch(final View v, final MotionEvent e) {
            if (getVisibility() == View.VISIBLE) {
                setPanelClicked(false);
                // Needs setMap() to have run its UI-thread task first, since gestureDetector and
                // gestureListener are created there.
                gestureDetector.onTouchEvent(e);
                // GestureDetector reports a double tap on the second ACTION_DOWN, while a single
                // tap is reported on ACTION_UP. That is why each flag is paired with its own
                // action.
                if (gestureListener.getDoubleTapped() && e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (_map != null) {
                        setDoubleTapped(true);
                        setPanelClicked(true);
                    }
                } else if (gestureListener.getSingleTapped() && e.getAction() == MotionEvent.ACTION_UP
                        && _map != null) {
                    setSingleTapped(true);
                    setPanelClicked(true);
                }

                // The touch up that ends an already processed double tap is not dispatched again
                if (doubleTappedProcessed && e.getAction() == MotionEvent.ACTION_UP) {
                    doubleTappedProcessed = false;
                } else {
                    processMotionEvent(v, e);
                }

                // Detector flags are cleared after every event, so a tap is reported for a single
                // event only.
                gestureListener.setSingleTapped(false);
                gestureListener.setDoubleTapped(false);
                gestureListener.setSingleTapConfirmed(false);

                if (_map != null) {
                    setSingleTapped(false);
                    setDoubleTapped(false);
                    setSingleTapConfirmed(false);
                }
            }
            // Returning false lets the View go on to call onTouchEvent(), which reads panelClicked
            // for the mapclicked decision.
            return false;
        }
    };

    /**
     * Default Constructor for the OverlayPanel.
     *
     * @param context The context, or associated activity, of this View.
     */
    public OverlayPanel(final Context context) {
        super(context);

        this.setWillNotDraw(false);

        init();

        setFocusable(true);

        setOnKeyListener(this);

        setOnTouchListener(_onTouchHandler);
    }

    /**
     * Constructor for OverlayPanel
     *
     * @param context The context, or associated activity, of this View.
     * @param attrs   Attribute set used by the parent of this view. In some cases
     *                this may be null.
     */
    public OverlayPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        init();
        setFocusable(true);
        setOnKeyListener(this);
        setOnTouchListener(_onTouchHandler);
    }

    /**
     * Constructor for OverlayPanel
     *
     * @param context  The context, or associated activity, of this View.
     * @param attrs    Attribute set used by the parent of this view. In some cases
     *                 this may be null.
     * @param defStyle Style resource,
     */
    public OverlayPanel(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle, 0);
        this.setWillNotDraw(false);
        init();
        setFocusable(true);
        setOnKeyListener(this);
        setOnTouchListener(_onTouchHandler);
    }

    public void setMap(final Map map) {
        // Each call registers another featureclicked listener on the map's events. The flag it
        // sets is cleared on the next ACTION_UP in onTouchEvent().
        _map = map;
        ActionListener listener = new ActionListener() {
            public boolean actionPerformed(final Event e) {
                if (getVisibility() == View.VISIBLE && e.getType().compareTo("featureclicked") == 0) {
                    setFeatureClicked(true);
                }
                return false;
            }
        };
        _map.getEvents().register(listener, "featureclicked");
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                gestureListener = new GestureListenerExtended();
                gestureDetector = new GestureDetector(map.getContext(), gestureListener);
                gestureListener.setEventDispatcher(map);
            }
        });
        // Only switches to a software layer. A later map that allows acceleration does not switch
        // it back.
        if (_map.getDisableHardwareAcceleration()) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    ;

    /**
     * Here is where any sub-class will process subclass instance initialization.
     */
    protected void init() {

    }

    protected void setBackgroundResourceId(Integer value) {
        backgroundResourceId = value;
    }

    protected Integer getBackgroundResourceId() {
        return backgroundResourceId;
    }

    /**
     * blocks this panel on the map view from rendering
     */
    public void disableDrawing() {
        _drawingDisabled = true;
        // Only a background this panel set itself is cleared. The id is kept so enableDrawing()
        // can restore it.
        if (backgroundResourceId != null)
            setBackgroundResource(0);
    }

    /**
     * @return true if this Map Panel will not display on Map View.
     */
    public boolean isDrawingDisabled() {
        return _drawingDisabled;
    }

    /**
     * Enables drawing again and restores the background resource, tiled if requested.
     */
    public void enableDrawing() {
        _drawingDisabled = false;
        if (backgroundResourceId != null) {
            setBackgroundResource(backgroundResourceId);
            // setBackgroundResource() installs a fresh drawable without the repeat mode, so tiling
            // has to be applied again.
            if (backgroundTiled)
                setBackgroundRepeat();
        }
    }

    /**
     * @return horizontal displacement of the panel
     */
    public int getDisplacementX() {
        return _displacementX;
    }

    /**
     * @return vertical displacement of the panel
     */
    public int getDisplacementY() {
        return _displacementY;
    }

    /**
     * Stores a copy of the given matrix.
     *
     * @param m matrix to be copied into updateMatrix
     */
    public void setUpdateMatrix(final Matrix m) {
        // Copied so later changes to the caller's matrix do not affect this panel.
        updateMatrix = new Matrix(m);

    }

    /**
     * @return Map object this Panel is currently attached to.
     */
    public Map getMap() {
        return _map;
    }

    /**
     * When value is false, the next map click is ignored and touch is enabled again.
     *
     * @param value
     */
    public void enableTouch(final boolean value) {
        // enableTouch(false) swallows exactly one map click. The next tap-up that would trigger
        // mapclicked calls enableTouch(true) instead.
        _ignoreTouch = !value;
    }

    /**
     * Triggers a mapclicked event when the panel is tapped and no feature was clicked.
     * The event is consumed only if setConsumeTouchEvent(true) was called.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (_triggerMapClick) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A press counts as a click only if no ACTION_MOVE comes later than
                // getTouchMoveDelayMinTime() ms after the down. For example, with 200 ms, a move
                // at 150 ms keeps the click but one at 250 ms cancels it. A move with no recorded
                // down always cancels.
                _clicked = true;
                touchDownTime = new Date();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                final Date touchMoveTime = new Date();
                if (((touchDownTime != null) && ((touchMoveTime.getTime() - touchDownTime.getTime()) > getMap()
                        .getTouchMoveDelayMinTime())) || (touchDownTime == null)) {
                    _clicked = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (_clicked) {
                    if (!_ignoreTouch) {
                        // mapclicked fires only when the gesture detector saw a tap on this up and
                        // no feature claimed the click.
                        if (getPanelClicked() && !getFeatureClicked()) {
                            _map.getEvents().trigger(
                                    new Event("mapclicked", getDoubleTapped(), event.getX(), event.getY()));
                        }
                    } else {
                        enableTouch(true);
                    }
                }
                // Reset on every up, clicked or not, so a feature click affects only its own
                // gesture.
                setFeatureClicked(false);
                touchDownTime = null;
            }
        }

        // True keeps the event from reaching parent views.
        if (_consumeTouchEvent) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param value Enables triggering of mapclicked events when true.
     */
    public void setTriggerMapClick(final boolean value) {
        _triggerMapClick = value;
    }

    /**
     * @param value Enables or Disables the ability to pass on the onTouchEvent(event) when true disables
     */
    public void setConsumeTouchEvent(final boolean value) {
        _consumeTouchEvent = value;
    }

    /**
     * @return Returns total number of Key Listeners.
     */
    public int getNumKeyListeners() {
        return _keyListeners.size();
    }

    /**
     * Passes key events on to all key listeners in turn.
     *
     * @param v        the view that onKey is called from.
     * @param keycode  the int value of the key pressed by user.
     * @param keyevent the event detailst like including time and type of key event.
     * @return boolean returns false so it will always pass the keyevent on.
     */
    public boolean onKey(final View v, final int keycode, final KeyEvent keyevent) {

        // Every key listener is called and its result ignored. False is returned so the key event
        // continues past this panel.
        for (int i = 0; i < _keyListeners.size(); i++) {
            _keyListeners.get(i).onKey(keycode, keyevent);
        }

        return false;

    }

    // ********* OnTouchListener Support ********* //

    /**
     * Adds an OnTouchListener to the set of touch listeners
     *
     * @param listener
     */
    public void addTouchListener(View.OnTouchListener listener) {
        this.addTouchListener(listener, null);
    }

    public void addTouchListener(View.OnTouchListener listener, Class<?> className)
    {
        // Adding is a no-op once destroy() has run. A listener already in the list is not added
        // twice.
        synchronized (mListenerUpdaterToken)
        {
            if (!_destroyed) {
                if (_touchListeners.indexOf(listener) < 0)
                    _touchListeners.add(listener);

                // Listeners run from last to first. After this call the DragPan and GestureControl
                // listeners sit at the end, so they run before the others.
                updateGestureListeners(listener, className);
            }

        }
    }

    /**
     * Adds an OnTouchListener to the set of touch listeners, placing it at the specified index in the list
     *
     * @param listener
     * @param index
     */
    public void addTouchListener(View.OnTouchListener listener, int index) {
        this.addTouchListener(listener, index, null);
    }

    public void addTouchListener(View.OnTouchListener listener, int index, Class<?> className) {

        synchronized (mListenerUpdaterToken) {
            if (!_destroyed) {
                // An existing entry is removed first, so index counts positions after that
                // removal. ArrayList.add throws if index exceeds the size.
                if (_touchListeners.indexOf(listener) >= 0)
                    _touchListeners.remove(listener);

                _touchListeners.add(index, listener);

                updateGestureListeners(listener, className);
            }
        }
    }

    /**
     * className marks a listener's role by exact class match only, so subclasses of DragPan or
     * GestureControl are not recognised. Callers hold mListenerUpdaterToken.
     */
    public void updateGestureListeners(View.OnTouchListener listener, Class<?> className) {

        if (className != null) {
            if (className == DragPan.class)
                mDragPanListener = listener;
            if (className == GestureControl.class)
                mGestureListener = listener;
        }

        // The listener just added is skipped so its own requested position is kept. DragPan is
        // moved first and GestureControl second, leaving GestureControl last so it runs first of
        // all.
        if (mDragPanListener != null && mDragPanListener != listener)
        {
            _touchListeners.remove(mDragPanListener);
            _touchListeners.add(mDragPanListener);
        }

        if (mGestureListener != null && mGestureListener != listener) {
            _touchListeners.remove(mGestureListener);
            _touchListeners.add(mGestureListener);
        }
    }

    /**
     * @return number of touch listeners
     */
    public int getNumTouchListeners() {
        synchronized (mListenerUpdaterToken) {
            // After destroy() the list is null, so 0 is reported.
            if (_destroyed || _touchListeners == null) {

                return 0;
            } else {

                return _touchListeners.size();
            }
        }
    }

    /**
     * Removes the specified OnTouchListener from the panel view
     *
     * @param listener
     */
    public void removeTouchListener(View.OnTouchListener listener) {
        final int index = _touchListeners == null ? -1 : _touchListeners.indexOf(listener);
        if (index >= 0) {
            _touchListeners.remove(index);
        }
        // Clearing the role references stops later updates from re-appending a removed listener.
        if (mDragPanListener == listener)
            mDragPanListener = null;
        if (mGestureListener == listener)
            mGestureListener = null;
    }

    /**
     * Executes all touch listeners from last to first until the onTouch() method
     * of any one of the listeners returns true, this has the effect of canceling the
     * bubbling of the event. This method is private and is called by the panel's
     * own touch handler.
     *
     * @param view the view object
     * @param e    the MotionEvent object
     */
    private void processMotionEvent(final View view, final MotionEvent e) {
        List<Integer> nullListeners = null;
        // The map extent is exposed through the view tag while listeners run and is cleared at the
        // end. This requires _map to be non-null.
        view.setTag(_map.getExtent());
        for (int i = _touchListeners.size() - 1; i >= 0; --i) {
            final View.OnTouchListener listener = _touchListeners.get(i);
            if (listener == null) {
                if (nullListeners == null) {
                    nullListeners = new ArrayList<Integer>();
                }
                // Null entries are collected while the loop runs backwards, so the indices are in
                // descending order.
                nullListeners.add(i);
            }
            else if (listener.onTouch(view, e))
            {
                //  Remember a handled double tap so the following touch up
                //  is not dispatched to the listeners again.
                if (getDoubleTapped())
                {

                    // Makes the touch handler skip the ACTION_UP that ends this double tap.
                    doubleTappedProcessed = true;

                }

                // Once a listener consumes the event, the tap flags are cleared so no other code
                // sees this tap.
                gestureListener.setSingleTapped(false);
                gestureListener.setDoubleTapped(false);
                gestureListener.setSingleTapConfirmed(false);

                if (_map != null) {

                    setSingleTapped(false);
                    setDoubleTapped(false);
                    setSingleTapConfirmed(false);

                }

                break;
            }
        }

        if (nullListeners != null) {

            //  Verify that the panel is not being destroyed
            //  before removing the null listeners from the list.
            synchronized (mListenerUpdaterToken)
            {

                if (!_destroyed)
                {
                    // remove(int) removes by index. Removing in descending order keeps the
                    // remaining indices valid.
                    for (final int i : nullListeners)
                        _touchListeners.remove(i);

                    nullListeners.clear();
                }
            }
        }
        view.setTag(null);
    }

    //**********************************
    //---------- TAP STATE SETTERS AND GETTERS
    //********************************
    protected void setSingleTapped(boolean value) {

        singleTapped = value;
    }

    protected void setSingleTapConfirmed(boolean value) {

        singleTapConfirmed = value;
    }

    protected void setDoubleTapped(boolean value) {

        doubleTapped = value;
    }

    public boolean getSingleTapped() {

        return singleTapped;
    }

    public boolean getSingleTapConfirmed() {

        return singleTapConfirmed;
    }

    public boolean getDoubleTapped() {

        return doubleTapped;
    }

    /**
     * Marks whether the panel has been clicked.
     *
     * @param click true if the panel was clicked
     */
    protected void setPanelClicked(boolean click) {
        panelClicked = click;
    }

    /**
     * Used to find out if a panel was clicked.
     *
     * @return if panel was clicked.
     */
    public boolean getPanelClicked() {
        return this.panelClicked;
    }

    /**
     * Marks whether a feature was clicked, so that no map click is triggered for it.
     *
     * @param click true when a feature was clicked<br />
     *              reset to false on the next touch up.
     */
    protected void setFeatureClicked(boolean click) {

        this.featureClicked = click;
    }

    /**
     * Used to find out if a feature was clicked.
     *
     * @return if a feature was clicked.
     */
    public boolean getFeatureClicked() {
        return this.featureClicked;
    }

    public void setBackgroundTiled(boolean value) {

        // Turning tiling off leaves the current drawable repeating. It only stops enableDrawing()
        // from applying the repeat again.
        if (value != this.backgroundTiled) {
            if (value) {
                setBackgroundRepeat();
            }
            this.backgroundTiled = value;
        }

    }

    public void setBackgroundRepeat() {

        final Drawable bg = getBackground();
        // Only bitmap backgrounds can be tiled. Other drawables are left unchanged.
        if ((bg != null) && (bg instanceof BitmapDrawable)) {
            final BitmapDrawable bmp = (BitmapDrawable) bg;
            bmp.mutate(); // make sure that we aren't sharing state
            // anymore
            bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

    }

    public void refreshPanel() {
        // Posting lets callers on any thread request a redraw, because invalidate() runs on the UI
        // thread.
        this.post(new Runnable() {
            public void run() {
                invalidate();
            }
        });
    }

    public void resetPanel() {
    }

    public void destroy() {
        // After this, the add methods do nothing, getNumTouchListeners() returns 0, and both
        // listener lists are null.
        _destroyed = true;

        _map = null;

        if (_keyListeners != null) {
            _keyListeners.clear();
        }

        _keyListeners = null;

        if (_touchListeners != null) {
            _touchListeners.clear();
        }

        _touchListeners = null;

        this.touchDownTime = null;
    }

    //***************************
    //----------- Gesture listener that records taps and reports confirmed single taps
    //***************************
    class GestureListenerExtended extends GestureDetector.SimpleOnGestureListener {

        /**
         * true if a single tap was detected.
         */
        private boolean singleTapped = false;
        /**
         * true if a double tap was detected.
         */
        private boolean doubleTapped = false;
        /**
         * true if a single tap was confirmed.
         */
        private boolean singleTapConfirmed = false;

        /**
         * Map whose events receive the singletapconfirmed event.
         */
        private Map eventDispatcher = null;

        public GestureListenerExtended() {
            super();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returning false leaves the event unconsumed by the detector. The flag is cleared by
            // the panel after each event.
            setSingleTapped(true);
            return false;
        }

        public void setSingleTapped(boolean singleTapped) {
            this.singleTapped = singleTapped;
        }

        public boolean getSingleTapped() {
            return this.singleTapped;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Called on the second ACTION_DOWN of a double tap.
            setDoubleTapped(true);
            return false;
        }

        public void setDoubleTapped(boolean doubleTapped) {
            this.doubleTapped = doubleTapped;
        }

        public boolean getDoubleTapped() {
            return this.doubleTapped;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            //  Notify the map of the confirmed single tap
            if (eventDispatcher != null) {
                eventDispatcher.getEvents().trigger(
                        new Event("singletapconfirmed", e, e.getX(), e.getY()));
            }

            return false;
        }


        public void setSingleTapConfirmed(boolean singleTapConfirmed) {
            this.singleTapConfirmed = singleTapConfirmed;
        }

        public boolean getSingleTapConfirmed() {
            return this.singleTapConfirmed;
        }

        public void setEventDispatcher(Map e) {
            eventDispatcher = e;
        }
    }
}
