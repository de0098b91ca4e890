/*
 * Holds one wind barbs query, a JTS envelope sector plus a boolean flag, both fixed once by the
 * constructor.
 */
package com.caltenia.util.windbarbs;

import com.vividsolutions.jts.geom.Envelope;

/**
 * Wind barbs query
 * 
 * 
 */
public class WindBarbsQuery {

  public final Envelope sector;
  public final boolean windBarbs;

  public WindBarbsQuery(Envelope sector, boolean windBarbs) {
    this.sector = sector;
    this.windBarbs = windBarbs;
  }
}
