/*
 * Declares FormHelper, an empty class with no members.
 */
package org.prinevik.ai.utils;

public class FormHelper{
}
