/*
 * Hands out JDBC connections into a per-request service scope and closes every one it recorded
 * when that scope closes. inject gets a connection from the SchemaConnectionFactory at once,
 * records it, and turns pool and SQL failures into HTTP errors. injectDeferred instead registers a
 * dynamic proxy that opens the real connection only when a call first needs it, holding client
 * info until then. Instances made with via share one recorded list, so a single close covers
 * connections from every factory used.
 */
package oracle.dbtools.url.mapping.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.AllConnectionsInUseException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.TooManyRequestsException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.TargetNotAvailableException;

public class PoolInjector implements AutoCloseable {
	
	private final SchemaConnectionFactory factory;
	private final List<Connection> injected;
	private final Log log;
	private final Services.Builder scope;
	
	/**
	 * Only this constructor registers the closer, so instances made by via add no second hook;
	 * closing the scope closes the shared list once.
	 */
	public PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope) {
		this(log, factory, scope, new ArrayList<>());
		scope.onClose(new InjectedConnectionsCloser(this));
	}
	
	/**
	 * Takes an existing list so that via can share the recorded connections instead of starting a
	 * new list.
	 */
	private PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope, List<Connection> injectedConnections) {
		this.log = log;
		this.factory 	= 	factory;
		this.scope		= 	scope;
		this.injected	=	injectedConnections;
	}
	
    @SafeVarargs
	public final Connection inject(ConnectionSchemaType connectionType, TypeQualifier<Connection>...constraints) {
		return inject(connectionType, Arrays.asSet(constraints));
	}

	/**
	 * A null result from the factory is returned but not recorded. AllConnectionsInUseException is
	 * tested inside the ConnectionPoolException branch, so it becomes a too-many-requests error
	 * while other pool errors become TargetNotAvailableException. The final Throwable branch wraps
	 * anything else, runtime errors included, as an internal server error.
	 */
	public Connection inject (ConnectionSchemaType connectionType, Set<TypeQualifier<Connection>> constraints) throws ConnectionPoolException, ServiceUnavailableException, InternalServerException {
		log.fine("Injecting connection of type: " + connectionType);
		Connection conn = null;
		try {
			conn = factory.inject(scope, connectionType, constraints);

			if (conn != null) {
				injected.add(conn);
			}
		} catch(ConnectionPoolException e) {
			close(conn);
			if (e instanceof AllConnectionsInUseException) {
				Iterable<Reason> reasons = Reason.reasons(e.getMessage(), e);
				throw new TooManyRequestsException(e.getCause(), reasons);
			}
			throw new TargetNotAvailableException(e);
		} catch(SQLException e) {
			// Code 503 for server errors
			close(conn);
			throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e, new Reason[] {});
		} catch (Throwable e) {
			close(conn);
			throw new InternalServerException(e, new Reason[]{});
		}

		return conn;
	}
	
	/**
	 * Opens nothing here: the proxy is bound under the qualifier, and the descriptor and factory
	 * are bound under the same qualifier with their own types. Consumers can resolve them without
	 * forcing a connection open.
	 */
	Connection injectDeferred(DeferredConnectionSupplier connectionSupplier, TypeQualifier<Connection> constraint) throws SQLException {
		log.fine("Deferring connection injection");
		Connection conn = DeferredConnection.proxy(connectionSupplier);
		
		scope.set(constraint, conn);
		
		//Also register ConnectionDescriptor and SchemaConnectionFactory
		scope.set(constraint.withType(ConnectionDescriptor.class), factory.connectionDescriptor());
		scope.set(constraint.withType(SchemaConnectionFactory.class), factory);
		
		injected.add(conn);
		return conn;
	}
	
	/**
	 * Returns false for null or for any connection that is not a deferred proxy. For a proxy it
	 * replaces the whole client info set, whether or not it has opened yet.
	 */
	public static boolean setClientInfoIfDeferred(Connection conn, Properties clientInfo) throws SQLException {
		if (conn == null) return false;

		DeferredConnection deferred = DeferredConnection.handler(conn);
		if (deferred == null) return false;

		deferred.setClientInfo(clientInfo);
		return true;
	}

	/**
	 * The new instance keeps this log, scope and list and changes only the factory.
	 */
	public PoolInjector via(SchemaConnectionFactory factory) {
		return new PoolInjector(log, factory, scope, injected);
	}
	
	@Override
	public void close() {
		// The list is not cleared, so a second call visits the same connections again.
		for (Connection conn :injected) {
			close(conn);
		}
	}
	private final void close(Connection conn) {
		// An unopened proxy is only marked closed, so closing never opens a connection just to
		// close it. Later calls on it then throw SQLException.
		if (DeferredConnection.markClosedIfUnopened(conn)) return;
		Closeables.close(conn);
	}

	@FunctionalInterface
	interface DeferredConnectionSupplier {
		Connection get() throws SQLException;
	}

	/**
	 * conn stays null until the first call that needs the database. closed is set by close and
	 * blocks any later opening.
	 */
	private static final class DeferredConnection implements InvocationHandler {
		private final DeferredConnectionSupplier supplier;
		private Properties clientInfo;
		private Connection conn;
		private boolean closed;

		private DeferredConnection(DeferredConnectionSupplier supplier) {
			this.supplier = supplier;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// equals, hashCode and toString are answered here so that logging or putting the proxy
			// in a collection never opens a connection.
			if (Object.class.equals(method.getDeclaringClass())) {
				return invokeObjectMethod(proxy, method, args);
			}

			if (isCloseMethod(method)) {
				close();
				return null;
			}

			// Before opening, or after close, isClosed is answered from the flag. An open,
			// unclosed proxy asks the real connection.
			if (isClosedMethod(method) && (conn == null || closed)) {
				return closed;
			}

			// Client info set before opening is held and applied once the connection opens. After
			// opening, the call goes straight through.
			if (isSetClientInfoMethod(method) && conn == null) {
				setClientInfo(args);
				return null;
			}

			Connection target = connection();
			try {
				// InvocationTargetException is unwrapped so callers see the real connection's own
				// SQLException.
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		private void close() throws SQLException {
			closed = true;
			if (conn != null) {
				conn.close();
			}
		}

		private boolean markClosedIfUnopened() {
			// Returns false once opened, so the caller goes on to close the proxy, which closes
			// the real connection.
			if (conn != null) return false;
			closed = true;
			return true;
		}

		private Connection connection() throws SQLException {
			if (closed) throw new SQLException("Connection is closed");

			if (conn == null) {
				// The supplier runs once at most. A null result is rejected, and held client info
				// is applied right away, before the first delegated call.
				conn = supplier.get();
				if (conn == null) throw new SQLException("Deferred connection supplier returned null");
				applyClientInfo();
			}

			return conn;
		}

		private void setClientInfo(Object[] args) throws SQLException {
			// One Properties argument replaces the whole set. The name and value form edits one
			// entry, and a null value removes it: setClientInfo("a", null) drops "a".
			if (args.length == 1 && args[0] instanceof Properties) {
				setClientInfo((Properties)args[0]);
			} else {
				Properties properties = clientInfo();
				String name = (String)args[0];
				String value = (String)args[1];
				if (value == null) {
					properties.remove(name);
				} else {
					properties.setProperty(name, value);
				}
			}
		}

		private void setClientInfo(Properties properties) throws SQLException {
			if (closed) throw new SQLException("Connection is closed");

			// A null set clears held info, so nothing is applied when the connection opens.
			if (properties == null) {
				clientInfo = null;
				return;
			}

			// The copy keeps later changes to the caller's Properties from reaching the held set.
			clientInfo = new Properties();
			clientInfo.putAll(properties);

			if (conn != null) {
				conn.setClientInfo(clientInfo);
			}
		}

		private Properties clientInfo() {
			if (clientInfo == null) {
				clientInfo = new Properties();
			}
			return clientInfo;
		}

		private void applyClientInfo() throws SQLException {
			if (clientInfo != null) {
				conn.setClientInfo(clientInfo);
			}
		}

		private Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
			String name = method.getName();

			if ("equals".equals(name)) {
				// Identity equality: a proxy equals only itself, never its real connection.
				return proxy == args[0];
			}

			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}

			if ("toString".equals(name)) {
				return "DeferredConnection[" + supplier + "]";
			}

			throw new IllegalArgumentException(method.toString());
		}

		private static boolean isCloseMethod(Method method) {
			// The parameter count keeps any close overload with arguments flowing to the real
			// connection.
			return "close".equals(method.getName()) && method.getParameterCount() == 0;
		}

		private static boolean isClosedMethod(Method method) {
			return "isClosed".equals(method.getName()) && method.getParameterCount() == 0;
		}

		private static boolean isSetClientInfoMethod(Method method) {
			// Matches both overloads, the Properties form and the name and value form.
			return "setClientInfo".equals(method.getName());
		}

		/**
		 * Returns null for a plain connection and for proxies built on another handler.
		 */
		private static DeferredConnection handler(Connection conn) {
			if (conn == null) return null;
			if (!Proxy.isProxyClass(conn.getClass())) return null;

			InvocationHandler handler = Proxy.getInvocationHandler(conn);
			if (handler instanceof DeferredConnection) return (DeferredConnection)handler;
			return null;
		}

		private static boolean markClosedIfUnopened(Connection conn) {
			DeferredConnection deferred = handler(conn);
			return deferred != null && deferred.markClosedIfUnopened();
		}

		private static Connection proxy(DeferredConnectionSupplier supplier) {
			// The proxy uses the current thread's context class loader and implements only
			// Connection.
			return (Connection)Proxy.newProxyInstance(
				Thread.currentThread().getContextClassLoader(),
				new Class<?>[] { Connection.class },
				new DeferredConnection(supplier)
			);
		}
	}

	/**
	 * Given to the scope's onClose so that closing the scope closes the injector.
	 */
	private static final class InjectedConnectionsCloser implements Runnable {
		private final PoolInjector poolInjector;

		private InjectedConnectionsCloser(PoolInjector poolInjector) {
			this.poolInjector = poolInjector;
		}

		@Override
		public void run() {
			poolInjector.close();
		}
	}
}
