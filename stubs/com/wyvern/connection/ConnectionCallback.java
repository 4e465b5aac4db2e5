/*
 * Stand-in for the outside library com.wyvern (not served by any registry).
 */
package com.wyvern.connection;

public interface ConnectionCallback
{
	void connectionChanged(Connectable sender, ConnectionState state);
}
