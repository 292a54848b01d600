/*
 * One part of a generation: its numeric id and the kind of data it holds.
 */
package net.ixralia.dataprotect.api;

public class PartGeneration {

	public int id;
	public WorkerDataType workerDataType;

	public WorkerDataType getWorkerDataType() {
		return workerDataType;
	}

}
