/*
 * Holds no members; the private constructor prevents creating instances.
 */
package com.sx.sporeaimod;

public final class ProjectilePersistenceDiagnostics {
	private ProjectilePersistenceDiagnostics() {}
}
