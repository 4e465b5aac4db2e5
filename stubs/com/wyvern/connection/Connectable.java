/*
 * Stand-in for the outside library com.wyvern (not served by any registry): something whose
 * connection state is reported through a ConnectionCallback.
 */
package com.wyvern.connection;

public interface Connectable
{
	ConnectionState getConnectionState();
}
