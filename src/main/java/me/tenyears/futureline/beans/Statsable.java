/*
 * Contract for items that expose and accept a Stats object of counters.
 */
package me.tenyears.futureline.beans;

public interface Statsable {
	Stats getStats();
	void setStats(Stats stats);
}
