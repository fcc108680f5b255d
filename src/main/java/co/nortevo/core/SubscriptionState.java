/*
 * An enum type that, as written here, declares no constants and no members.
 */
package co.nortevo.core;

public enum SubscriptionState {
}
