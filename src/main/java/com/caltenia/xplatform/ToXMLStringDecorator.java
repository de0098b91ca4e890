package com.caltenia.xplatform;

/**
 * Shows an object as its X2O XML, built only when the text is asked for (as a log parameter).
 */
public class ToXMLStringDecorator
{
	private final Object obj;

	public ToXMLStringDecorator( Object obj )
	{
		this.obj = obj;
	}

	@Override
	public String toString()
	{
		return toString( obj );
	}

	/**
	 * A mapping failure never escapes; the object's own text and the error message are shown
	 * instead.
	 */
	public static String toString( Object obj )
	{
		try
		{ return X2O.mapToXML( obj ); }
		catch( XException e )
		{ return String.valueOf( obj ) + " (" + e.getMessage() + ")"; }
	}
}
