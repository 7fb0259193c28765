// Stand-in for the listener of a controllable server's events.
package hec.csinterface;

public interface ControllableServerListener {
	void fireEvent(ControllableServerEvent event);
}
