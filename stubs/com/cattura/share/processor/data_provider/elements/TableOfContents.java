package com.cattura.share.processor.data_provider.elements;

/**
 * Stand-in for the host's table of contents element.
 */
public class TableOfContents {
}
