/*
 * Specializes GenericJsonType for String-keyed maps, supplying a fresh empty HashMap from
 * emptyValue.
 */
package com.meltetro.common.hibernate;

import com.google.common.collect.Maps;

import java.util.Map;

public class MapJsonType extends GenericJsonType<Map<String, Object>> {
    @Override
    protected Object emptyValue() {
        return Maps.newHashMap();
    }
}
