/*
 * An enum with no constants; PresenceModel.setActivity takes it as its first argument.
 */
package co.nortevo.core;

public enum PresenceActivityType {
}
