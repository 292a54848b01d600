// Stand-in for the platform's Group.
package net.ixralia.group.api;

public class Group {

	public String name;

}
