package com.cattura.integration.publisher.exceptions;

/**
 * Stand-in for the host's signal that the user canceled a publish.
 */
public class PublishingCanceledException extends RuntimeException {
}
