package com.fenrovex.common.mybatis.example;

import org.apache.ibatis.annotations.Select;

import com.fenrovex.common.mybatis.IGenericDao;

/**
 * Example DAO: the generic calls come from IGenericDao, countAll is an ordinary statement.
 */
public interface PersonDao extends IGenericDao<Person, Long> {

	@Select("SELECT COUNT(*) FROM person")
	int countAll();
}
