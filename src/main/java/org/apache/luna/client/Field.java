package org.apache.luna.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A field of a Solr schema. As in Solr, a field is indexed and stored unless the schema says not.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

  @XmlAttribute
  private String name;

  /**
   * Boolean rather than boolean, so an absent attribute stays null and the getters below can treat
   * it as true.
   */
  @XmlAttribute
  private Boolean indexed;

  @XmlAttribute
  private Boolean stored;

  public String getName() {
    return name;
  }

  public boolean isIndexed() {
    return null == indexed || indexed;
  }

  public boolean isStored() {
    return null == stored || stored;
  }
}
