package cn.zallelor.rpc;

/**
 * Default logger: writes each line to the console with its level, errors to standard error.
 */
public class PrintLog implements SiriusLogger {

    @Override
    public void info(String text) {
        System.out.println("[INFO] " + text);
    }

    @Override
    public void warn(String text) {
        System.out.println("[WARN] " + text);
    }

    @Override
    public void error(String text) {
        System.err.println("[ERROR] " + text);
    }

    @Override
    public void error(String text, Throwable t) {
        error(text);
        t.printStackTrace();
    }
}
