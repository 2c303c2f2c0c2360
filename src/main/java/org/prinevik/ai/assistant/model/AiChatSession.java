/*
 * Describes a chat session owned by one user and tied to an app definition, persisted as XML
 * through Simple XML annotations. The Builder gathers values and copies id, name, dates and app
 * identity into the inherited AbstractAppVersionedObject through its setters. appId and appVersion
 * have no builder methods of their own and are only derived from the app definition, so build
 * insists that one is given.
 */
package org.prinevik.ai.assistant.model;

import java.util.Date;

import org.prinevik.apps.app.model.AbstractAppVersionedObject;
import org.prinevik.apps.app.model.AppDefinition;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.springmodules.validation.bean.conf.loader.annotation.handler.NotBlank;

/**
 * Serialized with Simple XML under the root element aiChatSession.
 */
@Root(name = "aiChatSession")
public class AiChatSession extends AbstractAppVersionedObject {

    /**
     * Must be present and non-blank when the XML is written or validated.
     */
    @NotBlank
    @Element(required = true)
    private String userId;

    /**
     * Optional in XML, so a session without a deletion date still reads and writes.
     */
    @Element(required = false)
    private Date dateDeleted;

    protected AiChatSession() {}

    /**
     * Only the builder calls this, and build has already checked that appDefinition is not null.
     */
    private AiChatSession(Builder builder) {
        super.setId(builder.id);
        super.setAppDefinition(builder.appDefinition);
        super.setName(builder.name);
        super.setDateCreated(builder.dateCreated);
        super.setDateModified(builder.dateModified);
        super.setAppId(builder.appId);
        super.setAppVersion(builder.appVersion);
        this.userId = builder.userId;
        this.dateDeleted = builder.dateDeleted;
    }

    public String getUserId() {
        return userId;
    }

    public Date getDateDeleted() {
        return dateDeleted;
    }

    @Override
    public AppDefinition getAppDefinition() {
        return super.getAppDefinition();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDateDeleted(Date date) {
        this.dateDeleted = date;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String id;
        private String appId;
        private Long appVersion;
        private String userId;
        private String name;
        private Date dateCreated;
        private Date dateModified;
        private Date dateDeleted;
        private AppDefinition appDefinition;

        /**
         * A non-null definition also sets appId and appVersion from it; a null one leaves both
         * unchanged and later causes build to fail.
         */
        public Builder appDefinition(AppDefinition appDefinition) {
            this.appDefinition = appDefinition;
            if (this.appDefinition != null) {
                this.appId = this.appDefinition.getAppId();
                this.appVersion = this.appDefinition.getVersion();
            }
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder dateCreated(Date dateCreated) {
            this.dateCreated = dateCreated;
            return this;
        }

        public Builder dateModified(Date dateModified) {
            this.dateModified = dateModified;
            return this;
        }

        public Builder dateDeleted(Date dateDeleted) {
            this.dateDeleted = dateDeleted;
            return this;
        }

        /**
         * Throws IllegalStateException when no app definition was set; all other fields may stay
         * null.
         */
        public AiChatSession build() {
            if (appDefinition == null) {
                throw new IllegalStateException("AppDefinition must be provided");
            }
            return new AiChatSession(this);
        }
    }
}
