package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import lombok.Getter;

/**
 * Stand-in for the host's file element: a mime type and a path relative to its media package.
 */
@Getter
public class Asset extends Element {

	protected String _mimeType;
	protected String _path;

	public Asset(String mimeType, String path) {
		_mimeType = mimeType;
		_path = path;
	}

}
