/*
 * Declares a public class in the utils package that has no members.
 */
package org.prinevik.ai.designer.utils;

public class FormHelper {
}
