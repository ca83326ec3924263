package com.cattura.share.processor.data_provider.forms;

import lombok.Value;

/**
 * Stand-in for the host's labelled form field holding one element.
 */
@Value
public class ElementContainer {

	String _label;
	Object _element;

}
