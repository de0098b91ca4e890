/*
 * Builds a Filter; the implementations here read their settings from public fields.
 */
package com.caltenia.util.watch;

public interface FilterBuilder
{
	Filter build();
}
