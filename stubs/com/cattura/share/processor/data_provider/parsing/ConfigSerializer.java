package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the host's serializer of settings forms; Gson writes the JSON.
 */
public interface ConfigSerializer {

	Optional<StringMimeType> mapToString(Map<String, ?> elements);

	class Default implements ConfigSerializer {

		private final Gson _gson = new GsonBuilder().setFieldNamingStrategy(field -> field.getName().replaceFirst("^_", "")).create();

		@Override
		public Optional<StringMimeType> mapToString(Map<String, ?> elements) {
			return Optional.of(new StringMimeType("application/json", _gson.toJson(elements)));
		}

	}

}
