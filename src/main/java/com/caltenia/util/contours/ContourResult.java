/*
 * Holds the geometries produced for a contour query and converts them to and from a text form.
 * getConfig writes each isoline, isoband, label and extremum as WKT plus an attribute into a
 * ResultConfig, and resultFromConfig parses such a config back into a new result. An attribute
 * survives the trip when it is a Double, or, for isobands only, a Point that travels as its own
 * WKT string. The query field and the deprecated config lists take no part in either direction.
 */
package com.caltenia.util.contours;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContourResult {
	
	public ContourQuery query;
	
	public Collection<LineString> isolines;
	public Collection<Polygon> isobands;
	public Collection<Point> labels;
	public Collection<Point> extrema;

	public ContourResult() {
	}

	/**
	 * Plain container of public lists, created with empty lists so a fresh config is ready to
	 * fill.
	 */
	public static class ResultConfig {

		public ArrayList<RepresentationItem> isolines = new ArrayList<RepresentationItem>();

		public ArrayList<RepresentationItem> isobands = new ArrayList<RepresentationItem>();

		public ArrayList<RepresentationItem> labels = new ArrayList<RepresentationItem>();

		public ArrayList<RepresentationItem> extrema = new ArrayList<RepresentationItem>();

		@Deprecated
		public ArrayList<RepresentationItem> dangles = new ArrayList<RepresentationItem>();

		@Deprecated
		public ArrayList<RepresentationItem> cutEdges = new ArrayList<RepresentationItem>();

		@Deprecated
		public ArrayList<RepresentationItem> invalidRingLines = new ArrayList<RepresentationItem>();

	}

	/**
	 * Создаёт компактное представление результатов расчёта в виде массива WKT-геометрий и их атрибутов.
	 */
	public ResultConfig getConfig() {

		ResultConfig resultConfig = new ResultConfig();

		toList(isolines, resultConfig.isolines);
		toList(isobands, resultConfig.isobands);
		toList(labels, resultConfig.labels);
		toList(extrema, resultConfig.extrema);

		return resultConfig;
	}

	/**
	 * Clears the target first, so repeated calls do not duplicate items; a null source leaves the
	 * target empty.
	 */
	private static <T extends Geometry> void toList(Collection<T> source, List<RepresentationItem> target) {
		target.clear();
		if (source != null) {
			for (Geometry g : source) {
				target.add(new RepresentationItem(g));
			}
		}
	}

	/**
	 * Восстанавливает результат contoring-а из компактного представления (WKT)
	 */
	public static ContourResult resultFromConfig(ResultConfig resultConfig) {

		ContourResult result = new ContourResult();

		WKTReader wkt = new WKTReader();

		Geometry g;

		// Each collection starts empty even when the config list is null, so the returned result
		// never has null collections.
		result.isolines = new ArrayList<LineString>();
		if (resultConfig.isolines != null) {
			for (RepresentationItem item : resultConfig.isolines) {
				// An item whose WKT fails to parse is reported and skipped; an item that parses to
				// another geometry type is dropped without notice.
				try {
					g = wkt.read(item.representation);
					if (g instanceof LineString) {
						LineString l = (LineString) g;
						if (item.userData instanceof Double) {
							l.setUserData((Double) item.userData);
						}
						result.isolines.add(l);
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		result.isobands = new ArrayList<Polygon>();
		if (resultConfig.isobands != null) {
			for (RepresentationItem item : resultConfig.isobands) {
				try {
					g = wkt.read(item.representation);
					if (g instanceof Polygon) {
						Polygon p = (Polygon) g;
						if (item.userData instanceof Double) {
							p.setUserData((Double) item.userData);
						}
						else if (item.userData instanceof String) {
							Geometry g1 = wkt.read((String) item.userData);
							if (g1 instanceof Point) {
								p.setUserData((Point) g1);
							}
						}
						result.isobands.add(p);
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		result.labels = new ArrayList<Point>();
		if (resultConfig.labels != null) {
			for (RepresentationItem item : resultConfig.labels) {
				try {
					g = wkt.read(item.representation);
					if (g instanceof Point) {
						Point p = (Point) g;
						if (item.userData instanceof Double) {
							p.setUserData((Double) item.userData);
						}
						result.labels.add(p);
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		result.extrema = new ArrayList<Point>();
		if (resultConfig.extrema != null) {
			for (RepresentationItem item : resultConfig.extrema) {
				try {
					g = wkt.read(item.representation);
					if (g instanceof Point) {
						Point p = (Point) g;
						if (item.userData instanceof Double) {
							p.setUserData((Double) item.userData);
						}
						result.extrema.add(p);
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}}
		
		return result;
	}

	public static class RepresentationItem {

		/**
		 * The geometry as WKT text.
		 */
		public String representation;
		/**
		 * A Double, the WKT string of a Point, or null.
		 */
		public Object userData;

		public RepresentationItem() {
			// Do nothing, here to provide default no args consturctor
		}

		/**
		 * Example: a polygon whose user data is a Point at (3, 4) stores that point as its WKT
		 * text, while a Double level is kept as is and any other user data becomes null.
		 */
		public RepresentationItem(Geometry g) {
			WKTWriter wkt = new WKTWriter();
			representation = wkt.write(g);
			Object uData = g.getUserData();
			if (uData instanceof Double) {
				userData = (Double) uData;
			}
			else if (uData instanceof Point) {
				userData = wkt.write((Point) uData);
			}
			else {
				userData = null;
			}
		}

		/**
		 * Same decoding as the isoband loop, for a single item: a Polygon comes back with its
		 * attribute, another geometry type is returned without one, and an unreadable
		 * representation is printed and yields null.
		 */
		public Geometry convertToGeometryPolygon() throws ParseException {
			WKTReader wkt = new WKTReader();
			Geometry g = null;
			try {
				g = wkt.read(representation);
				if (g instanceof Polygon) {
					Polygon p = (Polygon) g;
					if (userData instanceof Double) {
						p.setUserData((Double) userData);
					}
					else if (userData instanceof String) {
						Geometry g1 = wkt.read((String) userData);
						if (g1 instanceof Point) {
							p.setUserData((Point) g1);
						}
					}
					return p;
				}
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
			return g;
		}

	}

}
