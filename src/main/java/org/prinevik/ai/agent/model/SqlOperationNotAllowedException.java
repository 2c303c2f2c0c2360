/*
 * Checked exception signalling a SQL operation rejected by the query tool. It carries either a
 * known SqlOperation or just an operation name, plus the reason text that also appears in the
 * message.
 */
package org.prinevik.ai.agent.model;

import org.prinevik.ai.agent.utils.SqlOperationValidator;

public class SqlOperationNotAllowedException extends Exception {

    private final SqlOperationValidator.SqlOperation operation;
    private final String operationName;
    private final String reason;

    /**
     * operation must be non-null, since its name() supplies the operation name.
     */
    public SqlOperationNotAllowedException(SqlOperationValidator.SqlOperation operation) {
        this(operation, operation.name(), operation + " operations are disabled for this SQL Query Tool.");
    }

    /**
     * Covers operations outside the enum; getOperation then returns null.
     */
    public SqlOperationNotAllowedException(String operationName, String reason) {
        this(null, operationName, reason);
    }

    private SqlOperationNotAllowedException(SqlOperationValidator.SqlOperation operation, String operationName, String reason) {
        super("SQL operation '" + operationName + "' is not permitted for this SQL Query Tool: " + reason);
        this.operation = operation;
        this.operationName = operationName;
        this.reason = reason;
    }

    public SqlOperationValidator.SqlOperation getOperation() {
        return operation;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getReason() {
        return reason;
    }
}
