/*
 * Holds an XML document's text with its display name and modification time. It converts character
 * offsets into line numbers for error messages, and validates the text against XSD schemas loaded
 * from the class path. An instance built from a FilePath takes its name and time from that path;
 * the resource constructor leaves location null, and toString then marks the document as a
 * resource. The three validating methods differ only in the schema list they pass to
 * validateAgainst, which accepts the content once any schema matches.
 */
package com.fenvedex.core;

import java.io.StringReader;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class XmlDocument {
  
  String content;
  
  FilePath location;
  
  String name;

  long lastModified;
  
  public XmlDocument(String content, FilePath location) {
    this.content = content;
    this.location = location;
    this.name = location.getName();
    this.lastModified = location.lastModified();
  }
  
  // Use for declarations in resource files:
  public XmlDocument(String content, String name, long lastModified) {
    this.content = content;
    this.name = name;
    this.lastModified = lastModified;
  }
  
  public String getContent() {
    return content;
  }
  
  public FilePath getLocation() {
    return location;
  }
  
  public String getName() {
    return name;
  }

  public long getLastModified() {
    return lastModified;
  }

  public int lineOf(int pos) {
    int line = 1;
    for (int p = pos; p-- > 0; /* no advance */)
      if (content.charAt(p) == '\n')
        line++;
    return line;
  }
  
  public void validateObjectDb() {
    validateAgainst(content, "META-INF/objectdb_2_0.xsd");
  }
  
  /**
   * Only the exact text <persistence>, with no attributes, is rewritten, so a start tag that
   * already has attributes passes unchanged; the schemas are tried in the listed order.
   */
  public void validatePersistence() {
    // Add xml namespace if missing:
    String noNsContent = content.replace("<persistence>", "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">");
    validateAgainst(noNsContent, "jakarta/persistence/persistence_3_2.xsd", "jakarta/persistence/persistence_3_0.xsd", "jakarta/persistence/persistence_2_2.xsd", "META-INF/jpa/persistence_2_1.xsd", "META-INF/jpa/persistence_2_0.xsd", "META-INF/jpa/persistence_1_0.xsd");
  }

  /**
   * As in validatePersistence, only a bare <entity-mappings> start tag gets the namespace added.
   */
  public void validateOrm() {
    // Add xml namespace if missing:
    String noNsContent = content.replace("<entity-mappings>", "<entity-mappings xmlns=\"http://java.sun.com/xml/ns/persistence/orm\">");
    validateAgainst(noNsContent, "jakarta/persistence/orm_3_2.xsd", "jakarta/persistence/orm_3_1.xsd", "jakarta/persistence/orm_3_0.xsd", "jakarta/persistence/orm_2_2.xsd", "META-INF/jpa/orm_2_1.xsd", "META-INF/jpa/orm_2_0.xsd", "META-INF/jpa/orm_1_0.xsd");
  }
  
  public void validateNone() {    
  }

  /**
   * Tries each schema path in order and returns on the first one that validates. Validation
   * failures are only reported after every schema has failed, and then only the first one. Any
   * other exception stops the loop at once and is rethrown as XML_VALIDATION_ERROR. An empty uri
   * list returns without error.
   */
  void validateAgainst(final String content, final String ... uri) {
    SAXException error = null;
    try {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      for (final String path: uri) {
        // A new StreamSource is built for each schema because a reader is used up by one
        // validation.
        Source xmlFile = new StreamSource(new StringReader(content));
        Schema schema = factory.newSchema(getClass().getClassLoader().getResource(path));
        Validator validator = schema.newValidator();
        // Block external DTDs and entities in the validated content:
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        try {
          validator.validate(xmlFile);
          // Successful validation:
          return;
        } catch (SAXException e) {
          // Keep first error:
          if (error == null)
            error = e;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw Messages.XML_VALIDATION_ERROR.create(e, name, e.getMessage());
    }
    if (error != null) {
      error.printStackTrace();
      // The reported location is the document name, plus the parse line when the error carries
      // one.
      String errorInfo = name;
      if (error instanceof SAXParseException)
        errorInfo += " line " + ((SAXParseException)error).getLineNumber();
      throw Messages.XML_VALIDATION_ERROR.create(error, errorInfo, error.getMessage());
    }
  }
  
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(128);
    // A null location means the resource constructor was used.
    buf.append(location != null ? "file:" : "resource:");
    buf.append(name).append(" (");
    buf.append(SystemInfo.formatDate(new Date(lastModified)));
    buf.append(')');
    return buf.toString();
  }

  public static void main(String[] args) {
  }
}
