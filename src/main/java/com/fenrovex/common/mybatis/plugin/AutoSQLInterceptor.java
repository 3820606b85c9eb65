/*
 * Wraps MyBatis Executor calls so that mapper statements whose SQL text is only a placeholder
 * name, such as those on IGenericDao, run real SQL built for the mapper's entity class. For each
 * query or update it renders the statement with its parameter. It then finds the entity class from
 * the generic argument of the mapper interface named by the statement's resource. It builds SQL
 * through SQLUtil or MybatisHelper.getExecuSQL and swaps a new MappedStatement into the invocation
 * arguments before proceeding. The batch check must run first, because batch names also match the
 * general pattern.
 */
package com.fenrovex.common.mybatis.plugin;

import com.fenrovex.common.mybatis.util.MybatisHelper;
import com.fenrovex.common.mybatis.util.SQLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Only these exact Executor signatures are wrapped; in both, argument 0 is the MappedStatement and
 * argument 1 the parameter object, which the process methods rely on.
 */
@Intercepts( { @Signature(method = "query", type = Executor.class, args = { MappedStatement.class, Object.class,
	RowBounds.class, ResultHandler.class }),
	@Signature(method = "update", type = Executor.class, args = { MappedStatement.class, Object.class }) })
public class AutoSQLInterceptor implements Interceptor {
	
	// String.matches needs the whole text to match, so this accepts any text containing MapperGD,
	// batch names included.
	private static final String _sql_regex = ".*MapperGD.*";
	
	// The dots are regex wildcards, and the text must start with Batch to match as a whole.
	private static final String _batch_sql_regex = "Batch.MapperGD.*";
	
	public static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
	
	public static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
	
	// Returns true once the text matches the batch pattern, even if none of the three names below
	// applies; in that case the arguments stay unchanged and the general path is still skipped.
	private boolean processInterceptBatch(Object[] queryArgs) throws Exception{
		
		MappedStatement ms = (MappedStatement) queryArgs[0];
	    Object parameter = queryArgs[1];
	    // For a placeholder statement the rendered SQL is just the annotation string, so it
	    // doubles as the operation name.
	    String mapperSQL = ms.getBoundSql(parameter).getSql();
	    boolean interceptor = mapperSQL.matches(_batch_sql_regex);
		if(!interceptor){//不是抽象dao sql
			return false;
		}
	    Class<?> entityclazz = MybatisHelper.getEntityClazz(ms.getResource());  //数据库实体
	    if(entityclazz==null){
	    	// Thrown when getEntityClazz returns null, i.e. the resource could not be loaded or
	    	// its interface has no generic argument.
	    	throw new RuntimeException("使用公共dao必須指定接口泛型.");
	    }
	    /**
	     * MixedSqlNode:所需参数可为null
	     * TextSqlNode:所需参数为sql语句,不可null,否则报错
	     * 参考DynamicContext的构造方法
	     */
	    if("Batch.MapperGD.insert.entity".equals(mapperSQL)){
		
	    	//TextSqlNode
	    	List<SqlNode> list = new ArrayList<SqlNode>();
	    	StringBuilder first = new StringBuilder();//前面静态sql
	    	StringBuilder after = new StringBuilder();//后面静态sql
	    	// SQLUtil fills first with the static prefix and after with the per-row template that
	    	// the foreach below repeats.
	    	SQLUtil.insertEntityBatch(entityclazz,true,first,after);
	    	list.add(new TextSqlNode(first.toString()));
	    	//ForEachSqlNode
	    	List<SqlNode> valueNodes = new ArrayList<SqlNode>();
	    	valueNodes.add(new TextSqlNode(after.toString()));//多个动态sql
	    	MixedSqlNode mixedValueNodes = new MixedSqlNode(valueNodes);
	    	// Iterates the parameter bound as list, exposing each entity as item, with no brackets
	    	// and comma separators; three entities give prefix, row, row, row.
	    	list.add(new ForEachSqlNode(ms.getConfiguration(), mixedValueNodes, "list", "index", "item", null, null, ","));
	    	//TextSqlNode
	    	list.add(new TextSqlNode("  "));
	    	//MixedSqlNode
	    	MixedSqlNode realSqlNode = new MixedSqlNode(list);
	    	// DynamicSqlSource evaluates the node tree against the parameter at each getBoundSql
	    	// call, so the foreach expands to the list's actual size.
	    	SqlSource dynamicSqlSource = new DynamicSqlSource(ms.getConfiguration(), realSqlNode);
	    	MappedStatement newMs = newMappedStatement(ms, dynamicSqlSource, entityclazz);
	    	// Replacing argument 0 in place is what makes invocation.proceed() execute the
	    	// generated statement.
	    	queryArgs[0] = newMs;
	    	 
	    }else if("Batch.MapperGD.delete.ids".equals(mapperSQL)){
	    	List<SqlNode> list = new ArrayList<SqlNode>();
	    	StringBuilder first = new StringBuilder();//前面静态sql
	    	// Only a prefix is produced here; the id list is appended by the foreach.
	    	SQLUtil.deleteEntityBatch(entityclazz,first);
	    	list.add(new TextSqlNode(first.toString()));
	    	//ForEachSqlNode
	    	List<SqlNode> valueNodes = new ArrayList<SqlNode>();
	    	valueNodes.add(new TextSqlNode("#{item}"));//多个动态sql
	    	MixedSqlNode mixedValueNodes = new MixedSqlNode(valueNodes);
	    	// Each id becomes its own bound parameter inside brackets; ids 1, 2, 3 render as
	    	// prefix followed by a bracketed list of three placeholders.
	    	list.add(new ForEachSqlNode(ms.getConfiguration(), mixedValueNodes, "list", "index", "item", "(", ")", ","));
	    	//TextSqlNode
	    	list.add(new TextSqlNode("  "));
	    	//MixedSqlNode
	    	MixedSqlNode realSqlNode = new MixedSqlNode(list);
	    	SqlSource dynamicSqlSource = new DynamicSqlSource(ms.getConfiguration(), realSqlNode);
	    	MappedStatement newMs = newMappedStatement(ms, dynamicSqlSource, entityclazz);
	    	queryArgs[0] = newMs;
	    	 
	    }else if("Batch.MapperGD.find.byIds".equals(mapperSQL)){
	    	List<SqlNode> list = new ArrayList<SqlNode>();
	    	// The returned text is the SELECT prefix, and the bracketed id list follows it.
	    	String sqlBefore = SQLUtil.selectEntityBatch(entityclazz);
	    	list.add(new TextSqlNode(sqlBefore));
	    	//ForEachSqlNode
	    	List<SqlNode> valueNodes = new ArrayList<SqlNode>();
	    	valueNodes.add(new TextSqlNode("#{item}"));//多个动态sql
	    	MixedSqlNode mixedValueNodes = new MixedSqlNode(valueNodes);
	    	list.add(new ForEachSqlNode(ms.getConfiguration(), mixedValueNodes, "list", "index", "item", "(", ")", ","));
	    	//TextSqlNode
	    	list.add(new TextSqlNode("  "));
	    	//MixedSqlNode
	    	MixedSqlNode realSqlNode = new MixedSqlNode(list);
	    	SqlSource dynamicSqlSource = new DynamicSqlSource(ms.getConfiguration(), realSqlNode);
	    	MappedStatement newMs = newMappedStatement(ms, dynamicSqlSource, entityclazz);
	    	queryArgs[0] = newMs;
	    	 
	    }
		return true;
	}

	private boolean processIntercept(Object[] queryArgs) throws Exception{
		
		MappedStatement ms = (MappedStatement) queryArgs[0];
	    Object parameter = queryArgs[1];
	    String mapperSQL = ms.getBoundSql(parameter).getSql();
	    boolean interceptor = mapperSQL.matches(_sql_regex);
	    
		if(!interceptor){//不是抽象dao sql
			return false;
		}
		
	    Class<?> entityclazz = MybatisHelper.getEntityClazz(ms.getResource());  //数据库实体
	    if(entityclazz==null){
	    	throw new RuntimeException("使用公共dao必須指定接口泛型.");
	    }
	    // A text that matches the pattern but is not one of getExecuSQL's names yields null here.
	    String newSql = MybatisHelper.getExecuSQL(entityclazz,mapperSQL, parameter);
	    
	    /**
	     * MixedSqlNode:所需参数可为null
	     * TextSqlNode:所需参数为sql语句,不可null,否则报错
	     * 参考DynamicContext的构造方法
	     */
	    List<SqlNode> list=new ArrayList<SqlNode>();
	     
	    // Wrapping the text in a TextSqlNode lets ${} expressions in the generated SQL be
	    // substituted from the parameter when it is bound.
	    list.add(new TextSqlNode(newSql));
	     
	    MixedSqlNode mss= new MixedSqlNode(list);
	     
	    SqlSource sqlSource = new DynamicSqlSource(ms.getConfiguration(), mss);
	     
	    MappedStatement newMs=newMappedStatement(ms,sqlSource, entityclazz);
	    
	    queryArgs[0] = newMs;
	    
	    return true;
	    
	}
	
	// No explicit column mappings, so result columns reach entity properties only through MyBatis
	// auto-mapping.
	private static final List<ResultMapping> EMPTY_RESULTMAPPING = new ArrayList<ResultMapping>(0);
	
	/**
	 * 动态创建ms
	 * @param ms
	 * @param newSqlSource
	 * @param entityClazz
	 * @return
	 */
	public static MappedStatement newMappedStatement(MappedStatement ms,
		      SqlSource newSqlSource,Class<?> entityClazz) {
		    // A new statement is built on every intercepted call; the _gen suffix keeps its id
		    // distinct from the mapped one.
		    MappedStatement.Builder builder = new MappedStatement.Builder(
		        ms.getConfiguration(), ms.getId() + "_gen", newSqlSource,
		        ms.getSqlCommandType());
		    builder.resource(ms.getResource());
		    builder.fetchSize(ms.getFetchSize());
		    builder.statementType(ms.getStatementType());
		    builder.keyGenerator(ms.getKeyGenerator());
		    // Joins key properties with commas and drops the trailing one, e.g. id and code give
		    // "id,code," and then "id,code", which keyProperty splits again.
		    if (null != ms.getKeyProperties()&&ms.getKeyProperties().length!=0) {
		      StringBuilder keyProperties = new StringBuilder();
		      for (String keyProperty : ms.getKeyProperties()) {
		        keyProperties.append(keyProperty).append(",");
		      }
		      keyProperties.delete(keyProperties.length()-1, keyProperties.length());
		      builder.keyProperty(keyProperties.toString());
		    }

		    //setStatementTimeout()
		    builder.timeout(ms.getTimeout());

		    //setStatementResultMap()
		    builder.parameterMap(ms.getParameterMap());

		    //setStatementResultMap()
		    List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		    // The result type is the entity class rather than the mapper's declared type, so
		    // generic List<T> and T returns are filled with entity objects.
		    ResultMap resultMap = new ResultMap.Builder(ms.getConfiguration(), ms.getId(), entityClazz, EMPTY_RESULTMAPPING).build();
		    resultMaps.add(resultMap);
		    builder.resultMaps(resultMaps);
		    builder.resultSetType(ms.getResultSetType());

		    //setStatementCache()
		    builder.cache(ms.getCache());
		    // Cache flags are copied so the generated statement flushes and caches as the original
		    // would.
		    builder.flushCacheRequired(ms.isFlushCacheRequired());
		    builder.useCache(ms.isUseCache());

		    return builder.build();
		  }
	
	
		// Batch handling is tried first; only if it declines does the general rewrite run, and
		// either way the possibly replaced arguments proceed.
		public Object intercept(Invocation invocation) throws Throwable {
			if(!processInterceptBatch(invocation.getArgs())){//不是批量处理
	    		processIntercept(invocation.getArgs());
			}
			return invocation.proceed();
		}

		// Plugin.wrap proxies only targets whose type appears in @Intercepts, here Executor.
		public Object plugin(Object target) {
			return Plugin.wrap(target, this);
		}
		
		public void setProperties(Properties properties) {
		}
			
	// Returns the same BoundSql whatever parameter is passed.
	private class BoundSqlSqlSource implements SqlSource {
		BoundSql boundSql;

		public BoundSqlSqlSource(BoundSql boundSql) {
			this.boundSql = boundSql;
		}

		public BoundSql getBoundSql(Object parameterObject) {
			return boundSql;
		}
	}

}
