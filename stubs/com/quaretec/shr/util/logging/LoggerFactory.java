// Stand-in for the maker's platform class com.quaretec.shr.util.logging.LoggerFactory: logs to java.util.logging.
package com.quaretec.shr.util.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerFactory {
    public static ILoggerCategory getInstance(Class c) { return getInstance(c.getName()); }

    public static ILoggerCategory getInstance(String name) { return new JulLogger(Logger.getLogger(name)); }

    private static class JulLogger implements ILoggerCategory {
        private final Logger log;

        JulLogger(Logger log) { this.log = log; }

        private void log(Level level, String id, String message, Object[] args, Throwable t) {
            if (!log.isLoggable(level)) return;
            String text = message;
            if (message != null && args != null && args.length > 0) {
                try { text = MessageFormat.format(message, args); } catch (IllegalArgumentException e) { text = message; }
            }
            log.log(level, (id == null ? "" : id + ": ") + text, t);
        }

        public void debug(String id, String m, long c) { log(Level.FINE, id, m, null, null); }
        public void debug(String id, String m, long c, Object[] a) { log(Level.FINE, id, m, a, null); }
        public void info(String id, String m, long c, Object a) { log(Level.INFO, id, m, new Object[] {a}, null); }
        public void info(String id, String m, long c, Object[] a) { log(Level.INFO, id, m, a, null); }
        public void warn(String id, String m, long c, Object[] a) { log(Level.WARNING, id, m, a, null); }
        public void error(String id, String m, Throwable t) { log(Level.SEVERE, id, m, null, t); }
        public void error(String id, String m, long c) { log(Level.SEVERE, id, m, null, null); }
        public void error(String id, String m, long c, Object a) { log(Level.SEVERE, id, m, new Object[] {a}, null); }
        public void error(String id, String m, long c, Object[] a) { log(Level.SEVERE, id, m, a, null); }
        public void error(Throwable t) { log(Level.SEVERE, null, String.valueOf(t), null, t); }
        public void fatal(String id, String m, long c, Object[] a) { log(Level.SEVERE, id, m, a, null); }
        public void fatal(Throwable t) { log(Level.SEVERE, null, String.valueOf(t), null, t); }
        public boolean isDebugEnabled() { return log.isLoggable(Level.FINE); }
        public boolean isInfoEnabled() { return log.isLoggable(Level.INFO); }
    }
}
