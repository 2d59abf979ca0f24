package com.android.gsl_map_lib;

/**
 * Constructs and parse data in different formats
 * <p>
 * Format data processors.
 *
 */

public class Format
{
	/**
	 * Lower bound on the magnitude of values that get rounded, 10^-3 = 0.001.
	 */
	private static final double DECIMAL_MIN = Math.pow(10, -3);
	/**
	 * Upper bound for rounding, 10^7 = 10000000.
	 */
	private static final double DECIMAL_MAX = Math.pow(10, 7);

	/**
	 * general format options 
	 */
	protected NameValueList _options;

	/**
	 * projection for the data that will be read or written
	 */
	protected String _externalProjection;

	/**
	 * projection for the data that will be created
	 */
	protected String _internalProjection;

	/**
	 * data read/built by the format
	 */
	protected Object _data;

	/**
	 * keep data flag
	 */
	protected boolean _keepData;

	/**
	 * decimals to round to (-1: no rounding)
	 */
	protected int _decimals;


	/**
	 * Constructor: Format
	 */
	public Format()
	{
		this._options = new NameValueList();
		this._externalProjection = null;
		this._internalProjection = null;
		this._data = null;
		this._keepData = false;
		// -1 disables rounding in formatDecimal. Any value below -1 does too, since only values
		// above -1 round.
		this._decimals = -1;
	}

	/**
	 * Constructor: Format
	 *
	 * Parameters:
	 * options - {NameValueList} format options.
	 */
	public Format(NameValueList options)
	{
		// Runs the default constructor first so the other fields get their defaults, then replaces
		// the options with the argument as given, even if null.
		this();
		this._options = options;
	}

	/**
	 * Method: getExternalProjection
	 * Gets the projection stored in externalProjection
	 */
	public String getExternalProjection()
	{
		return this._externalProjection;
	}

	/**
	 * Method: getInternalProjection
	 * Gets the projection stored in internalProjection
	 */
	public String getInternalProjection()
	{
		return this._internalProjection;
	}

	/**
	 * Method: getKeepData
	 * Gets the flag value
	 */
	public boolean getKeepData()
	{
		return this._keepData;
	}
	
	/**
	 * Method: getData
	 * Gets the data stored
	 */
	public Object getData()
	{
		return this._data;
	}
	
	
	/**
	 * Method: setTruncateDecimals
	 * Sets the amount of decimals to truncate
	 */
	public void setTruncateDecimals(int value)
	{
		this._decimals = value;
	}
	
	
	/**
	 * Method: getTruncateDecimals
	 * Gets the amount of decimals to truncate
	 */
	public int getTruncateDecimals()
	{
		return this._decimals;
	}
	
	
	/**
	 * Method: formatDecimal
	 * Format a double coordinate to N decimals
	 */
	protected double formatDecimal(double x)
	{
		// Zero decimals casts to int, which truncates toward zero: -2.7 becomes -2. Magnitudes
		// beyond the int range clamp to Integer.MIN_VALUE or MAX_VALUE. No range check applies
		// here.
		if (this._decimals == 0)
		{
			x = (int)x;
		}
		else if (this._decimals > -1)
		{
			// For example, 2 decimals gives scale 100.
			double scale = Math.pow(10, this._decimals);	// decimal scale
			// Both limits test the absolute value. Values
			// outside are returned unrounded.
			if (Math.abs(x) >= DECIMAL_MIN && Math.abs(x) < DECIMAL_MAX)
			{
				// Adding 0.5 then flooring rounds half up. With 2 decimals, 2.5678 becomes
				// floor(256.78 + 0.5) / 100 = 2.57, and -2.5678 becomes floor(-256.28) / 100 =
				// -2.57.
				x = Math.floor((x * scale) + 0.5) / scale;
			}
			// values outside the range are returned as they are
		}
		
		return x;
	}
}
