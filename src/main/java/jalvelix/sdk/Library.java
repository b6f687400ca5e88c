/*
 * Holds the package export versions listed in the embedded META-INF/exports.txt, loaded once into
 * a singleton when the class initialises. SDK asks it for the version to declare for each host
 * package it exposes to OSGi bundles.
 */
package jalvelix.sdk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.osgi.framework.Version;

@SuppressWarnings( "nls" )
public final class Library {
	private static final Library LIBRARY = new Library();

	private final Map<String, Version> _exports;

	private Library() {
		// A missing or unreadable resource yields empty Properties, so the map ends up empty and
		// only the assertion below reports it, when assertions are enabled.
		final Properties exports = tryLoad("META-INF/exports.txt");

		_exports = new HashMap<>();
		for ( final String packageName : exports.stringPropertyNames() ) {
			final String value = Objects.requireNonNull( exports.getProperty(packageName), packageName );

			// Each value must parse as an OSGi version such as 1.7.36; otherwise the Version
			// constructor throws IllegalArgumentException.
			final Version packageVersion = new Version( value );
			_exports.put( packageName, packageVersion );
		}

		assert !_exports.isEmpty() : "required exports: " + _exports;
	}

	private static Properties tryLoad( final String resourcePath ) {
		try {
			final URL resource = SDK.class.getClassLoader().getResource( resourcePath );
			if ( resource == null ) {
				throw new FileNotFoundException( resourcePath );
			}

			final Properties properties = new Properties();

			try (final InputStream input = resource.openStream() ) {
				properties.load( input );
			}

			return properties;
		} catch ( final IOException | RuntimeException e ) {
			System.err.println( "***WARNING: Cannot load embedded file: " + resourcePath );
			e.printStackTrace();
		}

		return new Properties();
	}

	/**
	 * A package absent from the exports file gives null; a null package fails the assertion in
	 * getExportVersionImpl when assertions are enabled.
	 */
	static Version getExportVersion( final Package p ) {
		return LIBRARY.getExportVersionImpl( p != null ? p.getName() : null );
	}

	private Version getExportVersionImpl( final String packageName ) {
		assert null != packageName && !packageName.isEmpty() : "packageName";

		return _exports.get( packageName );
	}
}
