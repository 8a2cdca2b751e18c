/*
 * Stand-in of the host platform's error level.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error
}
