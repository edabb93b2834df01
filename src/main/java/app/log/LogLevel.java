/*
 * Maps a numeric log level from 1 to 6 to its upper-case name by indexing the name table at level
 * minus 1.
 */
package app.log;

public class LogLevel 
{
    public static final String levelName(int level) {
    	
    	return LEVEL_NAMES[level - 1];
    }
    
    public static final String LEVEL_NAMES[] = 
    {
    	"FATAL",
    	"ERROR",
    	"WARN",
    	"INFO",
    	"DEBUG",
    	"TRACE"
    };
}
