/*
 * Mean forecast error over absolute values, so opposite signs cannot cancel.
 */
package com.caltenia.util.math;

public class MeanAbsoluteError extends MeanForecastError {
    
    @Override
    public Double processError(Double value) {
        return Math.abs(value.doubleValue());
    }
    
}
