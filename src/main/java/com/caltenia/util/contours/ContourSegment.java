package com.caltenia.util.contours;

/**
 * A line segment forming a part of one isoline.
 * 
 * The start and end point lies within one conrec cell. The start and end do not
 * have any special meaning (the coordinates may be sorted but only because of
 * the way the outer loop cycles though the raster).
 */
public class ContourSegment
{
    /**
     * Fields are final and set only in the constructor, so a segment used as a hash key keeps its
     * hash.
     */
    public final double contourLevel;
    public final double endX;
    public final double endY;
    public final double startX;
    public final double startY;

    /**
     * Creates new segment.
     * 
     * @param startX
     *            x coordinate of the start point
     * @param startY
     *            y coordinate of the start point
     * @param endX
     *            x coordinate of the end point
     * @param endY
     *            y coordinate of the end point
     * @param contourLevel
     *            level of the isoline this segment belongs to
     */
    public ContourSegment(double startX,double startY, double endX, double endY, double contourLevel)
    {
        super();
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.contourLevel = contourLevel;
    }

    
    @Override
    public String toString()
    {
        StringBuilder sb=new StringBuilder();
        sb.append("ContourSegment [(");
        sb.append(this.startX);
        sb.append(", ");
        sb.append(this.startY);
        sb.append("), (");
        sb.append(this.endX);
        sb.append(", ");
        sb.append(this.endY);
        sb.append("), level=");
        sb.append(this.contourLevel);
        sb.append("]");
        return sb.toString();
    }


    
    @Override
    public int hashCode()
    {
        final int prime = 127;
        int result = 1;
        long temp;
        // The hash folds the 64-bit pattern of each coordinate the same way as Long.hashCode, so
        // it agrees with equals, which compares those same bit patterns.
        temp = Double.doubleToLongBits(contourLevel);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(endX);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(endY);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(startX);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(startY);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        return result;
    }


    
    @Override
    public boolean equals(Object obj)
    {
        if(this==obj)
        {
            return true;
        }
        if(obj==null)
        {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain segment.
        if(getClass()!=obj.getClass())
        {
            return false;
        }
        ContourSegment other=(ContourSegment)obj;
        // Bit patterns are compared rather than values, so NaN equals NaN and 0.0 differs from
        // -0.0; this keeps equals consistent with hashCode.
        if(Double.doubleToLongBits(contourLevel)!=Double.doubleToLongBits(other.contourLevel))
        {
            return false;
        }
        if(Double.doubleToLongBits(endX)!=Double.doubleToLongBits(other.endX))
        {
            return false;
        }
        if(Double.doubleToLongBits(endY)!=Double.doubleToLongBits(other.endY))
        {
            return false;
        }
        if(Double.doubleToLongBits(startX)!=Double.doubleToLongBits(other.startX))
        {
            return false;
        }
        if(Double.doubleToLongBits(startY)!=Double.doubleToLongBits(other.startY))
        {
            return false;
        }
        return true;
    }

}
