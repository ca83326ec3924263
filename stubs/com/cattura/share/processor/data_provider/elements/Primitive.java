package com.cattura.share.processor.data_provider.elements;

import lombok.Value;

/**
 * Stand-in for the host's element of one plain value.
 */
@Value
public class Primitive {

	Object _value;

}
