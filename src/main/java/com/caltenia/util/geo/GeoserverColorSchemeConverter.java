/*
 * Parses GeoServer color map entry lines into color/quantity pairs and renders them as a GDAL DEM
 * color scheme with hard color steps. The constructor parses right away, so bad input fails when
 * the object is built rather than when it is rendered. Each line needs color="..." and
 * quantity="..." in double quotes; single-quoted attributes do not match. The color goes through
 * java.awt.Color.decode and the quantity through Double.valueOf, so badly formed values raise
 * NumberFormatException.
 */
package com.caltenia.util.geo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoserverColorSchemeConverter {

  public static class ColorItem {
    private Color color;
    private double quantity;
    
    public ColorItem(Color color, double quantity) {
      this.color = color;
      this.quantity = quantity;
    }
  }
  
  private final List<ColorItem> colorItems;
  
  public GeoserverColorSchemeConverter(List<String> lines) {
    this.colorItems = parse(lines);
  }

  private List<ColorItem> parse(List<String> lines) {
    // matches() must cover the whole line, and the greedy leading ".*" means that if an attribute
    // appears twice, the last one wins.
    Pattern colorPattern = Pattern.compile(".*color=\"([^\"]+)\".*");
    Pattern quantityPattern = Pattern.compile(".*quantity=\"([^\"]+)\".*");
    
    List<ColorItem> result = new ArrayList<>();
    for (String line : lines) {
      Matcher colorMatcher = colorPattern.matcher(line);
      if (!colorMatcher.matches()) {
        throw new IllegalArgumentException();
      }
      String colorStr = colorMatcher.group(1);

      Matcher quantityMatcher = quantityPattern.matcher(line);
      if (!quantityMatcher.matches()) {
        throw new IllegalArgumentException();
      }
      String quantityStr = quantityMatcher.group(1);
      
      result.add(new ColorItem(Color.decode(colorStr), Double.valueOf(quantityStr)));
    }
    
    // At least three entries are required; fewer lines, including an empty list, are rejected.
    if (result.size() < 3) {
      throw new IllegalArgumentException();
    }
    
    return result;
  }
  
  /**
   * For items (0, red) and (10, blue), the output is "0.0 255 0 0 255", "0.001 0 0 255 255", "10.0
   * 0 0 255 255", and then the nv line. Alpha is always 255.
   */
  public String toGdalDemScheme() {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < colorItems.size(); i++) {
      Color color = colorItems.get(i).color;
      buf.append(colorItems.get(i).quantity).append(" ")
          .append(color.getRed()).append(" ")
          .append(color.getGreen()).append(" ")
          .append(color.getBlue()).append(" ")
          .append("255").append("\n");
      // the next color starts right after this quantity, giving discrete color steps
      if (i < colorItems.size() - 1) {
        Color nextColor = colorItems.get(i+1).color;
        buf.append(colorItems.get(i).quantity + 0.001).append(" ")
            .append(nextColor.getRed()).append(" ")
            .append(nextColor.getGreen()).append(" ")
            .append(nextColor.getBlue()).append(" ")
            .append("255").append("\n");
      }
    }
    // The "nv" entry gives no-data cells transparent black (alpha 0).
    buf.append("nv 0 0 0 0\n");
    return buf.toString();
  }
   
}
