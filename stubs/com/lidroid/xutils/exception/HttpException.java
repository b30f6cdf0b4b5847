// Stands in for xUtils 2's HttpException: an error status or an I/O failure of a request.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
