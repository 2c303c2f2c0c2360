package org.prinevik.ai.agent.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.DescribeStatement;
import net.sf.jsqlparser.statement.ExplainStatement;
import net.sf.jsqlparser.statement.ShowColumnsStatement;
import net.sf.jsqlparser.statement.ShowStatement;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.UnsupportedStatement;
import net.sf.jsqlparser.statement.alter.RenameTableStatement;
import net.sf.jsqlparser.statement.comment.Comment;
import net.sf.jsqlparser.statement.create.view.AlterView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.ConflictActionType;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.merge.MergeDelete;
import net.sf.jsqlparser.statement.merge.MergeInsert;
import net.sf.jsqlparser.statement.merge.MergeOperation;
import net.sf.jsqlparser.statement.merge.MergeUpdate;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.show.ShowIndexStatement;
import net.sf.jsqlparser.statement.show.ShowTablesStatement;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.upsert.Upsert;
import net.sf.jsqlparser.statement.upsert.UpsertType;

import org.prinevik.ai.agent.model.SqlOperationNotAllowedException;

/**
 * Decides which kinds of SQL operations a query performs and rejects it if any of them
 * is not allowed. The SQL is split into statements with a lexical-state machine that
 * understands strings, quoted identifiers and comments; every statement is classified
 * from its keywords and additionally parsed with JSqlParser, and the operations of both
 * readings must be allowed.
 * <p>
 * SQL that is split or classified differently under any combination of the lexical
 * conventions considered here (backslash escapes, '#' comments, '--' comments needing
 * a space, nested block comments, square-bracket identifiers, $$ dollar quotes and
 * MySQL /*! executable comments) is rejected as ambiguous. Statements the parser cannot
 * read are rejected as unparseable.
 */
public class SqlOperationValidator {

    public enum SqlOperation {
        SELECT, INSERT, UPDATE, DELETE, CREATE, ALTER, DROP, TRUNCATE, EXECUTE
    }

    // Lexical conventions, as bit flags combined into a convention set.
    private static final int BACKSLASH_ESCAPES = 1;
    private static final int HASH_COMMENTS = 2;
    private static final int DASH_COMMENT_NEEDS_SPACE = 4;
    private static final int NESTED_BLOCK_COMMENTS = 8;
    private static final int BRACKET_IDENTIFIERS = 16;
    private static final int DOLLAR_QUOTES = 32;
    private static final int EXECUTABLE_COMMENTS = 64;

    // Number of distinct convention sets.
    private static final int CONVENTION_COMBINATIONS = 128;

    private static final Consumer<CCJSqlParser> DEFAULT_OPTIONS = parser -> {};

    // Parser configurations, tried in order until one parses the statement
    private static final List<Consumer<CCJSqlParser>> PARSER_OPTIONS = Arrays.asList(
            DEFAULT_OPTIONS,
            parser -> parser.withBackslashEscapeCharacter(true),
            parser -> parser.withSquareBracketQuotation(true),
            parser -> parser.withBackslashEscapeCharacter(true).withSquareBracketQuotation(true));

    // First word of a statement, skipping whitespace, comments and opening parentheses or braces
    private static final Pattern LEADING_KEYWORD = Pattern.compile(
            "(?:\\s|--[^\\n]*(?:\\n|$)|/\\*.*?\\*/|[({])*([A-Za-z_]+)", Pattern.DOTALL);

    // Leading SHOW keyword, for SHOW statements the parser does not model
    private static final Pattern SHOW_STATEMENT = Pattern.compile("SHOW\\s", Pattern.CASE_INSENSITIVE);

    /**
     * Placeholder written into the analysis view for quoted literals and identifiers.
     */
    private static final String LITERAL = "\u0001";

    private static final Set<String> STATEMENT_KEYWORDS = new HashSet<>(Arrays.asList(
            "SELECT", "WITH", "VALUES", "TABLE", "SHOW", "EXPLAIN", "DESCRIBE", "DESC",
            "INSERT", "UPDATE", "DELETE", "REPLACE", "MERGE", "CREATE", "ALTER", "RENAME",
            "COMMENT", "DROP", "TRUNCATE", "CALL", "EXEC", "EXECUTE"));

    /**
     * Session, transaction, permission and maintenance commands that are not supported.
     * A statement containing any of these as a word is rejected.
     */
    private static final Set<String> UNSUPPORTED_STATEMENT_KEYWORDS = new HashSet<>(Arrays.asList(
            "GRANT", "REVOKE", "DENY", "SHUTDOWN", "KILL", "BACKUP", "RESTORE",
            "DBCC", "WAITFOR", "RECONFIGURE", "CHECKPOINT",
            "COMMIT", "ROLLBACK", "SAVEPOINT", "BEGIN", "START", "USE"));

    /**
     * Built-in functions whose names collide with statement keywords; followed by '(' they
     * are read as function calls.
     */
    private static final Set<String> FUNCTION_NAMES = new HashSet<>(Arrays.asList(
            "REPLACE", "INSERT", "TRUNCATE", "UPDATE"));

    /**
     * Option words skipped between EXPLAIN/DESCRIBE and the statement it wraps.
     */
    private static final Set<String> EXPLAIN_OPTIONS = new HashSet<>(Arrays.asList(
            "ANALYZE", "ANALYSE", "VERBOSE", "EXTENDED", "PARTITIONS", "FORMAT",
            "JSON", "TREE", "TRADITIONAL", "XML", "YAML", "TEXT", "QUERY", "PLAN", "FOR",
            "COSTS", "BUFFERS", "TIMING", "SUMMARY", "SETTINGS", "WAL", "GENERIC_PLAN",
            "MEMORY", "SERIALIZE", "NONE", "BINARY", "TRUE", "FALSE", "ON", "OFF"));

    private static ExecutorService parserExecutor;

    private static synchronized ExecutorService parserExecutor() {
        if (parserExecutor == null || parserExecutor.isShutdown()) {
            parserExecutor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "sql-operation-validator");
                thread.setDaemon(true);
                return thread;
            });
        }
        return parserExecutor;
    }

    /**
     * Releases the parser executor; the validator re-creates it on demand.
     */
    public static synchronized void shutdown() {
        if (parserExecutor != null) {
            parserExecutor.shutdownNow();
            parserExecutor = null;
        }
    }

    private SqlOperationValidator() {
    }

    /**
     * @param property semicolon-separated SqlOperation names; unknown names are ignored.
     *                 An empty result defaults to SELECT-only.
     */
    public static Set<SqlOperation> parseAllowed(String property) {
        Set<SqlOperation> allowed = EnumSet.noneOf(SqlOperation.class);
        if (property != null && !property.trim().isEmpty()) {
            for (String token : property.split(";")) {
                String name = token.trim().toUpperCase(Locale.ROOT);
                if (!name.isEmpty()) {
                    try {
                        allowed.add(SqlOperation.valueOf(name));
                    } catch (IllegalArgumentException ignored) {
                        // Unknown operation names are ignored
                    }
                }
            }
        }
        if (allowed.isEmpty()) {
            allowed.add(SqlOperation.SELECT);
        }
        return allowed;
    }

    /**
     * Splits the SQL into statements and rejects the query if any statement performs an
     * operation that is not allowed.
     *
     * @return the individual pre-validated statements
     * @throws SqlOperationNotAllowedException if a forbidden or unrecognized operation is found
     */
    public static List<ParsedStatement> validate(String sql, Set<SqlOperation> allowed) throws SqlOperationNotAllowedException {
        List<ParsedStatement> lexical = lexicalStatements(sql);
        // Reject operations found lexically before any statement is parsed
        requireAllowed(lexical, allowed);

        List<ParsedStatement> statements = new ArrayList<>();
        for (ParsedStatement statement : lexical) {
            Set<SqlOperation> operations = EnumSet.copyOf(statement.getOperations());
            Set<SqlOperation> parsed = parsedOperations(statement.getSql());
            if (parsed != null) {
                operations.addAll(parsed);
            } else if (!wrapsWriteParserCannotModel(statement)) {
                throw new SqlOperationNotAllowedException("UNPARSEABLE",
                    "the statement could not be parsed, so it cannot be checked safely. "
                    + "Rewrite it in standard SQL, one statement at a time.");
            }
            statements.add(new ParsedStatement(statement.getSql(), operations));
        }
        requireAllowed(statements, allowed);
        return statements;
    }

    /**
     * Whether an unparseable statement is an EXPLAIN/DESCRIBE/WITH wrapper in which the
     * lexical reading already found an operation other than SELECT; such a statement is
     * checked by its lexical operations alone.
     */
    private static boolean wrapsWriteParserCannotModel(ParsedStatement statement) {
        Matcher m = LEADING_KEYWORD.matcher(statement.getSql());
        if (!m.lookingAt()) {
            return false;
        }
        String keyword = m.group(1).toUpperCase(Locale.ROOT);
        if (!keyword.equals("EXPLAIN") && !keyword.equals("DESCRIBE")
                && !keyword.equals("DESC") && !keyword.equals("WITH")) {
            return false;
        }
        for (SqlOperation op : statement.getOperations()) {
            if (op != SqlOperation.SELECT) {
                return true;
            }
        }
        return false;
    }

    private static void requireAllowed(List<ParsedStatement> statements, Set<SqlOperation> allowed)
            throws SqlOperationNotAllowedException {
        for (ParsedStatement statement : statements) {
            for (SqlOperation op : statement.getOperations()) {
                if (!allowed.contains(op)) {
                    throw new SqlOperationNotAllowedException(op);
                }
            }
        }
    }

    /**
     * Splits the SQL into individual statements using a lexical-state machine that
     * understands:
     * <ul>
     *   <li>'single' and "double" quoted literals, with backslash escaping and doubled-quote escaping</li>
     *   <li>`backtick` quoted identifiers and [bracket] identifiers</li>
     *   <li>PostgreSQL $tag$ dollar quotes, matched by their delimiter tag</li>
     *   <li>-- line comments (optionally requiring a following whitespace) and # comments</li>
     *   <li>block comments, nested or standard, and MySQL /*! executable comments</li>
     * </ul>
     * The SQL is analyzed under every convention set, and SQL read differently by any
     * of them is rejected.
     */
    private static List<ParsedStatement> lexicalStatements(String sql) throws SqlOperationNotAllowedException {
        if (sql == null || sql.trim().isEmpty()) {
            return Collections.emptyList();
        }
        Analysis reference = analyze(sql, 0);
        // Any convention set that splits or classifies the SQL differently makes it ambiguous
        for (int conventions = 1; conventions < CONVENTION_COMBINATIONS; conventions++) {
            if (!reference.equals(analyze(sql, conventions))) {
                throw new SqlOperationNotAllowedException("AMBIGUOUS",
                    "the SQL uses quoting or comment syntax that databases read differently "
                    + "(for example a backslash before a quote, '#' or nested comments, $$ quotes "
                    + "or /*! comments), so it cannot be checked safely. Escape quotes by doubling "
                    + "them ('') and use '-- ' or /* */ comments.");
            }
        }
        List<ParsedStatement> statements = new ArrayList<>();
        int start = 0;
        for (int k = 0; k < reference.classifications.size(); k++) {
            int end = k < reference.splits.size() ? reference.splits.get(k) : sql.length();
            Classification c = reference.classifications.get(k);
            if (c.unsupported != null) {
                throw new SqlOperationNotAllowedException(c.unsupported,
                    "'" + c.unsupported + "' is not a supported SQL operation for this SQL Query Tool.");
            }
            if (!c.blank) {
                statements.add(new ParsedStatement(sql.substring(start, end).trim(), c.operations));
            }
            start = end + 1;
        }
        return statements;
    }

    /**
     * A lexical reading of the whole SQL under one convention set: the positions of the
     * statement-separating semicolons and a classification of each statement, computed
     * from the code with literals replaced by placeholders and comments by spaces.
     */
    private static Analysis analyze(String sql, int conventions) {
        List<Integer> splits = new ArrayList<>();
        List<Classification> classifications = new ArrayList<>();
        StringBuilder code = new StringBuilder();
        boolean inExecutableComment = false;
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            char next = i + 1 < n ? sql.charAt(i + 1) : '\0';

            // Content of a MySQL executable comment is read as ordinary code until its closing marker
            if (inExecutableComment && c == '*' && next == '/') {
                inExecutableComment = false;
                i += 2;
                code.append(' ');
                continue;
            }

            if (c == '\'' || c == '"') {
                i = skipQuoted(sql, i, c, has(conventions, BACKSLASH_ESCAPES));
                code.append(' ').append(LITERAL).append(' ');
            } else if (c == '`') {
                i = skipQuoted(sql, i, '`', false);
                code.append(' ').append(LITERAL).append(' ');
            } else if (c == '[' && has(conventions, BRACKET_IDENTIFIERS)) {
                i = skipBracketIdentifier(sql, i);
                code.append(' ').append(LITERAL).append(' ');
            } else if (c == '$' && has(conventions, DOLLAR_QUOTES) && dollarQuoteEnd(sql, i) > i) {
                i = dollarQuoteEnd(sql, i);
                code.append(' ').append(LITERAL).append(' ');
            } else if (c == '-' && next == '-'
                    && (!has(conventions, DASH_COMMENT_NEEDS_SPACE)
                    || i + 2 >= n || Character.isWhitespace(sql.charAt(i + 2)))) {
                i = lineEnd(sql, i);
                code.append(' ');
            } else if (c == '#' && has(conventions, HASH_COMMENTS)) {
                i = lineEnd(sql, i);
                code.append(' ');
            } else if (c == '/' && next == '*') {
                if (has(conventions, EXECUTABLE_COMMENTS) && !inExecutableComment
                        && i + 2 < n && sql.charAt(i + 2) == '!') {
                    i += 3;
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                    inExecutableComment = true;
                } else {
                    i = skipBlockComment(sql, i, has(conventions, NESTED_BLOCK_COMMENTS));
                }
                code.append(' ');
            } else if (c == ';') {
                splits.add(i);
                classifications.add(classify(tokenize(code)));
                code.setLength(0);
                i++;
            } else {
                code.append(c);
                i++;
            }
        }
        classifications.add(classify(tokenize(code)));
        return new Analysis(splits, classifications);
    }

    private static boolean has(int conventions, int convention) {
        return (conventions & convention) != 0;
    }

    private static int skipQuoted(String sql, int start, char quote, boolean backslashEscapes) {
        int n = sql.length();
        int i = start + 1;
        while (i < n) {
            char c = sql.charAt(i);
            if (backslashEscapes && c == '\\') {
                i += 2;
                continue;
            }
            if (c == quote) {
                if (i + 1 < n && sql.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return n;
    }

    private static int skipBracketIdentifier(String sql, int start) {
        int n = sql.length();
        int i = start + 1;
        while (i < n) {
            if (sql.charAt(i) == ']') {
                if (i + 1 < n && sql.charAt(i + 1) == ']') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return n;
    }

    /** End index of a PostgreSQL dollar quote ($tag$ ... $tag$), or the start index if there is none. */
    private static int dollarQuoteEnd(String sql, int start) {
        // $ directly after an identifier character is part of that identifier
        if (start > 0 && isIdentifierPart(sql.charAt(start - 1))) {
            return start;
        }
        int n = sql.length();
        int i = start + 1;
        while (i < n && sql.charAt(i) != '$' && isIdentifierPart(sql.charAt(i))) {
            i++;
        }
        if (i >= n || sql.charAt(i) != '$') {
            return start;
        }
        // PostgreSQL dollar-quote tags cannot start with a digit, so $1$ stays a parameter
        String tag = sql.substring(start + 1, i);
        if (!tag.isEmpty() && !Character.isLetter(tag.charAt(0)) && tag.charAt(0) != '_') {
            return start;
        }
        String delimiter = sql.substring(start, i + 1);
        int close = sql.indexOf(delimiter, i + 1);
        return close < 0 ? n : close + delimiter.length();
    }

    private static int skipBlockComment(String sql, int start, boolean nested) {
        int n = sql.length();
        int depth = 1;
        int i = start + 2;
        while (i < n) {
            char c = sql.charAt(i);
            char next = i + 1 < n ? sql.charAt(i + 1) : '\0';
            if (nested && c == '/' && next == '*') {
                depth++;
                i += 2;
            } else if (c == '*' && next == '/') {
                i += 2;
                if (--depth == 0) {
                    return i;
                }
            } else {
                i++;
            }
        }
        return n;
    }

    private static int lineEnd(String sql, int start) {
        int i = start;
        while (i < sql.length() && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
            i++;
        }
        return i;
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    // --- Statement classification ---

    private static final class Token {
        final String text;
        final boolean word;

        Token(String text, boolean word) {
            this.text = text;
            this.word = word;
        }

        boolean is(String symbol) {
            return !word && text.equals(symbol);
        }
    }

    private static List<Token> tokenize(CharSequence code) {
        List<Token> tokens = new ArrayList<>();
        int n = code.length();
        int i = 0;
        while (i < n) {
            char c = code.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && isIdentifierPart(code.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(code.subSequence(start, i).toString().toUpperCase(Locale.ROOT), true));
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isLetterOrDigit(code.charAt(i)) || code.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token("0", false));
            } else {
                tokens.add(new Token(String.valueOf(c), false));
                i++;
            }
        }
        return tokens;
    }

    private static Classification classify(List<Token> tokens) {
        if (tokens.isEmpty()) {
            return Classification.BLANK;
        }
        // Statements wrapped in parentheses or braces (such as { CALL p() }) classify by their body
        int start = 0;
        while (start < tokens.size() && (tokens.get(start).is("(") || tokens.get(start).is("{"))) {
            start++;
        }
        if (start >= tokens.size()) {
            return Classification.unsupported(tokens.get(0).text);
        }
        return classifyFrom(tokens, start);
    }

    private static Classification classifyFrom(List<Token> tokens, int start) {
        Token first = tokens.get(start);
        if (!first.word) {
            return Classification.unsupported(first.text);
        }
        Set<SqlOperation> ops = EnumSet.noneOf(SqlOperation.class);
        boolean selectLike = false;
        switch (first.text) {
            case "EXPLAIN":
            case "DESCRIBE":
            case "DESC":
                return classifyExplain(tokens, start);
            case "SELECT":
            case "WITH":
            case "VALUES":
            case "TABLE":
                ops.add(SqlOperation.SELECT);
                selectLike = true;
                break;
            case "SHOW":
                ops.add(SqlOperation.SELECT);
                break;
            case "INSERT":
                ops.add(SqlOperation.INSERT);
                break;
            case "UPDATE":
                ops.add(SqlOperation.UPDATE);
                break;
            case "DELETE":
                ops.add(SqlOperation.DELETE);
                break;
            case "REPLACE":
                // REPLACE deletes conflicting rows before inserting
                ops.add(SqlOperation.INSERT);
                ops.add(SqlOperation.DELETE);
                break;
            case "MERGE":
                // MERGE takes its operations from the INSERT/UPDATE/DELETE words of its clauses
                break;
            case "CREATE":
                ops.add(SqlOperation.CREATE);
                break;
            case "ALTER":
            case "RENAME":
            case "COMMENT":
                ops.add(SqlOperation.ALTER);
                break;
            case "DROP":
                ops.add(SqlOperation.DROP);
                break;
            case "TRUNCATE":
                ops.add(SqlOperation.TRUNCATE);
                break;
            case "CALL":
            case "EXEC":
            case "EXECUTE":
                ops.add(SqlOperation.EXECUTE);
                break;
            default:
                return Classification.unsupported(first.text);
        }
        // Unsupported commands and write keywords anywhere in the statement.
        // Words next to a dot are qualified names, not keywords.
        for (int k = start + 1; k < tokens.size(); k++) {
            Token token = tokens.get(k);
            if (!token.word) {
                continue;
            }
            Token prev = tokens.get(k - 1);
            Token next = k + 1 < tokens.size() ? tokens.get(k + 1) : null;
            if (prev.is(".") || (next != null && next.is("."))) {
                continue;
            }
            String prevWord = prev.word ? prev.text : "";
            String nextWord = next != null && next.word ? next.text : "";
            if (UNSUPPORTED_STATEMENT_KEYWORDS.contains(token.text)) {
                // USE INDEX/KEY hints and a START not followed by TRANSACTION are not commands
                boolean indexHint = token.text.equals("USE")
                        && (nextWord.equals("INDEX") || nextWord.equals("KEY"));
                boolean notATransaction = token.text.equals("START") && !nextWord.equals("TRANSACTION");
                if (indexHint || notATransaction) {
                    continue;
                }
                return Classification.unsupported(token.text);
            }
            // Words after ON, FOR or SHOW (ON DELETE, FOR UPDATE) are not commands, and
            // neither is a call of a colliding function name unless it follows THEN
            if (prevWord.equals("ON") || prevWord.equals("FOR") || prevWord.equals("SHOW")
                    || (next != null && next.is("(") && FUNCTION_NAMES.contains(token.text)
                        && !prevWord.equals("THEN"))) {
                continue;
            }
            switch (token.text) {
                case "INSERT":
                    ops.add(SqlOperation.INSERT);
                    break;
                case "UPDATE":
                    ops.add(SqlOperation.UPDATE);
                    break;
                case "DELETE":
                    ops.add(SqlOperation.DELETE);
                    break;
                case "REPLACE":
                    ops.add(SqlOperation.INSERT);
                    ops.add(SqlOperation.DELETE);
                    break;
                case "CREATE":
                    ops.add(SqlOperation.CREATE);
                    break;
                case "ALTER":
                    ops.add(SqlOperation.ALTER);
                    break;
                case "DROP":
                    ops.add(SqlOperation.DROP);
                    break;
                case "TRUNCATE":
                    ops.add(SqlOperation.TRUNCATE);
                    break;
                case "CALL":
                case "EXEC":
                case "EXECUTE":
                    ops.add(SqlOperation.EXECUTE);
                    break;
                case "INTO":
                    // SELECT ... INTO creates a table; INSERT, REPLACE and MERGE INTO do not
                    if (selectLike && !prevWord.equals("INSERT") && !prevWord.equals("REPLACE")
                            && !prevWord.equals("MERGE")) {
                        ops.add(SqlOperation.CREATE);
                    }
                    break;
                default:
                    break;
            }
        }
        if (ops.isEmpty()) {
            return Classification.unsupported(first.text);
        }
        return new Classification(ops, null, false);
    }

    /**
     * EXPLAIN/DESCRIBE/DESC: after the option words, a wrapped statement is classified by
     * its own keyword. Otherwise only a short name list (one to three words, with dots,
     * literals or % between them) is read as a SELECT; anything else is unsupported.
     */
    private static Classification classifyExplain(List<Token> tokens, int start) {
        int j = start + 1;
        while (j < tokens.size()) {
            Token t = tokens.get(j);
            boolean option = t.word ? EXPLAIN_OPTIONS.contains(t.text)
                    : t.is("(") || t.is(")") || t.is(",") || t.is("=") || t.is(LITERAL) || t.is("0");
            if (!option) {
                break;
            }
            j++;
        }
        if (j < tokens.size() && tokens.get(j).word && STATEMENT_KEYWORDS.contains(tokens.get(j).text)) {
            return classifyFrom(tokens, j);
        }
        int words = 0;
        for (int k = j; k < tokens.size(); k++) {
            Token t = tokens.get(k);
            if (t.word) {
                if (UNSUPPORTED_STATEMENT_KEYWORDS.contains(t.text)) {
                    return Classification.unsupported(t.text);
                }
                words++;
            } else if (!t.is(".") && !t.is(LITERAL) && !t.is("%")) {
                return Classification.unsupported(tokens.get(start).text);
            }
        }
        if (words != 0 && words <= 3) {
            return new Classification(EnumSet.of(SqlOperation.SELECT), null, false);
        }
        return Classification.unsupported(tokens.get(start).text);
    }

    /**
     * Operations of the statement as read by JSqlParser, or null if no parser
     * configuration can parse it.
     */
    private static Set<SqlOperation> parsedOperations(String statementSql) throws SqlOperationNotAllowedException {
        Statements parsed = null;
        for (Consumer<CCJSqlParser> options : PARSER_OPTIONS) {
            try {
                parsed = CCJSqlParserUtil.parseStatements(statementSql, parserExecutor(), options);
                break;
            } catch (JSQLParserException e) {
                // Try the next parser configuration
            }
        }
        if (parsed == null) {
            return null;
        }
        if (parsed.size() != 1) {
            throw new SqlOperationNotAllowedException("AMBIGUOUS",
                "the statement could not be split into individual statements reliably, so it cannot be checked safely. "
                + "Separate statements with semicolons and escape quotes by doubling them ('').");
        }
        Statement statement = parsed.get(0);
        Set<SqlOperation> ops = EnumSet.noneOf(SqlOperation.class);
        if (statement instanceof Select) {
            ops.add(SqlOperation.SELECT);
            addSelectWrites((Select) statement, ops);
        } else if (statement instanceof Insert) {
            Insert insert = (Insert) statement;
            ops.add(SqlOperation.INSERT);
            if (notEmpty(insert.getDuplicateUpdateSets()) || insert.getConflictAction() != null
                    && insert.getConflictAction().getConflictActionType() == ConflictActionType.DO_UPDATE) {
                ops.add(SqlOperation.UPDATE);
            }
            addWithItemWrites(insert.getWithItemsList(), ops);
            addSelectWrites(insert.getSelect(), ops);
        } else if (statement instanceof Upsert) {
            Upsert upsert = (Upsert) statement;
            ops.add(SqlOperation.INSERT);
            UpsertType type = upsert.getUpsertType();
            if (type != UpsertType.REPLACE && type != UpsertType.REPLACE_SET && type != UpsertType.INSERT_OR_REPLACE) {
                ops.add(SqlOperation.UPDATE);
            } else {
                ops.add(SqlOperation.DELETE);
            }
            if (notEmpty(upsert.getDuplicateUpdateSets())) {
                ops.add(SqlOperation.UPDATE);
            }
            addSelectWrites(upsert.getSelect(), ops);
        } else if (statement instanceof Update) {
            ops.add(SqlOperation.UPDATE);
            addWithItemWrites(((Update) statement).getWithItemsList(), ops);
        } else if (statement instanceof Delete) {
            ops.add(SqlOperation.DELETE);
            addWithItemWrites(((Delete) statement).getWithItemsList(), ops);
        } else if (statement instanceof Merge) {
            addMergeOperations((Merge) statement, ops);
        } else if (statement instanceof Truncate) {
            ops.add(SqlOperation.TRUNCATE);
        } else if (statement instanceof Drop) {
            ops.add(SqlOperation.DROP);
        } else if (statement instanceof Execute) {
            ops.add(SqlOperation.EXECUTE);
        } else if (statement instanceof AlterView || statement instanceof RenameTableStatement
                || statement instanceof Comment
                || statement.getClass().getName().startsWith("net.sf.jsqlparser.statement.alter.")) {
            ops.add(SqlOperation.ALTER);
        } else if (statement.getClass().getName().startsWith("net.sf.jsqlparser.statement.create.")) {
            ops.add(SqlOperation.CREATE);
        } else if (statement instanceof ShowStatement
                || statement instanceof ShowColumnsStatement
                || statement instanceof ShowTablesStatement
                || statement instanceof ShowIndexStatement
                || statement instanceof DescribeStatement) {
            ops.add(SqlOperation.SELECT);
        } else if (statement instanceof ExplainStatement) {
            ops.add(SqlOperation.SELECT);
            addSelectWrites(((ExplainStatement) statement).getStatement(), ops);
        } else if (statement instanceof UnsupportedStatement
                && SHOW_STATEMENT.matcher(statementSql).lookingAt()) {
            ops.add(SqlOperation.SELECT);
        }
        if (ops.isEmpty()) {
            String label = statement.getClass().getSimpleName().replace("Statement", "")
                    .toUpperCase(Locale.ROOT);
            throw new SqlOperationNotAllowedException(label.isEmpty() ? "UNKNOWN" : label,
                "'" + label + "' is not a supported SQL operation for this SQL Query Tool.");
        }
        return ops;
    }

    // SELECT ... INTO creates a table, also inside WITH items, set operations and parentheses
    private static void addSelectWrites(Select select, Set<SqlOperation> ops) {
        if (select == null) {
            return;
        }
        addWithItemWrites(select.getWithItemsList(), ops);
        if (select instanceof PlainSelect) {
            PlainSelect plain = (PlainSelect) select;
            if (notEmpty(plain.getIntoTables()) || plain.getIntoTempTable() != null) {
                ops.add(SqlOperation.CREATE);
            }
        } else if (select instanceof SetOperationList) {
            List<Select> selects = ((SetOperationList) select).getSelects();
            if (selects != null) {
                for (Select s : selects) {
                    addSelectWrites(s, ops);
                }
            }
        } else if (select instanceof ParenthesedSelect) {
            addSelectWrites(((ParenthesedSelect) select).getSelect(), ops);
        }
    }

    private static void addWithItemWrites(List<WithItem> withItems, Set<SqlOperation> ops) {
        if (withItems != null) {
            for (WithItem item : withItems) {
                addSelectWrites(item.getSelect(), ops);
            }
        }
    }

    // Operations of the WHEN clauses; an UPDATE with DELETE WHERE also deletes
    private static void addMergeOperations(Merge merge, Set<SqlOperation> ops) {
        List<MergeOperation> operations = merge.getOperations();
        if (operations != null) {
            for (MergeOperation operation : operations) {
                if (operation instanceof MergeInsert) {
                    ops.add(SqlOperation.INSERT);
                } else if (operation instanceof MergeDelete) {
                    ops.add(SqlOperation.DELETE);
                } else if (operation instanceof MergeUpdate) {
                    ops.add(SqlOperation.UPDATE);
                    if (((MergeUpdate) operation).getDeleteWhereCondition() != null) {
                        ops.add(SqlOperation.DELETE);
                    }
                }
            }
        }
        if (merge.getMergeInsert() != null) {
            ops.add(SqlOperation.INSERT);
        }
        if (merge.getMergeUpdate() != null) {
            ops.add(SqlOperation.UPDATE);
            if (merge.getMergeUpdate().getDeleteWhereCondition() != null) {
                ops.add(SqlOperation.DELETE);
            }
        }
        addWithItemWrites(merge.getWithItemsList(), ops);
    }

    private static boolean notEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    private static final class Classification {
        static final Classification BLANK = new Classification(EnumSet.noneOf(SqlOperation.class), null, true);

        final Set<SqlOperation> operations;
        final String unsupported;
        final boolean blank;

        Classification(Set<SqlOperation> operations, String unsupported, boolean blank) {
            this.operations = operations;
            this.unsupported = unsupported;
            this.blank = blank;
        }

        static Classification unsupported(String keyword) {
            String label = LITERAL.equals(keyword) ? "LITERAL" : keyword;
            return new Classification(EnumSet.noneOf(SqlOperation.class), label, false);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Classification)) {
                return false;
            }
            Classification other = (Classification) o;
            return blank == other.blank
                    && operations.equals(other.operations)
                    && Objects.equals(unsupported, other.unsupported);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operations, unsupported, blank);
        }
    }

    private static final class Analysis {
        final List<Integer> splits;
        final List<Classification> classifications;

        Analysis(List<Integer> splits, List<Classification> classifications) {
            this.splits = splits;
            this.classifications = classifications;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Analysis)) {
                return false;
            }
            Analysis other = (Analysis) o;
            return splits.equals(other.splits) && classifications.equals(other.classifications);
        }

        @Override
        public int hashCode() {
            return Objects.hash(splits, classifications);
        }
    }

    /** A single statement with the operations it performs. */
    public static final class ParsedStatement {
        private final String sql;
        private final Set<SqlOperation> operations;

        ParsedStatement(String sql, Set<SqlOperation> operations) {
            this.sql = sql;
            this.operations = Collections.unmodifiableSet(EnumSet.copyOf(operations));
        }

        public String getSql() {
            return sql;
        }

        public Set<SqlOperation> getOperations() {
            return operations;
        }
    }
}
