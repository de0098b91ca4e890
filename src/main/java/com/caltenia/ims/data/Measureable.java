/*
 * Value access that DoubleElement implements by reflection on its public fields.
 */
package com.caltenia.ims.data;

public interface Measureable {
	public boolean set(Object value);

	public Object get();

	/**
	 * DoubleElement returns false rather than throwing when the field cannot be set.
	 */
	public boolean setParameter(String name, Object value);
}
