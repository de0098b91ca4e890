package com.caltenia.xplatform;

import com.caltenia.i18n.I18n;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the JavaScript constructors of classes annotated with {@link JS} to the files that the
 * annotation names. A constructor sets the mapped fields to the defaults of a new instance, and
 * its prototype carries the xclass, so that objects mapped to JS are built with it.
 */
public class O2JS
{
	/**
	 * The arguments are the names of the classes.
	 */
	public static void main( String[] args ) throws Exception
	{
		for( String className : args )
		{
			Class<?> cl = Class.forName( className );
			JS js = cl.getAnnotation( JS.class );
			// A class without @JS is reported and skipped; the remaining classes are still
			// written.
			if( js == null )
			{
				System.err.println( className + " has no @JS annotation" );
				continue;
			}
			String code = getJSConstructor( cl );
			for( JS.File jsFile : js.files() )
			{
				File file = new File( jsFile.name() );
				// A bare file name has no parent, so no directory is made.
				if( file.getParentFile() != null )
					file.getParentFile().mkdirs();
				// An existing file is overwritten.
				Files.write( file.toPath(), code.getBytes( StandardCharsets.UTF_8 ) );
				System.out.println( "Written " + file );
			}
		}
	}

	public static String getJSConstructor( Class<?> cl ) throws Exception
	{
		String xclass = Xclass.toXclass( cl );
		String ctor = Xclass.getJSConstructor( xclass );
		StringBuilder sb = new StringBuilder( "function " ).append( ctor ).append( "() {\n" );
		// Abstract classes cannot be instantiated, so all their fields get null. Other classes
		// need a no-argument constructor.
		Object defaults = Modifier.isAbstract( cl.getModifiers() ) ? null : cl.getDeclaredConstructor().newInstance();
		XMapper mapper = new XMapper();
		for( Field field : Xclass.getMappableFields( cl ) )
		{
			// The value a new instance gives the field becomes its JS default.
			Object value = defaults == null ? null : field.get( defaults );
			sb.append( "\tthis." ).append( field.getName() ).append( " = " )
				.append( mapper.toPlainJS( value, 1, I18n.getLanguage(), false, null ) ).append( ";\n" );
		}
		// xclass goes on the prototype, so all objects built by the constructor share it and no
		// object carries its own copy.
		return sb.append( "}\n" ).append( ctor ).append( ".prototype.xclass = \"" ).append( xclass ).append( "\";\n" ).toString();
	}
}
