package iaaa.TileCache.services.WMSC;

import iaaa.TileCache.tileServer.TileServerException;

import java.util.HashMap;

/**
 * Holds one validated GetMap request. Both constructors leave styles with exactly one entry per
 * layer, so getStyles() and getLayers() always have the same length.
 */
public class GetMapWMSCRequestInfo extends WMSCRequestInfo
{
	// ATRIBUTOS DE INSTANCIA
	private String version;
	private String[] layers;
	private String[] styles;
	private String SRS;
	private double[] boundingBox;
	private String format;
	private boolean transparent;
	private int width;
	private int height;
	private String exceptions;
	// ATRIBUTOS DE CLASE
	public static String[] VERSION_VALUES ={"1.1.1"};
	private static String[] REQUEST_VALUES = { "GetMap" };
	
	/**
	 * Short names and their MIME forms are both accepted. validateExceptions returns index 2
	 * ("XML") when EXCEPTIONS is absent, so the order of this array matters.
	 */
	private static String[] EXCEPTIONS_VALUES = { "INIMAGE", "application/vnd.ogc.se_inimage", 
	"XML",
	"application/vnd.ogc.se_xml",
	"BLANK",
	"application/vnd.ogc.se_blank"};


/**
 * Constructor utilizado para crear un objeto GetMapWMSCRequestInfo asociado a una peticion GetMap<br>
 * <b>pre:</b> <em>version!="" && layers!=null && styles!=null &&
 * SRS!="" && boundingBox!=null && format!="" && width>0 && height>0</em>
**/
public GetMapWMSCRequestInfo(String version, String[] layers, String[] styles, String SRS, 
double[] boundingBox, String format, boolean transparent, 
int width, int height, String exceptions) throws TileServerException
{
	super();
	// The operation is fixed here, not validated, because this constructor only ever builds GetMap
	// requests.
	request=REQUEST_VALUES[0];
	
	//validaciones
	this.version=validateVersion(version);
	this.layers=validateLayers(layers);
	// Must run after validateLayers, because validateStyles reads layers.length and relies on
	// layers not being null.
	this.styles=validateStyles(styles,layers);
	this.SRS=validateSRS(SRS);
	this.boundingBox=validateBoundingBox(boundingBox);
	this.format=validateFormat(format);
	this.transparent=transparent;
	this.width=validateWidth(width);
	this.height=validateHeight(height);
	this.exceptions=validateExceptions(exceptions);
	
	// Rellenar estilos por defecto
	String[] stylesAux=new String[layers.length];
	for (int i=0;i<stylesAux.length;i++)
	{
		if (i<styles.length)
			if (styles[i].compareTo("")==0)
				stylesAux[i]="default";
			else
				stylesAux[i]=styles[i];
		else
			stylesAux[i]="default";
	}
	// Replaces the validated array with the padded copy, so the caller's styles array is not kept.
	this.styles=stylesAux;
	
}

/**
 * Constructor utilizado para crear un objeto GetMapWMSCRequestInfo a partir de los parametros HTTP de una peticion GetMap<br>
**/
public GetMapWMSCRequestInfo(HashMap<String, String> parametersMap) throws TileServerException
{
	// SERVICE is validated in the superclass before REQUEST or any other parameter, so a bad
	// SERVICE is reported first.
	super(parametersMap);
	request=validateRequest(getRequest(parametersMap));
	version=validateVersion(getVersion(parametersMap));
	layers=validateLayers(getLayers(parametersMap));
	// Depends on layers being assigned and validated on the line above.
	styles=validateStyles(getStyles(parametersMap),layers);
	SRS=validateSRS(getSRS(parametersMap));
	boundingBox=validateBoundingBox(getBoundingBox(parametersMap));
	format=validateFormat(getFormat(parametersMap));	
	// An absent TRANSPARENT gives false; any value other than true or false, in any case, throws.
	transparent=getTransparent(parametersMap);
	width=validateWidth(getWidth(parametersMap));
	height=validateHeight(getHeight(parametersMap));
	exceptions=validateExceptions(getExceptions(parametersMap));
	format=validateFormat(getFormat(parametersMap));

	// Rellenar estilos por defecto
	String[] stylesAux=new String[layers.length];
	for (int i=0;i<stylesAux.length;i++)
	{
		if (i<styles.length)
			if (styles[i].compareTo("")==0)
				stylesAux[i]="default";
			else
				stylesAux[i]=styles[i];
		else
			stylesAux[i]="default";
	}
	styles=stylesAux;
	
}
/*********************************
 * Metodos de acceso a atributos *
 *********************************/
public String getRequest()
{
	return request;
}
public String getVersion()
{
	return version;
}
/**
 * Returns the stored array itself, not a copy. In the array constructor this is the caller's
 * layers array.
 */
public String[] getLayers()
{
	return layers;
}
public String[] getStyles()
{
	return styles;
}
public String getSRS()
{
	return SRS;
}
public double[] getBoundingBox()
{
	return boundingBox;
}
public boolean getTransparent()
{
	return transparent;
}
public String getFormat()
{
	return format;
}
public int getWidth()
{
	return width;
}
public int getHeight()
{
	return height;
}
public String getExceptions()
{
	return exceptions;
}

/**
 * Returns the static array itself. Changing its contents changes what validateExceptions accepts
 * and what it returns by default.
 */
public static String[] getAllowedExceptions()
{
	return EXCEPTIONS_VALUES;
}
/******************************************************************
 * Metodos para obtener los valores de los parametros de entrada  *
 *****************************************************************/

/**
 * Devuelve el valor del parametro VERSION<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve el valor del parametro VERSION de parametersMap,
 * o null en caso de que VERSION no este especificado</em>
 */
public static String getVersion(HashMap<String, String> parametersMap)
{
	// HashMap lookup is case-sensitive, so parameter names must already be stored in upper case.
	String value = parametersMap.get("VERSION");
	return value;
}
/**
 * Devuelve un array con los valores del parametro LAYERS<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve un array con los valores del parametro LAYERS de
 * parametersMap, o una excepcion en caso de que no este especificado o su
 * valor sea incorrecto</em>
 */
public static String[] getLayers(HashMap<String, String> parametersMap)
							throws TileServerException
{
	String value = parametersMap.get("LAYERS");
	if (value == null) // parametro LAYERS no especificado
	{
		String code = "MissingParameterValue";
		String message = "Par\ufffdmetro LAYERS no especificado";
		throw new TileServerException(code, message);
	}
	
	// valor del parametro LAYERS incorrecto
	if (!value.matches("([^,]+,)*[^,]+"))
	{
		String code = "LayerNotDefined";
		String message = "El valor del par\ufffdmetro LAYERS es incorrecto";
		throw new TileServerException(code, message);
	}
	
	return value.split(",");
}
/**
 * Devuelve un array con los valores del parametro STYLES<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve un array con los valores separados por comas del
 * parametro STYLES de parametersMap (que pueden ser cadenas vacias), o una
 * excepcion en caso de que no este especificado</em>
 */
public static String[] getStyles(HashMap<String, String> parametersMap)
							throws TileServerException
{
	String value = parametersMap.get("STYLES");	
	String valueAux;	
	if (value == null) // parametro STYLES no especificado
	{
		String code = "MissingParameterValue";
		String message = "Par\ufffdmetro STYLES no especificado";
		throw new TileServerException(code, message);
	}
	
	// Calculo la longitud del array
	int n=1;
	valueAux = value;
	while (valueAux.indexOf(",") != -1)
	{
		n++;
		valueAux = valueAux.substring(valueAux.indexOf(",") + 1);
	}
	String[] styles = new String[n];
	valueAux = value;
	for (int i = 0; i < n-1; i++)
	{
		styles[i]=valueAux.substring(0, valueAux.indexOf(","));
		valueAux = valueAux.substring(valueAux.indexOf(",") + 1);	
	}
	// The text after the last comma, which may be empty.
	styles[n-1]=valueAux;

	return styles;
}
/**
 * Devuelve el valor del parametro SRS<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve el valor del parametro SRS de parametersMap, o null
 * en caso de que no este definido</em>
 */
public static String getSRS(HashMap<String, String> parametersMap)
{
	return parametersMap.get("SRS");
}
/**
 * Devuelve un array con los valores del parametro BBOX<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve un array con los valores del parametro BBOX de
 * parametersMap, o una excepcion en caso de que no este definido o sea la
 * cadena vacia</em>
 */
public static double[] getBoundingBox(HashMap<String, String> parametersMap)
										throws TileServerException
{
	String value = parametersMap.get("BBOX");
	String valueAux;
	if (value == null) // parametro BBOX no especificado
	{
		String code = "MissingParameterValue";
		String message = "Par\ufffdmetro BBOX no especificado";
		throw new TileServerException(code, message);
	}
	
	// Valor del parametro BBOX incorrecto
	if (value.compareTo("") == 0)
	{
		String code = "InvalidParameterValue";
		String message = "El valor del par\ufffdmetro BBOX es incorrecto";
		throw new TileServerException(code, message);
	}
	
	// Calculo la longitud del array
	int n=1;
	valueAux = value;
	while (valueAux.indexOf(",") != -1)
	{
		n++;
		valueAux = valueAux.substring(valueAux.indexOf(",") + 1);
	}
	double[] boundingBox = new double[n];
	valueAux = value;
	for (int i = 0; i < n - 1; i++)
	{
		// Double.parseDouble throws NumberFormatException for a non-numeric or empty entry such as
		// "1,,2,3", and it propagates from here unchanged.
		boundingBox[i]=Double.parseDouble(valueAux.substring(0, valueAux.indexOf(",")));
		valueAux = valueAux.substring(valueAux.indexOf(",") + 1);
	}
	boundingBox[n - 1] = Double.parseDouble(valueAux);

	return boundingBox;

}
/**
 * Devuelve el valor del parametro FORMAT<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>el valor del parametro FORMAT de parametersMap, o null en
 * caso de que no este definido</em>
 */
public static String getFormat(HashMap<String, String> parametersMap)
{
	return parametersMap.get("FORMAT");
}
/**
 * Devuelve el valor del parametro TRANSPARENT<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve el valor del parametro TRANSPARENT de parametersMap,
 * false en caso de que no este definido, o una excepcion si no es TRUE ni FALSE</em>
 */
public static boolean getTransparent(HashMap<String, String> parametersMap) throws TileServerException
{
	boolean transparent=false;
	String value = parametersMap.get("TRANSPARENT");
	if (value != null)
	{
		// Case-insensitive, so "True" and "TRUE" both count as true.
		if (value.compareToIgnoreCase("TRUE")==0)
			transparent=true;
		else if(value.compareToIgnoreCase("FALSE")!=0)
		{
			String code = "InvalidParameterValue";
			String message = "El valor del par\ufffdmetro TRANSPARENT es incorrecto";
			throw new TileServerException(code, message);
		}
	}
	
	return transparent;
}

/**
 * Devuelve el valor del parametro WIDTH<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve el valor entero del parametro WIDTH de parametersMap,
 * o una excepcion en caso de que no este definido o no sea un entero</em>
 */
public static int getWidth(HashMap<String, String> parametersMap) throws TileServerException
{
	
	String value = parametersMap.get("WIDTH");	
	
	if (value == null) // parametro WIDTH no especificado
	{
		String code = "MissingParameterValue";
		String message = "Par\ufffdmetro WIDTH no especificado";
		throw new TileServerException(code, message);
	}
	try
	{
		// Zero and negative values parse successfully and are rejected later by validateWidth.
		// Non-integers and out-of-range values such as "256px" land in the catch.
		return Integer.parseInt(value);
	}
	catch (Exception e)
	{
		String code = "InvalidParameterValue";
		String message = "El valor del par\ufffdmetro WIDTH es incorrecto";
		throw new TileServerException(code, message);
	}
}
/**
 * Devuelve el valor del parametro HEIGHT<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve el valor entero del parametro HEIGHT de parametersMap,
 * o una excepcion en caso de que no este definido o no sea un entero</em>
 */
public static int getHeight(HashMap<String, String> parametersMap) throws TileServerException
{
	String value = parametersMap.get("HEIGHT");
	if (value == null) // parametro HEIGHT no especificado
	{
		String code = "MissingParameterValue";
		String message = "Par\ufffdmetro HEIGHT no especificado";
		throw new TileServerException(code, message);
	}
	try
	{
		// As with WIDTH, positivity is checked later by validateHeight.
		return Integer.parseInt(value);
	}
	catch (Exception e)
	{
		String code = "InvalidParameterValue";
		String message = "El valor del par\ufffdmetro HEIGHT es incorrecto";
		throw new TileServerException(code, message);
	}
}

public static String getExceptions(HashMap<String, String> parametersMap)
{
	return parametersMap.get("EXCEPTIONS");
}

/**
 * Valida y devuelve el valor del parametro REQUEST<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve la operacion soportada que corresponde a value, o una
 * excepcion en caso de que no este especificado o la operacion no este
 * soportada por el servidor</em>
 */
public static String validateRequest(String value) throws TileServerException
{
	
	if (value == null) // parametro REQUEST no especificado
	{
			String code = "MissingParameterValue";
			String message = "Par\ufffdmetro REQUEST no especificado";
			throw new TileServerException(code, message);
	}
	for (int i = 0; i < REQUEST_VALUES.length; i++)
	{
		// Matches case-insensitively but returns the canonical spelling, so "getmap" is stored as
		// "GetMap".
		if (value.compareToIgnoreCase(REQUEST_VALUES[i]) == 0)
			return REQUEST_VALUES[i];
	}

	// la operacion que pide el parametro REQUEST no esta soportada por el
	// servidor
	String code = "InvalidParameterValue";
	String message = "La operaci\ufffdn especificada por el par\ufffdmetro REQUEST no est\ufffd soportada por el servidor.";
	throw new TileServerException(code, message);
}
/** 
 * Valida y devuelve el valor del parametro VERSION<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve value, o una excepcion en caso de que sea null
 * o la cadena vacia</em>
 */
public static String validateVersion(String value)throws TileServerException
{
	
	if (value == null) // parametro VERSION no especificado
	{
			String code = "MissingParameterValue";
			String message = "Par\ufffdmetro VERSION no especificado";
			throw new TileServerException(code, message);
	}
	
	// Valor del parametro VERSION incorrecto
	if (value.compareTo("") == 0)
	{
		String code = "InvalidParameterValue";
		String message = "El valor del par\ufffdmetro VERSION es incorrecto";
		throw new TileServerException(code, message);
	}
			
	// Any non-empty string is accepted; VERSION_VALUES is not consulted here.
	return value;
}
/** 
 * Valida y devuelve el valor del parametro LAYERS<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve layers, o una excepcion en caso de que sea null
 * o contenga alguna capa nula o vacia</em>
 */
public static String[] validateLayers(String[] layers) throws TileServerException
{
	
	if (layers == null) // parametro LAYERS no especificado
	{
			String code = "MissingParameterValue";
			String message = "Par\ufffdmetro LAYERS no especificado";
			throw new TileServerException(code, message);
	}
	
	// valor del parametro LAYERS incorrecto
	for (int i=0;i<layers.length;i++)
	{
		// A null entry can only arrive through the array constructor; the HTTP path never produces
		// one.
		if (layers[i]==null || layers[i].compareTo("") == 0)
		{
			String code = "LayerNotDefined";
			String message = "El valor del par\ufffdmetro LAYERS es incorrecto";
			throw new TileServerException(code, message);
		}
	}
	
	return layers;
}
/** 
 * Valida y devuelve el valor del parametro STYLES<br>
 * <b>pre:</b> <em>layers!=null</em> <br>
 * <b>post:</b> <em>devuelve styles, o una excepcion en caso de que sea null
 * o tenga mas valores que layers</em>
 */
public static String[] validateStyles(String[] styles,String[] layers) throws TileServerException
{
	if (styles == null) // parametro STYLES no especificado
	{
		String code = "MissingParameterValue";
		String message = "Par\ufffdmetro STYLES no especificado";
		throw new TileServerException(code, message);
	}
	// Fewer styles than layers is allowed, because the constructors pad the rest with "default".
	// Individual entries are not checked.
	if (styles.length>layers.length)
	{
		String code = "InvalidParameterValue";
		String message = "El par\ufffdmetro STYLES consta de m\ufffds valores que el par\ufffdmetro LAYERS";
		throw new TileServerException(code, message);
	}
	
	
	return styles;
}
/** 
 * Valida y devuelve el valor del parametro SRS<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve value, o una excepcion en caso de que sea null
 * o la cadena vacia</em>
 */
public static String validateSRS(String value) throws TileServerException
{
	if (value == null) // parametro SRS no especificado
	{
			String code = "MissingParameterValue";
			String message = "Par\ufffdmetro SRS no especificado";
			throw new TileServerException(code, message);
	}
	if (value.compareTo("") == 0)
	{
		String code = "InvalidSRS";
		String message = "El valor del par\ufffdmetro SRS es incorrecto";
		throw new TileServerException(code, message);
	}
	
	return value;
}
/** 
 * Valida y devuelve el valor del parametro BBOX<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve boundingBox, o una excepcion en caso de que sea null,
 * no tenga cuatro valores o los minimos no sean menores que los maximos</em>
 */
public static double[] validateBoundingBox(double[] boundingBox) throws TileServerException
{
	if (boundingBox == null) // parametro BBOX no especificado
	{
		String code = "MissingParameterValue";
		String message = "Par\ufffdmetro BBOX no especificado";
		throw new TileServerException(code, message);
	}
	if (boundingBox.length != 4)
	{
		String code = "InvalidParameterValue";
		String message = "El par\ufffdmetro BBOX no est\ufffd formado por cuatro valores";
		throw new TileServerException(code, message);
	}
	// Order is minX,minY,maxX,maxY. The comparison is strict, so a zero-width box such as 0,0,0,5
	// is rejected.
	if (boundingBox[0] >= boundingBox[2])
	{
		String code = "InvalidParameterValue";
		String message = "El par\ufffdmetro BBOX especifica un valor Xmin mayor o igual al valor Xmax";
		throw new TileServerException(code, message);
	}
	// Likewise a zero-height box such as 0,3,10,3 is rejected.
	if (boundingBox[1] >= boundingBox[3])
	{
		String code = "InvalidParameterValue";
		String message = "El par\ufffdmetro BBOX especifica un valor Ymin mayor o igual al valor Ymax";
		throw new TileServerException(code, message);
	}
	
	return boundingBox;
}
/** 
 * Valida y devuelve el valor del parametro FORMAT<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve value, o una excepcion en caso de que sea null
 * o la cadena vacia</em>
 */
public static String validateFormat(String value) throws TileServerException
{
	if (value == null) // parametro FORMAT no especificado
	{
			String code = "MissingParameterValue";
			String message = "Par\ufffdmetro FORMAT no especificado";
			throw new TileServerException(code, message);
	}
	if (value.compareTo("") == 0)
	{
		String code = "InvalidFormat";
		String message = "El valor del par\ufffdmetro FORMAT es incorrecto";
		throw new TileServerException(code, message);
	}
	
	return value;
}
/** 
 * Valida y devuelve el valor del parametro WIDTH<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve value, o una excepcion en caso de que no sea positivo</em>
 */
public static int validateWidth(int value) throws TileServerException
{
	// Zero is rejected as well as negative values.
	if (value<=0) // Valor del ancho de la imagen incorrecto
	{
		String code = "InvalidParameterValue";
		String message = "El valor del par\ufffdmetro WIDTH es incorrecto";
		throw new TileServerException(code, message);
	}
	return value;
}
/** 
 * Valida y devuelve el valor del parametro HEIGHT<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve value, o una excepcion en caso de que no sea positivo</em>
 */
public static int validateHeight(int value) throws TileServerException
{
	if (value<=0) // Valor del alto de la imagen incorrecto
	{
		String code = "InvalidParameterValue";
		String message = "El valor del par\ufffdmetro HEIGHT es incorrecto";
		throw new TileServerException(code, message);
	}
	return value;
}
/** 
 * Valida y devuelve el valor del parametro EXCEPTIONS<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve el valor permitido que corresponde a value, "XML" en
 * caso de que sea null, o una excepcion si no esta permitido</em>
 */
public static String validateExceptions(String value) throws TileServerException
{
	if (value!=null)
	{
		for (int i = 0; i < EXCEPTIONS_VALUES.length; i++)
		{
			// Returns the canonical spelling from the table, not value as given.
			if (value.compareToIgnoreCase(EXCEPTIONS_VALUES[i]) == 0)
				return EXCEPTIONS_VALUES[i];
		}
		String code = "InvalidParameterValue";
		String message = "El valor del par\ufffdmetro EXCEPTIONS es incorrecto";
		throw new TileServerException(code, message);
	}
	else 
	{
		// The default when absent; it relies on "XML" being at index 2.
		return EXCEPTIONS_VALUES[2];// XML
	}
}
/**************************************************************
 * Creacion de la peticion con Get correspondiente al objeto
 **************************************************************/
/** 
 * Crea y devuelve el valor de una peticion usando el metodo Get asociada a un objeto GetMapWMSCRequestInfo<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve la URL de la peticion GetMap con los parametros indicados</em>
 */
public static String createRequest(String URL,String[] layers,String[] styles,String SRS, 
		double[] boundingBox,String format, boolean transparent, int width, int height,
		String exceptions)
{
	// Appends "?" if the URL has no query yet, otherwise "&". Example: "base?map=x" continues as
	// "base?map=x&SERVICE=WMS...". Parameter values are concatenated without URL encoding.
	String str=URL;
	if (str.indexOf("?")==-1)
		str+="?";
	else
		str+="&";
	str+="SERVICE=WMS";
	str+="&REQUEST=GetMap";
	// VERSION is always written as 1.1.1.
	str+="&VERSION=1.1.1";
	str+="&LAYERS=";
	for (int i=0;i<layers.length;i++)
		if (i==0)
			str+=layers[i];
		else
			str+=","+layers[i];
	str+="&STYLES=";
	// Empty style entries come out as empty items between commas, e.g. {"","s"} gives "STYLES=,s".
	for (int i=0;i<styles.length;i++)
		if (i==0)
			str+=styles[i];
		else
			str+=","+styles[i];
	str+= "&SRS="+SRS;
	str+="&BBOX=";
	// Uses Java's double-to-string form, so 0 is written as "0.0".
	str+=boundingBox[0];
	str+=","+boundingBox[1];
	str+=","+boundingBox[2];
	str+=","+boundingBox[3];
	str+="&FORMAT="+format;
	str+="&WIDTH="+width;
	str+="&HEIGHT="+height;
	// Written as lower-case "true"/"false"; getTransparent accepts either case.
	str+="&TRANSPARENT="+transparent;
	str+="&EXCEPTIONS="+exceptions;
	
	return str;
}

//fin de la clase GetMapWMSCRequestInfo
}
