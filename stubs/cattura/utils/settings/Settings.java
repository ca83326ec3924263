package cattura.utils.settings;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's settings store, which the host fills.
 */
public interface Settings {

	Optional<Boolean> getBoolean(String name);

	Optional<String> getString(String name);

	void unset(String name);

	class Default implements Settings {

		private final Map<String, Object> _values = new ConcurrentHashMap<>();

		public void set(String name, Object value) {
			_values.put(name, value);
		}

		@Override
		public Optional<Boolean> getBoolean(String name) {
			return Optional.ofNullable((Boolean) _values.get(name));
		}

		@Override
		public Optional<String> getString(String name) {
			return Optional.ofNullable((String) _values.get(name));
		}

		@Override
		public void unset(String name) {
			_values.remove(name);
		}

	}

}
