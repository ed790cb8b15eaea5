package com.fenvedex.jpa;

import com.fenvedex.core.ClassProvider;
import com.fenvedex.core.EntityId;
import com.fenvedex.core.Messages;
import com.fenvedex.core.ObjectContainer;
import com.fenvedex.core.PersistenceUnitInfoImpl;
import com.fenvedex.core.PersistenceUnitRegistry;
import com.fenvedex.core.UserException;
import com.fenvedex.spi.Tracker;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceConfiguration;
import jakarta.persistence.spi.LoadState;
import jakarta.persistence.spi.PersistenceProvider;
import jakarta.persistence.spi.PersistenceUnitInfo;
import jakarta.persistence.spi.ProviderUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The JPA persistence provider (registered in META-INF/services): creates an entity manager
 * factory for a persistence unit of persistence.xml, a database URL used as a unit name, a
 * container's unit or a PersistenceConfiguration.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class Provider implements PersistenceProvider, ProviderUtil {

	private static EntityManagerFactory create(PersistenceUnitInfo unit, Map map) {
		// The unit's own properties (such as the database URL of persistence.xml) come first,
		// the caller's map overrides them.
		Map properties = new HashMap();
		if (unit.getProperties() != null) {
			properties.putAll(unit.getProperties());
		}
		if (map != null) {
			properties.putAll(map);
		}
		EMF emf = new EMF();
		emf.initFromUnitInfo(unit, properties);
		return emf;
	}

	private static boolean isOurs(PersistenceUnitInfo unit) {
		String name = unit.getPersistenceProviderClassName();
		// A unit that names no provider is taken as this provider's.
		return name == null || name.isEmpty() || name.equals(Provider.class.getName());
	}

	@Override
	public EntityManagerFactory createEntityManagerFactory(String unitName, Map map) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		PersistenceUnitInfoImpl unit;
		try {
			// With no context class loader, the unit is looked up through this class's loader.
			unit = PersistenceUnitRegistry.instance.getUnit(loader != null ? loader : Provider.class.getClassLoader(), unitName);
		} catch (UserException e) {
			if (Messages.unitNotFound.matches(e)) {
				return null; // not a unit of this provider: Persistence asks the next one
			}
			// Any other failure, such as an invalid unit, reaches the caller.
			throw e;
		}
		// A unit naming another provider gives null, so Persistence asks the next provider.
		return isOurs(unit) ? create(unit, map) : null;
	}

	@Override
	public EntityManagerFactory createEntityManagerFactory(PersistenceConfiguration configuration) {
		return create(new PersistenceUnitInfoImpl(configuration), configuration.properties());
	}

	@Override
	public EntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo info, Map map) {
		return create(info, map);
	}

	/**
	 * The database schema follows the persistent classes as they are used: there is nothing to
	 * generate ahead.
	 */
	@Override
	public void generateSchema(PersistenceUnitInfo info, Map map) {
	}

	@Override
	public boolean generateSchema(String unitName, Map map) {
		// Creating the factory is all the schema generation there is. The result is true only when
		// the unit belongs to this provider.
		return createEntityManagerFactory(unitName, map) != null;
	}

	@Override
	public ProviderUtil getProviderUtil() {
		return this;
	}

	/**
	 * LOADED for a managed entity object whose fields are loaded, NOT_LOADED for a hollow one or an
	 * unresolved reference, UNKNOWN for an object that this provider does not track.
	 */
	static LoadState getLoadState(Object entity) {
		if (entity instanceof ClassProvider) {
			// A lazy reference counts as loaded once it holds a value.
			return ((ClassProvider) entity).getValue() != null ? LoadState.LOADED : LoadState.NOT_LOADED;
		}
		Tracker tracker = ObjectContainer.getTracker2(entity);
		if (!(tracker instanceof EntityId)) {
			return LoadState.UNKNOWN;
		}
		return ((EntityId) tracker).isHollow() ? LoadState.NOT_LOADED : LoadState.LOADED;
	}

	/**
	 * The load state of an attribute: NOT_LOADED when the entity is hollow or the attribute holds
	 * an unresolved lazy value.
	 */
	static LoadState getLoadState(Object entity, String attribute) {
		LoadState state = getLoadState(entity);
		if (state != LoadState.LOADED) {
			return state;
		}
		// The walk starts at the runtime class, so a subclass field hides a superclass field of
		// the same name.
		for (Class c = entity.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(attribute);
				field.setAccessible(true);
				Object value = field.get(entity);
				// A field holding an unresolved lazy reference reports that reference's state. Any
				// other value, including null, is LOADED.
				return value instanceof ClassProvider ? getLoadState(value) : LoadState.LOADED;
			} catch (NoSuchFieldException e) {
				// declared by a superclass
			} catch (ReflectiveOperationException | RuntimeException e) {
				// Access failures report UNKNOWN instead of throwing.
				return LoadState.UNKNOWN;
			}
		}
		// No class in the chain declares a field of that name.
		return LoadState.UNKNOWN;
	}

	@Override
	public LoadState isLoadedWithoutReference(Object entity, String attribute) {
		return getLoadState(entity, attribute);
	}

	@Override
	public LoadState isLoadedWithReference(Object entity, String attribute) {
		// Loading is never triggered here, so this answers the same as isLoadedWithoutReference.
		return getLoadState(entity, attribute);
	}

	@Override
	public LoadState isLoaded(Object entity) {
		return getLoadState(entity);
	}
}
