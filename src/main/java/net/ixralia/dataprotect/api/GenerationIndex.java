/*
 * Flat summary of one backed-up directory entry, copied from its DirEntry once the entry's
 * document is written.
 */
package net.ixralia.dataprotect.api;

import net.ixralia.directory.api.BaseDirEntry;

public record GenerationIndex(String entryUid, String displayName, String email, String path,
		BaseDirEntry.Kind kind, String dataLocation) {
}
