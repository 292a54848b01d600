// Stand-in for the platform's Member.
package net.ixralia.group.api;

public class Member {

	public String uid;

}
