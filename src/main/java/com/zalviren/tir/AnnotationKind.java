/*
 * Lists the annotation kinds a TIR test can carry, pairing most of them with the class name of the
 * matching Spring annotation taken from SpringClassNames.INSTANCE. Kinds constructed with null
 * have no such class name, and getClassName turns that absence into an empty Optional rather than
 * a null.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.spring.SpringClassNames;

import java.util.Optional;

import javax.annotation.Nullable;

/** An annotation kind, as visible in a TIR test. */
public enum AnnotationKind {
  SPRING_BOOT_TEST(SpringClassNames.INSTANCE.springBootTest()),
  AUTOWIRED(SpringClassNames.INSTANCE.autowired()),
  AUTO_CONFIGURE_MOCK_MVC(SpringClassNames.INSTANCE.autoConfigureMockMvc()),
  /**
   * Passing null marks a kind with no backing annotation class; RUN_WITH_SPRINGRUNNER and the last
   * four constants are built this way.
   */
  RUN_WITH_SPRINGRUNNER(null),
  MOCK_BEAN(SpringClassNames.INSTANCE.mockBean()),
  WEB_MVC_TEST(SpringClassNames.INSTANCE.webMvcTest()),
  CONTEXT_CONFIGURATION(SpringClassNames.INSTANCE.contextConfiguration()),
  DATA_JPA_TEST(SpringClassNames.INSTANCE.dataJpaTest()),
  ENTITY_SCAN(SpringClassNames.INSTANCE.entityScan()),
  ENABLE_AUTO_CONFIGURATION(SpringClassNames.INSTANCE.enableAutoConfiguration()),
  ENABLE_CONFIGURATION_PROPERTIES(SpringClassNames.INSTANCE.enableConfigurationProperties()),
  PROPERTY_SOURCE(SpringClassNames.INSTANCE.propertySource()),
  TEST_PROPERTY_SOURCE(SpringClassNames.INSTANCE.testPropertySource()),
  ACTIVE_PROFILES(SpringClassNames.INSTANCE.activeProfiles()),
  DIRTIES_CONTEXT(SpringClassNames.INSTANCE.dirtiesContext()),
  TRANSACTIONAL(SpringClassNames.INSTANCE.transactional()),
  WEB_APP_CONFIGURATION(SpringClassNames.INSTANCE.webAppConfiguration()),
  WEB_FLUX_TEST(SpringClassNames.INSTANCE.webFluxTest()),
  VALIDATED(SpringClassNames.INSTANCE.validated()),
  TEST_WITH_EXPECTED_EXCEPTION(null),
  BEFORE(null),
  AFTER(null),
  DISABLED(null);

  @Nullable private final ClassName className;

  AnnotationKind(@Nullable ClassName kindClass) {
    this.className = kindClass;
  }

  /**
   * Wraps the nullable field so that callers must handle the kinds that have no class name.
   */
  public final Optional<ClassName> getClassName() {
    return Optional.ofNullable(className);
  }
}
