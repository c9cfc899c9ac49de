/*
 * Lists the kinds of notification shown to the user, from pre-alert to warnings.
 */
package elverix.nothilfe.helpers;

/**
 * UserNotificationType
 */
public enum UserNotificationType
{
	None,
	PreAlert,
	Alert,
	AfterAlert,
	WarningSms,
	WarningGps,
	WarningInternet,
	WarningEnergyOptimizingOn,
	WarningOk,
	Stop
}
