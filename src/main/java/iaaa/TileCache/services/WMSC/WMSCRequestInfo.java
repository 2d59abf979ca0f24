package iaaa.TileCache.services.WMSC;

import iaaa.TileCache.tileServer.TileServerException;

import java.util.HashMap;

/**
 * Base for WMS-C requests. Only service is set here; request is left for subclasses to assign.
 */
public abstract class WMSCRequestInfo
{
	// ATRIBUTOS
	protected static String[] SERVICE_VALUES = { "WMS" };
	protected String service;
	protected String request;
	
/** 
 * Constructor por defecto de WMSCRequestInfo<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>service="WMS"</em>
 */
public WMSCRequestInfo()
{
	// No validation is done on this path; service is simply set to "WMS".
	service=SERVICE_VALUES[0];
}

/** 
 * Constructor de WMSRequestInfo a partir de los parametros de una peticion.<br>
 * <b>pre:</b> <em>parameter Map debe recoger los parametros de una peticion</em> <br>
 * <b>post:</b> <em>le asigna a service el valor del parametro service del parametersMap</em>
 */
public WMSCRequestInfo(HashMap<String, String> parametersMap) throws TileServerException
{
	// valor correcto para service
	service=validateService(getService(parametersMap));
}

public String getService()
{
	return service;
}
public String getRequest()
{
	return request;
}
/**************************************************************
 * Metodos para obtener los parametros principales de las distintas peticiones
 **************************************************************/

/**
 * Devuelve el valor del parametro SERVICE<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve el valor del parametro SERVICE de parametersMap,
 * o null en caso de que SERVICE no este especificado</em>
 */
public static String getService(HashMap<String, String> parametersMap)
{
	// Case-sensitive lookup: the key must be "SERVICE" exactly.
	String value = parametersMap.get("SERVICE");
	return value;
}
/**
 * Devuelve el valor del parametro REQUEST<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>devuelve el valor del parametro REQUEST de parametersMap,
 * o null en caso de que no este especificado</em>
 */
public static String getRequest(HashMap<String, String> parametersMap)
{
	return parametersMap.get("REQUEST");
}

/**************************************************************
 * Validacion de parametros
 **************************************************************/

/**
 * Valida y devuelve el valor del parametro SERVICE<br>
 * <b>pre:</b> <em>cierto</em> <br>
 * <b>post:</b> <em>Devuelve el valor del parametro SERVICE o una excepcion de
 * TileServer en
 * caso de que SERVICE no este especificado o la palabra no sea "WMS"</em>
 */
public static String validateService(String service) throws TileServerException
{
	String code, locator, message;
	if (service == null)
	{
		code = "MissingParameterValue";
		locator = "SERVICE";
		message = "Par\ufffdmetro SERVICE no especificado";
		// The locator names the offending parameter for the error report.
		throw new TileServerException(code, locator, message);
	}
	for (int i = 0; i < SERVICE_VALUES.length; i++)
	{
		if (service.compareToIgnoreCase(SERVICE_VALUES[i]) == 0)
			return service;
	}
	code = "InvalidParameterValue";
	locator = "SERVICE";
	message = "El valor del par\ufffdmetro SERVICE es incorrecto";
	throw new TileServerException(code, locator, message);
}

}
