package com.cattura.share.processor;

import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Stand-in for the host's processor: the host runs it on a media package and takes the package
 * it returns.
 */
public interface Processor {

	enum TYPE {
		INTEGRATION
	}

	MediaPackage process(MediaPackage input);

	interface Inject {

		/**
		 * A java.util.logging.Logger field that the host may replace.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@interface Logger {
		}

	}

	/**
	 * What the host loads: it checks configs and makes processors of them.
	 */
	interface Factory {

		boolean verify(StringMimeType source);

		Processor make(StringMimeType source, String... props);

		ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs);

		String getID();

		String getName();

		String getDescription();

		TYPE getType();

		List<Element.TYPE> getInputInterests();

		List<Element.TYPE> getOutputInterests();

		void onLoad(File directory);

		enum Option {
			INVALID;

			/**
			 * A processor that fails when run.
			 */
			public Processor make(StringMimeType source, String... props) {
				return input -> {
					throw new IllegalStateException("Invalid configuration");
				};
			}
		}

		@Retention(RetentionPolicy.RUNTIME)
		@interface AlsoKnownAs {
			String value();
		}

		/**
		 * A method that the host calls by name.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@interface Service {
			String name();

			String description() default "";
		}

		interface Inject {

			@Retention(RetentionPolicy.RUNTIME)
			@interface SystemSettings {
			}

			@Retention(RetentionPolicy.RUNTIME)
			@interface UserSettings {
			}

		}

	}

}
