/*
 * Static helpers that move JSON between files, zip archives and typed objects through the
 * JsonUtils reader and writer wrappers. Reading either walks a folder tree and decodes each
 * matching file, or pulls the raw bytes of matching zip entries so the caller can decode them
 * later with readByteArr. Writing serializes one value into one file, and no state is kept between
 * calls.
 */
package net.ixralia.dataprotect.common.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.ixralia.core.utils.JsonUtils;

public class JsonReadWrite {

	/**
	 * Null, not an empty list, when no file matches.
	 */
	public static <T> List<T> read(JsonUtils.ValueReader<T> reader, Path root, Predicate<Path> filter)
			throws IOException {
		List<T> result = new ArrayList<>();
		try (Stream<Path> paths = Files.walk(root)) {
			// All matching paths are collected before any file is read, and one file that fails to
			// decode aborts the whole call with its IOException.
			for (Path path : paths.filter(p -> Files.isRegularFile(p) && filter.test(p)).toList()) {
				result.add(reader.read(Files.readAllBytes(path)));
			}
		}
		return result.isEmpty() ? null : result;
	}

	public static List<byte[]> findJsonFilesWithPattern(String uid, Path zipPath) throws IOException {
		List<byte[]> result = new ArrayList<>();
		try (ZipFile zip = new ZipFile(zipPath.toFile())) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				// The leading slash makes this a whole-name suffix match rather than a pattern:
				// for uid u1, a/u1.json and a top-level u1.json match but a/xu1.json does not.
				if (("/" + entry.getName()).endsWith("/" + uid + ".json")) {
					result.add(zip.getInputStream(entry).readAllBytes());
				}
			}
		}
		return result;
	}

	public static <T> T readByteArr(JsonUtils.ValueReader<T> reader, byte[] json) throws IOException {
		return reader.read(json);
	}

	public static void write(JsonUtils.ValueWriter writer, Path file, Object value) throws IOException {
		// Parent folders are created first so the write cannot fail on a missing folder. The file
		// must have a parent, and an existing file is overwritten.
		Files.createDirectories(file.getParent());
		Files.write(file, writer.write(value));
	}

}
