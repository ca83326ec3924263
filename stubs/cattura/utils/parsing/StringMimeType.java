package cattura.utils.parsing;

import lombok.Value;

/**
 * Stand-in for the host's text content with its mime type.
 */
@Value
public class StringMimeType {

	String _mimeType;
	String _content;

}
