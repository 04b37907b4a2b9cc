/*
 * Contract that hands out new DbTx objects and has a destroy method.
 */
package com.solrafen.common.jdbc;

public interface DbTxFactory
{
	public DbTx createTx();
	public void destroy();
}
