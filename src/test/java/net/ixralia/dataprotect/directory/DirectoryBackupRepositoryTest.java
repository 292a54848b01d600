/*
 * Exercises DirectoryBackupRepository against a fresh JUnit temporary folder. Each write method
 * must return the entry's file name and append a GenerationIndex, and each reader must bring the
 * item back. A single readable copy in the domain zip must win over the JSON file, and
 * getRepository must resolve the folder of the right generation part. The shared index list starts
 * empty in every test because JUnit creates a new instance per test method, while the last test
 * changes the backup root property and the global Topology.
 */
package net.ixralia.dataprotect.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.dataprotect.api.DataProtectGeneration;
import net.ixralia.dataprotect.api.GenerationIndex;
import net.ixralia.dataprotect.api.PartGeneration;
import net.ixralia.dataprotect.api.WorkerDataType;
import net.ixralia.directory.api.BaseDirEntry.Kind;
import net.ixralia.directory.api.DirEntry;
import net.ixralia.group.api.Group;
import net.ixralia.group.api.Member;
import net.ixralia.mailshare.api.Mailshare;
import net.ixralia.network.topology.Topology;
import net.ixralia.resource.api.ResourceDescriptor;
import net.ixralia.server.api.Server;
import net.ixralia.user.api.User;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryBackupRepositoryTest {

	@TempDir
	Path root;
	final List<GenerationIndex> index = new ArrayList<>();

	/**
	 * The path prefix d1 matches the domain passed to the readers and the d1.zip archive built by
	 * zip().
	 */
	static ItemValue<DirEntry> dirEntry(String uid, Kind kind) {
		DirEntry de = new DirEntry();
		de.entryUid = uid;
		de.kind = kind;
		de.path = "d1/" + uid;
		return ItemValue.create(uid, de);
	}

	DirectoryBackupRepository writeUser(String login) throws IOException {
		User user = new User();
		user.login = login;
		var repo = new DirectoryBackupRepository(root);
		var restorable = new RestorableUser(dirEntry("u1", Kind.USER), ItemValue.create("u1", user));
		// The returned name is the uid plus .json, relative to the root.
		assertEquals("u1.json", repo.writeUser(restorable, index));
		return repo;
	}

	/**
	 * Arguments alternate entry name and JSON text, and each call rewrites d1.zip, replacing the
	 * previous archive.
	 */
	void zip(String... namesAndJson) throws IOException {
		try (var out = new ZipOutputStream(Files.newOutputStream(root.resolve("d1.zip")))) {
			for (int i = 0; i < namesAndJson.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndJson[i]));
				out.write(namesAndJson[i + 1].getBytes());
			}
		}
	}

	/**
	 * JSON shaped like a RestorableUser for uid u1 with the given login.
	 */
	static String zippedUser(String login) {
		return "{\"dirEntry\":{\"uid\":\"u1\"},\"item\":{\"uid\":\"u1\",\"value\":{\"login\":\"" + login + "\"}}}";
	}

	JsonNode json(String file) throws IOException {
		return new ObjectMapper().readTree(root.resolve(file).toFile());
	}

	@Test
	void userIsWrittenIndexedAndReadBack() throws Exception {
		var repo = writeUser("alice");
		assertEquals("u1", index.getFirst().entryUid());
		assertEquals("alice", repo.getRestorableUser("d1", "u1").get().item.value.login);
	}

	@Test
	void mailshareIsWrittenIndexedAndReadBack() throws Exception {
		var repo = new DirectoryBackupRepository(root);
		Mailshare ms = new Mailshare();
		ms.name = "sales";
		assertEquals("m1.json", repo.writeMailshare(dirEntry("m1", Kind.MAILSHARE), ItemValue.create("m1", ms), index));
		assertEquals(Kind.MAILSHARE, index.getFirst().kind());
		assertEquals("sales", repo.getRestorableMailshare("d1", "m1").get().item.value.name);
	}

	@Test
	void resourceIsWrittenIndexedAndReadBack() throws Exception {
		var repo = new DirectoryBackupRepository(root);
		ResourceDescriptor rd = new ResourceDescriptor();
		rd.label = "room";
		assertEquals("r1.json", repo.writeResource(dirEntry("r1", Kind.RESOURCE), ItemValue.create("r1", rd), index));
		assertEquals("d1/r1", index.getFirst().path());
		assertEquals("room", repo.getRestorableResource("d1", "r1").get().item.value.label);
	}

	@Test
	void groupIsWrittenWithItsMembers() throws Exception {
		Member member = new Member();
		member.uid = "u1";
		assertEquals("g1.json", new DirectoryBackupRepository(root).writeGroup(dirEntry("g1", Kind.GROUP),
				ItemValue.create("g1", new Group()), List.of(member), index));
		assertEquals("g1", index.getFirst().entryUid());
		assertEquals("u1", json("g1.json").path("members").path(0).path("uid").asText());
	}

	@Test
	void dirEntryIsIndexedWithoutFileAndDomainIndexIsWritten() throws Exception {
		var repo = new DirectoryBackupRepository(root.resolve("repo"));
		repo.writeDirEntry(dirEntry("x1", Kind.USER).value, index);
		// Indexing an entry on its own creates no folder, so the repository root is still absent.
		assertFalse(Files.exists(root.resolve("repo")));
		repo.writeDomainIndexedEntries("d1", new DirectoryBackupRepository.IndexedEntries("1", index));
		// The domain index lands in ___d1.json, with the index records under entries.
		assertEquals("x1", json("repo/___d1.json").path("entries").path(0).path("entryUid").asText());
	}

	@Test
	void zipCopyWinsOverJson() throws Exception {
		var repo = writeUser("json");
		// The archive copy at a/u1.json says zip while u1.json says json, and the test expects the
		// zip copy to be read.
		zip("a/u1.json", zippedUser("zip"));
		assertEquals("zip", repo.getRestorableUser("d1", "u1").get().item.value.login);
		// The mailshare JSON is written by hand here, and the zip copy still overrides it.
		Files.writeString(root.resolve("m1.json"), "{\"item\":{\"value\":{\"name\":\"json\"}}}");
		zip("a/m1.json", "{\"item\":{\"value\":{\"name\":\"zip\"}}}");
		assertEquals("zip", repo.getRestorableMailshare("d1", "m1").get().item.value.name);
	}

	@Test
	void zeroOrTwoZipCopiesFallBackToJsonAndCorruptCopyIsSkipped() throws Exception {
		var repo = writeUser("json");
		// With zero matches, because the archive holds only u2, the JSON copy is used.
		zip("a/u2.json", zippedUser("other"));
		assertEquals("json", repo.getRestorableUser("d1", "u1").get().item.value.login);
		// Two matching copies also fall back to JSON, even when they are identical.
		zip("a/u1.json", zippedUser("zip"), "b/u1.json", zippedUser("zip"));
		assertEquals("json", repo.getRestorableUser("d1", "u1").get().item.value.login);
		// The broken copy is skipped, which leaves exactly one readable match, and that match
		// wins.
		zip("a/u1.json", "{", "b/u1.json", zippedUser("zip"));
		assertEquals("zip", repo.getRestorableUser("d1", "u1").get().item.value.login);
	}

	@Test
	void unknownUidAndMissingRootGiveEmpty() throws Exception {
		var repo = writeUser("json");
		assertTrue(repo.getRestorableUser("d1", "nobody").isEmpty());
		assertTrue(repo.getRestorableMailshare("d1", "nobody").isEmpty());
		assertTrue(repo.getRestorableResource("d1", "nobody").isEmpty());
		// A root that was never created gives empty results rather than an exception.
		var missing = new DirectoryBackupRepository(root.resolve("missing"));
		assertTrue(missing.getRestorableUser("d1", "u1").isEmpty());
		assertTrue(missing.getRestorableMailshare("d1", "u1").isEmpty());
		assertTrue(missing.getRestorableResource("d1", "u1").isEmpty());
	}

	static DataProtectGeneration generation(WorkerDataType... types) {
		var gen = new DataProtectGeneration();
		gen.parts = new ArrayList<>();
		for (WorkerDataType type : types) {
			var part = new PartGeneration();
			// Ids are 1-based in argument order, so (DIRECTORY_LEGACY, DIRECTORY) gives ids 1 and
			// 2.
			part.id = gen.parts.size() + 1;
			part.workerDataType = type;
			gen.parts.add(part);
		}
		return gen;
	}

	Path repositoryRoot(DataProtectGeneration gen) {
		var repo = DirectoryBackupRepository.getRepository(gen);
		// Returns null when getRepository returns null.
		return repo == null ? null : repo.repositoryPath.rootPath();
	}

	@Test
	void getRepositoryFindsTheDirectoryPartFolder() throws Exception {
		// This JVM-wide property stays set after the test ends.
		System.setProperty("ixralia.backup.root", root.toString());
		Server other = new Server();
		other.tags = List.of("mail/imap");
		Server core = new Server();
		core.tags = List.of("bm/core");
		Topology.update(List.of(ItemValue.create("other", other), ItemValue.create("core", core)));
		// core() picks the server with uid core, so the part folders live under root/core/bm/core.
		Path base = root.resolve("core/bm/core");
		Files.createDirectories(base.resolve("1/var/backups/ixralia/directory"));
		// Only folder 1 exists, but the DIRECTORY part has id 2: the lookup does not fall back to
		// the legacy part and gives null.
		assertNull(repositoryRoot(generation(WorkerDataType.DIRECTORY_LEGACY, WorkerDataType.DIRECTORY)));
		Files.createDirectories(base.resolve("2/var/backups/ixralia/directory"));
		assertEquals(base.resolve("2/var/backups/ixralia/directory"),
				repositoryRoot(generation(WorkerDataType.DIRECTORY_LEGACY, WorkerDataType.DIRECTORY)));
		// With only a legacy part, the folder of its id 1 is used.
		assertEquals(base.resolve("1/var/backups/ixralia/directory"),
				repositoryRoot(generation(WorkerDataType.DIRECTORY_LEGACY)));
		// A generation with no parts gives null.
		assertNull(repositoryRoot(generation()));
		Topology.update(List.of());
		// With no servers there is no core server, and the lookup is expected to give null instead
		// of throwing.
		assertNull(repositoryRoot(generation(WorkerDataType.DIRECTORY_LEGACY)));
	}

}
