/*
 * Builds a backup folder as root/serverUid/tag and reads the root property on every call. For
 * example, root /tmp/b, server core1 and tag bm/core give /tmp/b/core1/bm/core.
 */
package net.ixralia.dataprotect.service;

import java.nio.file.Paths;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.server.api.Server;

public class BackupPath {

	public static String get(ItemValue<Server> server, String tag) {
		return Paths.get(System.getProperty("ixralia.backup.root", "/var/backups/ixralia/dp"), server.uid, tag)
				.toString();
	}

}
