package com.cattura.integration.publisher.helpers.mediapackage;

import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the host's lookup of outputs in a media package.
 */
@RequiredArgsConstructor
public class MediaPackageOutputFinder {

	private final MediaPackage _mediaPackage;

	/**
	 * The first asset output of a video type.
	 */
	public Optional<Asset> getPrimaryVideo() {
		return _mediaPackage.getOutputs().values().stream()
				.map(MediaPackage.Output::getElement)
				.filter(element -> element instanceof Asset && ((Asset) element).getMimeType().startsWith("video/"))
				.map(Asset.class::cast)
				.findFirst();
	}

}
