/*
 * Builds a tree of ConfField descriptors for an object type: labels, defaults, value restrictions,
 * list items and nested variant groups of fields. getField reads an optional XML description from
 * the conf directory. It then fills each property still unset from XCfg annotations on the class,
 * its superclasses and its fields. Last, a field that lists alternative classes is rewritten into
 * a class-choice field plus one variant per class. Properties are only filled while null, so XML
 * values beat annotations and earlier annotations beat later ones. Results are cached by id unless
 * a step marks them noCache, and getFields collects every configuration reachable through refId
 * references.
 */
package com.caltenia.xplatform;

import com.caltenia.log.Log;
import com.caltenia.xplatform.rpc.RPC;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Conf {
	
	/**
	 * Only static members are used; the class is never instantiated.
	 */
	private Conf() {}
	
	/**
	 * Shared by every error path below; failures in single fields are logged and skipped rather
	 * than aborting the whole configuration.
	 */
	static Log log = new Log("conf");

	@JS (
			files = { @JS.File(name="../tomcat/webapps/ims/js/Conf$ConfField.js") }
	)
	public static class ConfField {
		
		// PRIMITIVE is a leaf value, LIST describes its elements through item, and COMPOSED uses
		// fields and variants or points elsewhere through refId.
		public static enum Type {PRIMITIVE, LIST, COMPOSED};
		
		public static final String XCLASS_FIELD_NAME = "@xclass";
		
		public String id;
		public String fieldName;
		
		public String typeXclass;
		
		public Double order;
		@XI18n public String label;
		@XI18n public String labelHint;
		@XI18n public String help;
		public Boolean hidden;
		public Boolean readOnly;
		
		public String saveFunction;
		
		public Boolean nullAllowed;
		
		public Type type;
		
		public String defaultValue;
		public String forcedValue;
		public Boolean multiLine;
		public String display;
		
		public ConfRestriction restriction;
		public ArrayList<ConfRestriction> restrictionsUnion;
		
		// Element description for LIST fields; setDefaultsXclass gives it a refId equal to the
		// element xclass when none is set.
		public ConfField item;
		public Integer size;
		
		// When set, postTransform clears typeXclass and type, so the structure comes from the
		// referenced id; Traverse follows it to load that configuration too.
		public String refId;
		public ArrayList<ConfField> fields;
		
		public ArrayList<Variant> variants;
		public String labelFunc;
		
		public Boolean editableXclass;
		
		public Boolean noCache;
		
		// Non-empty only when an XCfg lists alternative classes; postTransform turns the field
		// into a choice between them.
		private XCfg.Enum xclasses[];
		
		// Decides type only if still null. Primitives are checked first, then arrays and
		// collections become LIST, maps are rejected with an exception, and anything else is
		// COMPOSED.
		private void setDefaultsType (String xclass) throws Exception {
			Class cl = Xclass.toClass(xclass);
			if (this.type == null) {
				if (Xclass.isPrimitive(xclass))
					this.type = Type.PRIMITIVE;
				else if (cl.isArray() || Xclass.implementsInterface(cl, Collection.class))
					this.type = Type.LIST;
				else if (Xclass.implementsInterface(cl, Map.class))
					throw new Exception("Maps are not supported");
				else
					this.type = Type.COMPOSED;
			};
		};
		
		// Uses the parent's typeXclass as the class whose annotations supply restriction methods
		// and default values.
		private void setDefaultsField(Field field, ConfField parentField) throws Exception {
			setDefaultsField(field, parentField, parentField.typeXclass);
		};
		
		private void setDefaultsField(Field field, String parentXclass) throws Exception {
			setDefaultsField(field, null, parentXclass);
		};
		
		// The field's own XCfg is applied first so its typeXclass can replace the declared Java
		// type before the type is decided; label falls back to the Java field name.
		private void setDefaultsField(Field field, ConfField parentField, String parentXclass) throws Exception {
			this.fieldName = field.getName();
			
			XCfg xcfg = field.getAnnotation(XCfg.class);
			setDefaultsXCfg(xcfg, parentXclass);
			
			String xclass = this.typeXclass != null ? this.typeXclass : Xclass.toXclass(field); 
			setDefaultsType(xclass);
			
			if (Type.PRIMITIVE.equals(this.type)) {
				setDefaultsXclass(xclass);
				
				if (this.defaultValue == null) {
					// A failed default computation is logged and leaves defaultValue null instead
					// of failing the whole field.
					try { defaultValue = Xclass.getDefaultValueAsString(field, parentXclass); } 
					catch (Exception e) {
						log.error(null, "Failed to compile default value for field %s in class %s", field, parentXclass);
						log.exception("l(0)", e);
					};
				};
			} 
			else if (Type.LIST.equals(this.type)) {
				// XCfg.Item configures the element description before setDefaultsXclass adds
				// class-level defaults, so item annotations win.
				XCfg.Item xcfgItem = field.getAnnotation(XCfg.Item.class);
				if (xcfgItem != null) {
					if (this.item == null) this.item = new ConfField();
					this.item.setDefaultsXCfg(xcfgItem.xcfg(), parentXclass);
				}; 
				
				setDefaultsXclass(xclass);
			} 
			else if (this.fields == null && this.variants == null) {
				// composed field without own structure refers to its type's configuration
				if (xcfg != null && !"XCFG_NULL_IDENTIFIER$$!!".equals(xcfg.defaultValue())) this.defaultValue = xcfg.defaultValue();
				if (xcfg != null && !xcfg.nullAllowed()) this.nullAllowed = false;
				if (this.refId == null) this.refId = xclass; 
			}
			else {
				setDefaultsXclass(xclass);
			};
			
			if (this.label == null) this.label = fieldName;
			
			// Passing noCache up keeps a parent whose child is dynamic out of the cache as well.
			if (this.noCache != null && parentField != null) parentField.noCache = this.noCache;
		};
		
		// Used for fields listed explicitly, e.g. from XML: each is matched by name to a Java
		// field of typeXclass, and any failure is rethrown with that field's name.
		private void setDefaultsFields(List<ConfField> fields) throws Exception {
			if (fields == null) return;
			
			for (ConfField field : fields) {
				try {
					Field javaField = Xclass.getMappableField(typeXclass, field.fieldName);
					javaField.getAnnotation(XCfg.class);
					field.setDefaultsField(javaField, this);
				}
				catch (Exception e) { throw new Exception("Failed to compile configuration information for "+field.fieldName, e); }
			}
		};
		
		// Recurses through nested variants so fields at every depth get their defaults.
		private void setDefaultsVariants(List<Variant> variants) throws Exception {
			if (variants == null) return;
			
			for (Variant variant : variants) {
				setDefaultsFields(variant.fields);
				setDefaultsVariants(variant.variants);
			};
		};
		
		// The class's own annotation is applied, and the type is set. A type variant ("xclass#")
		// is created that will hold fields declared directly in that class. Variants are
		// registered in variantByIdMap so fields can later be placed by id.
		private void setDefaultsXclass(String xclass) throws Exception {
			Class cl = Xclass.toClass(xclass);
			XCfg xcfg = (XCfg)cl.getAnnotation(XCfg.class);
			
			setDefaultsXCfg(xcfg, xclass);
			setDefaultsType(xclass);
			
			Map<String,Variant> variantByIdMap = new LinkedHashMap<String,Variant>(); 
			ArrayList<Variant> typeVariants = new ArrayList<Variant>();
			typeVariants.add( createTypeVariant(xcfg, xclass, variantByIdMap) );
			
			if (null==this.typeXclass) this.typeXclass = xclass;
			
			// Round trip through Class normalises the name before walking superclasses; the loop
			// ends when toXclass yields null.
			String typeXclass = Xclass.toXclass(Xclass.toClass(this.typeXclass));
			
			// walk the superclass chain and collect configuration of each ancestor
			while (typeXclass != null) {
				// The starting class was already handled above, so only ancestors add defaults and
				// a variant here; ancestor annotations fill only the gaps left by subclasses.
				if (!typeXclass.equals(xclass)) {
					XCfg xxcfg = (XCfg)Xclass.toClass(typeXclass).getAnnotation(XCfg.class);
					setDefaultsXCfg(xxcfg, xclass);
					typeVariants.add( createTypeVariant(xxcfg, typeXclass, variantByIdMap) );
				};
				typeXclass = Xclass.toXclass(Xclass.toClass(typeXclass).getSuperclass());
			};
			
			// Enum items of a primitive become its enumeration unless a restriction already
			// supplied one.
			if (Type.PRIMITIVE.equals(this.type)) {
				Primitive primitive = Xclass.getPrimitive(xclass);
				List<EnumItem> enumItems = primitive.getEnumItems();
				
				if (enumItems != null) {
					if (this.restriction == null) this.restriction = new ConfRestriction();
					if (this.restriction.enumeration == null) this.restriction.enumeration = new ArrayList<EnumItem>(enumItems);
				}
			}; 
			
			if (Type.LIST.equals(this.type)) {
				if (this.item == null) this.item = new ConfField();
				if (this.item.refId == null) this.item.refId = Xclass.getItemXclass(xclass);
			}; 
			
			// Only a composed field with no fields, variants or refId is expanded from the Java
			// class; one that already has structure just gets defaults for it.
			if (Type.COMPOSED.equals(this.type)) {
				if (this.fields == null && this.variants == null && this.refId == null) {
					this.fields = new ArrayList<ConfField>();
					this.variants = typeVariants;
					
					for (Field javaField : Xclass.getMappableFields(xclass)) {
						try {
							List<XCfg> fieldXCfgs = new ArrayList<XCfg>();
							if (javaField.getAnnotation(XCfg.class) != null) fieldXCfgs.add(javaField.getAnnotation(XCfg.class));
							if (javaField.getAnnotation(XCfg.Multi.class) != null) Collections.addAll(fieldXCfgs, javaField.getAnnotation(XCfg.Multi.class).xcfgs());
							// A null entry makes an unannotated Java field still produce one
							// ConfField; XCfg.Multi produces one ConfField per listed XCfg.
							if (fieldXCfgs.size() == 0) fieldXCfgs.add(null);
							
							for (XCfg fieldXcfg : fieldXCfgs) {
								ConfField field = new ConfField();
								
								field.setDefaultsXCfg(fieldXcfg, xclass);
								field.setDefaultsField(javaField, this);
								field.postTransform();
								
								// A field declared in "a.B" with variantId "x" goes to variant
								// "a.B#x"; with no XCfg or empty variantId it goes to the type
								// variant "a.B#". An unknown id throws and the field is logged and
								// skipped.
								String typeId = Variant.getTypeId(Xclass.toXclass(javaField.getDeclaringClass()), fieldXcfg == null ? "" : fieldXcfg.variantId());
								Variant variant = variantByIdMap.get(typeId);
								if (variant == null) throw new Exception("Variant "+typeId+" not found");
								variant.fields.add(field);
							}
						} catch (Exception e) {
							log.error(null, "Failed to compile configuration information for %s\n%s", javaField, e);
							log.exception("l(0)", e);
						}
					}

					cleanComposed(fields, variants);

					// An empty variants list is stored as null; cleanComposed nulls only nested
					// lists.
					if (this.variants.size()==0) this.variants = null;
					
				} else if (this.refId == null) {
					setDefaultsFields(this.fields);
					setDefaultsVariants(this.variants);
				};
			};
		};

		// Children are cleaned first, so a variant whose sub-variants were all removed is itself
		// removed. Ids are cleared because they served only for lookup while building. Example:
		// class C extends B, with all fields in C, gives variants [C#, B#]. B# is dropped, C# is
		// the only one left, so its fields move into the parent and variants ends up empty.
		static void cleanComposed(List<ConfField> fields, List<Variant> variants) {
			for (Variant variant : variants) { cleanComposed(variant.fields, variant.variants); variant.id = null; }
			for (Iterator<Variant> it = variants.iterator(); it.hasNext(); ) { Variant variant = it.next(); if (variant.fields.size()==0 && variant.variants.size()==0) it.remove(); }
			// a single remaining variant is flattened into the parent
			if (fields.size()==0 && variants.size() == 1) { 
				Variant variant = variants.get(0); 
				fields.addAll(variant.fields);  
				variants.clear(); 
				variants.addAll(variant.variants);  
			}
			// Nested empty lists become null, matching the top-level handling in
			// setDefaultsXclass.
			for (Variant variant : variants) if (variant.variants!=null && variant.variants.size()==0) variant.variants = null;
		}
		
		// A value is copied only while still null and only when the annotation differs from its
		// unset marker: empty string, order 0.0, negative arraySize, a disabled restriction, an
		// empty array, or the sentinel string for defaultValue and forcedValue. hidden, readOnly
		// and multiLine are taken only when true, nullAllowed only when false.
		private void setDefaultsXCfg(XCfg xcfg, String parentXclass) throws Exception {
			if (xcfg == null) return;
			
			if (typeXclass == null && !"".equals(xcfg.typeXclass())) typeXclass = xcfg.typeXclass();
			if (refId == null && !"".equals(xcfg.refId())) refId = xcfg.refId();
			if (order == null && 0.0 != xcfg.order()) order = xcfg.order();
			if (label == null && !"".equals(xcfg.label())) label = xcfg.label();
			if (labelHint == null && !"".equals(xcfg.labelHint())) labelHint = xcfg.labelHint();
			if (hidden == null && xcfg.hidden()) hidden = xcfg.hidden();
			
			// The named static no-arg method is invoked on every build and overrides hidden even
			// if already set; noCache makes the next getField recompute it.
			if (xcfg.hiddenMethod() != null && xcfg.hiddenClassName() != null && !"".equals(xcfg.hiddenMethod()) && !"".equals(xcfg.hiddenClassName())) {
				java.lang.reflect.Method m = Xclass.toClass(xcfg.hiddenClassName()).getMethod(xcfg.hiddenMethod());
				this.hidden = (Boolean)m.invoke(null);
				this.noCache = true;
			};
			
			if (this.saveFunction == null && !"".equals(xcfg.saveFunction())) this.saveFunction = xcfg.saveFunction(); 
			
			if (this.readOnly == null && xcfg.readOnly()) this.readOnly = xcfg.readOnly();
			if (this.nullAllowed == null && !xcfg.nullAllowed()) this.nullAllowed = xcfg.nullAllowed();
			if (this.defaultValue == null && !"XCFG_NULL_IDENTIFIER$$!!".equals(xcfg.defaultValue())) this.defaultValue = xcfg.defaultValue();
			if (this.forcedValue == null && !"XCFG_NULL_IDENTIFIER$$!!".equals(xcfg.forcedValue())) this.forcedValue = xcfg.forcedValue();
			if (this.multiLine == null && xcfg.multiLine()) this.multiLine = xcfg.multiLine();
			if (this.display == null && !"".equals(xcfg.display())) this.display = xcfg.display();
			
			if (this.size == null && xcfg.arraySize() >= 0) this.size = xcfg.arraySize();
			
			if (this.restriction == null && xcfg.restriction().enabled()) {
				this.restriction = new ConfRestriction(xcfg.restriction(), parentXclass);
				// A restriction built from an enumMethod sets noCache, which is passed on here.
				if (this.restriction.noCache != null) noCache = this.restriction.noCache;
			};
			
			if (this.restrictionsUnion == null && xcfg.restrictionsUnion().length != 0) {
				this.restrictionsUnion = new ArrayList<ConfRestriction>();
				for (XCfg.Restriction xrestriction : xcfg.restrictionsUnion()) {
					ConfRestriction x = new ConfRestriction(xrestriction, parentXclass);
					this.restrictionsUnion.add(x);
					if (x.noCache != null) noCache = x.noCache;
				}
			};
			
			if (this.labelFunc == null && !"".equals(xcfg.labelFunc())) this.labelFunc = xcfg.labelFunc(); 
			
			if (this.xclasses == null && xcfg.xclasses().length != 0) this.xclasses = xcfg.xclasses();
			
		};
	
		// The type variant carries id "xclass#" and gets the class's annotated variants as
		// children.
		private static Variant createTypeVariant(XCfg xcfg, String xclass, Map<String,Variant> variantByIdMap) throws Exception {
			Variant typeVariant = new Variant();
			typeVariant.id = Variant.getTypeId(xclass, "");
			typeVariant.fields = new ArrayList<ConfField>();
			typeVariant.variants = new ArrayList<Variant>();
			variantByIdMap.put(typeVariant.id, typeVariant);
			if (xcfg != null) addChildVariants(xcfg.variants(), xclass, variantByIdMap, typeVariant);
			return typeVariant;
		};
		
		// A variant hangs under parentVariant unless parentId names another variant of the same
		// class. That variant must appear earlier in the array, because lookup uses the map as
		// filled so far.
		private static void addChildVariants(XCfg.Variant variants[], String xclass, Map<String,Variant> variantByIdMap, Variant parentVariant) throws Exception {
			for (XCfg.Variant xvariant : variants) {
				Variant variant = new Variant(xclass, xvariant);
				variant.fields = new ArrayList<ConfField>();
				variant.variants = new ArrayList<Variant>();
				
				variantByIdMap.put(variant.id, variant);

				Variant realParentVariant = parentVariant;
				if (!"".equals(xvariant.parentId())) {
					String parentId = Variant.getTypeId(xclass, xvariant.parentId());
					realParentVariant = variantByIdMap.get(parentId);
					if (realParentVariant==null) throw new Exception("Parent variant "+xvariant.parentId()+" not found");
				}
				realParentVariant.variants.add(variant);
				
				// dynamicVariants names a static method as "class.method" returning a collection of variants
				if (xvariant.dynamicVariants().length() > 0) {
					String fullM = xvariant.dynamicVariants();
					int dot = fullM.lastIndexOf('.');
					// "a.B.m" splits into class "a.B" and method "m"; "m", ".m" and "a.B." are
					// rejected. The returned variants are appended as they are and not registered
					// in the map.
					if (dot <= 0 || dot >= fullM.length()-1) throw new Exception("Illegal XCfg.Variant.dynamicVariants method name: "+fullM); 
					String xclass2 = fullM.substring(0, dot);
					java.lang.reflect.Method method = Xclass.toClass(xclass2).getMethod(fullM.substring(dot+1));
					@SuppressWarnings("unchecked") Collection<Variant> dynVars = (Collection<Variant>)method.invoke(null);
					variant.variants.addAll(dynVars);
				}
			};
		};

		// With xclasses set, the field's structure becomes a single synthetic "@xclass" choice
		// field. It gets one variant per loadable class, active when the object's xclass equals
		// that key. The variant for the field's own typeXclass keeps the original fields and
		// variants, and the others refer to their class by refId.
		private void postTransform() throws Exception {
			if (this.xclasses != null) {
				
				ArrayList<ConfField> origFields = this.fields;
				ArrayList<Variant> origVariants = this.variants;
				
				// synthetic field for choosing the concrete class
				ConfField xclassField = new ConfField();
				xclassField.fieldName = "@xclass";
				xclassField.label = "Type";
				xclassField.nullAllowed = false;
				
				xclassField.restriction = new ConfRestriction();
				
				Collection<XCfg.Enum> availableXclasses = new ArrayList<XCfg.Enum>();
				
				this.fields = new ArrayList<ConfField>();
				this.variants = new ArrayList<Variant>();
				for (XCfg.Enum eenum : this.xclasses) {
					String key = eenum.key();
					
					// A class that does not load is logged and left out of both the enumeration
					// and the variants. One that loads is added to the enumeration before the
					// checks below.
					try { Xclass.toClass(key); availableXclasses.add(eenum); }
					catch (ClassNotFoundException e) { log.note(null, "Ignoring missing class %s", key); continue; }
					try {
						if ("null".equals(key)) throw new Exception("Typu "+"null"+" is not allowed in xclasses");
						if (Xclass.isPrimitive(key)) {
							throw new Exception("Primitive types are not supperter yet in xclasses");
						};
						// Builds, and may cache, the alternative class's configuration now, so
						// that a failure there drops its variant through the catch below.
						Conf.getField(key);
						
						Variant variant = new Variant();
						
						variant.isActiveFunc = "getXclass('.')=='"+key+"'";
						if (key.equals(this.typeXclass)) {
							variant.fields = origFields;
							variant.variants = origVariants;
							
						} else variant.refId = key;
						this.variants.add(variant);
					}
					catch (Exception e) {
						log.error(null, "Failed to compile configuration information in %s for %s\n%s", this.typeXclass, key, e);
						log.exception("l(1)", e);
					}
				};
				
				xclassField.restriction.enumeration = ConfRestriction.createEnumeration(availableXclasses.toArray(new XCfg.Enum[availableXclasses.size()]));
				
				this.fields.add(xclassField);
				this.labelFunc = "get('@xclass')";
				this.editableXclass = true;
				// The first listed key becomes the field's type, whether or not it loaded.
				this.typeXclass = this.xclasses[0].key();
			};
			
			// An empty default is stored as null, so an empty string never reaches the descriptor
			// as a default.
			if (this.defaultValue != null && this.defaultValue.length() == 0) this.defaultValue = null; 
			
			if (this.refId != null) { this.typeXclass= null; this.type = null; }

		};

	};
	
	/**
	 * A group of fields shown together. isActiveFunc holds an expression string, such as the one
	 * built in postTransform, and refId lets a variant take its structure from another
	 * configuration.
	 */
	public static class Variant {
		public String id;
		
		public String isActiveFunc;
		
		public String labelFunc;
		
		public String refId;
		public ArrayList<ConfField> fields;
		public ArrayList<Variant> variants;
		
		/**
		 * Yields "a.B#x" for class "a.B" and variant "x", and "a.B#" for the class's own type
		 * variant.
		 */
		private static String getTypeId(String xclass, String id) {
			return xclass+"#"+id;			
		};
		
		public Variant() {};
		
		/**
		 * Empty annotation strings become null so they are treated as unset.
		 */
		public Variant(String xclass, XCfg.Variant xvariant) {
			this.id = getTypeId(xclass, xvariant.id());
			
			this.isActiveFunc = "".equals(xvariant.isActiveFunc()) ? null : xvariant.isActiveFunc();
			this.labelFunc = "".equals(xvariant.labelFunc()) ? null : xvariant.labelFunc();
		};
		
	};

	@JS (
			files = {@JS.File(name="../tomcat/webapps/ims/js/Conf$EnumItem.js"), @JS.File(name="../tomcat/webapps/ims/js/ims/gis/Conf$EnumItem.js")}
	)
	public static class EnumItem {
		public EnumItem() {};
		public EnumItem(String key) { this.key = key; this.value = key; };
		public EnumItem(String key, String value) { this.key = key; this.value = value; };
		public EnumItem(String key, String value, String group) { this.key = key; this.value = value; this.group = group; };
		// An empty value falls back to the key and an empty group becomes null.
		public EnumItem(XCfg.Enum _enum) {
			this.group = "".equals(_enum.group()) ? null : _enum.group(); 
			this.key = _enum.key();
			this.value = "".equals(_enum.value()) ? key : _enum.value(); 
		}
		
		public String key;
		@XI18n public String value;
		@XI18n public String group;
	};
 
	public static class ConfRestriction {
		public String pattern;
		@XI18n public String patternHelp;
		public ArrayList<EnumItem> enumeration;
		public String enumMethod;
		public String enumClassName;
		public Integer length;
		public Integer minLength;
		public Integer maxLength;
		public Double maxInclusive;
		public Double maxExclusive;
		public Double minInclusive;
		public Double minExclusive;
		public String typeXclass;
		public Boolean noCache;

		/**
		 * Returns null, not an empty list, for an empty array, so the constructor can fall back to
		 * enumMethod.
		 */
		static ArrayList<EnumItem> createEnumeration(XCfg.Enum xcfgEnumeration[]) {
			ArrayList<EnumItem> enumeration = null;
			if (xcfgEnumeration.length != 0) {
				enumeration = new ArrayList<EnumItem>();
				for (XCfg.Enum _enum : xcfgEnumeration) enumeration.add(new EnumItem(_enum));
			};
			return enumeration;
		}
		public ConfRestriction() {};
		/**
		 * enumMethod names a static no-arg method on enumClassName, or on parentXclass when that
		 * is empty. Its list may change between calls, hence noCache.
		 */
		ConfRestriction(XCfg.Restriction xrestriction, String parentXclass) throws Exception {
			this.pattern = "".equals(xrestriction.pattern()) ? null : xrestriction.pattern(); 
			this.patternHelp = "".equals(xrestriction.patternHelp()) ? null : xrestriction.patternHelp(); 
			this.enumeration = createEnumeration(xrestriction.enumeration());
			if (this.enumeration == null && !"".equals(xrestriction.enumMethod())) {
				String className = "".equals(xrestriction.enumClassName()) ? parentXclass : xrestriction.enumClassName();
				java.lang.reflect.Method m = Xclass.toClass(className).getMethod(xrestriction.enumMethod());
				this.enumeration = (ArrayList<EnumItem>)m.invoke(null);
				this.noCache = true;
			};
			// negative lengths and NaN bounds mean "not set"
			this.length = xrestriction.length() < 0 ? null : xrestriction.length(); 
			this.minLength = xrestriction.minLength() < 0 ? null : xrestriction.minLength(); 
			this.maxLength = xrestriction.maxLength() < 0 ? null : xrestriction.maxLength();  
			
			this.minInclusive = Double.isNaN(xrestriction.minInclusive()) ? null : xrestriction.minInclusive(); 
			this.minExclusive = Double.isNaN(xrestriction.minExclusive()) ? null : xrestriction.minExclusive(); 
			this.maxInclusive = Double.isNaN(xrestriction.maxInclusive()) ? null : xrestriction.maxInclusive(); 
			this.maxExclusive = Double.isNaN(xrestriction.maxExclusive()) ? null : xrestriction.maxExclusive(); 
			
			this.typeXclass = "".equals(xrestriction.typeXclass()) ? null : xrestriction.typeXclass(); 
		}
	};
	
	/**
	 * Shared across threads, so every access is inside a synchronized block on the map itself.
	 */
	private static Map<String,ConfField> fieldsCache = new HashMap<String,ConfField>(1000);
	public static ConfField getField(String id) throws Exception { return getField(id, null, null); }
	
	private static ConfField getField(String id, Field javaField, String parentXclass) throws Exception {
		try {
			synchronized (fieldsCache) { ConfField cField = fieldsCache.get(id); if (cField != null) return cField; }; 
			
			ConfField field = null;
			File baseDir = new File("../cfg/conf");
			File file = new File("../cfg/conf/"+id+".xml");
			// Canonical paths stop ids such as "../x" from reading files outside the conf
			// directory.
			if (!isInsideDir(baseDir, file)) throw new IllegalArgumentException("Illegal configuration id "+id);
			// XML values are set first, so annotation defaults only fill what the file leaves
			// null.
			if (file.exists()) field = (ConfField)X2O.mapFromXML(file);
			else field = new ConfField();
			
			// A configuration marked noCache in its XML is never cached.
			if (field.noCache == null || !field.noCache) { 
				synchronized (fieldsCache) { fieldsCache.put(id, field); }; 
			};
			
			field.id = id;
			// With a Java field, defaults come from that field within parentXclass; otherwise the
			// id itself is taken as the class name.
			if (javaField!=null) field.setDefaultsField(javaField, parentXclass); else field.setDefaultsXclass(id);
			field.postTransform();
			// A field that its defaults made dynamic leaves the cache it entered to stop recursion.
			if (field.noCache != null && field.noCache) { synchronized (fieldsCache) { fieldsCache.remove(id); }; };
			
			return field;
		}
		catch (Exception e) {
			// Every failure is logged and rethrown as an unchecked exception naming the id.
			log.exception(null, e); 
			throw new IllegalStateException("Cannot return ConfField for "+id, e);
		}
	};
	
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		// The trailing separator stops a sibling directory such as "conf2" from matching the
		// "conf" prefix.
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Collects configurations by id in first-visit order; an id is stored before its children are
	 * walked, so reference cycles end.
	 */
	static class Traverse {
		Map<String,ConfField> map = new LinkedHashMap<String,ConfField>();
		public Collection<ConfField> getConfFields() { return Collections.unmodifiableCollection(map.values()); }
		/**
		 * Follows refId, the item description, nested fields and variants, visiting each id only
		 * once.
		 */
		public void traverseField(ConfField field) throws Exception { if (field != null) { traverseId(field.refId); traverseField(field.item); traverseFields(field.fields); traverseVariants(field.variants); } };
		public void traverseFields(List<ConfField> fields) throws Exception { if (fields != null) for (ConfField field : fields) traverseField(field); };
		public void traverseVariants(List<Variant> variants) throws Exception { if (variants != null) for (Variant variant : variants) { traverseId(variant.refId); traverseFields(variant.fields); traverseVariants(variant.variants); } };
		public void traverseId(String id) throws Exception { 
			if (id != null && !map.containsKey(id)) {
				final ConfField field = getField(id);
				map.put(id, field);
				traverseFields(field.fields); traverseVariants(field.variants);
			};
		};
	}
	
	@RPC (permissions={ @RPC.Permission(name="FreePermission") })
	public static ConfField[] getFields(String id) throws Exception {
		// The requested id is stored first, so it leads the returned array, followed by every
		// configuration it reaches; a null id yields an empty array.
		Traverse t = new Traverse(); t.traverseId(id);
		Collection<ConfField> c = t.getConfFields();
		return c.toArray(new ConfField[c.size()]);
	};
	
};
