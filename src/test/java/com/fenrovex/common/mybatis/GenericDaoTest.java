/*
 * Exercises the generic DAO plugin end to end against the example Person mapping. The factory is
 * built once per class, and before each test an auto-commit session is opened and seeded with
 * three rows by raw SQL. Each test calls a PersonDao method, or a SQLUtil generator directly, and
 * then checks the table. The checks read through plain JDBC on the same session connection, so the
 * assertions do not rely on the result mapping under test. The session is closed after each test.
 */
package com.fenrovex.common.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fenrovex.common.mybatis.entity.PTable;
import com.fenrovex.common.mybatis.example.Person;
import com.fenrovex.common.mybatis.example.PersonDao;
import com.fenrovex.common.mybatis.util.SQLUtil;

/**
 * Each session of the example config gets a new in-memory database, filled here with rows 1 Ann 31
 * TRUE, 2 Bob 45 FALSE and 3 Cy 27 NULL.
 */
public class GenericDaoTest {

	/** The entity type argument is left open, which the plugin must refuse. */
	public interface OpenDao<T> extends IGenericDao<T, Long> {
	}

	/** Its key name matches no declared field. */
	@PTable(value = "person", idName = "code")
	static class NoKeyField {
		/**
		 * This is the only field and none is named code, so the idName lookup finds no matching
		 * field.
		 */
		String name;
	}

	/** No table name given: the class's simple name is the table. */
	@PTable(idName = "code")
	static class Gadget {
	}

	private static SqlSessionFactory factory;
	private SqlSession session;
	private PersonDao dao;

	@BeforeClass
	public static void buildFactory() throws Exception {
		try (InputStream config = Resources.getResourceAsStream("mybatis-config.xml")) {
			factory = new SqlSessionFactoryBuilder().build(config);
		}
	}

	@Before
	public void openSession() throws Exception {
		// true turns on auto-commit, so DAO writes take effect without an explicit commit.
		session = factory.openSession(true);
		dao = session.getMapper(PersonDao.class);
		// The seed uses raw SQL rather than batchAddEntity, so the fixture works even when the
		// batch insert is broken. VALUES has no column list, so it relies on the table's column
		// order pid, full_name, age, active.
		try (Statement st = session.getConnection().createStatement()) {
			st.execute("INSERT INTO person VALUES (1, 'Ann', 31, TRUE), (2, 'Bob', 45, FALSE), (3, 'Cy', 27, NULL)");
		}
	}

	@After
	public void closeSession() {
		// The next test's openSession re-inserts pids 1 to 3, which works only because each
		// session starts from a fresh database.
		session.close();
	}

	/** Reads one row straight from the database as [full_name, age, active]. */
	private String row(long pid) throws Exception {
		// Uses the session's own connection, so the read sees the DAO's writes but skips MyBatis
		// result mapping.
		try (PreparedStatement st = session.getConnection()
				.prepareStatement("SELECT full_name, age, active FROM person WHERE pid = ?")) {
			st.setLong(1, pid);
			try (ResultSet rs = st.executeQuery()) {
				// For example, pid 3 gives "[Cy, 27, null]", while a missing pid gives "no row" so
				// a failed assertion stays readable.
				return rs.next() ? Arrays.asList(rs.getObject(1), rs.getObject(2), rs.getObject(3)).toString() : "no row";
			}
		}
	}

	/**
	 * The ORDER BY lets the list compare by equals, for example [1, 3] after pid 2 is deleted.
	 */
	private List<Long> pidsInTable() throws Exception {
		List<Long> pids = new ArrayList<Long>();
		try (Statement st = session.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT pid FROM person ORDER BY pid")) {
			while (rs.next()) {
				pids.add(rs.getLong(1));
			}
		}
		return pids;
	}

	/**
	 * Keeps the DAO's result order, so ordering assertions can compare key lists.
	 */
	private static List<Long> pids(List<Person> people) {
		List<Long> pids = new ArrayList<Long>();
		for (Person p : people) {
			pids.add(p.pid);
		}
		return pids;
	}

	/**
	 * Takes alternating key and value arguments. A null value stays as a real entry, which differs
	 * from leaving the key out and which several tests rely on. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void addSingleEntityInsertsOneRow() throws Exception {
		Person dee = new Person(4L, "Dee", 50);
		// note is marked isIgnore, so it must not reach the table. active is never set, so its
		// column is expected to be NULL.
		dee.note = "not stored";
		dao.addSingleEntity(dee);
		assertEquals("[Dee, 50, null]", row(4));
	}

	@Test
	public void updateSingleEntityWritesEveryFieldOfThatRow() throws Exception {
		// The entity's active is null, so a full update turns Bob's false into null.
		dao.updateSingleEntity(new Person(2L, "Bobby", 46));
		assertEquals("[Bobby, 46, null]", row(2));
		assertEquals("[Ann, 31, true]", row(1));
	}

	@Test
	public void updateSingleEntityByIdSetsOnlyTheMapFields() throws Exception {
		// age is present with null, so it is cleared; active is absent, so it keeps true.
		dao.updateSingleEntityById(map("pid", 1L, "name", "Anna", "age", null));
		assertEquals("[Anna, null, true]", row(1));
		assertEquals("[Bob, 45, false]", row(2));
	}

	@Test
	public void updateSingleEntityByIdSetsNullOnAnUnlistedType() throws Exception {
		dao.updateSingleEntityById(map("pid", 1L, "active", null));
		assertEquals("[Ann, 31, null]", row(1));
	}

	@Test
	public void findSingleEntityMapsColumnsBackToFields() {
		// full_name comes back into name through the generated alias.
		Person bob = dao.findSingleEntity(2L);
		assertEquals("Person(2, Bob, 45, false)", bob.toString());
	}

	@Test
	public void findSomeEntityMatchesTheNonNullProperties() {
		// age is the only non-null property and so the only condition; only Cy is 27.
		Person example = new Person();
		example.age = 27;
		assertEquals(Arrays.asList(3L), pids(dao.findSomeEntity(example)));
	}

	@Test
	public void findSomeEntityByMapFiltersAndOrders() {
		// A null value matches only Cy's NULL active. Sorting by name descending gives Cy, Bob,
		// Ann, which are keys 3, 2, 1. active false leaves Bob alone.
		assertEquals(Arrays.asList(3L), pids(dao.findSomeEntityByMap(map("active", null))));
		assertEquals(Arrays.asList(3L, 2L, 1L), pids(dao.findSomeEntityByMap(map("orderby", "name", "sortby", "DESC"))));
		assertEquals(Arrays.asList(2L), pids(dao.findSomeEntityByMap(map("active", false, "orderby", "age"))));
	}

	@Test
	public void deleteSingleEntityByIdRemovesThatRow() throws Exception {
		dao.deleteSingleEntityById(2L);
		assertEquals(Arrays.asList(1L, 3L), pidsInTable());
	}

	@Test
	public void deleteSomeEntityRemovesTheMatchingRows() throws Exception {
		dao.deleteSomeEntity(map("active", true));
		assertEquals(Arrays.asList(2L, 3L), pidsInTable());
		dao.deleteSomeEntity(map("active", null));
		assertEquals(Arrays.asList(2L), pidsInTable());
		// An empty map and a key that matches no field both leave the delete without a condition,
		// and each must be refused. The final assertion proves Bob survived both attempts.
		for (Map<String, Object> noCondition : Arrays.asList(map(), map("nickname", "Bob"))) {
			try {
				dao.deleteSomeEntity(noCondition);
				fail("a delete with no condition ran");
			} catch (PersistenceException expected) {
			}
		}
		assertEquals(Arrays.asList(2L), pidsInTable());
	}

	@Test
	public void batchAddEntityInsertsEveryEntity() throws Exception {
		dao.batchAddEntity(Arrays.asList(new Person(4L, "Dee", 50), new Person(5L, "Eve", 22)));
		assertEquals("[Dee, 50, null]", row(4));
		assertEquals("[Eve, 22, null]", row(5));
	}

	@Test
	public void batchDeleteEntityRemovesTheListedKeys() throws Exception {
		// The capitalised name is the one PersonDao inherits.
		dao.BatchDeleteEntity(Arrays.asList(1L, 3L));
		assertEquals(Arrays.asList(2L), pidsInTable());
	}

	@Test
	public void batchFindEntityReturnsTheListedKeys() {
		List<Person> found = dao.BatchFindEntity(Arrays.asList(1L, 3L));
		assertEquals(Arrays.asList(1L, 3L), pids(found));
		// Confirms that the batch find also maps full_name to name, and that it keeps key order.
		assertEquals("Cy", found.get(1).name);
	}

	@Test
	public void ordinaryStatementPassesThrough() {
		// A statement the generic layer does not generate must pass through unchanged and count
		// the three seeded rows.
		assertEquals(3, dao.countAll());
	}

	@Test
	public void generatedSqlUsesTableColumnsAliasesAndSkipsIgnoredFields() throws Exception {
		// These comparisons are exact down to the spaces, so any whitespace change in the
		// generator breaks them. note is absent and full_name is aliased as name.
		assertEquals("INSERT INTO person( pid,full_name,age,active)  VALUES( #{pid},#{name},#{age},#{active}) ",
				SQLUtil.insertEntityBatch(Person.class, false, null, null));
		assertEquals("SELECT pid ,full_name  as name,age ,active  FROM  person WHERE 1=1 ",
				SQLUtil.findEntity(Person.class, null));
		assertEquals("Gadget", SQLUtil.getTableName(Gadget.class));
	}

	@Test
	public void sortbyOtherThanAscOrDescIsLeftOut() throws Exception {
		// A sortby other than ASC or DESC is dropped, so its text never reaches the SQL.
		String sql = SQLUtil.findEntity(Person.class, map("orderby", "age", "sortby", "1; DROP TABLE person"));
		assertTrue(sql, sql.endsWith(" ORDER BY age"));
	}

	@Test
	public void updateWithoutKeyIsRefusedAndChangesNothing() throws Exception {
		// The three cases are no pid key, a null pid, and an entity with a null pid.
		// PersistenceException is unchecked, so it can escape Runnable.run.
		for (Runnable update : Arrays.<Runnable>asList(
				() -> dao.updateSingleEntityById(map("name", "X")),
				() -> dao.updateSingleEntityById(map("pid", null, "name", "X")),
				() -> dao.updateSingleEntity(new Person(null, "X", 1)))) {
			try {
				update.run();
				fail("update without a key ran");
			} catch (PersistenceException expected) {
			}
		}
		// Every seeded row must be unchanged after the refused updates.
		assertEquals("[Ann, 31, true]", row(1));
		assertEquals("[Bob, 45, false]", row(2));
		assertEquals("[Cy, 27, null]", row(3));
	}

	@Test
	public void updateWithoutKeyConditionIsRefused() throws Exception {
		try {
			// The map carries code, but the class has no code field, so no key condition can be
			// built.
			SQLUtil.updateEntityById(NoKeyField.class, map("code", 1, "name", "ZZ"));
			fail("an update with no key condition was generated");
		} catch (RuntimeException e) {
			assertEquals("实体变量没有设置ID字段值", e.getMessage());
		}
	}

	@Test
	public void daoWithoutConcreteEntityTypeIsRefused() {
		// The mapper is registered on the shared static configuration, so it stays registered for
		// the tests that run later.
		factory.getConfiguration().addMapper(OpenDao.class);
		try {
			session.getMapper(OpenDao.class).findSingleEntity(1L);
			fail("a DAO with an open entity type ran");
		} catch (PersistenceException e) {
			// The plugin's message arrives wrapped in PersistenceException, so only containment is
			// checked.
			assertTrue(e.getMessage(), e.getMessage().contains("使用公共dao必須指定接口泛型."));
		}
	}
}
