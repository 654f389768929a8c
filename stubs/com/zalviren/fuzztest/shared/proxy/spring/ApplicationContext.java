// Replacement for outside code (the host's Spring proxy): the user's Spring application context,
// reached by reflection through the class loader that loaded it (Spring is not on this library's
// class path).
package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.reflect.Method;

public final class ApplicationContext {
    /** Spring failed to give a bean, or the context has no getBean(String, Class). */
    public static final class ApplicationContextException extends RuntimeException {
        public ApplicationContextException(final Throwable cause) {
            super(cause);
        }
    }

    private final Object context;

    /** Wraps the user's org.springframework.context.ApplicationContext. */
    public ApplicationContext(final Object context) {
        this.context = context;
    }

    /** Spring's BeanFactory.getBean(name, type). */
    public Object getBean(final String name, final Class<?> type) {
        try {
            final Class<?> beanFactory = Class.forName("org.springframework.beans.factory.BeanFactory",
                    false, context.getClass().getClassLoader());
            final Method getBean = beanFactory.getMethod("getBean", String.class, Class.class);
            return getBean.invoke(context, name, type);
        } catch (ReflectiveOperationException e) {
            throw new ApplicationContextException(e);
        }
    }
}
