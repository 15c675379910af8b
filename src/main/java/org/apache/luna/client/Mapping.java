/*
 * Binds a table's column-to-field mapping to XML through JAXB. The XML is a mapping element with a
 * table attribute, plus an index wrapper and a non-index wrapper that each hold field elements,
 * and, through field access, a rowkey element. isEmpty tells whether the mapping names a table and
 * at least one indexed field.
 */
package org.apache.luna.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "mapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class Mapping {

  @XmlAttribute
  private String table;
  
  @XmlElementWrapper(name = "index")
  @XmlElement(name = "field")
  private List<ColumnField> indexFields = new ArrayList<>();
  
  @XmlElementWrapper(name = "non-index")
  @XmlElement(name = "field")
  private List<ColumnField> nonIndexFields = new ArrayList<>();

  /**
   * Not annotated, but field access binds it as an element named rowkey.
   */
  private String rowkey;

  /**
   * JAXB needs a no-argument constructor to create the object when reading XML.
   */
  @Deprecated
  public Mapping() {
    this(new ArrayList<ColumnField>(), new ArrayList<ColumnField>());
  }
  
  public Mapping(List<ColumnField> indexFields) {
    this(indexFields, new ArrayList<ColumnField>());
  }

  /**
   * The lists are stored as passed, not copied, so later changes by the caller show up here.
   */
  public Mapping(List<ColumnField> indexFields, List<ColumnField> nonIndexFields) {
    this.indexFields = indexFields;
    this.nonIndexFields = nonIndexFields;
  }

  public String getTable() {
    return table;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public String getRowkey() {
    return rowkey;
  }

  public void setRowkey(String rowkey) {
    this.rowkey = rowkey;
  }

  public List<ColumnField> getIndexFields() {
    return indexFields;
  }

  public void setIndexFields(List<ColumnField> indexFields) {
    this.indexFields = indexFields;
  }

  public List<ColumnField> getNonIndexFields() {
    return nonIndexFields;
  }

  public void setNonIndexFields(List<ColumnField> nonIndexFields) {
    this.nonIndexFields = nonIndexFields;
  }

  /**
   * True when the table is null or empty, or the indexed fields are null or empty; the non-indexed
   * fields and the rowkey play no part.
   */
  public boolean isEmpty() {
    return StringUtils.isEmpty(table) ? true : CollectionUtils.isEmpty(indexFields);
  }
  
}
