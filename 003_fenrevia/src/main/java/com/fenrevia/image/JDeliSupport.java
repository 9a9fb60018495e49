package com.fenrevia.image;

/**
 * The name under which the PDF part's image bridge loads {@link JDeli} by reflection
 */
public class JDeliSupport extends JDeli {
}
