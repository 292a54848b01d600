// Stand-in for the platform's ResourceDescriptor.
package net.ixralia.resource.api;

public class ResourceDescriptor {

	public String label;

}
