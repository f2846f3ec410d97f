/*
 * Checked exception that carries only a message string.
 */
package com.lanlara.b2c.Capture.upload;

public class VRAFUploadException extends Exception {
	public VRAFUploadException(String string) {
		super(string);
	}
}
