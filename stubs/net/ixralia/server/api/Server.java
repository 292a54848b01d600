// Stand-in for the platform's Server.
package net.ixralia.server.api;

import java.util.List;

public class Server {

	public List<String> tags;

}
