// Stand-in for the platform's BaseDirEntry.
package net.ixralia.directory.api;

public class BaseDirEntry {

	public enum Kind {
		USER, SHARED_MAILBOX, GROUP, RESOURCE, MAILSHARE
	}

	public String entryUid;
	public String displayName;
	public String email;
	public Kind kind;

}
