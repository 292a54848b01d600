/*
 * Runnable walk-through that writes a small domain into a directory backup repository and reads
 * part of it back through the generation lookup. It registers a core server and derives the
 * repository folder from the backup root, that server and part id 1. It then writes users, a
 * group, a mailshare, a resource and an index-only entry, and saves the domain index. Finally it
 * opens the repository again from a generation whose single DIRECTORY part has id 1, which
 * resolves to the same folder.
 */
package net.ixralia.dataprotect.directory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.dataprotect.api.DataProtectGeneration;
import net.ixralia.dataprotect.api.GenerationIndex;
import net.ixralia.dataprotect.api.PartGeneration;
import net.ixralia.dataprotect.api.WorkerDataType;
import net.ixralia.dataprotect.service.BackupPath;
import net.ixralia.directory.api.BaseDirEntry.Kind;
import net.ixralia.directory.api.DirEntry;
import net.ixralia.group.api.Group;
import net.ixralia.group.api.Member;
import net.ixralia.mailshare.api.Mailshare;
import net.ixralia.network.topology.Topology;
import net.ixralia.resource.api.ResourceDescriptor;
import net.ixralia.server.api.Server;
import net.ixralia.user.api.User;

/**
 * Backs up a small domain under the backup root given as argument, then reads some of it back.
 */
public class DirectoryBackupExample {

	static ItemValue<DirEntry> dirEntry(String uid, Kind kind) {
		DirEntry de = new DirEntry();
		de.entryUid = uid;
		de.email = uid + "@example.org";
		de.kind = kind;
		return ItemValue.create(uid, de);
	}

	static ItemValue<Server> server(String uid, String tag) {
		Server server = new Server();
		server.tags = List.of(tag);
		return ItemValue.create(uid, server);
	}

	public static void main(String[] args) throws Exception {
		// args[0] is required, and the property must be set before BackupPath.get reads it below.
		System.setProperty("ixralia.backup.root", args[0]);
		// core() picks the first server tagged bm/core, which here is core1.
		Topology.update(List.of(server("mail1", "mail/imap"), server("core1", "bm/core")));
		// With args[0] set to /tmp/dp, this gives
		// /tmp/dp/core1/bm/core/1/var/backups/ixralia/directory.
		Path folder = Paths.get(BackupPath.get(Topology.get().core(), "bm/core"), "1", "var/backups/ixralia/directory");
		var backup = new DirectoryBackupRepository(folder);
		List<GenerationIndex> index = new ArrayList<>();
		List<Member> members = new ArrayList<>();
		for (String uid : List.of("alice", "bob", "contact")) {
			User user = new User();
			user.login = uid;
			// contact gets the SHARED_MAILBOX kind but is still saved through writeUser.
			Kind kind = uid.equals("contact") ? Kind.SHARED_MAILBOX : Kind.USER;
			backup.writeUser(new RestorableUser(dirEntry(uid, kind), ItemValue.create(uid, user)), index);
			Member member = new Member();
			member.uid = uid;
			members.add(member);
		}
		// subList(0, 2) keeps only alice and bob, so contact is not a member of staff.
		backup.writeGroup(dirEntry("staff", Kind.GROUP), ItemValue.create("staff", new Group()), members.subList(0, 2),
				index);
		Mailshare mailshare = new Mailshare();
		mailshare.name = "Sales";
		backup.writeMailshare(dirEntry("sales", Kind.MAILSHARE), ItemValue.create("sales", mailshare), index);
		ResourceDescriptor room = new ResourceDescriptor();
		room.label = "Meeting room";
		backup.writeResource(dirEntry("room", Kind.RESOURCE), ItemValue.create("room", room), index);
		// carol is only added to the index, and the tests expect no document or folder to be
		// written for such a call.
		backup.writeDirEntry(dirEntry("carol", Kind.USER).value, index);
		// Every write call above appended to index, and this call saves that list as the domain's
		// index.
		backup.writeDomainIndexedEntries("example.org", new DirectoryBackupRepository.IndexedEntries("1", index));
		System.out.println("backed up " + index.size() + " entries into " + folder);

		PartGeneration part = new PartGeneration();
		part.id = 1;
		part.workerDataType = WorkerDataType.DIRECTORY;
		DataProtectGeneration generation = new DataProtectGeneration();
		generation.parts = List.of(part);
		var repo = DirectoryBackupRepository.getRepository(generation);
		// get() throws when the Optional is empty, but bob was written above, so this prints bob.
		System.out.println("user bob: " + repo.getRestorableUser("example.org", "bob").get().item.value.login);
		System.out.println("mailshare: " + repo.getRestorableMailshare("example.org", "sales").get().item.value.name);
		System.out.println("resource: " + repo.getRestorableResource("example.org", "room").get().item.value.label);
		// An unknown uid gives an empty Optional, which prints as Optional.empty.
		System.out.println("unknown uid: " + repo.getRestorableUser("example.org", "nobody"));
	}

}
