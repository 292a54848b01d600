/*
 * Pairs a directory entry with its typed item so both are saved as one JSON document.
 * writeRestorable writes that document first and only then copies the entry's fields into a
 * GenerationIndex, so a failed write returns no index record. The public fields and the
 * no-argument constructor let a JSON reader rebuild instances.
 */
package net.ixralia.dataprotect.common.backup;

import java.io.IOException;
import java.nio.file.Path;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.core.utils.JsonUtils;
import net.ixralia.dataprotect.api.GenerationIndex;
import net.ixralia.directory.api.DirEntry;

public class RestorableDirEntry<T> {

	public ItemValue<DirEntry> dirEntry;
	public ItemValue<T> item;

	public RestorableDirEntry() {
	}

	public RestorableDirEntry(ItemValue<DirEntry> dirEntry, ItemValue<T> item) {
		this.dirEntry = dirEntry;
		this.item = item;
	}

	public GenerationIndex writeRestorable(JsonUtils.ValueWriter writer, Path file) throws IOException {
		JsonReadWrite.write(writer, file, this);
		DirEntry de = dirEntry.value;
		return new GenerationIndex(de.entryUid, de.displayName, de.email, de.path, de.kind, de.dataLocation);
	}

}
