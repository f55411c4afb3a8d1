/*
 * Supplies the SLF4J marker factory and its class name as text.
 */
package me.selsarel.lands.slf4j.spi;

import org.slf4j.IMarkerFactory;

public interface MarkerFactoryBinder {

		public IMarkerFactory getMarkerFactory();

		public String getMarkerFactoryClassStr();

}
