package com.zendator.util.logging;

/**
 * convert a template file name into an actual filename
 *
 */
public interface DynamicNameTranslator
{
    /**
     * <p>
     * convert template file name into an actual filename.
     * </p>
     * @param templateFilename the template file name
     * @return the new filename
     */
    String dntTranslateName(String templateFilename);
}
