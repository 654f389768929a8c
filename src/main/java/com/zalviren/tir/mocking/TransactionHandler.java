/*
 * Rolls back a Spring-managed transaction around a test by calling PlatformTransactionManager
 * reflectively through the types given by IsolatedTypes. create returns a handler only when the
 * transaction types resolve, the checks ask for a transactional or JPA test, and the context holds
 * a transactionManager bean; any lookup failure yields null. begin stores the status returned by
 * getTransaction, and rollback uses that status, so begin must run first. Reflection failures in
 * begin and rollback are swallowed.
 */
package com.zalviren.tir.mocking;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.Annotation2;

import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TransactionHandler {
  private static final Logger logger =
      com.zalviren.cover.logging.Loggers.getLogger(TransactionHandler.class);

  private final Method getTransactionMethod;
  private final Method rollbackMethod;
  private final Object transactionManager;
  private Object transactionStatus;

  @Nullable
  public static TransactionHandler create(
      ApplicationContext appcontext,
      IsolatedTypes types,
      List<Annotation2> checks) {
    Class<?> platformTransactionManager;
    Class<?> transactionDefinition;
    Class<?> transactionStatus;
    Method getTransactionMethod;
    Method rollbackMethod;
    Object transactionManagerBean;

    try {
      platformTransactionManager = types.PlatformTransactionManager();
      transactionDefinition = types.TransactionDefinition();
      transactionStatus = types.TransactionStatus();
      // Any of the three types being absent means transactions are not in use, so no handler is
      // built.
      if (platformTransactionManager == null
          || transactionDefinition == null
          || transactionStatus == null)
            return null;

      getTransactionMethod =
          platformTransactionManager.getMethod("getTransaction", transactionDefinition);
      rollbackMethod =
          platformTransactionManager.getMethod("rollback", transactionStatus);

      // The bean is looked up only when the checks carry a transactional or JPA test annotation,
      // so other tests get no handler.
      transactionManagerBean = Annotation2.hasTransactionalOrJpaTest(checks)
          ? appcontext.getBean("transactionManager", platformTransactionManager)
          : null;
      if (transactionManagerBean == null) {
        return null;
      }

      return new TransactionHandler(getTransactionMethod,
          rollbackMethod, transactionManagerBean);
    } catch (NoClassDefFoundError
            | ReflectiveOperationException
            | ApplicationContext.ApplicationContextException ex) {
      return null;
    }
  }

  private TransactionHandler(
      Method getTransactionMethod, Method rollbackMethod, Object transactionManager) {
    this.getTransactionMethod = getTransactionMethod;
    this.rollbackMethod = rollbackMethod;
    this.transactionManager = transactionManager;
  }


  public final void begin() {
    try {
      // A null definition is passed as the single argument; the cast keeps it from being read as
      // an empty varargs array. On failure the previous status stays in place.
      transactionStatus = getTransactionMethod.invoke(transactionManager, (Object)null);
    } catch (ReflectiveOperationException ex) {
      // ignored
    }
  }

  public final void rollback() {
    // Without a successful begin there is no status and rollback does nothing; the status is kept
    // afterwards, not cleared.
    if (transactionStatus != null) {
      try {
        rollbackMethod.invoke(transactionManager, transactionStatus);
      } catch (ReflectiveOperationException ex) {
        // ignored
      }
    }
  }
}
