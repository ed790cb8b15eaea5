/*
 * Runs JPQL queries on a file database made afresh in the test's temporary folder: open builds the
 * factory over the two nested entity classes and may fill it with two units and four members, two
 * with no unit and two with no tags. Each test opens once, and close shuts that factory after it.
 * Results whose order the query does not fix pass through sorted before they are compared.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceConfiguration;
import jakarta.persistence.PersistenceException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JPQL joins and aggregates through an EntityManager: outer joins whose optional side is empty
 * or filtered, joins over collections of values, aggregate-only selects, MOD, and a mapped-by
 * collection read only for the rows that need it.
 */
class QueryTest {

	@Entity(name = "Unit")
	public static class Unit {
		@Id @GeneratedValue long id;
		String name;
		/**
		 * The inverse side of Member.unit: the timing test reaches members through it, and the
		 * constructors never set it.
		 */
		@OneToMany(mappedBy = "unit") List<Member> members;
		public Unit() {
		}
		Unit(String name) {
			this.name = name;
		}
	}

	@Entity(name = "Member")
	public static class Member {
		@Id @GeneratedValue long id;
		String name;
		int rank;
		BigDecimal fee;
		@ManyToOne Unit unit;
		/**
		 * A plain list of strings with no mapping annotation, which the queries still join as a
		 * collection of values; members created without tags keep it empty.
		 */
		List<String> tags = new ArrayList<>();
		public Member() {
		}
		Member(String name, int rank, Unit unit, String... tags) {
			this.name = name;
			this.rank = rank;
			this.fee = BigDecimal.valueOf(rank);
			this.unit = unit;
			this.tags.addAll(Arrays.asList(tags));
		}
	}

	@TempDir
	Path dir;

	EntityManagerFactory emf;

	@AfterEach
	void close() {
		if (emf != null && emf.isOpen()) {
			emf.close();
		}
	}

	EntityManager open(boolean populate) {
		emf = Persistence.createEntityManagerFactory(new PersistenceConfiguration("queries")
				.managedClass(Unit.class).managedClass(Member.class)
				.property(PersistenceConfiguration.JDBC_URL, dir.resolve("queries.db").toString()));
		EntityManager em = emf.createEntityManager();
		if (populate) {
			em.getTransaction().begin();
			Unit lab = new Unit("Lab");
			Unit ops = new Unit("Ops");
			em.persist(lab);
			em.persist(ops);
			em.persist(new Member("Ann", 3, lab, "x", "y"));
			em.persist(new Member("Bob", 1, null));
			em.persist(new Member("Cid", 2, ops, "z"));
			em.persist(new Member("Dan", 4, null));
			em.getTransaction().commit();
			// Detaches everything just persisted, so the queries that follow load rows from the
			// database instead of returning the managed objects.
			em.clear();
		}
		return em;
	}

	List<Object> sorted(List<?> rows) {
		List<Object> list = new ArrayList<>(rows);
		// Compares by String.valueOf, so null elements sort as the text null and rows of any type
		// get an order independent of the query plan.
		list.sort((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		return list;
	}

	@Test
	void leftJoinKeepsTheOuterRowsWhoseJoinedRowFailsTheFilter() {
		EntityManager em = open(true);
		assertEquals(List.of("Bob", "Dan"), sorted(em.createQuery(
				"SELECT m.name FROM Member m LEFT JOIN m.unit u WHERE u IS NULL").getResultList()));
		List<?> members = em.createQuery("SELECT m FROM Member m LEFT JOIN m.unit u WHERE u IS NULL").getResultList();
		assertEquals(2, members.size());
		// The IS NULL branch keeps the two members without a unit and the name branch adds the
		// member of the unit with that name, three in all.
		assertEquals(List.of("Ann", "Bob", "Dan"), sorted(em.createQuery(
				"SELECT m.name FROM Member m LEFT JOIN m.unit u WHERE u IS NULL OR u.name = 'Lab'").getResultList()));
		assertEquals(List.of("Ann"), em.createQuery(
				"SELECT m.name FROM Member m LEFT JOIN m.unit u WHERE u.name = 'Lab'").getResultList());
		assertEquals(List.of("Dan"), em.createQuery(
				"SELECT m.name FROM Member m LEFT JOIN m.unit u WHERE m.rank > 1 AND u IS NULL").getResultList());
	}

	@Test
	void leftJoinOverAnEmptyCollectionOfValuesGivesANullRow() {
		EntityManager em = open(true);
		// Five rows: two for the member tagged x and y, one for the member tagged z, and one
		// null-valued row for each of the two members without tags.
		assertEquals(List.of("Ann:x", "Ann:y", "Bob:null", "Cid:z", "Dan:null"), sorted(em.createQuery(
				"SELECT m.name, t FROM Member m LEFT JOIN m.tags t", Object[].class).getResultList()
				.stream().map(r -> r[0] + ":" + r[1]).toList()));
	}

	@Test
	void aggregateOnlySelectsGiveOneRow() {
		EntityManager em = open(true);
		assertEquals(4L, em.createQuery("SELECT COUNT(m) FROM Member m").getSingleResult());
		assertEquals(List.of(4L, 4L), Arrays.asList(em.createQuery(
				"SELECT COUNT(m), COUNT(DISTINCT m) FROM Member m", Object[].class).getSingleResult()));
		// Ranks 3, 1, 2 and 4 sum to 10; the counts come back as Long while MAX of the int field
		// stays an Integer.
		assertEquals(List.of(4L, 10L, 4), Arrays.asList(em.createQuery(
				"SELECT COUNT(m), SUM(m.rank), MAX(m.rank) FROM Member m", Object[].class).getSingleResult()));
		em.getTransaction().begin();
		for (Object m : em.createQuery("SELECT m FROM Member m").getResultList()) {
			em.remove(m);
		}
		em.getTransaction().commit();
		// With no rows left, an aggregate-only select still yields exactly one row, holding zero.
		assertEquals(List.of(0L), em.createQuery("SELECT COUNT(m) FROM Member m").getResultList());
	}

	@Test
	void aConditionOnAJoinedValueFiltersTheRows() {
		EntityManager em = open(true);
		assertEquals(1L, em.createQuery("SELECT COUNT(DISTINCT m) FROM Member m JOIN m.tags t WHERE t = 'x'").getSingleResult());
	}

	@Test
	void modIsAFunctionToo() {
		EntityManager em = open(true);
		assertEquals(1, em.createQuery("SELECT MOD(m.rank, 2) FROM Member m WHERE m.name = 'Ann'").getSingleResult());
	}

	@Test
	void decimalsGiveARoundedAverageAndNoRemainderByZero() {
		EntityManager em = open(true);
		// Excluding rank 2 leaves fees 3, 1 and 4, whose average is 8 / 3, compared as a double
		// within 1e-9.
		assertEquals(8.0 / 3, ((Number) em.createQuery("SELECT AVG(m.fee) FROM Member m WHERE m.rank <> 2")
				.getSingleResult()).doubleValue(), 1e-9);
		assertEquals(Arrays.asList((Object) null), em.createQuery(
				"SELECT MOD(m.fee, 0) FROM Member m WHERE m.name = 'Ann'").getResultList());
	}

	@Test
	void aMappedByCollectionIsLoadedOnlyForTheRowsThatReadIt() {
		EntityManager em = open(false);
		long[] times = {Long.MAX_VALUE, Long.MAX_VALUE};
		// The outer loop runs for size 1000 and 4000 only, since 16000 ends it; i carries over, so
		// the second batch adds units 1000 to 3999 and the table then holds 4000 units.
		for (int size = 1000, i = 0; size <= 4000; size *= 4) {
			em.getTransaction().begin();
			for (; i < size; i++) {
				Unit unit = new Unit("u" + i);
				em.persist(unit);
				em.persist(new Member("m" + i, i, unit));
			}
			em.getTransaction().commit();
			for (int run = 0; run < 5; run++) { // another unit each run, so no cached result is reused
				long start = System.nanoTime();
				assertEquals(List.of("m" + run), em.createQuery("SELECT m.name FROM Unit u JOIN u.members m WHERE u.name = :n")
						.setParameter("n", "u" + run).getResultList());
				// Index size / 4000 is 0 for the first batch and 1 for the second; keeping the
				// minimum of five runs damps timing noise.
				times[size / 4000] = Math.min(times[size / 4000], System.nanoTime() - start);
			}
		}
		// one query of the members for the unit that passes the filter: 4 times the objects take
		// about 4 times as long, not 16
		assertTrue(times[1] < 8 * times[0], times[0] / 1000 + " µs, then " + times[1] / 1000 + " µs");
	}

	@Test
	void queriesOnANewDatabaseRegisterTheUnitsClassesAndAnUnknownNameStillFails() {
		EntityManager em = open(false);
		assertEquals(List.of(), em.createQuery("SELECT m.name FROM Member m WHERE m.rank > :q").setParameter("q", 1).getResultList());
		// The unknown entity name starts at the 15th character of the query, counting from 1,
		// which the message is expected to report.
		assertTrue(assertThrows(PersistenceException.class, () -> em.createQuery("SELECT g FROM Gadget g").getResultList())
				.getMessage().startsWith("Failed to load class Gadget (position 15:"));
	}
}
