package com.cattura.integration.publisher.helpers.mediapackage;

import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Value;

/**
 * Stand-in for the host's copier of a media package's asset files, from the package's root folder
 * to a path of the given file system. The result has the input's ID and title, a root File named
 * after the folder written into, and Asset outputs whose paths are relative to that folder.
 */
public abstract class MediaPackageCopier implements Callable<MediaPackage> {

	@Value
	public static class Progress {

		String _file;
		long _bytesWritten;

	}

	private final MediaPackage _input;
	private final FileSystem _fileSystem;
	private final String _path;
	private final Logger _logger;
	private final Consumer<Progress> _callback;
	private final boolean _intoPackageFolder;
	private final boolean _full;

	private MediaPackageCopier(MediaPackage input, FileSystem fileSystem, String path, Logger logger, Consumer<Progress> callback, boolean intoPackageFolder, boolean full) {
		_input = input;
		_fileSystem = fileSystem;
		_path = path;
		_logger = logger;
		_callback = callback;
		_intoPackageFolder = intoPackageFolder;
		_full = full;
	}

	@Override
	public MediaPackage call() throws IOException {
		Path folder = _fileSystem.getPath(_path, _intoPackageFolder ? _input.getID() : "");
		Files.createDirectories(folder);
		File root = (File) _input.getRoot().get();
		Map<String, MediaPackage.Output> outputs = new LinkedHashMap<>();
		for (Map.Entry<String, MediaPackage.Output> entry : _input.getOutputs().entrySet()) {
			if (!(entry.getValue().getElement() instanceof Asset)) {
				continue;
			}
			Asset asset = (Asset) entry.getValue().getElement();
			String path = _full ? asset.getPath() : new File(asset.getPath()).getName();
			Path target = folder.resolve(path);
			// Only an asset path with folders of its own needs more than the folder made above.
			Path parent = target.getParent();
			if (parent != null && !parent.equals(folder)) {
				Files.createDirectories(parent);
			}
			long bytesWritten;
			try (OutputStream out = Files.newOutputStream(target)) {
				bytesWritten = Files.copy(new File(root, asset.getPath()).toPath(), out);
			}
			_logger.log(Level.FINE, "Copied {0} ({1} bytes)", new Object[]{target, bytesWritten});
			_callback.accept(new Progress(target.toString(), bytesWritten));
			Asset copy = new Asset(asset.getMimeType(), path);
			copy.setID(asset.getID());
			copy.setName(asset.getName());
			outputs.put(entry.getKey(), new MediaPackage.Output(copy));
		}
		if (_full) {
			Map<String, Object> description = new LinkedHashMap<>();
			description.put("ID", _input.getID());
			description.put("title", _input.getTitle());
			description.put("outputs", outputs);
			String json = new ConfigSerializer.Default().mapToString(description).get().getContent();
			Files.write(folder.resolve("mediapackage.json"), json.getBytes(StandardCharsets.UTF_8));
		}
		return new MediaPackage(_input.getID(), _input.getTitle(), new File(Objects.toString(folder.getFileName(), "")), outputs);
	}

	/**
	 * Each asset file to &lt;path&gt;/&lt;package ID&gt;/&lt;asset path&gt;, with a mediapackage.json
	 * that describes the package.
	 */
	public static class Full extends MediaPackageCopier {

		public Full(MediaPackage input, FileSystem fileSystem, String path, Logger logger, Consumer<Progress> callback) {
			super(input, fileSystem, path, logger, callback, true, true);
		}

	}

	/**
	 * The asset files alone, by name, to &lt;path&gt;/&lt;package ID&gt;/.
	 */
	public static class MediaOnly extends MediaPackageCopier {

		public MediaOnly(MediaPackage input, FileSystem fileSystem, String path, Logger logger, Consumer<Progress> callback) {
			super(input, fileSystem, path, logger, callback, true, false);
		}

	}

	/**
	 * The asset files alone, by name, straight into &lt;path&gt;/.
	 */
	public static class MediaOnlyToRoot extends MediaPackageCopier {

		public MediaOnlyToRoot(MediaPackage input, FileSystem fileSystem, String path, Logger logger, Consumer<Progress> callback) {
			super(input, fileSystem, path, logger, callback, false, false);
		}

	}

}
