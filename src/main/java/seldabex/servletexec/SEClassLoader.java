package seldabex.servletexec;

/**
 * The base of the engine's own class loaders. The host whose security
 * settings apply to every class the loader defines; SESecurityManager
 * reads it.
 */
public abstract class SEClassLoader extends ClassLoader {
	/**
	 * Package-private so SESecurityManager can read it directly, without an accessor.
	 */
	ServerHostInfo info;

	protected SEClassLoader(ServerHostInfo info) {
		super();
		this.info = info;
	}
}
