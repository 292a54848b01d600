// Stand-in for the platform's User.
package net.ixralia.user.api;

public class User {

	public String login;

}
