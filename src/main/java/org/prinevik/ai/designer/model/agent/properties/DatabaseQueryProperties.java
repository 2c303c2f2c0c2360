/*
 * Package-private bean for a database query tool property object. It has three strings, each null
 * until its setter runs and read and written only through plain accessors, plus the id that
 * BaseIDProperty holds.
 */
package org.prinevik.ai.designer.model.agent.properties;

/**
 * Database query tool settings: the tool's function name and description and its datasource.
 */
class DatabaseQueryProperties extends BaseIDProperty {
    private String name;
    private String description;
    private String jdbcDatasource;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getJdbcDatasource() {
        return jdbcDatasource;
    }

    public void setJdbcDatasource(String jdbcDatasource) {
        this.jdbcDatasource = jdbcDatasource;
    }
}
