/*
 * Marker type for the stats handed to callStatsUpdated; it declares no members.
 */
package co.nortevo.core;

public interface LinphoneCallStats {
}
