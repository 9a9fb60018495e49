package org.jpedal.objects.acroforms.data;

/**
 * Form data of the document (field values by name).
 */
public interface PdfData {

    Object getValue(String fieldName);
}
