/*
 * Holds the backup parts that make up one data protection generation.
 */
package net.ixralia.dataprotect.api;

import java.util.List;

public class DataProtectGeneration {

	public List<PartGeneration> parts;

}
