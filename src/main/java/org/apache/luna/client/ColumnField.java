package org.apache.luna.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A field of a mapping: the Solr field <code>name</code> that holds the HBase
 * <code>column</code>, written as <code>family:qualifier</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ColumnField {

  @XmlAttribute
  private String name;

  /**
   * Written as family:qualifier, e.g. "cf:title".
   */
  @XmlAttribute
  private String column;

  /**
   * JAXB needs a no-argument constructor to create the object while unmarshalling.
   */
  protected ColumnField() {
  }

  public ColumnField(String name, String column) {
    this.name = name;
    this.column = column;
  }

  public String getName() {
    return name;
  }

  public String getColumn() {
    return column;
  }
}
