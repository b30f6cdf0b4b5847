// Stands in for xUtils 2's DbException: a failure in DbUtils.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
