package com.cattura.share.processor.data_provider.forms;

import lombok.Value;

/**
 * Stand-in for the host's text field of a settings form.
 */
@Value
public class TextElement {

	public enum FORMAT {
		TEXT
	}

	String _label;
	String _value;
	FORMAT _format;

}
