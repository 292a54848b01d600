// Stand-in for the platform's ServerFault.
package net.ixralia.core.api.fault;

public class ServerFault extends RuntimeException {

	public ServerFault(String message) {
		super(message);
	}

}
