/*
 * Sums the signed simulation-minus-measurement error over items no filter rejects, and reports the
 * total and its ratio to the measurement sum. The map is preset to NaN for both advertised keys
 * before any input check.
 */
package com.caltenia.util.math.corelation;

import java.util.HashMap;
import java.util.Map;

public class AccDiffSimulationCalculator implements StatisticCalculator {
	public static final String SIM_ACC_DIFF = "AccDiff"; // accumulated error
	public static final String SIM_REL_DIFF = "RelDiff";
	public static final String SIM_SUM_REC = "SumRec"; // sum of measurements
	public static final String SIM_SUM_SIM = "SumSim"; // sum of simulations

	/**
	 * Lists only the two difference keys; the two sum keys are put in the result map but not named
	 * here.
	 */
	public String[] getStatisticNames() {
		return new String[] { SIM_ACC_DIFF, SIM_REL_DIFF };
	}

	public Map<String, Double> calculateStat(StatisticTimeserie ts,
			StatisticFilter filter) {
		return calculateWithFilters(ts, new StatisticFilter[] { filter });
	}

	public Map<String, Double> calculateWithFilters(StatisticTimeserie ts,
			StatisticFilter[] filters) {
		Map<String, Double> stats = new HashMap<String, Double>();
		stats.put(SIM_ACC_DIFF, Double.NaN);
		stats.put(SIM_REL_DIFF, Double.NaN);
		if (ts == null || ts.data == null)
			return stats;

		double v = 0d;
		double recordSum = 0d;
		double simulSum = 0d;
		for (StatisticTimeserie.Item i : ts.data) {
			if (i == null)
				continue;
			if (filters != null) {
				boolean filtered = false;
				for (StatisticFilter f : filters) {
					if (f != null && f.isFiltered(i)) {
						filtered = true;
						break;
					}
				}
				if (filtered)
					continue;
			}
			v = v + (i.simulation - i.measurement);
			recordSum += i.measurement;
			simulSum += i.simulation;
		}
		stats.put(SIM_ACC_DIFF, v);
		// With a zero measurement sum the relative value stays NaN; errors 2 and -1 over
		// measurements 10 and 30 give a total of 1 and a ratio of 1/40 = 0.025.
		if (recordSum != 0d) {
			stats.put(SIM_REL_DIFF, v / recordSum);
		}
		stats.put(SIM_SUM_REC, recordSum);
		stats.put(SIM_SUM_SIM, simulSum);

		return stats;
	}
}
