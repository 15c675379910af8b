/*
 * Tests MappingUtils, which reads a mapping XML file into a Mapping bean and turns a bean into the
 * table descriptor value. Each test writes its files into a JUnit temporary folder. The tests
 * cover reading from a file or from its directory, refusing non-XML or missing files and a
 * DOCTYPE, and the rowkey requirement and round trip of the descriptor value.
 */
package org.apache.luna.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.luna.client.ColumnField;
import org.apache.luna.client.Mapping;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingUtilsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Two index fields and one non-index field for table t, with no rowkey attribute, so the parsed
   * bean's rowkey is null.
   */
  private static final String MAPPING = "<mapping table=\"t\"><index>"
      + "<field name=\"title\" column=\"f:title\"/><field name=\"author\" column=\"f:author\"/>"
      + "</index><non-index><field name=\"note\" column=\"f:note\"/></non-index></mapping>";

  private File write(String name, String text) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  private static void assertField(ColumnField field, String name, String column) {
    assertEquals(name, field.getName());
    assertEquals(column, field.getColumn());
  }

  @Test
  public void readsMappingFromFileAndFromDirectory() throws IOException {
    File file = write("mapping.xml", MAPPING);
    // A directory path must give the same result as the file path; here the folder holds only
    // mapping.xml.
    for (String path : new String[] {file.getPath(), folder.getRoot().getPath()}) {
      Mapping mapping = MappingUtils.mappingFileToBean(path);
      assertEquals("t", mapping.getTable());
      assertEquals(2, mapping.getIndexFields().size());
      assertField(mapping.getIndexFields().get(0), "title", "f:title");
      assertField(mapping.getIndexFields().get(1), "author", "f:author");
      assertEquals(1, mapping.getNonIndexFields().size());
      assertField(mapping.getNonIndexFields().get(0), "note", "f:note");
      assertNull(mapping.getRowkey());
    }
  }

  @Test
  public void refusesFileThatIsNotXmlOrMissing() throws IOException {
    File txt = write("mapping.txt", MAPPING);
    // A .txt file and an empty folder must both give the not xml file error, so a directory
    // without an .xml file counts as missing.
    for (String path : new String[] {txt.getPath(), folder.newFolder("empty").getPath()}) {
      try {
        MappingUtils.mappingFileToBean(path);
        fail("accepted " + path);
      } catch (IOException e) {
        assertTrue(e.getMessage().contains("not xml file"));
      }
    }
  }

  @Test
  public void refusesDoctype() throws IOException {
    // A DOCTYPE declares an external entity that is used in an attribute, and the whole parse must
    // fail rather than resolve it.
    File file = write("evil.xml", "<?xml version=\"1.0\"?><!DOCTYPE m [<!ENTITY x SYSTEM "
        + "\"file:///etc/passwd\">]><mapping table=\"&x;\"/>");
    try {
      MappingUtils.mappingFileToBean(file.getPath());
      fail("accepted a DOCTYPE");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("Could not parse mapping to bean"));
    }
  }

  @Test
  public void descriptorValueHoldsRowkeyAndIndexFields() throws IOException {
    Mapping mapping = MappingUtils.mappingFileToBean(write("m.xml", MAPPING).getPath());
    try {
      // A mapping without a rowkey cannot yield a descriptor value.
      MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping);
      fail("accepted a mapping without rowkey");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("no mapping specified"));
    }
    mapping.setRowkey("id");
    String value = new String(MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping), "UTF-8");
    // Once the rowkey is set, the value must match DESC_PATTERN.
    assertTrue(value, value.matches(org.apache.luna.LunaConstants.DESC_PATTERN));
    assertEquals("title",
        MappingUtils.getColumnIndexedFieldsMap(value.split(";")[1]).get("f:title"));
  }
}
