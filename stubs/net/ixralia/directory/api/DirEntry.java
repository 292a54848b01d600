// Stand-in for the platform's DirEntry.
package net.ixralia.directory.api;

public class DirEntry extends BaseDirEntry {

	public String path;
	public String dataLocation;

}
