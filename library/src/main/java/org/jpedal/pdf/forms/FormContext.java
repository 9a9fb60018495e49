package org.jpedal.pdf.forms;

/**
 * State an annotation handler keeps while one page's annotations are written.
 */
public class FormContext {
}
