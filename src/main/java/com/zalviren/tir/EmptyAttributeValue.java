package com.zalviren.tir;

import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * An {@link AttributeValue} without entries which matches no type.
 */
public final class EmptyAttributeValue implements AttributeValue {

  @Override
  public final boolean matches(TypeTerm typeTerm) {
    return false;
  }

  @Override
  public final boolean isEmpty() {
    // Reports empty since it has no entries.
    return true;
  }

  @Override
  public final List<NamedBean> getEntries() {
    return Collections.emptyList();
  }

  @Override
  public final JSONObject toJson() {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("attributeKind", "Empty");
    return jsonObject;
  }
}
