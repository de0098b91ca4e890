/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.referencing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.crs.DefaultProjectedCRS;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * Coordinate reference systems by EPSG code (4326, 3857, 3832) or from WKT, and the transforms
 * from geographic coordinates to a projection.
 */
public final class CRS {

    private CRS() {
    }

    private static DefaultGeographicCRS wgs84(boolean latitudeFirst) {
        return new DefaultGeographicCRS("WGS 84", 4326, 6378137.0, 298.257223563, latitudeFirst);
    }

    /**
     * Only the three codes below decode, and any other code throws a FactoryException, whereas
     * GeoTools looks the code up in its EPSG database.
     */
    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        Map<String, Double> params = new HashMap<String, Double>();
        switch (code.toUpperCase()) {
            case "EPSG:4326":
                return wgs84(true);
            case "EPSG:3857":
                return new DefaultProjectedCRS("WGS 84 / Pseudo-Mercator", 3857, wgs84(false), "Popular_Visualisation_Pseudo_Mercator", params);
            case "EPSG:3832":
                params.put("central_meridian", 150.0);
                return new DefaultProjectedCRS("WGS 84 / PDC Mercator", 3832, wgs84(false), "Mercator_1SP", params);
            default:
                throw new FactoryException("No code " + code);
        }
    }

    /**
     * A WKT element: its keyword and its arguments (strings, numbers, elements).
     */
    private static class Element {
        final String keyword;
        final List<Object> args = new ArrayList<Object>();

        Element(String keyword) {
            this.keyword = keyword;
        }

        Element child(String kw) {
            for (Object o : args) {
                if (o instanceof Element && ((Element) o).keyword.equalsIgnoreCase(kw)) {
                    return (Element) o;
                }
            }
            return null;
        }

        int authority() {
            Element auth = child("AUTHORITY");
            return auth == null || !"EPSG".equals(auth.args.get(0)) ? 0 : Integer.parseInt((String) auth.args.get(1));
        }
    }

    private static Element parse(String wkt, int[] pos) throws FactoryException {
        int open = wkt.indexOf('[', pos[0]);
        if (open < 0) {
            throw new FactoryException("Not WKT: " + wkt);
        }
        Element e = new Element(wkt.substring(pos[0], open).trim());
        pos[0] = open + 1;
        while (true) {
            char c = wkt.charAt(pos[0]);
            if (c == ']') {
                pos[0]++;
                return e;
            } else if (c == ',' || Character.isWhitespace(c)) {
                pos[0]++;
            } else if (c == '"') {
                int end = wkt.indexOf('"', pos[0] + 1);
                e.args.add(wkt.substring(pos[0] + 1, end));
                pos[0] = end + 1;
            } else {
                int end = pos[0];
                while (",[]".indexOf(wkt.charAt(end)) < 0) {
                    end++;
                }
                String token = wkt.substring(pos[0], end).trim();
                if (wkt.charAt(end) == '[') {
                    e.args.add(parse(wkt, pos));
                } else {
                    try {
                        e.args.add(Double.valueOf(token));
                    } catch (NumberFormatException notNumber) {
                        e.args.add(token);
                    }
                    pos[0] = end;
                }
            }
        }
    }

    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        try {
            Element root = parse(wkt, new int[] { 0 });
            Element geog = "GEOGCS".equalsIgnoreCase(root.keyword) ? root : root.child("GEOGCS");
            Element spheroid = geog.child("DATUM").child("SPHEROID");
            DefaultGeographicCRS base = new DefaultGeographicCRS((String) geog.args.get(0), geog.authority(),
                    (Double) spheroid.args.get(1), (Double) spheroid.args.get(2), false);
            if (root == geog) {
                return base;
            }
            Map<String, Double> params = new HashMap<String, Double>();
            for (Object o : root.args) {
                if (o instanceof Element && "PARAMETER".equalsIgnoreCase(((Element) o).keyword)) {
                    params.put(((String) ((Element) o).args.get(0)).toLowerCase(), (Double) ((Element) o).args.get(1));
                }
            }
            return new DefaultProjectedCRS((String) root.args.get(0), root.authority(), base,
                    (String) root.child("PROJECTION").args.get(0), params);
        } catch (RuntimeException e) {
            throw new FactoryException("Bad WKT: " + e);
        }
    }

    /**
     * From geographic coordinates to a projection, or between equal systems.
     */
    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target) throws FactoryException {
        // The check is on identity, so two CRS objects that are equal but distinct do not match;
        // for example, two separate decode("EPSG:4326") calls reach the exception below. GeoTools
        // compares systems by their content and finds transforms between most pairs, not only from
        // geographic to projected.
        if (source == target) {
            return (src, dst) -> {
                dst.setOrdinate(0, src.getOrdinate(0));
                dst.setOrdinate(1, src.getOrdinate(1));
                return dst;
            };
        }
        if (!(source instanceof DefaultGeographicCRS) || !(target instanceof DefaultProjectedCRS)) {
            throw new FactoryException("No transform from " + source.getName() + " to " + target.getName());
        }
        final boolean latFirst = ((DefaultGeographicCRS) source).latitudeFirst;
        final DefaultProjectedCRS projected = (DefaultProjectedCRS) target;
        return (DirectPosition src, DirectPosition dst) -> {
            double[] xy = projected.project(src.getOrdinate(latFirst ? 1 : 0), src.getOrdinate(latFirst ? 0 : 1));
            dst.setOrdinate(0, xy[0]);
            dst.setOrdinate(1, xy[1]);
            return dst;
        };
    }
}
