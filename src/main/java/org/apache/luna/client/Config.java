/*
 * JAXB binding for a config root element; the getters and setters expose its luceneMatchVersion
 * and schemaFactory child elements as strings.
 */
package org.apache.luna.client;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "config")
public class Config {
    @XmlElement(name = "luceneMatchVersion")
    private String version;

    @XmlElement(name = "schemaFactory")
    private String schema;

    /**
     * This protected no-argument constructor lets JAXB create instances, while outside callers
     * have to go through the package or a subclass.
     */
    protected Config() {
    }

    public String getLuceneMatchVersion() {
        return version;
    }

    public void setLuceneMatchVersion(String luceneMatchVersion) {
        this.version = luceneMatchVersion;
    }

    public String getSchemaFactory() {
        return schema;
    }

    public void setSchemaFactory(String schemaFactory) {
        this.schema = schemaFactory;
    }
}
