/*
 * Holds one Jackson ObjectMapper, created at class load, which instance() hands to every caller.
 */
package com.meltetro.common.hibernate;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperInstance {
    private static ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper instance() {
        return mapper;
    }
}
