/*
 * Entry points for mapping objects to and from XML with JDOM. Each call builds a fresh XMapper, so
 * no mapping state carries over between calls. Files read through loadXML are parsed, then
 * normalized with includes and optional parameters. Documents, readers and streams passed to
 * mapFromXML skip that step. saveXML(File, Document) compacts before writing, whereas mapToXML
 * writes the mapped document as it is.
 */
package com.caltenia.xplatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Maps objects to XML and back: the public face of XMapper, with a new mapper per call.
 * Files are normalized on load (XSL-stylesheet configs transformed, includes expanded) and
 * compacted on save.
 */
public final class X2O
{
	private X2O() {}

	public static final Map<String, ? extends Object> emptyParams = Collections.emptyMap();

	public static final byte[] BOM_UTF_8_BYTES = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	/**
	 * Parse errors become an XException naming the file. I/O errors pass through unchanged.
	 */
	public static Document loadXMLImpl( File file ) throws IOException, XException
	{
		try
		{ return new SAXBuilder().build( file ); }
		catch( JDOMException e )
		{ throw new XException( "Cannot parse " + file + ": " + e.getMessage(), e ); }
	}

	/**
	 * Includes are always expanded here, and params are handed to the normalization.
	 */
	public static Document loadXML( File file, Map<String, ? extends Object> params ) throws IOException, XException
	{
		return new XMapper().normalizeDocument( loadXMLImpl( file ), true, params );
	}

	public static Document loadXML( File file, boolean doInclude ) throws IOException, XException
	{
		return new XMapper().normalizeDocument( loadXMLImpl( file ), doInclude );
	}

	public static Document loadXML( File file ) throws IOException, XException
	{
		return loadXML( file, true );
	}

	/**
	 * Only formats the element as indented text. Unlike the file variant, nothing is compacted.
	 */
	public static String saveXML( Element element )
	{
		return new XMLOutputter( Format.getPrettyFormat() ).outputString( element );
	}

	public static void saveXML( File file, Document doc ) throws IOException, XException
	{
		new XMapper().compactDocument( doc );
		// Opening the stream truncates an existing file, so a failure while writing leaves it
		// partly written. The stream is closed in either case.
		try( OutputStream os = new FileOutputStream( file ) )
		{ new XMLOutputter( Format.getPrettyFormat() ).output( doc, os ); }
	}

	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException only where the caller uses
	 * the result.
	 */
	@SuppressWarnings( "unchecked" )
	public static <T> T mapFromXML( File file ) throws IOException, XException
	{
		return (T) mapFromXML( loadXML( file ) );
	}

	public static Object mapFromXMLFile( String fileName ) throws IOException, XException
	{
		return mapFromXML( new File( fileName ) );
	}

	public static Object mapFromXML( Document doc ) throws XException
	{
		return new XMapper().mapFromXML( doc );
	}

	public static Object mapFromXML( Reader reader ) throws IOException, XException
	{
		// Unlike loadXMLImpl, the parse error is wrapped without naming its source.
		try
		{ return mapFromXML( new SAXBuilder().build( reader ) ); }
		catch( JDOMException e )
		{ throw new XException( e ); }
	}

	public static Object mapFromXML( InputStream in ) throws IOException, XException
	{
		try
		{ return mapFromXML( new SAXBuilder().build( in ) ); }
		catch( JDOMException e )
		{ throw new XException( e ); }
	}

	public static Document mapToDocument( Object obj ) throws XException
	{
		return new XMapper().mapToXML( obj );
	}

	public static String mapToXML( Object obj ) throws XException
	{
		return new XMLOutputter( Format.getPrettyFormat() ).outputString( mapToDocument( obj ) );
	}

	public static void mapToXML( File file, Object obj ) throws IOException, XException
	{
		Document doc = mapToDocument( obj );
		try( OutputStream os = new FileOutputStream( file ) )
		{ new XMLOutputter( Format.getPrettyFormat() ).output( doc, os ); }
	}

	/**
	 * Value of the public field name of cl, read from obj where the field is not static;
	 * null where cl has no such field.
	 */
	public static Object getConst( Class cl, String name, Object obj ) throws XException
	{
		try
		{
			// getField sees only public fields, inherited ones included. For a static field, obj
			// is ignored and may be null.
			Field field = cl.getField( name );
			return field.get( obj );
		}
		catch( NoSuchFieldException e )
		{ return null; }
		catch( IllegalAccessException e )
		{ throw new XException( e ); }
	}

	public static void setDefaults( Object obj ) throws XException
	{
		new XMapper().setDefaults( obj );
	}

	public static <T> T clone( T obj ) throws XException
	{
		return new XMapper().clone( obj );
	}
}
