package com.cattura.integration.publisher.vos;

import com.cattura.share.processor.data_provider.media_package.MediaPackage;

/**
 * Stand-in for the host's copy of a media package whose ID can be changed.
 */
public class SimpleMediaPackage extends MediaPackage {

	public SimpleMediaPackage(MediaPackage source) {
		super(source.getID(), source.getTitle(), source.getRoot().orElse(null), source.getOutputs());
	}

	public void setID(String ID) {
		_ID = ID;
	}

}
