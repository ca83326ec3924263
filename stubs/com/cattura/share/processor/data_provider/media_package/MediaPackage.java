package com.cattura.share.processor.data_provider.media_package;

import com.cattura.share.processor.data_provider.Element;

import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;

/**
 * Stand-in for the host's media package: an ID, a title, a root folder and outputs by key.
 */
@Getter
@AllArgsConstructor
public class MediaPackage {

	protected String _ID;
	protected String _title;
	protected Object _root;
	protected Map<String, Output> _outputs;

	public Optional<Object> getRoot() {
		return Optional.ofNullable(_root);
	}

	@Value
	public static class Output {

		Element _element;

	}

}
