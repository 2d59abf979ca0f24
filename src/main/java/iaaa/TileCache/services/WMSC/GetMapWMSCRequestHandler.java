/*
 * Serves a WMS-C map request as one cached tile. getMap copies the fetcher array into a Vector and
 * narrows it by layer, style, format and SRS, throwing a coded exception as soon as a filter
 * leaves nothing. It then scans each remaining fetcher's tile matrices for one whose tile size
 * equals the requested width and height and whose getTileInfo resolves the bounding box. The first
 * tile found is fetched and returned; otherwise flags gathered during the scan choose the
 * exception.
 */
package iaaa.TileCache.services.WMSC;

import iaaa.TileCache.tileServer.TileFetcher;
import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;
import iaaa.TileCache.tileServer.TileServerException;

import java.util.Vector;

public class GetMapWMSCRequestHandler{

	protected TileFetcher[] tileFetchers;

	public GetMapWMSCRequestHandler(TileFetcher[] tileFetchers){
		this.tileFetchers=tileFetchers;
	}
	
	public TileFetcher[] getTileFetchers(){
		return  tileFetchers;
	}

	 public byte[] getMap(GetMapWMSCRequestInfo requestInfo)  throws TileServerException{
		 String code, message;
		 // The filters shrink this copy, so the array given to the constructor keeps every fetcher
		 // across requests.
		 Vector<TileFetcher> vector = toVector(tileFetchers); 
		 vector=filterLayers(requestInfo, vector);
		 if(vector.size()==0){
				code="LayerNotDefined";  message="El valor del par\ufffdmetro LAYERS es incorrecto";
				throw new TileServerException(code, message); 
		}
		 vector = filterStyles(requestInfo, vector);
		 if(vector.size()==0){
				code="StyleNotDefined";  message="El valor del par\ufffdmetro STYLES es incorrecto";
				throw new TileServerException(code, message); 
		}
		 vector = filterFormat(requestInfo, vector);
		 if(vector.size()==0){
				code="InvalidFormat";  message="El valor del par\ufffdmetro FORMAT es incorrecto";
				throw new TileServerException(code, message); 
		} 
		 vector = filterSRS(requestInfo, vector);
		 if(vector.size()==0){
				code="InvalidSRS";  message="El valor del par\ufffdmetro SRS es incorrecto";
				throw new TileServerException(code, message); 
		}  
		TileInfo tileInfo=null;
		   boolean validWidth=false, validHeight=false, outOfRange=false;
		TileMatrixInfo tileMatrixInfo;
		// Fetchers and matrices are tried in order and the first match wins, so earlier entries
		// take priority when several fit.
		for (int i = 0; i < vector.size(); i++) {
			TileFetcher tileFetcher=vector.get(i);
			TileMatrixSetInfo tileMatrixSetInfo = tileFetcher.getTileMatrixSetInfo();
			for (int j = 0; j < tileMatrixSetInfo.getTileMatrixInfos().length; j++) {
				tileMatrixInfo=tileMatrixSetInfo.getTileMatrixInfos()[j];
				// Example: with only 256x256 matrices, a 256x512 request sets validWidth but never
				// validHeight, so the loop ends with the HEIGHT error.
				if (requestInfo.getWidth() == tileMatrixInfo.getTileWidthInPixels()) {
					validWidth=true;
					if (requestInfo.getHeight() == tileMatrixInfo.getTileHeightInPixels()) {
						validHeight=true;
						try{
						  tileInfo= tileMatrixInfo.getTileInfo(requestInfo.getBoundingBox(),TileMatrixInfo.ORIGIN_TOP_LEFT_CORNER); // TODO: Mejorar getTileInfo... , gestionar el caso de error cuando no hay matrices para ninguna resolucion
						}catch(TileServerException e){
							// Only an exception carrying exactly the out-of-range message sets the
							// flag; any other TileServerException is swallowed and the scan moves
							// on.
							if(e.getMessage().compareTo("Tile fuera de los l\ufffdmites del mapa")==0) outOfRange=true;
						}
						// tileInfo is non-null only when this matrix resolved the box, because any
						// non-null result returns at once.
						if(tileInfo!=null)
							return tileFetcher.getTile(tileInfo);
					}
				}
			}
		}
		  // The checks run in this order, so a width mismatch is reported ahead of height, and
		  // out-of-range ahead of the no-matching-matrix message; the last two carry an empty
		  // code.
		  if(!validWidth){
			   code="InvalidParameterValue";  message="El valor del par\ufffdmetro WIDTH es incorrecto";
			   throw new TileServerException(code, message);    
		  } if(! validHeight){
			   code="InvalidParameterValue" ;  message="El valor del par\ufffdmetro HEIGHT es incorrecto";
			   throw new TileServerException(code, message);    
		  } if(outOfRange){
			   code="" ;  message="Tile fuera de los l\ufffdmites del mapa";
			   throw new TileServerException(code, message);    
		  } else{
			   code="" ;  message="El tile solicitado no se ajusta a ninguna de las matrices de tiles de la capa";
			   throw new TileServerException(code, message);  
		  }		 
	 }
	  
	  /**
	   * The Vector is sized to the array length up front; an empty array yields an empty Vector
	   * and so the LAYERS error.
	   */
	  private Vector<TileFetcher>  toVector(TileFetcher tileFetchers[]){
		  Vector<TileFetcher>  vector = new Vector<TileFetcher> (tileFetchers.length);
			for (int i = 0; i < tileFetchers.length; i++)  vector.add(tileFetchers[i]);	
			return vector;
	  }
	  
	  /**
	   * Walks backwards so remove(i) only shifts elements already visited; each filter edits and
	   * returns the same Vector.
	   */
	  private Vector<TileFetcher> filterLayers(GetMapWMSCRequestInfo requestInfo, Vector<TileFetcher> tileFetchers){
			for (int i = tileFetchers.size()-1; i >=0 ; i--) {
				TileMatrixSetInfo tileMatrixSetInfo = tileFetchers.get(i).getTileMatrixSetInfo();
				// Only the first requested layer is compared, by exact string equality with the
				// matrix set's layer.
				if(!(requestInfo.getLayers()[0].compareTo(tileMatrixSetInfo.getLayer()) == 0))
					tileFetchers.remove(i);
			}
			return tileFetchers;
	  }
	  
	  private Vector<TileFetcher> filterStyles(GetMapWMSCRequestInfo requestInfo, Vector<TileFetcher> tileFetchers){
			for (int i = tileFetchers.size()-1; i >=0 ; i--) {
				TileMatrixSetInfo tileMatrixSetInfo = tileFetchers.get(i).getTileMatrixSetInfo();
				// As with layers, only the first requested style is checked.
				if(!(requestInfo.getStyles()[0].compareTo(tileMatrixSetInfo.getStyle()) == 0))
					tileFetchers.remove(i);
			}
			return tileFetchers;
	  }
	  
	  private Vector<TileFetcher> filterFormat(GetMapWMSCRequestInfo requestInfo, Vector<TileFetcher> tileFetchers){
			for (int i = tileFetchers.size()-1; i >=0 ; i--) {
				TileMatrixSetInfo tileMatrixSetInfo = tileFetchers.get(i).getTileMatrixSetInfo();
				if(!(requestInfo.getFormat().compareTo(tileMatrixSetInfo.getFormat()) == 0))
					tileFetchers.remove(i);
			}
			return tileFetchers;
	  }
	  
	  private Vector<TileFetcher> filterSRS(GetMapWMSCRequestInfo requestInfo, Vector<TileFetcher> tileFetchers){
			for (int i = tileFetchers.size()-1; i >=0 ; i--) {
				TileMatrixSetInfo tileMatrixSetInfo = tileFetchers.get(i).getTileMatrixSetInfo();
				// The request's SRS is matched exactly against the matrix set's CRS string.
				if(!(requestInfo.getSRS().compareTo(tileMatrixSetInfo.getCRS()) == 0))
					tileFetchers.remove(i);
			}
			return tileFetchers;
	  }
	  
	  
	  
	  
}
