/*
 * Exception holding an integer error code; toString maps codes 1 to 3 to fixed messages.
 */
package com.pelvabex.app.android;

/**
 * Exception carrying a database error code
 *
 */
public class DatabaseException extends Exception
{
    private int errorCode;
    
    public DatabaseException(int err)
    {
        errorCode = err;
    }
    
    @Override
    public String toString()
    {
        String name = super.toString();
        switch (errorCode)
        {
        case 1:
            name = "Database engine error";
            break;
        case 2:
            name = "Access to database is denied";
            break;
        case 3:
            name = "Data corrupted";
            break;
        // Any other code, such as 0 or 7, keeps the standard Throwable text from super.toString().
        default:
        }
        return name;
    }
}
