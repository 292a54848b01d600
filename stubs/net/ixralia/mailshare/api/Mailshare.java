// Stand-in for the platform's Mailshare.
package net.ixralia.mailshare.api;

public class Mailshare {

	public String name;

}
