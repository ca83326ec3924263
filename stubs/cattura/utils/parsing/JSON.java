package cattura.utils.parsing;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the host's JSON parser; Gson parses.
 */
public interface JSON {

	<T> Result<T> parse(String text, Class<T> type);

	/**
	 * The parsed value, or null with the error when the text does not parse.
	 */
	@RequiredArgsConstructor
	final class Result<T> {

		@Getter
		private final T _val;
		private final RuntimeException _error;

		public T getOrRethrow() {
			if (_error != null) {
				throw _error;
			}
			return _val;
		}

	}

	class Default implements JSON {

		private final Gson _gson = new Gson();

		@Override
		public <T> Result<T> parse(String text, Class<T> type) {
			try {
				return new Result<>(_gson.fromJson(text, type), null);
			} catch (JsonParseException exception) {
				return new Result<>(null, exception);
			}
		}

	}

}
