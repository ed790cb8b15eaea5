package com.fenvedex.jpa;

import com.fenvedex.OID;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jpa.criteria.CriteriaBuilderImpl;
import com.fenvedex.core.CachingQueryManager;
import com.fenvedex.core.Config;
import com.fenvedex.core.EmptyTracker;
import com.fenvedex.core.EntityId;
import com.fenvedex.core.ErrorHandler;
import com.fenvedex.core.ClassProvider;
import com.fenvedex.core.JpaException;
import com.fenvedex.core.JtaTransactionFactory;
import com.fenvedex.core.JtaTransactionManager;
import com.fenvedex.core.Messages;
import com.fenvedex.core.MetamodelStore;
import com.fenvedex.core.ObjectContainer;
import com.fenvedex.core.ObjectManager;
import com.fenvedex.core.ObjectManagerFactory;
import com.fenvedex.core.PersistenceHelper;
import com.fenvedex.core.PropertyUtil;
import com.fenvedex.core.StorageEngine;
import com.fenvedex.core.TypeManager;
import com.fenvedex.core.ObjectMember;
import com.fenvedex.core.EntityType;
import com.fenvedex.core.UserException;
import com.fenvedex.core.Value;
import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import jakarta.persistence.Cache;
import jakarta.persistence.EntityGraph;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.PersistenceUnitUtil;
import jakarta.persistence.Query;
import jakarta.persistence.SchemaManager;
import jakarta.persistence.SynchronizationType;
import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.Metamodel;
import jakarta.persistence.spi.LoadState;
import jakarta.persistence.spi.PersistenceUnitInfo;
import jakarta.persistence.spi.PersistenceUnitTransactionType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.jdo.identity.SingleFieldIdentity;

/**
 * The JPA implementation of the object manager factory interface.
 * 
 * @see ObjectManagerFactory
 */
public class EMF extends ObjectManagerFactory implements EntityManagerFactory, PersistenceUnitUtil {

	/**
	 * The metamodel of this entity manager factory. This is initialized when
	 * connecting to the database.
	 */
	transient MetamodelImpl metamodel;

	/**
	 * The criteria builder of this entity manager factory. Similarly to the
	 * metamodel, the criteria builder is initialized when connecting to the
	 * database.
	 */
	transient CriteriaBuilderImpl criteriaBuilder;

	/**
	 * The JTA transaction manager used by the persistence unit.
	 */
	JtaTransactionManager jtaManager;

	/**
	 * Creates a new uninitialized object manager factory with a JPA error handler.
	 */
	public EMF() {
		super();

		setErrorHandler(new JpaException(message));
	}

	/**
	 * Initializes an entity manager factory.
	 * 
	 * @param info       a persistent unit info object
	 * @param properties additional configuration properties (may be null)
	 */
	public final void initFromUnitInfo(final PersistenceUnitInfo info,
			final Map properties) {
		this.persistenceUnit = info;
		// The outer catch covers persistence API versions where these accessors do not exist at
		// all. In that case the shared cache mode and the transaction type keep whatever values
		// they already had.
		try {
			try {
				// Persistence unit info implementations written against an older API may compile
				// without this method, so calling it raises AbstractMethodError rather than a
				// normal exception.
				this.cacheConfig.setMode(info.getSharedCacheMode());
			} catch (final AbstractMethodError err) {
				// The persistence unit info does not implement this method
			}
			transactionType = info.getTransactionType();
		} catch (final NoSuchMethodError err) {
			// The persistence API in use lacks these methods
		}

		// A null property map is treated as empty, so applyProperties always runs and sees a
		// non-null map.
		if (properties == null) {
			this.applyProperties(Collections.EMPTY_MAP);
		} else
			this.applyProperties(properties);
	}

	/**
	 * Returns the JTA transaction manager associated with the factory. This is a
	 * framework specific method (not part of the standard JPA API).
	 * 
	 * @return the JTA transaction manager associated with the factory
	 */
	final synchronized JtaTransactionManager getJtaManager() {
		// Only a JTA persistence unit gets a transaction manager; for any other transaction type
		// this returns null and never creates one.
		if (this.transactionType != PersistenceUnitTransactionType.JTA)
			return null; // Transaction type is not JTA
		// The manager is created lazily on first request and then reused; the method is
		// synchronized so concurrent callers share a single instance.
		if (this.jtaManager == null) {
			this.jtaManager = JtaTransactionFactory.create();
		}
		return this.jtaManager;
	}

	/**
	 * Connects to the database. This method also initializes the metamodel and
	 * the criteria builder of the persistence unit.
	 * 
	 * @param login    database login
	 * @param password database password
	 * @see ObjectManagerFactory#connect
	 */
	@Override
	protected void connect(final String login, final String password) {
		// The metamodel and the criteria builder are built from the default type manager that
		// exists after the superclass connect. The lock keeps other threads from seeing a
		// connected factory whose criteria builder is still null.
		synchronized (this) {
			super.connect(login, password);
			this.metamodel = new MetamodelImpl(this.defaultTypeManager);
			this.criteriaBuilder = new CriteriaBuilderImpl(this.metamodel);
		}
	}

	/**
	 * Creates new entity manager.
	 * 
	 * @return a new entity manager.
	 */
	@Override
	public final EntityManager createEntityManager() {
		try {
			return (EntityManager) createObjectManager(null, null);
		} catch (final UserException e) {
			throw onDbError(e);
		}
	}

	/**
	 * Creates new object manager using the database login/password specified in the
	 * passed Properties object.
	 * 
	 * @param props properties used for setup the new object manager.
	 * @return a new entity manager.
	 */
	public final EntityManager createEntityManager(final Map props) {
		try {
			// Login and password are taken from the standard JDBC user and password keys when a
			// map is given; otherwise both are null.
			final ObjectManager obm = createObjectManager(
					props != null ? (String) PropertyUtil.get(props, "jakarta.persistence.jdbc.user") : null,
					props != null ? (String) PropertyUtil.get(props, "jakarta.persistence.jdbc.password") : null);

			// Apply the passed properties to the new manager
			if (props != null) {
				// All passed properties, including the credentials, are copied onto the new
				// manager after it is created.
				obm.properties.putAll(props);
			}

			return (EntityManager) obm;
		} catch (final UserException e) {
			throw onDbError(e);
		}
	}

	@Override
	protected ObjectManager newObjectManager(final StorageEngine sto, final TypeManager tym) {
		return new PMImpl(this, sto, tym);
	}

	/**
	 * Returns a copy of the properties associated with the persistence unit. This
	 * copy is a snapshot of the current properties configuration. Updates to this
	 * map will not be reflected back to the persistence unit.
	 * 
	 * @return copy of the entity manager factory properties.
	 */
	@Override
	public final Map<String, Object> getProperties() {
		// A fresh copy is returned, so changes made by callers never reach the factory's own map.
		return new HashMap<String, Object>(this.properties);
	}

	/**
	 * Returns a persistence unit util object.
	 * 
	 * @return a persistence unit util object.
	 * @throws IllegalStateException if the persistence unit is closed.
	 */
	@Override
	public final PersistenceUnitUtil getPersistenceUnitUtil() {
		checkNotClosed();
		return this;
	}

	@Override
	public final Cache getCache() {
		checkNotClosed();
		try {
			return this.getCacheConfig();
		} catch (RuntimeException rex) {
			throw onDbError(rex);
		}
	}

	/**
	 * Retrieves the metamodel content from the database (if not initialized yet) and
	 * returns the JPA metamodel object corresponding to the associated database.
	 * 
	 * @return the JPA metamodel object.
	 * @throws IllegalStateException if the persistence unit is closed.
	 */
	@Override
	public final Metamodel getMetamodel() {
		checkNotClosed();
		try {
			// Before connecting, the metamodel is read from a separate metamodel storage on every
			// call. That result is built fresh each time (with the types of the unit, before the
			// storage is closed again) and is not stored in the field, so repeated calls before
			// connect return different instances.
			if (this.metamodel == null) {
				// Was not initialized yet => retrieve from database
				final Config cfg = this.getConfig();
				final String storageName = cfg.getStorage("metamodel", ".odb")
						.getPath();
				final MetamodelStore mst = MetamodelStore.open(cfg, CachingQueryManager.factory, storageName, 2);
				try {
					mst.load(false);
					final TypeManager tym = this.createTypeManager(mst, this.classLoader);
					this.initStorageTypes(mst, tym);
					tym.initializeOnce(null);
					return new MetamodelImpl(tym);
				} finally {
					mst.close();
				}
			}
			return this.metamodel;
		} catch (RuntimeException rex) {
			throw onDbError(rex);
		}
	}

	/**
	 * Returns a criteria builder object, connecting to the database first if
	 * needed.
	 * 
	 * @return a criteria builder object.
	 * @throws IllegalStateException if the persistence unit is closed.
	 */
	@Override
	public final CriteriaBuilder getCriteriaBuilder() {
		synchronized (this) {
			checkNotClosed();
			try {
				// A null criteria builder means the factory has not connected yet, so connecting
				// here also initializes the metamodel field.
				if (this.criteriaBuilder == null) {
					connect(null, null);
				}
				return this.criteriaBuilder;
			} catch (RuntimeException rex) {
				throw onDbError(rex);
			}
		}
	}

	/**
	 * Returns the identifier (unique ID) of an entity instance.
	 * 
	 * @param entity entity instance
	 * @return the identifier (unique ID) of the entity instance. If the instance is
	 *         not managed currently then null is returned.
	 */
	@Override
	public final Object getIdentifier(final Object entity) {
		// Null has already been rejected by this assertion, so the null check below is only
		// defensive.
		ErrorHandler.assertNotNull(entity);

		try {
			if (entity == null)
				return null;
			final Tracker tracker = ObjectContainer.getTracker2(entity);
			// Untracked objects and objects with an empty tracker have no identifier, so null is
			// returned instead of an error.
			if (tracker instanceof EmptyTracker || tracker == null) {
				return null;
			}
			// Detached entities keep their ID in the tracker, so no object manager is needed for
			// them.
			if (tracker instanceof DetachedTracker) {
				return ((DetachedTracker) tracker).obtainKeyObject();
			}

			// Get the entity and verify that it is still active
			final EntityId ent = (EntityId) tracker;
			final ObjectManager obm = ent.getManager();
			// A tracker whose object manager is gone belongs to a closed context, so there is no
			// identifier to report.
			if (obm == null) {
				return null;
			}

			// Synchronize over the object manager to guarantee stability of the entity instance and its ID
			synchronized (obm) {
				if (ent.getState() == null) {
					return null; // Return null if entity is closed
				}

				// Get and convert the ID object
				final Value val = ent.obtainPrimaryKey();
				Object id = ent.getType().createObjectIdentity(val, obm);
				// Internal identity wrappers are unwrapped to the plain key object expected by JPA
				// callers. An OID yields its object ID, and single-field identity yields its key.
				if (id instanceof OID) {
					id = ((OID) id).getObjectId();
				} else if (id instanceof SingleFieldIdentity) {
					id = ((SingleFieldIdentity) id).getKeyAsObject();
				}
				return id;
			}
		} catch (RuntimeException rex) {
			throw onDbError(rex);
		}
	}

	/**
	 * Determines whether the state of an entity or entity attribute is loaded.
	 * 
	 * @param entity entity instance
	 * @return true if the entity is loaded, and false if it is not loaded.
	 */
	@Override
	public final boolean isLoaded(final Object entity) {
		ErrorHandler.assertNotNull(entity);

		try {
			return Provider.getLoadState(entity) == LoadState.LOADED;
		} catch (RuntimeException rex) {
			throw onDbError(rex);
		}
	}

	/**
	 * Determines whether the state of an entity or entity attribute is loaded.
	 * 
	 * @param entity   entity instance containing the attribute
	 * @param attrName name of attribute
	 * @return true if the attribute has been loaded, and false if it has not been loaded.
	 */
	@Override
	public final boolean isLoaded(final Object entity, final String attrName) {
		ErrorHandler.assertNotNull(entity);
		ErrorHandler.assertNotNull(attrName);

		try {
			return Provider.getLoadState(entity, attrName) == LoadState.LOADED;
		} catch (RuntimeException rex) {
			throw onDbError(rex);
		}
	}

	/**
	 * Returns a reference to the native interface of the underlying persistence provider.
	 * 
	 * @param cls persistence provider native class
	 * @return a reference to the native interface of the underlying persistence provider
	 */
	@Override
	public final <T> T unwrap(final Class<T> cls) {
		try {
			ErrorHandler.assertNotNull(cls);
			if (!cls.isInstance(this))
				throw Messages.unwrapFailed.create(cls.getName(), "EntityManagerFactory");
			return (T) this;
		} catch (RuntimeException e) {
			throw onDbError(e);
		}
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType synchronizationType) {
		// The synchronization type is ignored, and the entity manager is created the same way as
		// without it.
		return createEntityManager();
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType synchronizationType, Map map) {
		// The synchronization type is ignored; only the property map is applied.
		return createEntityManager(map);
	}

	@Override
	public void addNamedQuery(String name, Query query) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> void addNamedEntityGraph(String name, EntityGraph<T> entityGraph) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <E> boolean isLoaded(E entity, Attribute<? super E, ?> attribute) {
		if (attribute == null) {
			throw new IllegalArgumentException("Attribute cannot be null");
		}
		return isLoaded(entity, attribute.getName());
	}

	@Override
	public void load(Object entity, String attrName) {
		try {
			EntityId oe = ObjectContainer.getEntityTracker(entity);
			// Objects that are not managed entities are silently ignored rather than rejected.
			if (oe != null) {
				EntityType type = oe.getType();
				if (attrName == null) {
					// An index of -1 asks for the access hook to run for the entity as a whole
					// rather than for a single member.
					oe.beforeAccess(-1);
				} else {
					ObjectMember member = type.getMembers().getMemberByName(attrName);
					// An unknown attribute name is reported as an error rather than ignored.
					if (member == null)
						throw Messages.memberNotFound.create("Field or property " + attrName, type.getName());
					oe.beforeAccess(member.getMemberIx());
				}
			}
		} catch (RuntimeException rex) {
			throw onDbError(rex);
		}
	}

	@Override
	public <E> void load(E entity, Attribute<? super E, ?> attribute) {
		load(entity, attribute.getName());
	}

	@Override
	public void load(Object entity) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> Class<? extends T> getClass(T entity) {
		if (entity == null)
			return null;
		// Tracking wrapper types subclass the user's type, so the superclass is the type reported
		// to callers.
		if (entity instanceof TrackableSysType) {
			TrackableSysType ist = (TrackableSysType) entity;
			return (Class<? extends T>) ist.getClass().getSuperclass();
		}
		if (entity instanceof ClassProvider) {
			ClassProvider provider = (ClassProvider) entity;
			// A class provider reporting null falls through to the object's own runtime class.
			Object p = provider.getProvidedClass();
			if (p != null) {
				return (Class<? extends T>) p;
			}
		}
		return (Class<? extends T>) entity.getClass();
	}

	@Override
	public boolean isInstance(Object entity, Class<?> cls) {
		if (entity == null)
			return false;
		// A null class makes the answer false instead of throwing an exception.
		if (cls == null)
			return false; // Forgiving behavior by returning false.
		return cls.isAssignableFrom(getClass(entity));
	}

	@Override
	public Object getVersion(Object entity) {
		try {
			return PersistenceHelper.getVersion(entity);
		} catch (RuntimeException rex) {
			throw onDbError(rex);
		}
	}

	@Override
	public SchemaManager getSchemaManager() {
		throw new UnsupportedOperationException();
	}

	@Override
	public <R> Map<String, TypedQueryReference<R>> getNamedQueries(Class<R> rootType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <E> Map<String, EntityGraph<? extends E>> getNamedEntityGraphs(Class<E> rootType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void runInTransaction(Consumer<EntityManager> work) {
		callInTransaction(em -> {
			work.accept(em);
			return null;
		});
	}

	@Override
	public <R> R callInTransaction(Function<EntityManager, R> work) {
		EntityManager em = createEntityManager();
		EntityTransaction tx = null;
		try {
			tx = em.getTransaction();
			// A new entity manager normally starts with an inactive transaction. The check still
			// avoids beginning a transaction twice, and only a transaction begun here is committed
			// or rolled back here.
			boolean mustCommit = false;
			if (!tx.isActive()) {
				tx.begin();
				mustCommit = true;
			}
			R result = work.apply(em);
			if (mustCommit) {
				// If the work marked the transaction rollback-only, the transaction is rolled back
				// and the result is still returned.
				if (tx.getRollbackOnly()) {
					tx.rollback();
				} else {
					tx.commit();
				}
			}
			return result;
		} catch (RuntimeException rex) {
			// On failure an active transaction is rolled back. A rollback failure is attached as
			// suppressed so the original exception remains the one thrown.
			if (tx != null && tx.isActive()) {
				try {
					tx.rollback();
				} catch (Exception ex) {
					rex.addSuppressed(ex);
				}
			}
			throw onDbError(rex);
		} finally {
			// The entity manager created here is always closed, whether the work succeeds or
			// fails, unless it is already closed.
			if (em.isOpen()) {
				em.close();
			}
		}
	}

	@Override
	public jakarta.persistence.PersistenceUnitTransactionType getTransactionType() {
		// The value is read from the persistence unit info on every call, not from the cached
		// transactionType field.
		if (persistenceUnit.getTransactionType() == PersistenceUnitTransactionType.JTA)
		{
			return jakarta.persistence.PersistenceUnitTransactionType.JTA;
		}
		return jakarta.persistence.PersistenceUnitTransactionType.RESOURCE_LOCAL;
	}
}
