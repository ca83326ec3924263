package com.cattura.share.processor.data_provider;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host's data element.
 */
@Getter
@Setter
public abstract class Element {

	public enum TYPE {
		ASSET, TABLE_OF_CONTENTS_ENTRY, SCENE_CHANGE_ENTRY, METADATA
	}

	private String _ID;
	private String _name;

}
