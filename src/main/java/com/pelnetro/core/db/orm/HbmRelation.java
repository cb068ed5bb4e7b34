/*
 * Plain holder for one hbm mapping: class name, table name, a property map and the column table.
 * The getters return the stored map and array themselves rather than copies, so changes made
 * through them show in the relation.
 */
package com.pelnetro.core.db.orm;

import java.util.Map;

/**
 * <p>Description: hbm文件解析出的类、表和列的对应关系</p>
 * columns每行为{列名, 属性名, 类型}，第0行为主键
 */
public class HbmRelation
{
    private String className;
    private String tableName;
    private Map property;
    private String[][] columns;

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public Map getProperty()
    {
        return property;
    }

    public void setProperty(Map property)
    {
        this.property = property;
    }

    public String[][] getColumns()
    {
        return columns;
    }

    public void setColumns(String[][] columns)
    {
        this.columns = columns;
    }
}
