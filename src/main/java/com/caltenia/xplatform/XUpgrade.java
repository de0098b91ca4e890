/*
 * Declares a runtime field annotation along with Xml, an editable wrapper around a JDOM element
 * that holds an object's mapped XML form. An Xml is built from an object through
 * X2O.mapToDocument, from a file through X2O.loadXML, or empty with only an xclass attribute. Its
 * fields can then be read back as objects, replaced, removed, or opened as nested Xml views, and
 * toText serializes the tree. Each child element is named after a field, and the xclass attribute
 * records the type.
 */
package com.caltenia.xplatform;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Marks non-final, non-static public fields that are not mapped but used when
 * upgrading an object mapped from a previous version.
 * <p>
 * {@link Xml} wraps the XML form of an object so it can be read and edited
 * field by field during such an upgrade.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XUpgrade
{
	class Xml
	{
		Element element;
		public Xml (Element element) {
			this.element = element;
		}
		public Xml (Class cl) {
			this (Xclass.toXclass (cl));
		}
		
		public Xml (String xclass) {
			element = new Element ("x");
			element.setAttribute ("xclass",xclass);
		}
		/**
		 * Detaches the root from its newly built Document so that it can be attached elsewhere,
		 * because a JDOM element can have only one parent.
		 */
		private static Element toElement (Object obj) throws Exception {
			org.jdom.Document doc = X2O.mapToDocument (obj);
			Element el = doc.getRootElement ();
			el.detach ();
			return el;
		}
		public static Xml toXml (Object obj) throws Exception {
			return new Xml (toElement (obj));
		}
		public static Xml fromFile (File file) throws Exception {
			Document doc = X2O.loadXML (file);
			Element root = (Element) doc.getRootElement ().detach ();
			return new Xml (root);
		}
		public Object get (String fieldName) throws Exception {
			Element el = element.getChild (fieldName);
			if (el == null) return null;
			// The child is still attached to this element, so it is cloned into a standalone
			// Document first; if there are duplicate children, only the first one is read.
			return X2O.mapFromXML (new Document((Element) el.clone ()));
		}
		public Xml getXml (String fieldName) throws Exception {
			return getXmlField (fieldName);
		}
		public void remove (String fieldName) throws Exception {
			// getChild returns only the first match, so the loop keeps going until every child
			// with this name has been removed.
			while (true) {
				Element oldChild = element.getChild (fieldName);
				if (oldChild == null) break;
				element.removeContent (oldChild);
			}
		}
		public void set (String fieldName, Object obj) throws Exception {
			if (obj == null) {
				remove (fieldName);
			}
			else {
				setXml (fieldName, toXml (obj));
			}
		}
		public void setXml (String fieldName, Xml xml) throws Exception {
			// Remove first - in case setting an already set field
			remove (fieldName);
			
			// Cloning leaves the source Xml its own element; the copy is renamed after the field,
			// so a wrapped element named x becomes, for example, a child named count.
			Element child = (Element) xml.element.clone ();
			child.setName (fieldName);
			element.addContent (child);
		}
		public void setXAccess (String xAccessPath, Object obj) throws Exception {
			XAccess.setFragment (element, toElement (obj), xAccessPath);
		}
		public void setXmlXAccess (String xAccessPath, Xml xml) throws Exception {
			XAccess.setFragment (element, xml.element, xAccessPath);
		}
		public Xml getXmlField (String fieldName) throws Exception {
			return getXmlField (fieldName, false);
		}
		/**
		 * Returns a view of the live child, so edits made through it change this tree; with create
		 * set, getField throws if the class named by xclass has no such public field.
		 */
		public Xml getXmlField (String fieldName, boolean create) throws Exception {
			Element child = element.getChild (fieldName);
			if (child == null) {
				if (create == false) return null;
				// Determine xclass from the declared field and add the child
				Field field = Xclass.toClass (element.getAttributeValue ("xclass")).getField (fieldName);
				child = new Element (fieldName);
				child.setAttribute ("xclass",Xclass.toXclass (field));
				element.addContent (child);
			}
			return new Xml (child);
		}
		public List<Xml> getXmlItems () throws Exception {
			List<Xml> list = new ArrayList<Xml>();
			// Wraps each child without copying it, whereas addXmlItem adds a clone.
			for (Object el : element.getChildren ()) {
				list.add (new Xml ((Element) el));
			}
			return list;
		}
		public void addXmlItems (List<Xml> list) throws Exception {
			for (Xml xml : list) {
				addXmlItem (xml);
			}
		}
		public void addXmlItem (Xml xml) throws Exception {
			element.addContent ((Element) xml.element.clone ());
		}
		public void getXclass (String xclass) throws Exception {
			element.getAttributeValue ("xclass");
		}
		public void setXclass (String xclass) throws Exception {
			element.setAttribute ("xclass",xclass);
		}
		public String toText () throws Exception {
			return X2O.saveXML (element);
		}
	}
}
