// Plain stand-in for the platform: marker of grid-like elements that keep their own rows.
package org.prinevik.apps.form.model;

public interface GridInnerDataRetriever {
}
