/*
 * Orders steps by a supplied dependency map first: when o1 is in the set stored for o2, o1 sorts
 * first. Unrelated steps fall back to their integer depths.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.matchers.Step;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class StepComparator implements Comparator<Step> {
    private Map dependencies;
    private Map depths;
    
    StepComparator(Map dependencies, LinkedHashMap depths) {
       super();
       this.dependencies = dependencies;
       this.depths = depths;
    }
    
    @Override
    public final int compare(Step o1, Step o2) {
       Set dependents;
       if((dependents = (Set)this.dependencies.get(o2)) != null && dependents.contains(o1)) {
          return -1;
       } else if((dependents = (Set)this.dependencies.get(o1)) != null && dependents.contains(o2)) {
          return 1;
       } else {
          // Both steps need an entry in depths; a missing one unboxes null and throws.
          int d1 = ((Integer)this.depths.get(o1)).intValue();
          int d2 = ((Integer)this.depths.get(o2)).intValue();
          return d1 < d2?-1:(d1 > d2?1:0);
       }
    }
}
