/*
 * Backup document for a user. Its no-argument constructor lets a JSON reader rebuild it when the
 * user is read back.
 */
package net.ixralia.dataprotect.directory;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.dataprotect.common.backup.RestorableDirEntry;
import net.ixralia.directory.api.DirEntry;
import net.ixralia.user.api.User;

public class RestorableUser extends RestorableDirEntry<User> {

	public RestorableUser() {
	}

	public RestorableUser(ItemValue<DirEntry> dirEntry, ItemValue<User> user) {
		super(dirEntry, user);
	}

}
