package com.caltenia.xplatform;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class whose objects enable one:
 * 	1) to access (get and set objects) a structure of java objects that can be xmlized
 * 	   into XGate (xml).
 * 	2) to access (get and set fragments) the xml representation of such a structure
 * 	   in XGate (xml).
 *   Syntax of path for class XAccess compliant with Xpath is not guaranteed, because XAccess 
 *   was made and is supposed to work with java objects beans (without XGate), but on the 
 *   other hand XAccess is supposed to work with XGate (xml). 
 *   XAccess was made with an intent to get java object from java
 * 	 representations (method treatObject ... getObject / setObject)
 *   and also to provide fragment of xgate (xml) document
 *   (method getFragment) and to set fragment of xmldocument element
 *   (method setFragment).
 *    
 *   Path as parameter in constructor and all its static methods
 *   contains field names separated by '/' and/or indexes 
 *   (if we are going into collection into java) specified by integer or
 *   in form of query (see method parseQuery) surrounded by
 *   '[' and ']'.
 * 
 * Path used in XAccess for accessing java objects or xml documents contains normal path
 * segments separated by slashes. Two consecutive slashes denote an empty segment.
 * A backslash makes the following character a part of the current segment, so a slash,
 * bracket or backslash can be put into a segment by preceding it with a backslash.
 * If we want to specify items of arrays or collections on the path we can use sequence
 * surrounded by '[' and ']'.
 *   
 * Class XAccess is supposed to do that operation on java objects that has correspondent on
 * XGate (xml ) structure.  In both cases the path to the element that will be accessed must be
 * the same.  
 * Only classes that can be xmlized can be used in both java and
 * xml structures. So for example hashtable cannot be accessed by class XAccess.
 */
public class XAccess {
	/**
	 * Tokenized path specified in constructor. 
	 */
	public List<String> path;
	
	/**
	 * Original unparsed string given in constructor.
	 */
	public String paramPath;
	
	/**
	 * Class which instance is designed to delete object from collection.
	 * Delete of object is activated if delete token is written through "set" method to
	 * collection holding the object.
	 * Nodes representing DeleteToken class, ie. nodes with attribute xclass equal to
	 * constant XAccess.DELETE_TOKEN_XCLASS are considered as fragments to be deleted 
	 * from collection or from xml document in case fragment is to be deleted from document.
	 */
	public static class DeleteToken{
		
	}
	
	/**
	 * Object that indicates that object should be deleted.
	 */
	public static final DeleteToken deleteToken = new DeleteToken();
	
	/**
	 * Xclass of delete token
	 */
	public static final String DELETE_TOKEN_XCLASS = DeleteToken.class.getName();

	/**
	 * Splits the path into segments. Example: "a/b[2]/c" gives "a","b","2","c"; "a//b" gives
	 * "a","","b". A trailing backslash or an unclosed '[' runs past the end of the string and is
	 * reported as IllegalStateException.
	 */
	static List<String> compilePath(String code){
		try{
			final Vector<String> path = new Vector<String>();
					   int i = 0;
					   final int len = code.length();
					   StringBuilder arg = new StringBuilder();
					   for(char last = 0; i < len; ){
					   		final char c = code.charAt(i);
							if(c == '\\'){
								// The escaped character is appended as is, so "\/" keeps a slash
								// inside the segment instead of splitting it.
								arg.append(code.charAt(++i));
							}
							else if(c == '/'){
								// A slash right after another slash adds an empty segment; a slash
								// after ']' or at the start adds nothing, so "a[1]/b" gives no
								// empty segment.
								if(arg.length() != 0 || last == '/'){
									path.add(arg.toString());
									arg = new StringBuilder();
								}
							}
							else if(c == '['){
								// Text before '[' closes the current segment, so "b[2]" gives "b"
								// and "2" as two segments.
								if(arg.length() != 0){
									path.add(arg.toString());
									arg = new StringBuilder();
								}
								// Everything up to the next ']' is taken literally, so a query may
								// hold slashes and spaces; a nested ']' cannot appear inside it.
								while(code.charAt(++i) != ']'){
									arg.append(code.charAt(i));
								}
								path.add(arg.toString());
								arg = new StringBuilder();
							}
							else
								arg.append(c);
							last = c;
							i++;
						}
					// A final segment without a trailing slash is added here; a trailing slash
					// adds no empty segment.
					if(arg.length() != 0) path.add(arg.toString());
					return path;
			}catch(Exception e){
				throw new IllegalStateException("Error compiling path expression", e);
			}
	}

	/**
	 * Parse query with format A=FOO and B='KHHAA' ...
	 * Values containing spaces must be enclosed in apostrophes.
	 */
	private static Map<String,String> parseQuery(String query) throws Exception{
		// LinkedHashMap keeps the key order of the query, so fields are compared and set in the
		// order they were written. A repeated key keeps only its last value.
		final Map<String,String> qs = new LinkedHashMap<String,String>();
		int i = 0;
		while(true){
			final int i1 = query.indexOf('=',i);
			if(i1 < 0)
				throw new XException("Not parsed xpath expression "+query);
			final String key = query.substring(i,i1);
			i = i1 + 1;
			final String value;
			// A quoted value runs to the next apostrophe, so it may contain spaces but never an
			// apostrophe. Example: "B='x y'" gives B -> "x y".
			if(query.charAt(i) == '\''){
				i++;
				final int i2 = query.indexOf('\'',i);
				if(i2 < 0)
					throw new XException("Not parsed xpath expression "+query);
				value = query.substring(i,i2);
				for(i = i2 + 1; i < query.length() && query.charAt(i) == ' '; i++);
			}
			else{
				// An unquoted value ends at the first space or at the end of the query.
				int i2 = query.indexOf(' ', i);
				if(i2 < 0) i2 = query.length();
				value = query.substring(i,i2);
				for(i = i2; i < query.length() && query.charAt(i) == ' '; i++);
			}
			qs.put(key, value);
			if(i == query.length()) break;
			// Only the lowercase word "and" followed by a space joins two conditions; anything
			// else after a value fails.
			if(query.indexOf("and ",i) != i)
				throw new XException("Not parsed xpath expression "+query);
			i += 4;
			for(; i < query.length() && query.charAt(i) == ' '; i++);
		}
		return qs;
	}
	


	/**
	 * Get index in list according to specified query.
	 * Format of query:
	 *  - Query has format A=FOO and B=KHHAA ... or is a numeric index
	 *  - Index is delimited between 1 and size of collection
	 *  - If write is true then index can be bigger than size of the collection, 
	 *    then the collection will be filled with null values. If otherwise write=false and index
	 *    is bigger than size of the stored collection then -1 is returned.
	 *  - If "+" is specified then a new null item is appended (only if write is true).
	 *  
	 * @param   list   List in which index is to be searched for.
	 * @param   query  String specifying format of query
	 * @param   write  Flag specifying that nulls can be stored to the collection at positions that are
	 *                 bigger then the size of collection. If there are nulls the collection is enlarged
	 *                 to contain all necessary nulls.
	 * @param   itemClass Class of item created if no item matches the query and write is true.
	 * @return Index according to the supplied query.
	 */
	private static int getListIndex(List list,String query,boolean write,Class itemClass) throws Exception{
		if(query.equals("+")){
			if(!write) return -1;
			list.add(null);
			return list.size() - 1;
		}
			
		// A leading '@' is dropped, so "[@A=1]" and "[A=1]" mean the same thing.
		if(query.charAt(0) == '@') query = query.substring(1);
		
		//Determine what kind of index is specified a) numeric, b) with comparison
		if(query.indexOf('=') == -1){ //Numeric
			// Indexes in the path are 1-based. "1" gives 0; "0" gives -1, which is returned as not
			// found even when writing.
			final int indexN = Integer.parseInt(query) - 1;
			if(indexN < list.size()) return indexN;
			
			if(write && indexN >= 0){
				// Pads with nulls up to the requested index. Example: size 2 and query "5" add
				// three nulls, and 4 is returned.
				for(int i = list.size(); i <= indexN; i++)
					list.add(null);
				return indexN;
			}
			else
				return -1;
		}
		else{ //With comparison
		
			final Map<String,String> queryTexts = parseQuery(query);

			int i = -1;
			mainloop:
			for(Object item: list){
				i++;
				// Null items never match a query.
				if(item == null) continue mainloop;
	
				for(Map.Entry<String, String> entry: queryTexts.entrySet()){
					final Field f = Xclass.getMappableField(item.getClass(),entry.getKey());
					if(f == null) throw new XException("Field '"+entry.getKey()+"' does not exist in class "+item.getClass());
					final Object v = f.get(item);
					// An item whose queried field is null never matches.
					if(v == null) continue mainloop;
					final Primitive primitive = Xclass.getPrimitive(f);
					if(primitive == null) throw new XException("Queries are supported only for primitive types.");
					// The query text is parsed with the field's primitive type, so "1" matches an
					// Integer 1 and not the string "1".
					if(!v.equals(primitive.parse(entry.getValue())))
						continue mainloop;
				}
				
				return i;
			}
			
			if(!write) return -1;
			
			// When writing and nothing matches, a new item is created with the queried fields set,
			// so that the same query finds it next time.
			final Object newItem = itemClass.newInstance();
			for(Map.Entry<String, String> entry: queryTexts.entrySet()){
				final Field f = Xclass.getMappableField(itemClass,entry.getKey());
				final Primitive primitive = Xclass.getPrimitive(f);
				if(primitive == null) throw new XException("Field "+entry.getKey()+"("+f+") is not primitive");
				f.set(newItem,cast(itemClass,primitive.parse(entry.getValue())));
			}
			
			synchronized(list){
				list.add(newItem);
				return list.size() - 1;
			}
		}
	}
	
//## treatObject #################################################################################
	
	/**
	 * Method that is used for path tracking into java objects. The path is the one
	 * specified by variable paramPath in class XAccess
	 * (variable paramPath is set in constructor of this class).
	 * 
	 *
	 * @param obj              Top level object.
	 * @param newObj           Object to be set to the path.
	 * @param write            Specifying if set method is used.
	 *								newObj may be used only, if write = true. If write = true then if path does not
	 *          					exist then it is created.
	 * @param onlyMappable Should only mappable fields be considered.
	 */
	Object treatObject(Object obj,Object newObj,boolean write,boolean onlyMappable)throws XException{
		if(obj == null) return null;
		String xclass = Xclass.toXclass(obj.getClass());
			
		try{
			// An empty path with write replaces the whole object; the new object is then returned
			// as the top level.
			if(path.size() == 0 && write) obj = newObj;
			final Object topLevelObj = obj;
			
			for(int end = 0;end<path.size();end++){
				final String arg = path.get(end);
				boolean last = (end==(path.size()-1));
				
				if(obj == null)
					throw new XException("Cannot access into null");

				Class cl = obj.getClass();
				if(Xclass.isPrimitive(cl))
					throw new XException("Cannot access into primitive object");

				// Arrays are viewed through Arrays.asList, so set works but remove on a
				// DeleteToken throws UnsupportedOperationException. Arrays of primitives cannot be
				// cast to Object[] and fail here.
				if(cl.isArray()){
					String itemXclass = Xclass.toXclass(cl.getComponentType());
					xclass = "List["+itemXclass+"]";
					obj = Arrays.asList((Object[])obj);
					cl = obj.getClass();
				}
					
				if(Xclass.implementsInterface(cl,List.class)){
					final List objList = (List)obj;
					
					// The item xclass is read from the generic parameter of the list's xclass, so
					// the declared field xclass must carry it.
					xclass = Xclass.decodeGeneric(xclass,1)[1];
					
					final Class itemClass = Xclass.toClass(xclass); 
					
					final int index = getListIndex(objList,arg,write,itemClass);
					
					if(index < 0){
						if(!write) return null;
						else throw new XException("Object was not found for query:"+arg);
					}
					
					if(last && write){
						// Writing deleteToken as the last segment removes the item instead of
						// storing the token.
						if(newObj instanceof DeleteToken)
							objList.remove(index);
						else
							objList.set(index,cast(itemClass,newObj));
					}
					else{
						Object newValue = objList.get(index);
						// A null at the last segment is returned as null; only intermediate nulls
						// are filled when writing.
						if(newValue == null && !last){
							if(!write) return null;
					    	newValue = itemClass.newInstance();
					    	objList.set(index,newValue);
					    }
					    obj = newValue;
					}
				}
				else if(Xclass.implementsInterface(cl,Collection.class)){
					throw new XException("Access to Collection (nonList) not supported.");					
				}
				else if(Xclass.implementsInterface(cl,Map.class)){
					throw new XException("XAccess into Map is not supported yet.");
				}
				else{
					final Field f = Xclass.getField(cl,arg,onlyMappable);
					if(f == null){
						throw new XException("Field '"+arg+"' not found");						
					}
					xclass = Xclass.toXclass(f);
					
					final Class fieldClass = Xclass.toClass(xclass);
					
					if(last && write){
						// cast converts between numeric wrappers, for example a Long into an int
						// field.
						f.set(obj,cast(fieldClass,newObj));
					}
					else{
						Object newValue = f.get(obj);
					    
					    if(newValue == null && !last){
					    	if(!write) return null;
					    	newValue = fieldClass.newInstance();
					    	 f.set(obj,newValue);
					    }
					     obj = newValue;
					}
				}
			}
			// A setter returns the top-level object, not the leaf, so callers can chain or replace
			// the root.
			if(write) return topLevelObj;
			return obj;
		}
		catch(Exception e){
			// Every failure, including reflection errors, is wrapped with the original path
			// string.
			throw new XException(e.toString()+" path:"+paramPath,e);
		}
	}
	
	/**
	 * Get object from path path tracted from top level entity obj.
	 * @param  obj Top level entity.
	 * @return Object from tracking path from top level entity. 
	 */
	public Object getObject(Object obj)throws XException{
		return treatObject(obj,null,false,true);
	}

	/**
	 * Get object from path path tracted from top level entity obj.
	 * @param  obj Top level entity.
	 * @param onlyMappable Should only mappable fields be considered.
	 * @return Object from tracking path from top level entity. 
	 */
	public Object getObject(Object obj,boolean onlyMappable)throws XException{
		return treatObject(obj,null,false,onlyMappable);
	}

	/**
	 * Set subObj on path path tracted from top level entity obj.
	 * @param  obj Top level entity.
	 * @param  subObj Object to be set into top level entity.
	 * @return Value of the topLevel object.
	 * @throws XException If path track fails.
	 */
	public Object setObject(Object obj,Object subObj)throws XException{
		return treatObject(obj,subObj,true,true);
	}
	
	/**
	 * Get object from top level entity path.
	 * @param  obj Top level entity.
	 * @param  path  Path of desired object.
	 * @return Object from tracking path from top level entity. 
	 * @throws XException If path track fails.
	 */
	public static Object getObject(Object obj,String path)throws XException{
		return new XAccess(path).getObject(obj);
	}
	
	/**
	 * Set subObject on top level entity path.
	 * @param  topObject Top level entity.
	 * @param  subObject Object to be set into top level entity.
	 * @param  path  Path of desired object.
	 * @return Value of the topLevel object.
	 * @throws XException If path track fails.
	 */
	public static Object setObject(Object topObject,Object subObject,String path)throws XException{
		return new XAccess(path).setObject(topObject,subObject);
	}
	
//## set/getStringFragment #################################################################################	

	public void setStringFragment(Document doc,String value)throws XException{
		// Creates missing nodes along the path before setting the text.
		try{
			final Element fragment = getFragment(doc.getRootElement(),true);
			fragment.setText(value);
		}
		catch(XException e){
			throw e;
		}
		catch(Exception e){
			throw new XException(e);
		}
	}
	
	public static void setStringFragment(Document doc,String value,String path)throws XException{
		new XAccess(path).setStringFragment(doc,value);
	}

	public String getStringFragment(Document doc)throws XException{
		try{
			final Element fragment = getFragment(doc.getRootElement());
			return fragment.getText();
		}
		catch(XException e){
			throw e;
		}
		catch(Exception e){
			throw new XException(e);
		}
	}
	
	public static String getStringFragment(Document doc,String path)throws XException{
		return new XAccess(path).getStringFragment(doc);
	}
	
//## getFragment #################################################################################

	/**
	 * Constant used in queries to specify that new item is to be added to the collection.
	 */
	public static final String OPERATOR_ADD = "+";
	 
	/**
	 * Get index of child node according to specified query.
	 * Format of query:
	 *  - Query has format A=FOO and B=KHHAA ... or is a numeric index
	 *  - Index is delimited between 1 and number of children
	 *  - If write is true then index can be bigger than number of children, 
	 *    then "null" nodes are appended. If otherwise write=false and index
	 *    is bigger than number of children then -1 is returned.
	 *  - If "+" is specified then a new "null" node is appended (only if write is true).
	 *  
	 * @param   wrapperParent   Node whose children are searched.
	 * @param   query  String specifying format of query
	 * @param   write  Flag specifying that "null" nodes can be appended to the parent at positions that are
	 *                 bigger then the number of children.
	 * @param   itemXclass Xclass of node created if no child matches the query and write is true.
	 * @return Index according to the supplied query.
	 */
	private int getListIndex(Element wrapperParent,String query,boolean write,String itemXclass) throws Exception{
		if(query.equals(OPERATOR_ADD)){
			if(!write) return -1;
			wrapperParent.addContent(getNullNode("x"));
			return wrapperParent.getChildren().size() - 1;
		}
			
		if(query.charAt(0) == '@') query = query.substring(1);
		
		//Determine what kind of index is specified a) numeric, b) with comparison
		if(query.indexOf('=') == -1){ //Numeric
			final int indexN = Integer.parseInt(query) - 1;
			final int size = wrapperParent.getChildren().size();
			if(indexN < size) return indexN;
			
			if(write && indexN >= 0){
				for(int i = size; i <= indexN; i++)
					wrapperParent.addContent(getNullNode("x"));
				return indexN;
			}
			else
				return -1;
		}
		else{ //With comparison
		
			final Map<String,String> queryTexts = parseQuery(query);

			int i = -1;
			mainloop:
			for(Object child: wrapperParent.getChildren()){
				Element child2 = ((Element)child);
				i++;
				final String childXclass = child2.getAttributeValue("xclass");
				// Children whose xclass is "null" never match a query.
				if("null".equals(childXclass)) continue mainloop;
	
				for(Map.Entry<String, String> entry: queryTexts.entrySet()){
					String fieldName = entry.getKey();
					String fieldStringValue = entry.getValue();
					String objValue = child2.getChildText(fieldName);
					// A field missing from the XML counts as its default value, so queries match
					// the same items as on the Java side.
					if(objValue == null){
						Field field = Xclass.getMappableField(childXclass,fieldName);
						if(field == null) throw new XException("Field "+fieldName+" in class "+childXclass+" not found");
						objValue = Xclass.getDefaultValueAsString(field,childXclass);
					}
					
					// Compares text, not parsed values, so "1.0" does not match "1".
					if(!fieldStringValue.equals(objValue)) continue mainloop;
				}
				return i;
			}
			
			if(!write) return -1;
			
			Element newItem = new Element("x");
			newItem.setAttribute("xclass",itemXclass);
			for(Map.Entry<String, String> entry: queryTexts.entrySet()){
				String fieldName = entry.getKey();
				Field field = Xclass.getMappableField(itemXclass,fieldName);
				if(field == null) throw new XException("Field '"+fieldName+"' not found in class "+itemXclass);
				// New item children are created in query order, with the field's xclass, so later
				// mapping gives them the right types.
				Element fieldEl = new Element(entry.getKey());
				fieldEl.setAttribute("xclass",Xclass.toXclass(field));
				fieldEl.setText(entry.getValue());
				newItem.addContent(fieldEl);
			}
			wrapperParent.addContent(newItem);
			return wrapperParent.getChildren().size() - 1;
		}
	}
	
	/**
	 * Create null node with specified name.
	 */
	private static Element getNullNode(String name){
		Element nullEl = new Element(name);
		nullEl.setAttribute("xclass","null");
		return nullEl;
	}

	/**
	 * Get node in tree specified by path in variable path
	 * @param  root  Root node to be used while tracked of path.
	 * @return Node in tree specified by path given to the method.
	 */
	public Element getFragment(Element root) throws XException{
		return getFragment(root,false);
	}
	
	/**
	 * Parent of the node located by the last getFragment call; null if the path is empty.
	 */
	Element lastNode;
	private Element getFragment(Element root,boolean write) throws XException{
		// A null root gives a fresh detached null node, and the path is never walked.
		if("null".equals(root.getAttributeValue("xclass"))){
			return getNullNode("x");
		}
		
		Element rootEl = root;
		
		try{		
			lastNode = null;	
			if(path.size() == 0) return rootEl;
	
			for(int end = 0;end<path.size();end++){
				String current = path.get(end);
				final boolean last = end == path.size()-1;
				
				lastNode = rootEl;
				
				final String xclass = rootEl.getAttributeValue("xclass");
				final Class cl = Xclass.toClass(xclass);
				
				final String itemXclass; //used in getListIndex if specified current is not found in collection and node is to be created and added
				final Class itemClass; //Used in getObject, if it is needed to access non existing node and node is created
					
				if(cl.isArray() || Xclass.implementsInterface(cl,Collection.class)){
					itemXclass = Xclass.getItemXclass(xclass);
					final int index = getListIndex(rootEl,current,write,itemXclass); //Index of the child to work with
					if(index < 0){
						// When reading, a missing item gives a detached null node, not an
						// exception.
						if(!write) return getNullNode("x");
						else throw new XException("Object was not found for query:"+current);
					}
					
					rootEl = (Element)rootEl.getChildren().get(index);
					
					//If evaluatedNode is "null" and node is accessed but is also modified then it should have the 
					//same xclass as the xclass of the array item, so set "null" to this xclass.
					if(!last && write && "null".equals(rootEl.getAttributeValue("xclass")))
						rootEl.setAttribute("xclass",itemXclass);
				}
				else if(Xclass.implementsInterface(cl,Map.class)){
					throw new XException("XAccess into Map is not supported yet.");
				}
				else{
					String fieldName = current;
					Field field = Xclass.getMappableField(xclass,fieldName);
					if(field == null) throw new XException("Field '"+fieldName+"' not found");
					itemXclass = Xclass.toXclass(field);
					itemClass = Xclass.toClass(itemXclass);
					rootEl = rootEl.getChild(fieldName); 
					
					if(rootEl == null){
						// A missing field node is built from the field's default value. When
						// reading it stays detached and the rest of the path is walked in it;
						// when writing it is attached to the parent.
						Document doc = X2O.mapToDocument(Xclass.getDefaultValue(field,xclass));
						rootEl = doc.getRootElement();
						rootEl.detach();
						rootEl.setName(fieldName);	
						if(!write){
							if(last || "null".equals(rootEl.getAttributeValue("xclass"))) return rootEl;
						}
						else lastNode.addContent(rootEl);
					}
					final String evaluatedXclass = rootEl.getAttributeValue("xclass");
					if(!last){
						// An intermediate node with a "null" or matching xclass gets the declared
						// xclass. A different concrete subclass keeps its own xclass.
						if("null".equals(evaluatedXclass) || itemClass.equals(Xclass.toClass(evaluatedXclass)))
							rootEl.setAttribute("xclass",itemXclass);
					}
				}	
			}
			if(rootEl!=null) return rootEl; 
			else throw new XException("Internal error");
		}
		catch(Exception e){
			throw new XException("Cannot locate fragment ("+path.toString()+")",e);
		}
	}

	Document getFragment(Document doc)throws XException{
		Element frag = getFragment(doc.getRootElement());
		// The result is cloned, because a JDOM element cannot belong to two documents.
		return new Document((Element)frag.clone());	
	}

	/**
	 * Get node in tree specified by path.
	 * @param  root  Root node to be used while tracked of path.
	 * @param  path  Path tracked from top level entity root.
	 * @return Node in tree specified by path given to the method.
	 * @throws XException If node was not located.
	 */
	public static Element getFragment(Element root,String path) throws XException{
		return new XAccess(path).getFragment(root);
	}
	
	/**
	 * Get node in document specified by path.
	 * @param  doc Xml document,
	 * @param  path  Path tracked from top level entity root.
	 * @return Node in tree specified by path given to the method.
	 */
	public static Document getFragment(Document doc,String path) throws XException{
		return new XAccess(path).getFragment(doc);
	}
	

//## setFragment #################################################################################
	
	/**
	 * Assign a copy of fragment val to the node located by the path from root.
	 * If val has xclass equal to DELETE_TOKEN_XCLASS then the located node is removed.
	 * @param  root Top level entity
	 * @param  val Fragment to be set on the path from
	 *         given top level entity root.
	 * @return The root, or the new fragment if the root itself was replaced.
	 * @throws XException If path does not exists in structure topLevel.
	 */
	public Element setFragment(Element root,Element val) throws XException{
		Element value = val;
		Element oldNode = getFragment(root,true);
		// lastNode is read right after getFragment, because the next lookup overwrites it.
		Element parent = lastNode;
		
		if(DELETE_TOKEN_XCLASS.equals(value.getAttributeValue("xclass"))){
			if(parent == null)
				throw new XException("Root node cannot be deleted");
			else{
				parent.removeContent(oldNode);
				return root;
			}	
		}
		
		//Clone so that the given element is not attached to this tree
		value = (Element)value.clone();
		// The new node takes the old node's name, because the element name carries the field name.
		value.setName(oldNode.getName());
		
		if(parent == null) //Replacing root element
			return value;
		
		// Replaces in place so the order of siblings is kept. If the node was only just created,
		// it is appended.
		int i = parent.indexOf(oldNode);
		if(i >= 0){
			parent.removeContent(oldNode);
			parent.addContent(i,value);
		}
		else{
			parent.addContent(value);
		}
		
		return root;
	}
	
	public void setFragment(Document doc,Element value) throws XException{
		Element root = doc.getRootElement();
		root = setFragment(root,value);
		// The root is replaced only when the path was empty.
		if(root == doc.getRootElement()) return;
		doc.setRootElement(root);
	}

	public static Element setFragment(Element rootElement,Element value,String path) throws XException{
		return new XAccess(path).setFragment(rootElement,value);
	}

	public static void setFragment(Document doc,Element value,String path) throws XException{
		new XAccess(path).setFragment(doc,value);
	}
	
	
	/**
	 * Casts object obj to be of type targetType.
	 * @param targetType Class of returned object. Cast does not work for all targetTypes.
	 *				If cast does not work for targetType then obj is returned.
	 */
	public static Object cast(Class targetType,Object obj){
		if(obj == null) return null;
		
		final Class objCl = obj.getClass();
		if(targetType == objCl) return obj;
		
		if(Number.class.isAssignableFrom(objCl)){
			Number num = (Number) obj;
			if(targetType == Double.class || targetType == double.class)
				return num.doubleValue();
			if(targetType == Float.class || targetType == float.class)
				return num.floatValue();
			if(targetType == Long.class || targetType == long.class)
				return num.longValue();
			if(targetType == Integer.class || targetType == int.class)
				return num.intValue();
			if(targetType == Short.class || targetType == short.class)
				return num.shortValue();
			if(targetType == Byte.class || targetType == byte.class)
				return num.byteValue();
		}
		
		return obj;
	}
	
	public XAccess(){}
	
	public XAccess(String path){
		this.path = compilePath(path);
		this.paramPath = path;
	}
}
