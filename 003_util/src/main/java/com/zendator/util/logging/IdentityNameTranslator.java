package com.zendator.util.logging;

/**
 * default translator for {@link DynamicNameFileAppender}
 * @see DynamicNameTranslator
 *
 */
public class IdentityNameTranslator implements DynamicNameTranslator
{
    public String dntTranslateName(String templateFilename)
    {
        // The name is returned unchanged, null included, so the file never varies.
        return templateFilename;
    }
}
