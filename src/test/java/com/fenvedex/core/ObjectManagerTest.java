/*
 * Drives ObjectManager end to end against one database file in the test's temporary directory,
 * using the nested annotated classes as entities. open() makes a Factory on that file and records
 * it; the @AfterEach method closes every recorded factory, and reopen() does the same mid-test so
 * that the next open() reads the file anew, which is how the tests show data survives. Managers
 * made from one factory share it, so a second manager from the same factory sees what the first
 * committed without reopening the file. Each test follows begin, change, then commit or rollback,
 * and then reads back by key.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.TableGenerator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The object managers over an embedded database file: persist with cascade and generated ids,
 * commit, update, remove, rollback, flush, named roots, the shared cache, locks and extents, and
 * reading back after the file is opened again.
 */
class ObjectManagerTest {

	/**
	 * Generated id plus a cascading one-to-one, so persisting a Person also persists its Address
	 * and gives it an id too.
	 */
	@Entity
	static class Person {
		@Id @GeneratedValue long id;
		String name;
		int age;
		@OneToOne(cascade = CascadeType.PERSIST) Address address;
		Person() {
		}
		Person(String name, int age) {
			this.name = name;
			this.age = age;
		}
	}

	@Entity
	static class Address {
		@Id @GeneratedValue long id;
		String city;
		Address() {
		}
		Address(String city) {
			this.city = city;
		}
	}

	/**
	 * The caller sets the id, and a cascading list of Parts must keep its order when read back.
	 */
	@Entity
	static class Item {
		@Id long id;
		String label;
		@OneToMany(cascade = CascadeType.ALL) List<Part> parts = new ArrayList<Part>();
		Item() {
		}
		Item(long id, String label) {
			this.id = id;
			this.label = label;
		}
	}

	@Entity
	static class Part {
		@Id @GeneratedValue long id;
		String name;
		Part() {
		}
		Part(String name) {
			this.name = name;
		}
	}

	/**
	 * Animal and Dog form a hierarchy so that a key lookup on the base class can find a stored
	 * subclass instance.
	 */
	@Entity
	static class Animal {
		@Id long id;
		String name;
	}

	@Entity
	static class Dog extends Animal {
		int barks;
	}

	/**
	 * Owner.pets is the inverse side of Pet.owner; only Pet.owner is set before persisting, and
	 * the list is expected to be filled when an Owner is read back.
	 */
	@Entity
	static class Owner {
		@Id long id;
		@OneToMany(mappedBy = "owner") List<Pet> pets = new ArrayList<Pet>();
	}

	@Entity
	static class Pet {
		@Id long id;
		@ManyToOne Owner owner;
	}

	/**
	 * Mapped superclass holding the generated id that Memo inherits.
	 */
	@MappedSuperclass
	static abstract class Stamped {
		@Id @GeneratedValue long id;
	}

	@Entity
	static class Memo extends Stamped {
		String text;
		Memo() {
		}
		Memo(String text) {
			this.text = text;
		}
	}

	/**
	 * Ticket, Seat and Desk each use a different generation strategy: identity, a sequence
	 * starting at 5 with allocation 3, and a table with allocation 2. This lets the test check
	 * that each kind of id keeps rising across reopens.
	 */
	@Entity
	static class Ticket {
		@Id @GeneratedValue(strategy = GenerationType.IDENTITY) long id;
	}

	@Entity
	@SequenceGenerator(name = "seats", initialValue = 5, allocationSize = 3)
	static class Seat {
		@Id @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seats") long id;
	}

	@Entity
	static class Desk {
		@Id @GeneratedValue(strategy = GenerationType.TABLE, generator = "tables")
		@TableGenerator(name = "tables", allocationSize = 2) long id;
	}

	/**
	 * Property access: the id annotations sit on the getter, and the sequence there starts at 500,
	 * the value the test expects for the first Chair.
	 */
	@Entity
	static class Chair {
		private long id;
		@Id @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "chairs")
		@SequenceGenerator(name = "chairs", initialValue = 500, allocationSize = 1)
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * Holds a primitive array and an array of entities, both with starting contents, so element
	 * changes can be tested.
	 */
	@Entity
	static class Grid {
		@Id long id;
		int[] cells = { 1, 2 };
		Address[] spots = { new Address("Oslo") };
	}

	/** A factory of plain object managers (no JPA or JDO layer). */
	static final class Factory extends ObjectManagerFactory {
		/**
		 * Returns a plain ObjectManager over the factory's configuration, storage engine and type
		 * manager.
		 */
		@Override
		protected ObjectManager newObjectManager(StorageEngine sto, TypeManager typeManager) {
			return new ObjectManager(getConfig(), this, sto, typeManager);
		}
	}

	@TempDir
	Path dir;

	final List<Factory> factories = new ArrayList<Factory>();

	@AfterEach
	void close() {
		for (Factory f : factories) {
			f.close();
		}
	}

	/**
	 * Every factory in a test points at the same objects.db file; nontransactional read is turned
	 * on, and the tests read by key outside transactions.
	 */
	Factory open() {
		Factory f = new Factory();
		f.setConnectionURL(dir.resolve("objects.db").toString());
		f.setNontransactionalRead(true);
		factories.add(f);
		return f;
	}

	/** Closes the factories so far (the file), so that the next one opens it again. */
	void reopen() {
		// After closing, the list is cleared so the @AfterEach pass does not close these factories
		// a second time.
		close();
		factories.clear();
	}

	@Test
	void persistedObjectsAreReadBackAfterTheFileIsOpenedAgain() {
		ObjectManager om = open().createObjectManager(null, null);
		om.beginTransaction();
		Person ann = new Person("Ann", 30);
		ann.address = new Address("Oslo");
		om.persistObject(ann, 2);
		Person bob = new Person("Bob", 40);
		om.persistObject(bob, 2);
		om.commitTransaction();
		// After the commit, all three generated ids, including the one of the cascaded Address,
		// are positive.
		assertTrue(ann.id > 0 && bob.id > 0 && ann.address.id > 0);

		om.beginTransaction();
		ann.age = 31;
		om.deleteObject(bob);
		om.commitTransaction();

		om.beginTransaction();
		Person rolledBack = new Person("Rolled", 1);
		om.persistObject(rolledBack, 2);
		om.rollbackTransaction();
		// The rollback leaves the persisted Ann as the very object the manager returns for her
		// key.
		assertSame(ann, om.retrieveByKey(Person.class, ann.id, false));
		om.close();

		reopen();
		ObjectManager om2 = open().createObjectManager(null, null);
		Person read = (Person) om2.retrieveByKey(Person.class, ann.id, false);
		// A manager of a new factory builds a new instance from the file, holding the age and
		// address committed earlier.
		assertNotSame(ann, read);
		assertEquals("Ann", read.name);
		assertEquals(31, read.age);
		assertEquals(ann.id, read.id);
		assertEquals("Oslo", read.address.city);
		UserException missing = assertThrows(UserException.class,
				() -> om2.retrieveByKey(Person.class, bob.id, false));
		// Bob was deleted, so his key must fail with ENTITY_NOT_FOUND.
		assertTrue(Messages.ENTITY_NOT_FOUND.matches(missing));

		om2.beginTransaction();
		// Changing a field of an object the manager has read is enough for the commit to store it;
		// no persist call is made.
		read.name = "Anne";
		om2.commitTransaction();
		reopen();
		ObjectManager om3 = open().createObjectManager(null, null);
		assertEquals("Anne", ((Person) om3.retrieveByKey(Person.class, ann.id, false)).name);
	}

	@Test
	void generatedIdsContinueAfterTheFileIsOpenedAgain() {
		ObjectManager om = open().createObjectManager(null, null);
		om.beginTransaction();
		Person ann = new Person("Ann", 30);
		om.persistObject(ann, 2);
		om.commitTransaction();
		om.close();

		reopen();
		ObjectManager om2 = open().createObjectManager(null, null);
		om2.beginTransaction();
		Person bob = new Person("Bob", 40);
		om2.persistObject(bob, 2);
		om2.commitTransaction();
		// Ids continue above the highest one used before the file was closed.
		assertTrue(bob.id > ann.id);
		assertEquals("Ann", ((Person) om2.retrieveByKey(Person.class, ann.id, false)).name);
		assertEquals("Bob", ((Person) om2.retrieveByKey(Person.class, bob.id, false)).name);
	}

	@Test
	void identitySequenceAndTableIdsContinueAfterTheFileIsOpenedAgain() {
		// the types are built in one transaction, the ids first taken in a later one
		ObjectManager om = open().createObjectManager(null, null);
		// Asking the type manager for these types before the first transaction makes them exist
		// before any id is taken.
		for (Class c : new Class[] { Ticket.class, Seat.class, Desk.class }) {
			om.getTypeManager().getTypeOf(c);
		}
		om.beginTransaction();
		om.persistObject(new Person("Ann", 30), 2);
		om.commitTransaction();
		long[] first = new long[3];
		for (int round = 0; round < 2; round++) {
			// Round 0 uses the first manager, and round 1 uses a manager of a new factory after
			// the reopen at the end of round 0. Each kind's id must exceed its id from the
			// previous round, with zeros as the floor for round 0.
			ObjectManager m = (round == 0) ? om : open().createObjectManager(null, null);
			Ticket ticket = new Ticket();
			Seat seat = new Seat();
			Desk table = new Desk();
			m.beginTransaction();
			m.persistObject(ticket, 2);
			m.persistObject(seat, 2);
			m.persistObject(table, 2);
			m.commitTransaction();
			long[] ids = { ticket.id, seat.id, table.id };
			for (int i = 0; i < ids.length; i++) {
				assertTrue(ids[i] > first[i], "id " + ids[i] + " of kind " + i + " after " + first[i]);
			}
			first = ids;
			m.close();
			reopen();
		}
	}

	@Test
	void aGeneratorOnTheIdGetMethodOfAPropertyAccessEntityIsUsed() {
		ObjectManager om = open().createObjectManager(null, null);
		Chair chair = new Chair();
		om.beginTransaction();
		om.persistObject(chair, 2);
		om.commitTransaction();
		assertEquals(500L, chair.getId());
	}

	@Test
	void aMappedByCollectionIsFilledFromTheReferringSide() {
		ObjectManager om = open().createObjectManager(null, null);
		om.beginTransaction();
		Owner owner = new Owner();
		owner.id = 1;
		Pet pet = new Pet();
		pet.id = 7;
		pet.owner = owner;
		om.persistObject(owner, 2);
		om.persistObject(pet, 2);
		om.commitTransaction();
		om.close();

		reopen();
		// The Owner was read from a newly opened file, so its pets list can hold pet 7 only by
		// being filled from the Pet that refers to it, and that Pet's owner must be the same
		// instance.
		Owner read = (Owner) open().createObjectManager(null, null).retrieveByKey(Owner.class, 1L, false);
		assertEquals(1, read.pets.size());
		assertEquals(7, read.pets.get(0).id);
		assertSame(read, read.pets.get(0).owner);
	}

	@Test
	void anOwnerWhoseMappedByCollectionWasNeverReadIsDeletedCleanly() {
		Factory f = open();
		ObjectManager om = f.createObjectManager(null, null);
		om.beginTransaction();
		Owner owner = new Owner();
		owner.id = 1;
		Pet pet = new Pet();
		pet.id = 7;
		pet.owner = owner;
		om.persistObject(owner, 2);
		om.persistObject(pet, 2);
		om.commitTransaction();
		om.close();

		// A second manager from the same factory, without reopening, deletes the Owner whose pets
		// list it never touched, then reads the Pet.
		ObjectManager om2 = f.createObjectManager(null, null);
		om2.beginTransaction();
		om2.deleteObject(om2.retrieveByKey(Owner.class, 1L, false));
		om2.commitTransaction();
		// no load of the deleted owner's list is left behind for the next read
		assertEquals(7, ((Pet) om2.retrieveByKey(Pet.class, 7L, false)).id);
	}

	@Test
	void flushedChangesAreCommittedOrRolledBackWithTheTransaction() {
		ObjectManager om = open().createObjectManager(null, null);
		om.beginTransaction();
		Item a = new Item(10, "ten");
		a.parts.add(new Part("p1"));
		om.persistObject(a, 2);
		// Flush writes the Item and first Part inside the transaction; the later label change and
		// second Part must still reach the commit.
		om.flush();
		a.label = "ten!";
		a.parts.add(new Part("p2"));
		om.commitTransaction();

		om.beginTransaction();
		om.persistObject(new Item(11, "eleven"), 2);
		// This Item is flushed and then rolled back, so key 11 must be missing after the reopen.
		om.flush();
		om.rollbackTransaction();

		// a new entity takes the key of one removed in the same transaction
		om.beginTransaction();
		// Key 10 is deleted and reused in the same transaction; the read back must show the new
		// label.
		om.deleteObject(a);
		om.persistObject(new Item(10, "ten again"), 2);
		om.commitTransaction();

		om.beginTransaction();
		Item x = new Item(30, "thirty");
		x.parts.add(new Part("a"));
		x.parts.add(new Part("b"));
		om.persistObject(x, 2);
		om.commitTransaction();

		reopen();
		ObjectManager om2 = open().createObjectManager(null, null);
		assertEquals("ten again", ((Item) om2.retrieveByKey(Item.class, 10L, false)).label);
		assertThrows(UserException.class, () -> om2.retrieveByKey(Item.class, 11L, false));
		Item y = (Item) om2.retrieveByKey(Item.class, 30L, false);
		// The two parts come back in the order they were added.
		assertEquals(2, y.parts.size());
		assertEquals("a", y.parts.get(0).name);
		assertEquals("b", y.parts.get(1).name);
	}

	@Test
	void aKeyIsFoundInTheTypeAndItsSubtypes() {
		ObjectManager om = open().createObjectManager(null, null);
		om.beginTransaction();
		Dog dog = new Dog();
		dog.id = 7;
		dog.name = "rex";
		dog.barks = 3;
		om.persistObject(dog, 2);
		Animal animal = new Animal();
		animal.id = 8;
		om.persistObject(animal, 2);
		om.commitTransaction();
		reopen();
		ObjectManager om2 = open().createObjectManager(null, null);
		// Dog 7 is found through Animal.class as a Dog with its own field, and the same instance
		// is returned through Dog.class; Animal 8 stays a plain Animal.
		Animal found = (Animal) om2.retrieveByKey(Animal.class, 7L, false);
		assertTrue(found instanceof Dog);
		assertEquals(3, ((Dog) found).barks);
		assertSame(found, om2.retrieveByKey(Dog.class, 7L, false));
		assertFalse(om2.retrieveByKey(Animal.class, 8L, false) instanceof Dog);
	}

	@Test
	void aDuplicateKeyFailsTheCommit() {
		Factory f = open();
		ObjectManager om = f.createObjectManager(null, null);
		om.beginTransaction();
		om.persistObject(new Item(12, "twelve"), 2);
		om.commitTransaction();
		// Both managers share one factory, so the second sees the committed Item 12; the failing
		// commit reports entityExists and leaves no active transaction.
		ObjectManager om2 = f.createObjectManager(null, null);
		om2.beginTransaction();
		om2.persistObject(new Item(12, "twelve again"), 2);
		UserException e = assertThrows(UserException.class, om2::commitTransaction);
		assertTrue(Messages.entityExists.matches(e));
		assertFalse(om2.isActive());
	}

	@Test
	void namedRootsAreBoundAndFoundAgain() {
		ObjectManager om = open().createObjectManager(null, null);
		om.beginTransaction();
		// Binds the Item under the name first; the root is found both before and after the file is
		// reopened.
		om.bind(new Item(20, "rooted"), "first");
		om.commitTransaction();
		assertEquals("rooted", ((Item) om.getRootObject("first")).label);
		assertEquals(1, om.getRootNames().length);
		reopen();
		ObjectManager om2 = open().createObjectManager(null, null);
		assertEquals("rooted", ((Item) om2.getRootObject("first")).label);
	}

	@Test
	void theSharedCacheHoldsCommittedEntities() {
		Factory f = open();
		ObjectManager om = f.createObjectManager(null, null);
		om.beginTransaction();
		Person p = new Person("Cy", 5);
		p.address = new Address("Rome");
		om.persistObject(p, 2);
		om.commitTransaction();
		// After the commit, both the Person and its cascaded Address are in the factory's shared
		// cache; evicting one entry leaves the other, and evictAll removes the rest.
		DataCache cache = f.getCacheConfig();
		assertTrue(cache.contains(Person.class, p.id));
		cache.evict(Person.class, p.id);
		assertFalse(cache.contains(Person.class, p.id));
		assertTrue(cache.contains(Address.class, p.address.id));
		cache.evictAll();
		assertFalse(cache.contains(Address.class, p.address.id));
	}

	@Test
	void aPessimisticLockIsHeldUntilTheTransactionEnds() {
		Factory f = open();
		ObjectManager a = f.createObjectManager(null, null);
		a.beginTransaction();
		Item item = new Item(40, "locked");
		a.persistObject(item, 2);
		a.commitTransaction();
		ObjectManager b = f.createObjectManager(null, null);
		a.beginTransaction();
		b.beginTransaction();
		// While a's transaction holds the lock, b's attempt to lock its own copy of Item 40 fails
		// with LOCK_FAILED; once a commits, b gets the lock.
		a.lockEntity(a.getCheckedEntity(item), 5, 0);
		Object other = b.retrieveByKey(Item.class, 40L, false);
		UserException refused = assertThrows(UserException.class,
				() -> b.lockEntity(b.getCheckedEntity(other), 5, 0));
		assertTrue(Messages.LOCK_FAILED.matches(refused));
		a.commitTransaction();
		b.lockEntity(b.getCheckedEntity(other), 5, 0);
		b.commitTransaction();
		// The test expects lifecycle state -1 for the entity after b commits.
		assertEquals(-1, b.getCheckedEntity(other).getLifecycleState());
	}

	@Test
	void anExtentIteratesAllTheObjectsOfAClassInBatches() {
		ObjectManager om = open().createObjectManager(null, null);
		om.beginTransaction();
		for (int i = 0; i < 600; i++) {
			om.persistObject(new Part("p" + i), 2);
		}
		om.commitTransaction();
		int count = 0;
		long last = 0;
		// Iterates the extent of all 600 Parts and expects them in rising id order with none
		// missing.
		for (Iterator it = new ExtentImpl(om, Part.class, true).iterator(); it.hasNext();) {
			Part p = (Part) it.next();
			assertTrue(p.id > last);
			last = p.id;
			count++;
		}
		assertEquals(600, count);
	}

	@Test
	void aGeneratedIdMayBeDeclaredInAMappedSuperclass() {
		ObjectManager om = open().createObjectManager(null, null);
		om.beginTransaction();
		Memo memo = new Memo("first");
		om.persistObject(memo, 2);
		om.commitTransaction();
		assertTrue(memo.id > 0);
		om.close();
		reopen();
		// The Memo is read back by the id generated through its mapped superclass.
		Memo read = (Memo) open().createObjectManager(null, null).retrieveByKey(Memo.class, memo.id, false);
		assertEquals("first", read.text);
	}

	@Test
	void eachLaterChangeOfAnObjectIsCommittedToo() {
		Factory f = open();
		ObjectManager om = f.createObjectManager(null, null);
		om.beginTransaction();
		Person p = new Person("Eve", 20);
		om.persistObject(p, 2);
		om.commitTransaction();
		// Each round changes the same object in a new transaction and reads it through a fresh
		// manager, so every commit after the first must also store the change.
		for (int age = 21; age <= 23; age++) {
			om.beginTransaction();
			p.age = age;
			om.commitTransaction();
			ObjectManager other = f.createObjectManager(null, null);
			assertEquals(age, ((Person) other.retrieveByKey(Person.class, p.id, false)).age);
			other.close();
		}
	}

	@Test
	void changedArrayElementsAreCommitted() {
		Factory f = open();
		ObjectManager om = f.createObjectManager(null, null);
		om.beginTransaction();
		Grid g = new Grid();
		g.id = 1;
		om.persistObject(g, 2);
		om.commitTransaction();
		om.beginTransaction();
		// The elements are changed in place, without replacing the arrays, and the change must be
		// committed; the second manager then does the same for its own copy.
		g.cells[0] = 5;
		g.spots[0] = new Address("Rome");
		om.commitTransaction();
		ObjectManager other = f.createObjectManager(null, null);
		Grid read = (Grid) other.retrieveByKey(Grid.class, 1L, false);
		assertEquals(5, read.cells[0]);
		assertEquals("Rome", read.spots[0].city);
		other.beginTransaction();
		read.cells[1] = 7;
		other.commitTransaction();
		ObjectManager third = f.createObjectManager(null, null);
		assertEquals(7, ((Grid) third.retrieveByKey(Grid.class, 1L, false)).cells[1]);
		third.close();
		other.close();
	}
}
