package com.caltenia.util.contours;

/**
 * getValues() is indexed [x][y]. The first index runs over getGridX() and the second over
 * getGridY().
 */
public interface ConrecData {
	/**
	 * Матрица данных
	 */
	double[][] getValues();

	/**
	 * Координаты столбцов соответствующих первому порядку в {@link #getValues()}
	 */
	double[] getGridX();

	/**
	 * Координаты строк соответсвующих второму порядку в {@link #getValues()}
	 */
	double[] getGridY();

	/**
	 * Список значений, которые являются уровнями, для которых нужно рисовать контуры.
	 * 
	 */
	double[] getContours();
}
