package com.caltenia.util.geo.rest;

/**
 * Purge options for deleting a coverage store, mapped to their REST parameter values.
 */
public enum CoveragestorePurge {
  NONE {

    @Override
    public String getRestString() {
      return "none";
    }

  },
  METADATA {

	@Override
	public String getRestString() {
		return "metadata";
	}
  	  
  },
  ALL {

    @Override
    public String getRestString() {
      return "all";
    }

  };

  /**
   * Returns the corresponding REST call string for the {@link CoveragestorePurge}'s option.
   * @return the string
   */
  public abstract String getRestString();

  /**
   * Gets a {@link CoveragestorePurge} based on its name. If the name is not found or not matching, {@link CoveragestorePurge#NONE} is returned
   * @param name the name
   * @return the enum
   */
  static CoveragestorePurge getFromString(String name) {
    CoveragestorePurge result = CoveragestorePurge.NONE;
    // A null name throws NullPointerException here; any other unknown value falls through to NONE.
    switch (name) {
	case "none":
	    result = CoveragestorePurge.NONE;
	    break;

	case "metadata":
	    result = CoveragestorePurge.METADATA;
	    break;

	case "all":
	    result = CoveragestorePurge.ALL;
	    break;
    }
    return result;
  }

}
