/* Plain stand-in for the platform: metadata of a file uploaded to an app version. */
package org.prinevik.apps.app.model;

public class AppResource extends AbstractAppVersionedObject {
}
