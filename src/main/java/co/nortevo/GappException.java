/*
 * Checked exception with the four standard constructors, each passing its message and cause
 * unchanged to Exception.
 */
package co.nortevo;

/**
 * Exception for all the errors related to GAPP.
 *
 */
public class GappException extends Exception
{
    public GappException()
    {
        super();
    }

    public GappException( String message )
    {
        super( message );
    }

    public GappException(Throwable throwable)
    {
        super(throwable);
    }

    public GappException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

}
