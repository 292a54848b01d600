/*
 * Kinds of data a generation part can hold.
 */
package net.ixralia.dataprotect.api;

public enum WorkerDataType {
	DIRECTORY, DIRECTORY_LEGACY
}
