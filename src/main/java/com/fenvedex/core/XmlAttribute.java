package com.fenvedex.core;

/**
 * Represents a name/value attribute of an XML tag.
 */

public final class XmlAttribute {

    //---------------------------------------- Data members

    String name;          // attribute's name
    String value;         // attribute's value
    /**
     * The attributes form a singly linked list; null ends it.
     */
    XmlAttribute next;    // the next attribute in the list or null


    //---------------------------------------- Constructor

    /**
     * Creates an XmlAttribute instance from a given name and value.
     *
     * @param   name    attribute's name.
     * @param   value   attribute's value.
     */

    public XmlAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }


    //---------------------------------------- Basic implementation

    /**
     * Returns the name of this attribute.
     *
     * @return  attribute's name.
     */

    public String getName() {
        return name;
    }

    /**
     * Sets the value of this attribute.
     *
     * @param   value   attribute's new value.
     */

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the value of this attribute.
     *
     * @return  attribute's value.
     */

    public String getValue() {
        return value;
    }

    /**
     * Links this attribute to the next attribute.
     *
     * @param   next    the next attribute in the list.
     */

    public void setNext(XmlAttribute next) {
        this.next = next;
    }

    /**
     * Returns the next attribute in the list or null.
     *
     * @return  the next attribute in the list or null.
     */

    public XmlAttribute getNext() {
        return next;
    }


    //---------------------------------------- Pretty print

    /**
     * Returns the XML representation of this attribute.
     *
     * @return  name="value".
     */

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        // The name and value are appended verbatim between the quotes.
        builder.append(name).append("=\"").append(value).append('"');
        return builder.toString();
    }

    /**
     * Appends the XML representation of this attribute to a given string builder.
     *
     * @param   builder a string builder to be used for building the resulting string.
     */

    void appendTo(StringBuilder builder) {
        // The leading space separates this attribute from the tag name or from the previous
        // attribute.
        builder.append(' ').append(name);
        builder.append("=\"");
        appendEscaped(builder, value);
        builder.append('"');
    }

    /**
     * Appends a given attribute value (or text) to a string builder, replacing the characters
     * that cannot appear verbatim within a quoted attribute value with character entities.
     *
     * @param   builder a string builder to append to.
     * @param   text    the attribute value to append.
     */

    static void appendEscaped(StringBuilder builder, String text) {
        if (text == null) {
            builder.append(text);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '"': builder.append("&quot;"); break;
                default: builder.append(c);
            }
        }
    }

}
