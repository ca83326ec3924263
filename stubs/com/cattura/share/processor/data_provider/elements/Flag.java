package com.cattura.share.processor.data_provider.elements;

import lombok.Value;

/**
 * Stand-in for the host's boolean element.
 */
@Value
public class Flag {

	boolean _value;

}
