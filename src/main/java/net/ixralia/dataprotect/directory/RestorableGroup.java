/*
 * A group's backup document: the group entry and item as in RestorableDirEntry, plus its member
 * list, which is serialized alongside them as a members array.
 */
package net.ixralia.dataprotect.directory;

import java.util.List;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.dataprotect.common.backup.RestorableDirEntry;
import net.ixralia.directory.api.DirEntry;
import net.ixralia.group.api.Group;
import net.ixralia.group.api.Member;

public class RestorableGroup extends RestorableDirEntry<Group> {

	public List<Member> members;

	public RestorableGroup(ItemValue<DirEntry> dirEntry, ItemValue<Group> group, List<Member> members) {
		super(dirEntry, group);
		this.members = members;
	}

}
