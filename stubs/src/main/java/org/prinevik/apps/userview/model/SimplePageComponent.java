// Plain stand-in for the platform: plugin type of simple page components.
package org.prinevik.apps.userview.model;

public abstract class SimplePageComponent implements PageComponent {
}
