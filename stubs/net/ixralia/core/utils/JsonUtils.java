// Stand-in for the platform's JsonUtils: readers and writers over one Jackson ObjectMapper.
package net.ixralia.core.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.lang.reflect.Type;

public class JsonUtils {

	private static final ObjectMapper mapper = new ObjectMapper();

	public record ValueReader<T>(ObjectReader reader) {
		public T read(byte[] json) throws IOException {
			return reader.readValue(json);
		}
	}

	public record ValueWriter(ObjectWriter writer) {
		public byte[] write(Object value) throws IOException {
			return writer.writeValueAsBytes(value);
		}
	}

	public static <T> ValueReader<T> reader(Class<T> type) {
		return new ValueReader<>(mapper.readerFor(type));
	}

	public static <T> ValueReader<T> reader(TypeReference<T> type) {
		return new ValueReader<>(mapper.readerFor(type));
	}

	public static ValueWriter writer(Type type) {
		return new ValueWriter(mapper.writerFor(mapper.constructType(type)));
	}

}
