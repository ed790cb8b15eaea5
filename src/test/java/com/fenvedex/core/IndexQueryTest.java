/*
 * Checks secondary indexes declared with JDO Index and Unique annotations on JPA entities. open
 * builds an entity manager factory on a database file in the temporary directory and closes any
 * earlier factory, so calling it again reopens the same data and shows what commits kept. populate
 * stores forty items, codes runs a query and asserts whether its plan text names an index, and the
 * tests cover inserts, updates, deletes, a unique violation, joins, subclasses, a composite index,
 * ordering, flushes and negation.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceConfiguration;
import jakarta.persistence.TypedQuery;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Secondary indexes declared by annotations: the index entries written by commits (insert,
 * update, delete), kept after reopening, and read by the query plans.
 */
class IndexQueryTest {

	@Entity(name = "Item")
	public static class Item {
		@Id @GeneratedValue long id;
		/**
		 * qty has a plain index and code a unique one; note has none.
		 */
		@javax.jdo.annotations.Index int qty;
		@javax.jdo.annotations.Unique String code;
		String note;
		public Item() {
		}
		Item(int qty, String code) {
			this.qty = qty;
			this.code = code;
		}
	}

	@Entity(name = "Team")
	public static class Team {
		@Id @GeneratedValue long id;
		@javax.jdo.annotations.Index String name;
		public Team() {
		}
		Team(String name) {
			this.name = name;
		}
	}

	@Entity(name = "Player")
	public static class Player {
		@Id @GeneratedValue long id;
		String name;
		/**
		 * The team reference is itself indexed, so joins and null checks on it can use the index.
		 */
		@javax.jdo.annotations.Index @ManyToOne Team team;
		public Player() {
		}
		Player(String name, Team team) {
			this.name = name;
			this.team = team;
		}
	}

	/**
	 * Box inherits the indexed qty and unique code, and an Item query by qty also returns Box
	 * objects.
	 */
	@Entity(name = "Box")
	public static class Box extends Item {
		int size;
		public Box() {
		}
		Box(int qty, String code, int size) {
			super(qty, code);
			this.size = size;
		}
	}

	/**
	 * A composite index over shop and then qty, declared on the class instead of on a field.
	 */
	@Entity(name = "Stock")
	@javax.jdo.annotations.Index(members = {"shop", "qty"})
	public static class Stock {
		@Id @GeneratedValue long id;
		String shop;
		int qty;
		public Stock() {
		}
		Stock(String shop, int qty) {
			this.shop = shop;
			this.qty = qty;
		}
	}

	@TempDir
	Path dir;

	EntityManagerFactory emf;

	@AfterEach
	void close() {
		// The check covers a test that fails before open creates a factory.
		if (emf != null && emf.isOpen()) {
			emf.close();
		}
	}

	EntityManager open() {
		// Closing the earlier factory before opening a new one on the same file is what lets a
		// test read back committed state after reopening.
		if (emf != null) {
			emf.close();
		}
		emf = Persistence.createEntityManagerFactory(new PersistenceConfiguration("indexes")
				.managedClass(Item.class).managedClass(Box.class).managedClass(Stock.class).managedClass(Team.class).managedClass(Player.class)
				.property(PersistenceConfiguration.JDBC_URL, dir.resolve("indexes.db").toString()));
		return emf.createEntityManager();
	}

	void populate(EntityManager em) {
		em.getTransaction().begin();
		// Item i gets qty i % 10 and code "c" + i, so every qty from 0 to 9 has four items, for
		// example qty 3 gives c3, c13, c23 and c33.
		for (int i = 0; i < 40; i++) {
			em.persist(new Item(i % 10, "c" + i));
		}
		em.getTransaction().commit();
		// Clearing detaches the stored items, so later queries read them back from the store.
		em.clear();
	}

	/** The codes of the items the query gives, sorted, with the plan text checked to name the index. */
	List<String> codes(EntityManager em, String jpql, Object value, boolean indexed) {
		TypedQuery<Item> query = em.createQuery(jpql, Item.class);
		if (value != null) {
			// A null value means the query text has no :v parameter.
			query.setParameter("v", value);
		}
		List<String> codes = new ArrayList<>();
		for (Item item : query.getResultList()) {
			codes.add(item.code);
		}
		String plan = ((AbstractQuery) query).planText;
		// The assertion fails both when an expected index is absent from the plan and when an
		// unexpected one appears; the plan text is the failure message.
		assertEquals(indexed, plan != null && plan.contains("index "), plan);
		// String order puts "c13" and "c23" before "c3", which is why expected lists read c13,
		// c23, c3, c33.
		codes.sort(null);
		return codes;
	}

	@Test
	void annotatedFieldsGetIndexesThatCommitsKeep() {
		EntityManager em = open();
		populate(em);
		assertEquals(List.of("c13", "c23", "c3", "c33"), codes(em, "SELECT i FROM Item i WHERE i.qty = :v", 3, true));

		em.getTransaction().begin();
		// In one commit c13 moves from qty 3 to 5, c23 is removed and c40 is added with qty 3, so
		// qty 3 then gives c3, c33 and c40, and qty 5 gains c13.
		em.createQuery("SELECT i FROM Item i WHERE i.code = 'c13'", Item.class).getSingleResult().qty = 5;
		em.remove(em.createQuery("SELECT i FROM Item i WHERE i.code = 'c23'", Item.class).getSingleResult());
		em.persist(new Item(3, "c40"));
		em.getTransaction().commit();
		em.clear();
		assertEquals(List.of("c3", "c33", "c40"), codes(em, "SELECT i FROM Item i WHERE i.qty = :v", 3, true));
		assertEquals(List.of("c13", "c15", "c25", "c35", "c5"), codes(em, "SELECT i FROM Item i WHERE i.qty = :v", 5, true));

		// Reopening shows the index entries of that commit survived.
		em = open();
		assertEquals(List.of("c3", "c33", "c40"), codes(em, "SELECT i FROM Item i WHERE i.qty = :v", 3, true));
		// qty greater than 8 leaves only qty 9: c9, c19, c29 and c39.
		assertEquals(List.of("c19", "c29", "c39", "c9"), codes(em, "SELECT i FROM Item i WHERE i.qty > :v", 8, true));
		assertEquals(List.of("c7"), codes(em, "SELECT i FROM Item i WHERE i.code = :v", "c7", true));
		assertEquals(List.of("c0", "c10", "c20", "c30"), codes(em, "SELECT i FROM Item i WHERE i.qty BETWEEN 0 AND 0", null, true));
		// The condition on the unindexed note still lets the plan use the index on code.
		assertEquals(List.of("c1"), codes(em, "SELECT i FROM Item i WHERE i.note IS NULL AND i.code = 'c1'", null, true));
	}

	@Test
	void aUniqueIndexRefusesADuplicateValue() {
		EntityManager em = open();
		populate(em);
		em.getTransaction().begin();
		// "c1" already exists from populate, so the unique index on code is violated.
		em.persist(new Item(1, "c1"));
		String failure = null;
		try {
			em.getTransaction().commit();
		} catch (RuntimeException e) {
			// String.valueOf turns a missing message into the text "null", which then fails the
			// check below with a readable message.
			failure = String.valueOf(e.getMessage());
		}
		assertTrue(failure != null && failure.contains("unique") && failure.contains(Item.class.getName()), failure);
		em = open();
		// After reopening only the original c1 is found, so the failed commit added no entry.
		assertEquals(List.of("c1"), codes(em, "SELECT i FROM Item i WHERE i.code = :v", "c1", true));
	}

	@Test
	void outerJoinsOverIndexedFields() {
		EntityManager em = open();
		em.getTransaction().begin();
		Team lab = new Team("Lab");
		Team ops = new Team("Ops");
		em.persist(lab);
		em.persist(ops);
		em.persist(new Player("Ann", lab));
		em.persist(new Player("Bob", null));
		em.persist(new Player("Cid", ops));
		em.persist(new Player("Dan", null));
		em.getTransaction().commit();
		em.clear();
		// The left join keeps Bob and Dan, whose team is null, and the IS NULL condition selects
		// exactly them.
		List<Object> names = new ArrayList<>(em.createQuery(
				"SELECT p.name FROM Player p LEFT JOIN p.team t WHERE t IS NULL").getResultList());
		names.sort(null);
		assertEquals(List.of("Bob", "Dan"), names);
		assertEquals(List.of("Ann"), em.createQuery(
				"SELECT p.name FROM Player p LEFT JOIN p.team t WHERE t.name = 'Lab'").getResultList());
		// A bound parameter gives the same result as the literal 'Lab'.
		assertEquals(List.of("Ann"), em.createQuery(
				"SELECT p.name FROM Player p LEFT JOIN p.team t WHERE t.name = :n").setParameter("n", "Lab").getResultList());
	}

	@Test
	void subclassesAndCompositeIndexes() {
		EntityManager em = open();
		populate(em);
		em.getTransaction().begin();
		em.persist(new Box(3, "b1", 10));
		em.persist(new Stock("A", 1));
		em.persist(new Stock("A", 5));
		em.persist(new Stock("B", 7));
		em.getTransaction().commit();
		em.clear();
		// The Box b1, with qty 3, joins the four items of populate in the index on qty.
		assertEquals(List.of("b1", "c13", "c23", "c3", "c33"), codes(em, "SELECT i FROM Item i WHERE i.qty = :v", 3, true));
		assertEquals(10, em.createQuery("SELECT i FROM Item i WHERE i.code = 'b1'", Box.class).getSingleResult().size);
		assertEquals(List.of("b1"), em.createQuery("SELECT b.code FROM Box b WHERE b.qty = 3", String.class).getResultList());
		List<String> codes = new ArrayList<>(em.createQuery("SELECT i.code FROM Item i WHERE i.qty = 3", String.class).getResultList());
		codes.sort(null);
		assertEquals(List.of("b1", "c13", "c23", "c3", "c33"), codes);
		// Of the shop A stocks (qty 1 and 5) only qty 5 is above 2, and the plan uses the
		// composite index.
		TypedQuery<Integer> query = em.createQuery("SELECT s.qty FROM Stock s WHERE s.shop = 'A' AND s.qty > 2", Integer.class);
		assertEquals(List.of(5), query.getResultList());
		assertTrue(((AbstractQuery) query).planText.contains("index "), ((AbstractQuery) query).planText);
	}

	@Test
	void ordersByTheIndex() {
		EntityManager em = open();
		populate(em);
		TypedQuery<Integer> query = em.createQuery("SELECT i.qty FROM Item i WHERE i.qty < 2 ORDER BY i.qty DESC", Integer.class);
		// qty below 2 means 0 or 1, four items each, and descending order gives four 1s before
		// four 0s.
		assertEquals(List.of(1, 1, 1, 1, 0, 0, 0, 0), query.getResultList());
		assertTrue(((AbstractQuery) query).planText.contains("index "), ((AbstractQuery) query).planText);
	}

	@Test
	void flushedChangesReachTheIndex() {
		EntityManager em = open();
		populate(em);
		em.getTransaction().begin();
		em.persist(new Item(3, "c40"));
		// The flush sends the new item to the store before the commit, and it still shows in the
		// index afterwards.
		em.flush();
		em.getTransaction().commit();
		em.clear();
		assertEquals(List.of("c13", "c23", "c3", "c33", "c40"), codes(em, "SELECT i FROM Item i WHERE i.qty = :v", 3, true));
	}

	@Test
	void aNotOfAnIndexedConditionKeepsTheOtherObjects() {
		EntityManager em = open();
		populate(em);
		// Excluding qty 3 removes four of the forty items, giving 36; excluding qty 4 as well
		// gives 32, while LIKE 'c%' matches every code.
		assertEquals(36L, em.createQuery("SELECT COUNT(i) FROM Item i WHERE NOT (i.qty = 3)").getSingleResult());
		assertEquals(32L, em.createQuery("SELECT COUNT(i) FROM Item i WHERE NOT (i.qty = 3) AND i.code LIKE 'c%' AND NOT (i.qty = 4)").getSingleResult());
	}

	@Test
	void anInnerJoinFilteredByAnIndexedField() {
		EntityManager em = open();
		em.getTransaction().begin();
		Team lab = new Team("Lab");
		em.persist(lab);
		em.persist(new Team("Ops"));
		em.persist(new Player("Ann", lab));
		em.persist(new Player("Bob", null));
		em.getTransaction().commit();
		em.clear();
		// The inner join drops Bob, who has no team, and the second query walks the same join from
		// the player side.
		assertEquals(List.of("Ann"), em.createQuery("SELECT p.name FROM Player p JOIN p.team t WHERE t.name = 'Lab'").getResultList());
		assertEquals(List.of("Lab"), em.createQuery("SELECT t.name FROM Player p JOIN p.team t WHERE p.name = 'Ann'").getResultList());
	}
}
