/*
 * Unchecked exception type with no fields, message or constructors of its own.
 */
package io.dravitra.u470584465854a929095.rest.exceptions;

public class UnauthorizedException extends RuntimeException {
}
