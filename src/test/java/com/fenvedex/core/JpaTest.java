/*
 * Runs JUnit tests against a persistence provider that is reached only through the standard
 * Jakarta Persistence bootstrap, over database files in a temporary folder that JUnit makes fresh
 * for each test. The nested entity classes form one unit of seven managed classes, and populated()
 * commits a fixed data set that most tests then query by employee or department name. Many tests
 * close their factory and call open() again on the same file, so an assertion made after reopening
 * checks what reached the file rather than what stayed in memory. Every factory is recorded in
 * factories so that close() can shut the ones still open after each test.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.LockModeType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.NoResultException;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OptimisticLockException;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceConfiguration;
import jakarta.persistence.PessimisticLockException;
import jakarta.persistence.PostLoad;
import jakarta.persistence.PostPersist;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreRemove;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.RollbackException;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.Version;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.ParameterExpression;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.EntityType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JPA jobs from Persistence.createEntityManagerFactory: persist, commit, find, update, remove
 * and rollback over an embedded file that is opened again; JPQL and named queries; criteria
 * queries and the metamodel; the shared cache and the unit utilities.
 */
class JpaTest {

	/**
	 * Department entity whose staff list is the inverse side of Emp.dept, so the link is stored
	 * through each employee's dept. CascadeType.ALL carries persist and remove to every employee
	 * in the list. The named query Dept.byName is looked up by that name in the JPQL test.
	 */
	@Entity(name = "Dept")
	@NamedQuery(name = "Dept.byName", query = "SELECT d FROM Dept d WHERE d.name = :name")
	public static class Dept {
		@Id @GeneratedValue long id;
		String name;
		@OneToMany(mappedBy = "dept", cascade = CascadeType.ALL) List<Emp> staff = new ArrayList<>();
		/**
		 * Public no-argument constructor, which the provider uses when it builds instances from
		 * stored rows.
		 */
		public Dept() {
		}
		Dept(String name) {
			this.name = name;
		}
	}

	@Entity(name = "Emp")
	public static class Emp {
		@Id @GeneratedValue long id;
		String name;
		int salary;
		/**
		 * Owning side of the department link: the stored key lives with the employee row.
		 */
		@ManyToOne Dept dept;
		/**
		 * cv and photo stay null for the populated employees; only the large-value test fills
		 * them, with a 300,000-character string and 3,000,000 random bytes.
		 */
		String cv;
		byte[] photo;
		public Emp() {
		}
		/**
		 * Keeps both sides of the relationship in step by setting dept and appending itself to
		 * dept.staff, so persisting the department alone cascades to the new employee. A null dept
		 * throws a NullPointerException at dept.staff.
		 */
		Emp(String name, int salary, Dept dept) {
			this.name = name;
			this.salary = salary;
			this.dept = dept;
			dept.staff.add(this);
		}
	}

	/**
	 * members has no mappedBy, so the team itself owns the link, and it cascades only merge; the
	 * test fills it only with employees already loaded from the database.
	 */
	@Entity(name = "Team")
	public static class Team {
		@Id @GeneratedValue long id;
		@OneToMany(cascade = CascadeType.MERGE) List<Emp> members = new ArrayList<>();
	}

	@Entity(name = "Basket")
	public static class Basket {
		@Id @GeneratedValue long id;
		/**
		 * orphanRemoval deletes a Line once it is taken out of lines, even though its basket field
		 * still points at the basket, and CascadeType.ALL persists the lines together with the
		 * basket.
		 */
		@OneToMany(mappedBy = "basket", cascade = CascadeType.ALL, orphanRemoval = true) List<Line> lines = new ArrayList<>();
	}

	@Entity(name = "Line")
	public static class Line {
		@Id @GeneratedValue long id;
		@ManyToOne Basket basket;
	}

	/** An entity whose values, each under the size limit, may together pass a page. */
	@Entity(name = "Wide")
	public static class Wide {
		@Id long id;
		/**
		 * Six strings of 800 characters each make a single record of 4,800 characters.
		 */
		String a, b, c, d, e, f;
	}

	/** A versioned entity that records its lifecycle callbacks. */
	@Entity(name = "Account")
	public static class Account {
		/**
		 * Static, so one list is shared by every Account instance and every factory in the JVM;
		 * the stale-change test also appends to it, which is why the callback test clears it
		 * first.
		 */
		static final List<String> events = new ArrayList<>();
		@Id long id;
		int balance;
		/**
		 * The version is compared when a change or removal is flushed, which makes the second
		 * writer in the stale-change test fail with OptimisticLockException.
		 */
		@Version long version;
		public Account() {
		}
		Account(long id) {
			this.id = id;
		}
		@PrePersist void prePersist() { events.add("PrePersist"); }
		@PostPersist void postPersist() { events.add("PostPersist"); }
		@PreUpdate void preUpdate() { events.add("PreUpdate"); }
		@PostLoad void postLoad() { events.add("PostLoad"); }
		@PreRemove void preRemove() { events.add("PreRemove"); }
	}

	/** The result class of a SELECT NEW query. */
	public static class Pay {
		final String name;
		final int salary;
		/**
		 * The argument order and types match the expression NEW Pay(e.name, e.salary). Pay is not
		 * a managed class, so the metamodel test expects entity(Pay.class) to throw.
		 */
		public Pay(String name, int salary) {
			this.name = name;
			this.salary = salary;
		}
	}

	@TempDir
	Path dir;

	/**
	 * Filled by open(); a new list exists for each test, since JUnit makes a new test instance for
	 * each test method by default.
	 */
	final List<EntityManagerFactory> factories = new ArrayList<>();

	/**
	 * Closes only the factories still open, because several tests close their own factory midway
	 * through.
	 */
	@AfterEach
	void close() {
		for (EntityManagerFactory emf : factories) {
			if (emf.isOpen()) {
				emf.close();
			}
		}
	}

	EntityManagerFactory open() {
		return open("jobs.db");
	}

	/**
	 * Each call builds a new factory with the same unit name and managed classes, and the JDBC URL
	 * is just the file path inside dir. Calling it twice with the same file name therefore reopens
	 * the same stored data.
	 */
	EntityManagerFactory open(String file) {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory(new PersistenceConfiguration("jobs")
				.managedClass(Dept.class).managedClass(Emp.class).managedClass(Team.class).managedClass(Account.class)
				.managedClass(Basket.class).managedClass(Line.class).managedClass(Wide.class)
				.property(PersistenceConfiguration.JDBC_URL, dir.resolve(file).toString()));
		factories.add(emf);
		return emf;
	}

	/** Two departments with three employees, committed. */
	EntityManagerFactory populated() {
		// Persisting the two departments is enough: the Emp constructor has already added each
		// employee to its department's staff, and the cascade persists them. The manager is
		// closed, but the factory is left open for the caller.
		EntityManagerFactory emf = open();
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		Dept sales = new Dept("Sales");
		Dept lab = new Dept("Lab");
		new Emp("Ann", 300, sales);
		new Emp("Bob", 200, sales);
		new Emp("Cid", 500, lab);
		em.persist(sales);
		em.persist(lab);
		em.getTransaction().commit();
		em.close();
		return emf;
	}

	@Test
	void persistCommitFindUpdateRemoveAndRollbackSurviveReopening() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		Emp ann = em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Ann'", Emp.class).getSingleResult();
		long annId = ann.id;
		assertTrue(annId > 0 && ann.dept.id > 0, "generated ids, cascaded to the department");

		em.getTransaction().begin();
		ann.salary = 350;
		em.getTransaction().commit();

		em.getTransaction().begin();
		// find receives the id from the projection query as an Object; the removal commits, so
		// only Ann and Cid remain.
		em.remove(em.find(Emp.class, em.createQuery("SELECT e.id FROM Emp e WHERE e.name = 'Bob'").getSingleResult()));
		em.getTransaction().commit();

		// The rollback undoes both the salary of 999 and the Void department, so after reopening
		// Ann keeps 350 and there are still two departments.
		em.getTransaction().begin();
		ann.salary = 999;
		em.persist(new Dept("Void"));
		em.getTransaction().rollback();
		em.close();
		// The factory is closed before open() so that the following finds and counts read from the
		// file.
		emf.close();

		em = open().createEntityManager();
		Emp back = em.find(Emp.class, annId);
		assertEquals(350, back.salary);
		assertEquals("Sales", back.dept.name);
		assertEquals(2L, em.createQuery("SELECT COUNT(e) FROM Emp e").getSingleResult());
		assertEquals(2L, em.createQuery("SELECT COUNT(d) FROM Dept d").getSingleResult());
		// find on an id that was never stored returns null rather than throwing.
		assertNull(em.find(Emp.class, -1L));
	}

	@Test
	void valuesAndRecordsLargerThanAPageAreReadBackAfterReopeningAndCanBeChangedAndRemoved() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		Emp ann = em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Ann'", Emp.class).getSingleResult();
		// 10 characters repeated 30,000 times give 300,000 characters, and Random seeded with 1
		// fills the photo with the same bytes on every run.
		String cv = "cv of Ann ".repeat(30_000);
		byte[] photo = new byte[3_000_000];
		new java.util.Random(1).nextBytes(photo);
		em.getTransaction().begin();
		ann.cv = cv;
		ann.photo = photo;
		Wide wide = new Wide();
		wide.a = wide.b = wide.c = wide.d = wide.e = wide.f = "w".repeat(800);
		em.persist(wide);
		em.getTransaction().commit();
		emf.close();

		em = (emf = open()).createEntityManager();
		Emp back = em.find(Emp.class, ann.id);
		assertEquals(cv, back.cv);
		assertArrayEquals(photo, back.photo);
		// The Wide id was never set, so the row was stored under key 0.
		Wide wideBack = em.find(Wide.class, 0L);
		assertEquals("w".repeat(4800), wideBack.a + wideBack.b + wideBack.c + wideBack.d + wideBack.e + wideBack.f);
		em.getTransaction().begin();
		// Shortening cv and setting photo to null check that an updated large value replaces the
		// old one and that null clears it.
		back.cv = cv.substring(0, 20_000);
		back.photo = null;
		em.getTransaction().commit();
		emf.close();

		em = open().createEntityManager();
		// Salary 300 still picks Ann, since no step of this test changes a salary.
		assertEquals(cv.substring(0, 20_000), em.createQuery("SELECT e.cv FROM Emp e WHERE e.salary = 300").getSingleResult());
		assertNull(em.find(Emp.class, ann.id).photo);
	}

	@Test
	void removingADepartmentCascadesToTheStaffItsMappedByListReads() {
		EntityManager em = populated().createEntityManager();
		Dept sales = em.createQuery("SELECT d FROM Dept d WHERE d.name = 'Sales'", Dept.class).getSingleResult();
		em.getTransaction().begin();
		em.remove(sales);
		em.getTransaction().commit();
		// The query runs in the same manager after the commit; removing Sales has also taken Ann
		// and Bob away through the cascade on staff.
		assertEquals(List.of("Cid"), em.createQuery("SELECT e.name FROM Emp e", String.class).getResultList());
	}

	@Test
	void aNewEntityAddedToTheMappedByListOfALoadedUnchangedOwnerIsPersistedByTheCascadeAtCommit() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		Dept lab = em.createQuery("SELECT d FROM Dept d WHERE d.name = 'Lab'", Dept.class).getSingleResult();
		em.getTransaction().begin();
		// Dan is never passed to persist. The constructor only adds him to lab.staff, and lab has
		// no changed field of its own, so the commit must still follow the cascade on staff to
		// find him.
		Emp dan = new Emp("Dan", 400, lab);
		em.getTransaction().commit();
		assertTrue(em.contains(dan));
		long labId = lab.id;
		emf.close();

		em = open().createEntityManager();
		assertEquals(List.of("Cid", "Dan"), em.find(Dept.class, labId).staff.stream().map(e -> e.name).sorted().toList());
	}

	@Test
	void aRemovedEntityThatIsPersistedAgainStays() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		Emp ann = em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Ann'", Emp.class).getSingleResult();
		em.getTransaction().begin();
		em.remove(ann);
		// persist on an instance removed in the same transaction makes it managed again, so the
		// commit writes the later salary change instead of a delete.
		em.persist(ann);
		ann.salary = 301;
		em.getTransaction().commit();
		emf.close();

		em = open().createEntityManager();
		assertEquals(301, em.createQuery("SELECT e.salary FROM Emp e WHERE e.name = 'Ann'").getSingleResult());
	}

	@Test
	void aRollbackDetachesTheEntitiesOfThePersistenceContext() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		Emp ann = em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Ann'", Emp.class).getSingleResult();
		em.getTransaction().begin();
		ann.salary = 1;
		// The rollback detaches ann, so the find below loads a new instance with the committed
		// salary of 300 rather than the rolled-back 1.
		em.getTransaction().rollback();
		assertFalse(em.contains(ann));
		em.getTransaction().begin();
		Emp again = em.find(Emp.class, ann.id);
		assertEquals(300, again.salary);
		again.salary = 2;
		em.getTransaction().commit();
		emf.close();

		em = open().createEntityManager();
		assertEquals(2, em.createQuery("SELECT e.salary FROM Emp e WHERE e.name = 'Ann'").getSingleResult());
	}

	@Test
	void persistCascadesAtOnceToTheCascadePersistRelationships() {
		EntityManager em = open().createEntityManager();
		em.getTransaction().begin();
		Dept ops = new Dept("Ops");
		Emp eve = new Emp("Eve", 100, ops);
		em.persist(ops);
		// contains is already true straight after persist(ops), before any flush or commit.
		assertTrue(em.contains(eve));
		em.getTransaction().commit();
	}

	@Test
	void jpqlSelectsJoinsGroupsConstructsAndBulkUpdates() {
		EntityManager em = populated().createEntityManager();
		// Salaries above 250 are Cid's 500 and Ann's 300; Bob's 200 drops out, and DESC puts Cid
		// first.
		List<String> names = em.createQuery("SELECT e.name FROM Emp e WHERE e.salary > :min ORDER BY e.salary DESC", String.class)
				.setParameter("min", 250).getResultList();
		assertEquals(List.of("Cid", "Ann"), names);

		// Only Sales has more than one employee, and its sum is 300 + 200 = 500; the value is read
		// as a Number and compared as a long.
		List<Object[]> totals = em.createQuery("SELECT d.name, SUM(e.salary) FROM Emp e JOIN e.dept d GROUP BY d.name"
				+ " HAVING COUNT(e) > 1", Object[].class).getResultList();
		assertEquals(1, totals.size());
		assertEquals("Sales", totals.get(0)[0]);
		assertEquals(500L, ((Number) totals.get(0)[1]).longValue());

		// Three employees belong to two departments; DISTINCT folds the department that Ann and
		// Bob share into one row.
		assertEquals(2, em.createQuery("SELECT DISTINCT e.dept FROM Emp e").getResultList().size());
		// Pay.class.getName() yields the binary name, with a dollar sign for the nested class, and
		// the query takes that as the constructor name; ?1 is a positional parameter.
		Pay pay = em.createQuery("SELECT NEW " + Pay.class.getName() + "(e.name, e.salary) FROM Emp e WHERE e.name = ?1", Pay.class)
				.setParameter(1, "Cid").getSingleResult();
		assertEquals(500, pay.salary);
		assertEquals("Lab", em.createNamedQuery("Dept.byName", Dept.class).setParameter("name", "Lab").getSingleResult().name);
		assertThrows(NoResultException.class, () -> em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Zed'").getSingleResult());

		em.getTransaction().begin();
		// executeUpdate counts Ann and Bob, and afterwards their salaries are 301 and 201, which
		// sum to 502.
		assertEquals(2, em.createQuery("UPDATE Emp e SET e.salary = e.salary + 1 WHERE e.dept.name = 'Sales'").executeUpdate());
		em.getTransaction().commit();
		assertEquals(502L, ((Number) em.createQuery("SELECT SUM(e.salary) FROM Emp e WHERE e.dept.name = 'Sales'")
				.getSingleResult()).longValue());
	}

	@Test
	void queriesAndFindsInATransactionSeeItsOwnChangesBeforeTheCommitAndNoOtherManagerDoes() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		EntityManager other = emf.createEntityManager();
		String names = "SELECT e.name FROM Emp e ORDER BY e.name";
		em.getTransaction().begin();
		Dept dev = new Dept("Dev");
		new Emp("Dan", 400, dev);
		em.persist(dev);
		// the AUTO flush mode flushes before the query
		assertEquals(List.of("Ann", "Bob", "Cid", "Dan"), em.createQuery(names, String.class).getResultList());
		// Assigning to the query result changes the managed Ann, and the flush below writes that
		// change.
		em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Ann'", Emp.class).getSingleResult().salary = 301;
		Emp bob = em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Bob'", Emp.class).getSingleResult();
		em.remove(bob);
		em.flush();
		// clear detaches every entity, so the reads that follow come from the state this
		// transaction flushed, not from the persistence context.
		em.clear();
		assertEquals(List.of("Ann", "Cid", "Dan"), em.createQuery(names, String.class).getResultList());
		assertEquals(301, em.createQuery("SELECT e.salary FROM Emp e WHERE e.name = 'Ann'").getSingleResult());
		assertEquals(3L, em.createQuery("SELECT COUNT(d) FROM Dept d").getSingleResult());
		assertEquals("Dev", em.find(Dept.class, dev.id).name);
		// bob.id still holds the id read before the removal, and find returns null because the
		// delete has already been flushed.
		assertNull(em.find(Emp.class, bob.id));

		// other has no transaction of its own and sees only committed data: the original three
		// names, Ann at 300 and no Dev department.
		assertEquals(List.of("Ann", "Bob", "Cid"), other.createQuery(names, String.class).getResultList());
		assertEquals(300, other.createQuery("SELECT e.salary FROM Emp e WHERE e.name = 'Ann'").getSingleResult());
		assertNull(other.find(Dept.class, dev.id));
		em.getTransaction().commit();
		assertEquals(List.of("Ann", "Cid", "Dan"), other.createQuery(names, String.class).getResultList());
		assertEquals("Dev", other.find(Dept.class, dev.id).name);
	}

	@Test
	void jdoqlParametersDeclaredInTheQueryAreBound() {
		EntityManager em = populated().createEntityManager();
		// The query uses the JDOQL form, with minSal declared by PARAMETERS; Ann's 300 and Cid's
		// 500 are above 250, so two employees match.
		assertEquals(2, em.createQuery("SELECT FROM Emp WHERE salary > minSal PARAMETERS int minSal", Emp.class)
				.setParameter("minSal", 250).getResultList().size());
	}

	@Test
	void criteriaQueriesRunOverTheMetamodel() {
		// Both factories are created, but no manager is made from either of them; unconnected is
		// read twice, with a read from other in between.
		EntityManagerFactory unconnected = open(), other = open("other.db");
		for (EntityManagerFactory factory : List.of(unconnected, other, unconnected)) { // read before connecting
			// Seven is the number of classes that open() passes to managedClass.
			assertEquals(7, factory.getMetamodel().getEntities().size());
		}
		unconnected.close();
		// populated() opens jobs.db again once unconnected, which used the same file, has been
		// closed.
		EntityManagerFactory emf = populated();
		EntityType<Emp> model = emf.getMetamodel().entity(Emp.class);
		assertEquals(int.class, model.getSingularAttribute("salary").getJavaType());
		assertTrue(model.getSingularAttribute("dept").isAssociation());
		assertEquals("salary", model.getSingularAttribute("salary", int.class).getName());
		assertEquals("id", model.getId(long.class).getName());
		Set<?> entities = emf.getMetamodel().getEntities();
		assertEquals(7, entities.size()); // the unit's, stored or not
		// Pay has no @Entity and is not listed in the unit, so the metamodel rejects it.
		assertThrows(IllegalArgumentException.class, () -> emf.getMetamodel().entity(Pay.class));
		// A second call to getEntities returns an equal set.
		assertEquals(entities, emf.getMetamodel().getEntities());

		EntityManager em = emf.createEntityManager();
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Tuple> q = cb.createTupleQuery();
		Root<Emp> e = q.from(Emp.class);
		Join<Emp, Dept> d = e.join("dept");
		ParameterExpression<Integer> min = cb.parameter(Integer.class);
		// Of the three employees, salary >= 250 keeps Ann (300) and Cid (500), the S% pattern
		// keeps only Sales, and 300 mod 200 = 100 holds for Ann, so one row remains. The aliases n
		// and dept are the names the rows are read by.
		q.multiselect(e.get("name").alias("n"), d.get("name").alias("dept"))
				.where(cb.and(cb.ge(e.get("salary"), min), cb.like(d.get("name"), "S%"),
						cb.equal(cb.mod(e.get("salary"), 200), 100)))
				.orderBy(cb.asc(e.get("name")));
		TypedQuery<Tuple> query = em.createQuery(q).setParameter(min, 250);
		List<Tuple> rows = query.getResultList();
		assertEquals(1, rows.size());
		assertEquals("Ann", rows.get(0).get("n"));
		assertEquals("Sales", rows.get(0).get("dept"));
	}

	@Test
	void theSharedCacheAndTheUnitUtilities() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		Emp cid = em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Cid'", Emp.class).getSingleResult();
		// The identifier comes back boxed and equal to the id field.
		Object id = emf.getPersistenceUnitUtil().getIdentifier(cid);
		assertEquals(cid.id, id);
		assertTrue(emf.getPersistenceUnitUtil().isLoaded(cid));
		em.close();

		// After the manager closes, Cid is still in the factory's shared cache from the query.
		// evict removes it, and a find in a new manager loads it and puts it back.
		assertTrue(emf.getCache().contains(Emp.class, id));
		emf.getCache().evict(Emp.class, id);
		assertFalse(emf.getCache().contains(Emp.class, id));
		assertNotNull(emf.createEntityManager().find(Emp.class, id));
		assertTrue(emf.getCache().contains(Emp.class, id));
		emf.getCache().evictAll();
		assertFalse(emf.getCache().contains(Emp.class, id));
	}

	@Test
	void aManagerClosesWithAnUnloadedMappedByListAndAPendingReferenceAndTheUnitUtilLoadsSuchAList() {
		EntityManager em = populated().createEntityManager();
		Emp ann = em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Ann'", Emp.class).getSingleResult();
		long annId = ann.id, salesId = ann.dept.id;
		// factories.get(0) is the factory that populated() opened; closing it before open() makes
		// the new manager read from the reopened file.
		factories.get(0).close();
		EntityManagerFactory emf = open();
		em = emf.createEntityManager();
		Dept sales = em.find(Dept.class, salesId);
		// The reference to Ann is never used, so the manager closes while the reference is still
		// pending.
		em.getReference(Emp.class, annId);
		em.close();
		// staff was never touched before the close, yet size() still gives 2, for Ann and Bob.
		assertEquals(2, sales.staff.size());
		sales = emf.createEntityManager().find(Dept.class, salesId);
		emf.getPersistenceUnitUtil().load(sales, "staff");
		assertTrue(emf.getPersistenceUnitUtil().isLoaded(sales, "staff"));
	}

	@Test
	void aStaleChangeOrRemovalFailsItsFlushAndCommitAndAPessimisticFindWaitsForTheLock() {
		EntityManagerFactory emf = open();
		EntityManager a = emf.createEntityManager(), b = emf.createEntityManager();
		a.getTransaction().begin();
		a.persist(new Account(1));
		a.getTransaction().commit();
		// x and y hold the same row in two managers, loaded at the same version.
		Account x = a.find(Account.class, 1L), y = b.find(Account.class, 1L);
		a.getTransaction().begin();
		x.balance = 10;
		a.getTransaction().commit();
		b.getTransaction().begin();
		y.balance = 20;
		// The query in b flushes y's stale change automatically, so it fails even before flush or
		// commit are called.
		assertThrows(OptimisticLockException.class, () -> b.createQuery("SELECT a.balance FROM Account a").getResultList());
		assertThrows(OptimisticLockException.class, b::flush);
		// commit wraps the failure in a RollbackException whose cause is the
		// OptimisticLockException, and the stored balance stays at a's 10.
		assertInstanceOf(OptimisticLockException.class, assertThrows(RollbackException.class, b.getTransaction()::commit).getCause());
		assertEquals(10, emf.createEntityManager().find(Account.class, 1L).balance);
		EntityManager c = emf.createEntityManager();
		// z is loaded before a's second update, so removing it later is stale as well; its commit
		// fails and the balance of 30 stays.
		Account z = c.find(Account.class, 1L);
		a.getTransaction().begin();
		x.balance = 30;
		a.getTransaction().commit();
		c.getTransaction().begin();
		c.remove(z);
		assertInstanceOf(OptimisticLockException.class, assertThrows(RollbackException.class, c.getTransaction()::commit).getCause());
		assertEquals(30, emf.createEntityManager().find(Account.class, 1L).balance);

		a.getTransaction().begin();
		// a holds the write lock until its rollback, so b's attempt, with a lock timeout hint of
		// 400 ms, gives up with PessimisticLockException.
		a.find(Account.class, 1L, LockModeType.PESSIMISTIC_WRITE);
		b.getTransaction().begin();
		assertThrows(PessimisticLockException.class, () -> b.find(Account.class, 1L, LockModeType.PESSIMISTIC_WRITE,
				Map.of("jakarta.persistence.lock.timeout", 400)));
		a.getTransaction().rollback();
		a.getTransaction().begin();
		// BYPASS makes this find read past the shared cache, and getLockMode reports the lock that
		// the find took. a's transaction is left open for close() to end with the factory.
		Account w = a.find(Account.class, 1L, LockModeType.PESSIMISTIC_WRITE, CacheRetrieveMode.BYPASS);
		assertEquals(LockModeType.PESSIMISTIC_WRITE, a.getLockMode(w));
	}

	@Test
	void theLifecycleCallbacksRunFromTheFirstSessionOfANewDatabase() {
		EntityManagerFactory emf = open();
		// Cleared after the factory opens and before any manager exists, so earlier tests leave
		// nothing in the list.
		Account.events.clear();
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(new Account(1));
		em.getTransaction().commit();
		em.getTransaction().begin();
		em.find(Account.class, 1L).balance = 5;
		em.getTransaction().commit();
		EntityManager other = emf.createEntityManager();
		other.getTransaction().begin();
		other.remove(other.find(Account.class, 1L));
		other.getTransaction().commit();
		// The list holds a single PostLoad, and it comes from other's find; the find in em returns
		// the instance that was already managed since the persist.
		assertEquals(List.of("PrePersist", "PostPersist", "PreUpdate", "PostLoad", "PreRemove"), Account.events);
	}

	@Test
	void aRemovedEntityIsNotContainedAndItsFlushedRemovalLeavesTheSharedCache() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		Emp ann = em.find(Emp.class, em.createQuery("SELECT e.id FROM Emp e WHERE e.name = 'Ann'").getSingleResult());
		em.getTransaction().begin();
		em.remove(ann);
		// contains turns false straight after remove, before the flush.
		assertFalse(em.contains(ann));
		em.flush();
		em.getTransaction().commit();
		assertNull(em.find(Emp.class, ann.id));
		// A new manager also gets null, so the committed removal left nothing behind in the shared
		// cache.
		assertNull(emf.createEntityManager().find(Emp.class, ann.id));
	}

	@Test
	void anEntityTakenFromAListWithOrphanRemovalIsDeleted() {
		EntityManagerFactory emf = open();
		EntityManager em = emf.createEntityManager();
		Basket basket = new Basket();
		for (int i = 0; i < 2; i++) {
			Line line = new Line();
			line.basket = basket;
			basket.lines.add(line);
		}
		em.getTransaction().begin();
		em.persist(basket);
		em.getTransaction().commit();
		em.getTransaction().begin();
		// Removing index 0 from the list, without calling em.remove, is enough for orphanRemoval
		// to delete that Line at commit; one of the two lines remains.
		basket.lines.remove(0);
		em.getTransaction().commit();
		assertEquals(1L, emf.createEntityManager().createQuery("SELECT COUNT(l) FROM Line l").getSingleResult());
	}

	@Test
	void aMergedDetachedEntityKeepsItsListLoadedOrLeftUnloadedByTheDetach() {
		EntityManagerFactory emf = populated();
		EntityManager em = emf.createEntityManager();
		Team team = new Team();
		// All three employees are already stored, so a cascade of merge alone is enough for the
		// team.
		team.members.addAll(em.createQuery("SELECT e FROM Emp e", Emp.class).getResultList());
		em.getTransaction().begin();
		em.persist(team);
		em.getTransaction().commit();
		// clear detaches team with its members list already filled, so the merge below copies a
		// loaded list.
		em.clear();
		em.getTransaction().begin();
		assertEquals(3, em.merge(team).members.size());
		em.getTransaction().commit();
		assertEquals(3, emf.createEntityManager().find(Team.class, team.id).members.size());
		EntityManager reader = emf.createEntityManager();
		// reader closes without touching members, so unread carries the list in whatever state the
		// detach left it; merging it must keep all three members.
		Team unread = reader.find(Team.class, team.id);
		reader.close();
		EntityManager writer = emf.createEntityManager();
		writer.getTransaction().begin();
		writer.merge(unread);
		writer.getTransaction().commit();
		assertEquals(3, emf.createEntityManager().find(Team.class, team.id).members.size());
	}

	@Test
	void aReferenceToAMissingEntityOfAPlainClassFailsAtOnce() {
		EntityManager em = populated().createEntityManager();
		// The test expects no Emp with id 777, and getReference to throw straight away rather than
		// hand back a reference that fails later.
		assertThrows(EntityNotFoundException.class, () -> em.getReference(Emp.class, 777L));
	}
}
