package host;

import cattura.publishing.ftp.FTPPlugin;
import cattura.utils.parsing.StringMimeType;

import com.cattura.integration.publisher.vos.AuthenticationResult;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the publishing host, doing its part and no more: loads FTPPlugin, checks the
 * config JSON file named first, checks its credentials and publishes the local folder named
 * second, each file an asset output.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		FTPPlugin plugin = new FTPPlugin();
		plugin.onLoad(new File("."));
		StringMimeType config = new StringMimeType("application/json", Files.readString(new File(args[0]).toPath()));
		if (!plugin.verify(config)) {
			System.err.println("Invalid config: " + args[0]);
			System.exit(1);
		}
		Processor publisher = plugin.make(config);
		AuthenticationResult result = ((FTPPlugin.FTPPublisher) publisher).verifyCredentials();
		System.out.println("Credentials: " + (result.isOk() ? "ok" : "failed: " + result.getMessage()));
		File folder = new File(args[1]);
		Map<String, MediaPackage.Output> outputs = new LinkedHashMap<>();
		for (File file : folder.listFiles(File::isFile)) {
			String mimeType = Objects.requireNonNullElse(Files.probeContentType(file.toPath()), "application/octet-stream");
			Asset asset = new Asset(mimeType, file.getName());
			asset.setName(file.getName());
			outputs.put(file.getName(), new MediaPackage.Output(asset));
		}
		MediaPackage output = publisher.process(new MediaPackage(folder.getName(), folder.getName(), folder, outputs));
		output.getOutputs().forEach((key, value) -> System.out.println(key + " " + ((Asset) value.getElement()).getPath()));
	}

}
