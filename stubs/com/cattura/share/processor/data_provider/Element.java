package com.cattura.share.processor.data_provider;

import lombok.Data;

/**
 * Stand-in for the host's data element.
 */
@Data
public abstract class Element {

	public enum TYPE {
		ASSET, TABLE_OF_CONTENTS_ENTRY, SCENE_CHANGE_ENTRY, METADATA
	}

	private String _ID;
	private String _name;

}
