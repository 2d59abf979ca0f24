package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.tile.ImageTile;

import java.util.ArrayList;

/**
 * One bitmap drawn as a single ImageTile anchored at its extent's upper-left corner; init always
 * marks it a base layer.
 */
public class Image extends Layer
{

	/** Objeto bitmap **/
	protected Bitmap image = null;
	/** Extent del objeto **/
	protected Extent extent = null;
	/** Altura de la imagen en pixeles **/
	protected Integer sizeH = null;
	/** Anchura de la imagen en pixeles **/
	protected Integer sizeW = null;
	/** Tile de la imagen **/
	protected ImageTile tile = null;
	/** Aspect ratio **/
	protected Double aspectRatio = null;
	/** Nivel de zoom actual del mapa, si haciamos un refresh y el mapa estaba a un zoom diferente, vuelve a lanzar la petici\uffdcn **/
	protected int currentZoomLevel = 0;
	
	/**
	 * Kept so setMap can decode the resource once a map with a context exists.
	 */
	private Integer imageResourceId = null;	
	
	/** Lista de resoluciones, una por nivel de zoom, ordenadas de mayor a menor**/
	private ArrayList<Double> _resolutionList = null;
	/** Numero de niveles de zoom **/
	private Integer maxZoomLevels = null;
	/** Nivel de zoom respecto al resoluciones en el que se encuentra la resolution que marca la imagen
	 * 	e.g. mapa que tiene la primera resoluci\uffdcn 100m y que queremos empezar a pintar una imagen a 20m, se pondr\uffdcia un -1 porque
	 * 	20m es una mayor resoluci\uffdcn y un nivel de zoom m\uffdcis alto**/
	private Integer relativeZoomLvelForMaxResolution = null;
	
	/** Constructor **/
	public Image()
	{		
		init(null,null,null);
	}
	
	/**
	 * Constructor
	 * @param name Nombre de la capa
	 */
	public Image(String name)
	{
		super(name);
		
		init(null,null,null);
	}
	
	/**
	 * Constructor
	 * @param name Nombre de la capa
	 * @param resource Id del recurso sobre el que se pinta la imagen
	 * @param extent Extent
	 * @param sizeW Width
	 * @param sizeH Height
	 */
	public Image(String name, int resource, Extent extent, int sizeW, int sizeH)
	{
		super(name);
		
		init(extent,sizeW,sizeH);
		imageResourceId = resource;
	}
	
	/**
	 * Constructor
	 * @param name Nombre de la capa
	 * @param img Objeto bitmap
	 * @param extent Objeto Extent
	 * @param sizeW Anchura del objeto cuando es pintado
	 * @param sizeH Altura del objeto cuando es pintado
	 */
	public Image(String name, Bitmap img, Extent extent, int sizeW, int sizeH)
	{
		super(name);
		
		init(extent,sizeW,sizeH);
		setImageBitmap(img);
	}
	
	/** Inicializacion **/
	public void init(Extent extent,Integer sizeW,Integer sizeH)
	{
		setType("Image");
		setIsBaseLayer(true);
		
		if (extent != null)
		{
			this.extent = extent;
		}
		
		if (sizeH != null)
		{
			this.sizeH = sizeH;
		}
		
		if (sizeW != null)
		{
			this.sizeW = sizeW;
		}
				
		calculateAspectRatio();
	}
	
	/** 
	 * Devuelve el objeto clonado
	 */
	public Image clone()
	{
		Image obj;
		if (image != null)
		{
			// The clone gets its own bitmap, since removing a layer recycles its bitmap.
			Bitmap copy = image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, image.isMutable());
			obj = new Image(new String(_name), copy, extent.clone(), sizeW.intValue(), sizeH.intValue());
		}
		else
		{
			obj = new Image(new String(_name));
			obj.init(extent.clone(), sizeW, sizeH);
			obj.imageResourceId = imageResourceId;
		}
		
		obj._maxExtent = (_maxExtent != null) ? _maxExtent.clone() : null;
										
		return obj;
	};
	
	/**
	 * Indica el mapa al que pertence la capa
	 * @param map Objeto Map
	 */
	public void setMap(Map map)
	{
		// Only derives maxResolution when nothing set it before, then rebuilds the zoom list from
		// it.
		if(maxResolution == null && aspectRatio != null && extent != null && sizeW != null)
		{
			maxResolution = (aspectRatio * extent.getWidth()) / sizeW;
			
			if(maxZoomLevels != null && maxZoomLevels != 0)
			{
				setZoomLevels(maxZoomLevels);
			}
		}
		
		super.setMap(map);
		
		// With the zoom stored, refresh only resizes the tile when the map zoom later differs or
		// no tile exists yet.
		currentZoomLevel = getMap().getZoomLvl();
		
		// Decoding needs the map's context, so it happens here; without one setImageResource only
		// logs.
		if(imageResourceId != null)
		{
			setImageResource(imageResourceId);
		}
	}
	
	private void calculateAspectRatio()
	{
		// Vertical over horizontal units per pixel; maxResolution then equals extent height per
		// pixel row. Example: 2000 by 1000 drawn at 200 by 100 pixels gives ratio 1.0 and
		// maxResolution 10. Missing or zero sizes leave both untouched.
		if (extent != null && sizeH != null && sizeH != 0 && sizeW != null && sizeW != 0)
		{			
			aspectRatio = (extent.getHeight() / sizeH) / (extent.getWidth() / sizeW);
			
			maxResolution = (aspectRatio * extent.getWidth()) / sizeW;			
		}
	}
	
	/**
	 * Refresca el objeto tile
	 */
	@Override
	public void refresh()
	{
		if (extent == null || sizeH == null || sizeW == null || _map == null)
		{
			return;
		}		
		boolean firstRendering;
		if (tile == null)
		{
			firstRendering = true;
		}
		else
		{
			firstRendering = false;
		}
		
		int mapZoomLevel = getMap().getZoomLvl();
		
		// A full resize happens only on the first render or a zoom change; a pan just moves the
		// tile to the new upper-left pixel.
		if (currentZoomLevel != mapZoomLevel || firstRendering == true)
		{
			// Replaces any sizes taken from the bitmap with the extent measured in map pixels.
			setTileSize();
			
			// Obtenemos los pixeles
			Coordinates ul = new Coordinates(extent.getMinX(),extent.getMaxY(),extent.getProjection());
			// The tile is placed by its top-left pixel, hence the corner (minX, maxY).
			Pixel ulPx = _map.getPixelFromCoord(ul);
			
			if (firstRendering)
			{
				// Creamos un tile para pintar la imagen				
				tile = new ImageTile(sizeW, sizeH, ulPx, this);
				// An existing graphic is never replaced here; setImageBitmap discards the tile so
				// a new bitmap reaches a fresh one.
				if (image != null && tile.getGraphicObject() == null)
				{
					tile.setGraphicObject(image);
					tile.setPixel(ulPx.clone());
				}
			}
			else
			{
				//Seteamos en el tile la imagen
				if (image != null && tile.getGraphicObject() == null)
				{
					tile.setGraphicObject(image);
				}
				
				tile.setPixel(ulPx.clone());	
				tile.setSize(sizeW, sizeH);
			}
			
			currentZoomLevel = mapZoomLevel;
		}
		else
		{
			if (image != null && tile.getGraphicObject() == null)
			{
				tile.setGraphicObject(image);
			}
			
			// Obtenemos los pixeles
			Coordinates ul = new Coordinates(extent.getMinX(),extent.getMaxY(),extent.getProjection());
			Pixel ulPx = _map.getPixelFromCoord(ul);
			
			tile.setPixel(ulPx.clone());
		}
		
	}
	
	/**
	 * Establece el extent de la imagen, en el mismo sistema de coordenadas que el extent de la vista
	 * @param ext Objeto Extent
	 * @param forceProcess Forzar el proceso
	 */
	public void setImageExtent(Extent ext, boolean forceProcess)
	{
		// Compares references, so an Extent changed in place is skipped unless forceProcess is
		// set, as changeProjection does.
		if (this.extent != ext || forceProcess)
		{
			this.extent = ext;
			
			calculateAspectRatio();
			
			if(maxZoomLevels != null && maxZoomLevels != 0)
			{
				setZoomLevels(maxZoomLevels);
			}
		}
	}
	
	/**
	 * Establece el tama\uffdco del tile
	 */
	public void setTileSize()
	{
		// Rounds up so the tile covers the whole extent. Example: width 2000 at map resolution 3
		// gives 667 pixels.
		if (extent != null && _map != null)
		{
			//Obtenemos el tama\uffdco del tile
			sizeW = (int)Math.ceil(extent.getWidth() / _map.getResolution());
			sizeH = (int)Math.ceil(extent.getHeight() / _map.getResolution());
			
			calculateAspectRatio();
		}
	}
	
	/**
	 * Establece la imagen del objeto. El tama\uffdco se toma de la imagen
	 * @param bmp Objeto bitmap
	 */
	public void setImageBitmap(Bitmap bmp)
	{
		image = bmp;
		
		// refresh only fills a tile whose graphic is empty, so the old tile must go for this
		// bitmap to show.
		if (tile != null)
		{
			tile.destroyTile();
			tile = null;
		}
		
		// bmp must not be null; the layer size becomes its pixel size.
		setImageSize(bmp.getWidth(), bmp.getHeight());
		
		refresh();
	}
	
	/**
	 * Establece el tama\uffdco de la imagen
	 * @param w Anchura de la imagen
	 * @param h Altura de la imagen
	 */
	public void setImageSize(int w, int h)
	{
		boolean changed = false;
		if (sizeH == null || (sizeH != null && sizeH != h))
		{
			sizeH = h;
			changed = true;
		}
		if (sizeW == null || (sizeW != null && sizeW != w))
		{
			sizeW = w;
			changed = true;
		}
		// maxResolution depends on the sizes, so zoom levels are rebuilt only when one of them
		// changed.
		if(changed)
		{
			calculateAspectRatio();
			
			if(maxZoomLevels != null && maxZoomLevels != 0)
			{
				setZoomLevels(maxZoomLevels);
			}
		}
		
		if (tile != null)
		{
			tile.setSize(sizeW, sizeH);
		}
	}
	
	/**
	 * Establecemos la imagen a pintar a partir del recurso identificador
	 * @param resource Id del recurso
	 */
	public void setImageResource(int resource)
	{		
		setImageResource( resource, null);
	};
	
	/**
	 * Establecemos la imagen a pintar a partir del recurso identificador
	 * @param resource Id del recurso
	 * @param opts BitmapFactory Options
	 */
	public void setImageResource(int resource, BitmapFactory.Options opts)
	{
		Bitmap img;
		if(opts == null)
		{
			if (getMap() != null && getMap().getContext() != null)
			{
				if (imageResourceId == null || imageResourceId != resource)
				{
					imageResourceId = resource;
				}
				
				img = BitmapFactory.decodeResource(getMap().getContext().getResources(), resource);
				
				setImageBitmap(img);
			}
			else
			{
				Log.e("[Layer.Image]","No existe el mapa o el contexto no est\ufffd definido");
			}
			
			
		}
		else
		{
			if (getMap() != null && getMap().getContext() != null)
			{
				if (imageResourceId == null || imageResourceId != resource)
				{
					imageResourceId = resource;					
				}				
				img = BitmapFactory.decodeResource(getMap().getContext().getResources(), resource, opts);
				setImageBitmap(img);
			}
			else
			{
				Log.e("[Layer.Image]","No existe el mapa o el contexto no est\ufffd definido");
			}
		}		
	}
	
	/**
	 * Devuelve el objeto bitmap
	 * @return Objeto bitmap
	 */
	public Bitmap getImage()
	{
		return image;
	}
	
	/**
	 * Pinta la capa en la posicion del pixel
	 * @param c Canvas en el que se pinta la capa
	 * @param dispX Coordenada X donde se pinta la capa
	 * @param dispY Coordenada Y donde se pinta la capa
	 */
	public void draw(Canvas c, int dispX, int dispY)
	{
		super.draw(c, dispX, dispY);
		
		if (_visibility && inRange)
		{
			if (tile != null) {
				tile.draw(c, dispX, dispY);
			}
		}
	}
	
	/**
	 * Pinta la capa en la posicion del pixel
	 * @param c Canvas en el que se pinta la capa
	 * @param dispX Coordenada X donde se pinta la capa
	 * @param dispY Coordenada Y donde se pinta la capa
	 * @param scaleMatrix a matrix to scale drawn bitmaps
	 */
	public void draw(Canvas c,
					 int dispX,
					 int dispY,
					 Matrix scaleMatrix)
	{
		super.draw(c, dispX, dispY);
		
		if (_visibility && inRange)
		{
			if (tile != null) {
				tile.draw(c, dispX, dispY, scaleMatrix);
			}
		}
	}
	
	/**
	 * Cambio de proyección
	 * @param value Códido EPSG de la nueva proyección
	 */
	public void changeProjection(String value)
	{
		
		if (extent != null)
		{
			extent.changeProjection(value);
			setImageExtent(extent,true);
		}
				
		super.changeProjection(value);

		// -1 makes the next refresh treat the zoom as changed and rebuild the tile in the new
		// projection, unless the map reports zoom -1.
		currentZoomLevel = -1;
	}
	
	/**
	 * Se ejecuta antes de eliminar el objeto
	 */
	public void onBeforeRemove()
	{
		super.onBeforeRemove();
		
		extent = null;		
				
		if (tile != null)
		{
			tile.destroyTile();
			tile = null;
		}
		
		if (image != null)
		{
			// Recycled, so this bitmap must not be drawn or reused afterwards.
			image.recycle();
		}
		
		image = null;
		
		imageResourceId = null;
		
		aspectRatio = null;
		sizeH = null;
		sizeW= null;
		
		if(_resolutionList != null)
		{
			_resolutionList.clear();
			_resolutionList = null;
		}
		
		maxZoomLevels = null;
	}
	
	/**
	 * Zero clears the list and the minimum resolution; otherwise the list is built only once
	 * maxResolution is known, else the count waits for setMap or a size or extent change.
	 */
	public void setZoomLevels(int zoomLevels)
	{
		maxZoomLevels = zoomLevels;
		
		if(maxZoomLevels != 0)
		{
			if(maxResolution != null)
			{
				_generateResList(maxResolution,(relativeZoomLvelForMaxResolution != null ? relativeZoomLvelForMaxResolution: 0));
				
				setMinResolution(_resolutionList.get(_resolutionList.size()-1));

				alwaysInRange = true;
				
				//Si es el mapa de fondo y si se ha definido un valor de maximo tile por nivel, hay que establecer los niveles
				if (getMap() != null && getMap().getBaseLayer().getName().compareTo(getName()) == 0)
				{
					getMap().changeResolutions(_resolutionList);				
				}	
			}			
		}
		else
		{
			alwaysInRange = true;
			this.setMinResolution(null);
			
			if(_resolutionList != null)
			{
				_resolutionList.clear();
				_resolutionList = null;
			}
		}
	}
	
	private void _generateResList(double resReference, int zoomReference)
	{
		if(_resolutionList == null)
		{
			_resolutionList = new ArrayList<Double>();
		}
		
		_resolutionList.clear();
		
		int i;
		// Halves per level from resReference times 2 to the zoomReference. Example: 10 with
		// reference -1 and 3 levels gives 5, 2.5, 1.25.
		Double resAux = resReference * Math.pow(2, zoomReference);
		for(i= 0; i < maxZoomLevels; i++)
		{
			_resolutionList.add(resAux);
			resAux = resAux / 2.0;			
		}
	}
	
	public ArrayList<Double> getResolutionList()
	{
		return _resolutionList;
	}
	
	/**
	 * Devolver el nivel de zoom relativo de la capa en el que se pintara la capa respecto al nivel de zoom del mapa
	 */
	public Integer getRelativeZoomLevelForMaxResolution()
	{
		return relativeZoomLvelForMaxResolution;
	}
	
	/**
	 * Establecer el nivel de zoom relativo de la capa en el que se pintara la capa respecto al nivel de zoom del mapa
	 * @param value Integer con el valor del nivel de zoom relativo, se puede dar negativo o positivo ver {@link #getRelativeZoomLevelForMaxResolution()}
	 */
	public void setRelativeZoomLevelForMaxResolution(Integer value)
	{
		// Applied only at the next setZoomLevels.
		relativeZoomLvelForMaxResolution = value;
	}
}
