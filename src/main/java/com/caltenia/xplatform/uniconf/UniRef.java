/*
 * Names one XML fragment by file name and path, with value equality so references can key maps and
 * be grouped per file.
 */
package com.caltenia.xplatform.uniconf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniRef {
	public String fileName;
	public String path;

	public UniRef() {
	}

	public UniRef(String fileName, String path) {
		this.fileName = fileName;
		this.path = path;
	}

	public String toString() {
		return fileName + ":" + path;
	}

	public int hashCode() {
		int out = 47;
		// Each step computes 32 * out + hash, since out is added to out * 31; null fields add 0,
		// which matches equals.
		out += out * 31 + (fileName == null ? 0 : fileName.hashCode());
		out += out * 31 + (path == null ? 0 : path.hashCode());
		return out;
	}

	public boolean equals(Object obj) {
		if ((obj == null) || (!getClass().equals(obj.getClass())))
			return false;
		UniRef o = (UniRef) obj;
		// Two null fields count as equal.
		if (((fileName == null) && (o.fileName == null) || ((fileName != null) && (fileName.equals(o.fileName))))
				&& ((path == null) && (o.path == null) || ((path != null) && (path.equals(o.path)))))
			return true;
		return false;
	}

	public static Map<String, List<UniRef>> groupByFileName(UniRef[] refs) {
		return groupByFileName(Arrays.asList(refs));
	}

	public static Map<String, List<UniRef>> groupByFileName(List<UniRef> refs) {
		Map<String, List<UniRef>> map = new HashMap<String, List<UniRef>>();
		// A null fileName becomes the null key; within each list, references keep their input
		// order.
		for (UniRef ref : refs) {
			List<UniRef> list = map.get(ref.fileName);
			if (list == null) {
				list = new ArrayList<UniRef>();
				map.put(ref.fileName, list);
			}
			list.add(ref);
		}
		return map;
	}
}
