/*
 * Locates per-entry JSON files and per-domain zip archives under one repository root folder, for
 * example root/u1.json and root/d1.zip.
 */
package net.ixralia.dataprotect.common.backup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public record RepositoryBackupPath(Path rootPath) {

	public boolean exists() {
		return Files.exists(rootPath);
	}

	public Path getStoragePath(String name) {
		return rootPath.resolve(name + ".json");
	}

	public Optional<Path> getZipFilePathForDirEntry(String domainUid, String uid) {
		// The archive is named after the domain alone, so domain d1 gives root/d1.zip, and a
		// missing file gives an empty Optional.
		return Optional.of(rootPath.resolve(domainUid + ".zip")).filter(Files::exists);
	}

}
