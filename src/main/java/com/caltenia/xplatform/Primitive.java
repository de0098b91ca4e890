/*
 * Maps each text-written type to one converter that parses text into a value and formats it back
 * as text or as a JavaScript literal. Converters are found by Java class or by xclass name through
 * shared registries that the static block fills. Enums are added lazily on their first lookup.
 * Xclass names found not to be primitive are remembered as misses. Subclasses supply parseText,
 * while parse handles empty input for all of them.
 */
package com.caltenia.xplatform;

import com.caltenia.i18n.I18n;

import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The types that X2O writes as text: Java primitives and their wrappers (a primitive maps to
 * its wrapper), String, Date, enums, and Object (xobject) for values of unknown type.
 */
public abstract class Primitive
{
	/**
	 * Registries shared by all threads. byClass also holds primitive classes and enum constant
	 * subclasses, so several keys may share one converter.
	 */
	private static final Map<String, Primitive> byXclass = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Primitive> byClass = new ConcurrentHashMap<>();
	private static final Map<String, Boolean> notPrimitive = new ConcurrentHashMap<>();

	private final String xclass;
	private final Class<?> cl;

	Primitive( String xclass, Class<?> cl )
	{
		this.xclass = xclass;
		this.cl = cl;
	}

	private static Primitive register( Primitive primitive, Class<?>... classes )
	{
		byXclass.put( primitive.xclass, primitive );
		byClass.put( primitive.cl, primitive );
		for( Class<?> cl : classes )
			byClass.put( cl, primitive );
		return primitive;
	}

	public String getXclass() { return xclass; }

	public Class getCl() { return cl; }

	abstract Object parseText( String s ) throws Exception;

	/** Empty text gives null, except for String. */
	public Object parse( String s ) throws Exception
	{
		// For example, parse("") gives null for Integer but the empty string for String.
		// Whitespace-only text is not empty, so Integer then fails on the trimmed empty text.
		return ( s == null || s.isEmpty() ) && cl != String.class ? null : parseText( s );
	}

	public Object parse( String s, Annotation[] annotations ) throws Exception
	{
		return parse( s );
	}

	public String format( Object obj )
	{
		return obj == null ? null : obj.toString();
	}

	public String format( Object obj, Annotation[] annotations )
	{
		return format( obj );
	}

	public String formatJS( Object obj )
	{
		return formatJS( obj, I18n.getLanguage(), false, null );
	}

	public String formatJS( Object obj, String language, boolean translate, String context )
	{
		return obj == null ? "null" : format( obj );
	}

	public String getDefaultValueAsString() { return ""; }

	public List<Conf.EnumItem> getEnumItems() { return null; }

	/** Primitives are immutable but for Date. */
	public Object cloneInstance( Object obj ) { return obj; }

	public boolean equalsInstance( Object o1, Object o2 ) { return Objects.equals( o1, o2 ); }

	/**
	 * Builds a double-quoted JavaScript string literal. A slash is escaped too, so text such as
	 * </script> cannot end an enclosing HTML script element. U+2028 and U+2029 are escaped because
	 * older JavaScript treats them as line ends inside a string.
	 */
	static String quoteJS( String s )
	{
		StringBuilder sb = new StringBuilder( "\"" );
		for( char c : s.toCharArray() )
		{
			switch( c )
			{
				case '"':  sb.append( "\\\"" ); break;
				case '\\': sb.append( "\\\\" ); break;
				case '\n': sb.append( "\\n" ); break;
				case '\r': sb.append( "\\r" ); break;
				case '\t': sb.append( "\\t" ); break;
				case '/':  sb.append( "\\/" ); break;
				default:
					if( c < 0x20 || c == '\u2028' || c == '\u2029' )
						sb.append( String.format( "\\u%04x", (int) c ) );
					else
						sb.append( c );
			}
		}
		return sb.append( '"' ).toString();
	}

	private static class Text extends Primitive
	{
		Text( String xclass, Class<?> cl ) { super( xclass, cl ); }

		/**
		 * A Character takes only the first char, so "ab" gives 'a'. Empty text never gets here,
		 * because parse returns null first.
		 */
		Object parseText( String s ) { return getCl() == Character.class ? (Object) s.charAt( 0 ) : s; }

		@Override
		public String formatJS( Object obj, String language, boolean translate, String context )
		{
			if( obj == null )
				return "null";
			String s = obj.toString();
			if( translate )
				s = context == null || context.isEmpty() ? I18n.tr( s, language, null ) : I18n.tr2( s, context, language );
			return quoteJS( s );
		}
	}

	private static class Parsed extends Primitive
	{
		private final Function<String, Object> parser;

		Parsed( String xclass, Class<?> cl, Function<String, Object> parser )
		{
			super( xclass, cl );
			this.parser = parser;
		}

		/**
		 * Text is trimmed first, so " 42 " parses as Integer 42.
		 */
		Object parseText( String s ) { return parser.apply( s.trim() ); }
	}

	private static class EnumPrimitive extends Primitive
	{
		EnumPrimitive( Class<?> cl ) { super( cl.getName(), cl ); }

		@SuppressWarnings( { "unchecked", "rawtypes" } )
		Object parseText( String s ) { return Enum.valueOf( (Class<Enum>) getCl(), s.trim() ); }

		/**
		 * Uses name(), not toString(), so the valueOf in parseText reads the text back even where
		 * toString is overridden.
		 */
		@Override
		public String format( Object obj ) { return obj == null ? null : ( (Enum<?>) obj ).name(); }

		@Override
		public String formatJS( Object obj, String language, boolean translate, String context )
		{ return obj == null ? "null" : quoteJS( format( obj ) ); }

		@Override
		public List<Conf.EnumItem> getEnumItems()
		{
			List<Conf.EnumItem> items = new ArrayList<>();
			for( Object constant : getCl().getEnumConstants() )
				items.add( new Conf.EnumItem( ( (Enum<?>) constant ).name() ) );
			return items;
		}
	}

	/** Dates as UTC text, e.g. 2024-01-05T10:20:30.000Z; milliseconds since 1970 are read too. */
	private static class DatePrimitive extends Primitive
	{
		static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

		DatePrimitive() { super( "Date", Date.class ); }

		/**
		 * A new formatter is built per call, since SimpleDateFormat keeps mutable state and these
		 * methods can run on many threads.
		 */
		private static SimpleDateFormat dateFormat()
		{
			SimpleDateFormat f = new SimpleDateFormat( FORMAT );
			f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
			return f;
		}

		Object parseText( String s ) throws ParseException
		{
			s = s.trim();
			// All-digit text, optionally negative, is read as milliseconds since 1970: "0" gives
			// 1970-01-01T00:00:00.000Z.
			return s.matches( "-?\\d+" ) ? new Date( Long.parseLong( s ) ) : dateFormat().parse( s );
		}

		@Override
		public String format( Object obj ) { return obj == null ? null : dateFormat().format( (Date) obj ); }

		/**
		 * Written as a constructor call on the millisecond value, e.g. new Date(0), so JavaScript
		 * gets a Date object rather than text.
		 */
		@Override
		public String formatJS( Object obj, String language, boolean translate, String context )
		{ return obj == null ? "null" : "new Date(" + ( (Date) obj ).getTime() + ")"; }

		@Override
		public Object cloneInstance( Object obj ) { return obj == null ? null : new Date( ( (Date) obj ).getTime() ); }
	}

	/**
	 * The registries are declared above, so static initialization has created them before this
	 * register call runs.
	 */
	public static final Primitive xobject = register( new Text( "Object", Object.class ) );

	static
	{
		register( new Text( "String", String.class ) );
		// Each wrapper is registered together with its primitive class, so char.class and
		// Character.class, like int.class and Integer.class, share one converter and one xclass.
		register( new Text( "Character", Character.class ), char.class );
		register( new Parsed( "Boolean", Boolean.class, Primitive::parseBoolean ), boolean.class );
		register( new Parsed( "Byte", Byte.class, Byte::valueOf ), byte.class );
		register( new Parsed( "Short", Short.class, Short::valueOf ), short.class );
		register( new Parsed( "Integer", Integer.class, Integer::valueOf ), int.class );
		register( new Parsed( "Long", Long.class, Long::valueOf ), long.class );
		register( new Parsed( "Float", Float.class, Float::valueOf ), float.class );
		register( new Parsed( "Double", Double.class, Double::valueOf ), double.class );
		register( new DatePrimitive() );
	}

	private static Boolean parseBoolean( String s )
	{
		// Only true or false, in any letter case, is accepted. Boolean.valueOf alone would turn
		// "yes" into false.
		if( !"true".equalsIgnoreCase( s ) && !"false".equalsIgnoreCase( s ) )
			throw new IllegalArgumentException( "Not a boolean: " + s );
		return Boolean.valueOf( s );
	}

	public static Primitive get( Class cl )
	{
		if( cl == null )
			return null;
		Primitive out = byClass.get( cl );
		// Enums not yet seen are registered here. Enum itself is excluded, as it is not an enum
		// type.
		if( out == null && Enum.class.isAssignableFrom( cl ) && cl != Enum.class )
		{
			// Such a constant's class is an anonymous subclass whose isEnum() is false, so its
			// declaring enum is the superclass.
			Class<?> enumClass = cl.isEnum() ? cl : cl.getSuperclass();   // a constant with a body
			out = byClass.get( enumClass );
			// The enum and the queried class are both mapped to one converter, reusing the one
			// already registered for the enum if there is one.
			out = register( out == null ? new EnumPrimitive( enumClass ) : out, cl );
		}
		return out;
	}

	/** The xclass of an enum is its class name; other class names are not primitive. */
	public static Primitive get( String xclass )
	{
		if( xclass == null )
			return null;
		Primitive out = byXclass.get( xclass );
		if( out != null || notPrimitive.containsKey( xclass ) )
			return out;
		if( xclass.indexOf( '[' ) < 0 )
		{
			try
			{
				// The class is loaded without initialization, so its static code does not run just
				// to test whether it is an enum.
				Class<?> cl = Class.forName( xclass, false, Primitive.class.getClassLoader() );
				if( cl.isEnum() )
					return get( cl );
			}
			catch( ClassNotFoundException | LinkageError e )
			{
				// not a class name
			}
		}
		notPrimitive.put( xclass, Boolean.TRUE );
		return null;
	}
}
