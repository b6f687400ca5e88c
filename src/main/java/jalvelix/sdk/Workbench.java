/*
 * Runs the application once the SDK is built: starts the OSGi framework, waits for the display
 * Runnable, runs it on the calling thread, then stops the framework. Startup failures exit with
 * EXIT_STARTUP_FAULT and a failed stop with EXIT_RUNTIME_FAULT.
 */
package jalvelix.sdk;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.osgi.framework.BundleException;
import org.slf4j.Logger;

public final class Workbench {
	private final SDK _sdk;

	Workbench( final SDK sdk ) {
		super();

		if ( sdk == null ) {
			throw new NullPointerException( "SDK" ); //$NON-NLS-1$
		}
		_sdk = sdk;
	}

	/**
	 * Blocks in get() for up to about three seconds while the service wait runs; a failure of that
	 * wait reaches the caller as ExecutionException.
	 */
	void display() throws BundleException, ExecutionException, InterruptedException {
		final FutureTask< Runnable > startOnMainThread = _sdk.start();
		if ( null == startOnMainThread ) {
			@SuppressWarnings( "nls" )
			final String status = "***WARNING: Cannot start workbench.";
			System.err.println( status );
			System.exit( Command.EXIT_STARTUP_FAULT );
			return;
		}

		final Runnable runnable = startOnMainThread.get();
		if ( null == runnable ) {
			@SuppressWarnings( "nls" )
			final String status = "***WARNING: Cannot start workbench (nothing to start).";
			System.err.println( status );
			System.exit( Command.EXIT_STARTUP_FAULT );
			return;
		}

		try {
			final Logger log = _sdk.getLogger();
			if ( log.isDebugEnabled() ) {
				final Thread t = Thread.currentThread();
				@SuppressWarnings( "nls" )
				final String m = "Display thread: {} - {}";
				log.debug( m, t.getId(), t.getName() );
			}

			runnable.run();
		} catch ( final RuntimeException | LinkageError | AssertionError e ) {
			@SuppressWarnings( "nls" )
			final String warning = "***WARNING: An unhandled runtime fault occurred, exiting application.";
			System.err.println( warning );
			// The SWT exception is matched by class name and message, so no SWT class is needed
			// here, and the hint is printed only on macOS.
			if ( SDK.isMacOSX()
				&& "org.eclipse.swt.SWTException".equals( e.getClass().getName() ) //$NON-NLS-1$
				&& "Invalid thread access".equals( e.getMessage() ) ) //$NON-NLS-1$
			{
				@SuppressWarnings( "nls" )
				final String swtIssue = "***WARNING: On Mac OS X, the -XstartOnFirstThread command-line switch is required.";
				System.err.println( swtIssue );
			}
			e.printStackTrace();
		}

		try {
			_sdk.stop();
		} catch ( final Throwable t ) {
			@SuppressWarnings( "nls" )
			final String warning = "***WARNING: Failed to stop OSGi framework for SDK.";
			System.err.println( warning );
			t.printStackTrace();

			System.exit( Command.EXIT_RUNTIME_FAULT );
			return;
		}
	}
}
