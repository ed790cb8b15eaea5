/*
 * Turns an XmlDocument's text into an XmlNode tree in one pass of a character state machine. parse
 * keeps a stack of open elements in nodeStack, starting with a synthetic ROOT element.
 * openElement, closeElement, addText and addComment attach nodes to the top of that stack. Text
 * and attribute values collect in one shared buffer with entity decoding, CDATA becomes text
 * without decoding, and declarations and DOCTYPE are skipped. Each node stores the character
 * offset where it starts, and fail turns an offset into a line number before throwing
 * XML_SYNTAX_ERROR.
 */
package com.fenvedex.core;

public final class XmlParser {
  
  // Source xml document: 
  XmlDocument source;
  
  /**
   * Holds the open elements, with the ROOT sentinel at the bottom; each parse call creates it
   * anew.
   */
  ObjectList nodeStack;
  
  public XmlParser(XmlDocument source) {
    this.source = source;
  }
  
  public XmlNode parse() {
    final int READ_TEXT = 1;
    final int START_TAG = 3;
    final int READ_CDATA = 8;
    final int ENTITY = 2;
    final int ENTITY_IN_STRING = 15;
    final int READ_COMMENT = 10;
    final int START_CLOSE_TAG = 7;
    final int NAME = 4;
    final int ATTR_EQUALS = 12;
    final int ATTR_VALUE = 14;
    final int BEFORE_ATTR_QUOTE = 13;
    final int ATTR_NAME = 11;
    final int BEFORE_ATTR_NAME = 5;
    final int EMPTY_TAG_END = 6;
    final int SKIP_DIRECTIVE = 9;
    
    String content = source.getContent();
    int state = READ_TEXT;
    char stringChar = '"';
    // tagStart is the offset of the current '<' or of the first character after the last '>'.
    // nameStart and the attrName variables mark slices of content.
    int tagStart = -1, attrNameStart = -1, attrNameEnd = -1;
    XmlAttribute firstAttr = null, lastAttr = null;
    String name = null;
    int cdataStart = -1, entityStart = -1, commentStart = -1; // mark where a substate starts
    StringBuilder text = new StringBuilder(16);
    
    int nameStart = -1;
    int p = 0;
    nodeStack = new ObjectList(16);
    // ROOT is never closed by the document; its children are the document's top-level nodes, and
    // parse returns it.
    nodeStack.add(new XmlNode(source, -1, XmlNode.ELEMENT, "ROOT", null));
    int length = content.length();
    for (/* no init */; p < length; p++) {
      char ch = content.charAt(p);
      
      switch (state) {
      
      // After '<', whitespace is skipped; the first other character starts the tag name and clears
      // the previous tag's attribute list.
      case START_TAG:
        if (ch == '/') { // close tag
          nameStart = p + 1;
          state = START_CLOSE_TAG;
        } else if (ch == '?') { // <?xml...?>
          state = SKIP_DIRECTIVE;
        } else if (ch == '>') {
          fail(tagStart, "Empty tag");
        } else if (!Character.isWhitespace(ch)) {
          firstAttr = lastAttr = null;
          nameStart = p;
          state = NAME;
        }
        break;
        
      case START_CLOSE_TAG:
        if (ch == '>') {
          // The name runs from just after "</" up to the '>'.
          closeElement(tagStart, StringUtil.substring(content, nameStart, p));
          state = READ_TEXT;
          tagStart = p + 1;
        }
        break;

      // After '/' inside a tag only '>' is accepted; the element is opened and closed at once, so
      // "<a/>" yields an a node with no children.
      case EMPTY_TAG_END:
        if (ch != '>')
          fail(tagStart, "Unclosed tag");
        openElement(tagStart, name, firstAttr);
        closeElement(tagStart, name);
        state = READ_TEXT;
        tagStart = p + 1;
        break;

      // Comments, CDATA and DOCTYPE start like a name beginning with '!'. Each is recognized once
      // enough characters are read, for example at the second '-' of "<!--", when p is nameStart +
      // 2.
      case NAME:
        if (ch == '>') {
          name = StringUtil.substring(content, nameStart, p);
          openElement(tagStart, name, firstAttr);
          state = READ_TEXT;
          tagStart = p + 1;
        } else if (ch == '/') {
          // name is still null here unless whitespace already ended it, as in "<a />".
          if (name == null)
            name = StringUtil.substring(content, nameStart, p);
          state = EMPTY_TAG_END;
        } else if (ch == '-' && p - nameStart == 2 && "!--".equals(StringUtil.substringByLength(content, nameStart, 3))) {
          commentStart = nameStart;
          state = READ_COMMENT;
        } else if (ch == '[' && p - nameStart == 7 && "![CDATA[".equals(StringUtil.substringByLength(content, nameStart, 8))) {
          cdataStart = p + 1;
          state = READ_CDATA;
        } else if (ch == 'E' && p - nameStart == 7 && "!DOCTYPE".equals(StringUtil.substringByLength(content, nameStart, 8))) {
          state = SKIP_DIRECTIVE;
        } else if (Character.isWhitespace(ch)) {
          name = StringUtil.substring(content, nameStart, p);
          state = BEFORE_ATTR_NAME;
        }
        break;
        
      case ATTR_NAME:
        // The attribute name ends at '=' or at whitespace; after whitespace, ATTR_EQUALS waits for
        // the '='.
        if (ch == '=') {
          state = BEFORE_ATTR_QUOTE;
          attrNameEnd = p;
        } else if (Character.isWhitespace(ch)) {
          state = ATTR_EQUALS;
          attrNameEnd = p;
        }
        break;
      
      case ATTR_EQUALS:
        if (ch == '=') {
          state = BEFORE_ATTR_QUOTE;
        } else if (!Character.isWhitespace(ch)) {
          fail(attrNameStart, "Missing attribute's equals sign");
        }
        break;
        
      case BEFORE_ATTR_NAME:
        if (ch == '/') {
          state = EMPTY_TAG_END;
          
        } else if (ch == '>') {
          openElement(tagStart, name, firstAttr);
          state = READ_TEXT;
          tagStart = p + 1;

        } else if (!Character.isWhitespace(ch)) {
          state = ATTR_NAME;
          attrNameStart = p;
        }
        break;
      
      case BEFORE_ATTR_QUOTE:
        // Either quote is accepted and remembered, so the other one can appear inside the value,
        // as in title="it's".
        if (ch == '"' || ch == '\'') {
          stringChar = ch;
          state = ATTR_VALUE;
        } else if (!Character.isWhitespace(ch)) {
          fail(attrNameStart, "Missing attribute's quotation mark");
        }
        break;

      case ATTR_VALUE:
        // The shared text buffer is empty when a value starts, because READ_TEXT flushes it at
        // each '<'; it is cleared again after building the attribute.
        if (ch == stringChar) {
          String attrName = StringUtil.substring(content, attrNameStart, attrNameEnd);
          XmlAttribute attr = new XmlAttribute(attrName, text.toString());
          if (firstAttr == null) {
            firstAttr = lastAttr = attr;
          } else {
            lastAttr.setNext(attr);
            lastAttr = attr;
          }
          text.setLength(0);
          state = BEFORE_ATTR_NAME;
        } else if (ch == '&') {
          entityStart = p + 1;
          state = ENTITY_IN_STRING;
        } else
          text.append(ch);
        break;

      case READ_TEXT:
        if (ch == '<') { // tag start
          // Text between tags, whitespace-only text included, becomes a TEXT node placed at the
          // offset after the previous '>'.
          if (text.length() > 0) {
            addText(tagStart, text.toString());
            text.setLength(0);
          }
          tagStart = p;
          name = null;
          state = START_TAG;
        } else if (ch == '&') {
          entityStart = p + 1;
          state = ENTITY;
        } else
          text.append(ch);
        break;

      case ENTITY:
      case ENTITY_IN_STRING:
        if (ch == ';') {
          // The entity name lies between '&' and ';', so "&amp;" gives "amp". Numeric forms append
          // one char: "&#65;" and "&#x41;" append the same char.
          String entity = StringUtil.substring(content, entityStart, p);
          if (entity.equals("lt"))
            text.append('<');
          else if (entity.equals("gt"))
            text.append('>');
          else if (entity.equals("amp"))
            text.append('&');
          else if (entity.equals("quot"))
            text.append('"');
          else if (entity.equals("apos"))
            text.append('\'');
          else if (entity.startsWith("#x"))
            text.append((char)Integer.parseInt(StringUtil.substringFrom(entity, 2), 16));
          else if (entity.startsWith("#"))
            text.append((char)Integer.parseInt(StringUtil.substringFrom(entity, 1)));
          else
            fail(entityStart, "Unknown entity: &" + entity + ";");
          // Returns to the state that started the entity, so decoding works the same in text and
          // attribute values.
          state = state == ENTITY ? READ_TEXT : ATTR_VALUE;
        }
        break;
        
      case READ_CDATA:
        // Ends at "]]>". The slice stops before "]]", so "<![CDATA[a<b]]>" adds the text "a<b"
        // with no entity decoding.
        if (ch == '>' && p >= 2 && content.charAt(p - 2) == ']' && content.charAt(p - 1) == ']') {
          addText(cdataStart, StringUtil.substring(content, cdataStart, p - 2));
          state = READ_TEXT;
          tagStart = p + 1;
        }
        break;
        
      case READ_COMMENT:
        // Ends at "-->". The stored content runs from the '!' up to and including the closing
        // "--", so "<!-- x -->" is stored as "!-- x --".
        if (ch == '>' && p >= 2 && content.charAt(p - 2) == '-' && content.charAt(p - 1) == '-') {
          addComment(tagStart, StringUtil.substring(content, commentStart, p));
          state = READ_TEXT;
          tagStart = p + 1;
        }
        break;
        
      case SKIP_DIRECTIVE:
        // Skips "<?...?>" and "<!DOCTYPE ...>" up to the first '>'.
        if (ch == '>') {
          state = READ_TEXT;
          tagStart = p + 1;
        }
        break;

      default:
        throw new InternalException();
      }
    }
    
    // An element other than ROOT still open at the end of input has no closing tag; the innermost
    // one is reported.
    if (nodeStack.size() > 1)
      fail(p, "Closing tag of element '" + ((XmlNode)nodeStack.pop()).getName() + "' is missing");
    return (XmlNode)nodeStack.pop();
  }
  
  /**
   * The new node becomes a child of the current top and then the top itself, so the content that
   * follows nests inside it.
   */
  void openElement(final int tagStart, String name, XmlAttribute attributes) {
    XmlNode node = new XmlNode(source, tagStart, XmlNode.ELEMENT, name, attributes);
    ((XmlNode)nodeStack.peek()).appendChild(node);
    nodeStack.add(node);
    
    knownTags.add(name);
  }
  
  ObjectHashSet knownTags = new ObjectHashSet(11, 0.5f);

  void closeElement(final int tagStart, final String name) {
    // Popping ROOT leaves the stack empty, which means the closing tag had no opener. Otherwise
    // the popped name must match, or the innermost open element is reported as unclosed.
    XmlNode node = (XmlNode)nodeStack.pop();
    if (nodeStack.isEmpty())
      fail(tagStart, "Closing tag </" + name + "> with no matching opening tag");
    if (!name.equals(node.getName()))
      fail(tagStart, "Closing tag of element '" + node.getName() + "' is missing");
  }

  void addText(final int tagStart, final String content) {
    ((XmlNode)nodeStack.peek()).appendChild(new XmlNode(source, tagStart, XmlNode.TEXT, content, null));
  }
  
  void addComment(final int tagStart, final String content) {
    ((XmlNode)nodeStack.peek()).appendChild(new XmlNode(source, tagStart, XmlNode.COMMENT, content, null));
  }

  void fail(final int pos, final String message) {
    StringBuilder str = new StringBuilder(64);
    str.append(" (").append(source.getName()).append(", ");
    str.append("line ").append(source.lineOf(pos)).append(")");
    throw Messages.XML_SYNTAX_ERROR.create(message).append(str.toString());
  }
}
