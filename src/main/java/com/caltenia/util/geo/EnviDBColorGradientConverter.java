/*
 * Turns a color gradient, a list of colors plus the break values between them, into text for three
 * map tools: GeoServer color map entries, GeoServer contour level literals and a GDAL DEM color
 * text file. Each public method hands a per-entry formatter lambda to formatIntervals.
 * formatIntervals first checks that there is exactly one more color than break value. It then
 * pairs each color, in order, with a break value, after one extra value has been added at the end.
 * Numbers are printed with US symbols and at most one decimal digit.
 */
package com.caltenia.util.geo;

import com.caltenia.envidb.objectiveanalysis.colorgradient.Color;
import com.caltenia.envidb.objectiveanalysis.colorgradient.ColorGradient;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BiFunction;

public class EnviDBColorGradientConverter {
  
  private static final Locale LOCALE = Locale.US;
  
  private final ColorGradient colorGradient;
  /**
   * The "0.#" pattern drops a zero fraction and keeps at most one fractional digit, so 3.0 prints
   * as "3" and 3.75 as "3.8".
   */
  private final DecimalFormat df = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(LOCALE));
  
  public EnviDBColorGradientConverter(ColorGradient colorGradient) {
    this.colorGradient = colorGradient;
  }
  
  public String toGeoserverColorMap(String unit) {
    // Quantity and label use the same formatted value, and the label has the unit appended; 10.0
    // with unit "mm" gives quantity='10' and label "10mm".
    String result = formatIntervals((value, color) -> 
          String.format(LOCALE, "<ColorMapEntry quantity='%s' color='#%02x%02x%02x' label=\"%s%s\" />\n", 
                df.format(value), color.R, color.G, color.B, df.format(value), unit));
    return result;
  }
  
  public String toGeoserverContourLevels() {
    String result = formatIntervals((value, color) -> 
          String.format(LOCALE, "<ogc:Literal>%s</ogc:Literal>\n", df.format(value)));
    return result;
  }
  
  public String toGdalDemTextFile() {
    String result = formatIntervals((value, color) -> 
          String.format(LOCALE, "%s\t%d\t%d\t%d\n", df.format(value), color.R, color.G, color.B));
    return result;
  }

  private String formatIntervals(BiFunction<Double, Color, String> formatter) {
    verifyGradient();
    Double[] intervals = adjustIntervals();
    
    StringBuilder buf = new StringBuilder();
    // After adjustIntervals the value array is as long as the color array, so index i is valid for
    // both.
    for (int i = 0; i < intervals.length; i++) {
      buf.append(formatter.apply(intervals[i], colorGradient.colors[i]));
    }
    return buf.toString();
  }

  private void verifyGradient() {
    // For example, 3 break values need exactly 4 colors.
    if (colorGradient.colors.length != colorGradient.intervals.length + 1) {
      throw new IllegalArgumentException("Colors.length != intervals.length + 1");
    }
  }
    
  // appends an upper bound (twice the last interval) so that every color gets a value
  private Double[] adjustIntervals() {
    Double[] result = Arrays.copyOf(colorGradient.intervals, colorGradient.intervals.length + 1);
    // Intervals [1, 5, 10] become [1, 5, 10, 20]. With an empty intervals array this index is -1
    // and an index exception is thrown.
    result[result.length - 1] = 2 * colorGradient.intervals[colorGradient.intervals.length - 1];
    return result;
  }
     
}
