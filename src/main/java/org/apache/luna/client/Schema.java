/*
 * Holds what JAXB reads from a Solr schema document: the unique key and the field elements. Field
 * elements may sit directly under the root or inside a fields wrapper, so they are kept in two
 * lists that getFields merges. The indexed and non-stored name lists are not read from the XML and
 * change only through their setters.
 */
package org.apache.luna.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The part of a Solr schema that a mapping is checked against: its unique key and its fields,
 * written directly under <code>schema</code> or under <code>fields</code>.
 */
@XmlRootElement(name = "schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class Schema {

  /**
   * With field access and no annotation, this is read from a uniqueKey child element.
   */
  private String uniqueKey;

  @XmlElement(name = "field")
  private List<Field> fields = new ArrayList<>();

  @XmlElementWrapper(name = "fields")
  @XmlElement(name = "field")
  private List<Field> wrappedFields = new ArrayList<>();

  @XmlTransient
  private List<String> indexedFields = new ArrayList<>();

  @XmlTransient
  private List<String> nonStoredFields = new ArrayList<>();

  public String getUniqueKey() {
    return uniqueKey;
  }

  /**
   * Returns a new list with direct fields first, so adding to it changes neither stored list.
   */
  public List<Field> getFields() {
    List<Field> all = new ArrayList<>(fields);
    all.addAll(wrappedFields);
    return all;
  }

  public List<String> getIndexedFields() {
    return indexedFields;
  }

  public void setIndexedFields(List<String> indexedFields) {
    this.indexedFields = indexedFields;
  }

  public List<String> getNonStoredFields() {
    return nonStoredFields;
  }

  public void setNonStoredFields(List<String> nonStoredFields) {
    this.nonStoredFields = nonStoredFields;
  }
}
