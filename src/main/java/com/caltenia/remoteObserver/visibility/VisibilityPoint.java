/*
 * Holds one view direction, given by elevation and azimuth, with image file names per type,
 * labelled points and a list of VisiblePointsCfg.VPCfg points. The copy constructor and deepClone
 * make copies of the labels and image entries that are not shared with the source, dropping labels
 * that have no coordinates. setVisibility merges label visibility from another array of points
 * that share the same direction, matching angles and label positions within 1e-6.
 */
package com.caltenia.remoteObserver.visibility;

import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg;
import com.caltenia.xplatform.XCfg;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class VisibilityPoint
{
    public Double elevation;

    public Double azimuth;

    public IdealVisibImage[] idealVisibImagePerType;

    public Label[] labels;
    public List<VisiblePointsCfg.VPCfg> aiPoints;

    public VisibilityPoint()
    {

    }

    /**
     * Precondition: v.labels and v.idealVisibImagePerType must be non-null, since both are
     * streamed. aiPoints is not carried over, so the copy starts with it null.
     */
    public VisibilityPoint(VisibilityPoint v)
    {
        this.elevation = v.elevation;
        this.azimuth = v.azimuth;
        // This shared reference is replaced below by an array of copies in which null entries stay
        // null.
        this.idealVisibImagePerType = v.idealVisibImagePerType;
        // Labels failing labelNullCheck are dropped, so the copy can be shorter than the source
        // array.
        Label[] temp = Arrays.stream(v.labels).filter(VisibilityPoint::labelNullCheck).map(Label::new).toArray(Label[]::new);
        this.labels = temp;
        IdealVisibImage[] idealImg = Arrays.stream(v.idealVisibImagePerType).map(ideal -> ideal == null ? null : new IdealVisibImage(ideal)).toArray(IdealVisibImage[]::new);
        this.idealVisibImagePerType = idealImg;
    }

    public VisibilityPoint(Double elevation, Double azimuth)
    {
        this.elevation = elevation;
        this.azimuth = azimuth;
    }

    public void setVisibility(VisibilityPoint[] visibilityPoints)
    {
        // Both angles must match within 1e-6, so azimuth 45.0 matches 45.0000000001. Only the
        // first match is used.
        Optional<VisibilityPoint> point = Arrays.stream(visibilityPoints).filter(v -> Math.abs(v.azimuth - this.azimuth) < 0.000001).filter(v -> Math.abs(v.elevation - this.elevation) < 0.000001).findFirst();
        if(!point.isPresent())
            return;
        // With labels already present, only the visibility string is merged. Each usable incoming
        // label updates the first own label at the same x and y; incoming labels with no
        // counterpart are ignored and none are added.
        if(this.labels != null)
        {
            for(Label labelToCopy : point.get().labels)
            {
                if(!labelNullCheck(labelToCopy))
                    continue;
                Optional<Label> origin = Arrays.stream(this.labels).filter(cfgLabel -> labelNullCheck(cfgLabel) && (Math.abs(cfgLabel.x - labelToCopy.x) < 0.000001 && Math.abs(cfgLabel.y - labelToCopy.y) < 0.000001)).findFirst();
                if(origin.isPresent())
                    origin.get().visibility = labelToCopy.visibility;                        
            }
            return;
        }
        // Without labels of its own, the point takes copies of all labels of the match,
        // unfiltered.
        this.labels = new Label[point.get().labels.length];
        for(int i = 0; i < point.get().labels.length; i++)
        {
            labels[i] = new Label(point.get().labels[i]);
        }
    }

    public void setAiPoints(List<VisiblePointsCfg.VPCfg> points)
    {
        aiPoints = points;
    }

    /**
     * For example, elevation 2.5 and azimuth 90.0 give "2.5-90.0"; a null angle prints as "null".
     */
    public String getName()
    {
        return this.elevation + "-" + this.azimuth;
    }

    public static class IdealVisibImage
    {
        public String type;
        public String imageFileName;

        public IdealVisibImage()
        {
        };

        public IdealVisibImage(IdealVisibImage i)
        {
            this.type = i.type;
            this.imageFileName = i.imageFileName;
        }
    }

    public static class Label extends AbstractPoint
    {

        public String label;

        public String visibility;

        @XCfg(label = "arrow position", nullAllowed = false, restriction = @XCfg.Restriction(enumeration = {
                @XCfg.Enum(key = "noArrow", value = "No arrow"), @XCfg.Enum(key = "left", value = "Left"),
                @XCfg.Enum(key = "right", value = "Right"), @XCfg.Enum(key = "top", value = "Top"),
                @XCfg.Enum(key = "bottom", value = "Bottom")}))
        public String arrowPosition;

        public Double panoramaX;

        public Double panoramaY;

        public Boolean lightSource;

        public Label()
        {

        }

        public Label(Double xx, Double yy, String label, String visibility)
        {
            this.x = xx;
            this.y = yy;
            this.label = label;
            this.visibility = visibility;
        }

        /**
         * types is an array, and its reference is shared with the source rather than duplicated.
         */
        public Label(Label l)
        {
            this.x = l.x;
            this.y = l.y;
            this.label = l.label;
            this.visibility = l.visibility;
            this.dist = l.dist;
            this.types = l.types;
            this.arrowPosition = l.arrowPosition;
            this.longitude = l.longitude;
            this.latitude = l.latitude;
            this.panoramaX = l.panoramaX;
            this.panoramaY = l.panoramaY;
            this.output = l.output;
            this.lightSource = l.lightSource;
        }

        @Override
        public String toString()
        {
            return "Label [label=" + label + ", arrowPosition=" + arrowPosition + ", panoramaX=" + panoramaX + ", panoramaY=" + panoramaY + ", x=" + x + ", y=" + y + ", dist=" + dist + ", latitude=" + latitude + ", longitude=" + longitude + ", types=" + Arrays.toString(types) + "]";
        }
    }

    /**
     * Null elements stay null at the same index.
     */
    public static VisibilityPoint[] deepClone(VisibilityPoint[] points)
    {
        return Arrays.stream(points).map(point -> point == null ? null : new VisibilityPoint(point)).toArray(VisibilityPoint[]::new);
    }

    /**
     * Labels failing this are skipped both when copying and when merging in setVisibility.
     */
    private static boolean labelNullCheck(Label label)
    {
        if(label == null || label.x == null || label.y == null)
        {
            return false;
        }
        return true;
    }

}
