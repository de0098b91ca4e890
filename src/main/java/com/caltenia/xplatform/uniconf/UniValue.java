/*
 * Pairs a UniRef with the XML element found at its path: create reads the element from the file,
 * and apply writes it back to the same place.
 */
package com.caltenia.xplatform.uniconf;

import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XAccess;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;

public class UniValue {
	public UniRef ref;
	public Element value;

	public UniValue() {
	}

	public UniValue(UniRef ref, Element value) {
		this.ref = ref;
		this.value = value;
	}

	public String toString() {
		return this.ref + "=" + this.value;
	}

	public static UniValue create(UniRef ref) throws XException, IOException {
		Element root = X2O.loadXML(new File(ref.fileName), false).getRootElement();

		Element part = XAccess.getFragment(root, ref.path);
		return new UniValue(ref, part);
	}

	public void apply() throws XException, IOException {
		File file = new File(this.ref.fileName);
		// The modification time is read before rewriting and set again after saving, so applying a
		// value leaves the file's timestamp unchanged.
		long lastModified = file.lastModified();
		Document doc = X2O.loadXML(file, false);
		XAccess.setFragment(doc, this.value, this.ref.path);
		X2O.saveXML(file, doc);
		file.setLastModified(lastModified);
	}
}
