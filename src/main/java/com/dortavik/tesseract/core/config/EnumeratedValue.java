/*
 * Lets implementing types supply a string value through one getter.
 */
package com.dortavik.tesseract.core.config;

public interface EnumeratedValue {

  String getValue();
}
