package com.caltenia.xplatform.uniconf;

import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XAccess;

import java.io.File;

import org.jdom.Document;

/**
 * <br>Title:       Class for loading variable from file and saving value to file
 * 					files must be in XML format
 *
 */
public class UniVar {
	public UniRef rf[];
	public String def;
	public String help;
	public String choices[];
	private String value;

	public UniVar() {
	}

	/**
	 * Arrays are copied, so later changes to the caller's arrays do not affect this variable.
	 */
	public UniVar(UniRef[] rf, String def, String help, String[] choices) {
		if (rf!=null) {
			this.rf=new UniRef[rf.length];
	        System.arraycopy( rf, 0, this.rf, 0, rf.length);
		}
        this.def=def;
        this.help=help;
        if (choices!=null) {
			this.choices=new String[choices.length];
	        System.arraycopy( choices, 0, this.choices, 0, choices.length );
		}//--even here we are going to make a copy
	} 
	
	public void load() {
		try {
			// Reads only from the first reference; rf must be non-null and non-empty. Errors are
			// printed and value is left unchanged.
			Document doc=X2O.loadXML(new File(rf[0].fileName),false);
			this.value=XAccess.getStringFragment(doc, rf[0].path);
		} catch (Exception e) {
			System.out.println(rf[0]+" not loaded");
			e.printStackTrace();
		}
	}

	/**
	 * @return false when a reference was not saved
	 */
	public boolean save() {//it saved all elements, not a first only
		Document doc;
		boolean saved=true;
		// Writes the same value to every reference in order; a failing reference is reported and
		// the later ones are still written.
		for (int i=0;i<rf.length;i++) {
			try {
				doc=X2O.loadXML(new File(rf[i].fileName),false);
				XAccess.setStringFragment(doc, this.value, rf[i].path);
				X2O.saveXML(new File(rf[i].fileName), doc);
			} catch (Exception e) {
				System.out.println(rf[i]+" not saved");
				e.printStackTrace();
				saved=false;
			}
		}
		return saved;
	}

	public void setValue(String value) {
		this.value=value;
	}

	public String getValue() {
		return value;  
	}

	public String toString() {
		return rf[0].fileName+"@"+rf[0].path+" = "+value;
	}
}
