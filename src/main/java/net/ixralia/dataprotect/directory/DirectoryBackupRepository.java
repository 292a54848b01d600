/*
 * Reads and writes directory backups of users, groups, resources and mailshares under one
 * repository root. A single-entry lookup first searches a zip file located from the domain and
 * uid, and keeps the result only when exactly one JSON entry decodes. Otherwise it scans the root
 * for a file named "<uid>.json". Each writer serializes an entry to a storage path named after its
 * directory entry's uid and appends the GenerationIndex that the write returns to the caller's
 * list, and writeDomainIndexedEntries saves such a list for a domain. getRepository finds the
 * repository of one backup generation on the core server, or returns null.
 */
package net.ixralia.dataprotect.directory;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.container.model.ItemValue;
import net.ixralia.core.utils.JsonUtils;
import net.ixralia.dataprotect.api.DataProtectGeneration;
import net.ixralia.dataprotect.api.GenerationIndex;
import net.ixralia.dataprotect.api.PartGeneration;
import net.ixralia.dataprotect.api.WorkerDataType;
import net.ixralia.dataprotect.common.backup.JsonReadWrite;
import net.ixralia.dataprotect.common.backup.RepositoryBackupPath;
import net.ixralia.dataprotect.common.backup.RestorableDirEntry;
import net.ixralia.dataprotect.service.BackupPath;
import net.ixralia.directory.api.BaseDirEntry;
import net.ixralia.directory.api.DirEntry;
import net.ixralia.group.api.Group;
import net.ixralia.group.api.Member;
import net.ixralia.mailshare.api.Mailshare;
import net.ixralia.network.topology.Topology;
import net.ixralia.resource.api.ResourceDescriptor;
import net.ixralia.server.api.Server;
import net.ixralia.server.api.TagDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryBackupRepository {

	/**
	 * Absolute repository location; getRepository rebuilds this same relative tree below a
	 * generation's backup root.
	 */
	public static final Path DEFAULT_PATH = Paths.get("/var/backups/ixralia/directory");
	private static final Logger logger = LoggerFactory.getLogger(DirectoryBackupRepository.class);
	/**
	 * Every read, existence check and storage path in this class resolves against this root.
	 */
	RepositoryBackupPath repositoryPath;
	/**
	 * The TypeReference keeps the generic argument, so Jackson decodes the nested value as a
	 * Mailshare instead of a map; getWriter also uses its type.
	 */
	private static final TypeReference<RestorableDirEntry<Mailshare>> RESTORABLE_DIRENTRY_MAILSHARE_TYPE = new TypeReference<RestorableDirEntry<Mailshare>>() {
	};
	private static final TypeReference<RestorableDirEntry<ResourceDescriptor>> RESTORABLE_DIRENTRY_RESOURCE_TYPE = new TypeReference<RestorableDirEntry<ResourceDescriptor>>() {
	};

	public DirectoryBackupRepository(RepositoryBackupPath repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public DirectoryBackupRepository(Path repositoryPath) {
		this(new RepositoryBackupPath(repositoryPath));
	}

	/**
	 * Directory part of the generation, falling back to the legacy directory part.
	 */
	private static PartGeneration getGenPart(List<PartGeneration> parts) {
		// When several parts share a type, the first in list order wins. When neither type is
		// present, a ServerFault is thrown, which getRepository turns into null.
		return Optional
				.ofNullable(
						parts.stream().filter(p -> p.getWorkerDataType() == WorkerDataType.DIRECTORY).findFirst().orElse(
								parts.stream().filter(p -> p.getWorkerDataType() == WorkerDataType.DIRECTORY_LEGACY)
										.findFirst().orElse(null)))
				.orElseThrow(() -> new ServerFault("Unable to find backup part 'directory'"));
	}

	public static DirectoryBackupRepository getRepository(DataProtectGeneration dpGen) {
		// Any failure here, such as a missing part or a failed topology lookup, is logged with its
		// message only and returned as null, so callers must check for null rather than catch.
		try {
			PartGeneration p = getGenPart(dpGen.parts);
			ItemValue<Server> mgmtServ = Topology.get().core();
			// The path is the core server's backup root, then the part id, then the same relative
			// tree as DEFAULT_PATH. For example, part id 42 gives
			// <root>/42/var/backups/ixralia/directory.
			RepositoryBackupPath repositoryPath = new RepositoryBackupPath(
					Paths.get(BackupPath.get(mgmtServ, TagDescriptor.bm_core.getTag()), String.valueOf(p.id),
							"var/backups/ixralia/directory"));

			// A generation whose directory tree is absent also gives null, never a repository with
			// no entries.
			if (!repositoryPath.exists()) {
				return null;
			}
			return new DirectoryBackupRepository(repositoryPath);
		} catch (Exception e) {
			logger.error("Unable to get backup repository: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * The public getters use this so that a vanished root yields Optional.empty() with a logged
	 * error instead of an I/O exception.
	 */
	private boolean checkRepositoryPath() {
		var res = repositoryPath.exists();
		if (!res) {
			logger.error("Path {} does not exists", repositoryPath.rootPath());
		}
		return res;
	}

	private Optional<RestorableDirEntry<Mailshare>> readZipFilesForRestorableMailshare(String domainUid, String uid)
			throws Exception {

		// Returning null from the map lambda turns the Optional empty, so zero matches or several
		// matches (for example two decodable JSON entries for the uid) count as not found and send
		// the caller to the JSON-file fallback.
		return repositoryPath.getZipFilePathForDirEntry(domainUid, uid).map(zip -> {
			List<RestorableDirEntry<Mailshare>> restorableMs = extractDirEntriesDataFromZip(uid, zip,
					JsonUtils.reader(RESTORABLE_DIRENTRY_MAILSHARE_TYPE));

			if (restorableMs.size() == 1) {
				return restorableMs.getFirst();
			}
			return null;
		});

	}

	private Optional<RestorableDirEntry<Mailshare>> readJsonFilesForRestorableMailshare(String uid)
			throws IOException {
		var foundJsonFiles = JsonReadWrite.read(JsonUtils.reader(RESTORABLE_DIRENTRY_MAILSHARE_TYPE),
				repositoryPath.rootPath(), path -> path.getFileName().toString().equals(uid + ".json"));

		// A null result from read becomes empty; when several "<uid>.json" files exist under the
		// root, only the first in the returned list is kept.
		return Optional.ofNullable(foundJsonFiles != null ? foundJsonFiles.getFirst() : null);
	}

	/**
	 * Lookup order matters: zip archives are tried first, and loose JSON files are read only if
	 * the zip search gave nothing, so a zip entry shadows a JSON file with the same uid.
	 */
	public Optional<RestorableDirEntry<Mailshare>> getRestorableMailshare(String domainUid, String uid) throws Exception {
		if (!checkRepositoryPath()) {
			return Optional.empty();
		}

		var foundEntry = readZipFilesForRestorableMailshare(domainUid, uid);

		if (foundEntry.isEmpty()) {
			foundEntry = readJsonFilesForRestorableMailshare(uid);
		}

		return foundEntry;
	}

	private Optional<RestorableDirEntry<ResourceDescriptor>> readZipFilesForRestorableResource(String domainUid,
			String uid) throws Exception {

		// Same single-match rule as for mailshares, decoding with the resource TypeReference.
		return repositoryPath.getZipFilePathForDirEntry(domainUid, uid).map(zip -> {
			List<RestorableDirEntry<ResourceDescriptor>> restorableRsrc = extractDirEntriesDataFromZip(uid, zip,
					JsonUtils.reader(RESTORABLE_DIRENTRY_RESOURCE_TYPE));

			if (restorableRsrc.size() == 1) {
				return restorableRsrc.getFirst();
			}
			return null;
		});
	}

	private Optional<RestorableDirEntry<ResourceDescriptor>> readJsonFilesForRestorableResource(String uid)
			throws IOException {

		var foundJsonFiles = JsonReadWrite.read(JsonUtils.reader(RESTORABLE_DIRENTRY_RESOURCE_TYPE),
				repositoryPath.rootPath(), path -> path.getFileName().toString().equals(uid + ".json"));

		return Optional.ofNullable(foundJsonFiles != null ? foundJsonFiles.getFirst() : null);
	}

	public Optional<RestorableDirEntry<ResourceDescriptor>> getRestorableResource(String domainUid, String uid)
			throws Exception {
		if (!checkRepositoryPath()) {
			return Optional.empty();
		}

		var foundEntry = readZipFilesForRestorableResource(domainUid, uid);

		if (foundEntry.isEmpty()) {
			foundEntry = readJsonFilesForRestorableResource(uid);
		}

		return foundEntry;
	}

	/**
	 * Users decode straight to RestorableUser, so no TypeReference is needed here.
	 */
	private Optional<RestorableUser> readZipFilesForRestorableUser(String domainUid, String uid) throws Exception {
		return repositoryPath.getZipFilePathForDirEntry(domainUid, uid).map(zip -> {
			var restorableUsers = extractDirEntriesUserDataFromZip(uid, zip);
			if (restorableUsers.size() == 1) {
				return restorableUsers.getFirst();
			}
			return null;
		});
	}

	private Optional<RestorableUser> readJsonFilesForRestorableUser(String uid) throws IOException {

		var foundJsonFiles = JsonReadWrite.read(JsonUtils.reader(RestorableUser.class), repositoryPath.rootPath(),
				path -> path.getFileName().toString().equals(uid + ".json"));

		return Optional.ofNullable(foundJsonFiles != null ? foundJsonFiles.getFirst() : null);
	}

	/**
	 * Same check, zip-then-JSON order as the mailshare and resource lookups.
	 */
	public Optional<RestorableUser> getRestorableUser(String domainUid, String uid) throws Exception {
		if (!checkRepositoryPath()) {
			return Optional.empty();
		}

		var foundEntry = readZipFilesForRestorableUser(domainUid, uid);

		if (foundEntry.isEmpty()) {
			foundEntry = readJsonFilesForRestorableUser(uid);
		}

		return foundEntry;
	}

	/**
	 * Failures are logged and swallowed: a file that fails to decode is skipped, and a failure
	 * while searching the zip ends the scan, so the list holds only the entries decoded so far and
	 * may be empty.
	 */
	private List<RestorableUser> extractDirEntriesUserDataFromZip(String uid, Path zipPath) {
		final List<RestorableUser> result = new ArrayList<>();
		try {
			JsonReadWrite.findJsonFilesWithPattern(uid, zipPath).forEach(buf -> {
				try {
					result.add(JsonReadWrite.readByteArr(JsonUtils.reader(RestorableUser.class), buf));
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
			});
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return result;
	}

	/**
	 * Generic twin of the user extractor; the caller's valueReader fixes the concrete payload
	 * type, and errors are handled the same way.
	 */
	private <T> List<RestorableDirEntry<T>> extractDirEntriesDataFromZip(String uid, Path zipPath,
			JsonUtils.ValueReader<RestorableDirEntry<T>> valueReader) {
		final List<RestorableDirEntry<T>> result = new ArrayList<>();
		try {
			JsonReadWrite.findJsonFilesWithPattern(uid, zipPath).forEach(buf -> {
				try {
					result.add(JsonReadWrite.readByteArr(valueReader, buf));
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
			});
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return result;
	}

	/**
	 * One domain's index: a version label plus the index entries gathered by the write methods.
	 */
	public record IndexedEntries(String version, List<GenerationIndex> entries) {
	}

	public void writeDomainIndexedEntries(String domain, IndexedEntries dirEntries) throws IOException {
		// The storage name is three underscores plus the domain, e.g. domain "acme.test" gives the
		// storage path for "___acme.test".
		Path indexFile = repositoryPath.getStoragePath("___" + domain);
		JsonReadWrite.write(JsonUtils.writer(IndexedEntries.class), indexFile, dirEntries);
	}

	/**
	 * The file name comes from the uid of the entry's directory item, so two entries with the same
	 * uid resolve to the same path.
	 */
	private Path getStorageDirEntryPath(RestorableDirEntry restDe) {
		return repositoryPath.getStoragePath(restDe.dirEntry.uid);
	}

	public String writeResource(ItemValue<DirEntry> dir, ItemValue<ResourceDescriptor> resource,
			List<GenerationIndex> indexedEntries) throws IOException {
		var resourceRestorable = new RestorableDirEntry(dir, resource);
		var pathStorage = getStorageDirEntryPath(resourceRestorable);

		// writeRestorable writes the file and returns its GenerationIndex; this mutates the
		// caller's list, which is what later feeds writeDomainIndexedEntries.
		indexedEntries
				.add(resourceRestorable.writeRestorable(JsonUtils.writer(RestorableDirEntry.class), pathStorage));

		// Only the bare file name is returned, not the full storage path.
		return pathStorage.getFileName().toString();
	}

	public String writeUser(RestorableUser user, List<GenerationIndex> indexedEntries) throws IOException {
		var pathStorage = getStorageDirEntryPath(user);

		indexedEntries.add(user.writeRestorable(JsonUtils.writer(RestorableUser.class), pathStorage));

		return pathStorage.getFileName().toString();
	}

	public String writeMailshare(ItemValue<DirEntry> dir, ItemValue<Mailshare> mailshare,
			List<GenerationIndex> indexedEntries) throws IOException {
		var msRestorable = new RestorableDirEntry(dir, mailshare);
		var pathStorage = getStorageDirEntryPath(msRestorable);

		indexedEntries.add(msRestorable.writeRestorable(JsonUtils.writer(RestorableDirEntry.class), pathStorage));
		return pathStorage.getFileName().toString();
	}

	public String writeGroup(ItemValue<DirEntry> dir, ItemValue<Group> group, List<Member> members,
			List<GenerationIndex> indexedEntries) throws IOException {
		// Members are stored with the group, so a group restore reads them from the same file.
		var groupRestorable = new RestorableGroup(dir, group, members);
		var pathStorage = getStorageDirEntryPath(groupRestorable);
		indexedEntries.add(groupRestorable.writeRestorable(JsonUtils.writer(RestorableGroup.class), pathStorage));

		return pathStorage.getFileName().toString();
	}

	/**
	 * Writes no file; it only records an index row built from the entry's own fields, so nothing
	 * under this uid can be read back by the getters.
	 */
	public void writeDirEntry(DirEntry dirEntry, List<GenerationIndex> indexedEntries) {
		indexedEntries.add(new GenerationIndex(dirEntry.entryUid, dirEntry.displayName, dirEntry.email, dirEntry.path,
				dirEntry.kind, dirEntry.dataLocation));
	}

	/**
	 * USER and SHARED_MAILBOX share the RestorableUser writer; any kind not listed, such as an
	 * unmapped enum value, throws IllegalArgumentException.
	 */
	private JsonUtils.ValueWriter getWriter(BaseDirEntry.Kind kind) {
		return switch (kind) {
		case USER, SHARED_MAILBOX -> JsonUtils.writer(RestorableUser.class);
		case GROUP -> JsonUtils.writer(RestorableGroup.class);
		case RESOURCE -> JsonUtils.writer(RESTORABLE_DIRENTRY_RESOURCE_TYPE.getType());
		case MAILSHARE -> JsonUtils.writer(RESTORABLE_DIRENTRY_MAILSHARE_TYPE.getType());
		default -> throw new IllegalArgumentException("Unexpected value: " + kind);
		};
	}

	/**
	 * Bundles an entry to back up with its optional index row and its kind, which getWriter can
	 * map to a serializer.
	 */
	record BackupDirEntryRecord(Optional<GenerationIndex> genIndex, RestorableDirEntry restDirEntry,
			BaseDirEntry.Kind kind) {
	}

}
