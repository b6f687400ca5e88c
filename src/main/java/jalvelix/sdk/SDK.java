/*
 * Boots an embedded Apache Felix OSGi framework for the application and locates the bundles it
 * installs. Construction reads the version and resolves, creating if needed, the per-user data
 * directory; start() then gathers bundle sources, starts Felix with a cache under that directory,
 * installs the bundles, starts the non-fragment ones, and returns a task that waits for a Runnable
 * service to be run on the caller's thread. An install or start failure stops the framework
 * through stop(), which is also the normal shutdown path. The OS detection in the static block
 * drives both the home-directory choice and which native jars are installed.
 */
package jalvelix.sdk;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;
import org.slf4j.spi.LocationAwareLogger;

import jalvelix.sdk.io.LibrarySource;

public final class SDK {
	@SuppressWarnings( "nls" )
	private static final String PATH_VERSION_FILE = "META-INF/version.txt";

	// List of bundles to NOT load automatically.
	@SuppressWarnings( "nls" )
	private static final List<String> SKIP_BUNDLES = Collections.unmodifiableList(
		Arrays.asList( "system.host", "ch.qos.logback", "com.teamdev.filewatch", "org.apache.commons.daemon", "org.apache.felix.framework", "org.slf4j" ) );

	// List of bundles, embedded in JAR, to load as OSGi libraries.
	@SuppressWarnings( "nls" )
	private static final List<String> VSH_BUNDLES = Collections.unmodifiableList( Arrays.asList( "com.fasterxml.jackson", "gnu.trove" ) );
	/**
	 * Prefix of the jar entries inside jalvelix.jar that hold embedded bundles; its length is also
	 * the index at which a VSH_BUNDLES name must start in an entry name.
	 */
	@SuppressWarnings( "nls" )
	private static final String VSH_BUNDLE_PATH = "bundles/";

	// Pattern to recognize OSGi native bundles and discard those for other than the current OS.
	private static final Pattern OS_BUNDLE = Pattern.compile( "^(?:.+?)(win32|linux|macosx)(?:.+?)\\.jar$", Pattern.CASE_INSENSITIVE ); //$NON-NLS-1$

	// Abbreviated O/S name as per SWT:
	@SuppressWarnings( "nls" )
	private static final String _swtOsName;
	static {
		// The "win" test comes first, so any name containing it maps to win32; a name matching
		// none of the three leaves an empty string, for which isWindows, isMacOSX and isUnix all
		// return false.
		final String osName = System.getProperty( "os.name" ).toLowerCase( Locale.ROOT );
		_swtOsName = osName.contains( "win" )
			? "win32"
			: osName.contains( "mac" )
				? "macosx"
				: (osName.contains( "nix" ) || osName.contains( "linux" ))
					? "linux"
					: "";
	}

	/**
	 * Takes the manifest Implementation-Version and keeps only the text before the first space, so
	 * "2.1.0 beta" parses as 2.1.0. If the header is absent, empty or not a valid OSGi version, a
	 * warning is printed and emptyVersion (0.0.0) is returned; the result later names the API jar
	 * as system.api_<version>.jar.
	 */
	private static Version readVersion() throws IOException {
		String v = SDK.class.getPackage().getImplementationVersion();
		if ( v != null && !v.isEmpty() ) {
			final int spaceIndex = v.indexOf( ' ' );
			if ( spaceIndex > 0 ) {
				v = v.substring( 0, spaceIndex );
			}

			try {
				return Version.parseVersion( v );
			} catch ( final Exception ignore ) {
				// Fall through
			}
		}

		@SuppressWarnings( "nls" )
		final String warning = "***WARNING: Failed to read version header.";
		System.err.println( warning );
		return Version.emptyVersion;
	}

	/**
	 * Uses LOCALAPPDATA on Windows and Library/Preferences on Mac OS X. Otherwise, or if those are
	 * missing, it uses ~/.jalvelix. An "SDK" subfolder is always appended.
	 */
	private static String determineHomePath() throws IOException {
		@SuppressWarnings( "nls" )
		final String userHome = System.getProperty( "user.home" );

		File homeDir = null;

		// On Windows, LOCALAPPDATA must be set and name an existing directory; JalveLix inside it
		// is created if needed and canonicalised. Otherwise homeDir stays null and the ~/.jalvelix
		// fallback below applies.
		if ( isWindows() ) {
			@SuppressWarnings( "nls" )
			final String homePath = System.getenv( "LOCALAPPDATA" );
			if ( homePath != null && !homePath.isEmpty() ) {
				homeDir = new File( homePath );
				@SuppressWarnings( "nls" )
				final File appDataDir = homeDir.isDirectory() ? requireDir( new File( homeDir, "JalveLix" ), true ) : null;
				homeDir = appDataDir;
			}
		} else if ( isMacOSX() ) {
			@SuppressWarnings( "nls" )
			final File libraryPrefs = new File( new File( userHome, "Library" ), "Preferences" );
			// The Mac folder is used only when ~/Library/Preferences already exists;
			// fr.reflexe.jalvelix inside it is created if needed.
			@SuppressWarnings( "nls" )
			final File vshPrefs = libraryPrefs.isDirectory() ? requireDir( new File( libraryPrefs, "fr.reflexe.jalvelix" ), false ) : null;
			homeDir = vshPrefs;
		}

		// Reached on Linux/Unix and also whenever the Windows or Mac branch found no usable base;
		// .jalvelix is not created here but by the requireDir call below, whose mkdirs also makes
		// missing parents.
		if ( homeDir == null ) {
			// Assumes a Linux/Unix-type OS
			assert isUnix() : "expected Unix-type O/S";
			@SuppressWarnings( "nls" )
			final File userPrefs = new File( userHome, ".jalvelix" );
			homeDir = userPrefs;
		}

		@SuppressWarnings( "nls" )
		final File homeSub = requireDir( new File( homeDir, "SDK" ), false );

		String homePath = homeSub.getAbsolutePath();
		// The trailing separator lets toHomeSubfolderPath and callers append names directly, so a
		// Unix home ends as .../.jalvelix/SDK/.
		if ( !homePath.endsWith( File.separator ) ) {
			homePath += File.separator;
		}

		return homePath;
	}

	private final Version _version;
	private final String _homePath;
	/**
	 * Set by start() and cleared by stop(); null means no framework is running, which makes stop()
	 * do nothing.
	 */
	private Felix _framework;

	SDK() throws IOException {
		super();
		_framework = null;
		_version = readVersion();
		_homePath = determineHomePath();
	}

	@SuppressWarnings( "nls" )
	@Override
	public String toString() {
		return "JalveLix SDK " + _version;
	}

	/**
	 * Returns null when a bundle fails to install or start, by which point the framework has
	 * already been stopped; otherwise a task, already submitted, that completes with the display
	 * Runnable or null. Bundle-location I/O errors are rethrown as BundleException.
	 */
	FutureTask< Runnable > start() throws BundleException {
		final Logger log = getLogger();

		if ( log.isInfoEnabled() ) {
			@SuppressWarnings( "nls" )
			final String apacheAttrib = "This product includes software developed by The Apache Software Foundation (http://www.apache.org/).";
			log.info( apacheAttrib );
		}

		Map<String, LibrarySource> bundleSrcs;
		try {
			bundleSrcs = locateBundles();
		} catch ( final IOException e ) {
			throw new BundleException( "Failed to locate OSGi bundles, due to " + e, e );
		}

		// Felix configuration: bundle cache at <home>cache/, host slf4j packages exported through
		// the system bundle, the application class loader as the bundles' parent, and the cache
		// wiped when this framework instance is first initialised, so bundles are installed fresh
		// on each launch.
		final Map<String, Object> configMap = new HashMap<>();
		@SuppressWarnings( "nls" )
		final String cachePath = toHomeSubfolderPath( "cache" );
		configMap.put( "org.osgi.framework.storage", cachePath );
		// Library-provided exports
		configMap.put( "org.osgi.framework.system.packages.extra", getSystemPackagesExtra() );
		// Use the application class loader as the bundles' parent
		@SuppressWarnings( "nls" )
		final String parent = "app";
		configMap.put( "org.osgi.framework.bundle.parent", parent );
		// Clean cache on first init, bundles reinstalled
		@SuppressWarnings( "nls" )
		final String storageClean = "onFirstInit";
		configMap.put( "org.osgi.framework.storage.clean", storageClean );
		if ( log.isInfoEnabled() ) {
			log.info( "Starting OSGi framework for SDK." );
		}
		_framework = new Felix( configMap );
		_framework.start();

		// Install and start failures have already been logged and have called stop(), so null
		// simply propagates to Workbench.
		final List<Bundle> bundles = installBundles( bundleSrcs );
		if ( bundles == null ) {
			// Failure logged while installing
			return null;
		}
		if ( !startBundles( bundles ) ) {
			return null;
		}

		{
			final FutureTask< Runnable > asyncMainThreadTask = createAsyncMainThreadTask();
			// A single daemon thread runs the service wait off the calling thread, and the daemon
			// flag keeps it from holding the JVM open; shutdown() only refuses new submissions,
			// letting the submitted task finish.
			final ExecutorService executorService = Executors.newSingleThreadExecutor( ( final Runnable r ) -> {
				@SuppressWarnings( "nls" )
				final Thread thread = new Thread( r, "SDK:Async:WorkbenchDisplay" );
				thread.setDaemon( true );
				return thread;
			} );
			executorService.submit( asyncMainThreadTask );
			executorService.shutdown();

			// The caller blocks on get() and runs the Runnable itself, so the display work happens
			// on the thread that called start().
			return asyncMainThreadTask;
		}
	}

	/**
	 * Installs bundles in the map's iteration order, which is sorted by location because
	 * locateBundles returns a TreeMap. On the first failure it logs, stops the whole framework and
	 * returns null; on success the list holds one bundle per location in that order.
	 */
	private List<Bundle> installBundles( final Map<String, LibrarySource> bundleSrcs ) throws BundleException {
		final Logger log = getLogger();

		if ( log.isInfoEnabled() ) {
			@SuppressWarnings( "nls" )
			final String m = "Installing {} OSGi bundle(s).";
			log.info( m, bundleSrcs.size() );
		}

		final BundleContext context = _framework.getBundleContext();

		final List<Bundle> bundles = new ArrayList<>( bundleSrcs.size() );
		for ( final String location : bundleSrcs.keySet() ) {
			// The source stream is closed after installBundle has read it, whether or not the
			// install succeeded.
			try ( InputStream in = bundleSrcs.get( location ).open() ) {
				final Bundle bundle = context.installBundle( location, in );
				bundles.add( bundle );
				if ( log.isDebugEnabled() ) {
					@SuppressWarnings( "nls" )
					final String m = "Installed OSGi bundle {}: {}";
					log.debug( m, bundle.getBundleId(), location );
				}
			} catch ( final Exception e ) {
				@SuppressWarnings( "nls" )
				final String m = "Failed to install OSGi bundle \"{}\".";
				log.error( m, location, e );
				stop();
				return null;
			}
		}

		return bundles;
	}

	/**
	 * Starts bundles in install order, skipping fragments, which OSGi does not allow to be
	 * started; the first failure logs, stops the framework and returns false.
	 */
	private boolean startBundles( final List<Bundle> bundles ) throws BundleException {
		final Logger log = getLogger();

		if ( log.isInfoEnabled() ) {
			@SuppressWarnings( "nls" )
			final String m = "Starting {} OSGi bundle(s).";
			log.info( m, bundles.size() );
		}

		for ( final Bundle bundle : bundles ) {
			if ( isFragment( bundle ) ) {
				if ( log.isDebugEnabled() ) {
					@SuppressWarnings( "nls" )
					final String m = "Skipped OSGi bundle {} (is fragment).";
					log.debug( m, bundle.getBundleId() );
				}
				continue;
			}

			try {
				bundle.start();
				if ( log.isDebugEnabled() ) {
					@SuppressWarnings( "nls" )
					final String m = "Started OSGi bundle {}.";
					log.debug( m, bundle.getBundleId() );
				}
			} catch ( final Exception e ) {
				@SuppressWarnings( "nls" )
				final String m = "Failed to start OSGi bundle \"{}\".";
				log.error( m, bundle.getLocation(), e );
				stop();
				return false;
			}
		}

		return true;
	}

	/**
	 * The task tracks Runnable services matching
	 * (&(objectClass=java.lang.Runnable)(sdktask=display)) and polls every 20 ms for up to 3000
	 * ms. It yields the first service found, or null after the timeout; an InterruptedException
	 * thrown from sleep fails the task instead, which surfaces as ExecutionException from get().
	 */
	private FutureTask< Runnable > createAsyncMainThreadTask() {
		return new FutureTask<>( () -> {
			Runnable startOnMainThread = null;
			final BundleContext bundleContext = _framework.getBundleContext();
			@SuppressWarnings( "nls" )
			final String serviceClass = Runnable.class.getName();
			@SuppressWarnings( "nls" )
			final String startOnMainThreadService = "(&(%s=%s)(%s=%s))";
			@SuppressWarnings( "nls" )
			final String sdkTask = "sdktask";
			@SuppressWarnings( "nls" )
			final String displayTask = "display";
			final Filter filter = bundleContext.createFilter( String.format( startOnMainThreadService, Constants.OBJECTCLASS, serviceClass, sdkTask, displayTask ) );
			final ServiceTracker<Runnable, Runnable> tracker = new ServiceTracker<>( bundleContext, filter, null );
			tracker.open();

			final long timeoutMs = 3000;
			final long timeoutAfter = System.currentTimeMillis() + timeoutMs;

			// Thread.interrupted() also clears the flag, so an interrupt noticed between sleeps
			// ends the wait with null rather than an exception.
			while ( startOnMainThread == null && !Thread.interrupted() && System.currentTimeMillis() < timeoutAfter ) {
				startOnMainThread = tracker.getService();
				if ( startOnMainThread == null ) {
					Thread.sleep( 20 );
				}
			}

			tracker.close();

			if ( startOnMainThread == null ) {
				@SuppressWarnings( "nls" )
				final String timeout = "Timed out waiting to start workbench display on main thread.";
				final Logger log = getLogger();
				log.error( timeout );
			}

			return startOnMainThread;
		} );
	}

	/**
	 * Clearing _framework before stopping makes any later call do nothing. It waits at most one
	 * second for the stop to finish and restores the interrupt flag if the wait is interrupted.
	 */
	void stop() throws BundleException {
		final Logger log = getLogger();

		final Felix framework = _framework;
		if ( null != framework ) {
			_framework = null;
			if ( log.isInfoEnabled() ) {
				log.info( "Stopping OSGi framework for SDK." );
			}

			framework.stop();
			try {
				framework.waitForStop( 1000 );
			} catch ( final InterruptedException interrupted ) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public Version getVersion() {
		return _version;
	}

	/**
	 * Each call asks LoggerFactory again; the logger is named after SDK whatever the caller.
	 */
	public Logger getLogger() {
		return LoggerFactory.getLogger( SDK.class );
	}

	public String getHomePath() {
		return _homePath;
	}

	/**
	 * Joins one path segment onto the home path with a trailing separator, so "cache" gives
	 * <home>cache/ on Unix. Null, empty names and names holding the platform separator are
	 * rejected with IllegalArgumentException; the folder itself is not created.
	 */
	public String toHomeSubfolderPath( final String subfolderName ) {
		if ( subfolderName == null || subfolderName.isEmpty() ) {
			throw new IllegalArgumentException( "Subfolder name must not be empty." );
		}
		if ( subfolderName.contains( File.separator ) ) {
			@SuppressWarnings( "nls" )
			final String msg = "Subfolder name must not contain \"" + File.separator + "\".";
			throw new IllegalArgumentException( msg );
		}

		return _homePath + subfolderName + File.separator;
	}

	/**
	 * A bundle counts as a fragment when its manifest declares a Fragment-Host header, whatever
	 * its value.
	 */
	static boolean isFragment( final Bundle bundle ) {
		@SuppressWarnings( "nls" )
		final String header = bundle.getHeaders().get( "Fragment-Host" );
		return null != header;
	}

	@SuppressWarnings( "nls" )
	private Map<String, LibrarySource> locateBundles() throws IOException {
		final Map<String, LibrarySource> locatedBundles = new HashMap<>();

		final File cd = new File( System.getProperty( "user.dir" ) );

		final File dirApi = new File( cd, "API" );
		final File dirLib = new File( cd, "lib" );
		final File dirSdk = new File( dirLib, "sdk" );

		for ( File d : Arrays.asList( dirApi, dirLib, dirSdk ) ) {
			if ( !d.isDirectory() ) {
				final String msg = String.format( "Cannot locate \"%s\" directory, relative to: %s", d.getName(), cd.getAbsolutePath() );
				throw new FileNotFoundException( msg );
			}
		}

		// Only the API jar named for the SDK version is added, for example system.api_1.2.0.jar
		// for version 1.2.0.
		final File jarApi = new File( dirApi, String.format( "system.api_%s.jar", getVersion() ) );
		locatedBundles.put( "sdk://" + jarApi.getName(), new LibrarySource( jarApi ) );

		final File jarVsh = new File( cd, "jalvelix.jar" );
		if ( !jarVsh.isFile() ) {
			throw new FileNotFoundException( jarVsh.getAbsolutePath() );
		}
		try ( final FileInputStream fis = new FileInputStream( jarVsh );
			final ZipInputStream z = new ZipInputStream( fis )
			) {
			final ArrayList<String> embeddedLibraries = new ArrayList<>( VSH_BUNDLES );

			ZipEntry entry = null;
			final int bundlePathLength = VSH_BUNDLE_PATH.length();
			// Scanning stops early once every VSH_BUNDLES prefix has been matched, without reading
			// the rest of the archive.
			while ( !embeddedLibraries.isEmpty() && (entry = z.getNextEntry()) != null ) {
				final String entryName = entry.getName();
				if ( !entryName.startsWith( VSH_BUNDLE_PATH ) || !entryName.endsWith( ".jar" ) ) {
					continue;
				}

				for ( final Iterator<String> it = embeddedLibraries.iterator(); it.hasNext(); ) {
					final String libName = it.next();
					if ( bundlePathLength == entryName.indexOf( libName ) ) {
						// The LibrarySource is built from the zip stream while it is positioned at
						// this entry.
						locatedBundles.put( "vsh://" + entryName.substring( bundlePathLength ), new LibrarySource( z ) ); //$NON-NLS-1$
						it.remove();
					}
				}
			}
		}

		for ( File d : Arrays.asList( dirLib, dirSdk ) ) {
			final File[] files = d.listFiles();
			if ( files == null || files.length == 0 ) {
				continue;
			}
			for ( final File f : files ) {
				if ( !f.isFile() ) {
					continue; // from loop
				}

				final String fileName = f.getName();
				if ( !fileName.endsWith( ".jar" ) ) {
					continue; // from loop
				}
				boolean skipFile = false;
				// SKIP_BUNDLES entries are file-name prefixes; org.slf4j.api-1.7.jar, for example,
				// is skipped because it starts with org.slf4j.
				for ( final String startOfName : SKIP_BUNDLES ) {
					if ( fileName.startsWith( startOfName ) ) {
						skipFile = true;
						break;
					}
				}
				if ( skipFile ) {
					continue; // from loop
				}

				// A jar whose name carries win32, linux or macosx between other characters is kept
				// only when the captured token equals the current platform's name, so
				// swt.gtk.linux.x86_64.jar is dropped on Windows; jars without such a token pass
				// this check.
				final Matcher m = OS_BUNDLE.matcher( fileName );
				if ( m.matches() ) {
					final String os = m.group( 1 );
					if ( !_swtOsName.equals( os ) ) {
						continue; // from loop
					}
				}

				locatedBundles.put( "sdk://" + f.getName(), new LibrarySource( f ) );
			}
		}

		return new TreeMap<>( locatedBundles );
	}

	/**
	 * Builds the value for org.osgi.framework.system.packages.extra from three slf4j packages,
	 * such as "org.slf4j; version=1.7.36, org.slf4j.spi, org.slf4j.helpers" when only the first
	 * has a version. The version clause is left out for any package Library has no version for.
	 */
	private String getSystemPackagesExtra() {
		final List<Package> list = new ArrayList<>();
		list.add( Logger.class.getPackage() );
		list.add( LocationAwareLogger.class.getPackage() );
		list.add( NOPLogger.class.getPackage() );

		final StringBuilder extra = new StringBuilder( list.size() * 20 );
		for ( final Package p : list ) {
			if ( extra.length() > 0 ) {
				extra.append( ',' ).append( ' ' );
			}
			extra.append( p.getName() );
			final Version v = Library.getExportVersion( p );
			if ( v != null ) {
				@SuppressWarnings( "nls" )
				final String m = "; version=";
				extra.append( m ).append( v );
			}
		}
		extra.trimToSize();

		return extra.toString();
	}

	/** @return Whether this is a Windows OS. */
	public static boolean isWindows() {
		return _swtOsName.equals( "win32" ); //$NON-NLS-1$
	}

	/** @return Whether this is a Unix-type OS. */
	public static boolean isUnix() {
		return _swtOsName.equals( "linux" ); //$NON-NLS-1$
	}

	/** @return Whether this is Mac OS X. */
	public static boolean isMacOSX() {
		return _swtOsName.equals( "macosx" ); //$NON-NLS-1$
	}

	/**
	 * Closes each non-null closeable, ignoring I/O errors.
	 *
	 * @param closeables the objects to close
	 */
	public static void close( final Closeable... closeables ) {
		for ( final Closeable c : closeables ) {
			if ( c != null ) {
				try {
					c.close();
				} catch ( final IOException ignored ) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Creates the directory and any missing parents when it is not already a directory, throwing
	 * IOException if that fails, which includes a plain file already holding that name. With
	 * canonicalize it returns the canonical form, resolving . and .. segments.
	 */
	@SuppressWarnings( "nls" )
	private static File requireDir( final File dir, final boolean canonicalize ) throws IOException {
		if ( !dir.isDirectory() ) {
			if ( !dir.mkdirs() ) {
				throw new IOException( "Cannot access or create: " + dir.getAbsolutePath() );
			}
		}

		return canonicalize ? dir.getCanonicalFile() : dir;
	}
}
