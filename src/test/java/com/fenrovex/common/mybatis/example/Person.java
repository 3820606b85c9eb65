package com.fenrovex.common.mybatis.example;

import com.fenrovex.common.mybatis.entity.PField;
import com.fenrovex.common.mybatis.entity.PTable;

/**
 * Example entity: table person, key column pid, field name stored in column full_name, and a
 * note that is never stored.
 */
@PTable(value = "person", idName = "pid")
public class Person {
	public Long pid;
	@PField("full_name")
	public String name;
	public Integer age;
	public Boolean active;
	@PField(isIgnore = true)
	public String note;

	public Person() {
	}

	public Person(Long pid, String name, Integer age) {
		this.pid = pid;
		this.name = name;
		this.age = age;
	}

	@Override
	public String toString() {
		return "Person(" + pid + ", " + name + ", " + age + ", " + active + ")";
	}
}
