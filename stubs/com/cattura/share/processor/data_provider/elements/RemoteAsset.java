package com.cattura.share.processor.data_provider.elements;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stand-in for the host's element of a file on a remote service.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoteAsset extends Asset {

	private String _remoteType;
	private String _entryID;
	private Date _creationDate;
	private String _userId;

	public RemoteAsset(String mimeType, String path) {
		super(mimeType, path);
	}

	public RemoteAsset(Asset asset) {
		super(asset.getMimeType(), asset.getPath());
		setID(asset.getID());
		setName(asset.getName());
	}

	public RemoteAsset setPath(String path) {
		_path = path;
		return this;
	}

}
