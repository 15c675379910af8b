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

/**
 * Describe how to mapping hbase table data to a solr collection for full text search.
 *
 */
@XmlRootElement(name = "mapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class Mapping {

    /**
     * The table name is carried as an attribute of the mapping root element, not as a child
     * element.
     */
    @XmlAttribute
    private String table;

    /**
     * The default empty list keeps this non-null after the no-argument constructor and after
     * unmarshalling without an index element.
     */
    @XmlElementWrapper(name = "index")
    @XmlElement(name = "field")
    private List<ColumnField> indexFields = new ArrayList<ColumnField>();

    @XmlElementWrapper(name = "non-index")
    @XmlElement(name = "field")
    private List<ColumnField> nonIndexFields = new ArrayList<ColumnField>();

    /**
     * With field access and no annotation, this is still bound, as a child element named rowkey.
     */
    private String            rowkey;

    /**
     * No-argument constructor for XML binding, not meant for direct use.
     *
     */
    @Deprecated
    public Mapping() {
    }

    /**
     *
     * @param index fields of mapping.
     */
    public Mapping(List<ColumnField> index) {
        // The given list is stored as is, so later changes by the caller show up here. A null
        // argument leaves the field null.
        this.indexFields = index;
    }

    /**
     *
     * @param index fields of mapping.
     * @param nonIndex fields of mapping.
     */
    public Mapping(List<ColumnField> index, List<ColumnField> nonIndex) {
        this.indexFields = index;
        this.nonIndexFields = nonIndex;
    }

    /**
     * Get table which mapping to solr.
     *
     * @return table which mapping to solr.
     */
    public String getTable() {
        return table;
    }

    /**
     * Set which table need to mapping to solr.
     *
     * @param table which mapping to solr.
     */
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Get rowkey of the table.
     *
     * @return rowkey of the table.
     */
    public String getRowkey() {
        return rowkey;
    }

    /**
     * Set rowkey of the table will be mapping to solr.
     *
     * @param rowkey of the mapping table.
     */
    public void setRowkey(String rowkey) {
        this.rowkey = rowkey;
    }

    /**
     * Get all indexed fields.
     *
     * @return all indexed fields in mapping.
     */
    public List<ColumnField> getIndexFields() {
        // This returns the live list, not a copy, so callers can change the mapping through it.
        return indexFields;
    }

    /**
     * Set all indexed fields.
     *
     * @param indexFields all indexed fields in mapping.
     */
    public void setIndexFields(List<ColumnField> indexFields) {
        this.indexFields = indexFields;
    }

    /**
     * Get all non-indexed fields.
     *
     * @return all non-indexed fields in mapping.
     */
    public List<ColumnField> getNonIndexFields() {
        return nonIndexFields;
    }

    /**
     * Set all non-indexed fields.
     *
     * @param nonIndexFields all non-indexed fields in mapping.
     */
    public void setNonIndexFields(List<ColumnField> nonIndexFields) {
        this.nonIndexFields = nonIndexFields;
    }

    /**
     * Check if this mapping not null or empty.
     *
     * @return false if table and index fields exist, otherwise true.
     */
    public boolean isEmpty() {
        // Only table and indexFields decide emptiness; rowkey and nonIndexFields are ignored. For
        // example, table "t" with no index fields still counts as empty.
        return StringUtils.isEmpty(table) ? true : CollectionUtils.isEmpty(indexFields);
    }
}
