/*
 * Supplies the SLF4J logger factory and its class name as text.
 */
package me.selsarel.lands.slf4j.spi;

import org.slf4j.ILoggerFactory;

public interface LoggerFactoryBinder {

	public ILoggerFactory getLoggerFactory();

	public String getLoggerFactoryClassStr();
}
