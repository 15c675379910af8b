/*
 * Fixed catalogue of Luna error conditions, each pairing a numeric code with a message. toString
 * renders them as "ERROR code :message"; for example, TABLE_EXISTS prints "ERROR 101 :HBase table
 * already exists.".
 */
package org.apache.luna.exception;

/** 
 * Exceptions thrown by Luna are listed in this enum.
 */
public enum ExceptionCode {

  /**
   * Codes are grouped by hundreds: 1xx creation and update failures, 2xx missing items and
   * deletion failures, 3xx schema and table mismatches, 4xx mapping presence, 5xx close failures.
   */
  TABLE_EXISTS(101, "HBase table already exists."),
  COLLECTION_EXISTS(102, "Solr collection already exists."),
  MAPPING_MATCH_ERROR(103, "Mapping and schema not match."),

  CREATE_MAPPING_FAIL(104, "Error occurred while creating mapping data in zk."), 
  CREATE_COLLECTION_FAIL(105, "Error occurred while creating collection in Solr."),
  CREATE_TABLE_FAIL(106, "Error occurred while creating table in HBase."),
  /**
   * Declared before 107 and 108, so values() and ordinal() do not follow numeric code order; look
   * codes up by getErrorCode, not by position.
   */
  MODIFY_TABLE_FAIL(109, "Error occurred while modifying table in HBase."),
  UPDATE_MAPPING_FAIL(107, "Error occurred while updating mapping data to zk."),
  UPDATE_META_FAIL(108, "Error occurred while updating mapping data to meta."), 

  TABLE_NOT_EXISTS(201, "HBase table not exists."),
  COLLECTION_NOT_EXISTS(202, "Solr collection not exists."),
  DELETE_MAPPING_FAIL(203, "Error occurred while deleting mapping data in zk."), 
  DELETE_COLLECTION_FAIL(204, "Error occurred while deleting collection in Solr."),
  DELETE_TABLE_FAIL(205, "Error occurred while deleting table in HBase."),

  MAPPING_EXISTS(401, "Mapping already exists."),
  MAPPING_NOT_EXISTS(402, "Mapping not exists."),

  INDEX_FIELD_NOT_MATCH(301, "Index field must set indexed to true in schema.xml."),
  NONINDEX_FIELD_NOT_MATCH(302, "Non-index field must set stored to false in schema.xml."),
  TABLE_NOT_MATCH(303, "Table in mapping not match with creating table."),
  TABLE_NOT_MATCH_COLLECTION(304, "Table doesn't contain this collection."),

  COLLECTION_CLOSE_ERROR(501, "Error occurred while closing connection of HBase."),
  SOLR_CLOSE_ERROR(502, "Error occurred while closing client of Solr.");

  private final int errorCode;
  private final String message;

  private ExceptionCode(int errorCode, String message) {
	  this.errorCode = errorCode;
	  this.message = message;
  }

  public String getMessage() {
	  return message;
  }

  public int getErrorCode() {
	  return errorCode;
  }

  /**
   * No space follows the colon, so the message is appended directly after " :".
   */
  public String toString() {
	  return "ERROR " + this.errorCode + " :" + this.message; 
  }
}
