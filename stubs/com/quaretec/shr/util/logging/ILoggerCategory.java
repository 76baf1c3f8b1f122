// Stand-in for the maker's platform interface com.quaretec.shr.util.logging.ILoggerCategory.
package com.quaretec.shr.util.logging;

public interface ILoggerCategory {
    void debug(String id, String message, long category);
    void debug(String id, String message, long category, Object[] args);
    void info(String id, String message, long category, Object arg);
    void info(String id, String message, long category, Object[] args);
    void warn(String id, String message, long category, Object[] args);
    void error(String id, String message, Throwable t);
    void error(String id, String message, long category);
    void error(String id, String message, long category, Object arg);
    void error(String id, String message, long category, Object[] args);
    void error(Throwable t);
    void fatal(String id, String message, long category, Object[] args);
    void fatal(Throwable t);
    boolean isDebugEnabled();
    boolean isInfoEnabled();
}
