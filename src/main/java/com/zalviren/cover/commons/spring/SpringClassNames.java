/*
 * Gives the package and simple name of Spring test and configuration annotations through one
 * shared INSTANCE. Each call builds a new ClassName, so callers should compare results with equals
 * rather than identity. The package and the class name are kept apart, and getQualifiedClassName
 * joins them with a dot.
 */
package com.zalviren.cover.commons.spring;

import com.zalviren.cover.commons.reflect.ClassName;

/** The class names of the Spring annotations a test can carry. */
public final class SpringClassNames {
  /**
   * The private constructor keeps this the only instance, so callers write
   * SpringClassNames.INSTANCE.mockBean() and the like.
   */
  public static final SpringClassNames INSTANCE = new SpringClassNames();

  private SpringClassNames() {}

  public final ClassName springBootTest() {
    // getQualifiedClassName() of this result is
    // "org.springframework.boot.test.context.SpringBootTest", the binary name that Class.forName
    // takes.
    return new ClassName("org.springframework.boot.test.context", "SpringBootTest");
  }

  public final ClassName autowired() {
    return new ClassName("org.springframework.beans.factory.annotation", "Autowired");
  }

  public final ClassName autoConfigureMockMvc() {
    return new ClassName(
        "org.springframework.boot.test.autoconfigure.web.servlet", "AutoConfigureMockMvc");
  }

  public final ClassName mockBean() {
    return new ClassName("org.springframework.boot.test.mock.mockito", "MockBean");
  }

  public final ClassName webMvcTest() {
    // Shares its package with autoConfigureMockMvc. webFluxTest differs only in ending in
    // web.reactive instead of web.servlet.
    return new ClassName("org.springframework.boot.test.autoconfigure.web.servlet", "WebMvcTest");
  }

  public final ClassName contextConfiguration() {
    return new ClassName("org.springframework.test.context", "ContextConfiguration");
  }

  public final ClassName dataJpaTest() {
    return new ClassName("org.springframework.boot.test.autoconfigure.orm.jpa", "DataJpaTest");
  }

  public final ClassName entityScan() {
    return new ClassName("org.springframework.boot.autoconfigure.domain", "EntityScan");
  }

  public final ClassName enableAutoConfiguration() {
    return new ClassName("org.springframework.boot.autoconfigure", "EnableAutoConfiguration");
  }

  public final ClassName enableConfigurationProperties() {
    return new ClassName(
        "org.springframework.boot.context.properties", "EnableConfigurationProperties");
  }

  public final ClassName propertySource() {
    return new ClassName("org.springframework.context.annotation", "PropertySource");
  }

  public final ClassName testPropertySource() {
    return new ClassName("org.springframework.test.context", "TestPropertySource");
  }

  public final ClassName activeProfiles() {
    return new ClassName("org.springframework.test.context", "ActiveProfiles");
  }

  public final ClassName dirtiesContext() {
    return new ClassName("org.springframework.test.annotation", "DirtiesContext");
  }

  public final ClassName transactional() {
    return new ClassName("org.springframework.transaction.annotation", "Transactional");
  }

  public final ClassName webAppConfiguration() {
    return new ClassName("org.springframework.test.context.web", "WebAppConfiguration");
  }

  /**
   * The reactive counterpart of webMvcTest, under the web.reactive package.
   */
  public final ClassName webFluxTest() {
    return new ClassName("org.springframework.boot.test.autoconfigure.web.reactive", "WebFluxTest");
  }

  public final ClassName validated() {
    return new ClassName("org.springframework.validation.annotation", "Validated");
  }
}
