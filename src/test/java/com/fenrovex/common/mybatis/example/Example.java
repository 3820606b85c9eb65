/*
 * Builds a factory from the example config and opens one auto-commit session. It batch-inserts
 * three people, changes Bob's age with a partial update and prints him. It then lists everyone
 * oldest first, deletes Ann, and prints the remaining count from the ordinary countAll statement.
 */
package com.fenrovex.common.mybatis.example;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * Builds the SqlSessionFactory from mybatis-config.xml, which registers AutoSQLInterceptor and
 * PersonDao on an in-memory H2 database, and calls a few generic DAO methods.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SqlSessionFactory factory;
		try (InputStream config = Resources.getResourceAsStream("mybatis-config.xml")) {
			factory = new SqlSessionFactoryBuilder().build(config);
		}
		try (SqlSession session = factory.openSession(true)) {
			PersonDao dao = session.getMapper(PersonDao.class);
			dao.batchAddEntity(Arrays.asList(new Person(1L, "Ann", 31), new Person(2L, "Bob", 45),
					new Person(3L, "Cy", 27)));

			// pid selects the row and age is the only column changed; name and the other columns
			// keep their values.
			Map<String, Object> change = new HashMap<String, Object>();
			change.put("pid", 2L);
			change.put("age", 46);
			dao.updateSingleEntityById(change);
			System.out.println("person 2: " + dao.findSingleEntity(2L));

			Map<String, Object> query = new HashMap<String, Object>();
			// Sorting by age with DESC prints Bob (46), Ann (31), then Cy (27).
			query.put("orderby", "age");
			query.put("sortby", "DESC");
			System.out.println("oldest first: " + dao.findSomeEntityByMap(query));

			dao.deleteSingleEntityById(1L);
			// Prints 2 once Ann is removed.
			System.out.println("rows left: " + dao.countAll());
		}
	}
}
