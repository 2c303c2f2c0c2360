/* Plain stand-in for the platform's database dialect: H2 with the date() function (date part of a timestamp). */
package org.prinevik.apps.app.service;

import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

public class H2DateDialect extends H2Dialect {
    public H2DateDialect() {
        registerFunction("date", new SQLFunctionTemplate(StandardBasicTypes.DATE, "cast(?1 as date)"));
    }
}
