/*
 * Compiles an XSL stylesheet, from a JDOM document or a file path, once into Templates. It then
 * runs that stylesheet on JDOM input and returns JDOM output.
 */
package com.caltenia.xplatform;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * An XSL stylesheet applied to JDOM documents and node lists, with stylesheet parameters.
 */
class XSLTransformer
{
	private final Templates templates;

	XSLTransformer( Document stylesheet ) throws TransformerException
	{
		templates = TransformerFactory.newInstance().newTemplates( new JDOMSource( stylesheet ) );
	}

	XSLTransformer( String path ) throws TransformerException
	{
		templates = TransformerFactory.newInstance().newTemplates( new StreamSource( new File( path ) ) );
	}

	Document transform( Document in, Map<String, ? extends Object> params ) throws TransformerException
	{
		// A new Transformer is made per call, because a Transformer is not safe to share across
		// threads while Templates can be.
		Transformer transformer = templates.newTransformer();
		// Null params means the stylesheet's own parameter defaults apply.
		if( params != null )
			for( Map.Entry<String, ? extends Object> param : params.entrySet() )
				transformer.setParameter( param.getKey(), param.getValue() );
		JDOMResult result = new JDOMResult();
		transformer.transform( new JDOMSource( in ), result );
		return result.getDocument();
	}

	List<?> transform( List<?> nodes ) throws TransformerException
	{
		JDOMResult result = new JDOMResult();
		templates.newTransformer().transform( new JDOMSource( nodes ), result );
		// Returns the raw result nodes, which need not form a document with a single root. No
		// parameters are set on this path.
		return result.getResult();
	}
}
