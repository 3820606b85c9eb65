package com.fenrovex.common.mybatis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 
 * 此类描述的是：公共dao层接口
 */
public interface IGenericDao<T,PK> {

	/**
	 * 
	*功能描述：添加单一实体
	*@param entity
	 */
	@Insert("MapperGD.insert.entity")
	void addSingleEntity(T entity);
	
	/**
	 * 
	*功能描述：更新单一实体
	*@param entity
	 */
	@Update("MapperGD.update.entity")
	void updateSingleEntity(T entity);
	
	/**
	 * 
	*功能描述：通过主键更新单一实体
	*@param map
	 */
	@Update("MapperGD.update.entity")
	void updateSingleEntityById(Map<String,Object> map);
	
	/**
	 * 
	*功能描述：查询满足条件的实体集合
	*@param param
	*@return
	 */
	@Select("MapperGD.find.entitys")
	List<T> findSomeEntityByMap(Map<String,Object> param);
	
	/**
	 * 
	*功能描述：通过id查询单一实体
	*@param id
	*@return
	 */
	@Select("MapperGD.find.entityById")
	T findSingleEntity(PK id);
	
	/**
	 * 
	*功能描述：查询满足条件的实体集合
	*@param entity
	 */
	@Select("MapperGD.find.entity")
	List<T> findSomeEntity(T entity);
	
	/**
	 * 
	*功能描述：通过id删除单一实体
	*@param id
	 */
	@Delete("MapperGD.delete.id")
	void deleteSingleEntityById(PK id);
	
	/**
	 * 
	*功能描述：删除满足条件的实体
	*@param condition
	 */
	@Delete("MapperGD.delete.condition")
	void deleteSomeEntity(Map<String,Object> condition);
	
	/**
	 * 
	*功能描述：批量插入实体（属性值相同）
	*@param list
	 */
	@Insert("Batch.MapperGD.insert.entity")
	void batchAddEntity(List<T> list);
	
	/**
	 * 
	*功能描述：批量删除实体
	*@param ids
	 */
	@Delete("Batch.MapperGD.delete.ids")
	void BatchDeleteEntity(List<PK> ids);
	
	/**
	 * 
	*功能描述：批量查找实体
	*@param ids
	 */
	@Select("Batch.MapperGD.find.byIds")
	List<T> BatchFindEntity(List<PK> ids);
	
}
