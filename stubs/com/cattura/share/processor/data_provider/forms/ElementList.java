package com.cattura.share.processor.data_provider.forms;

import lombok.Value;

/**
 * Stand-in for the host's form field that chooses among elements.
 */
@Value
public class ElementList {

	public enum MODE {
		SINGLE
	}

	String _label;
	MODE _mode;
	Object[] _elements;

}
