/*
 * Unit tests for the numeric helpers: the forecast error statistics, goodness-of-fit measures over
 * a small filtered time series, local extrema with prominence, the Ellrod index, scalar transforms
 * and their inverses, piecewise linear and bilinear evaluation, the monotone spline and the
 * collinearity test. Each test builds its own input and shares no state with the others. The
 * expected values are worked by hand from that input.
 */
package com.caltenia.util.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltenia.util.interpolation.MonotoneCubicHermiteSpline;
import com.caltenia.util.math.ContinuousStatistics.ContinuousStatisticsMethod;
import com.caltenia.util.math.corelation.AboveMeasurementFilter;
import com.caltenia.util.math.corelation.AccDiffSimulationCalculator;
import com.caltenia.util.math.corelation.AfterDateFilter;
import com.caltenia.util.math.corelation.DailyPeriodFilter;
import com.caltenia.util.math.corelation.MAPE;
import com.caltenia.util.math.corelation.NashSutcliffe;
import com.caltenia.util.math.corelation.Pearson;
import com.caltenia.util.math.corelation.RMSE;
import com.caltenia.util.math.corelation.SeasonalFilter;
import com.caltenia.util.math.corelation.StatisticFilter;
import com.caltenia.util.math.corelation.StatisticTimeserie;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MathTest {

    @Test
    public void forecastErrorStatistics() {
        // The null entry is skipped, leaving 1, -3 and 2: MFE = 0/3 = 0, MAE = 6/3 = 2 and RMSE =
        // sqrt((1 + 9 + 4)/3).
        java.util.List<Double> errors = Arrays.asList(1.0, -3.0, null, 2.0);
        assertEquals(0.0, ContinuousStatistics.createInstance(ContinuousStatisticsMethod.MFE).calculateStatistics(errors), 1e-12);
        assertEquals(2.0, ContinuousStatistics.createInstance(ContinuousStatisticsMethod.MAE).calculateStatistics(errors), 1e-12);
        assertEquals(Math.sqrt(14.0 / 3), ContinuousStatistics.createInstance(ContinuousStatisticsMethod.RMSE).calculateStatistics(errors), 1e-12);
        // For the errors 1 and 2, the sum 3 divided by the MAE 1.5 gives 2.
        assertEquals(3.0 / 1.5, ContinuousStatistics.createInstance(ContinuousStatisticsMethod.TS).calculateStatistics(Arrays.asList(1.0, 2.0)), 1e-12);
        // An empty list yields exactly 0 rather than NaN.
        assertEquals(0.0, ContinuousStatistics.createInstance(ContinuousStatisticsMethod.MAE).calculateStatistics(Arrays.<Double>asList()), 0);
    }

    private static StatisticTimeserie series() {
        // Each row is {measurement, simulation}; the items are one hour apart.
        double[][] ms = { { 1, 1 }, { 2, 2 }, { 3, 4 }, { 10, 30 } };
        StatisticTimeserie ts = new StatisticTimeserie();
        ts.data = new StatisticTimeserie.Item[ms.length];
        for (int i = 0; i < ms.length; i++) {
            ts.data[i] = new StatisticTimeserie.Item();
            ts.data[i].timestamp = i * 3600000L;   // 00:00, 01:00 ... on 1 January 1970
            ts.data[i].measurement = ms[i][0];
            ts.data[i].simulation = ms[i][1];
        }
        return ts;
    }

    @Test
    public void goodnessOfFitWithFilters() {
        StatisticTimeserie ts = series();
        // Drops the item with measurement 10, leaving measurements 1, 2, 3 and simulations 1, 2,
        // 4. NS = 1 - SSE/variance = 1 - 1/2 = 0.5, where the mean measurement is 2, SSE is 0 + 0
        // + 1 and the variance sum is 1 + 0 + 1.
        StatisticFilter dropLast = new AboveMeasurementFilter(5.0, false);
        assertEquals(0.5, new NashSutcliffe().calculateStat(ts, dropLast).get(NashSutcliffe.SIM_NS), 1e-12);
        assertEquals(0.5, NashSutcliffe.calculate(new Double[] { 1.0, 2.0, 3.0 }, new Double[] { 1.0, 2.0, 4.0 }), 1e-12);
        Map<String, Double> rmse = new RMSE().calculateStat(ts, dropLast);
        // The only error is 4 - 3 = 1, so RMSE = sqrt(1/3) over 3 counted items.
        assertEquals(Math.sqrt(1.0 / 3), rmse.get(RMSE.SIM_RMSE), 1e-12);
        assertEquals(3.0, rmse.get(RMSE.SIM_COUNT), 0);
        // The relative errors are 0, 0 and 1/3, and their mean over 3 items is 1/9.
        assertEquals(1.0 / 9, new MAPE().calculateStat(ts, dropLast).get(MAPE.SIM_MAPE), 1e-12);
        assertTrue(new Pearson().calculateStat(ts, dropLast).get(Pearson.SIM_PEARSON) > 0.98);
        // Without a filter all four items count: the differences 0 + 0 + 1 + 20 sum to 21.
        assertEquals(21.0, new AccDiffSimulationCalculator().calculateStat(ts, null).get(AccDiffSimulationCalculator.SIM_ACC_DIFF), 1e-12);

        // items after 01:00 dropped: two are left
        StatisticFilter after = new AfterDateFilter(1970, 1, 1, 1, 0, 0, false);
        assertEquals(2.0, new RMSE().calculateStat(ts, after).get(RMSE.SIM_COUNT), 0);
        // items between 00:30 and 02:30 of each day dropped
        StatisticFilter daily = new DailyPeriodFilter(0, 30, 0, false, 2, 30, 0, false);
        // The items at 01:00 and 02:00 fall inside the period, leaving 00:00 and 03:00.
        assertEquals(2.0, new RMSE().calculateStat(ts, daily).get(RMSE.SIM_COUNT), 0);
        // an included begin at 01:00 is dropped with the period
        assertEquals(3.0, new RMSE().calculateStat(ts, new DailyPeriodFilter(1, 0, 0, true, 2, 0, 0, false)).get(RMSE.SIM_COUNT), 0);
        // a season of the whole of January drops everything
        StatisticFilter season = new SeasonalFilter(1, 1, 0, true, 1, 31, 23, true);
        // The inclusive span from 1 January 00:00 to 31 January 23:00 covers all four hourly
        // items.
        assertEquals(0.0, new RMSE().calculateStat(ts, season).get(RMSE.SIM_COUNT), 0);
        // With no items left, MAPE is NaN rather than 0.
        assertTrue(Double.isNaN(new MAPE().calculateStat(ts, season).get(MAPE.SIM_MAPE)));

        // a missing item is skipped also without a filter
        ts.data[3] = null;
        // The three remaining items are the same set as with `dropLast`, so the count, MAPE, NS
        // and Pearson values repeat the earlier ones.
        assertEquals(3.0, new RMSE().calculateStat(ts, null).get(RMSE.SIM_COUNT), 0);
        assertEquals(1.0 / 9, new MAPE().calculateStat(ts, null).get(MAPE.SIM_MAPE), 1e-12);
        assertEquals(0.5, new NashSutcliffe().calculateStat(ts, null).get(NashSutcliffe.SIM_NS), 1e-12);
        assertTrue(new Pearson().calculateStat(ts, null).get(Pearson.SIM_PEARSON) > 0.98);
    }

    @Test
    public void localExtremaWithProminence() {
        // The grid is the sum of a peak of height +5 centred at (2,2) and a dip of depth -3
        // centred at (6,6).
        double[][] grid = new double[9][9];
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                grid[x][y] = 5 * Math.exp(-((x - 2) * (x - 2) + (y - 2) * (y - 2)) / 2.0)
                        - 3 * Math.exp(-((x - 6) * (x - 6) + (y - 6) * (y - 6)) / 2.0);
            }
        }
        LocalExtremaFinder.Result result = LocalExtremaFinder.find(9, 9, grid);
        // `peek` returns the head of each collection, which is expected to be the centre of each
        // Gaussian.
        LocalExtremaFinder.Extremum max = result.maximums.peek();
        assertEquals(2, max.x);
        assertEquals(2, max.y);
        LocalExtremaFinder.Extremum min = result.minimums.peek();
        assertEquals(6, min.x);
        assertEquals(6, min.y);
    }

    @Test
    public void ellrodIndexOfShearedDeformedWind() {
        int n = 4;
        double[][] u = new double[n][n], v = new double[n][n], uLow = new double[n][n], uUp = new double[n][n];
        double[][] zero = new double[n][n], lower = new double[n][n], upper = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // v stays zero and u grows by 2 for each step in i, while the lower and upper
                // levels differ by 1000 everywhere.
                u[i][j] = 2.0 * i;             // du/dx = 2 per step
                uLow[i][j] = 5.0;
                uUp[i][j] = 25.0;
                lower[i][j] = 1000.0;
                upper[i][j] = 2000.0;
            }
        }
        EllrodIndexCalculator calc = new EllrodIndexCalculator(u, uLow, uUp, v, zero, zero, lower, upper, 1.0);
        // vws = |(25-5)/1000| = 0.02; def = 2; cvg = -2
        assertEquals(0.0, calc.index(1, 1), 1e-12);
        // The product of the shear and deformation terms alone is 0.02 * 2 = 0.04, while the full
        // index at the same point is 0.
        assertEquals(0.02 * 2, EllrodIndexCalculator.vws(uLow, u, uUp, zero, v, zero, upper, lower, 1, 1)
                * EllrodIndexCalculator.def(u, v, 1, 1, 1.0), 1e-12);
        // For this 4x4 input, the array returned by `index()` is expected to have length 2.
        assertEquals(2, calc.index().length);
    }

    @Test
    public void scalarTransformsAndTheirInverses() {
        // The arguments are (add, scale), so 1 * 3 + 2 = 5 and the inverse maps (5 - 2) / 3 back
        // to 1.
        ScalarTransforms.ValuesScaleAndAddTransformer scaleAdd = new ScalarTransforms.ValuesScaleAndAddTransformer(2.0, 3.0);
        assertEquals(5.0, scaleAdd.transform(1.0), 1e-12);
        assertEquals(1.0, scaleAdd.getInverse(true).transform(5.0), 1e-12);
        // Adds first and then scales: (1 + 2) * 3 = 9, and the inverse gives 9 / 3 - 2 = 1.
        ScalarTransforms.ValuesAddAndScaleTransformer addScale = new ScalarTransforms.ValuesAddAndScaleTransformer(2.0, 3.0);
        assertEquals(9.0, addScale.transform(1.0), 1e-12);
        assertEquals(1.0, addScale.getInverse(true).transform(9.0), 1e-12);
        assertEquals(1.0, new ScalarTransforms.ValuesScaleAndAddPrecTransformer(2.0, 3.0).getInverse(true).transform(5.0), 1e-12);
        assertEquals(1.0, new ScalarTransforms.ValuesAddAndScalePrecTransformer(2.0, 3.0).getInverse(true).transform(9.0), 1e-12);
        // The float overload of the inverse gives (14 - 2) / 3 = 4.
        assertEquals(4.0f, scaleAdd.getInverse(true).transform(14.0f), 1e-6f);
        // With true, a zero scale yields no inverse at all.
        assertEquals(null, new ScalarTransforms.ValuesAddAndScaleTransformer(2.0, 0.0).getInverse(true));
        // With false, an inverse is still built, and dividing (5 - 2) by the zero scale gives
        // infinity.
        assertTrue(Double.isInfinite(new ScalarTransforms.ValuesScaleAndAddPrecTransformer(2.0, 0.0).getInverse(false).transform(5.0)));
        // offset 6 and scale 2: 2x + 6 = (x + 3) * 2
        ScalarTransforms.ValueAffineTransform affine = new ScalarTransforms.ValueAffineTransform(6, 2);
        // Applied to 1 this gives 2 * 1 + 6 = 8.
        assertEquals(8.0, new ScalarTransforms.ValuesAddAndScalePrecTransformer(affine).transform(1.0), 1e-12);
        // Converting (x + 3) * 2 back to affine form gives the offset 6.
        assertEquals(6.0, new ScalarTransforms.ValuesAddAndScaleTransformer(3.0, 2.0).getValueAffineTransformCfs(null).dOffset, 1e-12);
    }

    @Test
    public void piecewiseLinearAndBilinear() {
        // Knots at (0,0), (1,2) and (3,2): 0.5 lies on the rising edge and gives 1, 2.0 lies on
        // the flat part and gives 2, and 4.0 is outside the knots and gives 0.
        RealFunctions.PiecewiseLinearFunction f = new RealFunctions.PiecewiseLinearFunction(
                new double[] { 0, 1, 3 }, new double[] { 0, 2, 2 }, true, true);
        assertEquals(1.0, f.evaluate(0.5), 1e-12);
        assertEquals(2.0, f.evaluate(2.0), 1e-12);
        assertEquals(0.0, f.evaluate(4.0), 0);
        // The triangle from 0 to 1 has area 1 and the flat part from 1 to 3 has area 4, giving 5;
        // swapping the bounds flips the sign.
        assertEquals(5.0, f.integrate(0, 3, false), 1e-12);
        assertEquals(-5.0, f.integrate(3, 0, false), 1e-12);
        double[][] data = { { 0, 10 }, { 20, 30 } };
        // The first index of `data` runs along the second coordinate: the centre averages 0, 10,
        // 20 and 30 to 15, and at y = 0 the row {0, 10} gives 5 at x = 0.5.
        assertEquals(15.0, RealFunctions.bilinEval(0.5, 0.5, new double[] { 0, 1 }, new double[] { 0, 1 }, data, false, false, 0, 0), 1e-12);
        assertEquals(5.0, RealFunctions.bilinEval(0.5, 0, new double[] { 0, 1 }, new double[] { 0, 1 }, data, false, false, 0, 0), 1e-12);
    }

    @Test
    public void monotoneSplineStaysMonotone() {
        MonotoneCubicHermiteSpline spline = new MonotoneCubicHermiteSpline();
        // Flat, then steep, then flat data, where an ordinary cubic would overshoot; every sampled
        // value must not decrease and must stay within [0, 5.1].
        spline.setPoints(Arrays.asList(0.0, 1.0, 2.0, 3.0), Arrays.asList(0.0, 0.1, 5.0, 5.1));
        double last = -1;
        for (double x = 0; x <= 3; x += 0.05) {
            double y = spline.interpolate(x);
            assertTrue(y >= last - 1e-12);
            assertTrue(y >= 0 && y <= 5.1 + 1e-12);
            last = y;
        }
        // The spline passes exactly through the knot (2, 5).
        assertEquals(5.0, spline.interpolate(2.0), 1e-12);
        // a falling segment after a rising one: no overshoot above (1, 1)
        spline.setPoints(Arrays.asList(0.0, 1.0, 2.0, 3.0), Arrays.asList(0.0, 1.0, -2.0, -1.0));
        for (double x = 0; x <= 1; x += 0.01) {
            assertTrue(x + ": " + spline.interpolate(x), spline.interpolate(x) <= 1 + 1e-12);
        }
    }

    @Test
    public void colinearPoints() {
        Point2D.Double a = new Point2D.Double(0, 0), b = new Point2D.Double(1, 1);
        // a = (0,0) and b = (1,1): (3,3) lies on their line, and (3,3.1) is off by 0.1 with zero
        // tolerance.
        assertTrue(MathUtil.colinearApprox(a, b, new Point2D.Double(3, 3), 0, 0));
        assertFalse(MathUtil.colinearApprox(a, b, new Point2D.Double(3, 3.1), 0, 0));
        // A point on the same line but between a and b is not accepted.
        assertFalse(MathUtil.colinearApprox(a, b, new Point2D.Double(0.5, 0.5), 0, 0));
        // Tolerances of 0.1 admit the 0.1 offset that was refused above.
        assertTrue(MathUtil.colinearApprox(a, b, new Point2D.Double(3, 3.1), 0.1, 0.1));
    }
}
