/*
 * Converts between Java types and xclass strings, which are the type names written into mapped
 * XML. It also gathers the reflective facts the mapper needs: which public fields are mapped,
 * upgrade-only or constant, what the default field values are, and which constructor fits. An
 * xclass is a class name, a Primitive's own name, an item xclass followed by [] for arrays, or a
 * raw name with its type arguments in brackets, such as
 * java.util.Map[java.lang.String,java.lang.Integer]. toXclass builds these strings, while toClass
 * and decodeGeneric take them apart. Most results are kept in static maps, so reflection runs once
 * per type or field pair.
 */
package com.caltenia.xplatform;

import com.caltenia.util.HashPair;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class Xclass
{
	private Xclass ()
	{
		
	}
	private static Map<String,Class> toClassCache = new ConcurrentHashMap<String,Class>(1000, (float) .75, 1);
	
	public static Class toClass (String xclazz) throws ClassNotFoundException {
		String xclass = xclazz;
		if (xclass == null) return null;
		Class cl = toClassCache.get (xclass);
		if (cl != null) return cl;
		
		if (Xclass.isPrimitive (xclass)) cl = Xclass.getPrimitive (xclass).getCl();
		else {
			{
				// A trailing [] means an array: for java.lang.String[] the item name is resolved
				// recursively and the class of a zero-length array of it is taken, so
				// java.lang.String[][] also works.
				int pos = xclass.lastIndexOf ("[]");
				if (pos >= 0 && pos == xclass.length()-2) {
					String itemXclass = xclass.substring (0,pos);
					cl = Array.newInstance (toClass (itemXclass), 0).getClass ();
				}
				else {
					// Otherwise any type arguments are dropped before Class.forName, because a
					// Class carries no generic arguments; other exceptions and
					// UnsupportedClassVersionError are rethrown as ClassNotFoundException so
					// callers handle a single type.
					pos = xclass.indexOf ('[');
					if (pos >= 0) xclass = xclass.substring (0,pos);
					try {cl = Class.forName (xclass);}
					catch (ClassNotFoundException e) {throw e;}
					catch (Exception e) {throw new ClassNotFoundException (e.getMessage (), e);}
					catch (UnsupportedClassVersionError e) {throw new ClassNotFoundException (e.getMessage (),e);}
				}
			}
			
		}
		// For a bracketed name, xclass has been cut back to its raw name by this point, so the
		// entry is stored under java.util.List rather than java.util.List[java.lang.String].
		toClassCache.put (xclass,cl);
		
		return cl;
	}

	public static Class toClass (Field f) throws ClassNotFoundException {
		return toClass (toXclass (f));
	}
	
	private static Map<Type,String> toXclassCache = new ConcurrentHashMap<Type,String>(1000, (float) .75, 1);
	
	public static String toXclass (Type type) {
		if (type == null) return null;
		String xclass = toXclassCache.get (type);
		if (xclass != null) return (xclass);
		
		// Primitives are checked first so they receive their Primitive name instead of the Java
		// class name.
		if (type instanceof Class) {
			Class cl = (Class) type;
			Primitive primitive = getPrimitive (cl);
			if (primitive != null) xclass = primitive.getXclass();
			else {
				if (cl.isArray ()) {
					xclass = toXclass (cl.getComponentType ()) + "[]";
				}
				else {
					xclass = cl.getName ();
				}
			}
		}
		else if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			StringBuilder sb = new StringBuilder (toXclass (pt.getRawType ()));
			sb.append ("[");
			// A comma follows each argument and setLength then drops the last one, so List<String>
			// gives java.util.List[java.lang.String].
			for (Type t : pt.getActualTypeArguments ()) {
				sb.append (toXclass (t));
				sb.append (",");
			}
			sb.setLength (sb.length ()-1);
			sb.append ("]");
			xclass = sb.toString ();
		}
		else if (type instanceof GenericArrayType) {
			GenericArrayType gat = (GenericArrayType) type;
			xclass = toXclass (gat.getGenericComponentType ()) + "[]";
		}
		else if (type instanceof TypeVariable) {
			// A type variable has no concrete class, so it maps to the plain name Object.
			xclass = "Object";
		}
		else {
			// Wildcard arguments, as in List<?>, fall through to here and throw.
			throw new IllegalStateException ("Internal Xclass error - unrecognized type: " +
											 type.getClass () +
											 ":" +
											 type.toString ());
		}

		toXclassCache.put (type, xclass);
		return xclass;

	}

	public static String toXclass (Field field) {
		return toXclass (field.getGenericType ());
	}

	/**
	 * Splits an xclass into its raw name at index 0 and its top-level type arguments at 1 to
	 * count, tracking bracket depth so that commas inside nested arguments are not split points;
	 * unfilled slots keep the Primitive.xobject name. With count 2,
	 * java.util.Map[java.lang.String,java.util.List[java.lang.Integer]] yields java.util.Map,
	 * java.lang.String and java.util.List[java.lang.Integer]. count must be at least the number of
	 * arguments present.
	 */
	public static String[] decodeGeneric (String xclass, int count) {
		String[] out = new String[count+1];
		Arrays.fill (out,Primitive.xobject.getXclass ());
		int pos = xclass.indexOf ('[');
		if (pos == -1) {
			out[0] = xclass;
			return out;
		}
		out[0] = xclass.substring (0, pos);
		// Ok now going to manually parse through parameters
		pos++;
		int i = 1;
		while (true) {
			int x = -1;
			int open = 0;
			for (int j = pos; j < xclass.length (); j++) {
				if (open == 0 && xclass.charAt (j) == ',') {x = j; break;}
				if (xclass.charAt (j) == '[') open++;
				if (xclass.charAt (j) == ']') open--;
			}

			if (x == -1) {
				// The last argument ends just before the closing bracket, which cuts that ] off.
				out[i] = xclass.substring (pos, xclass.length () -1);
				return out;
			}
			out[i] = xclass.substring (pos,x);
			pos = x + 1;
			i++;
		}
	}

    public static boolean implementsInterface (Class cl, Class iface) {
        return iface.isAssignableFrom (cl);
    }
	/**
	 * Given a class, return the mappable fields for it
	 */
	private static Map<Class,List<Field>> mappableFieldsCache = new ConcurrentHashMap<Class,List<Field>> (1000, (float) .75,1);
	
	/**
	 * Mapped fields are public, non-final and non-static, and carry neither NoMap nor XUpgrade; a
	 * field named xclass throws because that name is the type attribute in the XML.
	 */
	public static List<Field> getMappableFields (Class cl) {
		List<Field> list = mappableFieldsCache.get (cl);
		if (list != null) return list;
		
		list = new ArrayList<Field>();
		for (Field field : cl.getFields ()) {
			if (Modifier.isFinal (field.getModifiers())) continue;
			if (Modifier.isStatic (field.getModifiers())) continue;
			if (field.getAnnotation (NoMap.class) != null) continue;
			if (field.getAnnotation (XUpgrade.class) != null) continue;
			if ("xclass".equals (field.getName())) throw new IllegalStateException ("Field name xclass is reserved");
			
			list.add (field);
		}
		mappableFieldsCache.put (cl, Collections.unmodifiableList (list));
		return list;
	}
	
	public static List<Field> getMappableFields (String xclass) throws ClassNotFoundException {
		return getMappableFields (toClass (xclass));
	}

	/**
	 * Looks up one public field and returns null if it is absent, inaccessible, final or static;
	 * checkMappable also rejects NoMap and XUpgrade fields, so passing false admits upgrade
	 * fields.
	 */
	public static Field getField (Class cl, String fieldName, boolean checkMappable) {
		Field field;
		try {
			field = cl.getField (fieldName);
		}
		catch (NoSuchFieldException e) {return null;}
		catch (SecurityException e) {return null;}

		if (Modifier.isFinal (field.getModifiers())) return null;
		if (Modifier.isStatic (field.getModifiers())) return null;
		if (checkMappable) {
			if (field.getAnnotation (NoMap.class) != null) return null;
			if (field.getAnnotation (XUpgrade.class) != null) return null;
		}
		if ("xclass".equals (field.getName())) throw new IllegalStateException ("Field name xclass is reserved");

		return field;
	}

	public static Field getMappableField (Class cl, String fieldName) {
		return getField (cl, fieldName, true);
	}

	public static Field getMappableField (String xclass, String fieldName) throws ClassNotFoundException {
		return getMappableField (toClass (xclass), fieldName);
	}

	private static Map<Class,List<Field>> upgradeFieldsCache = new ConcurrentHashMap<Class,List<Field>> (1000, (float) .75, 1);

	/**
	 * Upgrade fields are non-mapped fields annotated with XUpgrade
	 */
	public static List<Field> getUpgradeFields (Class cl) {
		// Uses the same filter as getMappableFields, except that XUpgrade is required instead of
		// excluded.
		List<Field> list = upgradeFieldsCache.get (cl);
		if (list != null) return list;

		list = new ArrayList<Field>();
		for (Field field : cl.getFields ()) {
			if (Modifier.isFinal (field.getModifiers())) continue;
			if (Modifier.isStatic (field.getModifiers())) continue;
			if (field.getAnnotation (NoMap.class) != null) continue;
			if (field.getAnnotation (XUpgrade.class) == null) continue;
			if ("xclass".equals (field.getName())) throw new IllegalStateException ("Field name xclass is reserved");

			list.add (field);
		}
		upgradeFieldsCache.put (cl, Collections.unmodifiableList (list));
		return list;
	}
	
	public static List<Field> getUpgradeFields (String xclass) throws ClassNotFoundException {
		return getUpgradeFields (toClass (xclass));
	}

	/**
	 * Const fields are fields that are final and static
	 */
	public static List<Field> getConstantFields (Class cl) {
		// Not cached, unlike the mapped and upgrade lists, and the name xclass is not checked
		// here.
		List<Field> list = new ArrayList<Field>();
		for (Field field : cl.getFields ()) {
			if (Modifier.isFinal (field.getModifiers()) == false) continue;
			if (Modifier.isStatic (field.getModifiers()) == false) continue;
			if (field.getAnnotation (NoMap.class) != null) continue;
			if (field.getAnnotation (XUpgrade.class) != null) continue;
			list.add (field);
		}
		return Collections.unmodifiableList (list);
	}
	
	public static Collection<Field> getConstantFields (String xclass) throws ClassNotFoundException {
		return getConstantFields (toClass (xclass));
	}
	
	/**
	 * With null args, returns the no-argument constructor of any access level, or null. Otherwise
	 * it returns the first public constructor whose parameter count matches and whose parameter
	 * types accept each non-null argument's class; a null argument matches any parameter. j
	 * reaches the length only when no parameter rejected its argument, and i reaches the length
	 * only when no constructor matched.
	 */
	public static Constructor getDeclaredConstructor(Class c, Object[] o) 
	{
		Constructor cstr = null;
		Class[] parameters;
		int i = 0;
		
		if (c==null) return(null);
		if (o==null)
		{
			cstr = null;
			try {cstr = c.getDeclaredConstructor (); } catch (NoSuchMethodException e) {cstr = null;}
			return(cstr);
		}
		else
		{
			int j;
			Constructor[] cstrs = c.getConstructors();
			for(i = 0 ; i< cstrs.length;i++)
			{		
				parameters = cstrs[i].getParameterTypes();
				if (parameters==null) continue;
				if (parameters.length!=o.length) continue;
				for(j=0 ; j<parameters.length; j++)
				{
					if (o[j]==null) continue;
					if (parameters[j].isAssignableFrom(o[j].getClass()) == false) break;
				}
				if (j==parameters.length) break;
			}
			if (i==cstrs.length) return(null);
			return(cstrs[i]);
		}	
	}
	
	public static Object newInstance(Class c, Object[] o)
	{
		Object obj;
		Constructor cstr;
		cstr = getDeclaredConstructor(c, o);
		try 
		{
			// Reflection failures print a stack trace and yield null.
			obj = cstr.newInstance(o);
		} 
		catch (InstantiationException e) {
			e.printStackTrace();
			obj = null;
		} 
		catch (IllegalAccessException e) {
			obj = null;
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) {
			obj = null;
			e.printStackTrace();
		} 
		catch (InvocationTargetException e) {
			obj = null;
			e.printStackTrace();
		}
		return(obj);
	}

	static Primitive getPrimitive (String xclass) {return (Primitive.get (xclass));}
	static Primitive getPrimitive (Class cl) {return (Primitive.get (cl));}
	static Primitive getPrimitive (Field field) {return (Primitive.get (toXclass (field)));}

	public static boolean isPrimitive (String xclass) {
		if (Primitive.get (xclass) != null) return (true);
		return (false);
	}
	public static boolean isPrimitive (Class cl) {
		if (Primitive.get (toXclass (cl)) != null) return (true);
		return (false);
	}
	public static boolean isPrimitive (Field field) {
		if (Primitive.get (toXclass (field)) != null) return (true);
		return (false);
	}

	/**
	 * Keyed on the field and the instantiated class together, since the same inherited field can
	 * get a different value when a different subclass is constructed.
	 */
	private static Map<HashPair<Field,Class>,String> getDefaultValueAsStringCache
		= new ConcurrentHashMap<HashPair<Field,Class>,String> (1000, (float) .75, 1);

	@Deprecated
	public static String getDefaultValueAsString (Field field) throws Exception {
		// Instantiates the declaring class, which for an inherited field may not be the class
		// being mapped.
		return getDefaultValueAsString (field, field.getDeclaringClass ());
	}
	public static String getDefaultValueAsString (Field field, String xclass) throws Exception {
		return getDefaultValueAsString (field, toClass (xclass));
	}
	public static String getDefaultValueAsString (String xclass, String fieldName) throws Exception {
		Class cl = toClass (xclass);
		return getDefaultValueAsString (getMappableField (cl, fieldName), cl);
	}
	public static String getDefaultValueAsString (Class cl, String fieldName) throws Exception {
		return getDefaultValueAsString (getMappableField (cl, fieldName), cl);
	}
	/**
	 * Only primitive fields get a value; all other fields cache and return the empty string. The
	 * class is built with its no-argument constructor, and a <fieldName>Default constant takes
	 * precedence over the field's value in that instance; the Primitive then formats the result or
	 * supplies its own default.
	 */
	public static String getDefaultValueAsString (Field field, Class cl) throws Exception {

		// Cache the computed default per field and class
		HashPair<Field,Class> cacheKey = new HashPair<Field,Class> (field,cl);
		String defaultValue = getDefaultValueAsStringCache.get (cacheKey);
		if (defaultValue != null) return defaultValue;
		defaultValue = "";

		if (isPrimitive (field)) {

			Primitive primitive = getPrimitive (field);

			Object o = cl.newInstance ();
			Object fieldDefault = X2O.getConst (cl, field.getName()+"Default", o);

			if (fieldDefault == null) {
				fieldDefault = field.get (o);
			}
			if (fieldDefault != null) {
				defaultValue = primitive.format (fieldDefault);
			}
			else {
				defaultValue = primitive.getDefaultValueAsString ();
			}
		}
		getDefaultValueAsStringCache.put (cacheKey, defaultValue);
		return defaultValue;
	}

	private static Map<HashPair<Field,Class>,Object> getDefaultValueCache =
		Collections.synchronizedMap (new HashMap<HashPair<Field,java.lang.Class>,java.lang.Object> ());

	// Cached values are shared - callers must not alter them
	public static Object getDefaultValue (Field field, String xclass) throws Exception {
		return getDefaultValue (field, toClass (xclass));
	}

	public static Object getDefaultValue (Field field, Class cl) throws Exception {

		HashPair<Field,Class> cacheKey = new HashPair<Field,Class> (field,cl);
		// containsKey is used so that a null default is cached too and not computed again.
		if (getDefaultValueCache.containsKey (cacheKey)) {
			return getDefaultValueCache.get (cacheKey);
		}

		Object o = cl.newInstance ();
		// The order is the reverse of getDefaultValueAsString: the new instance's field value
		// wins, and the constant is only a fallback.
		Object value = field.get (o);
		if (value == null) {
			// Fall back to the <fieldName>Default constant
			value = X2O.getConst (cl, field.getName()+"Default", o);
		}

		if (value != null) {
			// The value goes through X2O.setDefaults before it is cached and shared.
			X2O.setDefaults (value);
		}

		getDefaultValueCache.put (cacheKey, value);
		return value;
	}
	/** 
	* Converts an array of objects to a Map keyed by the value of the
	* named field of each object
	*
	* @param arr An array of objects
	* @param fieldName A public field name of the objects in the array
	* @return A map of the non-null objects in the array, in array order
	*/

    public static <T> HashMap<String,T> toMapByString (T[] arr, String fieldName) {
        // The raw cast does not check that keys are strings; it relies on the named field holding
        // String values.
        return ((HashMap) toMap (arr, fieldName));
    }
    public static <T> HashMap<String,T> toMapByString (Iterable<T> list, String fieldName) {
        return ((HashMap) toMap (list, fieldName));
    }
    public static <T> HashMap<Object,T> toMap (T[] arr, String fieldName) {
        return (toMap (Arrays.asList (arr), fieldName));
    }
    /**
     * The field is resolved once from the first non-null element's class and reused for the rest,
     * so every element must have that field. Nulls are skipped and reflection errors become
     * IllegalStateException. On a duplicate key, the later element replaces the value, but the key
     * keeps its first position.
     */
    public static <T> HashMap<Object,T> toMap (Iterable<T> list, String fieldName) {
		Field field = null;
        HashMap<Object,T> map = new LinkedHashMap<Object,T>();
        for (T x : list) {
            if (x == null) continue;
            try {
				if (field == null) {field = x.getClass ().getField (fieldName);}
                map.put (field.get(x),x);
            }
            catch (Exception e) {
                throw new IllegalStateException (e);
            }
        }
        return (map);
    }

	/**
	 * An array gives its component xclass, a collection gives its first type argument from
	 * decodeGeneric (the Primitive.xobject name when none was written), and anything else gives
	 * null.
	 */
	public static String getItemXclass (String xclass) throws ClassNotFoundException {
		Class cl = toClass (xclass);
		if (cl.isArray ()) return (toXclass (cl.getComponentType ()));
		if (implementsInterface (cl, Collection.class)) {
			return (decodeGeneric (xclass,1)[1]);
		}
		return null;
	}
	public static String getItemXclass (Field field) throws ClassNotFoundException {
		return getItemXclass (Xclass.toXclass (field));
	}
// Converts an xclass name into a javascript constructor -- no spaces and odd characters
	static String getJSConstructor (String xclass) {
		// Each character outside 0-9, a-z and A-Z becomes _, so java.util.List[java.lang.String]
		// gives java_util_List_java_lang_String_.
		return (patternXclassToJSctor.matcher (xclass).replaceAll ("_"));
	}
	private final static Pattern patternXclassToJSctor = Pattern.compile ("[^0-9a-zA-Z]");
    public static <T extends Annotation> T findAnnotation (Annotation[] annotations, Class<T> find) {
        if (annotations == null) return null;
        for (int i = 0; i < annotations.length; i++) {
            // Returns the first annotation that is an instance of the requested type.
            if (find.isInstance (annotations[i])) return ((T) annotations[i]);
        }
        return null;
    }
}
