/*
 * Checked exception raised by the path-access and mapping code.
 */
package com.caltenia.xplatform;

/**
 * Class that captures exceptions in XGate.
 */
public class XException extends Exception{
	static final long serialVersionUID = 7773838869L;
	
	public XException(String msg){
		super(msg);
	}
	
	public XException(String msg,Throwable e){
		super(msg,e);
	}
		
	/**
	 * Takes the cause's toString as message.
	 */
	public XException(Throwable e){
		super(e.toString(), e);
	}
}
