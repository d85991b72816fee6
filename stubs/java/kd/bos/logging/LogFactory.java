// Stand-in for the host platform's log factory: every logger writes to the console.
package kd.bos.logging;

import java.time.LocalTime;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new ConsoleLog(clazz.getSimpleName());
    }

    private static class ConsoleLog implements Log {

        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        @Override
        public void debug(String msg) {
            // Debug lines always print in this stub, with no level check. The platform's logger
            // instead prints only what its configured log level allows.
            print("DEBUG", msg, null);
        }

        @Override
        public void info(String msg) {
            print("INFO", msg, null);
        }

        @Override
        public void info(String msg, Object... args) {
            print("INFO", format(msg, args), null);
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg, null);
        }

        @Override
        public void warn(Throwable t) {
            print("WARN", String.valueOf(t), t);
        }

        @Override
        public void warn(String msg, Throwable t) {
            print("WARN", msg, t);
        }

        @Override
        public void error(String msg, Object... args) {
            Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            print("ERROR", format(msg, args), t);
        }

        // Replaces each {} with the next argument.
        private static String format(String msg, Object... args) {
            if (msg == null || args == null || args.length == 0) {
                return msg;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[i++]);
                from = at + 2;
            }
            return sb.append(msg.substring(from)).toString();
        }

        private void print(String level, String msg, Throwable t) {
            System.out.println(LocalTime.now() + " " + level + " [" + Thread.currentThread().getName() + "] "
                    + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}
