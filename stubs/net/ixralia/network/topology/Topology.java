// Stand-in for the platform's Topology: the installation's servers, set by the program that embeds the library.
package net.ixralia.network.topology;

import java.util.List;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.container.model.ItemValue;
import net.ixralia.server.api.Server;
import net.ixralia.server.api.TagDescriptor;

public record Topology(List<ItemValue<Server>> servers) {

	private static Topology current = new Topology(List.of());

	public static void update(List<ItemValue<Server>> servers) {
		current = new Topology(servers);
	}

	public static Topology get() {
		return current;
	}

	public ItemValue<Server> core() {
		String tag = TagDescriptor.bm_core.getTag();
		return servers.stream().filter(s -> s.value.tags.contains(tag)).findFirst()
				.orElseThrow(() -> new ServerFault("No server is tagged " + tag));
	}

}
