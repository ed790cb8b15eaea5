/*
 * Models an XML tree of element, text and comment nodes, whose children form a singly linked list
 * through firstChild, nextSibling and lastChild. Lookup methods walk that list for the first or
 * all children with a tag name or a name attribute. The typed getters parse attribute strings,
 * including size suffixes and percentages. For text and comment nodes, the name field holds the
 * content rather than a tag. appendTo and save write the tree back as indented UTF-8 XML, and
 * describe and describeLocation turn the stored source offset into a line number through
 * XmlDocument.
 */
package com.fenvedex.core;

public final class XmlNode {
  
  // Node types:
  
  public static final int ELEMENT = 1;
  
  public static final int TEXT = 2;
  
  public static final int COMMENT = 3;
  
  // ----------------------------------------
  
  public static final XmlNode EMPTY = new XmlNode(null, -1, ELEMENT, null, null);
 
  public static final XmlNode[] NO_NODES = new XmlNode[0];
  
  // Document model:
  
  XmlDocument source;
 
  // Location in source document: 
  int line;
  
  /**
   * One of ELEMENT, TEXT or COMMENT; appendTo throws InternalException for any other value.
   */
  int type;
  
  /**
   * The tag name for elements, but the raw text or comment content for TEXT and COMMENT nodes.
   */
  String name;
  
  /**
   * lastChild is kept so that appendChild adds at the tail in constant time.
   */
  XmlNode firstChild, lastChild, nextSibling;
  
  XmlAttribute firstAttribute;
  
  public XmlNode(final XmlDocument source, final int line, final int type, final String name, final XmlAttribute firstAttribute) {
    this.source = source;
    this.line = line;
    this.type = type;
    this.name = name;
    this.firstAttribute = firstAttribute;
  }
  
  public XmlNode(final String tagName) {
    this(null, -1, ELEMENT, tagName, null);
  }
  
  /**
   * Builds an element holding one text child, written as <tagName>tagText</tagName> on save.
   */
  public XmlNode(final String tagName, final String tagText) {
    this(tagName);
    appendChild(new XmlNode(null, -1, TEXT, tagText, null));
  }

  public XmlDocument getSource() {
    return source;
  }
  
  public XmlDocument getDocument() {
    return source;
  }

  public int getType() {
    return type;
  }

  public String getName() {
    return name;
  }
  
  public String describe() {
    StringBuilder buf = new StringBuilder(64);
    buf.append('<').append(name);
    buf.append("> (").append(source.getName()).append(", ");
    buf.append("line ").append(source.lineOf(line)).append(")");
    return buf.toString();
  }

  /**
   * Keeps document order: the first child sets both ends, and each later one is linked after
   * lastChild.
   */
  public void appendChild(XmlNode child) {
    if (firstChild == null)
      firstChild = lastChild = child;
    else
      lastChild = lastChild.nextSibling = child;
  }
  
  public XmlNode getFirstChild() {
    return firstChild;
  }
  
  public XmlNode getNextSibling() {
    return nextSibling;
  }
  
  // Returns the first child with the given name.
  public XmlNode findChild(String name) {
    for (XmlNode n = firstChild; n != null; n = n.nextSibling)
      if (name.equals(n.name))
        return n;
    return null;
  }
  
  // Return child or EMPTY (instead of null) if not found.
  public XmlNode findChildOrEmpty(String name) {
    XmlNode child = findChild(name);
    return child != null ? child : XmlNode.EMPTY;
  }
  
  // For children with a "name" attribute.
  public XmlNode findChildByName(String classname) {
    // Compares classname with each child's name attribute; a child without one gives null and
    // never matches.
    for (XmlNode n = firstChild; n != null; n = n.nextSibling)
      if (classname.equals(n.getAttribute("name")))
        return n;
    return null;
  }

  public XmlNode findChildByNameOrEmpty(String classname) {
    XmlNode child = findChildByName(classname);
    return child != null ? child : XmlNode.EMPTY;
  }
  
  /**
   * A null name selects every child, text and comment nodes included. The list is allocated only
   * on the first match, so no match returns the shared NO_NODES array.
   */
  public XmlNode[] findChildren(String name) {
    ObjectList nodes = null;
    for (XmlNode n = firstChild; n != null; n = n.nextSibling)
      if (name == null || name.equals(n.name)) {
        if (nodes == null)
          nodes = new ObjectList(8);
        nodes.add(n);
      }
    
    if (nodes == null)
      return NO_NODES;
    XmlNode[] children = new XmlNode[nodes.size()];
    nodes.toArray(children);
    return children;
  }
  
  /**
   * Returns null when either step is missing; for <p><a><b/></a></p>, calling it on p with "a" and
   * "b" finds b.
   */
  public XmlNode findChildPath(String name1, String name2) {
    XmlNode node1 = findChild(name1);
    return node1 == null ? null : node1.findChild(name2);
  }
  
  /**
   * Joins the content of direct TEXT children only, skipping elements and comments, then trims.
   * For example, "<x> a <!--c--> b </x>" gives "a  b".
   */
  public String getText() {
    if (firstChild == null)
      return "";
    
    StringBuilder buf = new StringBuilder();
    for (XmlNode n = firstChild; n != null; n = n.nextSibling)
      if (n.type == TEXT)
        buf.append(n.name);
    return buf.toString().trim();
  }
  
  /**
   * Null when there is no such child, but "" when the child exists and holds no text.
   */
  public String getChildText(String name) {
    XmlNode node = findChild(name);
    return node != null ? node.getText() : null;
  }
  
  /**
   * Gives one trimmed text per matching child, in document order.
   */
  public String[] getChildTexts(String name) {
    ObjectList texts = null;
    for (XmlNode node = firstChild; node != null; node = node.nextSibling) {
      if (name.equals(node.name)) {
        if (texts == null)
          texts = new ObjectList(8);
        texts.add(node.getText());
      }
    }
    return texts == null ? TypeHelper.EMPTY_STRINGS : texts.toStringArray();
  }
  
  // ------------------------------------------------------------------------------------------
  
  public void setAttribute(String name, Object value) {
    // String.valueOf turns a null value into "null". An existing attribute of the same name keeps
    // its place and takes the new value; otherwise the new one is linked at the end, so attribute
    // order on save follows first insertion.
    String textValue = String.valueOf(value);
    XmlAttribute newAttr = new XmlAttribute(name, textValue);
    if (firstAttribute == null) {
      firstAttribute = newAttr;
      
    } else {
      XmlAttribute attr = firstAttribute;
      while (true) {
        if (name.equals(attr.getName())) {
          // Replace existing value:
          attr.setValue(textValue);
          break;
        }
        // Add at the end if missing:
        if (attr.getNext() == null) {
          attr.setNext(newAttr);
          break;
        }
        attr = attr.getNext();
      }
    }
  }
  
  public String getAttribute(String name) {
    for (XmlAttribute attr = firstAttribute; attr != null; attr = attr.getNext())
      if (name.equals(attr.getName()))
        return attr.getValue();
    return null;
  }
  
  public String getAttributeOr(String key, String defValue) {
    String value = getAttribute(key);
    return value != null ? value : defValue;
  }
  
  /**
   * Uses the same parsing as getLong, so "64k" gives 65536; unlike getIntOr, a missing attribute
   * is passed to parseSize as null.
   */
  public int getInt(String name) {
    return (int)getLong(name);
  }
  
  public int getIntOr(String name, int defValue) {
    String value = getAttribute(name);
    return value != null ? (int)parseSize(value) : defValue;
  }
  
  public long getLong(String name) {
    return parseSize(getAttribute(name));
  }

  public float getFloat(String name) {
    return parsePercent(getAttribute(name));
  }

  /**
   * Only "true", in any letter case, gives true; a missing or different value gives false.
   */
  public boolean getBoolean(String name) {
    return "true".equalsIgnoreCase(getAttribute(name));
  }
  
  public boolean getBooleanOr(String name, boolean defValue) {
    String value = getAttribute(name);
    return value != null ? "true".equalsIgnoreCase(value) : defValue;
  }
  
  public String getChildAttribute(final String tagName, String key) {
    XmlNode node = findChild(tagName);
    if (node == null)
      return null;
    return node.getAttribute(key);
  }
  
  /**
   * Matching children without the attribute are skipped, so the array can be shorter than the
   * number of matching tags.
   */
  public String[] getChildAttributes(final String tagName, final String key) {
    ObjectList result = new ObjectList(8);
    for (XmlNode node = firstChild; node != null; node = node.nextSibling) {
      if (tagName.equals(node.name)) {
        String value = node.getAttribute(key);
        if (value != null)
          result.add(value);
      }
    }
    return result.toStringArray();
  }

  // Supports m and mb for megabytes and k and kb for kilobytes:
  static long parseSize(String text) {
    // Suffixes are matched after lowercasing, so "K" and "MB" also work. "4k" gives 4 << 10 = 4096
    // and "2mb" gives 2 << 20 = 2097152; text without a suffix is parsed as a plain long.
    text = text.toLowerCase();
    if (text.endsWith("k")) 
      return Long.parseLong(StringUtil.truncate(text, text.length() - 1)) << 10;
    if (text.endsWith("kb")) 
      return Long.parseLong(StringUtil.truncate(text, text.length() - 2)) << 10;
    if (text.endsWith("m")) 
      return Long.parseLong(StringUtil.truncate(text, text.length() - 1)) << 20;
    if (text.endsWith("mb")) 
      return Long.parseLong(StringUtil.truncate(text, text.length() - 2)) << 20;
    return Long.parseLong(text);
  }
  
  static float parsePercent(String text) {
    // A trailing % divides by 100, so "50%" and "0.5" both give 0.5.
    if (text.endsWith("%"))
      return Float.parseFloat(StringUtil.truncate(text, text.length() - 1)) / 100;
    return Float.parseFloat(text);
  }
  
  // ------------------------------------------------------------------------------------------
  
  public void save(final FilePath path) {
    StringBuilder buf = new StringBuilder(4096);
    // The output starts with an XML declaration and a blank line, then the tree.
    buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(StringUtil.NEWLINE);
    buf.append(StringUtil.NEWLINE);
    appendTo(buf);
    byte[] content = buf.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    
    // The parent directories are created before the file is written and closed.
    path.getParent().mkdirs();
    path.prepare(2);
    path.write(content, 0L, content.length);
    path.close();
  }

  public void appendTo(StringBuilder buf) {
    appendTo(buf, 0);
  }
  
  /**
   * Comment nodes are dropped on output, and text is escaped through XmlAttribute.appendEscaped.
   */
  void appendTo(StringBuilder buf, int level) {
    switch (type) {
      case ELEMENT:
        appendElement(buf, level);
        break;
      case COMMENT:
        break;
      case TEXT:
        XmlAttribute.appendEscaped(buf, name);
        break;
      default:
        throw new InternalException();
    }
  }
  
  /**
   * Each nesting level adds 4 spaces of indent. An element without children becomes a self-closing
   * tag, and one whose first child is text is written on one line with its closing tag.
   */
  void appendElement(StringBuilder buf, int level) {
    StringUtil.indent(buf, level);
    buf.append('<').append(name);
    for (XmlAttribute attr = firstAttribute; attr != null; attr = attr.getNext())
      attr.appendTo(buf);
    if (firstChild == null) {
      buf.append("/>").append(StringUtil.NEWLINE);
    } else {
      buf.append(">");
      if (firstChild.type == TEXT) {
        firstChild.appendTo(buf, 0);
      } else {
        buf.append(StringUtil.NEWLINE);
        for (XmlNode child = firstChild; child != null; child = child.nextSibling)
          child.appendTo(buf, level + 4);
        StringUtil.indent(buf, level);
      }
      buf.append("</").append(name).append('>');
      buf.append(StringUtil.NEWLINE);
    }
  }

  // ------------------------------------------------------------------------------------------
  
  @Override
  public String toString() {
    // Gives a short debug form such as "<x.../> (42)", where "..." marks children and the number
    // is the raw stored offset, not a line number.
    StringBuilder buf = new StringBuilder(128);
    if (type == ELEMENT) {
      buf.append('<').append(name);
      for (XmlAttribute attr = firstAttribute; attr != null; attr = attr.getNext())
        attr.appendTo(buf);
      if (firstChild != null)
        buf.append("...");
      buf.append("/>");
    
    } else {
      buf.append(type == COMMENT ? "comment: " : "data: ").append(name);
    }
    buf.append(" (").append(line).append(')');
    return buf.toString();
  }

  public String describeLocation() {
    return "'" + source.getName() + "' line " + source.lineOf(line);
  }

}
