/*
 * Shares one Jackson ObjectMapper for reading and writing every holder. parseJson takes either a
 * plain class or a TypeReference for generic types such as lists. toJson writes the subclass's own
 * fields.
 */
package com.galtavio.android.dataholders;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Base of the data objects exchanged with the service: JSON through Jackson, keyed by the public
 * field names as declared.
 */
public class BaseDataHolder {

	private static final ObjectMapper mMapper = new ObjectMapper();

	public static <T> T parseJson(String json, Class<T> c) {
		// A null input gives null instead of an error.
		if (json == null)
			return null;
		try {
			return mMapper.readValue(json, c);
		} catch (IOException e) {
			// Bad JSON becomes an unchecked IllegalArgumentException, so callers need no try
			// block.
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T parseJson(String json, TypeReference<T> t) {
		if (json == null)
			return null;
		try {
			return mMapper.readValue(json, t);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String toJson() {
		try {
			return mMapper.writeValueAsString(this);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
