package com.cattura.integration.publisher;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;
import lombok.Getter;

/**
 * Stand-in for the host's publisher: running it keeps the input, calls upload() and returns a
 * package of the outputs that upload() registered.
 */
public abstract class Publisher implements Processor {

	private static final Logger LOGGER = Logger.getLogger(Publisher.class.getName());

	private final String _name;
	@Getter
	private final State _state = new State();
	@Getter
	private MediaPackage _inputMediaPackage;
	private Map<String, MediaPackage.Output> _outputs;

	protected Publisher(String name) {
		_name = name;
	}

	protected abstract void upload();

	@Override
	public MediaPackage process(MediaPackage input) {
		_inputMediaPackage = input;
		_outputs = new LinkedHashMap<>();
		upload();
		return new MediaPackage(input.getID(), input.getTitle(), null, _outputs);
	}

	protected void registerOutput(String key, Element element) {
		_outputs.put(key, new MediaPackage.Output(element));
	}

	protected void updateProgress(String file, long bytesWritten) {
		LOGGER.log(Level.FINE, "{0}: {1} ({2} bytes)", new Object[]{_name, file, bytesWritten});
	}

	@Data
	public static class State {

		private String _message;

	}

}
