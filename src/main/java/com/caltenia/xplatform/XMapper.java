/*
 * Maps object graphs by reflection to and from JDOM XML trees, to JavaScript assignment code or
 * plain JavaScript literals. It also deep-clones (optionally translating strings), normalizes,
 * compares and fills defaults in such graphs, and rewrites XML documents between a compact form
 * and a fully explicit form, expanding include processing instructions. Each traversal checks the
 * same shapes in the same order: Elements or primitives as leaves, then arrays (often viewed as
 * lists), Collections, Maps, and other objects whose mappable fields Xclass supplies. Every
 * recursive step calls enter before descending and leave after, so the two shared stacks hold the
 * current path for error messages and the objects on it for cycle detection. Types travel as
 * xclass strings, which an element's xclass attribute can override.
 */
package com.caltenia.xplatform;

import com.caltenia.i18n.I18n;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

class XMapper
{
	/**
	 * Path segments from the root to the node being processed: field names, 0-based positions, or
	 * labels such as "key" and "value". getPath renders them for error messages.
	 */
	final Stack<String> pathStack   = new Stack<>();
	/**
	 * Objects paired one to one with pathStack entries. Null entries are allowed, so both stacks
	 * have the same depth as long as enter and leave calls pair up.
	 */
	final Stack<Object> objectStack = new Stack<>();

	/**
	 * Pushes the path before the cycle check, so when the check throws, the offending segment is
	 * already on pathStack and shows in the reported path. Null objects skip the check, since
	 * attribute values and absent values are entered as null. Stack.contains compares with equals,
	 * so an object equal to one already on the current path is reported as a cycle.
	 */
	void enter( String path, Object obj ) throws XException {
		pathStack.push( path );
		if( obj != null )
			if( objectStack.contains( obj ) )
				throw new XException( "Mapped object contains cycle, duplicated object " + obj );
		// Pushed even when null, so leave can pop both stacks together.
		objectStack.push( obj );
	}

	/**
	 * Index form for array, collection and map positions. For example, the third item enters as
	 * "2".
	 */
	void enter( int i, Object obj ) throws XException {
		enter( Integer.toString( i ), obj );
	}

	/**
	 * Must follow every successful enter. An exception thrown deeper in the recursion skips the
	 * pending leave calls, so the stacks keep the path to the failing node for getPath in the
	 * public wrappers.
	 */
	void leave()
	{
		pathStack.pop();
		objectStack.pop();
	}

	/**
	 * Uses Stack.toString. For example, the third item of field items under the root reads [x,
	 * items, 2].
	 */
	public String getPath() { return pathStack.toString(); }

	/**
	 * Pops entries off objectStack until a non-null one appears, so the call changes the mapper's
	 * state: the popped entries are gone, and objectStack ends up shorter than pathStack. Returns
	 * null when the stack is empty or holds only nulls.
	 */
	public Object getTopObject()
	{
		while( true )
		{
			if( objectStack.empty() )
				return null;
			Object out = objectStack.pop();
			if( out != null )
				return out;
		}
	}

	/**
	 * Writes one field under db, either as an attribute or as a child element built by toElement.
	 * Null values are skipped entirely, so a field missing from the XML reads back as null. The
	 * attribute form is used only when the declared xclass is primitive, the runtime class is
	 * exactly that class, no AsElement forcing applies, and the annotations carry no CDATAString.
	 * A value whose runtime class differs from the declared one becomes an element, so toElement
	 * can record its real xclass.
	 */
	void writeFieldToElement( Element db, String fieldName, Object obj, String xclass,
			                  boolean forceXMLElement, Annotation[] annotations
	                        ) throws Exception
	{
		if( obj == null )
			return;
		enter( fieldName, obj );
		// CDATA can only be element content, so rawText forces the element form.
		boolean rawText = ( Xclass.findAnnotation( annotations, CDATAString.class ) != null );
		if( forceXMLElement || !Xclass.isPrimitive( xclass ) ||
			Xclass.toClass( xclass ) != obj.getClass() || rawText
			)
			db.addContent( toElement( fieldName, obj, xclass, annotations ) );
		else   // value is primitive - add as attribute
		{
			Primitive x = Xclass.getPrimitive( xclass );
			db.setAttribute( fieldName, x.format( obj, annotations ) );
		}
		leave();
	}

	/**
	 * Element name for the root, for list items and for map entries; also the root's path segment.
	 */
	public static final String DEFAULT_NAME = "x";

	/**
	 * Child names inside each map entry element.
	 */
	public static final String MAP_KEY_NAME   = "key";
	public static final String MAP_VALUE_NAME = "value";

	/**
	 * Attribute naming the runtime type when it differs from the declared one. NULL_XCLASS as its
	 * value marks an explicit null.
	 */
	public static final String XCLASS_NAME = "xclass";
	public static final String NULL_XCLASS = "null";

	// obj stored into element
	Element toElement( String element, Object obj, String xclass, Annotation[] annotations ) throws Exception
	{
		// Element values are embedded as deep copies renamed to the field name, so the source tree
		// keeps its own nodes and parent.
		if( obj instanceof Element )
		{
			Element out = (Element) (( (Element) obj ).clone());
			out.setName( element );
			return out;
		}

		// A null reaches here from a collection item or a null root, since writeFieldToElement
		// skips null fields. It is kept as an element with xclass="null", so list positions are
		// preserved.
		Element db = new Element( element );
		if( obj == null )
		{
			db.setAttribute( XCLASS_NAME, NULL_XCLASS );
			return db;
		}

		Class<?> toClass = Xclass.toClass( xclass );
		// When the runtime class differs from the declared xclass, the element records the real
		// type so fromElement can rebuild it. Matching types add no attribute.
		if( obj.getClass() != toClass ) // difference between vtable type and real class
		{
			toClass = obj.getClass();
			xclass = Xclass.toXclass( toClass );
			db.setAttribute( XCLASS_NAME, xclass );
		}

		// Primitive values become element text, or a CDATA section when the annotations carry
		// CDATAString.
		if( Xclass.isPrimitive( xclass ) )
		{
			Primitive x = Xclass.getPrimitive( xclass );
			String value = x.format( obj, annotations );
			boolean rawText = ( Xclass.findAnnotation( annotations, CDATAString.class ) != null );
			if( rawText )
				db.setContent( new CDATA( value ) );
			else
				db.setText( value );
			return db;
		}

		// Arrays are written like lists of their component type. The xclass is rewritten to
		// List[component] so the Collection branch below finds the item type, and toClass becomes
		// the class of the Arrays.asList wrapper.
		if( toClass.isArray() ) // translate as Collection
		{
			String itemXclass = Xclass.toXclass( toClass.getComponentType() );
			xclass = "List[" + itemXclass + "]";
			obj = Arrays.asList( (Object[]) obj );
			toClass = obj.getClass();
		}

		if( Xclass.implementsInterface( toClass, Collection.class ) )
		{
			// Index 1 of decodeGeneric is the item xclass. Every item, null or not, becomes a
			// child named x in iteration order.
			String itemXclass = Xclass.decodeGeneric( xclass, 1 )[1];
			int idx = 0;
			for( Object x : (Collection<?>) obj )
			{
				enter( idx++, x );
				db.addContent( toElement( DEFAULT_NAME, x, itemXclass, annotations ) );
				leave();
			}
			return db;
		}
		else if( Xclass.implementsInterface( toClass, Map.class ) )
		{
			// Indexes 1 and 2 are the key and value xclasses. Each entry becomes an x element
			// whose key and value go through writeFieldToElement. Primitive keys and values
			// therefore become attributes, and a null key or value is left out.
			String[] d = Xclass.decodeGeneric( xclass, 2 );
			String keyXclass   = d[1];
			String valueXclass = d[2];
			int idx = 0;
			for( Entry<?, ?> x : (( (Map<?, ?>) obj ).entrySet()) )
			{
				enter( idx++, x );
				Element item = new Element( DEFAULT_NAME );
				writeFieldToElement( item, MAP_KEY_NAME, x.getKey(), keyXclass, false, null );
				writeFieldToElement( item, MAP_VALUE_NAME, x.getValue(), valueXclass, false, null );
				db.addContent( item );
				leave();
			}
			return db;
		}
		else // other object
		{
			// A class-level AsElement forces every field into element form. Otherwise each field's
			// own AsElement annotation, type and value decide.
			boolean forceAsXMLElement = toClass.getAnnotation( AsElement.class ) != null;
			for( Field field : Xclass.getMappableFields( toClass ) )
			{
				String fieldName = field.getName();
				String fieldXclass = Xclass.toXclass( field );
				Object fieldObject = field.get( obj );
				Annotation[] annotationsField = field.getAnnotations();
				boolean forceXMLElement = forceAsXMLElement ||
					                      ( field.getAnnotation( AsElement.class ) != null )
					;
				writeFieldToElement( db, fieldName, fieldObject, fieldXclass, forceXMLElement, annotationsField );
			}
			return db;
		}
	}

	/**
	 * Appends JavaScript statements to exec that rebuild obj into the expression left. A null
	 * emits nothing, leaving the target unassigned. The runtime class takes priority over the
	 * declared xclass. Primitives become one assignment. Collections become an array literal, or a
	 * new Array filled by recursive assignments. Maps and other objects become an instance from
	 * Xclass.getJSConstructor, filled by bracketed or dotted assignments.
	 */
	void toJSCode( String left, Object obj, String xclass, StringBuilder exec, String language,
		           boolean doTranslate, String context
		) throws Exception
	{
		if( obj == null )
			return;

		Class<?> toClass = obj.getClass();
		if( toClass != Xclass.toClass( xclass ) )
			xclass = Xclass.toXclass( toClass );

		if( Xclass.isPrimitive( xclass ) )
		{
			Primitive x = Xclass.getPrimitive( xclass );
			exec.append( left ).append( '=' )
				.append( x.formatJS( obj, language, doTranslate, context )
			             )
				.append( ";\n" );
			return;
		}

		// thisXclass keeps the array's own xclass for the xclass property written after the items.
		// itemXclass is preset here only for arrays; collections fill both in below.
		String thisXclass = null;
		String itemXclass = null;
		if( toClass.isArray() ) // transform to Collection
		{
			thisXclass = xclass;
			itemXclass = Xclass.toXclass( toClass.getComponentType() );
			xclass     = "java.util.List[" + itemXclass + "]";
			obj        = Arrays.asList( (Object[]) obj );
			toClass    = obj.getClass();
		}

		// The temporary's name follows the nesting depth. The root, entered by mapToJS, uses __x1
		// and its children __x2, so a child's statements never overwrite the parent's temporary,
		// which is still needed for the parent's later assignments.
		String temp = "__x" + pathStack.size();

		if( obj instanceof Collection )
		{
			if( thisXclass == null )
			{
				thisXclass = xclass;
				itemXclass = Xclass.decodeGeneric( xclass, 1 )[1];
			}
			String ref = null;
			// size is the number of times ref will be written, which jsInitCode uses to weigh an
			// alias. It counts one for the closing xclass assignment, plus one per item when items
			// are assigned one by one.
			int size = 1;
			Primitive primitive = Xclass.getPrimitive( itemXclass );
			// Primitive items other than xobject are inlined into one array literal. xobject and
			// non-primitive items need a statement per item.
			boolean primitiveArray = ( primitive != null ) && ( primitive != Primitive.xobject );
			if( !primitiveArray )
				size += (( (Collection<?>) obj ).size());
			// A null xclass makes jsInitCode emit only the assignment prefix, so the array literal
			// or new Array() appended next completes the statement.
			ref = jsInitCode( left, temp, size, null, exec );
			if( primitiveArray )
			{
				exec.append( '[' );
				int idx = 0;
				for( Object x : (Collection<?>) obj )
				{
					if( idx > 0 )
						exec.append( "," );
					enter( idx++, x );
					exec.append( x == null ? "null" : primitive.formatJS( x, language, doTranslate, context ) );
					leave();
				}
				exec.append( "];\n" );
			}
			else
			{
				exec.append( "new Array();\n" );
				int i = 0;
				for( Object x : (Collection<?>) obj )
				{
					enter( i, x );
					// Items never inherit translation: doTranslate is false at this level.
					toJSCode( ref + "[" + ( i++ ) + "]", x, itemXclass, exec, language, false, context );
					leave();
				}
			}
			// The array gets its xclass as a property after it is filled.
			exec.append( ref ).append( ".xclass=\"" ).append( thisXclass ).append( "\";\n" );
			return;
		}
		else if( obj instanceof Map<?, ?> )
		{
			String[] d = Xclass.decodeGeneric( xclass, 2 );
			String keyXclass   = d[1];
			String valueXclass = d[2];
			Primitive keyPrimitive = Xclass.getPrimitive( keyXclass );
			// Keys must be primitive to serve as JavaScript property names. For a declared xobject
			// key type, the first entry's key class resolves the primitive, which is then kept for
			// all later entries.
			if( keyPrimitive == null )
				throw new Exception( "X2JS error: map with non-primitive key type!" );
			// The map's size is the number of keyed assignments through ref.
			String ref = jsInitCode( left, temp, (( (Map<?, ?>) obj ).size()), xclass, exec );
			int idx = 0;
			for( Entry<?, ?> x : (( (Map<?, ?>) obj ).entrySet()) )
			{
				enter( idx++, x );
				Object key = x.getKey();
				if( key == null )
					throw new Exception( "X2JS error: null key in map!" );
				if( keyPrimitive == Primitive.xobject )
				{
					keyPrimitive = Xclass.getPrimitive( key.getClass() );
					if( (keyPrimitive == null) || (keyPrimitive == Primitive.xobject ))
						throw new Exception( "X2JS error: non-primitive key found in map!" );
				}
				// Each value is assigned to ref[formatted key] by a recursive call.
				toJSCode( ref + "[" + keyPrimitive.formatJS( key ) + "]", x.getValue(), valueXclass,
				          exec, language, false, context );
				leave();
			}
			return;
		}
		else // other object
		{
			// The field count is the number of dotted assignments through ref.
			Collection<Field> fields = Xclass.getMappableFields( toClass );
			String ref = jsInitCode( left, temp, fields.size(), xclass, exec );
			for( Field field : fields )
			{
				String fieldName = field.getName();
				String fieldXclass = Xclass.toXclass( field );
				Object fieldObject = field.get( obj );
				enter( fieldName, fieldObject );

				// A field marked XI18n turns translation on for its value, with the annotation's
				// context. Unmarked fields pass false and null, so translation never carries over
				// from the enclosing object.
				XI18n fieldXI18n = field.getAnnotation( XI18n.class );
				boolean doTranslateField = false;
				if( fieldXI18n != null )
					doTranslateField = true;

				toJSCode( ref + "." + fieldName, fieldObject, fieldXclass, exec, language,
				          doTranslateField,
				          fieldXI18n == null ? null : fieldXI18n.context()
				        );
				leave();
			}
		}
	}

	/**
	 * Writes the start of an assignment and returns the name that later statements should write
	 * through. A temporary alias is chained in only when writing it costs fewer characters than
	 * repeating left. For example, left "__x.items" (9 chars), temp "__x2" (4 chars) and 3 uses
	 * give 1+4*4=17 < 9*3=27, so it emits "__x.items=__x2=" and returns "__x2". With xclass set,
	 * "new Constructor();" ends the statement.
	 */
	private static String jsInitCode( String left, String temp, int mappableFields, String xclass,
			                          StringBuilder exec )
	{
		boolean useTemp = 1 + (temp.length() * (mappableFields + 1)) < left.length() * mappableFields;
		exec.append( left ).append( '=' );
		if( useTemp )
			exec.append( temp ).append( '=' );
		if( xclass != null ) // xclass != null means that JS object need to be created explicitly
			exec.append( "new " ).append( Xclass.getJSConstructor( xclass ) ).append( "();\n" );
		return useTemp ? temp : left;
	}

	/**
	 * Indents by one space per nesting level.
	 */
	static void plainJsIndent( StringBuilder sb, int level )
	{
		for( int i = 0; i < level; i++ )
			sb.append( ' ' );
	}

	/**
	 * Returns a JavaScript literal for obj rather than statements, and keeps no xclass
	 * information. Collections and arrays become [a,b]. Maps and objects become {...} with one
	 * member per line, indented by depth. Null object fields are omitted, while null collection
	 * items and map values print as null.
	 */
	String toPlainJS( Object obj, int level, String language, boolean doTranslate, String context )
	                  throws Exception
	{
		if( obj == null )
			return "null";

		Class<?> toClass = obj.getClass();
		// Primitive.get decides primitiveness from the class itself; formatting then goes through
		// Xclass.getPrimitive.
		Primitive primitive = Primitive.get( toClass );
		if( primitive != null )
			return Xclass.getPrimitive( toClass ).formatJS( obj, language, doTranslate, context );

		if( toClass.isArray() ) // transform to Collection
			obj = Arrays.asList( (Object[]) obj );

		if( obj instanceof Collection )
		{
			StringBuilder sb = new StringBuilder( "[" );
			// i is incremented before enter, so path positions in this traversal start at 1, not 0
			// as elsewhere.
			int i = 0;
			for( Object x : (Collection<?>) obj )
			{
				if( i != 0 )
					sb.append( "," );
				i++;
				enter( i, x );
				sb.append( toPlainJS( x, level + 1, language, false, context) );
				leave();
			}
			sb.append( "]" );
			return sb.toString();
		}
		else if( obj instanceof Map<?, ?> )
		{
			StringBuilder sb = new StringBuilder( "{\n" );
			int i = 0;
			for( Entry<?, ?> x : (( (Map<?, ?>) obj ).entrySet()) )
			{
				i++;
				enter( i, x );
				Object key = x.getKey();
				if( key == null )
					throw new Exception( "X2plainJS error: null key in map!" );
				// Keys must resolve to a concrete primitive other than xobject, since they become
				// literal property names.
				Primitive keyPrimitive = Xclass.getPrimitive( key.getClass() );
				if( (keyPrimitive == null) || (keyPrimitive == Primitive.xobject) )
					throw new Exception( "X2JS error: non-primitive key found in map!" );
				// The separator goes before every entry but the first.
				if( i != 1 )
					sb.append( ",\n" );
				plainJsIndent( sb, level + 1 );
				sb.append( keyPrimitive.formatJS( key, language, false, context ) );
				sb.append( ":" );
				sb.append( toPlainJS( x.getValue(), level + 1, language, false, context ) );
				leave();
			}
			sb.append( "\n" );
			plainJsIndent( sb, level );
			sb.append( "}" );
			return sb.toString();
		}
		else // other object
		{
			Collection<Field> fields = Xclass.getMappableFields( toClass );
			StringBuilder sb = new StringBuilder( "{\n" );
			// i counts only non-null fields, so separators stay correct when fields are skipped.
			int i = 0;
			for( Field field : fields )
			{
				String fieldName = field.getName();
				Object fieldObject = field.get( obj );
				if( fieldObject != null )
				{
					i++;
					enter( fieldName, fieldObject );
					if( i != 1 )
						sb.append( ",\n" );
					plainJsIndent( sb, level + 1 );
					sb.append( fieldName );
					sb.append( ":" );
					XI18n fieldXI18n = field.getAnnotation( XI18n.class );
					boolean doTranslateField = false;
					if( fieldXI18n != null )
						doTranslateField = true;
					sb.append( toPlainJS( fieldObject, level + 1, language,
					                      doTranslateField, fieldXI18n == null ? null : fieldXI18n.context()
					                    )
					         );
					leave();
				}
			}
			sb.append( "\n" );
			plainJsIndent( sb, level );
			sb.append( "}" );
			return sb.toString();
		}
	}

	/**
	 * Produces a document whose root element is named x. The declared xclass decides whether the
	 * root records its runtime type.
	 */
	public Document mapToXML( Object vtable, String xclass ) throws XException
	{
		try
		{
			enter( DEFAULT_NAME, vtable );
			Element root = toElement( DEFAULT_NAME, vtable, xclass, null );
			return new Document( root );
		}
		catch( Exception e )
		{
			// Any failure becomes an XException with the path at the failure point appended, e.g.
			// "... Path=[x, items, 2]".
			throw new XException( e.toString() + " Path=" + getPath(), e );
		}
	}

	public Document mapToXML( Object vtable ) throws XException
	{
		// The declared type defaults to the xobject xclass, so the root gets an xclass attribute
		// whenever its runtime class differs from that type.
		return mapToXML( vtable, Primitive.xobject.getXclass() );
	}

	/**
	 * Builds a script that assigns the graph to __x and ends with the expression __x;, so
	 * evaluating the script yields the object. Uses the current I18n language and the root class's
	 * XI18n context, but translation is off for the root value itself.
	 */
	public String mapToJS(Object vtable) throws XException
	{
		try
		{
			StringBuilder buffer = new StringBuilder();
			String language = I18n.getLanguage();
			enter( DEFAULT_NAME, vtable );
			XI18n x = vtable.getClass().getAnnotation( XI18n.class );
			toJSCode( "__x", vtable, Primitive.xobject.getXclass(), buffer, language, false,
			          x == null ? null : x.context()
			        );
			buffer.append( "__x;" );
			return buffer.toString();
		}
		catch( Exception e )
		{
			throw new XException( e.toString() + " Path=" + getPath(), e );
		}
	}

	public String mapToPlainJS( Object vtable ) throws XException
	{
		try
		{
			String language = I18n.getLanguage();
			XI18n x = vtable.getClass().getAnnotation( XI18n.class );
			// The root is not entered, so error paths begin at its fields or items.
			return toPlainJS( vtable, 0, language, false, x == null ? null : x.context() );
		}
		catch( Exception e )
		{
			throw new XException( e.toString() + " Path=" + getPath(), e );
		}
	}

	/**
	 * Mirror of writeFieldToElement. For a primitive xclass, an attribute of that name is parsed
	 * first. Otherwise, or when that attribute is absent, a child element of that name goes
	 * through fromElement. Returns null when neither exists; the object branch of fromElement then
	 * leaves the field unset.
	 */
	Object readFieldFromElement( Element db, String fieldName, String xclass, Annotation[] annotations
		    ) throws Exception
	{
		if( Xclass.isPrimitive( xclass ) )
		{
			String x = db.getAttributeValue( fieldName );
			if( x != null )
			{
				// Attribute text has no object for the cycle check, so null is entered.
				enter( fieldName, null );
				Object out = Xclass.getPrimitive( xclass ).parse( db.getAttributeValue( fieldName ), annotations );
				leave();
				return out;
			}
	    }

		Element item = db.getChild( fieldName );
		if( item != null )
		{
			enter( fieldName, item );
			Object out = fromElement( item, xclass, annotations );
			leave();
			return out;
		}
		return null;
	}

	/**
	 * Rebuilds a value from db. The element's xclass attribute overrides the declared xclass, and
	 * "null" yields null. Primitives parse the element text. Arrays and collections read every
	 * child in order. Maps read the key and value of each entry element. Other objects are created
	 * with their no-argument constructor, filled field by field, then given a chance to
	 * initialize.
	 */
	@SuppressWarnings( "unchecked" )
	public Object fromElement( Element db, String xclass, Annotation[] annotations ) throws Exception
	{
		// Fields declared as a JDOM Element receive a copy of the element itself, before any
		// xclass attribute is looked at.
		if( xclass.equals( "org.jdom.Element" ) )
			return db.clone();

		String tmp = db.getAttributeValue( XCLASS_NAME );
		if( tmp != null )
			xclass = tmp;

		if( xclass.equals( NULL_XCLASS ) )
			return null;

		// An interface cannot be instantiated, so List becomes ArrayList. For example,
		// java.util.List[java.lang.String] becomes java.util.ArrayList[java.lang.String].
		if( xclass.startsWith( "java.util.List[" ) )
			xclass = xclass.replaceFirst( "java\\.util\\.List\\[", "java.util.ArrayList[" );
		Class<?> toClass = Xclass.toClass( xclass );
		if( Xclass.isPrimitive( xclass ) )
		{
			String s = db.getText();
			if( s == null )
				s = "";
			return Xclass.getPrimitive( xclass ).parse( s, annotations );
		}

		if( toClass.isArray() || Xclass.implementsInterface( toClass, Collection.class ) ) // array
		{
			String itemXclass =
				toClass.isArray() ?
				Xclass.toXclass( toClass.getComponentType() ) :
				Xclass.decodeGeneric( xclass, 1 )[1]
				;
			LinkedList<Object> list = new LinkedList<>();
			int idx = 0;
			// Every child element is read regardless of its name, so item names need not be x.
			for( Element item : (List<Element>) db.getChildren() )
			{
				enter( idx++, item );
				list.add( fromElement( item, itemXclass, annotations ) );
				leave();
			}
			// The zero-length array built with Array.newInstance makes toArray return an array
			// typed to the component class.
			if( toClass.isArray() )
				return list.toArray( (Object[]) Array.newInstance( toClass.getComponentType(), 0 ) );
			else
			{
				// The collection is created through its class's no-argument constructor, then
				// filled with the parsed items.
				Collection<Object> out = (Collection<Object>) toClass.newInstance();
				out.addAll( list );
				return out;
			}
		}
		else if( Xclass.implementsInterface( toClass, Map.class ) ) // map
		{
			String[] d = Xclass.decodeGeneric( xclass, 2 );
			String keyXclass   = d[1];
			String valueXclass = d[2];
			Map<Object, Object> map = (Map<Object, Object>) toClass.newInstance();

			int idx = 0;
			for( Element x : (List<Element>) db.getChildren() )
			{
				enter( idx++, x );
				Object key   = readFieldFromElement( x, MAP_KEY_NAME, keyXclass, null );
				Object value = readFieldFromElement( x, MAP_VALUE_NAME, valueXclass, null );
				// A key missing from the entry element becomes a null key. A repeated key replaces
				// the earlier entry, as Map.put does.
				map.put( key, value );
				leave();
			}
			return map;
		}
		else // other object
		{
			Object out = toClass.newInstance();
			for( Field field : Xclass.getMappableFields( toClass ) )
			{
				String fieldName = field.getName();
				String fieldXclass = Xclass.toXclass( field );
				Annotation[] annotationsField = field.getAnnotations();
				// The value is read before this field is entered, because readFieldFromElement
				// pushes its own segment for the field.
				Object x = readFieldFromElement( db, fieldName, fieldXclass, annotationsField );
				enter( fieldName, null );
				if( x != null )                    // leave null value if field not exists in XML
					field.set( out, x );
				leave();
			}
			// XInitializable objects get xInitialize only after all fields are set. It runs under
			// the segment xInitialize(), so failures there are reported with that label.
			if( out instanceof XInitializable )
			{
				enter( "xInitialize()", null );
				(( (XInitializable) out )).xInitialize();
				leave();
			}
			return out;
		}
	}

	public Object mapFromXML( Document xml, String xclass ) throws XException
	{
		try
		{
			Element root = xml.getRootElement();
			enter( DEFAULT_NAME, root );
			return fromElement( root, xclass, null );
		}
		catch( Exception e )
		{
			// Plain Exception, RuntimeException and XException contribute only their message.
			// Other types keep their class name through toString, e.g. a NumberFormatException
			// shows its class before the text.
			String x;
			if( (e instanceof XException) || e.getClass().equals( Exception.class ) ||
				e.getClass().equals( RuntimeException.class )
				)
				x = e.getMessage();
			else
				x = e.toString();
			throw new XException( x + "; Path=" + getPath(), e );
		}
	}

	public Object mapFromXML( Document xml ) throws XException
	{
		return mapFromXML( xml, Primitive.xobject.getXclass() );
	}

	/**
	 * Walks the graph depth first. For each mappable field still null after its own subtree was
	 * processed, it asks X2O.getConst for a value named field name + "Default" on the owning
	 * class; field timeout, for example, looks up timeoutDefault. Elements, primitives and nulls
	 * are leaves. Arrays, collections and map keys and values are walked through their contents.
	 */
	void setDefaultsImp( Object field ) throws Exception {
		if( field == null )
			return;
		if( field instanceof Element )
			return;

		Class<?> objClass = field.getClass();
		if( Xclass.isPrimitive( objClass ) )
			return;

		if( objClass.isArray() ) // transform to Collection
		{
			field = Arrays.asList( (Object[]) field );
			objClass = field.getClass();
		}

		if( Xclass.implementsInterface( objClass, Collection.class ) ) {
			int idx = 0;
			for( Object x : (Collection<?>) field )
			{
				enter( idx++, x );
				setDefaultsImp( x );
				leave();
			}
			return;
		}
		else if( Xclass.implementsInterface( objClass, Map.class ) ) {
			int idx = 0;
			for( Entry<?, ?> x : (( (Map<?, ?>) field ).entrySet()) )
			{
				enter( idx++, x );
				enter( "key", x.getKey() );   setDefaultsImp( x.getKey() );    leave();
				enter( "value", x.getValue() );   setDefaultsImp( x.getValue() );    leave();
				leave();
			}
			return;
		}

		// other object
		for( Field subField : Xclass.getMappableFields( objClass ) )
		{
			Object x = subField.get( field );
			enter( subField.getName(), x );
			setDefaultsImp( x );
			leave();
			// Non-null fields keep their value. A null result from getConst leaves the field null.
			if( x != null )
				continue;
			Object value = X2O.getConst( objClass, subField.getName() + "Default", field );
			if( value != null )
				subField.set( field, value );
		}
	}

	public void setDefaults( Object present ) throws XException
	{
		try
		{
			enter( DEFAULT_NAME, present );
			setDefaultsImp( present );
		}
		catch( Exception e )
		{ throw new XException( e.toString() + " Path=" + getPath(), e ); }
	}

	/**
	 * Deep copy. Elements use JDOM clone and primitives their Primitive.cloneInstance. Arrays
	 * become a new array of the same component type. Collections and maps become new instances of
	 * the same class via its no-argument constructor. Other objects are copied field by field. An
	 * object reached through two references is copied twice, so sharing between branches is not
	 * preserved.
	 */
	@SuppressWarnings( "unchecked" )
	Object cloneImp( Object x ) throws Exception
	{
		if( x == null )
			return null;
		if( x instanceof Element )
			return (( (Element) x )).clone();
		Class<?> tClass = x.getClass();
		if( Xclass.isPrimitive( tClass ) )
			return Xclass.getPrimitive( tClass ).cloneInstance( x );
		if( tClass.isArray() )
		{
			Object newArray = Array.newInstance( tClass.getComponentType(), Array.getLength( x ) );
			for( int i = 0; i < Array.getLength( x ); i++ )
			{
				Object obj = Array.get( x, i );
				enter( i, obj );
				Array.set( newArray, i, cloneImp( obj ) );
				leave();
			}
			return newArray;
		}
		if( Xclass.implementsInterface( tClass, Collection.class ) )
		{
			Collection<Object> newCollection = (Collection<Object>) tClass.newInstance();
			int i = 0;
			for( Object obj : (Collection<Object>) x )
			{
				enter( i++, obj );
				newCollection.add( cloneImp( obj ) );
				leave();
			}
			return newCollection;
		}
		if( Xclass.implementsInterface( tClass, Map.class ) )
		{
			Map<Object, Object> newMap =
				(Map<Object, Object>) tClass.newInstance();
			int i = 0;
			for( Entry<Object, Object> obj : (( (Map<Object, Object>) x ).entrySet()) )
			{
				enter( i++, obj );
				enter( "key", obj.getKey() );
				Object key = cloneImp( obj.getKey() );
				leave();
				enter( "value", obj.getValue() );
				Object value = cloneImp( obj.getValue() );
				leave();
				// Keys are cloned too, so the new map locates entries through the clones' equals
				// and hashCode.
				newMap.put( key, value );
				leave();
			}
			return newMap;
		}
		// other object
		Object newObject = tClass.newInstance();
		for(
			Field field :
			Xclass.getMappableFields( tClass )
			)
		{
			enter( field.getName(), field.get( x ) );
			field.set( newObject, cloneImp( field.get( x ) ) );
			leave();
		}
		return newObject;
	}

	@SuppressWarnings( "unchecked" )
	public <T> T clone( T obj ) throws XException
	{
		try
		{
			enter( "x", (Object) obj );
			return (T) cloneImp( obj );
		}
		catch( Exception e )
		{ throw new XException( e.toString() + " Path=" + getPath(), e ); }
	}

	/**
	 * Same deep copy, but Strings are tested first, ahead of the primitive check, so they can be
	 * translated. When doTranslate is set, I18n.tr is used without a context and I18n.tr2 with
	 * one, and unTranslatedPhrases is passed through. Each field sets translation afresh from its
	 * XI18n annotation, while array, collection and map contents inherit the current setting and
	 * context.
	 */
	@SuppressWarnings( "unchecked" )
	Object cloneImp( Object x, String language, boolean doTranslate, Set<String> unTranslatedPhrases,
			         String translationContext
			       ) throws Exception
	{
		if( x == null )
			return null;
		if( x instanceof Element )
			return (( (Element) x )).clone();
		if( x instanceof String )
		{
			if( doTranslate )
			{
				// A null or empty context both select the context-free lookup.
				if( translationContext == null || "".equals( translationContext ) )
					return I18n.tr( (String) x, language, unTranslatedPhrases );
				else
					return I18n.tr2( (String) x, translationContext, language, unTranslatedPhrases );
			}
			else
				return x;
		}
		Class<?> tClass = x.getClass();
		if( Xclass.isPrimitive( tClass ) )
			return Xclass.getPrimitive( tClass ).cloneInstance( x );
		if( tClass.isArray() )
		{
			Object newArray = Array.newInstance( tClass.getComponentType(), Array.getLength( x ) );
			for( int i = 0; i < Array.getLength( x ); i++ )
			{
				Object obj = Array.get( x, i );
				enter( i, obj );
				Array.set( newArray, i, cloneImp( obj, language, doTranslate, unTranslatedPhrases, translationContext ) );
				leave();
			}
			return newArray;
		}
		if( Xclass.implementsInterface( tClass, Collection.class ) )
		{
			Collection<Object> newCollection = (Collection<Object>) tClass.newInstance();
			int i = 0;
			for( Object obj : (Collection<Object>) x )
			{
				enter( i++, obj );
				newCollection.add( cloneImp( obj, language, doTranslate, unTranslatedPhrases, translationContext ) );
				leave();
			}
			return newCollection;
		}
		if( Xclass.implementsInterface( tClass, Map.class ) )
		{
			Map<Object, Object> newMap =
				(Map<Object, Object>) tClass.newInstance();
			int i = 0;
			for( Entry<Object, Object> obj : (( (Map<Object, Object>) x ).entrySet() ) )
			{
				enter( i++, obj );
				enter( "key", obj.getKey() );
				Object key = cloneImp( obj.getKey(), language, doTranslate, unTranslatedPhrases, translationContext );
				leave();
				enter( "value", obj.getValue() );
				Object value = cloneImp( obj.getValue(), language, doTranslate, unTranslatedPhrases, translationContext );
				leave();
				newMap.put( key, value );
				leave();
			}
			return newMap;
		}
		// other object
		Object newObject = tClass.newInstance();
		for(
			Field field :
			Xclass.getMappableFields( tClass )
			)
		{
			enter( field.getName(), field.get( x ) );
			XI18n fieldXI18n = field.getAnnotation( XI18n.class );
			boolean doTranslateField = false;
			if( fieldXI18n != null )
				doTranslateField = true;
			field.set(
				newObject,
				cloneImp(
						field.get( x ), language, doTranslateField, unTranslatedPhrases,
						fieldXI18n == null ? null : fieldXI18n.context()
						)
				);
			leave();
		}
		return newObject;
	}

	public <T> T clone( T obj, String language ) throws XException
	{ return clone( obj, language, null ); }

	/**
	 * Translation is on at the root, with the root class's XI18n context, so a String root is
	 * translated. Nested fields follow their own annotations.
	 */
	@SuppressWarnings( "unchecked" )
	public <T> T clone( T obj, String language, Set<String> unTranslatedPhrases ) throws XException
	{
		try
		{
			enter( "x", (Object) obj );
			XI18n x = obj.getClass().getAnnotation( XI18n.class );
			return (T) cloneImp( obj, language, true, unTranslatedPhrases,
			                     x == null ? null : x.context()
			                   );
		}
		catch( Exception e )
		{
			throw new XException( e.toString() + " Path=" + getPath(), e );
		}
	}

	/**
	 * Calls normalize(param) on each Normalizable reachable through arrays, collections, map keys
	 * and values, and mappable fields. A Normalizable object handles itself: its own fields are
	 * not walked further. Elements, primitives and nulls are skipped.
	 */
	void normalizeImp( Object field, Object param ) throws Exception {
		if( field == null )
			return;
		if( field instanceof Element )
			return;
		Class<?> objClass = field.getClass();
		if( Xclass.isPrimitive( objClass ) )
			return;
		if( Xclass.implementsInterface( objClass, Normalizable.class ) )
		{
			Normalizable x = (Normalizable) field;
			x.normalize( param );
			return;
		}

		// Arrays are walked directly through reflection; Array.get boxes elements, so primitive
		// arrays work too.
		if( objClass.isArray() )
		{
			for( int i = 0; i < Array.getLength( field ); i++ )
			{
				Object obj = Array.get( field, i );
				enter( i, obj );
				normalizeImp( obj, param );
				leave();
			}
			return;
		}

		if( objClass.isArray() ) // transform to Collection
		{
			field = Arrays.asList( (Object[]) field );
			objClass = field.getClass();
		}

		if( Xclass.implementsInterface( objClass, Collection.class ) ) {
			Collection<?> list = (Collection<?>) field;
			int i = 0;
			for( Object x : list )
			{
				enter( i++, x );
				normalizeImp( x, param );
				leave();
			}
			return;
		}
		else if( Xclass.implementsInterface( objClass, Map.class ) ) {
			Map<?, ?> map = (Map<?, ?>) field;
			int i         = 0;
			for( Entry<?, ?> x : map.entrySet() )
			{
				enter( i++, x );
				enter( "key", x.getKey() );  normalizeImp( x.getKey(), param );  leave();
				enter( "value", x.getValue() );  normalizeImp( x.getValue(), param );  leave();
				leave();
			}
			return;
		}

		// complex object
		Object obj = objClass.newInstance();
		for( Field subField : Xclass.getMappableFields( obj.getClass() ) )
		{
			enter( subField.getName(), subField.get( field ) );
			normalizeImp( subField.get( field ), param );
			leave();
		}
	}

	public void normalize( Object x, Object param ) throws XException
	{
		try
		{
			enter( DEFAULT_NAME, x );
			normalizeImp( x, param );
			leave();
		}
		catch( Exception e )
		{ throw new XException( e.toString() + " Path=" + getPath(), e ); }
	}

	/**
	 * Structural comparison that throws NotEqualException at the first difference. The stacks then
	 * hold the path to that point for assertEquals. Classes must be identical, so an ArrayList and
	 * a LinkedList with equal items differ. Elements compare by their raw serialized XML.
	 * Collections and maps compare pairwise in iteration order, not by lookup.
	 */
	void assertEqualsImp( Object f1, Object f2 ) throws Exception, NotEqualException {
		if( (f1 == null) && (f2 == null) )
			return;
		if( (f1 == null) || (f2 == null) )
			throw new NotEqualException();
		Class<?> c1 = f1.getClass();
		Class<?> c2 = f2.getClass();
		if( c1 != c2 )
			throw new NotEqualException( "Object are not equals. Path: " + getPath() );

		if( f1 instanceof Element )
		{
			XMLOutputter out = new XMLOutputter( Format.getRawFormat() );
			String s1 = out.outputString( (Element) f1 );
			String s2 = out.outputString( (Element) f2 );
			if( !s1.equals( s2 ) )
				throw new NotEqualException();
			return;
		}

		if( Xclass.isPrimitive( c1 ) ) {
			if( !Xclass.getPrimitive( c1 ).equalsInstance( f1, f2 ) )
				throw new NotEqualException();
			return;
		}

		if( c1.isArray() )
		{
			int c1Length = Array.getLength( f1 );
			int c2Length = Array.getLength( f2 );
			if( c1Length != c2Length )
				throw new NotEqualException();
			for( int i = 0; i < c1Length; i++ )
			{
				Object obj1 = Array.get( f1, i );
				Object obj2 = Array.get( f2, i );
				enter( i, obj1 );
				assertEqualsImp( obj1, obj2 );
				leave();
			}
			return;
		}

		if( Xclass.implementsInterface( c1, Collection.class ) ) {
			Iterator<?> it1 = (( (Collection<?>) f1 ).iterator());
			Iterator<?> it2 = (( (Collection<?>) f2 ).iterator());
			int i = 0;
			while( it1.hasNext() && it2.hasNext() )
			{
				Object obj1 = it1.next();
				Object obj2 = it2.next();
				enter( i++, obj1 );
				assertEqualsImp( obj1, obj2 );
				leave();
			}
			// Once the shorter side runs out, an item left on either side means the lengths
			// differ.
			if( it1.hasNext() != it2.hasNext() )
				throw new NotEqualException();
			return;
		}

		if( Xclass.implementsInterface( c1, Map.class ) ) {
			Iterator<?> it1 = (( (Map<?, ?>) f1 ).entrySet()).iterator();
			Iterator<?> it2 = (( (Map<?, ?>) f2 ).entrySet()).iterator();
			int i = 0;
			while( it1.hasNext() && it2.hasNext() )
			{
				Entry<?, ?> obj1 = (Entry<?, ?>) it1.next();
				Entry<?, ?> obj2 = (Entry<?, ?>) it2.next();
				enter( i++, obj1 );
				enter( "key", obj1.getKey() );
				assertEqualsImp( obj1.getKey(), obj2.getKey() );
				leave();
				enter( "value", obj1.getValue() );
				assertEqualsImp( obj1.getValue(), obj2.getValue() );
				leave();
				leave();
			}
			if( it1.hasNext() != it2.hasNext() )
				throw new NotEqualException();
			return;
		}

		// complex object
		for( Field subField : Xclass.getMappableFields( c1 ) )
		{
			enter( subField.getName(), subField.get( f1 ) );
			assertEqualsImp( subField.get( f1 ), subField.get( f2 ) );
			leave();
		}
	}

	/**
	 * Unequal results are rethrown with the path to the first difference. Other failures become
	 * XException.
	 */
	public void assertEquals( Object f1, Object f2 ) throws XException, NotEqualException
	{
		try
		{
			enter( DEFAULT_NAME, f1 );
			assertEqualsImp( f1, f2 );
			leave();
		}
		catch( NotEqualException e )
		{ throw new NotEqualException( "Objects not equal. Path=" + getPath(), e ); }
		catch( Exception e )
		{ throw new XException( e.toString() + " Path=" + getPath(), e ); }
	}

	/**
	 * Boolean form of assertEquals. It takes two arguments, so it overloads Object.equals rather
	 * than overriding it. Failures other than inequality still propagate as XException.
	 */
	public boolean equals( Object f1, Object f2 ) throws XException
	{
		try
		{
			assertEquals( f1, f2 );
			return true;
		}
		catch( NotEqualException e )
		{ return false; }
	}

	/**
	 * Brings one field into element form. If there is no child element but an attribute exists,
	 * its text moves into a new child appended at the end and the attribute is removed. The child
	 * is then normalized with the field's xclass. Returns null when the field is absent in both
	 * forms.
	 */
	Element normalizeField(
		Element db, String fieldName, String fieldXclass
		) throws Exception
	{
		Element field = db.getChild( fieldName );
		if( field == null )
		{
			String attributeValue = db.getAttributeValue( fieldName );
			if( attributeValue == null )
				return null;
			else
			{
				field = new Element( fieldName );
				field.setText( attributeValue );
				db.addContent( field );
				db.removeAttribute( fieldName );
			}
		}
		enter( fieldName, field );
		normalizeElement( field, fieldXclass );
		leave();
		return field;
	}

	Element normalizeField(
		Element db, Field field
		) throws Exception
	{
		return normalizeField( db, field.getName(), Xclass.toXclass( field ) );
	}

	/**
	 * Matches text content nodes; used to strip whitespace and stray text between structural
	 * children.
	 */
	final static Filter textFilter = new ContentFilter( ContentFilter.TEXT );

	/**
	 * Rewrites db into the fully explicit form. Every element gets an xclass attribute (the
	 * declared one if absent), primitive fields stored as attributes become child elements, list
	 * items and map entries are renamed x, and text between structural children is removed.
	 * compactElement undoes most of this.
	 */
	@SuppressWarnings( "unchecked" )
	void normalizeElement( Element db, String xclass ) throws Exception
	{
		String tmp = db.getAttributeValue( XCLASS_NAME );
		if( tmp == null )
			db.setAttribute( XCLASS_NAME, xclass );
		else
			xclass = db.getAttributeValue( XCLASS_NAME );

		// Null markers and primitives keep their text content untouched.
		if( xclass.equals( NULL_XCLASS ) || Xclass.isPrimitive( xclass ) )
			return;

		db.removeContent( textFilter );

		Class<?> toClass = Xclass.toClass( xclass );
		if( toClass.isArray() || Xclass.implementsInterface( toClass, Collection.class ) )
		{
			String itemXclass =
				toClass.isArray() ?
				Xclass.toXclass( toClass.getComponentType() ) :
				Xclass.decodeGeneric( xclass, 1 )[1]
				;
			int idx = 0;
			for( Element item : (List<Element>) db.getChildren() )
			{
				enter( idx++, item );
				item.setName( DEFAULT_NAME );
				normalizeElement( item, itemXclass );
				leave();
			}
			return;
		}

		if( Xclass.implementsInterface( toClass, Map.class ) ) // map
		{
			String[] d = Xclass.decodeGeneric( xclass, 2 );
			String keyXclass   = d[1];
			String valueXclass = d[2];
			int idx = 0;
			for( Element x : (List<Element>) db.getChildren() )
			{
				enter( idx++, x );
				x.removeContent( textFilter );
				x.setName( DEFAULT_NAME );
				normalizeField( x, MAP_KEY_NAME, keyXclass );
				normalizeField( x, MAP_VALUE_NAME, valueXclass );
				leave();
			}
			return;
		}

		// other object
		for( Field field : Xclass.getMappableFields( toClass ) )
			normalizeField( db, field );
		boolean doUpgrade = false;
		// Upgrade fields are normalized like mappable fields. If any of them is present in the
		// XML, the class's public static xUpgrade(XUpgrade.Xml) is invoked on the normalized
		// element.
		for( Field field : Xclass.getUpgradeFields( toClass ) )
			if( normalizeField( db, field ) != null )
				doUpgrade = true;
		if( doUpgrade )
		{
			Method method = toClass.getMethod( "xUpgrade", XUpgrade.Xml.class );
			method.invoke( null, new XUpgrade.Xml( db ) );
		}
	}

	Document normalizeDocumentImp( Document doc, boolean doInclude ) throws Exception
	{
		// Passes null as the XSLT parameters.
		return normalizeDocumentImp( doc, doInclude, null );
	}

	/**
	 * A root in the XSLT namespace is treated as a stylesheet: it runs against a placeholder
	 * empty-document input with params, and its output root replaces the stylesheet root. The tree
	 * is then normalized. If includes are enabled and any were expanded, it is normalized again so
	 * the included content also gets the explicit form. The same Document is modified and
	 * returned.
	 */
	Document normalizeDocumentImp(
		Document doc, boolean doInclude, Map<String, ? extends Object> params
		) throws Exception
	{
		if( "http://www.w3.org/1999/XSL/Transform".equals( doc.getRootElement().getNamespaceURI() ) )
		{
			enter( "xslt", doc );
			XSLTransformer transformer = new XSLTransformer( doc );
			Document newDoc = transformer.transform( new Document( new Element( "empty-document" ) ), params );
			// A JDOM element can have only one parent, so the old root is detached first and the
			// new root is detached from newDoc.
			doc.getRootElement().detach();
			doc.setRootElement( (Element) newDoc.getRootElement().detach() );
			leave();
		}
		enter( DEFAULT_NAME, doc.getRootElement() );
		normalizeElement( doc.getRootElement(), Primitive.xobject.getXclass() );
		if( doInclude )
		{
			if( applyInclude( doc.getRootElement() ) )
				normalizeElement( doc.getRootElement(), Primitive.xobject.getXclass() );
		}
		leave();
		return doc;
	}

	public Document normalizeDocument(
		Document doc, boolean doInclude, Map<String, ? extends Object> params
		) throws XException
	{
		try
		{ return normalizeDocumentImp( doc, doInclude, params ); }
		catch( Exception e )
		{ throw new XException( e.toString() + " Path=" + getPath(), e ); }
	}

	public Document normalizeDocument( Document doc, boolean doInclude ) throws XException
	{
		// Uses X2O.emptyParams for the stylesheet parameters.
		return normalizeDocument( doc, doInclude, X2O.emptyParams );
	}

	public Document normalizeDocument( Document doc ) throws XException
	{
		// Includes are expanded by default.
		return normalizeDocument( doc, true, X2O.emptyParams );
	}

	/**
	 * Expands <?include ...?> processing instructions under root, depth first. Pseudo-attributes
	 * choose a source (href file or the current document), a selection (path fragment, xpath, or
	 * the whole root), an optional XSLT, and a name or xclass for the results. Results go right
	 * after the instruction, which is removed once the loop ends. Returns true when any include
	 * was found at this level or below.
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	boolean applyInclude( Element root ) throws Exception
	{
		boolean out = false;
		int idx   = 0;
		int pream = 0;
		List<Content> toDelete = new ArrayList<Content>();
		// ListIterator.add inserts after the current item and steps past the inserted nodes, so
		// included content is not scanned for includes in this pass. Instructions are only
		// collected in toDelete here and removed after the loop, so the live content list is not
		// changed underneath the iterator by other calls.
		for( ListIterator it = root.getContent().listIterator(); it.hasNext(); )
		{
			Object item = it.next();
			if( item instanceof Element )
			{
				Element child = (Element) item;
				enter( root.getName() + ":" + Integer.toString( idx++ ), child );
				out |= applyInclude( child );
				leave();
			}
			if( item instanceof ProcessingInstruction )
			{
				ProcessingInstruction pi = (ProcessingInstruction) item;
				if( !"include".equals( pi.getTarget() ) )
					continue;
				enter( "?include " + (pream++) + "?", pi );
				String href             = pi.getPseudoAttributeValue( "href" );
				String path             = pi.getPseudoAttributeValue( "path" );
				String xpath            = pi.getPseudoAttributeValue( "xpath" );
				String xslt             = pi.getPseudoAttributeValue( "xslt" );
				String name             = pi.getPseudoAttributeValue( "name" );
				String piXclass         = pi.getPseudoAttributeValue( "xclass" );
				String piDefaultValue   = pi.getPseudoAttributeValue( "defaultValue" );
				String piDefaultXclass  = pi.getPseudoAttributeValue( "defaultXclass" );
				String piDefaultDiscard = pi.getPseudoAttributeValue( "defaultDiscard" );
				// defaultDiscard may only be omitted or set to "true".
				if( (piDefaultDiscard != null) && (!"true".equals( piDefaultDiscard )) )
					throw new XException( "Parameter defaultDiscard must be ommited or set to 'true'" );
				enter( pi.getData(), pi.getData() );
				try
				{
					List<?> nodes;
					// href is opened as a file path, and a relative path resolves against the
					// process working directory. The path lookup and the no-selection case use the
					// document root; xpath is evaluated against context itself.
					Element context = href == null ? root : X2O.loadXMLImpl( new File( href ) ).getRootElement();
					if( path != null )
					{
						Element element = XAccess.getFragment( context.getDocument().getRootElement(), path );
						nodes = Arrays.asList(
							element
							);
					}
					else if( xpath != null )
						nodes = XPath.selectNodes( context, xpath );
					else
						nodes = Arrays.asList(
							context.getDocument().getRootElement()
							);
					if( xslt != null )
					{
						XSLTransformer transformer = new XSLTransformer( xslt );
						nodes = transformer.transform( nodes );
					}
					// With any default configured, a null or empty selection is turned into an
					// exception so the catch block produces the default. Without defaults, an
					// empty selection inserts nothing.
					if( nodes == null &&
						( ( piDefaultValue != null ) || ( piDefaultXclass != null ) || ( piDefaultDiscard != null ) )
						) {
						throw new Exception( "Null nodes" );
					}
					if( nodes == null )
						nodes = new ArrayList<Object>( );
					if( nodes.size() == 0 &&
						( ( piDefaultValue != null ) || ( piDefaultXclass != null ) || ( piDefaultDiscard != null ) )
						) {
						throw new Exception( "Empty nodes" );
					}
					for( Object nodeObj : nodes )
					{
						Object result = nodeObj;
						// XPath can yield strings and numbers. They become Text, so that with a
						// name they are wrapped into an element.
						if( result instanceof String )
							result = new Text( (String) result );
						if( result instanceof Number )
							result = new Text( (( (Number) result )).toString() );

						if( result instanceof Element )
						{
							Element element = (Element) (( (Element) result ).clone());
							if( name != null )
								element.setName( name );
							if( piXclass != null )
								element.setAttribute( XCLASS_NAME, piXclass );
							it.add( element );
						}
						else if( result instanceof Text && ( name != null ) )
						{
							Element element = new Element( name );
							if( piXclass != null )
								element.setAttribute( XCLASS_NAME, piXclass );
							element.setText( (( (Text) result )).getText() );
							it.add( element );
						}
						else
						if( result instanceof Content )
							it.add( (Content) ( (Content) result ).clone() );
					}
				}
				catch( Exception e )
				{
					// Without any default, the failure propagates. With defaults, an element
					// called name is added unless defaultDiscard is "true". It carries
					// defaultXclass, or xclass when that is absent, and defaultValue as its text.
					if( (piDefaultValue == null) &&
						(piDefaultXclass == null) &&
						(piDefaultDiscard == null)
						)
						throw e;
					if( !"true".equals( piDefaultDiscard ) )
					{
						Element element = new Element( name );
						if( piDefaultXclass == null )
							piDefaultXclass = piXclass;
						if( piDefaultXclass != null )
							element.setAttribute( XCLASS_NAME, piDefaultXclass );
						if( piDefaultValue != null )
							element.setText( piDefaultValue );
						it.add( element );
					}
				}
				// Leaves the segment holding the instruction's data; the next leave closes the
				// ?include segment.
				leave();
				out |= true;
				toDelete.add( pi );
				leave();
			}
		}
		for( Content x : toDelete )
			root.removeContent( x );
		return out;
	}

	/**
	 * Reverse of normalizeField for one field. An explicit null element is dropped. A primitive
	 * child whose xclass is absent or equals the declared one becomes an attribute, unless forced
	 * to stay an element. Any other child is compacted recursively.
	 */
	void compactField( Element db, String fieldName, String fieldXclass, boolean forceXMLElement ) throws Exception
	{
		Element field = db.getChild( fieldName );
		if( field != null )
		{
			String xclass = field.getAttributeValue( XCLASS_NAME );
			if( NULL_XCLASS.equals( xclass ) )
				db.removeContent( field );
			else if( ( ( xclass == null ) || xclass.equals( fieldXclass ) ) &&
					 Xclass.isPrimitive( fieldXclass ) && ( !forceXMLElement ) )
			{
				db.setAttribute( fieldName, field.getText() );
				db.removeContent( field );
			}
			else
			{
				enter( fieldName, field );
				compactElement( field, fieldXclass );
				leave();
			}
		}
	}

	/**
	 * Removes an xclass attribute equal to the declared xclass. A differing one stays and becomes
	 * the effective type. Text between structural children is stripped, then items, map entries
	 * and fields are compacted; map entry parts are never forced into element form.
	 */
	@SuppressWarnings( "unchecked" )
	void compactElement( Element db, String xclass ) throws Exception {
		String tmp = db.getAttributeValue( XCLASS_NAME );
		if( (tmp != null) && tmp.equals( xclass ) ) {
			db.removeAttribute( XCLASS_NAME );
		}
		else if( tmp != null )
			xclass = tmp;
		if( NULL_XCLASS.equals( xclass ) || Xclass.isPrimitive( xclass ) )
			return;

		db.removeContent( textFilter );

		Class<?> toClass = Xclass.toClass( xclass );
		if( toClass.isArray() || Xclass.implementsInterface( toClass, Collection.class ) )
		{
			String itemXclass =
				toClass.isArray() ?
				Xclass.toXclass( toClass.getComponentType() ) :
				Xclass.decodeGeneric( xclass, 1 )[1]
				;
			int idx = 0;
			for( Element item : (List<Element>) db.getChildren() )
			{
				enter( idx++, item );
				compactElement( item, itemXclass );
				leave();
			}
			return;
		}
		else if( Xclass.implementsInterface( toClass, Map.class ) ) // map
		{
			String[] d = Xclass.decodeGeneric( xclass, 2 );
			String keyXclass   = d[1];
			String valueXclass = d[2];
			int idx = 0;
			for( Element x : (List<Element>) db.getChildren() )
			{
				enter( idx++, x );
				x.removeContent( textFilter );
				x.setName( DEFAULT_NAME );
				compactField( x, MAP_KEY_NAME, keyXclass, false );
				compactField( x, MAP_VALUE_NAME, valueXclass, false );
				leave();
			}
			return;
		}

		// other object
		boolean forceXMLElement = toClass.getAnnotation( AsElement.class ) != null;
		Set<String> fields = new HashSet<String>();
		for( Field field : Xclass.getMappableFields( toClass ) )
		{
			String fieldName   = field.getName();
			String fieldXclass = Xclass.toXclass( field );
			compactField(
				db, fieldName,
				fieldXclass,
				forceXMLElement || ( field.getAnnotation( AsElement.class ) != null )
				);
			fields.add( fieldName );
		}
		// Only one occurrence of each mappable field survives: the first child element with that
		// name, or else the attribute. Children and attributes naming no mappable field are
		// deleted, except the xclass attribute.
		for( Iterator<?> it = db.getChildren().iterator(); it.hasNext(); )
		{
			Element field = (Element) it.next();
			if( fields.contains( field.getName() ) )
				fields.remove( field.getName() );
			else
				it.remove();
		}
		for( Iterator<?> it = db.getAttributes().iterator(); it.hasNext(); )
		{
			Attribute field = (Attribute) it.next();
			if( XCLASS_NAME.equals( field.getName() ) )
				continue;
			if( fields.contains( field.getName() ) )
				fields.remove( field.getName() );
			else
				it.remove();
		}
	}

	/**
	 * The root is compacted against the xobject xclass and the same Document is returned.
	 */
	Document compactDocumentImp( Document doc ) throws Exception {
		enter( DEFAULT_NAME, doc.getRootElement() );
		compactElement( doc.getRootElement(), Primitive.xobject.getXclass() );
		leave();
		return doc;
	}

	public Document compactDocument( Document doc ) throws XException
	{
		try
		{ return compactDocumentImp( doc ); }
		catch( Exception e )
		{ throw new XException( e.toString() + " Path=" + getPath(), e ); }
	}
	
	/**
	 * Public form for any element; the path starts at the element's own name, and errors become
	 * XException with that path.
	 */
	public void compactElement( Element element ) throws XException
	{
		try
		{
			enter( element.getName(), element );
			compactElement( element, Primitive.xobject.getXclass() );
			leave();
		}
		catch( Exception e )
		{ throw new XException( e.toString() + " Path=" + getPath(), e ); }
	}
}
