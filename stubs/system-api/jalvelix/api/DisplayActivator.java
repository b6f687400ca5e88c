/*
 * Stand-in for the workbench's API bundle (API/system.api_<version>.jar). The real bundle is the
 * workbench's user interface, which is outside this repository. This one only registers the display
 * service that the SDK waits for; when run, it logs its thread and the installed bundles, then
 * returns, so the program ends by itself.
 */
package jalvelix.api;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DisplayActivator implements BundleActivator {
	@SuppressWarnings( "nls" )
	@Override
	public void start( final BundleContext context ) {
		final Dictionary<String, Object> properties = new Hashtable<>();
		properties.put( "sdktask", "display" );
		context.registerService( Runnable.class, () -> display( context ), properties );
	}

	@Override
	public void stop( final BundleContext context ) {
		// The framework unregisters the service.
	}

	@SuppressWarnings( "nls" )
	private static void display( final BundleContext context ) {
		final Logger log = LoggerFactory.getLogger( DisplayActivator.class );
		final Thread t = Thread.currentThread();
		log.info( "Stand-in display on thread {} - {}", t.getId(), t.getName() );
		for ( final Bundle bundle : context.getBundles() ) {
			final String name = bundle.getSymbolicName() != null ? bundle.getSymbolicName() : bundle.getLocation();
			log.info( "Bundle {}: {} is {}", bundle.getBundleId(), name, toStateName( bundle.getState() ) );
		}
	}

	@SuppressWarnings( "nls" )
	private static String toStateName( final int state ) {
		switch ( state ) {
		case Bundle.INSTALLED:
			return "INSTALLED";
		case Bundle.RESOLVED:
			return "RESOLVED";
		case Bundle.STARTING:
			return "STARTING";
		case Bundle.STOPPING:
			return "STOPPING";
		case Bundle.ACTIVE:
			return "ACTIVE";
		default:
			return "UNINSTALLED";
		}
	}
}
