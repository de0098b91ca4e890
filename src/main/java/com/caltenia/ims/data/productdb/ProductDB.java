package com.caltenia.ims.data.productdb;

import java.util.Collections;
import java.util.List;

/**
 * A database of products (data files kept with their metadata). The product databases live in
 * the product-database subsystem, which this tree does not hold: here there are none.
 */
public abstract class ProductDB {

	/**
	 * The product databases of this installation.
	 */
	public static List<ProductDB> getDBs() {
		// Always empty and immutable, so loops over the databases do nothing and adding throws
		// UnsupportedOperationException.
		return Collections.emptyList();
	}

	/**
	 * Deletes the products older than the database keeps them.
	 */
	public abstract void deleteOldData() throws ProductDBException;
}
