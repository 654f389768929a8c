/*
 * Pairs a type term with an optional bean name and compares both parts by value, so equal pairs
 * share a hash code.
 */
package com.zalviren.tir;

import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Objects;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

/** A bean type with an optional bean name. */
public class NamedBean {
  public final TypeTerm type;
  /** The bean name, or `null` if there is none. */
  @Nullable public final String beanName;

  public NamedBean(TypeTerm type, @Nullable String beanName) {
    this.type = type;
    this.beanName = beanName;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    // The type is written in binary-name form, and beanName may be written as null.
    json.put("type", TypeUtils2.getBinaryName(type));
    json.put("beanName", beanName);
    return json;
  }

  @Override
  public String toString() {
    // The cast means toString only works for class type terms; any other TypeTerm throws
    // ClassCastException here. A named bean prints as the class name, a space and the name.
    String className = TypeUtils2.getClassName((ClassTypeTerm) type);
    if (beanName != null) {
      return className + " " + beanName;
    }
    return className;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NamedBean namedBean = (NamedBean) o;
    return Objects.equals(type, namedBean.type)
        && Objects.equals(beanName, namedBean.beanName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, beanName);
  }
}
