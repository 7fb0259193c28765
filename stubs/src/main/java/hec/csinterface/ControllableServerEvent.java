// Stand-in for the events a controllable server reports.
package hec.csinterface;

public enum ControllableServerEvent {
	SERVER_STARTED, SERVER_SHUTDOWN
}
