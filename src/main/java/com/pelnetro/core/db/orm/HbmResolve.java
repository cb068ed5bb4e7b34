/*
 * Parses a Hibernate-style hbm XML mapping with dom4j into an HbmRelation holding the class name,
 * the table name, a column-to-property map and a column array. The file is found under the
 * directory that the context class loader reports for the empty resource name. The array rows hold
 * [column, property, type]: row 0 and row 1 both hold the id, and rows 2 onward hold each property
 * element in document order. This matches the layout OracleUtil expects, where row 0 is the key
 * and rows 1..n are bound in order.
 */
package com.pelnetro.core.db.orm;

import java.io.File;
import java.net.URI;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>Description: 用于解析hbm文件</p>
 */
public class HbmResolve
{
    public HbmResolve()
    {
    }
    public static String hbmPath;

    /**
     * 根据传入的.hbm文件名称获得对应表的列
     * @param hbmPath String
     * @return HbmRelation
     */
    public static HbmRelation getHbmRelation(String hbmPath) throws SQLException
    {
        HbmRelation hbmRelation = new HbmRelation();

        Map property = new HashMap();
        String[][] columns = null;

        // Joins the resource root path with hbmPath, for example .../classes/ followed by
        // File.separator and a name such as X.hbm.xml; URI.getPath also decodes escaped characters
        // such as %20.
        String physicalAddress = URI.create(Thread.currentThread().
            getContextClassLoader().getResource("").toString()).
            getPath() + File.separator + hbmPath;

        SAXReader saxReader = new SAXReader();
        saxReader.setEntityResolver(new IgnoreDTDEntityResolver()); //忽略DTD检查

        try
        {
            Document doc = saxReader.read(new File(physicalAddress));
            Element root = doc.getRootElement(); //得到hibernate-mapping对象

            Element classProperty = root.element("class"); //得到其下的class属性

            //1、设置表对应的类名字
            hbmRelation.setClassName(classProperty.attributeValue("name"));
            //2、设置表的名称
            hbmRelation.setTableName(classProperty.attributeValue("table"));

            //3、设置id主键
            Element idProperty = classProperty.element("id");
            // Attributes that are absent come back as null and are stored that way.
            String idColumn = idProperty.attributeValue("column");
            String nameColumn = idProperty.attributeValue("name");
            String idType = idProperty.attributeValue("type");
            // Keyed by column name, so a later property sharing a column name replaces the earlier
            // entry.
            property.put(idColumn, nameColumn);

            //4、设置字段属性，并将属性写入Map里面
            List propertyList = classProperty.elements("property");
            // With no property elements the columns array stays null and only the map is filled.
            if (propertyList != null && propertyList.size() > 0)
            {
                int propertySize = propertyList.size();
                // Sized at two more than the property count, one row for the key at row 0 and one
                // for the key again at row 1, so 3 properties give 5 rows.
                columns = new String[propertySize + 2][3];
                columns[0][0] = idColumn;
                columns[0][1] = nameColumn;
                columns[0][2] = idType;

                columns[1][0] = idColumn;
                columns[1][1] = nameColumn;
                columns[1][2] = idType;
                for (int i = 0; i < propertyList.size(); i++)
                {
                    Element element = (Element) propertyList.get(i);
                    String column = element.attributeValue("column");
                    String name = element.attributeValue("name");
                    String type = element.attributeValue("type");
                    property.put(column, name);
                    columns[i + 2][0] = column;
                    columns[i + 2][1] = name;
                    columns[i + 2][2] = type;
                }
            }
            hbmRelation.setProperty(property);
            hbmRelation.setColumns(columns);
        }
        catch (DocumentException e)
        {
            // Only the parse message is carried over into the SQLException.
            throw new SQLException(e.getMessage());
        }

        return hbmRelation;
    }

    /**
     * Parses a sample mapping from the resource root and discards the result.
     */
    public static void main(String[] args) throws SQLException
    {
        new HbmResolve();
        getHbmRelation("ApasAttr.hbm.xml");
    }
}
