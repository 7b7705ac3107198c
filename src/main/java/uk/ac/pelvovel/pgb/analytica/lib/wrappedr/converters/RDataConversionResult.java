/*
 * Carries a conversion outcome. The success factory sets only a message, while the error factory
 * sets a message and an exception, which may be null. Getters for fields a factory did not set
 * return null.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr.converters;

public final class RDataConversionResult
{
    private String successMessage;
    private String errorMessage;
    private Exception exception;

    /**
     * Private, so results come only from the two factories.
     */
    private RDataConversionResult() { }
    
    public static RDataConversionResult error(final String errorMessage, final Exception ex)
    {
        final RDataConversionResult result = new RDataConversionResult();
        result.errorMessage = errorMessage;
        result.exception = ex;
        return result;
    }
    
    public static RDataConversionResult success(final String successMessage)
    {
        final RDataConversionResult result = new RDataConversionResult();
        result.successMessage = successMessage;
        return result;
    }

    public Exception getException()
    {
        return exception;
    }

    public String getSuccessMessage()
    {
        return successMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
