/*
 * Lays a map layer out as a column-major matrix of fixed-size tiles and keeps it matched to the
 * map's current extent. refresh() picks the mode: one tile sized to the whole map view, a full
 * rebuild through initTileMatrix(), or, for small pans, moveGriddedTiles(). That pan path slides
 * every tile's pixel position and recycles edge columns and rows to the opposite side through
 * shiftColumn() and shiftRow(). The rebuild, and the pan path when the grid has tiles, end in
 * spiralTileLoad(), which updates tiles from the inside of the grid out to its border. _tileMatrix
 * is the state all of these share, and several methods assume every column holds as many rows as
 * the first one.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Canvas;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;

import java.util.ArrayList;

public class Grid extends Layer {

    /**
     * Outer list holds columns indexed by x; each inner list holds that column's tiles from the
     * top row down, so _tileMatrix.get(col).get(row) is a tile.
     */
    protected ArrayList<ArrayList<Tile>> _tileMatrix = new ArrayList<ArrayList<Tile>>();
    /**
     * Even when false, a layer without a max extent is treated as single-tile by isSingleTile().
     */
    protected boolean _isSingleTile = true;
    protected int _tileWidth = 256;
    protected int _tileHeight = 256;
    /**
     * Number of extra tiles kept beyond each edge of the view; initTileMatrix() and
     * moveGriddedTiles() size their margins from it.
     */
    protected int _buffer = 1;
    protected Pixel intitialResizePosition = null;

    protected ArrayList<ArrayList<Tile>> _preloadTileMatrix = new ArrayList<ArrayList<Tile>>();
    protected Extent preloadExtent = null;
    protected Integer preloadZoomLevel = null;

    /**
     * When true, tiles are cleared before being moved to a new extent in initTileMatrix(),
     * shiftColumn() and shiftRow().
     */
    protected boolean clearOnRefresh = true;

            public Grid (String name) {
                super(name);
            }

            public Grid (String name, boolean isSingleTile) {
                super(name);
                _isSingleTile = isSingleTile;
            }

            public Grid (boolean isSingleTile) {
                _isSingleTile = isSingleTile;
            }

            /**
             * The gridded layout uses _maxExtent as the origin for tile columns and rows, so
             * without one the layer falls back to a single tile.
             */
            public boolean isSingleTile () {
                return _isSingleTile || _maxExtent == null;
            }

            public int getTileHeight () {
                return _tileHeight;
            }

            public int getBuffer () {
                return _buffer;
            }

            public void setBuffer (int value) {
                _buffer = value;
            }

            public void setTileWidth (int value) {
                _tileWidth = value;
            }

            public void setTileHeight (int value) {
                _tileHeight = value;
            }

            public int getTileWidth () {
                return _tileWidth;
            }

            /**
             * The column is checked against the column count and the row against the first
             * column's length; any exception from a shorter column is swallowed, so out-of-range
             * positions yield null.
             */
            public Tile getTile (int posX, int posY) {
                Tile tile = null;
                try {
                    tile = (posX >= 0 && posX < getNumTileMatrixColumns() && posY >= 0 && posY < getNumTileMatrixRows())? _tileMatrix.get(posX).get(posY): null;
                }
                catch (Exception e) {
                }

                return tile;
            }

            /**
             * Tiles must be added in order: posX may be at most the current column count and posY
             * at most that column's length, because the lists insert at those indices. The new
             * tile starts at pixel (0,0) and gets its real place from a later moveTo().
             */
            public void addTile (int posX, int posY) {

                Pixel pixelAux = new Pixel(0, 0);

                if (posX >= _tileMatrix.size() || _tileMatrix.get(posX) == null) { //If need add a new column
                    _tileMatrix.add(posX, new ArrayList<Tile>());
                }
                if (posY >= _tileMatrix.get(posX).size() || _tileMatrix.get(posX).get(posY) == null) {
                    Tile tileToAdd = createTile(getTileWidth(), getTileHeight(), pixelAux);
                    tileToAdd.setPosition(posX, posY);
                    tileToAdd.setColIndex(posX);
                    tileToAdd.setRowIndex(posY);
                    _tileMatrix.get(posX).add(posY, tileToAdd);
                }
            }

            public Tile createTile (int width, int height, Pixel pixel) {
                return new Tile(width, height, pixel, this);
            }

            public int getNumTileMatrixColumns() {
                return _tileMatrix.size();
            }

            public int getNumTileMatrixRows () {
                // Every column is assumed to be as tall as the first one; an empty matrix reports
                // zero rows.
                return _tileMatrix.size()!=0? _tileMatrix.get(0).size(): 0;
            }

        /**
         * Does nothing until the layer is on a map with an extent. For a grid, a full rebuild is
         * chosen when forced, when the matrix is empty, when tile (0,0) belongs to a zoom other
         * than the view's, when the view no longer meets the tiled area, or when the map reports a
         * zoom change or a layer reload; otherwise the existing tiles are only slid.
         */
        @Override
        public void refresh () {

            if (getMap()!=null && getMap().getExtent()!=null) {
                if (isSingleTile()) {
                    initSingleTile();
                }

                else {
                    int cols = getNumTileMatrixColumns();
                    int rows = getNumTileMatrixRows();

                    // The cols and rows tests come first, so getTile(0, 0) and getTilesExtent()
                    // are only reached when the matrix has tiles.
                    if (
                        getLoadAlwaysAllTiles() || cols==0 || rows==0 ||
                        (
                            cols!=0 && rows!=0 && (
                                getMap().getZoomForExtent(getMap().getExtent())!=getMap().getZoomForExtent(getTile(0, 0).getExtent(), getTile(0, 0).getWidth(), getTile(0, 0).getHeight())
                            )
                        ) ||
                        !getMap().getExtent().intersects(getTilesExtent()) ||
                        getMap().getZoomChanged() ||
                        getMap().getReloadLayers()
                    ) {
                        initTileMatrix();
                    }

                    else {
                        moveGriddedTiles(getMap().getExtent());
                    }
                }
            }
        }

        /**
         * Drops every existing tile and replaces them with one tile the size of the map view,
         * covering exactly the map extent and placed at pixel (0,0).
         */
        public void initSingleTile () {

          setExtent(getMap().getExtent());
          setTileWidth(getMap().getWidth());
          setTileHeight(getMap().getHeight());

          if (_tileMatrix != null){
            for(int i=0; i<_tileMatrix.size(); i++){
                if (_tileMatrix.get(i) != null){
                    _tileMatrix.get(i).clear();
                }
            }
            _tileMatrix.clear();
          }

          /* Obtain and if needed create the tile */

          addTile (0, 0);
          Tile tile = getTile(0, 0);

          /* Move the tile */
          tile.moveTo(getExtent(), new Pixel(0,0));
          // The event fires after the tile is placed but before update() is called on it.
          _events.trigger(new Event("beforeupdatingtiles"));

          tile.update();
        }

        /**
         * Rebuilds the grid for the current map extent, reusing tiles already in _tileMatrix and
         * creating missing ones, then trims leftover tiles and loads in spiral order.
         */
        public void initTileMatrix () {
           setExtent(getMap().getExtent());

           // Listeners get this event before any tile is repositioned.
           _events.trigger(new Event("beforetilematrixload"));

           // total buffer is a constant buffer plus one-side buffer (current)
           int buffer = (_buffer+1) * 2;
           // number of tiles required to fill the view, plus buffer
           int minRows = (int)Math.ceil(getMap().getHeight()/_tileHeight) + buffer;
           // With _buffer 1 the margin is (1+1)*2 = 4, so a 1024x768 view with 256-pixel tiles
           // needs at least 4+4 = 8 columns and 3+4 = 7 rows.
           int minCols = (int)Math.ceil(getMap().getWidth()/_tileWidth) + buffer;

           // the extent of the max resolution
           Extent extent = _maxExtent;

           // bounds of the current extent
           Extent bounds = getExtent();

           double resolution = getMap().getResolution();

           // Map units covered by one tile: at resolution 10 units per pixel, a 256-pixel tile
           // spans 2560 units.
           double tilelon = resolution * _tileWidth;
           double tilelat = resolution * _tileHeight;

           // Left-right
           double offsetlon = bounds.getMinX() - extent.getMinX();
           // how many tile-fulls lie to the left of the view edge (tile col idx)
           double tilecol = Math.floor((offsetlon / tilelon)) - _buffer;
           // Example with tilelon 2560 and _buffer 1: a view starting 6000 units right of the max
           // extent's left edge gives 6000/2560 = 2.34; floor 2 minus the buffer makes first
           // column 1 and remainder 1.34, so the first tile sits about 344 pixels left of the view
           // at extent.minX + 2560.
           double tilecolremain = offsetlon/tilelon - tilecol;
           // offset of first tile from the left edge:
           double tileoffsetx = -tilecolremain * _tileWidth;
           double tileoffsetlon = extent.getMinX() + tilecol * tilelon;

           // Top-bottom
           double offsetlat = bounds.getMaxY() - (extent.getMinY() + tilelat);
           // Rows are counted up from the max extent's bottom, one tile height lower, so
           // tilerow*tilelat lands on the lower edge of the top row. Example: offsetlat/tilelat =
           // 1.5625 gives ceil 2 plus buffer 1 = 3 and remainder 1.4375, so the top row starts
           // about 368 pixels above the view.
           double tilerow = Math.ceil(offsetlat / tilelat) + _buffer;
           double tilerowremain = tilerow - offsetlat / tilelat;
           double tileoffsety = -tilerowremain * _tileHeight;
           double tileoffsetlat = extent.getMinY() + tilerow * tilelat;

           // pixel offset of the first row, used again for every column
           int startY = (int) tileoffsety;

           // We work from top-left corner: tile row / tile column
           ArrayList<Tile> col = null;
           Extent tileBounds = null;
           Pixel px = null;
           int colidx = 0;
           int rowidx = 0;
           Tile tile = null;
           for (colidx = 0; ; colidx++) {
              // An existing column list is taken out and put back at the same index so its tiles
              // are reused; a missing slot gets a new empty list.
              if (colidx<_tileMatrix.size()) {
                 col = _tileMatrix.remove(colidx);
                 if (col == null) col = new ArrayList<Tile>();
              } else {
                 col = new ArrayList<Tile>();
              }
              _tileMatrix.add(colidx, col);

              // Each column starts again from the top row's lower edge and the first row's pixel
              // offset.
              tileoffsetlat = extent.getMinY() + tilerow * tilelat;
              tileoffsety = startY;
              for (rowidx = 0; ; rowidx++) {
                 tileBounds = new Extent(tileoffsetlon, tileoffsetlat, tileoffsetlon + tilelon, tileoffsetlat + tilelat, getProjection());
                 px = new Pixel((int)tileoffsetx, (int)tileoffsety);

                 // Only empty slots get new tiles; existing tiles are reused and just moved.
                 if (rowidx >= col.size() || col.get(rowidx) == null) {
                    addTile(colidx, rowidx);
                 }
                 // Indices are rewritten because a reused tile may have held another place in the
                 // previous grid.
                 tile = getTile(colidx, rowidx);
                 tile.setColIndex(colidx);
                 tile.setRowIndex(rowidx);
                 if (getClearOnRefresh()) {
                    tile.clear();
                 }
                 tile.moveTo(tileBounds, px);
                 // Each row steps one tile down: map y falls by tilelat while pixel y grows by the
                 // tile height.
                 tileoffsetlat -= tilelat;
                 tileoffsety += _tileHeight;
                 // Rows stop only when the next row's lower edge is below the view bottom minus
                 // the buffer and at least minRows rows exist, so both the margin and the minimum
                 // count are met.
                 if (!(tileoffsetlat >= bounds.getMinY() - (_buffer*tilelat)) &&
                    rowidx + 1 >= minRows) {
                    break;
                 }
              }
              tileoffsetlon += tilelon;
              tileoffsetx += _tileWidth;
              // Columns stop under the same two conditions, measured against the view's right edge
              // plus the buffer and minCols.
              if (!(tileoffsetlon <= bounds.getMaxX() + (_buffer*tilelon)) &&
                 colidx + 1 >= minCols) {
                 break;
              }
           }

           // The final loop counters give the new size, and tiles left over from a larger earlier
           // grid are destroyed. Every column ends on the same rowidx, because each one restarts
           // from the same top row with the same stop rule.
           removeExcessTiles(colidx+1, rowidx+1);

           spiralTileLoad();
        }

        /**
        * Used to accelerate pan moves. If the move is small enough to not displace
        * any grid tiles.. then displace the grid.
        *
        * Parameters:
        * bounds - The extent we'd like to pan to.
        */
        public void moveGriddedTiles (Extent bounds) {
           // The layer's extent still holds the previous view here; it is replaced by the map
           // extent only after the displacement has been computed.
           Extent ancientExtent = getExtent();
           Pixel px1 = getMap().getPixelFromCoord(new Coordinates(ancientExtent.getMinX(), ancientExtent.getMaxY(), ancientExtent.getProjection())) ;
           Pixel px2 = getMap().getPixelFromCoord(new Coordinates(bounds.getMinX(), bounds.getMaxY(), bounds.getProjection()));

           // Difference between the screen positions of the old and the new top-left corners;
           // every tile's pixel is offset by it so the grid follows the pan without reloading.
           int difX = px1.getX()-px2.getX();
           int difY = px1.getY()-px2.getY();

           displaceTiles(difX, difY);

           setExtent(getMap().getExtent());
           // The margin is at least one tile even when _buffer is 0.
           int buffer = 1;
           if (_buffer>0){
               buffer = _buffer;
           }
           Tile tileAux;

           if(getTile(0, 0)!= null){

               // Tiles stay blocked while columns and rows are shuffled and are unblocked only
               // after spiralTileLoad() returns.
               _blockTiles();

               for(;;){
                  //do west if we've shifted far enough (will go to east if negative)
                  tileAux = getTile(0, 0);

                  // Tile (0,0) must keep its x between -tileWidth*buffer and
                  // -tileWidth*(buffer-1), e.g. between -256 and 0 for buffer 1. Past the right
                  // end of that range the rightmost column is recycled to the left; past the left
                  // end the leftmost column goes to the right. Each shift moves tile (0,0) by one
                  // tile width, so the loop ends once it is back inside.
                  if (tileAux.getX() > -(_tileWidth *(buffer-1))) {
                     shiftColumn(true);
                  } else if (tileAux.getX() < -(_tileWidth*buffer)) {
                     shiftColumn(false);
                  } else { break; }
               }

               for(;;){
                  tileAux = getTile(0, 0);
                  // Same rule vertically: rows are recycled from bottom to top while tile (0,0)
                  // sits below its range, or from top to bottom while it sits above it.
                  if (tileAux.getY() > -(_tileHeight*(buffer-1))) {
                     shiftRow(true);
                  }else if (tileAux.getY() < -(_tileHeight* buffer)){
                     shiftRow(false);
                  } else {
                     break;
                  }
               }
               spiralTileLoad();
               _unblockTiles();

           }
        }

        /**
         * Adds the offset to each tile's pixel position by giving it a new Pixel; tile extents are
         * left unchanged.
         */
        public void displaceTiles (int dispX, int dispY) {

            for(int i=0,l=_tileMatrix.size(); i<l; i++){
               for(int j=0,l2 = _tileMatrix.get(i).size(); j<l2; j++){
                       Pixel ancientPixel = getTile(i, j).getPixel();
                       getTile(i, j).setPixel(new Pixel(ancientPixel.getX() + dispX, ancientPixel.getY() + dispY));
                  }
               }
        }

        /**
        * Moves the column at one edge of the grid to the other edge.
        *
        * Parameters:
        * prepend - Add left or right.
        */
        public void shiftColumn (boolean prepend) {
           int modelColumnIndex;
           if (prepend) {
              modelColumnIndex = 0;
           } else {
              modelColumnIndex = _tileMatrix.size() - 1;
           }
           // The column at the edge the recycled one will join is the model; new extents and
           // pixels are derived from its tiles.
           ArrayList<Tile> modelColumn = _tileMatrix.get(modelColumnIndex);

           // Holds the map resolution, so deltaLon is one tile width in map x, e.g. -2560 for a
           // prepend at resolution 10 with 256-pixel tiles.
           double sign = getMap().getResolution();
           // pixel displacement
           int deltaX;
           if (prepend) {
              deltaX = -_tileWidth;
           } else {
              deltaX = _tileWidth;
           }

           double deltaLon = sign * deltaX;

           // first item or last item

           ArrayList<Tile> col;
           // The column taken from the opposite edge is recycled; its tile objects are moved, not
           // recreated.
           if (prepend) {
              col = _tileMatrix.remove(_tileMatrix.size() - 1);
           } else {
              col = _tileMatrix.remove(0);
           }

           Extent bounds;
           Pixel position;
           Tile modelTile;
           // Tiles are paired by row index, so the recycled column needs at least as many tiles as
           // the model.
           int len = modelColumn.size();
           for (int i = 0; i < len; i++) {
              modelTile = modelColumn.get(i);
              bounds = modelTile.getExtent().clone();
              position = modelTile.getPixel().clone();

              bounds.setMinX(bounds.getMinX()  + deltaLon);
              bounds.setMaxX(bounds.getMaxX() + deltaLon);
              position.setX(position.getX()+deltaX);

              if (getClearOnRefresh()){
                  col.get(i).clear();
              }
              col.get(i).moveTo(bounds, position);
              if (prepend) {
                 col.get(i).setColIndex(0);
              } else {
                 // After one column has been removed, size() is the index this column gets once
                 // appended.
                 col.get(i).setColIndex(_tileMatrix.size());
              }
           }

           // place the new column at the start or end the column array as appropriate
           if (prepend) {
              _tileMatrix.add(0, col);

              // increment the colindex of all columns
              int leng = _tileMatrix.size();
              // Each shifted column is renumbered; row counts come from the model column, relying
              // on equal column heights.
              for (int colIndex = 1; colIndex < leng; colIndex++) {
                  len = modelColumn.size();
                 for (int el = 0; el < len; el++) {
                    _tileMatrix.get(colIndex).get(el).setColIndex(colIndex);
                 }
              }
           } else {
              _tileMatrix.add(col);

              // decrement the colindex of all columns
              int leng = _tileMatrix.size() - 1;
              for (int colIndex = 0; colIndex < leng; colIndex++) {
                   len = modelColumn.size();
                 for (int el = 0; el < len; el++) {
                    _tileMatrix.get(colIndex).get(el).setColIndex(colIndex);
                 }
              }
           }
        };

        /**
         * Recycles one tile per column: with prepend the bottom tile goes above the top one,
         * otherwise the top tile goes below the bottom one.
         */
        public void shiftRow (boolean prepend){
           int deltaY;
           if (prepend) {
              deltaY = -_tileHeight;
           } else {
              deltaY = _tileHeight;
           }

           double resolution = getMap().getResolution();
           // Screen y grows downward while map y grows upward, hence the sign flip: a prepend with
           // 256-pixel tiles at resolution 10 gives deltaY -256 and deltaLat +2560.
           double deltaLat = -deltaY * resolution;

           for(int i=0, len=_tileMatrix.size();i<len;i++){
              ArrayList<Tile> col = _tileMatrix.get(i);
              int modelTileIndex;
              if (prepend) {
                 modelTileIndex = 0;
              } else {
                 modelTileIndex = col.size() - 1;
              }
              Tile modelTile = col.get(modelTileIndex);
              Pixel position = modelTile.getPixel().clone();

              position.setY(position.getY() + deltaY);
              Extent bounds = modelTile.getExtent().clone();
              bounds.setMinY(bounds.getMinY() + deltaLat);
              bounds.setMaxY(bounds.getMaxY() + deltaLat);

              Tile tile;
              if (prepend) {
                 tile = _tileMatrix.get(i).remove(_tileMatrix.get(i).size() - 1);
              } else {
                 tile = _tileMatrix.get(i).remove(0);
              }

              if (getClearOnRefresh()) {
                 tile.clear();
              }

              tile.moveTo(bounds,position);

              // Row indices are rewritten for the whole column because every tile's place in the
              // list has moved by one.
              if (prepend) {
                 _tileMatrix.get(i).add(0, tile);

                 // traverse array and update rowIndex
                 tile.setRowIndex(0);
                 int leng = _tileMatrix.get(i).size();
                 for(int j=1;j< leng;j++){
                    _tileMatrix.get(i).get(j).setRowIndex(j);
                 }
              } else {
                 _tileMatrix.get(i).add(tile);

                 // traverse array and update rowIndex
                 tile.setRowIndex(_tileMatrix.get(i).size() - 1);
                 int leng = _tileMatrix.get(i).size() - 1;
                 for(int j=0;j<leng;j++){
                    _tileMatrix.get(i).get(j).setRowIndex(j);
                 }
              }
           }
        };

        /**
        * Given the number of columns and rows, remove the excess tiles
        *      from the grid that are outside of the tileset
        *
        * Parameters:
        * cols - Maximum number of columns in the grid
        * rows - Maximum number of rows in the grid
        */

        public void removeExcessTiles (int cols, int rows){
            int l = 0;
           // Columns and rows are removed from the end. Each tile gets destroyTile() before it
           // leaves the list.
           while (_tileMatrix.size()>cols) {
              ArrayList<Tile> col = _tileMatrix.remove(_tileMatrix.size() - 1);
              l = col.size();
              for (int i = 0; i < l; i++) {
                  col.get(0).destroyTile();
                  col.remove(0);
              }
           }

           // Both limits are counts: columns at index cols and beyond are removed first, then each
           // remaining column is cut down to rows tiles.
           l = _tileMatrix.size();
           ArrayList<Tile> col;
           for (int i = 0; i < l; i++) {
              col = _tileMatrix.get(i);
              while (col.size() > rows) {
                 _tileMatrix.get(i).get(col.size() - 1).destroyTile();
                 _tileMatrix.get(i).remove(col.size() - 1);
              }

           }
        };

        // Spiral outward loading (unless somethign more forward leading is wanted).
        public void spiralTileLoad () {

           // Tiles are pushed to the front, so this list ends up in reverse visiting order.
           ArrayList<Tile> tileQueue = new ArrayList<Tile>();

           ArrayList<String> directions = new ArrayList<String>();
           directions.add("right");
           directions.add("down");
           directions.add("left");
           directions.add("up");

           // The walk starts just above column 0; "right" moves to the next column and "down" to
           // the next row, so the first step that succeeds is down onto tile (0,0).
           int iColumn = 0;
           int iCell = -1;
           int direction = directions.indexOf("right");
           int directionsTried = 0;

           // Visited flags shaped like _tileMatrix, so no tile is queued twice.
           ArrayList<ArrayList<Boolean>> matrixAux = new ArrayList<ArrayList<Boolean>>();

           for (int i = 0, l = _tileMatrix.size(); i < l; i++) {
              ArrayList<Tile> column = _tileMatrix.get(i);
              ArrayList<Boolean> columnAux = new ArrayList<Boolean>();

              for (int j = 0, l2 = column.size(); j < l2; j++) {
                  columnAux.add(false);
              }
              matrixAux.add(columnAux);
           }

           // Walks the border first: down column 0, along the bottom row, up the last column, back
           // along the top row, then inward. A blocked step turns to the next direction in the
           // list; four blocked turns in a row end the walk. On a 2x2 grid it visits (0,0), (0,1),
           // (1,1), (1,0).
           while(directionsTried < directions.size()){
               int testColumn = iColumn;
               int testCell   = iCell;

               if (directions.get(direction)=="right") {
                   testColumn++;
               } else if(directions.get(direction)=="down") {
                  testCell++;
               } else if(directions.get(direction)=="left") {
                  testColumn--;
               } else if(directions.get(direction)=="up") {
                  testCell--;
               }

               Tile tile = null;
               // Row bounds use the first column's length, again assuming equal column heights.
               if(testColumn < _tileMatrix.size() && testColumn >= 0 && testCell < _tileMatrix.get(0).size() && testCell >= 0){
                  tile = getTile(testColumn, testCell);
               }

               boolean queued = false;
               if (tile != null){
                   queued = matrixAux.get(testColumn).get(testCell);
               }
               if (tile != null && !queued){
                  tileQueue.add(0,tile);
                  directionsTried = 0;
                  iColumn = testColumn;
                  iCell   = testCell;

                  // The flag is set by replacing the entry within its column list, leaving all
                  // other positions in place.
                  ArrayList<Boolean> myColumn = matrixAux.remove(testColumn);
                  myColumn.remove(testCell);
                  myColumn.add(testCell, true);
                  matrixAux.add(testColumn, myColumn);

               }else{
                  direction = (direction + 1) % 4;
                  directionsTried++;
               }
           }

           Tile tile = null;
           // Updates run in reverse visiting order, so the innermost tiles load first and the
           // outer ring last; for the 2x2 case the order is (1,0), (1,1), (0,1), (0,0).
           for (int i = 0, len = tileQueue.size(); i < len; i++) {
              tile = tileQueue.get(i);
              tile.update();
           }
        };
        /**
         * Combines the left and top edges of tile (0,0) with the right and bottom edges of the
         * last tile; any failure, such as an empty matrix, gives null.
         */
        public Extent getTilesExtent () {
            Extent extent = null;

            try{
                Extent leftTopExtent     = getTile(0, 0).getExtent();
                Extent rightButtomExtent = getTile(getNumTileMatrixColumns()-1, getNumTileMatrixRows()-1).getExtent();
                extent = new Extent(leftTopExtent.getMinX(), rightButtomExtent.getMinY(), rightButtomExtent.getMaxX(), leftTopExtent.getMaxY(), leftTopExtent.getProjection());
            }
            catch(Exception e){/** Do nothing. Impossible to build a valid extent **/}

            return extent;
        }

        /**
         * The base class applies the new projection first; refresh() then lays the tiles out
         * again.
         */
        @Override
        public void changeProjection (String value) {
            super.changeProjection (value);
            refresh();
        }

        /**
         * Draws the base layer first, then every non-null tile in column order, only while the
         * layer is visible and inRange holds.
         */
        @Override
        public void draw (Canvas c, int dispX, int dispY) {
            super.draw(c, dispX, dispY);
            if (_visibility && inRange) {
                if (_tileMatrix != null){
                    for(int i=0; i<_tileMatrix.size(); i++){
                        ArrayList<Tile> col = _tileMatrix.get(i);
                        if (col != null){
                            for(int j=0; j<col.size(); j++){
                                Tile tile = col.get(j);
                                if (tile != null) {
                                    tile.draw(c, dispX, dispY);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Estimates how many tiles span the max extent's width: the map-x distance covered by one
         * tile width in pixels is divided into that width, truncated, and a buffer is added on
         * each side. Example: width 40000 over 2560 per tile gives 15, plus 2 for _buffer 1, makes
         * 17. Returns zero without a max extent.
         */
        public int getMaxExtentTileColumns () {

            int i = 0;

            if(_maxExtent != null){
                Coordinates coordAux1  = getMap().getCoordFromPixel(new Pixel(0,0), false);
                Coordinates coordAux2  = getMap().getCoordFromPixel(new Pixel(_tileWidth,0), false);

                i = (int)((_maxExtent.getMaxX() - _maxExtent.getMinX()) / (coordAux2.getX() - coordAux1.getX())) + (_buffer*2);
            }

            return i;
        }

        public int getMaxExtentTileRows () {

            int i = 0;

            if(_maxExtent != null){
                Coordinates coordAux1  = getMap().getCoordFromPixel(new Pixel(0,0), false);
                Coordinates coordAux2  = getMap().getCoordFromPixel(new Pixel(0,_tileHeight), false);
                // Pixel (0,0) is taken minus pixel (0,tileHeight), which gives a positive tile
                // height when map y falls as screen y grows.
                i = (int)(_maxExtent.getHeight() / (coordAux1.getY() - coordAux2.getY())) + (_buffer*2);
            }

            return i;
        }

        /**
         * An empty grid counts as loaded; the first unloaded tile ends the scan with false.
         */
        @Override
        public boolean isLoaded () {

            for (int i = 0, l = _tileMatrix.size(); i < l; i++) {
                ArrayList<Tile> columnn = _tileMatrix.get(i);
                for (int j = 0, m = columnn.size(); j < m; j++) {
                    Tile tile = columnn.get(j);
                    if (!tile.isLoaded()) {
                        return false;
                    }
                }
            }
            // if this get executed, everything was loaded
            return true;
        }

        /**
         * Calls block() on every tile; moveGriddedTiles() pairs it with _unblockTiles() around the
         * column and row shifts.
         */
        protected void _blockTiles () {
            for(int i=0,l1=_tileMatrix.size(); i<l1; i++){
                ArrayList<Tile> column = _tileMatrix.get(i);
                for(int j=0,l2=column.size(); j<l2; j++){
                    column.get(j).block();
                }
            }
        }

        protected void _unblockTiles () {
            for(int i=0,l1=_tileMatrix.size(); i<l1; i++){
                ArrayList<Tile> column = _tileMatrix.get(i);
                for(int j=0,l2=column.size(); j<l2; j++){
                    column.get(j).unblock();
                }
            }
        }

        public boolean getClearOnRefresh () {
            return clearOnRefresh;
        }

        /**
         * Each tile is cleared before the base class handles the removal.
         */
        @Override
        public void onBeforeRemove () {
            for(int i=0,l1=_tileMatrix.size(); i<l1; i++){
                ArrayList<Tile> column = _tileMatrix.get(i);
                for(int j=0,l2=column.size(); j<l2; j++){
                    column.get(j).clear();
                }
            }
            super.onBeforeRemove();
        }
}
