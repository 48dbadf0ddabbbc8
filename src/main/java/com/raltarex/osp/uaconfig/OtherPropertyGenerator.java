package com.raltarex.osp.uaconfig;

import java.util.Properties;

/**
 * Other property generator knows how to generate other properties for the OSP configuration.
 */
public interface OtherPropertyGenerator {

    /**
     * Generate OSP other properties and put them in the supplied properties.
     *
     * @param targetProperties    destination for properties
     * @param sourceProperties    source of IDM-to-OSP property information
     * @param supplier            properties supplier
     */
    void generateOtherProperties(
            Properties targetProperties,
            Properties sourceProperties,
            PropertiesSupplier supplier );
}
