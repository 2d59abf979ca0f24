/*
 * Shows a callout bubble anchored to map coordinates: this RelativeLayout is added to the map's
 * main view and holds a FrameLayout bubble that wraps the caller's content view. setMap must come
 * after setFeature, setContent and the option setters. It registers one listener on the map's
 * event bus, builds and attaches the bubble, and raises the map's and layer's overlay and
 * visible-tip counts. Placement takes two steps: redraw turns the anchor pixel and the measured
 * bubble size into margins, and dispatchDraw runs processDraw, which re-measures and repeats
 * redraw until size and position settle, and which also carries out any planned map recentering.
 * Map gestures hide the bubble and gesture-end events reveal it. show, hide and destroy post their
 * work to the view's queue and keep the counter increments and decrements paired.
 */
package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.Marker;

public class MapTip extends RelativeLayout {
    /**
     * Values of the gesture / view change status of the maptip
     */
    private static final class Status {
        /**
         * The status and lastStatus fields hold these codes; getStatus and getLastStatus turn them
         * back into names, and any unknown code reads as NONE.
         */
        static final int NONE = 0;
        static final int BEGINGESTURE = 1;
        static final int MOVINGGESTURE = 2;
        static final int ENDGESTURE = 3;
        static final int CHANGINGVIEW = 4;
        static final int CHANGEDVIEW = 5;
    }

    private Context _context;
    /**
     * Layout params for this whole view inside the map's main view. Every constructor creates them
     * as WRAP_CONTENT with zero margins, setMap widens them to the map size, and in on-top mode
     * redraw rewrites their margins to move the tip.
     */
    private RelativeLayout.LayoutParams _layoutParams = null;
    private Coordinates _coords= null;
    private Map _map = null;
    /**
     * Cleared while a map gesture or a recentering is in progress and set again when it ends;
     * while false, processDraw skips measuring and only advances a pending recenter.
     */
    private boolean _drawContent = true;

    /**
     * Measured bubble size, null until processDraw first reads it. redraw subtracts the full
     * height to place the bubble above the anchor and half the width to centre it on the anchor.
     */
    private Integer _contentWidth = null;
    private Integer _contentHeight = null;
    /**
     * A null offset means no adjustment. Top applies when the bubble is above the anchor, bottom
     * when it is flipped below, and left/right when the non-top layout pins it to a map edge.
     */
    private Integer _offsetTopPosition = null;
    private Integer _offsetBottomPosition = null;
    private Integer _offsetLeftPosition = null;
    private Integer _offsetRightPosition = null;

    /**
     * Last margins written by redraw; processDraw compares them with the previous params to tell
     * whether the position has stopped moving.
     */
    private Integer _topPosition=null;
    private Integer _leftPosition=null;

    /**
     * Set by redraw in non-top mode when the anchor leaves the view extent; while true,
     * processDraw does nothing and gestures do not toggle the bubble.
     */
    private boolean _outOfBounds = false;
    /**
     * True moves this whole view by its own margins and can recenter the map to fit the bubble;
     * false keeps this view map-sized and moves the bubble inside it instead.
     */
    private boolean _drawOnTop = true;
    private boolean _closeOnClick = false;
    private boolean _closeOnMapClick = true;

    /**
     * True from setMap or resetDimensions until processDraw sees a stable size. While set, redraw
     * never reveals the bubble, and with no usable size it places the bubble at pixel (0,0).
     */
    private boolean _calculatingDimension = false;
    private boolean _calculatingPosition = false;
    private Feature _feature =null;
    private View viewBubble = null;
    private View _contentView = null;
    private boolean _hidden = false;
    /**
     * Has two roles. With drawing enabled, it is a pending request for processDraw to reveal the
     * bubble on the next pass. During recentering, false marks the pass that moves the map and
     * true marks the pass that finishes the move.
     */
    private boolean _forceVisibility = false;
    /**
     * True during a view change or a recentering; zoom and extent events skip redraw while it is
     * set, so the flow that set it does the final positioning.
     */
    private boolean _changingView = false;
    private String _viewToChange = null;
    /**
     * Set by delayedchangeview. It makes processDraw release overlay counts instead of measuring,
     * and it is cleared by viewchanged, which takes this tip's count back.
     */
    private boolean _removeFromMapOverlayedList = false;
    private ActionListener _actionListener = null;

    private boolean _exclusive = true;
    private boolean _adjustToGeometry = false;

    /**
     * Asks the next completed redraw in on-top mode to check once whether the bubble crosses a map
     * edge and, if it does, to plan a recenter.
     */
    private boolean _evaluatePosition = false;

    /**
     * Target map centre planned by redraw. Non-null means a recenter is pending; processDraw moves
     * the map and then clears it.
     */
    private Coordinates _centerTo = null;

    private int status = Status.NONE;
    private int lastStatus = Status.NONE;
    /**
     * Extent carried by the latest gesture event, and null after the gesture ends. While non-null,
     * redraw hides the bubble instead of moving it, and processDraw will not reveal it.
     */
    private Extent moveExtent = null;

    /**
     * Set on double-tap zoom. It stops processDraw's forced reveal until the runnable posted by
     * the next hide or show clears it.
     */
    private boolean keepInvisible = false;

    public MapTip(Context context){
        super(context);
        _context = context;
        // The anchor is still null here, so redraw only hides the bubble until coordinates are
        // set.
        setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0,0);
    }
    /**
     * Offsets arrive in top, left, bottom, right order, the same order as setOffsetValues.
     */
    public MapTip(Context context,int offsetTop, int offsetLeft, int offsetBottom, int offsetRight ){
        super(context);
        _context = context;
        _offsetTopPosition = offsetTop;
        _offsetBottomPosition = offsetBottom;
        _offsetLeftPosition = offsetLeft;
        _offsetRightPosition = offsetRight;
        setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0,0);
    }
    public MapTip(Context context, Coordinates coord){
        super(context);
        _context = context;
        _coords = coord;
        setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0,0);
    }
    public MapTip(Context context,Coordinates coord, int offsetTop, int offsetLeft, int offsetBottom, int offsetRight){
        super(context);
        _context = context;
        _coords = coord;
        _offsetTopPosition = offsetTop;
        _offsetBottomPosition = offsetBottom;
        _offsetLeftPosition = offsetLeft;
        _offsetRightPosition = offsetRight;
        setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0,0);
    }

    public void setMap(Map map){
        _map = map;
        // Other tips are asked to close before this one registers its listener; this listener does
        // not handle the forceclosemaptip type in any case.
        if(_exclusive && _map.getEvents()!=null)
            _map.getEvents().trigger(new Event("forceclosemaptip"));
        // A single listener dispatches on the event type string and returns false for every type.
        _actionListener = new ActionListener() {
            @Override
            public boolean actionPerformed(final Event e){

                // Zoom and extent changes reposition the tip unless it is hidden or a view change
                // or recentering owns the positioning.
                if(e.getType().compareTo("zoomchanged")==0 || e.getType().compareTo("extentchanged")==0){
                    if(!_changingView && !_hidden){
                        redraw();
                    }
                }else if(e.getType().compareTo("mapdragbegin")==0 || e.getType().compareTo("mapdragging")==0 ||
                        e.getType().compareTo("beginzooming")==0 || e.getType().compareTo("mapgesturebegin")==0 ||
                        e.getType().compareTo("mapgesturedragging")==0 || e.getType().compareTo("mapgesturezooming")==0){
                    // Gesture start or progress: the extent is stored and the bubble is hidden.
                    // getDrawContent guards the hiding, so repeated dragging events hide it only
                    // once.
                    moveExtent = (Extent) e.getObject();

                    if(getDrawContent() && !_outOfBounds && !_hidden){
                        setDrawContent(false);
                        if(viewBubble!=null){
                            viewBubble.setVisibility(View.INVISIBLE);
                            refreshView();
                        }
                    }
                    lastStatus = status;

                    // Progress events (dragging, gesture zooming) give MOVINGGESTURE; the begin
                    // events give BEGINGESTURE.
                    if(e.getType().compareTo("mapdragging")==0 || e.getType().compareTo("mapgesturedragging")==0 ||
                            e.getType().compareTo("mapgesturezooming")==0)
                        status = Status.MOVINGGESTURE;
                    else
                        status = Status.BEGINGESTURE;
                }else if(e.getType().compareTo("mapdragend")==0 || e.getType().compareTo("endzooming")==0 ||
                        e.getType().compareTo("mapgestureend")==0){

                    // Gesture end clears the extent and re-enables drawing. A drag or gesture end
                    // reveals the bubble at once; endzooming and an ignored layer defer the reveal
                    // to the next processDraw through _forceVisibility.
                    moveExtent = null;
                    if(!_outOfBounds && !_hidden){
                        setDrawContent(true);
                        if(viewBubble!=null){
                            if(getFeature()!=null && getFeature().getLayer()!=null && getFeature().getLayer().isIgnored()){
                                _forceVisibility = true;
                                refreshView();
                            }else{
                                if(e.getType().compareTo("mapdragend")==0 || e.getType().compareTo("mapgestureend")==0){
                                    if(!_hidden)
                                        viewBubble.setVisibility(View.VISIBLE);
                                }else{
                                    _forceVisibility = true;
                                    refreshView();
                                }
                            }
                        }
                    }
                    lastStatus = status;
                    status = Status.ENDGESTURE;
                }else if(e.getType().compareTo("delayedchangeview")==0){
                    // The event object is the name of the view being switched to. The bubble hides
                    // and marks its overlay count for release. When the tip is off screen, no draw
                    // pass would come, so processDraw(false) is called directly; otherwise an
                    // invalidate lets dispatchDraw handle it.
                    if(!_hidden){
                        viewBubble.setVisibility(View.INVISIBLE);
                        _removeFromMapOverlayedList = true;
                        _viewToChange =(String) e.getObject();
                        _changingView = true;
                        if(!isInViewRange()){
                            processDraw(false);
                        }else
                            refreshView();
                    }
                    lastStatus = status;
                    status = Status.CHANGINGVIEW;
                }else if(e.getType().compareTo("viewchanged")==0){
                    // Re-adds the overlay count that processDraw released during the view change,
                    // announces it, then repositions the tip at the new view.
                    if(!_hidden && _removeFromMapOverlayedList){
                        _removeFromMapOverlayedList = false;
                        _map.addOverlayedElement();

                        if(_map.getEvents()!=null)
                            _map.getEvents().trigger(new Event("addoverlayedelement"));

                        _viewToChange=null;
                        redraw();
                        _changingView = false;
                    }
                    lastStatus = status;
                    status = Status.CHANGEDVIEW;
                }else if(e.getType().compareTo("resize")==0){
                    // The tip is resized to the map. hide then show both post runnables in order:
                    // hide's runs first and sets the counters down, and show's then finds _hidden
                    // true and sets them back up after a fresh redraw.
                    _layoutParams.width = _map.getWidth();
                    _layoutParams.height = _map.getHeight();
                    setLayoutParams(_layoutParams);
                    if(!_hidden){
                        hide();
                        show();
                    }
                }
                else if(e.getType().compareTo("doubletapzooming")==0){
                    keepInvisible = true;
                }
                return false;
            }
        };
        if(_map.getEvents()!=null){
            _map.getEvents().register(_actionListener,"zoomchanged");
            _map.getEvents().register(_actionListener,"extentchanged");
            _map.getEvents().register(_actionListener,"mapdragbegin");
            _map.getEvents().register(_actionListener,"mapdragging");
            _map.getEvents().register(_actionListener,"mapdragend");
            _map.getEvents().register(_actionListener,"viewchanged");
            _map.getEvents().register(_actionListener,"delayedchangeview");
            _map.getEvents().register(_actionListener,"beginzooming");
            _map.getEvents().register(_actionListener,"endzooming");
            _map.getEvents().register(_actionListener,"mapgesturebegin");
            _map.getEvents().register(_actionListener,"mapgesturedragging");
            _map.getEvents().register(_actionListener,"mapgesturezooming");
            _map.getEvents().register(_actionListener,"mapgestureend");
            _map.getEvents().register(_actionListener,"resize");
            _map.getEvents().register(_actionListener,"doubletapzooming");
        }

        // The bubble is built only on the first call; later calls reuse it.
        if(viewBubble == null){
            viewBubble = new FrameLayout(_context);
            viewBubble.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            if(_contentView!=null){
                RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                // The content gets its first background drawable, looked up by name in the map
                // context's package. It is detached from any old parent because an Android view
                // can have only one parent.
                int drawableId = map.getContext().getResources().getIdentifier("bub_uc", "drawable",map.getContext().getPackageName());
                _contentView.setBackgroundResource(drawableId);
                if(_contentView.getParent()!=null)
                    ((ViewGroup)_contentView.getParent()).removeView(_contentView);
                // Listeners hear onbeforeshowmaptip with the feature before the content is
                // attached.
                if(_map.getEvents()!=null)
                    _map.getEvents().trigger(new Event("onbeforeshowmaptip",getFeature()));
                ((FrameLayout)viewBubble).addView(_contentView, contentLayout);
            }

            // _closeOnClick is read only here, so setCloseOnClick must be called before setMap.
            // Otherwise a touch listener consumes every touch on the bubble, so taps do not reach
            // the map below.
            if(_closeOnClick)
                viewBubble.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });
            else{
                viewBubble.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view,MotionEvent event) {
                        return true;
                    }
                });
            }
            // This view starts covering the whole map area at margin 0; in on-top mode redraw
            // later moves it.
            _layoutParams.topMargin = 0;
            _layoutParams.leftMargin = 0;
            _layoutParams.width = _map.getWidth();
            _layoutParams.height = _map.getHeight();

            addView(viewBubble);
            _map.getMainView().addView(this,_layoutParams);

            // The bubble stays invisible until processDraw has measured it.
            viewBubble.setVisibility(View.INVISIBLE);

            // Same flags as resetDimensions: the draw loop starts measuring and placing.
            _calculatingDimension = true;
            _calculatingPosition = true;
            if(_drawOnTop)
                _evaluatePosition = true;

            // These increments pair with the decrements in hide and destroy. _feature's layer is
            // used, so setFeature must have been called first.
            _map.addOverlayedElement();
            _feature.getLayer().addShowingMapTip();

            _map.addMapTipVisible(this);
            if(_map.getEvents()!=null){
                _map.getEvents().trigger(new Event("addoverlayedelement"));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If the parent offers less room than the tip's own params ask for, the spec becomes
        // EXACTLY the params size. For example, an offer of 300 with params width 480 gives
        // EXACTLY 480, while params of 200 leave the spec unchanged.
        int pixelHeight = MeasureSpec.getSize(heightMeasureSpec);

        int pixelWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (_layoutParams != null){
            if(_layoutParams.width > pixelWidth)
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(_layoutParams.width,MeasureSpec.EXACTLY);
            if(_layoutParams.height > pixelHeight){
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(_layoutParams.height,MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Uses this view's edges relative to its parent. The result is true when the top or bottom
     * edge lies within the map height and, on the same side of the OR, the left or right edge lies
     * within the map width. For example, with a 480x800 map, top -50, bottom 100 and left 10, the
     * bottom clause holds and the result is true.
     */
    public boolean isInViewRange(){

        int top = getTop();
        int bottom = getBottom();
        int left = getLeft();
        int right = getRight();

        boolean inViewRange = false;

        int mapHeight = _map.getActualHeight();
        int mapWidth = _map.getActualWidth();

        if( (top>=0 && top<mapHeight) && ( (left>=0 && left<mapWidth) || (right>=0 && right<mapWidth) ) ||
            (bottom>0 && bottom<=mapHeight)&& ( (left>=0 && left<mapWidth) || (right>=0 && right<mapWidth) ))
            inViewRange = true;

        return inViewRange;
    }

    public void redraw(){
        if(_coords!=null && _map!=null && !_hidden  && viewBubble!=null){
            Pixel newPosition;
            // While still measuring with no size, or with a zero width or height, the bubble is
            // laid out at pixel (0,0) instead of at the anchor.
            if(_calculatingDimension && ((_contentHeight==null && _contentWidth==null)||((_contentHeight!=null && _contentWidth!=null)&&(_contentHeight==0 || _contentWidth==0))))
                newPosition= new Pixel(0,0);
            else
                newPosition = _map.getPixelFromCoord(_coords);

            // The map panel's margins convert panel pixels into the main view's space, where the
            // tip's margins live.
            int mapMarginTop = ((RelativeLayout.LayoutParams) _map.getPanel().getLayoutParams()).topMargin;
            int mapMarginLeft = ((RelativeLayout.LayoutParams) _map.getPanel().getLayoutParams()).leftMargin;
            int mapWidth = _map.getWidth();
            int mapHeight = _map.getHeight();

            // For example, an anchor at (200,300), panel top 50 and left 0, offsetTop -10 and
            // content 100x60 give topMargin 300+50-10-60=280 and leftMargin 200-50=150. The bubble
            // then sits above the anchor and is centred on it.
            if(_drawOnTop){
                _layoutParams.topMargin = newPosition.getY()+mapMarginTop;
                if(_offsetTopPosition!=null)
                    _layoutParams.topMargin += _offsetTopPosition;

                if(_contentHeight!=null)
                    _layoutParams.topMargin -=_contentHeight;

                _layoutParams.leftMargin = (newPosition.getX()+mapMarginLeft);
                if(_offsetLeftPosition!=null)
                    _layoutParams.leftMargin +=_offsetLeftPosition;

                if(_contentWidth!=null)
                    _layoutParams.leftMargin -=  _contentWidth/2;

                int posRight = _layoutParams.leftMargin + _layoutParams.width;
                int posTop = _layoutParams.topMargin + _layoutParams.height;

                // When the tip's far edge passes the map's right edge or bottom edge, the matching
                // right or bottom margin is set to that far-edge position; otherwise it is zero.
                if(posRight > mapWidth)
                    _layoutParams.rightMargin = (_layoutParams.leftMargin + _layoutParams.width);
                else
                    _layoutParams.rightMargin = 0;
                if(posTop > mapHeight + mapMarginTop)
                    _layoutParams.bottomMargin = (_layoutParams.topMargin + _layoutParams.height);
                else
                    _layoutParams.bottomMargin = 0;

                Feature feat = getFeature();

                // For a Point feature with adjustment enabled, the tip is raised by the current
                // marker's gravity-point y, so it sits relative to the marker graphic rather than
                // the raw coordinate.
                if(feat!=null && _adjustToGeometry && feat.getGeometry().getType().compareTo("Point")==0){
                    Marker marker = feat.getCurrentMarker();
                    if(marker!=null && marker.getGraphic()!=null){
                        Pixel correctionPX = marker.getGravityPoint();
                        _layoutParams.topMargin -= correctionPX!=null ? correctionPX.getY():0;
                    }
                }
                _topPosition = _layoutParams.topMargin;
                _leftPosition=_layoutParams.leftMargin;

                setLayoutParams(_layoutParams);

                if(viewBubble!=null && !_calculatingDimension ){
                    if(getDrawContent()){
                        // A one-time check after showing. It computes the shift that brings the
                        // bubble fully inside the map: with a map width of 480, leftMargin 420 and
                        // content width 100, the right edge is at 520, so displaceX is -40.
                        if(_evaluatePosition){
                            int displaceX = 0, displaceY = 0;
                            if(_layoutParams.topMargin<mapMarginTop)
                                displaceY = -(_layoutParams.topMargin-mapMarginTop);
                            else if(_layoutParams.topMargin +_contentHeight > _map.getHeight() + mapMarginTop)
                                displaceY =(_map.getHeight() + mapMarginTop) - (_layoutParams.topMargin +_contentHeight);

                            if(_layoutParams.leftMargin<0)
                                displaceX = -_layoutParams.leftMargin;
                            else if(_layoutParams.leftMargin +_contentWidth > mapWidth)
                                displaceX = mapWidth - (_layoutParams.leftMargin +_contentWidth);

                            _evaluatePosition = false;

                            // The map centre pixel moves against the shift (centre.x+40 in the
                            // example), which slides the bubble 40 pixels left. Drawing stops, and
                            // _forceVisibility false makes processDraw's first pass move the map.
                            if(displaceX != 0 || displaceY != 0){
                                Pixel center = _map.getPixelFromCoord(_map.getCenter());
                                Coordinates newCenter = _map.getCoordFromPixel(new Pixel(center.getX() - displaceX, center.getY() - displaceY),false);
                                setDrawContent(false);
                                _changingView = true;
                                viewBubble.setVisibility(View.INVISIBLE);
                                _centerTo = newCenter;
                                _forceVisibility = false;
                                refreshView();
                            }
                        }
                        // The bubble is revealed only when no recenter is pending. An ignored
                        // layer defers the reveal to processDraw.
                        if(_centerTo == null){
                            if(getFeature()!=null && getFeature().getLayer()!=null && getFeature().getLayer().isIgnored()){
                                _forceVisibility = true;
                                refreshView();
                            }else if(!_hidden)
                                viewBubble.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }else{
                // Non-top mode: the bubble's own params are edited and positioned only while the
                // anchor lies in the view extent.
                if(_map.getViewExtent().contains(_coords) && newPosition!=null ){
                    _outOfBounds = false;

                    RelativeLayout.LayoutParams oldParams = ((RelativeLayout.LayoutParams)viewBubble.getLayoutParams());
                    if( oldParams == null)
                        oldParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    oldParams.leftMargin = (newPosition.getX());
                    oldParams.topMargin = (newPosition.getY()+mapMarginTop);

                    String positionH = "MIDDLE";

                    // The horizontal side is chosen from the anchor x. With map width 480, panel
                    // left 0 and content width 100: x=30 (at most 50) gives LEFT with the bubble
                    // starting at the anchor; x=240 gives MIDDLE with left 190; x=450 (at least
                    // 430) gives RIGHT with left 350, so the bubble ends at the anchor.
                    if(_contentWidth!=null){
                        if(oldParams.leftMargin > (_contentWidth/2 + mapMarginLeft) && oldParams.leftMargin < (mapWidth - (_contentWidth/2))){
                            oldParams.leftMargin -=  _contentWidth/2;
                            positionH = "MIDDLE";
                        }
                        else if(oldParams.leftMargin <= (_contentWidth/2 + mapMarginLeft)){
                            positionH = "LEFT";
                            if(_offsetLeftPosition!=null)
                                oldParams.leftMargin +=_offsetLeftPosition;
                        }
                        else if(oldParams.leftMargin >= (mapWidth - (_contentWidth/2))){
                            oldParams.leftMargin -= _contentWidth;
                            positionH = "RIGHT";
                            if(_offsetRightPosition!=null)
                                oldParams.leftMargin +=_offsetRightPosition;
                        }
                    }

                    if(_contentHeight!=null)
                        oldParams.topMargin -=_contentHeight;

                    if(_offsetTopPosition!=null)
                        oldParams.topMargin+=_offsetTopPosition;

                    // When placing the bubble above would cross the panel top, it is flipped below
                    // the anchor with the bottom offset. Each case picks one of three drawables by
                    // positionH: this set when flipped below, the set in the else branch when
                    // above.
                    if(oldParams.topMargin<mapMarginTop){
                        oldParams.topMargin = (newPosition.getY()+mapMarginTop);
                        if(_offsetBottomPosition!=null)
                            oldParams.topMargin+=_offsetBottomPosition;
                        if(_contentView!=null){
                            if(positionH.compareTo("MIDDLE")==0){
                                int drawableId = _map.getContext().getResources().getIdentifier("bub_dc", "drawable",_map.getContext().getPackageName());
                                _contentView.setBackgroundResource(drawableId);
                            }
                            else if(positionH.compareTo("LEFT")==0){
                                int drawableId = _map.getContext().getResources().getIdentifier("bub_dl", "drawable",_map.getContext().getPackageName());
                                _contentView.setBackgroundResource(drawableId);
                            }
                            else{
                                int drawableId = _map.getContext().getResources().getIdentifier("bub_dr", "drawable",_map.getContext().getPackageName());
                                _contentView.setBackgroundResource(drawableId);
                            }
                        }
                    }else if(_contentView!=null){
                        if(positionH.compareTo("MIDDLE")==0){
                            int drawableId = _map.getContext().getResources().getIdentifier("bub_uc", "drawable",_map.getContext().getPackageName());
                            _contentView.setBackgroundResource(drawableId);
                        }
                        else if(positionH.compareTo("LEFT")==0){
                            int drawableId = _map.getContext().getResources().getIdentifier("bub_ul", "drawable",_map.getContext().getPackageName());
                            _contentView.setBackgroundResource(drawableId);
                        }
                        else{
                            int drawableId = _map.getContext().getResources().getIdentifier("bub_ur", "drawable",_map.getContext().getPackageName());
                            _contentView.setBackgroundResource(drawableId);
                        }
                    }
                    _topPosition = oldParams.topMargin;
                    _leftPosition = oldParams.leftMargin;

                    // During a gesture the computed params are not applied and the bubble is
                    // hidden; the next redraw after the gesture places it.
                    if(moveExtent==null)
                        viewBubble.setLayoutParams(oldParams);
                    else
                        viewBubble.setVisibility(View.INVISIBLE);

                    if(viewBubble!=null && !_calculatingDimension ){
                        if(getDrawContent()){
                            if(getFeature()!=null && getFeature().getLayer()!=null && getFeature().getLayer().isIgnored()){
                                _forceVisibility = true;
                                refreshView();
                            }else if(!_hidden)
                                viewBubble.setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    // The anchor is outside the extent, so the bubble is marked out of bounds and
                    // hidden. A later redraw with the anchor back in view clears the mark.
                    if(!_outOfBounds){
                        _outOfBounds = true;
                    }
                    viewBubble.setVisibility(View.INVISIBLE);
                }
            }
        }else{
            // With no anchor or map, with no bubble, or while hidden, redraw only hides the
            // bubble.
            if(viewBubble!=null)
                viewBubble.setVisibility(View.INVISIBLE);
        }
    }

    public void setCoordinates(Coordinates coords){
        // This overload takes x, y and projection from the given object instead of keeping it.
        setCoordinates(coords.getX(),coords.getY(),coords.getProjection());
    }

    public void setCoordinates(double coordX,double coordY,String projection){
        // The first call creates the anchor; later calls update the same object through setValues.
        // Neither path redraws, so call refresh afterwards to move the tip.
        if(_coords == null)
            _coords = new Coordinates(coordX, coordY, projection);
        else
            _coords.setValues(coordX, coordY, projection);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Every draw pass runs processDraw before the children draw; this is what drives the
        // measuring and recentering passes.
        processDraw(true);
        super.dispatchDraw(canvas);
    }

    protected void processDraw(boolean onViewRange){
        if(getDrawContent() && !_outOfBounds){
            if(!_removeFromMapOverlayedList){
                if(viewBubble!=null){
                    // Measuring: the bubble's laid-out size is read on each pass. redraw and
                    // another invalidate follow while the size is zero, on the first reading, when
                    // both width and height changed, or while the position is still moving. The
                    // first pass has null old sizes, so it redraws. Passes repeat until redraw
                    // leaves the margins unchanged, and the next pass then clears
                    // _calculatingDimension and does a final redraw that may reveal the bubble.
                    if(_calculatingDimension){
                        Integer oldWidth = _contentWidth;
                        Integer oldHeight = _contentHeight;
                        _contentWidth = viewBubble.getWidth();
                        _contentHeight = viewBubble.getHeight();
                        RelativeLayout.LayoutParams oldViewParams;
                        // The old margins come from whichever view redraw moves: the bubble in
                        // non-top mode, this view in on-top mode.
                        if(!_drawOnTop)
                            oldViewParams = ((RelativeLayout.LayoutParams)viewBubble.getLayoutParams());
                        else
                            oldViewParams = ((RelativeLayout.LayoutParams)getLayoutParams());

                        int oldTopPosition = oldViewParams.topMargin;
                        int oldLeftPosition = oldViewParams.leftMargin;

                        if((_contentWidth == 0 && _contentHeight == 0 )|| oldWidth==null||oldHeight==null ||
                                (( oldWidth!=null && (_contentWidth.intValue() != oldWidth.intValue()) && oldHeight!=null && (_contentHeight.intValue() != oldHeight.intValue())) ) ||
                                _calculatingPosition){
                            redraw();
                            refreshView();
                            // Stays true only while redraw moved the margins; null positions
                            // (redraw did not place anything) end the position loop.
                            _calculatingPosition = _topPosition != null && _leftPosition != null &&
                                    (oldTopPosition != _topPosition || oldLeftPosition != _leftPosition);
                        }else
                            if(_calculatingDimension){
                                _calculatingDimension = false;
                                redraw();
                            }
                    }else{
                        // After measuring, an ignored layer makes every pass request another pass.
                        // Otherwise a pending _forceVisibility reveals the bubble unless it is
                        // hidden, a gesture is active or keepInvisible is set, and the flag is
                        // consumed either way.
                        if(getFeature()!=null && getFeature().getLayer()!=null && getFeature().getLayer().isIgnored()){
                            refreshView();
                        }else if(getFeature()!=null && getFeature().getLayer()!=null && !getFeature().getLayer().isIgnored() && _forceVisibility){
                            if(!_hidden && moveExtent==null && !keepInvisible)
                                viewBubble.setVisibility(View.VISIBLE);
                            _forceVisibility = false;
                        }
                    }
                }
            }else
                if(_map.getOverlayedElements()>0){
                    _map.removeOverlayedElement();
                    if(_map.getOverlayedElements()==0){
                        if(onViewRange)
                            refreshView();
                        else{
                            if(_viewToChange !=null){
                                if(_map.getEvents()!=null){
                                    _map.getEvents().trigger(new Event("continueviewchange",_viewToChange));
                                }
                            }
                        }
                    }
                }else
                    if(_viewToChange !=null){
                        if(_map.getEvents()!=null){
                            _map.getEvents().trigger(new Event("continueviewchange",_viewToChange));
                        }
                    }
        }else if(!getDrawContent() && _centerTo!=null){
            if(!_forceVisibility){
                _map.moveTo(_centerTo);
                _forceVisibility = true;
                refreshView();
                if(_map.getEvents()!=null)
                    _map.getEvents().trigger(new Event("movedfrommaptip"));
            }else{
                redraw();
                _centerTo =null;
                setDrawContent(true);
                _changingView = false;
                _forceVisibility = true;
                refreshView();
            }
        }
    }

    /**
     * Sets the viewBubble (relativeLayout) layout params
     * @param w Viewbubble width
     * @param h Viewbubble height
     */
    public void setLayoutParams(int w,int h){
        // Only stores new params; they take effect when setMap or redraw applies them. Unlike
        // View.setLayoutParams, nothing is applied here.
        _layoutParams = new RelativeLayout.LayoutParams(w,h);
    }
    /**
     * Sets the viewBubble (relativeLayout) layout params and position
     * @param w Viewbubble width
     * @param h Viewbubble height
     * @param x Coordinate X inside parent view of the viewbubble's layout
     * @param y Coordinate Y inside parent view of the viewbubble's layout
     */
    public void setLayoutParams(int w,int h,int x,int y){
        setLayoutParams(w,h);
        // The position is written into the newly created params, so x and y become the left and
        // top margins.
        setLayoutPosition(x,y);
    }

    /**
     * Sets the viewBubble (relativeLayout) layout position
     * @param x Coordinate X inside parent view of the viewbubble's layout
     * @param y Coordinate Y inside parent view of the viewbubble's layout
     */
    public void setLayoutPosition(int x,int y){
        // Has no effect before any params exist; every constructor creates them, so this holds
        // from construction on.
        if(_layoutParams!=null ){
            _layoutParams.leftMargin = x;
            _layoutParams.topMargin = y;
        }
    }

    /**
     * Gets viewBubble (relativeLayout) layout params
     * @return An instance of ViewBubble's LayoutParams
     */
    public RelativeLayout.LayoutParams getMapTipLayoutParams(){
        return _layoutParams;
    }

    /**
     * Sets viewBubble's contents
     */
    public void setContent(View content){
        _contentView = content;
    }

    /**
     * Gets viewBubble's contents
     * @return A view containing viewBubble's contents
     */
    public View getContent(){
        return _contentView;
    }

    /**
     * Gets the visibility of the viewbubble
     */
    public boolean getViewVisibility(){
        // The bubble exists only after setMap, so this needs setMap first.
        return viewBubble.getVisibility() == View.VISIBLE ;
    }

    /**
     * Sets the Offset Values for MapTip(top,bottom,left and right)
     * @param top Offset top value for maptip in pixels
     * @param left Offset left value for maptip in pixels
     * @param bottom Offset bottom value for maptip in pixels
     * @param right Offset right value for maptip in pixels
     */
    public void setOffsetValues(Integer top,Integer left,Integer bottom,Integer right){
        // A null clears that offset; the new values apply on the next redraw.
        _offsetTopPosition = top;
        _offsetBottomPosition = bottom;
        _offsetLeftPosition = left;
        _offsetRightPosition = right;
    }

    public void setDrawContent(boolean on){
        _drawContent = on;
    }

    public boolean getDrawContent(){
        return _drawContent;
    }

    /**
     * Sets Close on click  for viewbubble (if set to true close the viewbubble if user clicks on it)
     * @param on Close on click if true
     */
    public void setCloseOnClick(Boolean on){
        // A null leaves the current value. The value is read once in setMap.
        if(on!=null)
            _closeOnClick = on;
    }
    /**
     * Sets Close on map click event for viewbubble (if set to true close the viewbubble if user clicks on the map)
     * @param on Close on map click event if true
     */
    public void setCloseOnMapClick(Boolean on){
        // A null leaves the current value.
        if(on!=null)
            _closeOnMapClick = on;
    }

    public boolean getCloseOnMapClick(){
        return _closeOnMapClick;
    }

    /**
     * Hide the viewbubble
     */
    public void hide(){
        // _hidden flips at once, so the listener and redraw stop touching the bubble immediately.
        // The counter decrements are posted, and wasHidden makes repeated hides decrement only
        // once.
        if(viewBubble!=null){
            boolean wasHidden;
            if(!_hidden){
                wasHidden = false;
                _hidden = true;
            }
            else
                wasHidden = true;
            post(new Runnable() {
                public void run() {
                    if(!wasHidden){
                        if(viewBubble!=null)
                            viewBubble.setVisibility(View.INVISIBLE);
                        _map.removeOverlayedElement();
                        _feature.getLayer().removeShowingMapTip();
                        _map.removeMapTipVisible(MapTip.this);
                    }
                    // Clears the double-tap block whether or not this call hid anything.
                    keepInvisible = false;
                }
            });
        }
    }

    /**
     * Shows the viewbubble
     */
    public void show(){
        // All the work is posted and runs only when the tip is hidden at that moment. In order, it
        // closes other tips, announces the show, re-arms the edge check, takes the content back
        // from any other parent, repositions, reveals unless a recenter was planned, and restores
        // the counters that hide removed.
        if(viewBubble!=null){
            post(new Runnable() {
                public void run() {
                    if(_hidden){
                        if(_exclusive && _map.getEvents()!=null)
                            _map.getEvents().trigger(new Event("forceclosemaptip"));
                        if(_map.getEvents()!=null)
                            _map.getEvents().trigger(new Event("onbeforeshowmaptip",getFeature()));
                        // Re-arms the one-time edge check so a tip shown near an edge can recenter
                        // the map again.
                        if(_drawOnTop)
                            _evaluatePosition = true;
                        _hidden = false;
                        ViewGroup contentParent = (ViewGroup) _contentView.getParent();
                        if (contentParent != null && viewBubble != contentParent) {
                            ((ViewGroup) _contentView.getParent()).removeView(_contentView);
                            ((FrameLayout) viewBubble).addView(_contentView);
                        }
                        redraw();
                        if(_centerTo==null)
                            viewBubble.setVisibility(View.VISIBLE);
                        _map.addOverlayedElement();
                        _feature.getLayer().addShowingMapTip();
                        _map.addMapTipVisible(MapTip.this);
                        if(_map.getEvents()!=null){
                            _map.getEvents().trigger(new Event("addoverlayedelement"));
                        }
                    }
                    keepInvisible = false;
                }
            });
        }
    }

    /**
     * Sets if the viewbubble must draw inside or outside the map
     * @param value If true draws outside of the map (its above the map panel)
     */
    public void setDrawOnTop(Boolean value){
        // A null leaves the current mode. The mode decides whether redraw moves this view or only
        // the bubble.
        if(value != null)
            _drawOnTop = value;
    }

    public void setExclusive(Boolean value){
        // A null leaves the current value. When true, setMap and show trigger forceclosemaptip
        // before this tip appears.
        if(value!=null)
            _exclusive = value;
    }

    public void setAdjustToGeometry(Boolean value){
        // A null leaves the current value. Adjustment affects only on-top placement of Point
        // features.
        if(value!=null)
            _adjustToGeometry = value;
    }

    public boolean isVisible(){
        // Follows _hidden, which hide and show's runnable change, not the bubble's actual
        // visibility; compare getViewVisibility.
        return !_hidden;
    }

    /**
     * Gets the anchor coordinates for this maptip
     * @return The anchor coordinates for this maptip
     */
    public Coordinates getAnchor(){
        return _coords;
    }

    public void setFeature(Feature feature){
        _feature = feature;
    }

    public Feature getFeature(){
        return _feature;
    }

    public void destroy(){
        // Runs posted. While the map is itself being destroyed, unregistering and view removal are
        // skipped and only the references are dropped. A visible tip gives back its counters
        // first. Any exception is printed and swallowed.
        post(new Runnable() {
            public void run() {
                try{
                    if(!_map.isDestroyingMap()){
                        if(_actionListener!=null && _map.getEvents()!=null)
                            _map.getEvents().unregister(_actionListener);

                        if(!_hidden){
                            _map.removeOverlayedElement();
                            if(_feature!=null && _feature.getLayer()!=null)
                                _feature.getLayer().removeShowingMapTip();
                            _map.removeMapTipVisible(MapTip.this);
                        }

                        if(viewBubble!=null && _contentView!=null){
                            ((FrameLayout)viewBubble).removeView(_contentView);
                            _contentView = null;
                        }

                        if (_map != null && viewBubble != null ){
                            _map.getMainView().removeView(viewBubble);
                            viewBubble = null;
                        }
                        _map.getMainView().removeView(MapTip.this);
                    }
                    // References are cleared in every case, so no method that uses the map or the
                    // bubble should run on this tip after destroy.
                    _context = null;
                    _layoutParams = null;
                    _coords= null;
                    _map = null;
                    _contentWidth = null;
                    _contentHeight = null;
                    _offsetTopPosition = null;
                    _offsetBottomPosition = null;
                    _offsetLeftPosition = null;
                    _offsetRightPosition = null;
                    _topPosition=null;
                    _leftPosition=null;
                    _feature =null;
                    viewBubble = null;
                    _contentView = null;
                    _viewToChange = null;
                    _centerTo = null;
                    moveExtent = null;
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    public String getStatus(){
        String s;
        // Maps the code of the most recent handled gesture or view event to its name.
        switch(status){
            case Status.CHANGINGVIEW:
                s = "CHANGINGVIEW";
                break;
            case Status.CHANGEDVIEW:
                s = "CHANGEDVIEW";
                break;
            case Status.BEGINGESTURE:
                s = "BEGINGESTURE";
                break;
            case Status.ENDGESTURE:
                s = "ENDGESTURE";
                break;
            case Status.MOVINGGESTURE:
                s  = "MOVINGGESTURE";
                break;
            case Status.NONE:
            default:
                s = "NONE";
        }
        return s;
    }

    /**
     * Same mapping for the status that was current before the latest handled event.
     */
    public String getLastStatus(){
        String s;
        switch(lastStatus){
            case Status.CHANGINGVIEW:
                s = "CHANGINGVIEW";
                break;
            case Status.CHANGEDVIEW:
                s = "CHANGEDVIEW";
                break;
            case Status.BEGINGESTURE:
                s = "BEGINGESTURE";
                break;
            case Status.ENDGESTURE:
                s = "ENDGESTURE";
                break;
            case Status.MOVINGGESTURE:
                s  = "MOVINGGESTURE";
                break;
            case Status.NONE:
            default:
                s = "NONE";
        }
        return s;
    }

    /**
     * Re-enters the measuring loop with the same flags setMap sets, so the next draw passes
     * re-measure and re-place the bubble.
     */
    private void resetDimensions(){
        _calculatingDimension = true;
        _calculatingPosition = true;
        if(_drawOnTop)
            _evaluatePosition = true;
    }

    public void resizeContent(){
        // A visible tip hides its bubble and invalidates on the UI thread, so dispatchDraw
        // re-measures at once. A hidden tip only sets the flags, and re-measuring starts once it
        // is shown and drawn. getContext must be an Activity for the cast.
        if(isVisible()){
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(viewBubble!=null)
                        viewBubble.setVisibility(View.INVISIBLE);
                    resetDimensions();
                    invalidate();
                }
            });
        }else
            resetDimensions();
    }

    /**
     * Repositions on the UI thread; call this after setCoordinates or setOffsetValues. getContext
     * must be an Activity.
     */
    public void refresh(){
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        });
    }

    /**
     * Schedules another draw pass on the UI thread, so processDraw runs again. Both the listener
     * and processDraw use it to advance their multi-pass flows.
     */
    private void refreshView(){
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

}
