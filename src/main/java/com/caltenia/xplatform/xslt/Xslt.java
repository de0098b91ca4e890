/*
 * Converts between W3C DOM and JDOM so that objects mapped to XML by X2O, and XML files it loads,
 * can be passed in and out as DOM nodes. Each public method works on a JDOM document internally
 * and converts it to or from DOM at the boundary.
 */
package com.caltenia.xplatform.xslt;

import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XAccess;

import java.io.File;
import java.util.Map;

import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Node;

public final class Xslt {
    private Xslt() {
    }

    static Document dom2jdom(org.w3c.dom.Document domDoc) throws Exception {
        return new DOMBuilder().build(domDoc);
    }

    static org.w3c.dom.Document jdom2dom(Document jdomDoc) throws Exception {
        return new DOMOutputter().output(jdomDoc);
    }

    public static Object xml2java( Node node ) throws Exception {
        // The cast needs the argument to be a whole DOM Document; any other node type throws
        // ClassCastException.
        return X2O.mapFromXML(dom2jdom((org.w3c.dom.Document)node));
    }

    public static Node java2xml( Object obj ) throws Exception {
        // Returns the document's first child rather than the document itself.
        return jdom2dom(X2O.mapToDocument(obj)).getFirstChild();
    }

    public static Node java2xml( Object obj, String name ) throws Exception {
        Document jdoc = X2O.mapToDocument(obj);
        // A null name keeps the root name X2O chose; this overload returns the whole document.
        if( name != null )
            jdoc.getRootElement().setName(name);
        return jdom2dom(jdoc);
    }

    public static Node document(String fileName) throws Exception {
        return jdom2dom(X2O.loadXML(new File(fileName)));
    }

    public static Node document(String fileName, String path) throws Exception {
        // The path picks a fragment through XAccess before conversion.
        return jdom2dom(XAccess.getFragment(X2O.loadXML(new File(fileName)),path));
    }

    public static Node document(String fileName, Map<String,? extends Object> params) throws Exception {
        // The params map goes unchanged to X2O.loadXML.
        return jdom2dom(X2O.loadXML(new File(fileName),params));
    }

    public static Node document(String fileName, String path, Map<String,? extends Object> params) throws Exception {
        return jdom2dom(XAccess.getFragment(X2O.loadXML(new File(fileName),params),path));
    }

}
