package com.raltarex.osp.uaconfig;

import java.util.Properties;

/**
 * Interface used to combine like properties from multiple sources into one attribute for the output properties.
 * This is a generic interface that is aware of the property
 * value object type.   
 *
 * @param <V> the property value object type
 */
public interface PropertyCombiner<V>
{
    /**
     * Adds the base key and the property value object to the output Properties object.
     * 
     * @param props
     *            Where the key/value pair will be added
     * @param baseKey
     *            base key for the PropertyCombiner instance
     * @param value
     *            the property value object to output to the props object
     */
    public void combineProperties(Properties props, String baseKey, V value);

    /**
     * Cast the incoming object as the correct type (V) to be used by the output method as defined by the generic type.
     * @param incomingObj
     *            The object to cast.  Could be null
     * @return The cast object or null.
     */
    V castValue(Object incomingObj);
}
