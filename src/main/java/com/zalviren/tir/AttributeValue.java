package com.zalviren.tir;

import com.zalviren.tir.typeterm.TypeTerm;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A value of an attribute which can be matched against type terms.
 */
public interface AttributeValue {

  /**
   * @param typeTerm the type term which we wish to match
   * @return true iff this value matches this type.
   */
  boolean matches(TypeTerm typeTerm);

  /**
   * @return the named entries contained within this value.
   */
  List<NamedBean> getEntries();

  /**
   * @return true iff this value has no entries.
   */
  boolean isEmpty();

  /**
   * @return returns the json representation of this {@link AttributeValue}
   */
  JSONObject toJson();
}
