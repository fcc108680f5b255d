/*
 * Names the setup wizard screens that SetupActivity tracks and restores.
 */
package co.nortevo.setup;

/**
 * List available fragments for the assistant.
 */
public enum SetupFragmentsEnum {
	WELCOME, MENU, COUNTRYCODES, ACCOUNT_CONFIRM, ENTER_NUMBER, ECHO_CANCELLER_CALIBRATION
}
