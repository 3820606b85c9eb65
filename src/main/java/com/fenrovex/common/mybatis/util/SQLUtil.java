/*
 * Builds MyBatis SQL text with #{name} placeholders for entity classes by reflecting over their
 * declared fields. getTableName, getColumnName, getTableKeyName and getReturnStr read the PTable
 * and PField annotations and fall back to class and field names, and every statement builder calls
 * them to get table, column and key names. The delete, update and find builders accept either a
 * Map of parameter names or an instance of the entity class itself. The batch builders return an
 * unfinished prefix ending in " IN " or " VALUES", which the caller completes.
 */
package com.fenrovex.common.mybatis.util;

import com.fenrovex.common.mybatis.entity.PField;
import com.fenrovex.common.mybatis.entity.PTable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * SQL工具类.
 */
public final class SQLUtil {
	/** * 表对象. */
	public static final Class<? extends Annotation> PTABLE=PTable.class;
	/** * 表字段对象. */
	public static final Class<? extends Annotation> PFIELD=PField.class;

	public static void main(String[] args) throws Exception{
	}
	
	/**
	 * 获取共有删除语句.
	 * @param clazz 实体.
	 * @param args 查询参数集.
	 * @return SQL.
	 * @throws Exception  
	 */
	public static String deleteEntity(Class<?> clazz,Object args) throws Exception{
		StringBuilder sql=new StringBuilder();
		// The key name is a Java field name, so getDeclaredField below throws NoSuchFieldException
		// when the entity declares no field with that name.
		String idName=getTableKeyName(clazz);
		String fieldName=null;
		
		sql.append(new StringBuilder("DELETE FROM ").append(getTableName(clazz)).toString());
		// "1=1" lets every condition start with " AND "; a map with no matching keys is refused
		// below.
		sql.append("  WHERE 1=1 ");
		// With no args, the statement is a delete by primary key. The trailing "," appended here
		// is what the final subSequence strips.
		if(args==null){ // 根据主键删除.
			Field field=clazz.getDeclaredField(idName);
			sql.append(new StringBuilder(" AND ").append(getColumnName(field)).append(" = #{").append(idName).append("}")
					.append(",").toString());
		}else{ // 根据传入参数.
			if(args == null || !(args instanceof Map)){
				throw new Exception("不支持该类型参数.");
			}
			Field[] fields=clazz.getDeclaredFields();
			fieldName=null;
			Map<String,Object> map=(Map<String,Object>)args;
			for(Field field:fields){
				// 是否包含该字段，包含才处理.
				if(map==null||map.containsKey(field.getName())){
					fieldName=getColumnName(field);
					if(fieldName!=null){
						// An empty jdbc-type suffix produces an equality placeholder. Any other
						// suffix produces an IS NULL condition instead.
						if(MybatisHelper.getJdbcType(field, map).equalsIgnoreCase("")){
							sql.append(new StringBuilder(" AND ").append(fieldName).append(" = #{")
									.append(field.getName()).append("} ").toString());
						}else{
							sql.append(new StringBuilder(" AND ").append(fieldName).append(" IS NULL ").toString());
						}
					}
				}
			}
			// This check runs against the whole statement, so it only passes once at least one "
			// AND " condition has been appended.
			if(sql.toString().endsWith(" WHERE 1=1 ")){
				throw new Exception("Map中必须包括删除条件.");
			}
		}
		
		// 将最后的","去掉.
		return sql.subSequence(0, sql.length()-1).toString();
	}
	
	/**
	 * 获取批量删除SQL.
	 * @param clazz 类.
	 * @param firSQL 根据key删除SQL.
	 * @return 返回批量SQL.
	 */
	public static String deleteEntityBatch(Class<?> clazz,StringBuilder firSQL) throws Exception{
		String idName=getTableKeyName(clazz);
		Field field=clazz.getDeclaredField(idName);
		
		// Appends to the caller's builder instead of a new one, so the caller must pass an empty
		// builder. It must then append a parenthesised key list after the returned " IN ".
		firSQL.append(new StringBuilder("DELETE FROM ").append(getTableName(clazz)).toString());
		firSQL.append("  WHERE  ").append(getColumnName(field)).append(" IN ");

		return firSQL.toString();
	}
	
	
	/**
	 * 获取批量查询SQL.
	 * @param clazz 类.
	 * @return 返回批量SQL.
	 */
	public static String selectEntityBatch(Class<?> clazz) throws Exception{
		StringBuilder firSQL = new StringBuilder(100);
		
		String idName=getTableKeyName(clazz);
		Field field=clazz.getDeclaredField(idName);
		
		// Uses the same column list as findEntity, so mapped rows come back with Java field names
		// as aliases.
		firSQL.append("SELECT ").append(getReturnStr(clazz)).append(" FROM  ").append(getTableName(clazz));
		firSQL.append("  WHERE  ").append(getColumnName(field)).append(" IN ");
		
		return firSQL.toString();
	}
	
	/**
	 * 更新对象语句.
	 * @param clazz 实体.
	 * @param args 更新参数.
	 * @return SQL.
	 * @throws Exception  
	 */
	public static String updateEntityById(Class<?> clazz,Object args) throws Exception{
		StringBuilder sql=new StringBuilder();
		StringBuilder set=new StringBuilder();
		StringBuilder wheresql=new StringBuilder();
		String idName=getTableKeyName(clazz);
		sql.append("UPDATE  ").append(getTableName(clazz));
		
		Map<String,Object> map=null;
		// A Map must carry a non-null value under the key name. An entity must be exactly clazz,
		// not a subclass, with a non-null key field.
		if(args!=null&&args instanceof Map){
			map=(Map<String,Object>) args ;
			if(map.containsKey(idName)&&map.get(idName)!=null){
			}else{ 
				throw new Exception("Map中必须包括ID字段并且值非空.");
			}
		}else if(args!=null&&args.getClass()==clazz){
			Field keyField=clazz.getDeclaredField(idName);
			keyField.setAccessible(true);
			if(keyField.get(args)!=null){
			}else{ 
				throw new Exception("实体中ID字段值必须非空.");
			}
		}else{
			throw new Exception("不支持该类型参数.");
		}
		
		set.append(" SET ");
		wheresql.append(" WHERE 1=1 ");
		Field[] fields=clazz.getDeclaredFields();
		String fieldName=null;
		
		for(Field field:fields){
			// The key field is matched without regard to case and goes only into WHERE, never into
			// SET.
			if(idName.equalsIgnoreCase(field.getName())){
				wheresql.append(" AND ").append(getColumnName(field)).append(" = #{").append(idName).append("},");
			}else{
				// 是否包含该字段，不包含字段就不处理.true.
				if(map==null||map.containsKey(field.getName())){
					fieldName=getColumnName(field);
					// Whatever getJdbcType returns is placed inside the placeholder, right after
					// the field name.
					if(fieldName!=null)
						set.append(fieldName+" = #{").append(field.getName())
						.append(MybatisHelper.getJdbcType(field, map)).append("} ,");
				}
			}
		}
		
		// Reached only when no declared field matches the key name.
		if(wheresql.toString().equals(" WHERE 1=1 ")){
			throw new RuntimeException("实体变量没有设置ID字段值");
		}
		
		// Both substrings drop the trailing comma, from " ," in SET and "}," in WHERE.
		sql.append(set.substring(0, set.length()-1)).append(wheresql.substring(0, wheresql.length()-1));
		return sql.toString();
	}
	
	/**
	 * 查找语句.
	 * @param clazz 实体.
	 * @param args 查询参数.
	 * @return SQL.
	 * @throws Exception
	 */
	public static String findEntity(Class<?> clazz,Object args) throws Exception{
		StringBuilder sql=new StringBuilder();
		StringBuilder whereSQL=new StringBuilder(" WHERE 1=1 ");
		StringBuffer orderby=new StringBuffer();
		Field field=null;
		String columnName=null;
		String fieldName=null;
		
		sql.append("SELECT ").append(getReturnStr(clazz)).append(" FROM  ").append(getTableName(clazz));
		if(args!=null){
			if(args instanceof Map){
				Map<String,Object> map=(Map<String,Object>) args;
				// The orderby value must name a declared field. It is mapped to its column, and a
				// missing field throws NoSuchFieldException.
				if(map.containsKey("orderby")) orderby.append(new StringBuilder(" ORDER BY ")
					.append(getColumnName(clazz.getDeclaredField((String)map.get("orderby")))).toString());
				if(orderby.length()>0&&map.containsKey("sortby")){
					String sortby=(String)map.get("sortby");
					// 排序方向只允许ASC/DESC.
					if("ASC".equalsIgnoreCase(sortby)||"DESC".equalsIgnoreCase(sortby)) orderby.append(new StringBuilder(" ")
						.append(sortby).append(" ").toString());
				}
				// Every other key must also be a declared field name. A key whose value is null
				// becomes IS NULL instead of a placeholder.
				for(String key:map.keySet()){
					if("orderby".equalsIgnoreCase(key)||"sortby".equalsIgnoreCase(key)){continue;}
					field = clazz.getDeclaredField(key);
					columnName = getColumnName(field);
					if(columnName==null) continue;
					if(map.containsKey(key)&&map.get(key)==null){
						whereSQL.append(" AND ").append(columnName).append(" IS NULL ");
						continue;
					}
					whereSQL.append(" AND ").append(columnName)
					.append(new StringBuilder(" = #{").append(key).toString()).append("} ");
				}
				// The last character dropped here is the trailing space of the final condition, or
				// of " WHERE 1=1 " when there are no conditions.
				sql.append(whereSQL.subSequence(0, whereSQL.length()-1)).append(orderby);
			}else if(args.getClass()==clazz){
				// Only fields with non-null values on the instance become equality conditions. An
				// all-null entity therefore selects every row.
				for(Field entityField:clazz.getDeclaredFields()){
					columnName = getColumnName(entityField);
					if(columnName!=null){
						entityField.setAccessible(true);
						if(entityField.get(args)!=null)
							whereSQL.append(" AND ").append(columnName).
							append(new StringBuilder(" = #{").append(entityField.getName()).toString()).append("}");
					}
				}
				sql.append(whereSQL.subSequence(0, whereSQL.length()));
			}else if(args.getClass()==String.class){
				fieldName=(String)args;
				field=clazz.getDeclaredField(fieldName);
				columnName=getColumnName(field);
				if(columnName!=null)
					whereSQL.append(" AND ").append(columnName)
					.append(new StringBuilder(" = #{").append(fieldName).toString()).append("}");
				sql.append(whereSQL.subSequence(0, whereSQL.length()));
			}
		}else{
			sql.append(whereSQL);
		}
		return sql.toString();
	}
	
	/**
	 * 获取共用插入语句.
	 * @param clazz 实例类.
	 * @param isBatch 批量标志.
	 * @return SQL
	 */
	public static String insertEntityBatch(Class<?> clazz,boolean isBatch,
			StringBuilder sql,StringBuilder after){
		// In batch mode, the caller's sql and after builders receive the text and the return value
		// is null. Otherwise, fresh builders are used and the joined text is returned.
		if(!isBatch){
			sql=new StringBuilder();
			after=new StringBuilder();
		}
		sql.append("INSERT INTO ").append(getTableName(clazz));
		
		Field[] fields=clazz.getDeclaredFields();
		StringBuilder intosql = new StringBuilder();
		StringBuilder valuessql = new StringBuilder();
		intosql.append("( ");
		valuessql.append("( ");
		String fieldName=null;
		for(Field field:fields){
			fieldName=getColumnName(field);
			if(fieldName==null) continue;
			intosql.append(fieldName).append(",");
			valuessql.append("#{");
			// 是否为批量插入.
			if(isBatch)valuessql.append("item.");
			valuessql.append(field.getName()+"},");
		}
		
		// 批量插入多值.
		// INSERT INTO t(id, title, content) VALUES (?,?,?),(?,?,?);
		sql.append(intosql.substring(0, intosql.length()-1)).append(") ").append(" VALUES");
		after.append(valuessql.substring(0, valuessql.length()-1)).append(") ");
		if(isBatch) return null;
		return sql.toString()+after.toString();
	}
	
	/**
	 * 获取字段名称--根据字段.
	 * @param field 字段.
	 * @return 字段名.
	 */
	public static String getColumnName(Field field){
		String columnName=null;
		if(field==null)return columnName;
		PField anColumn=null;
		// Made accessible here so callers can read the field's value after taking its column name.
		field.setAccessible(true);
		// 根据注解配置字段名称.
		if(field.isAnnotationPresent(PFIELD)){
			anColumn=(PField)field.getAnnotation(PFIELD);
			// A null result tells every caller to leave the field out of the statement.
			if(anColumn.isIgnore()) return columnName;
			if(anColumn.value().equals("")){
				columnName=field.getName();
			}else{
				columnName=anColumn.value();
			}
		}else{
			columnName=field.getName();
		}
		return columnName;
	}
	
	/**
	 * 获取表名称--根据Class.
	 * @param clazz 实体类.
	 * @return 表名.
	 */
	public static String getTableName(Class<?> clazz){
		String clazzName=null;
		if(clazz==null)return clazzName;
		
		// An annotation with an empty value falls back to the simple class name, the same as
		// having no annotation at all.
		if(!clazz.isAnnotationPresent(PTABLE)){
			clazzName=clazz.getSimpleName();
		}else{
			PTable antable=(PTable)clazz.getAnnotation(PTABLE);
			if(antable.value().equals("")){
				clazzName=clazz.getSimpleName();
			}else
				clazzName=antable.value();
		}
		return clazzName;
	}
	
	/**
	 * 获取返回字段名称.
	 * @param clazz 类.
	 * @return 返回字符串.
	 */
	public static String getReturnStr(Class<?> clazz){
		StringBuilder returnStr=new StringBuilder();
		Field[] fields=clazz.getDeclaredFields();
		String fieldNameReturn=null;
		for(Field field:fields){
			fieldNameReturn=getColumnName(field);
			if(fieldNameReturn!=null){
				returnStr.append(fieldNameReturn).append(" ");
				// An alias is added only when the column differs from the field name. For example,
				// column user_name on field userName gives "user_name  as userName,".
				if(!fieldNameReturn.equals(field.getName()))
					returnStr.append(" as ").append(field.getName());
				returnStr.append(",");
			}
		}
		// Removes the final comma. A class with no mapped fields leaves an empty builder, and
		// substring(0, -1) then throws StringIndexOutOfBoundsException.
		return returnStr.substring(0, returnStr.length()-1);
	}

	/**
	 * 获取关键字--字段名称.
	 * @param clazz 类.
	 * @return 返回关键字.
	 */
	public static String getTableKeyName(Class<?> clazz){
		String keyName=null;
		if(clazz==null){
			keyName=PTable.ID_NAME;
			return keyName;
		}
		// Without a PTable annotation, and for a null class, the key name is the constant
		// PTable.ID_NAME.
		if(!clazz.isAnnotationPresent(PTABLE)){
			keyName=PTable.ID_NAME;
		}else{
			PTable antable=(PTable)clazz.getAnnotation(PTABLE);
			keyName=antable.idName();
		}
		return keyName;
	}
}
