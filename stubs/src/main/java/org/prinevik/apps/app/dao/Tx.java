/* Plain stand-in for the platform: runs DAO work in the platform's transactionTemplate. */
package org.prinevik.apps.app.dao;

import org.prinevik.apps.app.service.AppUtil;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

final class Tx {
    private Tx() {
    }

    static <R> R run(TransactionCallback<R> work) {
        return ((TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate")).execute(work);
    }
}
