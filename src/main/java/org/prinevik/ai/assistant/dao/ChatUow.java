/*
 * Groups chat session and message DAO work into transactions run through a Spring
 * TransactionTemplate. persistChatDataTxn finds or creates the user's session, updates its name
 * and modification date, and inserts one message holding the question, answer and recommendations,
 * all in one transaction that rolls back if any step throws. The two read methods run their
 * lookups the same way but never throw: a null id, no rows or an error all yield an empty
 * collection.
 */
package org.prinevik.ai.assistant.dao;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.prinevik.ai.assistant.dto.ChatRequest;
import org.prinevik.ai.assistant.dto.ChatResponse;
import org.prinevik.ai.assistant.model.AiChatMessage;
import org.prinevik.ai.assistant.model.AiChatSession;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class ChatUow {

    private final TransactionTemplate transactionTemplate;
    private final AiChatSessionDao sessionDao;
    private final AiChatMessageDao messageDao;

    public ChatUow(TransactionTemplate transactionTemplate, AiChatSessionDao sessionDao,
                   AiChatMessageDao messageDao) {
        this.transactionTemplate = transactionTemplate;
        this.sessionDao = sessionDao;
        this.messageDao = messageDao;
    }

    /**
     * Runs the work inside one transaction; under Spring's default rules a RuntimeException thrown
     * from it rolls the transaction back.
     */
    private void execute(Runnable work) {
        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                work.run();
                return null;
            }
        });
    }

    /**
     * Same as execute, but returns the callback's value from the transaction.
     */
    private <T> T executeWithResult(TransactionCallbackWithResult<T> work) {
        return transactionTemplate.execute(new TransactionCallback<T>() {
            @Override
            public T doInTransaction(TransactionStatus status) {
                return work.doInTransaction();
            }
        });
    }

    public void persistChatDataTxn(
            final ChatRequest reqDto,
            final ChatResponse resDto,
            final AppDefinition appDef
    ) {
        execute(() -> {
            // Exceptions are logged inside the callback and rethrown, so the transaction rolls
            // back and the caller sees the error from persisting.
            try {
                // Looks the session up by user and session id together; when nothing matches, a
                // new session is built with the requested id.
                AiChatSession session = sessionDao
                        .findBySessionId(reqDto.getUserId(), reqDto.getSessionId(), appDef);
                String conversationTitle = null;
                if (resDto != null && resDto.getData() != null && resDto.getData().getConversation() != null) {
                    conversationTitle = resDto.getData().getConversation().getConversationTitle();
                }

                // A new session takes the response's conversation title, even an empty one, and
                // falls back to 'Untitled Conversation' only when the title is null.
                if (session == null) {
                    session = AiChatSession.builder()
                            .id(reqDto.getSessionId())
                            .appDefinition(appDef)
                            .userId(reqDto.getUserId())
                            .name(conversationTitle != null ? conversationTitle : "Untitled Conversation")
                            .dateCreated(new Date())
                            .dateModified(new Date())
                            .build();
                    sessionDao.add(session);
                } else {
                    // An existing session keeps its name unless the response carries a non-empty
                    // title.
                    if (conversationTitle != null && !conversationTitle.isEmpty()) {
                        session.setName(conversationTitle);
                    }
                    session.setDateModified(new Date());
                    sessionDao.update(session);
                }

                // A missing response or missing response data leaves the answer null and the
                // recommendations an empty list; recommendations present in the data are stored as
                // returned.
                String assistantAnswer = resDto != null && resDto.getData() != null ? resDto.getData().getAnswer() : null;
                List<ChatResponse.Recommendation> recs = resDto != null && resDto.getData() != null ? resDto.getData().getRecommendations() : List.of();
                
                // Each call adds one message row with a random UUID, holding both the question and
                // the answer, linked to the session found or just created.
                AiChatMessage message = AiChatMessage.builder()
                        .id(UUID.randomUUID().toString())
                        .chatSessionId(session.getId())
                        .userMessage(reqDto.getQuestion())
                        .assistantMessage(assistantAnswer)
                        .dateCreated(new Date())
                        .recommendationsList(recs)
                        .build();
                messageDao.add(message);

            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Failed to persist chat session/message");
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        });
    }

    public Collection<AiChatMessage> getChatSessionMessagesTxn(final String sessionId) {
        return executeWithResult(() -> {
            try {
                // A null session id returns an empty list without querying.
                if (sessionId == null) {
                    LogUtil.warn(getClass().getName(), "Session ID is null. Returning empty list.");
                    return Collections.emptyList();
                }

                // Messages come back oldest first through the single-argument lookup.
                List<AiChatMessage> messages = messageDao.findBySessionId(sessionId);

                if (messages == null || messages.isEmpty()) {
                    return Collections.emptyList();
                }

                return messages;

            } catch (Exception e) {
                // Errors are logged and turned into an empty list, so callers cannot tell a
                // failure from a session with no messages.
                LogUtil.error(getClass().getName(), e,
                        "Failed to fetch chat messages for session ID: " + (sessionId != null ? sessionId : "null"));
                return Collections.emptyList();
            }
        });
    }

    public Collection<AiChatSession> getUserChatSessionsTxn(String userId, AppDefinition appDef) {
        return executeWithResult(() -> {
            try {
                if (userId == null) {
                    LogUtil.warn(getClass().getName(), "User ID is null. Returning empty list.");
                    return Collections.emptyList();
                }

                // Delegates to the per-user lookup, so the result is limited to what that query
                // returns for this app definition.
                Collection<AiChatSession> sessions = sessionDao.findAllByUserId(userId, appDef);

                if (sessions == null || sessions.isEmpty()) {
                    return Collections.emptyList();
                }

                return sessions;

            } catch (Exception e) {
                // As with messages, a failure is logged and returned as an empty list.
                LogUtil.error(getClass().getName(), e,
                        "Failed to fetch chat sessions for user ID: " + (userId != null ? userId : "null"));
                return Collections.emptyList();
            }
        });
    }
    
    /**
     * Lets the read methods pass lambdas that take no TransactionStatus.
     */
    @FunctionalInterface
    private interface TransactionCallbackWithResult<T> {
        T doInTransaction();
    }
}
