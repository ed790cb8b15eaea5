/*
 * Declares an empty public class with no fields, methods or declared constructors.
 */
package org.springframework.orm.jpa.vendor;

public class AbstractJpaVendorAdapter
{
}
