/*
 * Static helpers for the SQL rewriting interceptor. getEntityClazz resolves the entity class from
 * a mapper resource path, getExecuSQL maps a placeholder statement name to SQL built by SQLUtil,
 * and getJdbcType builds the jdbcType suffix that MyBatis needs for null map values.
 */
package com.fenrovex.common.mybatis.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.type.JdbcType;

public class MybatisHelper {

	/**
	 * 生成mybatis带jdbctype的数据.格式: , jdbcType=类型
	 * @param field
	 * @param args
	 * @return
	 */
	public static String getJdbcType(Field field,Object args){
		// The suffix stays empty unless args is a Map that holds the field's name with a null
		// value.
		String result = "";
		Map map = null;
		if(args!=null && args instanceof Map){
			map = (Map)args;
			if(map.containsKey(field.getName()) && map.get(field.getName())==null){
				// A null value needs an explicit jdbcType; e.g. an Integer field with {age=null}
				// yields ", jdbcType=INTEGER". Unlisted types get OTHER, MyBatis's type for nulls.
				result = ", jdbcType=";
				if(field.getType()==String.class){
					result += JdbcType.VARCHAR;
				}else if(field.getType()==Integer.class || field.getType()==int.class){
					result += JdbcType.INTEGER;
				}else if(field.getType()==Long.class || field.getType()==long.class){
					result += JdbcType.BIGINT;
				}else if(field.getType()==Float.class || field.getType()==float.class){
					result += JdbcType.FLOAT;
				}else if(field.getType()==Double.class || field.getType()==double.class){
					result += JdbcType.DOUBLE;
				}else if(field.getType()==Date.class){
					result += JdbcType.DATE;
				}else{
					result += JdbcType.OTHER;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Returns null for any name not listed, including the Batch names, which the interceptor
	 * handles itself.
	 */
	public static String getExecuSQL(Class<?> clazz, String mapperDBsql, Object param) throws Exception{
		
		if(mapperDBsql.equals("MapperGD.insert.entity")){//添加单一对象
			return SQLUtil.insertEntityBatch(clazz,false,null,null);
		}else if(mapperDBsql.equals("MapperGD.find.entity")){//查询多对象
			return SQLUtil.findEntity(clazz, param);
		}else if(mapperDBsql.equals("MapperGD.find.entitys")){//查询多对象
			return SQLUtil.findEntity(clazz, param);
		}else if(mapperDBsql.equals("MapperGD.find.entityById")){//查询单一对象
			// Passes the table's key name in place of the call parameter, so the id value is bound
			// later, not here.
			return SQLUtil.findEntity(clazz, SQLUtil.getTableKeyName(clazz));
		}else if(mapperDBsql.equals("MapperGD.update.entity")){//更新单一实体
			return SQLUtil.updateEntityById(clazz, param);
		}else if(mapperDBsql.equals("MapperGD.update.map")){//更新单一实体通过map
			return SQLUtil.updateEntityById(clazz, param);
		}else if(mapperDBsql.equals("MapperGD.delete.id")){//删除单一实体
			// A null condition is passed, so the delete is built from the entity class alone.
			return SQLUtil.deleteEntity(clazz, null);
		}else if(mapperDBsql.equals("MapperGD.delete.condition")){//删除多对象
			return SQLUtil.deleteEntity(clazz,param);
		}
		return null;
	}
	
	/**
	 * For example, "com/x/UserDao.java" becomes "com.x.UserDao" after the slashes are replaced and
	 * the text is cut at ".java". A resource without ".java" makes substring throw, which ends in
	 * a null return.
	 */
	public static Class<?> getEntityClazz(String resource){
		Class<?> clazz = null;
		Class<?> entityClazz = null;
		try{
			//资源路径中的"/"统一替换为"."
			String className = resource.replaceAll("/", ".");
			className = className.substring(0, className.indexOf(".java"));
			clazz = MybatisHelper.class.getClassLoader().loadClass(className);
			Type[] types = null;
			
			//接口上的泛型数组,取最后一个带泛型的接口的第一个类型参数
			types = clazz.getGenericInterfaces();
			// A class with no interfaces skips this block and returns null; interfaces without
			// type arguments leave entityClazz null too.
			if(types!=null && types.length>0){
				for(Type type : types){
					if (type instanceof ParameterizedType){   
					    ParameterizedType parameterizedType = (ParameterizedType) type; //要用父接口 
					    Type[] parameterArgTypes = parameterizedType.getActualTypeArguments(); 
					    // Later parameterized interfaces overwrite earlier ones; a type argument
					    // that is not a plain Class throws ClassCastException and leads to null.
					    entityClazz = (Class<?>) parameterArgTypes[0];//泛型的第一个[0]位置
					}
				}
				return entityClazz;
			}
		}catch(Exception e){
			// Failures only print and return null, which the interceptor turns into an exception.
			e.printStackTrace();
		}
		return entityClazz;
	}
	
	
}
